// Stand-in for the Google Mobile Ads SDK (not served by any registry here): the banner view.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** An empty banner view; a load always ends in {@link AdListener#onAdFailedToLoad(int)}. */
public class AdView extends View implements AdLoader.ListenerSource {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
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
        AdLoader.load("Banner " + adSize, adUnitId, request, this);
    }
}
