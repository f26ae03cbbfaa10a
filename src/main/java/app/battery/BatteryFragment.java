/*
 * Shows a battery and clock screen with a native ad underneath, driven by system broadcasts and by
 * ad callbacks from BaseAdFragment. Battery broadcasts flow through updateBattery into the text,
 * layouts and animateIndicators, and time broadcasts flow through updateClock. Ads arrive through
 * adListener, which createAd hands to the base class, and are rendered by showNativeAd. Refresh
 * and timeout timers, the screen-off receiver and the click listener then swap ads through resetAd
 * followed by requestAd. These paths share adState, adReady, resumedWithAd, adVisible and
 * nativeAd. They rely on onAttach setting context, onViewCreated binding views and the handler,
 * and onActivityCreated loading adPolicy before any ad path reads it.
 */
package app.battery;

import a.a.HelpActivity;
import a.s.MainService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mopub.nativeads.GoogleAppInstallAdRenderer;
import com.mopub.nativeads.MoPubAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.VideoAdRenderer;
import com.obmeren.ads.BaseAdFragment;
import com.obmeren.common.ad.AdConstants.AdPlacement;
import com.obmeren.common.ad.AdListener;
import com.obmeren.common.config.remote.RemoteConfigManager;
import com.obmeren.common.utils.EventLogger;
import com.obmeren.entity.AdPolicyData;
import com.obmeren.views.shimmer.ShimmerAnimator;
import com.obmeren.views.shimmer.ShimmerSetupCallback;
import com.obmeren.views.shimmer.ShimmerStartRunnable;
import com.obmeren.views.shimmer.ShimmerTextView;

import app.util.AdReporter;
import app.util.KeyguardUtils;
import app.util.RemainingTimeFormatter;

import qr.code.barcode.reader.scanner.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * BaseAdFragment supplies requestAd, which this code treats as returning a NativeAd or null, and
 * calls createAd to get a listener per placement; getAdSlot and createAd are this fragment's side
 * of that contract.
 */
public class BatteryFragment extends BaseAdFragment {
    /**
     * Built once in onViewCreated and toggled open or closed by popMenuButton.
     */
    PopupWindow settingsPopup = null;
    ImageView popMenuButton;
    private static final Boolean debug = false;

    /**
     * Set in onAttach and cleared in onDetach; ad callbacks and reporting calls check it for null
     * because they can fire while the fragment is detached.
     */
    volatile Context context;
    private PackageManager packageManager;

    private TextView clockText;
    private TextView dateText;
    private TextView batteryInfoText;
    /**
     * Both timers are replaced with fresh instances in onAdLoaded; cancelTimers nulls them, so no
     * code may schedule on them without recreating them first.
     */
    private Timer timeoutTimer = new Timer();
    private Timer refreshTimer = new Timer();
    /**
     * Created in onViewCreated on the main thread; timer tasks run on each Timer's own thread and
     * post through this handler so that view work happens on the main thread.
     */
    private Handler handler;
    private ShimmerTextView shimmerText;
    private ShimmerAnimator shimmerAnimator;
    private Animation splashAnim;

    /**
     * Assigned in onActivityCreated from remote config; supplies the refresh switch, the refresh
     * and timeout intervals in minutes, and the click trigger method.
     */
    private AdPolicyData adPolicy;

    /**
     * Last battery reading passed to updateBattery, kept so that every render uses one consistent
     * snapshot.
     */
    private boolean hasBatteryInfo = false;
    private boolean charging = false;
    private int batteryLevel = 100;
    private int scale;
    private int plugType;

    //battery info view
    private ImageView batteryBg;
    private ImageView batteryBgUnlight;
    private ImageView percentImage;
    private TextView remainText;
    private TextView remainTimeText;
    private LinearLayout chargeLayout;
    private LinearLayout modeLayout;
    private LinearLayout remainLayout;

    //battery mode
    private ImageView speedImage;
    private ImageView continuousImage;
    private ImageView trickleImage;
    private TextView speedText;
    private TextView continuousText;
    private TextView trickleText;

