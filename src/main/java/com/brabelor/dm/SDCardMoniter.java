/*
 * Reacts to storage broadcasts. A mount resumes downloads through a static DownloadManager call,
 * while any other action pauses them through the context's manager instance and shows a short
 * centred notice.
 */
package com.brabelor.dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Storage going away (unmounted, shared, removed) pauses every download; storage mounted again
 * resumes them.
 */
public class SDCardMoniter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Only the mounted action resumes; every other action this receiver gets counts as
            // storage going away.
            if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                DownloadManager.resumeAll();
            } else {
                DownloadManager.getInstance(context).pauseAll();
                Toast msg = Toast.makeText(context,
                        "Storage not available, downloads paused.", Toast.LENGTH_SHORT);
                msg.setGravity(Gravity.CENTER, 0, 0);
                msg.show();
            }
        } catch (Exception e) {
            // Errors from the manager are printed and swallowed, so they do not escape onReceive.
            e.printStackTrace();
        }
    }
}
