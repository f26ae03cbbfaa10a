package com.obmeren.common.ad;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.ArrayList;
import java.util.List;

/**
 * Caches MoPub interstitials for one ad unit
 */
public final class InterstitialAdLoader {
  /**
   * Age after which a cached ad is discarded
   */
  private final int cacheExpireTimeMS = 4 * 60 * 60 * 1000 /* 4 hr */;

  /**
   * Ad cache
   */
  public final List<CachedAd<MoPubInterstitial>> cache;

  /**
   * Ad unit id
   */
  private final String adUnitId;

  /**
   * Increase the value whenever an ad has been loaded
   */
  public int loadedCount;

  /**
   * Index into the retry delays, advanced after each failed request
   */
  public int retryIndex;

  /**
   * Maximum number of ads to be cached for this loader
   */
  private int cacheLimit = 1;

  /**
   * indicate whether an ad request is in flight
   */
  public boolean requestInFlight;

  /**
   * indicate whether a retry is scheduled
   */
  boolean retryPending;

  /**
   * Current MoPub request object, replaced on each new load unless it is still loading.
   */
  public MoPubInterstitial interstitial;

  public AdListener listener;

  public final Handler handler;

  private Context context;

  /**
   * Retry delays (in millisec) used after a failed ad request
   */
  static final int[] retryDelaysMs = { 1000, 3000, 5000, 25000, 60000, 300_000 };

  /**
   * Retries loading after a delay
   */
  private final Runnable retryRunnable = new Runnable() {
    @Override
    public void run() {
      retryPending = false;
      loadIfNeeded();
    }
  };

  private final MoPubInterstitial.InterstitialAdListener adListener = new MoPubInterstitial.InterstitialAdListener() {

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
      if (InterstitialAdLoader.this.interstitial != null) {
        requestInFlight = false;
        loadedCount++;
        retryIndex = 0;
        // Cache the loaded Ad
        cache.add(new CachedAd<MoPubInterstitial>(interstitial));

        if (listener != null) listener.onAdLoaded();

        // Replenish the cache
        if (cacheLimit > 0) loadIfNeeded();
      }
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode moPubErrorCode) {
      requestInFlight = false;

      // Retries wait 3000, 5000, 25000, 60000 and then 300000 ms, because the index advances
      // before each wait. After the fifth retry fails, retrying stops without telling the
      // listener, and the index resets for the next load.
      if (retryIndex >= retryDelaysMs.length - 1) {
        retryIndex = 0;
        return;
      }

      if (retryIndex < retryDelaysMs.length - 1) retryIndex++;
      retryPending = true;
      handler.postDelayed(retryRunnable, retryDelaysMs[Math.min(retryIndex, retryDelaysMs.length - 1)]);

      if (listener != null) listener.onAdFailed(moPubErrorCode.ordinal());
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
      // Replenish the cache
      if (cacheLimit > 0) loadIfNeeded();
    }
  };

  /**
   * cacheSize is the placement's cacheLimit and becomes this loader's cacheLimit.
   */
  InterstitialAdLoader(Context context, String adUnitId, int cacheSize) {
    // new Handler() binds to the looper of the constructing thread, so the loader must be created
    // on a thread with a Looper.
    this(context, adUnitId, cacheSize, new ArrayList<CachedAd<MoPubInterstitial>>(cacheSize), new Handler());
    loadedCount = 0;
    retryIndex = 0;
  }

  private InterstitialAdLoader(Context context,
      String adUnitId,
      int cacheLimit,
      List<CachedAd<MoPubInterstitial>> cache,
      Handler handler) {
    this.context = context;
    this.adUnitId = adUnitId;
    this.cacheLimit = cacheLimit;
    this.cache = cache;
    this.handler = handler;
  }

  /**
   * @return a cached interstitial that has not expired, null if none is available
   */
  final MoPubInterstitial takeAd() {
    MoPubInterstitial interstitial = null;

    final long now = SystemClock.elapsedRealtime();

    // Replenish the cache
    if ((requestInFlight == false) && (retryPending == false) && (cacheLimit != 0))
      handler.post(retryRunnable);

    // Drop expired ads until a fresh one is found or the cache is empty
    while (!cache.isEmpty()) {

      // Expired entries are removed and destroyed while searching.
      final CachedAd<MoPubInterstitial> cached = cache.remove(0);

      if ((now - cached.timestampMs) < cacheExpireTimeMS) {
        interstitial = cached.ad;
        break;
      }
      cached.ad.destroy();
    }

    return interstitial;
  }

  /**
   * Starts loading an interstitial when the cache is not full
   */
  final void loadIfNeeded() {
    // Loads when nothing is in flight and the cache is below its limit. With a limit of 0, it
    // loads only while the cache is empty.
    if ((requestInFlight == false) &&
        ((cache.size() < cacheLimit) || ((cache.size() == 0) && (cacheLimit == 0)))) {
      requestInFlight = true;

      // The flag is already set, so if the old object is still loading, no new request starts and
      // the flag stays true until that object's callback.
      if (interstitial == null || !interstitial.isLoading()) {
        interstitial = new MoPubInterstitial(context, adUnitId);
        interstitial.setInterstitialAdListener(adListener);
        interstitial.load();
      }
    }
  }
}
