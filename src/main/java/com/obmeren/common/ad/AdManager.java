/*
 * Coordinates ad loading and handing out ads per placement. A lazily created singleton keeps one
 * loader for each placement id, in maps split by network type. loadAd must run before fetchAd: it
 * creates the loader, builds the MoPub native request once from the per-unit policies, and starts
 * filling the cache. fetchAd then hands out the oldest cached ad under four hours old. If none is
 * left, it rotates through the loader's ad pool; it also queues a refill. Banners are only looked
 * up, never loaded here.
 */
package com.obmeren.common.ad;

import android.content.Context;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mopub.nativeads.MoPubNativeAd;
import com.mopub.nativeads.NativeAd;
import com.obmeren.QRScannerApplication;
import com.obmeren.common.ad.fetch.NativeAdPool;
import com.obmeren.entity.NativePolicyChannelEntity;
import com.obmeren.entity.NativePolicyEntity;
import com.obmeren.entity.NativePolicyPublisherEntity;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Native Ad Manager
 */
public final class AdManager {

  /////////////////////////////// Singleton //////////////////////////////

  public static AdManager instance;

  /**
   * Always the application context, so the singleton never holds an Activity.
   */
  private Context context;

  private AdManager(Context context) {
    this.context = context;
  }

  /**
   * Singleton entry point
   */
  public static AdManager getInstance() {
    // Created on first call, with no locking around the check.
    if (instance == null) {
      instance = new AdManager(QRScannerApplication.getInstance().getApplicationContext());
    }
    return instance;
  }

  /**
   * The keys are the placementId strings held by the AdPlacement constants, so entries stay
   * reachable while those constants do.
   */
  public WeakHashMap<String, NativeAdLoader> nativeAds = new WeakHashMap<>();

  public WeakHashMap<String, BannerAd> bannerAds = new WeakHashMap<>();

  public WeakHashMap<String, InterstitialAdLoader> interstitialAds = new WeakHashMap<>();

  public final void loadAd(AdConstants.AdPlacement adPlacement) {
    if (adPlacement != null) {
    // Switching on a null placement would throw, hence the outer null check; the inner checks
    // repeat it.
    switch (adPlacement.network) {
      case NATIVE:
        if (adPlacement != null) {
          // Get or Create Native Ad Loader
          NativeAdLoader nativeAdLoader = nativeAds.get(adPlacement.placementId);
          if (nativeAdLoader == null) {
            nativeAdLoader = new NativeAdLoader(
                context,
                adPlacement.placementId,
                adPlacement.cacheLimit,
                adPlacement.viewBinder);
            // Stored before the MoPub builder runs, so a later loadAd reuses this loader and skips
            // building again.
            nativeAds.put(adPlacement.placementId, nativeAdLoader);
          }

          // Build MoPub Ad
          if (nativeAdLoader.moPubNative == null) {
            // Basic Ad Properties
            MoPubNativeAd.Builder builder = new MoPubNativeAd.Builder()
                .withActivity(nativeAdLoader.context)
                .withAdId(nativeAdLoader.adUnitId);

            // Publisher Channel
            Context ctx = nativeAdLoader.context;
            // The ad unit id is also the key into both policy maps read below.
            String id = nativeAdLoader.adUnitId;
            Map<String, NativePolicyChannelEntity> entities = QRScannerApplication.nativeChannelPolicies;
            NativePolicyChannelEntity channelEntity = entities.get(id);
            if (channelEntity != null) {
              for (NativePolicyPublisherEntity entity : channelEntity.entities) {
                boolean enabled;
                // The stored audience type picks which flag of each publisher entry applies; a
                // missing or unknown type is treated like 10001 and uses gp. For example, with
                // type 10003 and entity.ad false, that entity's demand class is excluded.
                switch (PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getInt("com.install.referrer.audiences.type",
                        10001)) {
                  case 10001:
                    enabled = entity.gp;
                    break;
                  case 10002:
                    enabled = entity.app;
                    break;
                  case 10003:
                    enabled = entity.ad;
                    break;
                  case 20000:
                    enabled = entity.thr;
                    break;
                  default:
                    enabled = entity.gp;
                    break;
                }
                if (!enabled) {
                  builder.addExcludeClass(entity.demand);
                }
              }
            }

            // Native Properties
            Map<String, NativePolicyEntity> policies = QRScannerApplication.nativePolicies;
            NativePolicyEntity policy = policies.get(id);
            // Without a policy for this unit, the builder keeps its default clickable settings.
            if (policy != null) {
              builder.titleClickable(policy.title_enable);
              builder.descClickable(policy.description_enable);
              builder.mainImageClickable(policy.main_image_enable);
              builder.iconClickable(policy.icon_image_enable);
            }

            // Native Renderer
            if(nativeAdLoader.viewBinder.adSocialId > 0) {
              builder.withExtra("", nativeAdLoader.viewBinder.adSocialId);
            }
            if(nativeAdLoader.viewBinder.adRateId > 0) {
              builder.withExtra("", nativeAdLoader.viewBinder.adRateId);
            }
            builder.nativeRender(nativeAdLoader.viewBinder.layoutId,
                nativeAdLoader.viewBinder.mainImageId,
                nativeAdLoader.viewBinder.iconImageId,
                nativeAdLoader.viewBinder.titleId,
                nativeAdLoader.viewBinder.bodyId,
                nativeAdLoader.viewBinder.callToActionId,
                nativeAdLoader.viewBinder.adChoiceId
            ).networkListener(nativeAdLoader.networkListener);

            // Built once per loader; later loadAd calls go straight to replenishing.
            nativeAdLoader.moPubNative = builder.build();
          }

          // Replenish Cache
          if (nativeAdLoader.debug) {
            Log.v("NativeAdManager", "loadAd" + "  mNativeAdID " + nativeAdLoader.adUnitId);
          }
          // Requests only when no request is in flight and the cache is below its limit, or when
          // it is empty with limit 0.
          nativeAdLoader.replenishCache();
        }
        break;
      // Nothing creates BannerAd entries here, so bannerAds only holds what other code puts in.
      case BANNER:
        break;
      case INTERSTITIAL:
        if (adPlacement != null) {
        // Get or Create Interstitial Ad Loader
        InterstitialAdLoader interstitialLoader = interstitialAds.get(adPlacement.placementId);
        if (interstitialLoader == null) {
          interstitialLoader = new InterstitialAdLoader(
              context,
              adPlacement.placementId,
              adPlacement.cacheLimit);
          // Later loadAd and fetchAd calls for this placement reuse this loader.
          interstitialAds.put(adPlacement.placementId, interstitialLoader);
        }

          // Load MoPub Ad
          interstitialLoader.loadIfNeeded();
        }
        break;
    }
    }
  }

