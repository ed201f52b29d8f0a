// Stand-in for the Google Mobile Ads SDK (not served by any registry here): ad callbacks.
package com.google.android.gms.ads;

/** Callbacks of an ad; every method does nothing unless overridden. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
