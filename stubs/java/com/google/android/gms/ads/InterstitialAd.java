/*
 * Stand-in for Google Mobile Ads' InterstitialAd (com.google.android.gms, not served by any registry here).
 * This stand-in never serves an ad: every load ends with "no fill".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {

    private static final int ERROR_CODE_NO_FILL = 3;

    private String mAdUnitId;

    private AdListener mAdListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (mAdListener != null) {
            mAdListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
        }
    }

    public void show() {
        Log.d("Ads", "No interstitial ad loaded for " + mAdUnitId);
    }
}
