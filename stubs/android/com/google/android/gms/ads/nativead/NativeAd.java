package com.google.android.gms.ads.nativead;

/**
 * Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): a loaded native ad.
 * The stand-in never loads one, so nothing creates an instance.
 */
public abstract class NativeAd {
    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract void destroy();

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
