/*
 * Shows a newly created code image, given as a content Uri in the Bitmap extra with its kind in
 * the Type extra, and lets the user share it or save it under a chosen name. Saving first decodes
 * the Uri into a bitmap, then asks for a file name in a dialog. Unless MainlandDetector says to
 * hide ads, a native ad is requested for the result placement. loadAd, renderAd, destroyAd and
 * adListener share nativeAd, adContainer and adState: renderAd marks an ad shown and destroyAd
 * clears it. The toolbar menu's no-ads item opens the billing screen.
 */
package com.google.zxing.client.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.agent.AnalyticsAgent;
import com.mopub.nativeads.GoogleAppInstallAdRenderer;
import com.mopub.nativeads.LocalAdRender;
import com.mopub.nativeads.NativeAd;
import com.obmeren.common.ad.AdConstants;
import com.obmeren.common.ad.AdListener;
import com.obmeren.ads.BaseAdActivity;
import com.obmeren.common.billing.BillingActivity;
import com.obmeren.common.utils.EventLogger;
import com.obmeren.common.utils.StatusBarUtils;
import com.obmeren.intent.IntentUtils;
import com.obmeren.intent.MainlandDetector;

import java.io.IOException;

public class CreatorResultActivity extends BaseAdActivity {
    private Toolbar toolbar;
    private ImageView qrcodeImage;
    private TextView saveButton;
    private TextView shareButton;
    private Uri bitmapUri;
    private String type;
    private ViewGroup adContainer;
    /**
     * Holds the current native ad or null; loadAd and adListener replace it and destroyAd releases
     * it.
     */
    private NativeAd nativeAd;
    // 2 while a native ad is shown, 0 otherwise
    private volatile int adState = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.creator_history_layout);
        StatusBarUtils.setStatusBarColor(this, this.getResources().getColor(R.color.color_black));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_created_result));
        toolbar.setTitleTextAppearance(this, R.style.MainToolbarTitle);
        toolbar.setTitleTextColor(getResources().getColor(R.color.color_black));
        setSupportActionBar(toolbar);
        toolbar.setTitleMarginStart((int)this.getResources().getDimension(R.dimen.toolbar_title_margin));
        toolbar.setLogo(getResources().getDrawable(R.drawable.ic_return));
        toolbar.setNavigationIcon(null);
        toolbar.setOnMenuItemClickListener(menuItemClickListener);
        toolbar.setBackgroundColor(getResources().getColor(R.color.color_white));
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                EventLogger.logEvent(CreatorResultActivity.this, "up_back");
            }
        });
        if(Build.VERSION.SDK_INT >= 23)
        {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        final Intent intent = getIntent();
        // May be null; the share and save handlers both check for null and then do nothing.
        bitmapUri = intent.getParcelableExtra("Bitmap");
        type = intent.getStringExtra("Type");
        qrcodeImage = (ImageView) findViewById(R.id.iv_qrcode);
        saveButton = (TextView) findViewById(R.id.tv_qrcode_save);
        shareButton = (TextView) findViewById(R.id.tv_qrcode_share);

        qrcodeImage.setImageURI(bitmapUri);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bitmapUri != null) {
                    IntentUtils.shareImage(CreatorResultActivity.this, bitmapUri);
                }
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bitmapUri != null) {
                    try {
                        // Decoding can throw IOException, in which case only the stack trace is
                        // printed and no dialog appears.
                        final Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), bitmapUri);
                        AlertDialog.Builder builder = new AlertDialog.Builder(CreatorResultActivity.this);
                        final AlertDialog alertDialog = builder.create();
                        View alertView = LayoutInflater.from(CreatorResultActivity.this).inflate(R.layout.edit_alert_view, null);
                        TextView title = (TextView) alertView.findViewById(R.id.tv_alert_title);
                        title.setText(getResources().getString(R.string.edit_alert_title));
                        final EditText contentEdit = (EditText) alertView.findViewById(R.id.et_alert_content);
                        // The span sets only the hint to 12, with true meaning the size is in dip,
                        // so typed text keeps its normal size.
                        AbsoluteSizeSpan hintSize = new AbsoluteSizeSpan(12,true);
                        // The default name is the Type extra, an underscore and the current time
                        // in milliseconds, so type text at time 1000 gives text_1000; a null type
                        // becomes the text null.
                        final String defaultName = type+"_"+System.currentTimeMillis();
                        SpannableString hint = new SpannableString(defaultName);
                        hint.setSpan(hintSize, 0, hint.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        contentEdit.setHint(hint);
                        builder.setView(alertView);

                        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                                EventLogger.logEvent(CreatorResultActivity.this, "create_save");
                                // An empty field falls back to defaultName; whitespace-only text
                                // is not empty and is used as typed.
                                if (TextUtils.isEmpty(contentEdit.getText().toString())) {
                                    IntentUtils.saveImage(CreatorResultActivity.this, bitmap, defaultName);
                                } else {
                                    IntentUtils.saveImage(CreatorResultActivity.this, bitmap, contentEdit.getText().toString());
                                }
                                Toast.makeText(CreatorResultActivity.this, getResources().getString(R.string.toast_save_success), Toast.LENGTH_SHORT).show();
                            }
                        });
                        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        });
                        builder.show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // adContainer stays null when ads are hidden, which makes renderAd and destroyAd skip all
        // view work.
        if (!MainlandDetector.shouldHideAds(this)) {
            adContainer = (ViewGroup) findViewById(R.id.ad_container);
            loadAd();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        // Releases the native ad and empties its container before the base class tears the
        // activity down.
        destroyAd();
        super.onDestroy();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_result, menu);
        return super.onCreateOptionsMenu(menu);
    }
    private Toolbar.OnMenuItemClickListener menuItemClickListener = new  Toolbar.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {

                case R.id.menu_no_ads:
                    Intent intent = new Intent(CreatorResultActivity.this, BillingActivity.class);
                    startActivity(intent);
                    break;

            }
            return true;
        }
    };
    /**
     * The slot id is the hash code of ResultActivity's fully qualified class name rather than this
     * class's name.
     */
    @Override
    public final int getAdSlot() {
        return ResultActivity.class.getName().hashCode();
    }

    /**
     * Only the result native placement gets adListener; every other placement gets null.
     */
    @Override
    public final AdListener createAd(final AdConstants.AdPlacement placement) {
        if (placement == AdConstants.AdPlacement.ENUM_RESULT_NATIVE) {
            return adListener;
        }
        return null;
    }
    /**
     * Does nothing unless an ad is held and ads are enabled; otherwise it sets adState to 2,
     * builds and binds the ad view, and shows it in the container.
     */
    private void renderAd() {
        if (nativeAd != null && adContainer != null) {
            adState = 2;

            View adView = nativeAd.createAdView(CreatorResultActivity.this, null);
            nativeAd.renderAdView(adView);
            nativeAd.prepare(adView);
            adContainer.setVisibility(View.VISIBLE);
            // Clearing first keeps a single ad view in the container when a newer ad replaces the
            // one already shown.
            adContainer.removeAllViews();
            adContainer.addView(adView);

            nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
                @Override
                public void onImpression(final View view) {

                }

                @Override
                public void setSwipe(boolean swipeable) {

                }

                @Override
                public void onClick(final View view) {
                    // The renderer type is read before destroyAd because destroyAd sets nativeAd
                    // to null; a new ad is requested after a click only for that renderer, and any
                    // other clicked ad leaves the container hidden.
                    boolean isGoogle = nativeAd.getMoPubAdRenderer() instanceof GoogleAppInstallAdRenderer;
                    destroyAd();
                    if(isGoogle) {
                        loadAd();
                    }
                }
            });
        }
    }

    /**
     * requestAd may return null when no ad is ready, and then nothing is shown; onAdLoaded below
     * requests again when it is called.
     */
    private void loadAd() {
        Object ad = requestAd(AdConstants.AdPlacement.ENUM_RESULT_NATIVE);
        if (ad != null) {
            nativeAd = (NativeAd)ad;
            renderAd();
        }
    }

    private void destroyAd() {
        // adState is reset first, so a later onAdLoaded is free to request and render a new ad.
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

    private AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            // A new ad is taken when none is shown, or when the shown one uses the LocalAdRender
            // renderer, which can thus be swapped for a fresh ad; a shown ad with any other
            // renderer is kept.
            if (adState != 2 || (adState == 2 && nativeAd.getMoPubAdRenderer() instanceof LocalAdRender)) {

                Object ad = requestAd(AdConstants.AdPlacement.ENUM_RESULT_NATIVE);
                if (ad != null) {
                    // The old ad is destroyed only if it is a different object, so getting the
                    // same ad back does not destroy the ad about to be rendered again.
                    if (nativeAd != null && nativeAd != ad) {
                        nativeAd.destroy();
                    }
                    nativeAd = (NativeAd)ad;
                    renderAd();
                }
            }
            // The base listener's onAdLoaded runs in every case, after any swap.
            super.onAdLoaded();
        }
    };
}
