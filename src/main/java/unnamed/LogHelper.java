package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * The log lines of push registration and messages.
 */
public class LogHelper {

    public static void log(Context context, String message) {
        Log.i("PushLog", context.getPackageName() + ": " + message);
    }
}
