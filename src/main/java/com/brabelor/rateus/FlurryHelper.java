/*
 * Singleton wrapper that sends screen starts, screen stops and UI events to FlurryAgent.
 * getInstance is synchronized, so concurrent first calls create only one instance. The instance
 * keeps the first Context it was given and ignores the contexts passed later. Each log method puts
 * its arguments into a string map and calls FlurryAgent.logEvent with a fixed event name and the
 * timed flag set.
 */
package com.brabelor.rateus;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import com.flurry.android.FlurryAgent;

/**
 * Single shared wrapper that sends screen and UI events to FlurryAgent.
 */
public class FlurryHelper {
	static FlurryHelper flurryHelper;

	Context context;

	private FlurryHelper(Context context) {
		this.context = context;
	}

	public static synchronized FlurryHelper getInstance(Context context) {
		if (flurryHelper == null) {
			flurryHelper = new FlurryHelper(context);
		}
		return flurryHelper;
	}

	public void logScreenStarted(String strScreenName, String strTimeStamp) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("SCREEN_NAME", strScreenName);
		params.put("SCREEN_TIME", strTimeStamp);

		FlurryAgent.logEvent("SCREEN_STARTED", params, true);
	}

	public void logScreenStopped(String strScreenName, String strTimeStamp) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("SCREEN_NAME", strScreenName);
		params.put("SCREEN_TIME", strTimeStamp);

		FlurryAgent.logEvent("SCREEN_STOPPED", params, true);
	}

	public void logUIEvent(String strCategory, String strAction, String strLabel, long intValue) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("EVENT_CATEGORY", strCategory);
		params.put("EVENT_ACTION", strAction);
		params.put("EVENT_LABEL", strLabel);
		// The value is sent as decimal text; AnalyticsHelper always passes 0, so its events carry
		// "0".
		params.put("EVENT_VALUE", String.valueOf(intValue));

		FlurryAgent.logEvent("UI_EVENT", params, true);
	}
}
