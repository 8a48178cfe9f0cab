/*
 * Frame layout that hosts a banner ad, set up entirely in the constructor from one styled boolean
 * that decides whether ad-free users get an empty view. It reserves 50 dp of height while the ad
 * loads. When the ad loads, fails or closes, the minimum height drops to 0 and the height then
 * follows the ad view's content. In the layout editor it only draws a light grey 50 dp
 * placeholder.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.StyleAttrs;
import eu.branevex.peakfinder.utils.DensityUtils;
import eu.branevex.peakfinder.utils.UserSession;

public class AdBanner extends FrameLayout {

    private String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    private AdView adView = null;
    private boolean hideIfAdFree = false;

    public AdBanner(Context context, AttributeSet attributeSet){
        super(context, attributeSet);

        TypedArray a = getContext().obtainStyledAttributes(
                attributeSet, StyleAttrs.AdBanner
        );

        // Index 0 of StyleAttrs.AdBanner; when the attribute is absent, the field's default of
        // false is kept.
        hideIfAdFree = a.getBoolean(0, hideIfAdFree);

        a.recycle();

        loadAd();

    }

    private void loadAd(){

        // Replaces any layout params from XML with full width and content height.
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));


        // There are three cases. The editor preview gets a placeholder and stops. An ad-free user
        // with hideIfAdFree set gets no ad view. Everyone else reserves 50 dp and goes on to the
        // ad setup.
        if(isInEditMode()){
            setMinimumHeight(DensityUtils.dpToPx(getContext(), 50.0));
            setBackgroundColor(getResources().getColor(R.color.ltGray));
            return;
        }
        else if(hideIfAdFree && UserSession.isAdFree(getContext())) {
            return;
        }
        else{
            setMinimumHeight(DensityUtils.dpToPx(getContext(), 50.0));
        }



        // The ads SDK is initialised each time a banner is built, before its AdView is created.
        MobileAds.initialize(getContext(), "ca-app-pub-0000000000000000~0000000000");
        adView = new AdView(getContext());
        adView.setAdSize(AdSize.g);
        adView.setAdUnitId(adUnitId);
        addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        adRequest.isTestDevice(getContext());
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.w(getClass().getSimpleName(), "Ad successfully loaded");
                collapse();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Log.e(getClass().getSimpleName(), "Ad failed to load error: "+i);
                collapse();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                Log.w(getClass().getSimpleName(), "Ad left application");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Log.w(getClass().getSimpleName(), "Ad opened");
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Log.w(getClass().getSimpleName(), "Ad closed");
                collapse();
            }
        });

    }

    /**
     * Only lowers the minimum height; the AdView stays attached and still sizes the layout through
     * its content.
     */
    private void collapse(){
        setMinimumHeight(0);
    }

    /**
     * Null when the editor or ad-free branch returned before an AdView was created.
     */
    public AdView getAdView(){
        return this.adView;
    }

}
