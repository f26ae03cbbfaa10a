package com.google.zxing.client.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.obmeren.common.config.remote.RemoteConfigManager;
import com.obmeren.common.utils.PreferenceUtils;
import com.obmeren.entity.RecommendAppInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RecommendUtil {
    private static String recommendAppsKey = "recommend_apps";
    private static String packageNameKey = "packagename";
    private static String uriKey = "uri";
    private static String titleKey = "title";
    private static String detailKey = "detail";
    private static String iconUrlKey = "icon_url";
    private static String pushAppsKey = "push_apps";

    private static String getOwnPackageName(Context context) {
        String packageName = null;
        try {
            packageName = context.getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageName;
    }

    public static boolean isAppInstalled(Context context, String packageName, boolean checkOnly) {
        PackageManager packageManager = context.getPackageManager();
        boolean isAppInstalled = true;
        if (!TextUtils.isEmpty(packageName)) {
            try {
                if (TextUtils.isEmpty(packageManager.getApplicationInfo(packageName, 0).packageName)) {
                    return false;
                }
                if (checkOnly) {
                    return isAppInstalled;
                }
            } catch (Exception e) {
                isAppInstalled = false;
                e.printStackTrace();
                return isAppInstalled;
            }
            // Unless only checking, remember that the app was found installed
            try {
                String modifiedPackName = packageName.replaceAll("\\.", "_");
                PreferenceUtils.putValue(context, modifiedPackName, isAppInstalled);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isAppInstalled;
    }

    private static List<RecommendAppInfo> getConfigRecommendInfos() {
        List<RecommendAppInfo> infos = null;
        try {
            String content = RemoteConfigManager.getInstance().remoteConfig.getString("json_recommend_apps", "configns:firebase");
            Log.d("RecommendUtil", "recommendInfos = " + content);
            if (!TextUtils.isEmpty(content) && !"".equals(content)) {
                JSONObject jsonObject = new JSONObject(new String(content));
                JSONArray infosArray = jsonObject.getJSONArray(recommendAppsKey);
                if (infosArray == null) {
                    return null;
                }
                infos = new ArrayList();
                for (int i = 0; i < infosArray.length(); i++) {
                    JSONObject json = infosArray.getJSONObject(i);
                    if (!TextUtils.isEmpty(json.getString(packageNameKey)) && !TextUtils.isEmpty(json.getString(uriKey))) {
                        RecommendAppInfo info = new RecommendAppInfo();
                        info.mPackageName = json.getString(packageNameKey);
                        info.mMarketUri = json.getString(uriKey);
                        info.mAppDetail = json.optString(detailKey);
                        info.mIconUrl = json.optString(iconUrlKey);
                        Log.d("RecommendUtil", "info = " + info.toString());
                        infos.add(info);
                    }
                }
            }
        } catch (Exception e) {
            Log.d("RecommendUtil", "getConfigRecommendInfos() " + e.toString());
        }
        if (infos != null) {
            Log.d("RecommendUtil", "getConfigRecommendInfos() infos : " + infos.toString());
        }
        return infos;
    }

    public static List<RecommendAppInfo> getRecommendApps(Context context) {
        List<RecommendAppInfo> recommendApps = new ArrayList();
        List<RecommendAppInfo> infos = getConfigRecommendInfos();
        if (infos != null && infos.size() > 0) {
            for (RecommendAppInfo info : infos) {
                if (TextUtils.equals(getOwnPackageName(context), info.mPackageName)) {
                    Log.d("RecommendUtil", "is same package name");
                } else {
                    if (isAppInstalled(context, info.mPackageName, true)) {
                        Log.d("RecommendUtil", "alearday installed : " + info.mPackageName);
                    } else {
                        RecommendAppInfo recommendAppInfo = new RecommendAppInfo();
                        recommendAppInfo.mPackageName = info.mPackageName;
                        recommendAppInfo.mMarketUri = info.mMarketUri;
                        recommendAppInfo.mAppDetail = info.mAppDetail;
                        recommendAppInfo.mIconUrl = info.mIconUrl;
                        recommendApps.add(recommendAppInfo);
                    }
                }
            }
        }
        return recommendApps;
    }

    public static List<RecommendAppInfo> getPushRecommendApps(Context context) {
        List<RecommendAppInfo> recommendApps = new ArrayList();
        List<RecommendAppInfo> infos = getPushInfos();
        String key;
        recommendApps.clear();
        if (infos != null && infos.size() > 0) {
            for (RecommendAppInfo info : infos) {
                if (TextUtils.equals(getOwnPackageName(context), info.mPackageName)) {
                    Log.d("RecommendUtil", "is same package name");
                } else {
                    key = info.mPackageName.replaceAll("\\.", "_");
                    if (isAppInstalled(context, info.mPackageName, true) || ((Boolean) PreferenceUtils.getValue(context, key, false)).booleanValue()) {
                        Log.d("RecommendUtil", "already installed");
                    } else {
                        RecommendAppInfo recommendAppInfo = new RecommendAppInfo();
                        recommendAppInfo.mPackageName = info.mPackageName;
                        recommendAppInfo.mMarketUri = info.mMarketUri;
                        recommendAppInfo.mIconUrl = info.mIconUrl;
                        recommendApps.add(recommendAppInfo);
                    }
                }
            }
        }
        return recommendApps;
    }

    private static List<RecommendAppInfo> getPushInfos() {
        List<RecommendAppInfo> infos = null;
        try {
            String content = RemoteConfigManager.getInstance().remoteConfig.getString("json_recommend_apps_menu", "configns:firebase");
            Log.d("RecommendUtil", "pushInfos = " + content);
            if (!TextUtils.isEmpty(content)) {
                JSONObject jsonObject = new JSONObject(new String(content));
                JSONArray infosArray = jsonObject.getJSONArray(pushAppsKey);
                if (infosArray != null) {
                    infos = new ArrayList();
                    for (int i = 0; i < infosArray.length(); i++) {
                        JSONObject json = infosArray.getJSONObject(i);
                        if (!TextUtils.isEmpty(json.getString(packageNameKey)) && !TextUtils.isEmpty(json.getString(uriKey))) {
                            RecommendAppInfo info = new RecommendAppInfo();
                            info.mPackageName = json.getString(packageNameKey);
                            info.mMarketUri = json.getString(uriKey);
                            info.mIconUrl = json.optString(iconUrlKey);
                            Log.d("RecommendUtil", "info = " + info.toString());
                            infos.add(info);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d("RecommendUtil", "getPushInfos() " + e.toString());
        }
        return infos;
    }
}