  /**
   * The result must be cast by the caller. It is a MoPubView for BANNER, a NativeAd for NATIVE and
   * a MoPubInterstitial for INTERSTITIAL. It is null when the placement is null, no loader exists
   * yet, or no ad is available.
   */
  public final Object fetchAd(AdConstants.AdPlacement adPlacement,
      AdListener adListener) {
    Object ad = null;
    if (adPlacement != null) {
    switch (adPlacement.network) {
      case BANNER:
        BannerAd bannerAd = bannerAds.get(adPlacement.placementId);
        if (bannerAd != null) {
          // The latest caller's listener replaces any earlier one.
          bannerAd.listener = adListener;
          ad = bannerAd.view;
        }
        break;
      case NATIVE:
        if (adPlacement != null) {
          NativeAdLoader nativeAdLoader = nativeAds.get(adPlacement.placementId);
          if (nativeAdLoader != null) {
            nativeAdLoader.listener = adListener;
            // Uses the same elapsed-realtime clock as CachedAd's timestamp, so ages stay correct
            // across deep sleep.
            long now = SystemClock.elapsedRealtime();

            // Replenish Cache
            if (!nativeAdLoader.requestInFlight && !nativeAdLoader.retryPending && nativeAdLoader.cacheLimit > 0) {
              // The posted runnable clears retryPending and calls replenishCache later on the
              // handler's thread, refilling what this fetch is about to take.
              nativeAdLoader.handler.post(nativeAdLoader.retryRunnable);
            }
            if (nativeAdLoader.debug) {
              Log.v("NativeAdManager", "dequeueAd  mCacheLimit " + nativeAdLoader.cacheLimit
                  + " mNativeAdCache size: " + nativeAdLoader.cache.size());
            }

            // Take the first cached ad younger than 4 hours
            boolean found = false;
            // Stale entries are removed and dropped while searching; 14400000 ms is 4 h of
            // elapsed real time, deep sleep included.
            while (!nativeAdLoader.cache.isEmpty()) {
              CachedAd<NativeAd> cached = nativeAdLoader.cache.remove(0);
              // For example, an ad cached 3 h ago passes and is returned; one cached 5 h ago has
              // already been removed and is skipped.
              if (now - cached.timestampMs < 14400000L) {
                ad = cached.ad;
                found = true;
                break;
              }
            }

            // Cache exhausted: rotate through the ads of the pool
            if (!found) {
              NativeAdPool adPool = nativeAdLoader.adPool;
              int index;
              if (adPool.ads.size() > 0) {
                // rotationIndex is static, so every placement's fallback shares one counter.
                // Math.max makes a negative value start at 0. For example, with the counter at 2
                // and a pool of 3 ads, next becomes 3 and index 0.
                int next = Math.max(NativeAdPool.rotationIndex, 0);
                if (NativeAdPool.rotationIndex == Integer.MAX_VALUE) {
                  NativeAdPool.rotationIndex = 0;
                }
                next++;
                NativeAdPool.rotationIndex = next;
                index = next % adPool.ads.size();
              } else {
                index = -1;
              }
              // An empty pool yields null, and fetchAd returns no ad.
              ad = index >= 0 ? (NativeAd) adPool.ads.get(index) : null;
            }
          }
        }
        break;
      case INTERSTITIAL:
        if (adPlacement != null) {
        InterstitialAdLoader interstitialLoader = interstitialAds.get(adPlacement.placementId);
        if (interstitialLoader != null) {
          interstitialLoader.listener = adListener;
          // takeAd destroys expired interstitials, returns the first fresh one or null, and may
          // post a refill.
          ad = interstitialLoader.takeAd();
        }
        }
        break;
    }
    }
    return ad;
  }

}
