// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android, not served here): hit builder.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/** Builds the field map of one hit, using the measurement-protocol style "&" keys. */
public class MapBuilder {
    private final Map<String, String> map = new HashMap<String, String>();

    /** An event hit; a null label or value is left out. */
    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder()
                .set("&t", "event")
                .set("&ec", category)
                .set("&ea", action)
                .set("&el", label)
                .set("&ev", value == null ? null : value.toString());
    }

    /** A screen-view hit; the screen name comes from the tracker's "&cd" field. */
    public static MapBuilder createAppView() {
        return new MapBuilder().set("&t", "appview");
    }

    /** Sets a field; null removes it. */
    public MapBuilder set(String key, String value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
