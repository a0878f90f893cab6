// Stand-in for Google Mobile Ads' InterstitialAd (the ad service can't be had here): every load
// succeeds at once, and show() only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    /**
     * The context is ignored here, whereas the SDK keeps it for loading and showing the ad.
     */
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * No ad unit id is required here, whereas the SDK's loadAd throws IllegalStateException when
     * none is set.
     */
    public void loadAd(AdRequest request) {
        Log.i("InterstitialAd", "Loading interstitial " + adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public void show() {
        Log.i("InterstitialAd", "Showing interstitial " + adUnitId);
    }
}
