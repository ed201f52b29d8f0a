// Stand-in for the GCM client library (com.google.android.gcm, not served by any registry here): the service base.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Turns the intents {@link GCMBroadcastReceiver} hands over into the callbacks below. */
public abstract class GCMBaseIntentService extends IntentService {
    /** Error that is worth retrying later. */
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + String.join(",", senderIds));
        this.senderIds = senderIds;
    }

    protected String[] getSenderIds() {
        return senderIds;
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    /** Called when the server dropped messages; does nothing unless overridden. */
    protected void onDeletedMessages(Context context, int total) {
    }

    /** Called for a recoverable error; true means "retry". */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            handleRegistration(context, intent);
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                onDeletedMessages(context, parseTotal(intent.getStringExtra("total_deleted")));
            } else {
                onMessage(context, intent);
            }
        } else {
            Log.w(GCMRegistrar.TAG, "ignored intent " + action);
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
        if (regId != null) {
            onRegistered(context, regId);
        } else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED)) {
            onUnregistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED));
        } else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
            // Unlike the GCM client library, which schedules a backed-off retry of the
            // registration when this returns true, this stub only logs the answer and never
            // retries.
            boolean retry = onRecoverableError(context, error);
            Log.i(GCMRegistrar.TAG, "recoverable error " + error + ", retry=" + retry
                    + " (no retries here)");
        } else {
            onError(context, error);
        }
    }

    private static int parseTotal(String total) {
        try {
            return total == null ? 0 : Integer.parseInt(total);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
