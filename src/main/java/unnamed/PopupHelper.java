package unnamed;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.brabelor.dm.DownloadManager;

/**
 * Shows the download panel (the tab window) centred over the anchor's screen in a focusable
 * PopupWindow of ScreenMetrics.popupWidth x popupHeight, so Back or a touch outside closes it.
 * Closing it brings the floating wheel back, as the panel's minimise button does. Only one panel
 * shows at a time: showing a new one dismisses the previous one.
 */
public class PopupHelper {
    private static PopupHelper current;

    View anchor;
    View content;
    /** Kept as DownloadManager passes it (popupMode); it does not change the panel. */
    int mode;
    PopupWindow window;

    public PopupHelper(View anchor, View content, int mode) {
        this.anchor = anchor;
        this.content = content;
        this.mode = mode;
    }

    public void show() {
        if (current != null && current != this) {
            current.dismiss();
        }
        current = this;
        // The same content view is reused by every panel, so it leaves any old parent first.
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        window = new PopupWindow(content, ScreenMetrics.popupWidth, ScreenMetrics.popupHeight, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(true);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (current == PopupHelper.this) {
                    current = null;
                }
                try {
                    DownloadManager.showLayout();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        window.showAtLocation(anchor.getRootView(), Gravity.CENTER, 0, 0);
    }

    public void dismiss() {
        try {
            if (window != null && window.isShowing()) {
                window.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isExpanded() {
        return window != null && window.isShowing();
    }
}