    //battery remain
    private TextView remainCallingText;
    private TextView remainWifiText;
    private TextView remainMoveText;
    private TextView availableTimeView;

    //indicator colors
    private int chargingColor;
    private int noChargeColor;

    /**
     * One blink animation per indicator, so each can be started or cancelled without touching the
     * others.
     */
    private Animation speedAnim;
    private Animation continuousAnim;
    private Animation trickleAnim;
    private Animation batteryBgAnim;

    private LinearLayout adContainer;
    private View adView;
    private NativeAd nativeAd;
    private MoPubAdRenderer adRenderer;
    /**
     * Set as the last step of onDestroy; runnables posted by the timer tasks check it before
     * touching ads.
     */
    private volatile boolean destroyed = false;
    /**
     * True from onAdLoaded until a failure or resetAd; RefreshTask only refreshes while it and
     * resumedWithAd both hold.
     */
    private boolean adReady = false;
    private boolean adVisible = false;
    /**
     * Records whether the fragment was resumed when the loaded ad became current, so event code 3
     * is logged once, either in onAdLoaded or in the first later onResume.
     */
    private boolean resumedWithAd = false;
    /**
     * Set by the ad click listener and consumed in onDestroy to pick which follow-up screen to
     * launch.
     */
    private boolean adClicked;
    private boolean longAdStyle = true;

    private ScrollView scrollView;

    // 0: initial, 2: ad shown, 3: load failed
    volatile int adState = 0;
    /**
     * The only placement this fragment requests; createAd returns adListener for this value alone.
     */
    private final AdPlacement adPosition = AdPlacement.ENUM_MAIN_FRAGMENT_NATIVE;

