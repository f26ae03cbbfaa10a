/*
 * Pairs a banner view with the listener that AdManager.fetchAd replaces on each fetch.
 */
package com.obmeren.common.ad;

import com.mopub.mobileads.MoPubView;

public final class BannerAd {

  public MoPubView view;

  public AdListener listener;
}
