package com.obmeren.common.ad;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.obmeren.common.ad.fetch.NativeAdPool;

import java.util.ArrayList;
import java.util.List;

/**
 * Caches MoPub native ads for one ad unit
 */
public final class NativeAdLoader {

  /**
   * Ad cache */
  public final List<CachedAd<NativeAd>> cache;

  /**
   * Ad unit id
   */
  final String adUnitId;

  /**
   * Increase the value whenever an ad has been loaded
   */
  public int loadedCount;

  /**
   * Index into the retry delays, advanced after each failed request
   */
  public int retryIndex;

  /**
   * Maximum number of ads to be cached for this loader */
  int cacheLimit = 1;

  /**
   * indicate whether a native ad request is in flight */
  public boolean requestInFlight;

  /**
   * indicate whether a retry is scheduled */
  boolean retryPending;

  /**
   * Always true, so every state change is logged at verbose level.
   */
  boolean debug = true;

  /**
   * Fallback ads that AdManager rotates through when the cache holds no fresh ad.
   */
  public NativeAdPool adPool;

  public MoPubNative moPubNative;

  public RequestParameters requestParameters;

  public AdListener listener;

  public final Handler handler;

  Context context;

  /**
   * Retry delays (in millisec) used after a failed ad request
   */
  static final int[] retryDelaysMs = { 1000, 3000, 5000, 25000, 60000, 300_000 };

  /**
   * Retries loading after a delay
   */
  final Runnable retryRunnable = new Runnable() {
    @Override
    public void run() {
      retryPending = false;
      replenishCache();
    }
  };

  /**
   * mopub native ad networkListener
   */
  final MoPubNative.MoPubNativeNetworkListener networkListener = new MoPubNative.MoPubNativeNetworkListener() {

    @Override
    public void onNativeLoad(NativeAd nativeAd) {
      if (debug) {
        Log.v("NativeAdManager", "onNativeLoad" + "  mNativeAdID " + adUnitId +
            " this " + this +
            " mMoPubNative " + moPubNative +
            " mAdListener " + listener +
            " getMoPubAdRenderer " + nativeAd.getMoPubAdRenderer());
      }
      // Loads arriving while moPubNative is null are ignored.
      if (moPubNative != null) {
        // Change Status
        requestInFlight = false;
        loadedCount++;
        retryIndex = 0;

        // Cache Ad
        cache.add(new CachedAd<NativeAd>(nativeAd));

        // MoPub Callback
        if (listener != null) listener.onAdLoaded();

        // Replenish Cache
        if (cacheLimit > 0) replenishCache();
      }
    }

    @Override
    public void onNativeFail(NativeErrorCode errorCode) {
      if (debug) Log.v("NativeAdManager", "onNativeFail" + "  NativeErrorCode " + errorCode.toString());

      requestInFlight = false;

      // The listener hears of a failure only when a retry is scheduled. After the fifth retry
      // fails, retrying stops silently and the index resets.
      if (retryIndex >= retryDelaysMs.length - 1) {
        retryIndex = 0;
      } else {
        if (listener != null) listener.onAdFailed(errorCode.ordinal());

        if (retryIndex < retryDelaysMs.length - 1) retryIndex++;
        retryPending = true;
        // Delays run 3000, 5000, 25000, 60000 and then 300000 ms; slot 0 is skipped because the
        // index advances first.
        handler.postDelayed(retryRunnable, retryDelaysMs[Math.min(retryIndex, retryDelaysMs.length - 1)]);
      }
    }

    @Override
    public void onNativeContentLoad() {
      if (listener != null) listener.onContentLoaded();
    }
  };

  NativeAdLoader(Context context, String adUnitId, int cacheSize, AdViewBinder viewBinder) {
    this(context, adUnitId, cacheSize, viewBinder, new ArrayList<CachedAd<NativeAd>>(cacheSize), new Handler());
    loadedCount = 0;
    retryIndex = 0;
    // Built after the delegating constructor, so it sees the context, ad unit id and binder that
    // constructor set.
    this.adPool = new NativeAdPool(this.context, this.adUnitId, this.viewBinder);
  }

  private NativeAdLoader(Context context, String adUnitId, int cacheLimit, AdViewBinder viewBinder, List<CachedAd<NativeAd>> cache, Handler handler) {
    this.context = context;
    this.adUnitId = adUnitId;
    this.cacheLimit = cacheLimit;
    this.viewBinder = viewBinder;
    this.cache = cache;
    this.handler = handler;
  }

  final AdViewBinder viewBinder;

  /**
   * Requests a new native ad when no request is in flight and the cache is not full
   */
  final void replenishCache() {
    if (debug) {
      Log.v("NativeAdManager", "replenishCache" +
          "  mRequestInFlight " + requestInFlight +
          " mCacheLimit: " + cacheLimit +
          " mNativeAdCache size: " + cache.size());
    }
    // moPubNative stays null until AdManager.loadAd builds it, so earlier calls do nothing.
    if ((requestInFlight == false) &&
        (moPubNative != null) &&
        ((cache.size() < cacheLimit) || ((cache.size() == 0) && (cacheLimit == 0)))) {
      requestInFlight = true;
      // loadedCount goes with each request and grows by one per successful load.
      moPubNative.makeRequest(requestParameters, loadedCount);
    }
  }
}
