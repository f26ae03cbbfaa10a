/*
 * Decides whether ad requests should be hidden, using a stored int preference, installed packages,
 * the SIM country, the device language, the network's mobile country code and two boolean
 * preferences. The checks run in a fixed order and the first match decides the result. Each match
 * logs its own event name, so the reason can be told apart in analytics. The SIM, language,
 * country-code and preference checks only run when the Google services package is installed.
 */
package com.obmeren.intent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.obmeren.common.utils.EventLogger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import qr.code.barcode.reader.scanner.R;

/**
 * Detector for use to check whether Chinese Mainland user.
 */
public final class MainlandDetector {

    private static final String[] ignoredPackages = new String[]{
            "com.appturbo.appturboCA2015",
            "com.appturbo.appoftheday2015",
            "com.appturbo.appofthenight"
    };

    // Some native apps we like to check (To see if mainland user)
    public static final String mainlandApps[] = new String[]{
            "com.eg.android.AlipayGphone",
            "com.taobao.taobao",
            "com.tencent.mm",
            "com.tencent.mobileqq",
            "com.jingdong.app.mall",
            "com.sankuai.meituan",
            "me.ele",
            "com.baidu.searchbox",
            "com.sina.weibo",
            "com.dianping.v1",
            "com.zhihu.android"
    };

    /**
     * Maps each package in mainlandApps to a display label. It is filled once, when the class
     * loads.
     */
    public static Map<String, String> appLabels;
    static {
        appLabels = new HashMap<>();

        // Labels are tied to array positions: reordering mainlandApps without changing the cases
        // mislabels packages, and any entry past index 10 gets no label.
        for (int i = 0; i < mainlandApps.length; ++i) {
            switch (i) {
                case 0: appLabels.put(mainlandApps[i], "Aplipay"); break;
                case 1: appLabels.put(mainlandApps[i], "Taobao"); break;
                case 2: appLabels.put(mainlandApps[i], "Wechat"); break;
                case 3: appLabels.put(mainlandApps[i], "QQ"); break;
                case 4: appLabels.put(mainlandApps[i], "JD"); break;
                case 5: appLabels.put(mainlandApps[i], "Meituan"); break;
                case 6: appLabels.put(mainlandApps[i], "Ele"); break;
                case 7: appLabels.put(mainlandApps[i], "Baidu"); break;
                case 8: appLabels.put(mainlandApps[i], "Weibo"); break;
                case 9: appLabels.put(mainlandApps[i], "Dianping"); break;
                case 10: appLabels.put(mainlandApps[i], "Zhihu"); break;
                default: break;
            }
        }
    }

    /**
     * Check if should hide ad requests. In that case, mainland users for Chinese or mainland Apps
     * installed.
     */
    public static boolean shouldHideAds(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Any nonzero value, such as 1 or -1, returns true before any other check runs; a missing
        // key reads as 0, and detection continues.
        if (prefs.getInt(context.getString(R.string.billing_prime), 0) != 0) {
            return true;
        }

        // Keep ads if the ad unlocker is installed
        String packageName = "com.emojifamily.emoji.keyboard.tool.adunlocker";
        // This package overrides every check below, but not the int preference above.
        if (IntentUtils.isPackageInstalled(context, packageName)) {
            return false;
        }
        // Stays false unless one of the checks below sets it.
        boolean isMainland = false;
        // Do not show ads if no Google service enabled
        if (!IntentUtils.isPackageInstalled(context, "com.google.android.gms")) {
            isMainland = true;
            // Record event
            EventLogger.logEvent(context, "remove_ad_no_gms");
        }
        // Detect SIM first
        else {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            // A missing telephony service gives null, which skips the SIM check; the comparison is
            // lower-cased so "CN" also matches.
            String countryIso = telManager != null ? telManager.getSimCountryIso() : null;
            if (countryIso != null && "cn".equals(countryIso.toLowerCase())) {
                isMainland = true;
                // Record event
                EventLogger.logEvent(context, "remove_ad_cn_sim");
            } else {
                // Detect language second if no outstanding SIM detected
                String lang = Locale.getDefault().getLanguage();
                if ("zh".equals(lang.toLowerCase())) {
                    isMainland = true;
                    // Record event
                    EventLogger.logEvent(context, "remove_ad_cn_lang");
                } else {
                    // Detect mobile country code
                    String mcc = getMobileCountryCode(context);
                    // The literal-first equals also returns false when mcc is null.
                    if (!TextUtils.isEmpty(mcc) && "460".equals(mcc)) {
                        isMainland = true;
                        // Record event
                        EventLogger.logEvent(context, "remove_ad_cn_mcc");
                    }
                }
            }

            // Only proceed other detection if not mainland user identified
            if (isMainland) {
                // already identified above
            } else if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                    "pref_has_mainland_app", false)) {
                // These two flags are only read here; the app check wins over the IP check when
                // both are set.
                isMainland = true;
                // Record event
                Set<String> hasMainlandAppList = PreferenceManager.getDefaultSharedPreferences(context)
                        .getStringSet("pref_has_mainland_app_list", null);
                Bundle params = new Bundle();
                // When the stored set is absent, the event is still logged, with an empty
                // parameter bundle.
                if (hasMainlandAppList != null) {
                    String[] list = new String[hasMainlandAppList.size()];
                    hasMainlandAppList.toArray(list);
                    params.putStringArray("cn_app_list", list);
                }
                EventLogger.logEvent(context, "remove_ad_cn_app", params);
            } else if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                    "pref_has_mainland_ip", false)) {
                isMainland = true;
                // Record event
                EventLogger.logEvent(context, "remove_ad_cn_ip");
            }
        }
        return isMainland;
    }

    /**
     * Returns the MCC of the current network operator. 460 means China.
     */
    private static String getMobileCountryCode(Context context) {
        // Takes the first three digits of the operator string, so "46001" gives "460"; the result
        // stays null when the operator is empty, and any exception (for example, a missing service
        // or a string shorter than three characters) is swallowed, also leaving it null.
        String mcc = null;

        try {
            TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = tel.getNetworkOperator();

            if (!TextUtils.isEmpty(networkOperator)) {
                mcc = networkOperator.substring(0, 3);
            }
        } catch (Exception e) {

        }
        return mcc;
    }
}
