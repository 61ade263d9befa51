/*
 * Stand-in for the AppLovin SDK's MaxAdView: the banner slot placed in a layout. There is no ad
 * network here, so a load finds no ad: the slot drops what it showed and stays empty.
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MaxAdView extends FrameLayout {

    public MaxAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd() {
        removeAllViews();
    }
}
