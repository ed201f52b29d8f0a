/*
 * Wraps the default SharedPreferences for string and boolean values and asks ConnectivityManager
 * about the active network. isDownloadAllowed also reads the cellular setting from
 * DownloadDatabase. Every toast goes through runOnMainThread. The progress dialog is kept in a
 * field so that a later hideProgress can dismiss it.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

/**
 * The app's stored settings, connectivity checks and messages. Messages are posted to the main
 * thread, so background tasks may show them too.
 */
public class AppHelper {

    Context context;
    SharedPreferences preferences;
    /**
     * Holds only the dialog from the latest showProgress call; hideProgress dismisses that one.
     */
    ProgressDialog progressDialog;

    public AppHelper(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void saveString(String key, String value) {
        // apply writes to disk in the background, but getString sees the new value at once.
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void saveBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * True when the active network is connected.
     */
    public boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service, or no active network, the device reads as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A download may start on any network but a cellular one whose use the download settings
     * turn off.
     */
    public boolean isDownloadAllowed() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Only a mobile network consults the setting. With no active network, info is null and the
        // method returns true, so isOnline remains the check for being connected at all.
        if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            // The setting reads "true" when it was never stored and is compared ignoring case, so
            // "TRUE" allows the download and "false" blocks it.
            return new DownloadDatabase(context).getDownloadOverCellular().equalsIgnoreCase("true");
        }
        return true;
    }

    public void showToast(String message) {
        showToast(message, context);
    }

    /**
     * Takes its own context, so a caller can show the toast through a context other than the
     * helper's.
     */
    public void showToast(final String message, final Context context) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A longer message, centred on the screen.
     */
    public void showMessage(final String message) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    public void showNoInternet() {
        showMessage(AppMessages.NO_CONNECTION_MESSAGE);
    }

    public void showProgress() {
        // The last two arguments make the dialog indeterminate and cancelable, so Back closes it.
        progressDialog = ProgressDialog.show(context, "", "Please wait...", true, true);
    }

    public void hideProgress() {
        // This guard makes hideProgress do nothing when no dialog was shown or it is already gone.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    void runOnMainThread(Runnable runnable) {
        // The runnable is posted, not run inline, so even on the main thread the message shows
        // after the current work finishes.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
