package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): a banner view. It is a
 * plain empty FrameLayout; every load ends in {@link AdListener#onAdFailedToLoad}, posted to the
 * main looper, so a listener set right after {@link #loadAd} still receives it.
 */
public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Ignored: no ad is ever requested. */
    public void setAdSize(AdSize adSize) {
    }

    /** Ignored: no ad is ever requested. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No ad service in this build."));
            }
        });
    }
}
