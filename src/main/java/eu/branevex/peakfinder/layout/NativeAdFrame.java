/*
 * Loads one native ad with the Mobile Ads SDK and shows it in a NativeAdView inflated from
 * ad_native_main. The request starts in the constructor and the frame stays empty with zero
 * minimum height until an ad arrives. When the view is detached, the loaded ad is destroyed and
 * the adDestroyed flag is set, and on the next attach that flag triggers a fresh request. The two
 * fields nativeAd and adDestroyed carry this state between the load callback and the window
 * callbacks.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.session.LoggedUser;

public class NativeAdFrame extends FrameLayout {
    private String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    private String testAdUnitId = "ca-app-pub-3940256099942544/2247696110";
    private NativeAd nativeAd = null;
    /**
     * Set only when a loaded ad was destroyed at detach, and it decides whether an attach starts a
     * new request.
     */
    private boolean adDestroyed = false;

    public NativeAdFrame(Context context) {
        super(context);
        loadAd();
    }

    private void loadAd() {
        // Each load resets the frame to full width and wrapped height, and it removes the previous
        // views so nothing shows until the new ad arrives.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        removeAllViews();
        setMinimumHeight(0);
        LoggedUser.isSummitInFuture(getContext());
        // The SDK is initialized before the request is built.
        MobileAds.initialize(getContext());
        String adUnitId = this.adUnitId;
        AdLoader.Builder builder = new AdLoader.Builder(getContext(), adUnitId)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        // The ad is stored first so that onDetachedFromWindow can destroy it; the
                        // fields below are read from that stored reference.
                        setNativeAd(nativeAd);
                        // A throwaway FrameLayout parent lets the inflater resolve the root's
                        // layout params without attaching the view to it.
                        NativeAdView adView = (NativeAdView) LayoutInflater.from(getContext()).inflate(R.layout.ad_native_main, new FrameLayout(getContext()), false);
                        MediaView mediaView = adView.findViewById(R.id.media_view);
                        adView.setMediaView(mediaView);

                        TextView headline = adView.findViewById(R.id.ad_headline);
                        headline.setText(NativeAdFrame.this.nativeAd.getHeadline());

                        TextView body = adView.findViewById(R.id.ad_body);
                        body.setText(NativeAdFrame.this.nativeAd.getBody());

                        TextView cta = adView.findViewById(R.id.cta);
                        cta.setText(NativeAdFrame.this.nativeAd.getCallToAction());
                        // Registering the text view as the call-to-action view makes the SDK
                        // handle its clicks.
                        adView.setCallToActionView(cta);

                        // The ad is bound after its asset views are registered.
                        adView.setNativeAd(NativeAdFrame.this.nativeAd);

                        // A new ad replaces whatever the frame was showing.
                        removeAllViews();
                        addView(adView);
                    }
                });
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);
                // A failure is only logged, so the frame stays empty and collapsed.
                Log.e(getClass().getSimpleName(), "Failed to load native ad, error: " + error.getMessage());
            }
        }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requests a fresh ad when the previous one was destroyed at detach.
        if (adDestroyed) {
            adDestroyed = false;
            // loadAd overwrites the layout params, so the params the parent gave are saved here
            // and restored afterwards.
            ViewGroup.LayoutParams params = getLayoutParams();
            loadAd();
            setLayoutParams(params);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the ad's resources and clears its views; a new ad is requested after a reattach.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
            removeAllViews();
            adDestroyed = true;
        }
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}
