package eu.branevex.peakfinder.layout;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Loads interstitial ads, with a persisted counter that limits how often one is requested.
 */
public class InterstitialAdManager {
    private String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    private String testAdUnitId = "ca-app-pub-3940256099942544/1033173712";

    private InterstitialCallback listener;

    public InterstitialAdManager(Activity activity) {
        // The ads SDK is initialised every time a manager is constructed.
        MobileAds.initialize(activity);
    }

    /**
     * Counting on call and return if it should display the ad or not.
     * This is to limit the number of ads shown.
     *
     * @param context Any context to access shared preferences.
     * @param useCommit true to write the counter synchronously, false to write it asynchronously.
     * @return true if the ad should be shown, false if it should not be shown.
     */
    public static boolean shouldShowAd(Context context, boolean useCommit) {
        SharedPreferences preferences = context.getSharedPreferences("eu.branevex.peakfinder.adInterstitial.counter", Context.MODE_PRIVATE);
        int counter = preferences.getInt("counter", 0);

        int newCounter;
        boolean shouldShow;
        // Only every fifth call returns true. Stored counts 0..3 increment and return false; count
        // 4 resets to 0 and returns true.
        if (counter + 1 < 5) {
            newCounter = counter + 1;
            shouldShow = false;
        } else {
            shouldShow = true;
            newCounter = 0;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("counter", newCounter);
        // commit writes synchronously before returning; apply returns at once and writes in the
        // background.
        if (useCommit)
            editor.commit();
        else
            editor.apply();

        return shouldShow;
    }

    public void loadAd(Context context, InterstitialCallback callback) {
        // Each call replaces the listener; results of each load reach the callback passed with it.
        listener = callback;
        // The counter is saved with apply and advances on every call, including skipped ones.
        if (!shouldShowAd(context, false)) {
            if (callback != null) callback.onAdSkipped();
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        adRequest.isTestDevice(context);

        // Requests use adUnitId; testAdUnitId is not read here.
        InterstitialAd.load(context, adUnitId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError interstitialAdError) {
                super.onAdFailedToLoad(interstitialAdError);
                if (callback != null) callback.onAdFailedToLoad(interstitialAdError);
            }

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                if (callback != null) callback.onAdLoaded(interstitialAd);
            }
        });
    }

    public interface InterstitialCallback {
        void onAdLoaded(InterstitialAd interstitialAd);

        void onAdSkipped();

        void onAdFailedToLoad(LoadAdError interstitialAdError);
    }
}
