// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android, not served here): a tracker.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps fields set with {@link #set} and merges them into every hit. Hits stay on the device:
 * each one is written to the log with tag "EasyTracker".
 */
public class Tracker {
    static final String TAG = "EasyTracker";

    private final String trackingId;
    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
        if (trackingId != null) {
            fields.put("&tid", trackingId);
        }
    }

    /** Sets a field sent with every later hit; null removes it. */
    public synchronized void set(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    /** Logs the hit, its own fields taking precedence over the tracker's. */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(fields);
        if (params != null) {
            hit.putAll(params);
        }
        Log.i(TAG, "hit " + hit);
    }
}
