/*
 * Routes GCM broadcasts to GCMIntentService by returning that class's fully qualified name to the
 * library.
 */
package com.brabelor.famouschildrenaudiostories.pushnotification;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {

	private static final String TAG = "GCMBroadcastReceiver";

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return GCMIntentService.class.getName();
	}

}
