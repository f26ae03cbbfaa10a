/*
 * Shows one native ad in a panel and finishes on a click on the root view, on the close button or
 * on the ad itself. onCreate asks for an ad at once through requestAd. When none comes back, the
 * listener handed out by createAd tries again each time its onAdLoaded runs, unless adState
 * already says an ad is shown. onDestroy releases the ad, empties the container and resets
 * adState.
 */
package com.google.zxing.client.android.floatwindow;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.client.android.R;
import com.mopub.nativeads.NativeAd;
import com.obmeren.ads.BaseAdActivity;
import com.obmeren.common.ad.AdConstants;
import com.obmeren.common.ad.AdListener;

/**
 * Half-screen native ad opened from the floating menu's ad item. A tap outside the panel, the
 * close button or a click on the ad closes it.
 */
public class FloatAdActivity extends BaseAdActivity {

    private NativeAd nativeAd;
    private ViewGroup adContainer;

    // 0: no ad shown, 2: ad shown
    private volatile int adState = 0;

    /**
     * Handed out by createAd for the float native placement only.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public final void onAdLoaded() {
            // Skipping the reload once an ad is shown (adState 2) keeps a later callback from
            // replacing the ad on screen.
            if (adState != 2) {
                loadAd();
            }
            super.onAdLoaded();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_float_ad);

        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        // The root and the close button share one listener, so a click on either finishes the
        // activity.
        findViewById(R.id.float_ad_root).setOnClickListener(closeListener);
        findViewById(R.id.float_ad_close).setOnClickListener(closeListener);

        adContainer = (ViewGroup) findViewById(R.id.ad_container);
        loadAd();
    }

    @Override
    public void onDestroy() {
        destroyAd();
        super.onDestroy();
    }

    private void loadAd() {
        // A null result leaves the panel empty until onAdLoaded tries again; a non-null one is
        // cast to NativeAd.
        Object ad = requestAd(AdConstants.AdPlacement.ENUM_FLOAT_NATIVE);
        if (ad != null) {
            nativeAd = (NativeAd) ad;
            showAd();
        }
    }

    private void destroyAd() {
        adState = 0;
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        if (adContainer != null) {
            adContainer.removeAllViews();
        }
    }

    private void showAd() {
        if (nativeAd == null || adContainer == null) {
            return;
        }
        // Set before rendering, so an onAdLoaded arriving meanwhile does not start another load.
        adState = 2;

        View adView = nativeAd.createAdView(this, null);
        nativeAd.renderAdView(adView);
        nativeAd.prepare(adView);
        // Emptying the container first keeps at most one ad view in it.
        adContainer.removeAllViews();
        adContainer.addView(adView);
        nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
            @Override
            public void onImpression(View view) {
            }

            @Override
            public void onClick(View view) {
                finish();
            }

            @Override
            public void setSwipe(boolean isSwipe) {
            }
        });
    }

    @Override
    public final int getAdSlot() {
        // Derived from the class name, so every instance reports the same slot.
        return FloatAdActivity.class.getName().hashCode();
    }

    @Override
    public final AdListener createAd(AdConstants.AdPlacement placement) {
        if (placement == AdConstants.AdPlacement.ENUM_FLOAT_NATIVE) {
            return adListener;
        }
        return null;
    }
}
