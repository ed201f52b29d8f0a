// Stand-in for the YouTube Android Player API (com.google.android.youtube.player, not served here): set-up results.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/** Outcome of setting up a player. */
public enum YouTubeInitializationResult {
    SUCCESS(false),
    SERVICE_MISSING(true),
    DEVELOPER_KEY_INVALID(false),
    INTERNAL_ERROR(false);

    private final boolean userRecoverable;

    YouTubeInitializationResult(boolean userRecoverable) {
        this.userRecoverable = userRecoverable;
    }

    /** True when the user can fix it (e.g. by installing something). */
    public boolean isUserRecoverableError() {
        return userRecoverable;
    }

    /** A plain dialog naming the problem; requestCode is not used here. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("YouTube player")
                .setMessage("The player could not start: " + name())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
