// Stand-in for the GCM client library (com.google.android.gcm, not served by any registry here): the receiver.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Hands every GCM broadcast to the app's intent service. */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String className = getGCMIntentServiceClassName(context);
        Log.d(GCMRegistrar.TAG, "onReceive " + intent.getAction() + " -> " + className);
        Intent service = new Intent(intent).setClassName(context.getPackageName(), className);
        context.startService(service);
    }

    /** The service that handles the intents; by default the package's GCMIntentService. */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
