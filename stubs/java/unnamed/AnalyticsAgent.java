// Stand-in for a Flurry-like analytics SDK (the app imports it as unnamed.AnalyticsAgent; not served here): agent start-up.
package unnamed;

import android.content.Context;
import android.util.Log;

/** Starts the analytics agent that {@link EventLogger} reports to. */
public final class AnalyticsAgent {
    private static volatile String apiKey;
    private static volatile boolean logEnabled;

    private AnalyticsAgent() {
    }

    static boolean isLogEnabled() {
        return logEnabled;
    }

    /** Collects the agent's settings, then starts it. */
    public static class Builder {
        private boolean logEnabled;

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public void build(Context context, String apiKey) {
            AnalyticsAgent.apiKey = apiKey;
            AnalyticsAgent.logEnabled = logEnabled;
            if (logEnabled) {
                Log.i(EventLogger.TAG, "agent started for " + context.getPackageName()
                        + " key=" + apiKey);
            }
        }
    }
}
