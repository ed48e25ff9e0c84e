/*
 * Stand-in for Google Mobile Ads' NativeExpressAdView (com.google.android.gms, not served by any
 * registry here). This stand-in never serves an ad: a load leaves the view empty and hidden.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeExpressAdView extends FrameLayout {

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setVisibility(GONE);
    }
}
