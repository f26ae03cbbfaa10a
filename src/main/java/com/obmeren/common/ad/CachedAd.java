package com.obmeren.common.ad;

import android.os.SystemClock;

/**
 * Cached Ad Bean
 */
public final class CachedAd<T> {

  public final T ad;

  /**
   * Taken from elapsedRealtime at creation, which counts deep sleep too; loaders compare it against
   * the same clock to expire ads after 4 hours.
   */
  long timestampMs;

  CachedAd(T ad) {
    this.ad = ad;
    this.timestampMs = SystemClock.elapsedRealtime();
  }
}
