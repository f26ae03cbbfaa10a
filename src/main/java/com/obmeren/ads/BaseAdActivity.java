package com.obmeren.ads;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.nativeads.NativeAd;
import com.obmeren.common.ad.AdConstants;
import com.obmeren.common.ad.AdConstants.AdPlacement;
import com.obmeren.common.ad.AdManager;
import com.obmeren.common.ad.BannerAd;
import com.obmeren.common.ad.CachedAd;
import com.obmeren.common.ad.InterstitialAdLoader;
import com.obmeren.common.ad.NativeAdLoader;

/**
 * This is the base activity class for the activity to request an ad. The activity should extend
 * this class if it is going to request ads. Other use the activity extends for
 * {@link android.support.v7.app.AppCompatActivity} directly.
 */
public abstract class BaseAdActivity extends AppCompatActivity implements AdHost {

    private AdHostManager adHostManager;

    /**
     * The manager is fetched at construction, so the application instance must exist before any
     * subclass is created.
     */
    public BaseAdActivity() {
        // Get local ad host manager
        adHostManager = AdHostManager.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register this activity as an ad host
        adHostManager.register(this);
    }

    @Override
    public void onDestroy() {
        // Should unregister the activity if it gets destroyed
        // Otherwise, it may cause memory leak as it's being hold.
        adHostManager.unregister(this);

        super.onDestroy();
    }

    /**
     * Get ad from {@link AdManager}, our ad framework would check and pick up a valid ad to
     * return based current fetched ad list of the {@code placement}.
     *
     * @param placement The ad placement to request ad.
     * @return The ad picked by {@link AdManager}.
     */
    public final Object requestAd(AdConstants.AdPlacement placement) {
        // createAd runs on every request, so each call passes a newly built listener for the
        // placement.
        AdManager.getInstance().loadAd(placement);
        return AdManager.getInstance().fetchAd(placement, createAd(placement));
    }

    /**
     * Destroy the ads of the placement and remove them from {@link AdManager}.
     */
    public static void destroyAd(AdConstants.AdPlacement placement) {
        AdManager adManager = AdManager.getInstance();
        // Exactly one placement is torn down per call; the array only gives the loop its input.
        AdPlacement[] placements=new AdPlacement[1];
        placements[0]=placement;
        for (AdPlacement p : placements) {
            switch (p.network) {
                case BANNER: {
                    BannerAd bannerAd = adManager.bannerAds.get(p.placementId);
                    if (bannerAd != null) {
                        // The listener is cleared before anything is destroyed, as unregister
                        // does, so no host stays referenced.
                        bannerAd.listener = null;
                        bannerAd.view.destroy();
                        adManager.bannerAds.remove(p.placementId);
                    }
                    break;
                }
                case NATIVE: {
                    NativeAdLoader adLoader = adManager.nativeAds.get(p.placementId);
                    if (adLoader != null) {
                        adLoader.listener = null;
                        if (adLoader.moPubNative != null) {
                            adLoader.moPubNative.destroy();
                            adLoader.moPubNative = null;
                        }
                        adLoader.requestParameters = null;
                        // Every cached entry must hold a NativeAd here, and a MoPubInterstitial in
                        // the interstitial case. Otherwise the cast throws and the loader is never
                        // removed from the map.
                        for (CachedAd cachedAd : adLoader.cache) {
                            ((NativeAd) cachedAd.ad).destroy();
                        }
                        adLoader.cache.clear();
                        // Only messages with what 0 are removed; any other message codes stay
                        // queued.
                        adLoader.handler.removeMessages(0);
                        adLoader.requestInFlight = false;
                        adLoader.retryIndex = 0;
                        adLoader.loadedCount = 0;
                        // State is reset before the loader is removed, so any code still holding
                        // this loader sees it idle with no cached ads.
                        adManager.nativeAds.remove(p.placementId);
                    }
                    break;
                }
                case INTERSTITIAL: {
                    InterstitialAdLoader adLoader = adManager.interstitialAds.get(p.placementId);
                    if (adLoader != null) {
                        // Same teardown order as the native case, minus the native
                        // requester.
                        adLoader.listener = null;
                        if (adLoader.interstitial != null) {
                            adLoader.interstitial.destroy();
                            adLoader.interstitial = null;
                        }
                        for (CachedAd cachedAd : adLoader.cache) {
                            ((MoPubInterstitial) cachedAd.ad).destroy();
                        }
                        adLoader.cache.clear();
                        adLoader.handler.removeMessages(0);
                        adLoader.requestInFlight = false;
                        adLoader.retryIndex = 0;
                        adLoader.loadedCount = 0;
                        adManager.interstitialAds.remove(p.placementId);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}
