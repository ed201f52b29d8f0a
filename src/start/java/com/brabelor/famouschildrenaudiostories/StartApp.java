package com.brabelor.famouschildrenaudiostories;

import android.app.Dialog;

import com.brabelor.famouschildrenaudiostories.activities.SplachActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here (README): the local content server, then the launcher activity in
 * Robolectric, with the system's part played by AppHost until the app waits for the user. Prints
 * the texts on screen and writes target/screen.png. It asserts nothing and is not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.launch(SplachActivity.class, null);
        host.runUntil(() -> {
            Dialog dialog = AppHost.dialog();
            return (dialog != null && !(dialog instanceof android.app.ProgressDialog))
                    || host.current() instanceof SplachActivity.MainActivity;
        }, Long.getLong("start.seconds", 30) * 1000);
        host.runFor(1000);
        System.out.println("Screen: " + host.current().getClass().getName());
        for (String text : host.texts()) {
            System.out.println("  " + text);
        }
        host.screenshot("target/screen.png");
        System.out.println("Wrote target/screen.png");
    }
}
