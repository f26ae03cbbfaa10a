/*
 * Reads a JSON list of apps from the remote config value "json_local_natives", turns each usable
 * entry into a local native ad request, and gathers the ads that load in ads. The constructor
 * builds the view binder, the renderer and a shared network listener, then starts loadThread. That
 * thread parses the list and issues one request per entry whose package differs from this app's.
 * Each request carries a JSON object with the entry's texts and images, a localized button label
 * and a Play Store link tagged with the app's English name. Failures are only logged or drop
 * entries; nothing is retried.
 */
package com.obmeren.common.ad.fetch;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.mopub.nativeads.LocalAdRender;
import com.mopub.nativeads.LocalNative;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.ViewBinder;
import com.obmeren.common.ad.AdViewBinder;
import com.obmeren.common.config.remote.RemoteConfigManager;
import com.obmeren.entity.LocalNativeAppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qr.code.barcode.reader.scanner.R;

/**
 * Turns the apps listed in the remote config into local native ads and keeps each one that loads
 * in ads. Entries naming this app's own package are left out.
 */
public class NativeAdPool {
    public final static String TAG = NativeAdPool.class.getSimpleName();

    private final String adUnitId;
    private Context context;
    private MoPubNative.MoPubNativeNetworkListener networkListener;
    private LocalAdRender adRender;
    /**
     * Appended by onNativeLoad, one entry per ad that loads, in the order the callbacks arrive
     * rather than the order of the config list.
     */
    public final List<NativeAd> ads = new ArrayList<>();

    public volatile static int rotationIndex;


    // JSON keys of the local apps list in the remote config

    private static String localAppsKey = "local_apps";
    /**
     * Each entry must hold all five keys: getString throws on a missing one, which ends the loop
     * and keeps only the earlier entries.
     */
    private static String packageNameKey = "packageName";
    private static String titleKey = "title";
    private static String detailKey = "detail";
    private static String imgUrlKey = "imgUrl";
    private static String iconUrlKey = "iconUrl";


    /**
     * Requests start in the background before the constructor returns, so ads may still be
     * filling while the caller already holds this object.
     */
    public NativeAdPool(Context context, String adUnitId, AdViewBinder viewBinder) {
        this.context = context;
        // Maps the AdViewBinder ids one to one onto MoPub's ViewBinder; bodyId becomes the text
        // view.
        ViewBinder binder = new ViewBinder.Builder(viewBinder.layoutId)
                .mainImageId(viewBinder.mainImageId)
                .iconImageId(viewBinder.iconImageId)
                .titleId(viewBinder.titleId)
                .textId(viewBinder.bodyId)
                .callToActionId(viewBinder.callToActionId)
                .privacyInformationIconImageId(0)
                .build();
        adRender = new LocalAdRender(binder);
        this.adUnitId = adUnitId;
        // One listener serves every LocalNative made in loadThread, so all loads land in the same
        // list; a failed request is only logged and simply leaves no ad.
        networkListener = new MoPubNative.MoPubNativeNetworkListener() {
            @Override
            public void onNativeLoad(NativeAd nativeAd) {
                Log.v(TAG, "onNativeLoad " + nativeAd);
                ads.add(nativeAd);
            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                Log.v(TAG, "onNativeFail " + errorCode);
            }

            @Override
            public void onNativeContentLoad() {
                Log.v(TAG, "onNativeContentLoad ");
            }
        };

        //load content data
        loadThread.start();
    }

    /**
     * Field initializers run before the constructor body, so this thread already exists when the
     * constructor starts it, and by then context, adUnitId, adRender and networkListener are all
     * assigned.
     */
    public Thread loadThread = new Thread() {
        @Override
        public final void run() {
            // The lock on ads is held while parsing and issuing every request. Other code
            // locking ads waits until all requests have been made.
            synchronized (ads) {
                List<LocalNativeAppInfo> appInfoList = parseLocalAppList();
                if (appInfoList != null && appInfoList.size() > 0) {
                    for (LocalNativeAppInfo info : appInfoList
                            ) {
                        // skip this app itself
                        if (!TextUtils.equals(getCurrentPackageName(context), info.packageName)) {
                            LocalNative localNative = new LocalNative(context, adUnitId, adRender, networkListener, false);
                            localNative.setLocalExtras(buildLocalExtras(info));
                            localNative.makeRequest();
                        }


                    }
                }
            }
        }
    };


