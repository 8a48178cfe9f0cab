/*
 * Banner container that, outside the layout editor, reserves 50dp of height, starts the Mobile Ads
 * SDK, adds a standard banner-size AdView and requests an ad. The premium check depends on
 * hideIfPremium, which the constructor reads before calling loadAd, so that order matters. The
 * listener drops the reserved minimum height when the ad loads, fails or is closed, leaving the
 * height to wrap_content around the ad.
 */
package eu.branevex.peakfinder.layout;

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
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.LoggedUser;

public class AdBanner extends FrameLayout {
	private String adUnitId = "ca-app-pub-0000000000000000/0000000000";
	private String testAdUnitId = "ca-app-pub-3940256099942544/6300978111";
	
	private AdView adView = null;
	
	private boolean hideIfPremium = false;
	
	
	public AdBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Get attribs
    	TypedArray ats = this.getContext().obtainStyledAttributes(attrs, R.styleable.AdBanner);
    	// Index 0 is the first attribute in R.styleable.AdBanner. When the attribute is absent,
    	// the field's default of false applies.
    	this.hideIfPremium = ats.getBoolean(0, this.hideIfPremium);
    	ats.recycle();
    	
		this.loadAd();
	}
	
	
	private void loadAd() {
		// Adjust layout parameters
		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Check if edit mode
		if(this.isInEditMode()) {
			// In the layout editor only a gray 50dp placeholder is shown; no SDK call is made and
			// no AdView is created.
			this.setMinimumHeight(DisplayUtils.dpToPx(this.getContext(), 50.0));
			this.setBackgroundColor(this.getResources().getColor(R.color.grayLt));
			return;
		}
		// Check if premium
		if(this.hideIfPremium && LoggedUser.isSummitInFuture(this.getContext())) {
			// This return comes before any height is reserved or any AdView is added, so the
			// banner has no children and getAdView returns null.
			return;
		}
		// Set min height
		this.setMinimumHeight(DisplayUtils.dpToPx(this.getContext(), 50.0));
		// Initialize the Mobile Ads SDK
		MobileAds.initialize(this.getContext());
		// Adjust adView size 
		this.adView = new AdView(this.getContext());
		this.adView.setAdSize(AdSize.BANNER);
		this.adView.setAdUnitId(this.adUnitId);
		this.addView(this.adView);
		
		// Build the ad request
		AdRequest adRequest = new AdRequest.Builder().build();
		// Check for a test device
		adRequest.isTestDevice(this.getContext());

		// Load ad
		this.adView.loadAd(adRequest);
		
		// Setup adView listener (after load)
		this.adView.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
				Log.w(getClass().getSimpleName(), "Ad closed");
				AdBanner.this.collapseBanner();
			}

			@Override
			public void onAdFailedToLoad(LoadAdError arg0) {
				super.onAdFailedToLoad(arg0);
				Log.e(getClass().getSimpleName(), "Ad failed to load error: " + arg0.getCode());
				AdBanner.this.collapseBanner();
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				Log.w(getClass().getSimpleName(), "Ad successfully loaded");
				// A loaded ad supplies its own height, so the 50dp placeholder minimum is no
				// longer needed.
				AdBanner.this.collapseBanner();
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
				Log.w(getClass().getSimpleName(), "Ad opened");
			}
		});
	}
	
	private void collapseBanner() {
		// Set min height
		this.setMinimumHeight(0);
	}
	
	/**
	 * Returns null in edit mode, or when the banner is hidden for a premium user.
	 */
	public AdView getAdView() {
		return this.adView;
	}
}
