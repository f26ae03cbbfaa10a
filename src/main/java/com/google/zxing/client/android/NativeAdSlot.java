package com.google.zxing.client.android;

import android.view.View;
import android.view.ViewGroup;

import com.mopub.nativeads.GoogleAppInstallAdRenderer;
import com.mopub.nativeads.LocalAdRender;
import com.mopub.nativeads.NativeAd;
import com.obmeren.ads.BaseAdActivity;
import com.obmeren.common.ad.AdConstants;
import com.obmeren.common.ad.AdListener;

/**
 * The native ad at the bottom of the result and web screens: shown when the screen asks for it,
 * replaced when a loaded ad arrives while none or a house ad is shown.
 */
final class NativeAdSlot {

  private final BaseAdActivity host;
  private final AdConstants.AdPlacement placement;
  private ViewGroup adContainer;
  private NativeAd nativeAd;
  // 2 while a native ad is shown, 0 otherwise
  private volatile int adState = 0;

  final AdListener adListener = new AdListener() {
    @Override
    public void onAdLoaded() {
      // A loaded ad replaces none shown yet, or a house ad shown meanwhile.
      if (adState != 2 || nativeAd.getMoPubAdRenderer() instanceof LocalAdRender) {
        loadAd();
      }
      super.onAdLoaded();
    }
  };

  NativeAdSlot(BaseAdActivity host, AdConstants.AdPlacement placement) {
    this.host = host;
    this.placement = placement;
  }

  void show(ViewGroup container) {
    adContainer = container;
    loadAd();
  }

  private void loadAd() {
    Object ad = host.requestAd(placement);
    if (ad != null) {
      nativeAd = (NativeAd) ad;
      renderAd();
    }
  }

  private void renderAd() {
    if (nativeAd == null || adContainer == null) {
      return;
    }
    adState = 2;
    View adView = nativeAd.createAdView(host, null);
    nativeAd.renderAdView(adView);
    nativeAd.prepare(adView);
    adContainer.setVisibility(View.VISIBLE);
    adContainer.removeAllViews();
    adContainer.addView(adView);
    nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
      @Override
      public void onImpression(View view) {
      }

      @Override
      public void onClick(View view) {
        boolean isGoogle = nativeAd.getMoPubAdRenderer() instanceof GoogleAppInstallAdRenderer;
        destroy();
        if (isGoogle) {
          loadAd();
        }
      }

      @Override
      public void setSwipe(boolean swipeable) {
      }
    });
  }

  void destroy() {
    adState = 0;
    if (nativeAd != null) {
      nativeAd.destroy();
      nativeAd = null;
    }
    if (adContainer != null) {
      adContainer.removeAllViews();
      adContainer.setVisibility(View.GONE);
    }
  }
}