    /**
     * Registered in onResume and unregistered in onPause; each battery change re-renders the whole
     * battery section through updateBattery.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (debug) Log.d("MainFragment", "mBatteryReceiver() : " + action);

            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                int icon_small = intent.getIntExtra(BatteryManager.EXTRA_ICON_SMALL, 0);
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                // isCharging counts a full status as charging, so a plugged-in full battery keeps
                // the charging layout.
                updateBattery(isCharging(status), level, scale, plugged);
            }
        }
    };

    /**
     * Registered in onResume for minute ticks and time, date, zone or configuration changes, each
     * of which re-renders the clock and date.
     */
    private BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            updateClock();
        }
    };

    /**
     * On screen off, when the policy enables refresh, discards the current ad and shows a fresh
     * one if the base class has one ready.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())
                    && adPolicy.bool_ad_refresh_enable) {
                resetAd();
                Object ad = requestAd(adPosition);
                if (ad == null) {
                    return;
                }
                nativeAd = (NativeAd) ad;
                showNativeAd();
            }
        }
    };

    public interface AdHost {

    }

    public AdHost adHost;

    /**
     * Returned by createAd, so the base class reports load, failure and content events for the
     * main native placement through these methods.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public final void onAdLoaded() {
            adReady = true;
            // An ad counts as seen only if the fragment is resumed now; otherwise onResume flips
            // the flag later and logs the event there.
            resumedWithAd = isResumed();
            //load ad
            if (context == null || adState == 2) {
                return;
            }

            Object ad = requestAd(adPosition);
            if (ad == null) {
                return;
            }

            if (resumedWithAd) {
                AdReporter.logAdEvent(context, 3, AdReporter.getRendererType(((NativeAd) ad).getMoPubAdRenderer().toString()));
            }

            // The previous ad is destroyed before the reference is overwritten, so it is not left
            // holding resources.
            if (nativeAd != null) {
                nativeAd.destroy();
            }
            nativeAd = (NativeAd) ad;

            if (adContainer != null) {
                adContainer.removeAllViews();
            }

            adRenderer = nativeAd.getMoPubAdRenderer();
            // Non-video ads are shown at once only while resumed; video renderers are shown even
            // before the fragment resumes.
            if (resumedWithAd || adRenderer instanceof VideoAdRenderer) {
                showNativeAd();
            }

            // refresh
            if (adPolicy.bool_ad_refresh_enable) {
                cancelTimers();
                refreshTimer = new Timer();
                timeoutTimer = new Timer();
                refreshTimer.schedule(new RefreshTask(), adPolicy.str_ad_refresh_interval * 60 * 1000);
                timeoutTimer.schedule(new TimeoutTask(), adPolicy.str_ad_timeout_interval * 60 * 1000);
            }
        }

        @Override
        public final void onAdFailed(final int errorId) {
            super.onAdFailed(errorId);
            adState = 3;
            adReady = false;
            resumedWithAd = false;
            adVisible = false;

            if (context != null) {
                AdReporter.logAdEvent(context, 4, 0);
            }
        }

        @Override
        public final void onContentLoaded() {
            super.onContentLoaded();
            adVisible = true;
            if (adView != null && isResumed()) {
                adView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Fires once after the refresh interval and moves the work onto the main thread; it swaps the
     * ad only if one loaded and has been seen, then logs the refresh event.
     */
    private final class RefreshTask extends TimerTask {
        @Override
        public final void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        return;
                    }
                    if (adReady && resumedWithAd) {
                        resetAd();
                        Object ad = requestAd(adPosition);
                        if (ad != null) {
                            nativeAd = (NativeAd) ad;
                            showNativeAd();
                        }

                        EventLogger.logEvent(context, "AA_AD_REFRESH");
                    }
                }
            });
        }
    }

    /**
     * Fires once after the timeout interval and replaces the current ad whether or not it has been
     * seen.
     */
    private final class TimeoutTask extends TimerTask {
        @Override
        public final void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        return;
                    }
                    resetAd();
                    Object ad = requestAd(adPosition);
                    if (ad == null) {
                        return;
                    }
                    nativeAd = (NativeAd) ad;
                    showNativeAd();
                }
            });
        }
    }


    public static BatteryFragment newInstance() {
        return new BatteryFragment();
    }

    /**
     * Derived from the class name's hash, so every instance of this fragment reports the same
     * slot.
     */
    @Override
    public final int getAdSlot() {
        return BatteryFragment.class.getName().hashCode();
    }

    /**
     * Supplies adListener only for the main-fragment native placement and null for any other, so
     * other placements get no callbacks here.
     */
    @Override
    public final AdListener createAd(AdPlacement position) {
        switch (position) {
            case ENUM_MAIN_FRAGMENT_NATIVE:
                return adListener;
            default:
                return null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        context = null;
        super.onDetach();
    }

    /**
     * context is already set by onAttach here, which the splash animation load depends on; adState
     * is reset so that onStart requests an ad.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageManager = getContext().getApplicationContext().getPackageManager();
        longAdStyle = MainService.isLongAdStyle();
        splashAnim = AnimationUtils.loadAnimation(context, R.anim.splash_ad_show);
        adState = 0;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_aa, container, false);
    }

    /**
     * Binds every view that updateBattery and updateClock write to, so it must complete before
     * onActivityCreated renders the first battery reading.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        clockText = (TextView) view.findViewById(R.id.clocktime);
        dateText = (TextView) view.findViewById(R.id.date);
        batteryInfoText = (TextView) view.findViewById(R.id.batteryinfo);
        Typeface tf = Typeface.createFromAsset(context.getAssets(),
                "fonts/" + "robotolight.ttf");
        batteryInfoText.setTypeface(tf);

        shimmerText = (ShimmerTextView) view.findViewById(R.id.shimmer_tv);

        // The shimmer runs for 2000 ms per sweep; if the text view has not finished setup,
        // starting is deferred through a callback, and nothing restarts an animator that is
        // already running.
        shimmerAnimator = new ShimmerAnimator();
        shimmerAnimator.duration = 2000L;
        ShimmerAnimator shimmer = shimmerAnimator;
        ShimmerTextView shimmerTarget = shimmerText;
        // start shimmering unless already running; wait for the view's setup if it isn't ready yet
        if (!(shimmer.animator != null && shimmer.animator.isRunning())) {
            Runnable startRunnable = new ShimmerStartRunnable(shimmer, shimmerTarget);
            if (!shimmerTarget.isSetUp()) {
                shimmerTarget
                        .setAnimationSetupCallback(new ShimmerSetupCallback(shimmer, startRunnable));
            } else {
                startRunnable.run();
            }
        }

        // The popup is built once; the transparent background together with outside-touchable and
        // focusable lets a tap outside the popup dismiss it.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.aa_popup_setting, null);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final PopupWindow settingsWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        settingsWindow.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
        settingsWindow.setFocusable(true);
        settingsWindow.setOutsideTouchable(true);

        TextView switchText = (TextView) layout.findViewById(R.id.switch_status);
        // Asks for confirmation. The negative button only logs an event, while the positive button
        // writes prefs_key_aa_enable as false and finishes the host activity.
        switchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                builder.setMessage(getContext().getResources().getString(R.string.screen_dialog_content));
                builder.setNegativeButton(getContext().getResources().getString(R.string.screen_dialog_no), new
                        DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int id) {
                                EventLogger.logEvent(getContext(), "keep_ls");
                                dialog.dismiss();
                            }
                        });
                builder.setPositiveButton(getContext().getResources().getString(R.string.screen_dialog_yes), new
                        DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                EventLogger.logEvent(getContext(), "disable_ls");
                                PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                                        .putBoolean("prefs_key_aa_enable", false).apply();
                                getActivity().finish();
                            }
                        });
                builder.create().show();
                // The popup closes as soon as the dialog appears, so the two never show together.
                settingsWindow.dismiss();
            }
        });
        settingsPopup = settingsWindow;

        popMenuButton = (ImageView) view.findViewById(R.id.popmenu);
        popMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (settingsPopup != null) {
                    if (!settingsPopup.isShowing()) {
                        // Shifts the popup left by 8 dp per character of the settings label and
                        // down by 4 dp; an 8-character label gives 64 dp, which is 128 px at
                        // density 2.0.
                        int xoffAlign = dpToPx(context, getString(R.string.settings).length() * 8);
                        settingsPopup.showAsDropDown(popMenuButton, xoffAlign * -1, dpToPx(context, 4));
                    } else {
                        settingsPopup.dismiss();
                    }
                }
            }
        });

        chargingColor = context.getResources().getColor(R.color.battery_chargeing_tv);
        noChargeColor = context.getResources().getColor(R.color.battery_no_charge_tv);
        batteryBg = (ImageView) view.findViewById(R.id.battery_bg);
        batteryBgUnlight = (ImageView) view.findViewById(R.id.battery_bg_unlight);
        percentImage = (ImageView) view.findViewById(R.id.percent_img);
        remainText = (TextView) view.findViewById(R.id.batterRemainTv);
        remainTimeText = (TextView) view.findViewById(R.id.batterRemainTime);
        chargeLayout = (LinearLayout) view.findViewById(R.id.batteryChargeMain);
        modeLayout = (LinearLayout) view.findViewById(R.id.batteryChargeMode);
        remainLayout = (LinearLayout) view.findViewById(R.id.batteryRemain);

        //battery mode
        speedImage = (ImageView) view.findViewById(R.id.speedImage);
        continuousImage = (ImageView) view.findViewById(R.id.continuousImage);
        trickleImage = (ImageView) view.findViewById(R.id.trickleImage);
        speedText = (TextView) view.findViewById(R.id.speedTv);
        continuousText = (TextView) view.findViewById(R.id.continuousTv);
        trickleText = (TextView) view.findViewById(R.id.trickleTv);

        //battery remain
        remainCallingText = (TextView) view.findViewById(R.id.remainCallingT);
        remainWifiText = (TextView) view.findViewById(R.id.remainWifiT);
        remainMoveText = (TextView) view.findViewById(R.id.remianMoveT);
        availableTimeView = (TextView)view.findViewById(R.id.availableTime);

        // Four separate instances, because cancelling a shared Animation would stop every view
        // using it.
        speedAnim = createBlinkAnimation();
        continuousAnim = createBlinkAnimation();
        trickleAnim = createBlinkAnimation();
        batteryBgAnim = createBlinkAnimation();

        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        adContainer = (LinearLayout) view.findViewById(R.id.native_ad_container);

        handler = new Handler();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registering a null receiver returns the current sticky battery intent without
        // subscribing, so the screen renders a reading at once; level and scale default to 50 and
        // 100 if absent.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 50);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        boolean isCharging = isCharging(status);

        updateBattery(isCharging, level, scale, plugged);

        adPolicy = loadAdPolicy();
    }

    /**
     * Reads the lock-screen ad policy JSON from remote config; any exception thrown while parsing
     * falls back to a default-constructed AdPolicyData.
     */
    private AdPolicyData loadAdPolicy() {
        String json = RemoteConfigManager.getInstance().remoteConfig.getString("json_lock_ad_policy", "configns:firebase");
        AdPolicyData data;

        try {
            data = new Gson().fromJson(json, new TypeToken<AdPolicyData>() {}.getType());
        } catch (Exception e) {
            data = new AdPolicyData();
        }
        return data;
    }

    /**
     * Builds, renders and prepares a view for nativeAd, replaces the container content, logs event
     * code 1, animates the container in, installs the click listener and scrolls down. The final
     * visibility check runs even when an ad is already shown.
     */
    private void showNativeAd() {
        if (nativeAd != null && adState != 2) {
            adState = 2;
            adView = nativeAd.createAdView(context, null);

            nativeAd.renderAdView(adView);
            nativeAd.prepare(adView);
            if (adContainer != null) {
                adContainer.removeAllViews();
            }

            adRenderer = nativeAd.getMoPubAdRenderer();
            if (context != null) {
                AdReporter.logAdEvent(context, 1, AdReporter.getRendererType(adRenderer.toString()));
            }
            adContainer.addView(adView);
            adContainer.setVisibility(View.VISIBLE);
            adContainer.startAnimation(splashAnim);

            // Impressions and swipes are ignored; only clicks change state.
            nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
                @Override
                public void onImpression(View view) {
                    // do nothing
                }

                @Override
                public void onClick(View view) {
                    adClicked = true;
                    if (context != null) {
                        AdReporter.logAdEvent(context, 2, AdReporter.getRendererType(adRenderer.toString()));
                    }

                    // With the click trigger, the clicked ad is discarded; the renderer type is
                    // read before resetAd destroys the ad. Only app-install ads are replaced
                    // immediately. Otherwise the host activity finishes, with a help screen and
                    // toast first if the device is locked.
                    if ("click".equals(adPolicy.str_ad_trigger_method)) {
                        boolean isInstallAd = nativeAd.getMoPubAdRenderer() instanceof GoogleAppInstallAdRenderer;
                        resetAd();
                        if (isInstallAd) {
                            Object ad = requestAd(adPosition);
                            if (ad == null) {
                                return;
                            }
                            nativeAd = (NativeAd) ad;
                            showNativeAd();
                        }
                    } else {
                        if (KeyguardUtils.isDeviceLocked(context)) {
                            startActivity(new Intent(context, HelpActivity.class));
                            Toast.makeText(
                                    context,
                                    context.getString(R.string.msg_unlock_device),
                                    Toast.LENGTH_SHORT

                            ).show();
                        }
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                }

                @Override
                public void setSwipe(boolean left) {
                    // do nothing
                }
            });

            scrollToBottom();
        }

        if (adView != null && isResumed() && adVisible) {
            adView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests an ad on every start unless one is already shown, covering ads that loaded while
     * the fragment was not resumed.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (adState != 2) {
            Object ad = requestAd(adPosition);
            if (ad == null) {
                return;
            }
            nativeAd = (NativeAd) ad;
            showNativeAd();
        }
    }

    /**
     * The clock updates immediately because ACTION_TIME_TICK only arrives at the next minute
     * boundary. An ad that loaded before resume is reported once here.
     */
    @Override
    public void onResume() {
        super.onResume();
        batteryBg.startAnimation(batteryBgAnim);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        context.registerReceiver(timeReceiver, filter);
        updateClock();

        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(batteryReceiver, batteryFilter);

        if (adReady && !resumedWithAd) {
            resumedWithAd = true;

            if (context != null) {
                AdReporter.logAdEvent(context, 3, AdReporter.getRendererType(adRenderer.toString()));
            }
        }
    }

    /**
     * Undoes each registration made in onResume, so the next onResume can register again; the
     * background blink also stops while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (timeReceiver != null) {
            context.unregisterReceiver(timeReceiver);
        }
        if (batteryReceiver != null) {
            context.unregisterReceiver(batteryReceiver);
        }
        batteryBgAnim.cancel();
        batteryBg.clearAnimation();
    }

    /**
     * Cancels animations and removes queued handler work before releasing the ad and timers. It
     * then opens the help screen when the device is locked and no ad was clicked, or when a
     * clicked video ad leaves it locked, in which case it also shows a toast. destroyed is set
     * last.
     */
    @Override
    public void onDestroy() {
        if (trickleAnim != null) {
            trickleAnim.cancel();
        }
        if (continuousAnim != null) {
            continuousAnim.cancel();
        }
        if (speedAnim != null) {
            speedAnim.cancel();
        }
        splashAnim.cancel();
        ShimmerAnimator shimmer = shimmerAnimator;
        if (shimmer.animator != null) {
            shimmer.animator.cancel();
        }

        handler.removeCallbacksAndMessages(null);
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }

        resetAd();
        cancelTimers();

        boolean deviceLocked = KeyguardUtils.isDeviceLocked(context);
        if (!adClicked) {
            if (deviceLocked) {
                startActivity(new Intent(context, HelpActivity.class));
            }
        } else {
            adClicked = false;
            if (adRenderer instanceof VideoAdRenderer
                    && deviceLocked) {
                startActivity(new Intent(context, HelpActivity.class));
                Toast.makeText(
                        context,
                        context.getString(R.string.msg_unlock_device),
                        Toast.LENGTH_SHORT

                ).show();
                adRenderer = null;
            }
        }

        destroyed = true;

        super.onDestroy();
    }


    /**
     * A full status counts as charging as well, so a plugged-in full battery shows the charging
     * view.
     */
    private static boolean isCharging(int status) {
        return (status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL);
    }

    /**
     * Runs 50 ms later on a new Handler. While charging: below 80 speed blinks; 80 to 89
     * continuous blinks with speed lit steady; 90 to 99 trickle blinks with the other two lit; 100
     * and above lights all three and stops every blink. When not charging, batteryBg is hidden;
     * charging shows it blinking again.
     */
    private void animateIndicators(final boolean chargeStatus, final int level) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (chargeStatus) {
                    if (batteryBg.getVisibility() != View.VISIBLE) {
                        batteryBg.setVisibility(View.VISIBLE);
                        batteryBg.startAnimation(batteryBgAnim);
                    }
                    if (level < 80) {
                        // The animation is attached only when the icon first becomes visible;
                        // start() then restarts the blink on every update.
                        if (speedImage.getVisibility() != View.VISIBLE){
                            speedImage.setVisibility(View.VISIBLE);
                            speedText.setTextColor(chargingColor);
                            speedImage.setAnimation(speedAnim);
                        }
                        speedAnim.start();
                        continuousImage.setVisibility(View.INVISIBLE);
                        continuousText.setTextColor(noChargeColor);
                        trickleImage.setVisibility(View.INVISIBLE);
                        trickleText.setTextColor(noChargeColor);
                    } else if (level < 90){
                        if (continuousImage.getVisibility() != View.VISIBLE) {
                            continuousImage.setVisibility(View.VISIBLE);
                            continuousText.setTextColor(chargingColor);
                            continuousImage.setAnimation(continuousAnim);
                        }
                        continuousAnim.start();
                        // Clearing the animation and cancelling it leaves the speed icon lit
                        // steadily as an already-completed stage.
                        speedImage.clearAnimation();
                        speedAnim.cancel();
                        speedImage.setVisibility(View.VISIBLE);
                        speedText.setTextColor(chargingColor);
                        trickleImage.setVisibility(View.INVISIBLE);
                        trickleText.setTextColor(noChargeColor);
                    } else if (level < 100) {
                        if (trickleImage.getVisibility() != View.VISIBLE) {
                            trickleImage.setVisibility(View.VISIBLE);
                            trickleText.setTextColor(chargingColor);
                            trickleImage.setAnimation(trickleAnim);
                        }
                        trickleAnim.start();
                        speedImage.setVisibility(View.VISIBLE);
                        speedText.setTextColor(chargingColor);
                        continuousImage.clearAnimation();
                        continuousAnim.cancel();
                        continuousImage.setVisibility(View.VISIBLE);
                        continuousText.setTextColor(chargingColor);
                    } else {
                        speedAnim.cancel();
                        continuousAnim.cancel();
                        trickleAnim.cancel();
                        batteryBgAnim.cancel();
                        batteryBg.clearAnimation();
                        speedText.setTextColor(chargingColor);
                        continuousText.setTextColor(chargingColor);
                        trickleText.setTextColor(chargingColor);
                        speedImage.setVisibility(View.VISIBLE);
                        continuousImage.setVisibility(View.VISIBLE);
                        trickleImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    batteryBg.setVisibility(View.GONE);
                }
            }
        },50);
    }

    /**
     * Fades from opaque to transparent over 1000 ms and reverses forever, so one full blink cycle
     * takes 2 seconds.
     */
    private static Animation createBlinkAnimation() {
        final int duration = 1000;
        Animation animation = new AlphaAnimation(1.0F, 0.0F);
        animation.setDuration(duration);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        return animation;
    }

    /**
     * Caches the reading and shows the raw level extra, not level divided by scale; with scale 100
     * the two agree. Level 10 switches to the red low-battery images and 11 uses the normal ones.
     */
    private void updateBattery(boolean isCharging, int level, int scale, int plugged) {
        hasBatteryInfo = true;
        charging = isCharging;
        this.batteryLevel = level;
        this.scale = scale;
        this.plugType = plugged;
        if (hasBatteryInfo && context != null) {
            String batteryInfo = batteryLevel + "";
            batteryInfoText.setText(batteryInfo);
            if (batteryLevel <= 10) {
                batteryBg.setImageResource(R.drawable.ic_battery_low_bg);
                batteryInfoText.setTextColor(Color.parseColor("#f85776"));
                percentImage.setImageResource(R.drawable.ic_percent_red);
                batteryBgUnlight.setImageResource(R.drawable.ic_battery_low_bg_unlight);
            } else {
                batteryBg.setImageResource(R.drawable.ic_battery_normal_bg);
                batteryInfoText.setTextColor(Color.parseColor("#ffffff"));
                percentImage.setImageResource(R.drawable.ic_percent);
                batteryBgUnlight.setImageResource(R.drawable.ic_battery_normal_bg_unlight);
            }
            // Charging shows the charge layouts with a remaining time from the level and plug
            // type; at level 100 the time is hidden and the label switches to its full-charge
            // text.
            if (charging) {
                chargeLayout.setVisibility(View.VISIBLE);
                remainLayout.setVisibility(View.VISIBLE);
                modeLayout.setVisibility(View.GONE);
                remainText.setText(R.string.battery_chargeing_remain_text);
                String remainTime = RemainingTimeFormatter.formatRemainingTime(context, batteryLevel, plugType);
                remainTimeText.setText(remainTime);
                if (batteryLevel < 100) {
                    remainText.setVisibility(View.VISIBLE);
                    remainTimeText.setVisibility(View.VISIBLE);
                } else {
                    remainTimeText.setVisibility(View.GONE);
                    remainText.setText(R.string.battery_chargeing_remain_text_full);
                }
                animateIndicators(true, batteryLevel);
            } else {
                // Not charging shows four usage estimates computed from level and scale, stops the
                // background blink, and hides the background after the 50 ms delay in
                // animateIndicators.
                chargeLayout.setVisibility(View.GONE);
                modeLayout.setVisibility(View.VISIBLE);
                remainLayout.setVisibility(View.GONE);
                String estimateLong = RemainingTimeFormatter.formatEstimateLong(context, batteryLevel, this.scale);
                availableTimeView.setText(estimateLong);
                String estimateShort = RemainingTimeFormatter.formatEstimateShort(context, batteryLevel, this.scale);
                remainCallingText.setText(estimateShort);
                String estimateMedium = RemainingTimeFormatter.formatEstimateMedium(context, batteryLevel, this.scale);
                remainWifiText.setText(estimateMedium);
                String estimateBrief = RemainingTimeFormatter.formatEstimateBrief(context, batteryLevel, this.scale);
                remainMoveText.setText(estimateBrief);

                batteryBgAnim.cancel();
                batteryBg.clearAnimation();
                animateIndicators(false, batteryLevel);
            }
            // Scrolls to the bottom after every render, because the layouts shown may have changed
            // height.
            scrollToBottom();
        }
    }

    /**
     * Uses the 24-hour pattern resource when the system is in 24-hour mode and "hh:mm" otherwise.
     * A leading zero is dropped, so "09:05" becomes "9:05". The date line is the weekday, two
     * spaces and the formatted date.
     */
    private void updateClock() {
        String timePattern = DateFormat.is24HourFormat(context) ? getString(R.string.timestring) : "hh:mm";
        String datePattern = getString(R.string.datestring);

        SimpleDateFormat timeFormat = new SimpleDateFormat(timePattern, Locale.PRC);
        SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern, Locale.PRC);
        Date nowDate = new Date(System.currentTimeMillis());
        String time = timeFormat.format(nowDate);
        String date = DateUtils.formatDateTime(context,System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_WEEKDAY) + "  " + dateFormat.format(nowDate);
        Drawable drawable = getResources().getDrawable(R.drawable.aa_time_division);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        if (time.startsWith("0")) {
            time = time.substring(1);
        }
        SpannableString spannableString = new SpannableString(time);
        ImageSpan span = new ImageSpan(drawable,ImageSpan.ALIGN_BASELINE);
        // The span covers exactly the colon character and draws the divider image in its place.
        spannableString.setSpan(span, time.indexOf(":"), time.indexOf(":") + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        clockText.setText(spannableString);

        dateText.setText(date);
    }

    /**
     * Rounds to the nearest pixel: 4 dp at density 2.75 gives 11.0 + 0.5, truncated to 11. A null
     * context returns dp truncated, with no scaling.
     */
    public static int dpToPx(Context context, float dp) {
        if (context != null) {
            final float scale = context.getResources().getDisplayMetrics().density;
            return (int) (scale * dp + 0.5f);
        } else {
            return (int) dp;
        }
    }

    /**
     * Posted so the scroll runs after the next layout pass has measured any newly shown content.
     */
    private void scrollToBottom() {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Returns every ad flag to its initial state, so the next showNativeAd call builds a view. The
     * ad is destroyed but the field keeps it until a caller assigns a new one; the container is
     * cleared only while attached to an activity.
     */
    private void resetAd() {
        adState = 0;
        adReady = false;
        resumedWithAd = false;
        adVisible = false;

        if (nativeAd != null) {
            nativeAd.destroy();
        }

        if (adView != null) {
            adView = null;
        }

        if (getActivity() != null && adContainer != null) {
            adContainer.removeAllViews();
        }
    }

    /**
     * Nulls each timer after cancelling it, so a second call does nothing and onAdLoaded must
     * create new timers before scheduling.
     */
    private void cancelTimers() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }
}
