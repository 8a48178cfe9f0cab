package com.google.android.gms.ads.nativead;

/**
 * Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): options for native ad
 * requests. It carries none.
 */
public final class NativeAdOptions {
    private NativeAdOptions() {
    }

    public static final class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
