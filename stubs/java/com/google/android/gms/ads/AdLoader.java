// Stand-in for the Google Mobile Ads SDK (not served by any registry here): the shared load step.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * No ad service exists here, so every load fails with "no fill". The failure is posted to the main
 * looper, and the listener is read when it is delivered, so one set after loadAd still hears it.
 */
final class AdLoader {
    static final String TAG = "Ads";

    /** Gives the listener an ad is holding at delivery time. */
    interface ListenerSource {
        AdListener getAdListener();
    }

    private AdLoader() {
    }

    static void load(final String kind, final String adUnitId, AdRequest request,
            final ListenerSource source) {
        Log.i(TAG, kind + " load requested: unit=" + adUnitId + " " + request);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, kind + " failed to load: unit=" + adUnitId + " error="
                        + AdRequest.ERROR_CODE_NO_FILL + " (no fill)");
                AdListener listener = source.getAdListener();
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
