// Stand-in for the Google Mobile Ads SDK (not served by any registry here): a full-screen ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/** A full-screen ad that never loads; {@link #show()} does nothing. */
public final class InterstitialAd implements AdLoader.ListenerSource {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public AdListener getAdListener() {
        return adListener;
    }

    public void loadAd(AdRequest request) {
        AdLoader.load("Interstitial", adUnitId, request, this);
    }

    public void show() {
        Log.i(AdLoader.TAG, "Interstitial show() ignored: no ad loaded (unit=" + adUnitId + ")");
    }
}
