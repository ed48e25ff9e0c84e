/*
 * Stand-in for Google Mobile Ads' AdListener (com.google.android.gms, not served by any registry here).
 * The callbacks an ad reports to; the app overrides onAdLoaded.
 */
package com.google.android.gms.ads;

import android.util.Log;

public abstract class AdListener {

    public void onAdLoaded() {
        Log.d("Ads", "Ad loaded");
    }

    public void onAdFailedToLoad(int errorCode) {
        Log.d("Ads", "Ad failed to load: " + errorCode);
    }
}
