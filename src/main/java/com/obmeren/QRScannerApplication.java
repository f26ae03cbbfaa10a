/*
 * Application entry point that sets up process-wide state. It exposes static accessors for the
 * context and instance, installs multidex, initialises helpers and Firebase, starts the analytics
 * service and installs a crash handler that is given the previous default handler. It then parses
 * two JSON remote-config strings into static maps of native-ad policies keyed by entity id. Unless
 * ads are to be hidden, it initialises AppMonet, preloads the main-fragment native ad and starts
 * further services.
 */
package com.obmeren;

import a.s.MainService;

import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.monet.bidder.AppMonet;
import com.monet.bidder.AppMonetConfiguration;
import com.obmeren.callflash.CallFlashUtils;
import com.obmeren.common.ad.AdConstants;
import com.obmeren.common.ad.AdManager;
import com.obmeren.common.config.remote.RemoteConfigManager;
import com.obmeren.common.crash.CrashHandler;
import com.obmeren.common.utils.AppUtils;
import com.obmeren.entity.NativePolicyChannelData;
import com.obmeren.entity.NativePolicyChannelEntity;
import com.obmeren.entity.NativePolicyData;
import com.obmeren.entity.NativePolicyEntity;
import com.obmeren.intent.MainlandDetector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qr.code.barcode.reader.scanner.R;

public class QRScannerApplication extends MultiDexApplication {

    /**
     * Set in onCreate, so it is null for anything that runs before Application.onCreate, such as
     * content providers.
     */
    private static Context appContext;
    private static QRScannerApplication instance;

    /**
     * Cleared and refilled in place on each load, so code holding these maps sees the new
     * contents.
     */
    public static Map<String, NativePolicyEntity> nativePolicies = new HashMap<>();
    public static Map<String, NativePolicyChannelEntity> nativeChannelPolicies = new HashMap<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Done in attachBaseContext so classes from secondary dex files load before onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        AppUtils.init(this);
        FirebaseApp.initializeApp(this);
        // Started before the ad check, so it runs whether or not ads are hidden.
        startService(new Intent(this, AnalyticService.class));
        CrashHandler crashHandler = CrashHandler.getInstance();
        // Captured before the replace below; read afterwards, getDefaultUncaughtExceptionHandler
        // would return crashHandler itself.
        crashHandler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        crashHandler.appContext = getApplicationContext();

        // Uses whatever remote config holds now; the fetch queued by AnalyticService only runs
        // after onCreate returns, so its values are not seen here unless this is called again.
        loadNativePolicies();

        // When shouldHideAds is true, AppMonet init, the ad preload and CallFlashUtils are all
        // skipped.
        if (!MainlandDetector.shouldHideAds(this)) {
            AppMonetConfiguration configuration = new AppMonetConfiguration.Builder()
                    .applicationId(getResources().getString(R.string.appmonet_appid))
                    .disableBannerListener(true)
                    .build();
            AppMonet.init(this, configuration);
            AdManager.getInstance().loadAd(AdConstants.AdPlacement.ENUM_MAIN_FRAGMENT_NATIVE);
            startService(new Intent(this, MainService.class));

            CallFlashUtils.refreshCallFlashService(this);
        }
    }

    public static Context getContext() {
        return appContext;
    }

    public static QRScannerApplication getInstance() {
        return instance;
    }

    public final void loadNativePolicies() {
        String appConfig = RemoteConfigManager.getInstance().remoteConfig.getString("json_native_policy", "configns:firebase");

        // An empty string leaves the previous map untouched.
        if (!TextUtils.isEmpty(appConfig)) {
            try {
                Gson gson = new Gson();
                NativePolicyData data = gson.fromJson(appConfig, new TypeToken<NativePolicyData>() {
                }.getType());

                if (data != null) {
                    List<NativePolicyEntity> policyList = data.entities;
                    Map<String, NativePolicyEntity> policyMap = nativePolicies;
                    // Cleared only after a parse that gave an object; if that object has no
                    // entities list, the loop throws after the clear, the catch logs it, and the
                    // map is left empty.
                    policyMap.clear();
                    for (NativePolicyEntity entity : policyList) {
                        // Null entries are skipped, and for a duplicate id the later entry wins.
                        if (entity != null)
                            policyMap.put(entity.id, entity);
                    }
                }
            } catch (Exception e) {
                Log.w("QRScannerApplication", " get config exception: " + e.getMessage());
            }
        }
        // Channel policies are loaded even when the native policy config is empty or fails to
        // parse.
        loadNativeChannelPolicies();
    }

    private void loadNativeChannelPolicies() {
        String appConfig = RemoteConfigManager.getInstance().remoteConfig.getString("json_native_channel_policy", "configns:firebase");
        if (!TextUtils.isEmpty(appConfig)) {
            try {
                Gson gson = new Gson();
                NativePolicyChannelData nativePolicyChannelData = gson.fromJson(appConfig,
                        new TypeToken<NativePolicyChannelData>() {
                        }.getType());
                if (nativePolicyChannelData != null) {
                    List<NativePolicyChannelEntity> nativePolicyChannelEntityList = nativePolicyChannelData.entities;
                    Map<String, NativePolicyChannelEntity> channelPolicyMap = nativeChannelPolicies;
                    channelPolicyMap.clear();
                    for (NativePolicyChannelEntity entity : nativePolicyChannelEntityList) {
                        if (entity != null)
                            channelPolicyMap.put(entity.id, entity);
                    }
                }
            } catch (Exception e) {
                Log.w("QRScannerApplication", " get config exception: " + e.getMessage());
            }
        }
    }
}
