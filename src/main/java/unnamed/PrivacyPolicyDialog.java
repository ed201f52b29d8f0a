package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

/**
 * Shows the privacy-policy page in a dialog whose only way on is "Accept".
 */
public class PrivacyPolicyDialog {

    /**
     * The policy page's address, given by the server's config document; "" when there is none.
     */
    public static String policyUrl = "";

    Activity activity;
    Context context;
    PrivacyListener listener;
    AlertDialog dialog;

    public PrivacyPolicyDialog(Activity activity, Context context, PrivacyListener listener) {
        this.activity = activity;
        this.context = context;
        this.listener = listener;
    }

    public void show(String url) {
        WebView page = new WebView(context);
        page.loadUrl(url);
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Privacy Policy")
                .setView(page)
                .setCancelable(false)
                .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onPrivacyAccepted();
                    }
                })
                .show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
