package unnamed;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

/**
 * Builds the blink of a download's status text; the caller sets the duration.
 */
public class AnimationFactory {

    /**
     * Fades between full and faint, reversing and repeating forever.
     */
    public static Animation createAnimation() {
        Animation animation = new AlphaAnimation(1.0f, 0.2f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        return animation;
    }
}
