// Stand-in for the GCM client library (com.google.android.gcm, not served by any registry here): registration.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * No push server exists here. {@link #register} makes a registration id on the device, stores it
 * at once and broadcasts it to the app's own package the way the push service would, so the app's
 * receiver and intent service see an ordinary registration. {@link #unregister} clears it the same way.
 */
public final class GCMRegistrar {
    static final String TAG = "GCMRegistrar";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFS = "com.google.android.gcm";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** Every device can receive the local pushes. */
    public static void checkDevice(Context context) {
        Log.d(TAG, "checkDevice: ok");
    }

    /** Warns when no receiver in the app handles the registration broadcast. */
    public static void checkManifest(Context context) {
        Intent probe = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
        if (context.getPackageManager().queryBroadcastReceivers(probe, 0).isEmpty()) {
            Log.w(TAG, "checkManifest: no receiver for " + ACTION_REGISTRATION);
        }
    }

    /** The stored registration id, or "" when there is none. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(KEY_ON_SERVER, false);
    }

    public static void register(Context context, String... senderIds) {
        String regId = "local-" + UUID.randomUUID();
        storeRegistrationId(context, regId);
        Log.i(TAG, "register: senders=" + String.join(",", senderIds) + " regId=" + regId);
        Intent intent = new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, regId);
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    /** Clears the stored id and broadcasts its unregistration (the old id as "unregistered"). */
    public static void unregister(Context context) {
        String oldId = getRegistrationId(context);
        storeRegistrationId(context, "");
        Log.i(TAG, "unregister: regId=" + oldId);
        Intent intent = new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, oldId);
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    /** Releases what the client holds for the app's activity; the stand-in holds nothing. */
    public static void onDestroy(Context context) {
        Log.d(TAG, "onDestroy");
    }

    private static void storeRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(KEY_REG_ID, regId).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
