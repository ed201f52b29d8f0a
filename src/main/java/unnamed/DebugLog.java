package unnamed;

import android.util.Log;

/**
 * Debug output of the app, to logcat.
 */
public class DebugLog {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
