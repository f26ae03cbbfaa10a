/*
 * Shows an exit confirmation screen that returns RESULT_OK or RESULT_CANCELED along with the
 * launching intent. It also shows a native ad and three usage counters read from the default
 * SharedPreferences. Ads come through the base class: requestAd returns an ad that is ready for
 * the exit placement, and createAd hands back adListener so a later load can fill or replace the
 * shown ad. showAd, destroyAd and the listener share nativeAd, adContainer and adState. showAd
 * does nothing until onCreate has set adContainer, which it does only when ads are not hidden.
 */
package com.google.zxing.client.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mopub.nativeads.GoogleAppInstallAdRenderer;
import com.mopub.nativeads.LocalAdRender;
import com.mopub.nativeads.NativeAd;
import com.obmeren.ads.BaseAdActivity;
import com.obmeren.common.ad.AdConstants;
import com.obmeren.common.ad.AdListener;
import com.obmeren.common.utils.AppUtils;
import com.obmeren.common.utils.StatusBarUtils;
import com.obmeren.intent.IntentUtils;
import com.obmeren.intent.MainlandDetector;

public class ExitActivity extends BaseAdActivity {

    private NativeAd nativeAd;
    private ViewGroup adContainer;
    private TextView statisticsDaysView;
    private TextView statisticsScanView;
    private TextView statisticsCreateView;

    // 0: no ad shown, 2: ad shown
    private volatile int adState = 0;

    /**
     * Takes a newly loaded exit ad when nothing is showing (adState is not 2), or when the shown
     * ad's renderer is a LocalAdRender. The old ad is destroyed only when it is a different object
     * from the new one, and the base listener is called in every case.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public final void onAdLoaded() {
            if (adState != 2 ||
                    (adState == 2 && (nativeAd.getMoPubAdRenderer() instanceof LocalAdRender))) {
                Object requestAd = requestAd(AdConstants.AdPlacement.ENUM_EXIT_NATIVE);
                if (requestAd != null) {
                    if (nativeAd != null && nativeAd != requestAd) {
                        nativeAd.destroy();
                    }
                    nativeAd = (NativeAd) requestAd;
                    showAd();
                }
            }
            super.onAdLoaded();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit);
        StatusBarUtils.setStatusBarColor(this, getResources().getColor(R.color.color_black));

        findViewById(R.id.exit_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }
        });

        findViewById(R.id.exit_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, getIntent());
                finish();
            }
        });

        // When ads are hidden, adContainer stays null, so every later showAd call returns early,
        // including those made from onAdLoaded.
        if (!MainlandDetector.shouldHideAds(this)) {
            adContainer = (ViewGroup) findViewById(R.id.ad_container);
            loadAd();
        }

        statisticsDaysView = (TextView) findViewById(R.id.tv_statistics_days);
        statisticsScanView = (TextView) findViewById(R.id.tv_statistics_scan);
        statisticsCreateView = (TextView) findViewById(R.id.tv_statistics_create);
        // Adds one so the install day itself reads as day 1; for example, 0 from
        // getDaysSinceInstall is shown as "1".
        int days = IntentUtils.getDaysSinceInstall(this) + 1;
        statisticsDaysView.setText(String.valueOf(days));

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Defaulting to the current time means a first launch with no stored timestamp does not
        // trigger the reset below.
        long lastRecordTime = prefs.getLong("pref_statistics_last_time", System.currentTimeMillis());
        // The scan and create counters are per day: they are zeroed on the first count or open
        // after midnight.
        if (lastRecordTime < AppUtils.getTodayStartMillis()) {
            prefs.edit().putInt("pref_statistics_scan", 0).apply();
            prefs.edit().putInt("pref_statistics_create", 0).apply();
        }
        // The timestamp is written after the midnight check, so a second open on the same day
        // keeps today's counts.
        prefs.edit().putLong("pref_statistics_last_time", System.currentTimeMillis()).apply();

        int scannedCount = prefs.getInt("pref_statistics_scan", 0);
        statisticsScanView.setText(String.valueOf(scannedCount));
        int createdCount = prefs.getInt("pref_statistics_create", 0);
        statisticsCreateView.setText(String.valueOf(createdCount));
    }

    /**
     * Leaving this empty swallows the back key, so the user leaves through the cancel or confirm
     * button.
     */
    @Override
    public void onBackPressed() {
        // disable back pressed by user
    }

    @Override
    public void onDestroy() {
        // Releases the ad and empties its container before the base class tears the activity down.
        destroyAd();
        super.onDestroy();
    }

    /**
     * Shows the ad only if the base class already has one ready for the exit placement. Otherwise
     * nothing is shown here, and display waits for adListener.onAdLoaded.
     */
    private void loadAd() {
        Object requestAd = requestAd(AdConstants.AdPlacement.ENUM_EXIT_NATIVE);
        if (requestAd != null) {
            nativeAd = (NativeAd) requestAd;
            showAd();
        }
    }

    /**
     * Setting adState back to 0 lets the next onAdLoaded show a fresh ad without the LocalAdRender
     * check; the emptied container is also hidden.
     */
    private void destroyAd() {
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

    /**
     * Inflates the ad view, fills it with renderAdView and registers it with prepare. It then
     * makes that view the container's only child, and marks adState as 2 before any of this.
     */
    private void showAd() {
        if (nativeAd == null || adContainer == null) {
            return;
        }

        adState = 2;

        View moPubRenderView = nativeAd.createAdView(ExitActivity.this, null);
        nativeAd.renderAdView(moPubRenderView);
        nativeAd.prepare(moPubRenderView);
        adContainer.setVisibility(View.VISIBLE);
        adContainer.removeAllViews();
        adContainer.addView(moPubRenderView);
        nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
            @Override
            public void onImpression(View view) {

            }

            // The renderer type is read before destroyAd, because destroyAd sets nativeAd to null.
            // After a click the ad is torn down, and another exit ad is requested right away only
            // if the renderer was a GoogleAppInstallAdRenderer.
            public void onClick(View view) {
                boolean isInstallAd = nativeAd.getMoPubAdRenderer() instanceof GoogleAppInstallAdRenderer;
                destroyAd();

                if (isInstallAd) {
                    loadAd();
                }
            }

            public void setSwipe(boolean isSwipe) {
            }
        });
    }

    /**
     * The slot id is the hash of this class's fully qualified name, so it is the same number on
     * every run.
     */
    @Override
    public final int getAdSlot() {
        return ExitActivity.class.getName().hashCode();
    }

    /**
     * Only the exit native placement gets a listener; any other placement gets null.
     */
    @Override
    public final AdListener createAd(AdConstants.AdPlacement placement) {
        if (placement == AdConstants.AdPlacement.ENUM_EXIT_NATIVE) {
            return adListener;
        }

        return null;
    }
}
