/*
 * Handles the install referrer broadcast. It logs an install count, URL-decodes the referrer and
 * reads its campaign parameters as a URI query. When any of utm_campaign, utm_source, utm_medium,
 * gclid or campaignid is present, the non-empty parameters go into a bundle. The install is then
 * classified into one audience type, which is logged and saved to default shared preferences.
 * Unless parsing throws, a non-empty referrer ends in an "install_with_referrer" event carrying
 * the bundle and a text dump of it. Any exception logs a parse-failure event instead.
 */
package com.obmeren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.obmeren.common.utils.EventLogger;

import java.net.URLDecoder;

public class InstallReferrerReceiver extends BroadcastReceiver {
    /**
     * Example: a bundle holding utm_source "x" gives "Bundle{ utm_source => x; }Bundle", and an
     * empty bundle gives "Bundle{ }Bundle".
     */
    private static String bundleToString(Bundle bundle) {
        String returns = "Bundle{";
        for (String key : bundle.keySet()) {
            returns += " " + key + " => " + bundle.get(key) + ";";
        }
        returns += " }Bundle";
        return returns;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        EventLogger.logEvent(context, "install_total");
        try {
            String referrer = intent.getStringExtra("referrer");
            // A missing or empty referrer is counted as the third-party audience, but unlike the
            // later path no audience type is saved.
            if (TextUtils.isEmpty(referrer)) {
                EventLogger.logEvent(context, "AUDIENCES_THIRD_PART");
                EventLogger.logEvent(context, "install_no_referrer");
                return;
            }
            // Example: "utm_source%3Da%26utm_medium%3Db" decodes to "utm_source=a&utm_medium=b",
            // and the "?" prefix turns it into a query, so utm_source reads "a" and utm_medium
            // reads "b".
            String decodedReferrer = URLDecoder.decode(referrer, "UTF-8");
            if (!decodedReferrer.contains("?")) {
                referrer = "?" + decodedReferrer;
            } else {
                referrer = decodedReferrer;
            }
            Uri uri = Uri.parse(referrer);
            Bundle bundle = new Bundle();
            String utm_campaign;
            String utm_source = null;
            String utm_medium = null;
            String gclid = null;
            String campaignid = null;
            String campaigntype = null;

            // An opaque URI, such as a scheme with no slash after it, yields no parameters, so the
            // block below is skipped.
            if (uri.isHierarchical()) {
                utm_campaign = uri.getQueryParameter("utm_campaign");
                utm_source = uri.getQueryParameter("utm_source");
                utm_medium = uri.getQueryParameter("utm_medium");
                gclid = uri.getQueryParameter("gclid");
                campaignid = uri.getQueryParameter("campaignid");
                campaigntype = uri.getQueryParameter("campaigntype");
            } else {
                utm_campaign = null;
            }

            // campaigntype alone does not open this block; at least one of the other five must be
            // non-empty.
            if (!(TextUtils.isEmpty(utm_campaign) && TextUtils.isEmpty(utm_source) && TextUtils.isEmpty(utm_medium) && TextUtils.isEmpty(gclid) && TextUtils.isEmpty(campaignid))) {
                if (!TextUtils.isEmpty(utm_campaign)) {
                    bundle.putString("utm_campaign", utm_campaign);
                }
                if (!TextUtils.isEmpty(utm_source)) {
                    bundle.putString("utm_source", utm_source);
                }
                if (!TextUtils.isEmpty(utm_medium)) {
                    bundle.putString("utm_medium", utm_medium);
                }
                if (!TextUtils.isEmpty(gclid)) {
                    bundle.putString("gclid", gclid);
                }
                if (!TextUtils.isEmpty(campaignid)) {
                    bundle.putString("campaignid", campaignid);
                }
                if (!TextUtils.isEmpty(campaigntype)) {
                    bundle.putString("campaigntype", campaigntype);
                }
                // These extra parameters are read only inside the block and copied only when
                // non-empty.
                String utm_content = uri.getQueryParameter("utm_content");
                if (!TextUtils.isEmpty(utm_content)) {
                    bundle.putString("utm_content", utm_content);
                }
                String utm_term = uri.getQueryParameter("utm_term");
                if (!TextUtils.isEmpty(utm_term)) {
                    bundle.putString("utm_term", utm_term);
                }
                String network = uri.getQueryParameter("network");
                if (!TextUtils.isEmpty(network)) {
                    bundle.putString("network", network);
                }
                String aclid = uri.getQueryParameter("aclid");
                if (!TextUtils.isEmpty(aclid)) {
                    bundle.putString("aclid", aclid);
                }
                String cp1 = uri.getQueryParameter("cp1");
                if (!TextUtils.isEmpty(cp1)) {
                    bundle.putString("cp1", cp1);
                }
                String anid = uri.getQueryParameter("anid");
                if (!TextUtils.isEmpty(anid)) {
                    bundle.putString("anid", anid);
                }

                final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                // The checks run in order and the first match wins. Example: utm_source
                // "google-play" and utm_medium "organic" with a campaignid and campaigntype is
                // still classed as organic.
                final boolean organic_install = TextUtils.equals(utm_source, "google-play") && TextUtils.equals(utm_medium, "organic");
                final boolean appcross_install = TextUtils.equals(utm_source, "appcross") && TextUtils.equals(utm_medium, "recommend");
                final boolean adwords_install = !TextUtils.isEmpty(campaignid) && !TextUtils.isEmpty(campaigntype);
                if (organic_install) {
                    EventLogger.logEvent(context, "AUDIENCE_GP_ORGANIC");
                    sharedPref.edit().putInt("com.install.referrer.audiences.type", 10001).apply();
                } else if (appcross_install) {
                    EventLogger.logEvent(context, "AUDIENCES_APPCROSS");
                    sharedPref.edit().putInt("com.install.referrer.audiences.type", 10002).apply();
                } else if (adwords_install) {
                    EventLogger.logEvent(context, "AUDIENCES_ADWORDS");
                    sharedPref.edit().putInt("com.install.referrer.audiences.type", 10003).apply();
                } else {
                    EventLogger.logEvent(context, "AUDIENCES_THIRD_PART");
                    sharedPref.edit().putInt("com.install.referrer.audiences.type", 20000).apply();
                }
            }

            // The dump is built before the "bundle" entry is added, so it does not include itself;
            // when the block was skipped it is "Bundle{ }Bundle".
            bundle.putString("bundle", bundleToString(bundle));
            EventLogger.logEvent(context, "install_with_referrer", bundle);
        } catch (Exception e) {
            // Also covers decode failures, such as a malformed percent escape that makes
            // URLDecoder throw IllegalArgumentException.
            EventLogger.logEvent(context, "install_parse_referrer_exception");
        }
    }
}