    private static List<LocalNativeAppInfo> parseLocalAppList() {
        JSONArray list;
        List<LocalNativeAppInfo> infoList;
        try {
            // A blank value, including a key absent from both fetched values and defaults (read as
            // ""), yields null and no requests.
            final String data = RemoteConfigManager.getInstance().remoteConfig.getString("json_local_natives", "configns:firebase");
            if (TextUtils.isEmpty(data)) {
                return null;
            }

            JSONObject jsonData = new JSONObject(data);
            list = jsonData.getJSONArray(localAppsKey);
            if (list == null) {
                return null;
            }
            infoList = new ArrayList<>();
        } catch (Exception e) {
            return null;
        }
        try {
            for (int i = 0; i < list.length(); i++) {
                JSONObject object = list.getJSONObject(i);
                // An entry with an empty packageName is skipped, but one with no packageName key
                // throws; for entries [A, {no packageName}, B] the result is [A].
                if (TextUtils.isEmpty(object.getString(packageNameKey))) {
                    continue;
                }
                LocalNativeAppInfo appInfo = new LocalNativeAppInfo();
                appInfo.packageName = object.getString(packageNameKey);
                appInfo.iconUrl = object.getString(iconUrlKey);
                appInfo.imgUrl = object.getString(imgUrlKey);
                appInfo.title = object.getString(titleKey);
                appInfo.desc = object.getString(detailKey);
                infoList.add(appInfo);
            }
            return infoList;
        } catch (Exception e) {
            // keep the entries parsed before the failing one
            return infoList;
        }
    }

    private static String getCurrentPackageName(Context context) {
        String currPackageName = null;
        try {
            currPackageName = context.getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currPackageName;
    }

    private Map<String, Object> buildLocalExtras(LocalNativeAppInfo info) {

        Map<String, Object> localExtras = new HashMap<String, Object>();

        JSONObject jsonResponse = new JSONObject();
        try {
            jsonResponse.put("imptracker", "local_native_impression");
            jsonResponse.put("clktracker", "local_native_click");
            jsonResponse.put("title", info.title);
            jsonResponse.put("text", info.desc);
            jsonResponse.put("mainimage", info.imgUrl);
            jsonResponse.put("iconimage", info.iconUrl);
            jsonResponse.put("ctatext", context.getResources().getString(R.string.install));


            String packageName = info.packageName;
            // The referrer value is already percent-encoded, so its inner & and = stay inside the
            // one referrer parameter; the campaign name is appended as is.
            String referText = "referrer=utm_source%3Dappcross%26utm_medium%3Dlocalnative%26utm_campaign%3D";
            Resources resources = context.getResources();
            // The English app name with spaces removed becomes the campaign: for package a.b and
            // name "My App" the link ends id=a.b&referrer=...utm_campaign%3DMyApp.
            String appName = getEnString(context, resources, R.string.app_name).replace(" ", "");
            String clk = "market://details?id=" + packageName + "&" + referText + appName;

            jsonResponse.put("clk", clk);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The whole ad description travels to LocalNative under this single key.
        localExtras.put("com_mopub_native_json", jsonResponse);
        return localExtras;
    }

    /**
     * Uses the Resources of a context made for a copied Configuration, so the app's own Resources
     * and their shared assets keep their locale.
     */
    private static String getEnString(Context context, Resources resources, int resId) {
        Resources englishResources = context.createConfigurationContext(getEnConfiguration(resources)).getResources();
        return englishResources.getString(resId);
    }

    private static Configuration getEnConfiguration(Resources resources) {
        String enLanguage = Locale.US.getLanguage();
        Configuration conf = resources.getConfiguration();
        // Only the language code is taken from Locale.US, so the locale carries no country.
        Locale enLocale = new Locale(enLanguage);
        conf = new Configuration(conf);
        conf.locale = enLocale;
        return conf;
    }
}
