// Stand-in for a Flurry-like analytics SDK (the app imports it as unnamed.EventLogger; not served here): events.
package unnamed;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/** Events stay on the device: with logging on they are written to the log with tag "EventLogger". */
public final class EventLogger {
    static final String TAG = "EventLogger";

    private EventLogger() {
    }

    public static void logEvent(String event, Map<String, String> params, boolean timed) {
        if (!AnalyticsAgent.isLogEnabled()) {
            return;
        }
        Map<String, String> sorted = params == null
                ? new TreeMap<String, String>() : new TreeMap<String, String>(params);
        Log.i(TAG, event + " " + sorted + (timed ? " (timed)" : ""));
    }
}
