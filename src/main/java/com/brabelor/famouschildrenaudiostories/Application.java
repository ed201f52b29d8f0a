/*
 * Starts the Flurry analytics agent with logging enabled, using the key in analyticsKey, when the
 * process's Application object is created and before any activity runs; attachBaseContext only
 * defers to the superclass.
 */
package com.brabelor.famouschildrenaudiostories;

import android.content.Context;

import com.flurry.android.FlurryAgent;

public class Application extends android.app.Application{

    private static final String analyticsKey ="YOUR_ANALYTICS_API_KEY";
    public enum TrackerName {
        APP_TRACKER,
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Start the analytics agent with logging enabled
        new FlurryAgent.Builder().withLogEnabled(true)
                .build(this, analyticsKey);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
