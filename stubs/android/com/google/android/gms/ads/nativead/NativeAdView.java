package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): the view that shows a
 * native ad. A plain FrameLayout; no ad is ever loaded, so there is nothing to register.
 */
public class NativeAdView extends FrameLayout {
    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaView(MediaView mediaView) {
    }

    public void setCallToActionView(View callToActionView) {
    }

    public void setNativeAd(NativeAd nativeAd) {
    }
}
