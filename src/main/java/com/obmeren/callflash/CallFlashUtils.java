/*
 * Decides whether the call flash feature is on and starts or stops FlashMainService to match.
 * isCallFlashEnabled keeps a first-check time and a server-enabled flag in default shared
 * preferences. It turns the flag on once more than a block window, in hours, has passed;
 * TimeWindowUtils gives that window from a policy parsed out of remote config JSON.
 * refreshCallFlashService combines the flag with the user's own switch and
 * MainlandDetector.shouldHideAds.
 */
package com.obmeren.callflash;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obmeren.common.config.remote.RemoteConfigManager;
import com.obmeren.common.utils.TimeWindowUtils;
import com.obmeren.entity.NativePolicyScreenEntity;
import com.obmeren.intent.MainlandDetector;

import qr.code.barcode.reader.scanner.R;

public final class CallFlashUtils {
    /**
     * Never returns null: an empty remote string or a JSON parse error falls back to a
     * default-constructed entity.
     */
    private static NativePolicyScreenEntity getPolicyConfig() {
        NativePolicyScreenEntity config = null;
        String json = RemoteConfigManager.getInstance().remoteConfig.getString("json_call_flash_info", "configns:firebase");
        if (!TextUtils.isEmpty(json)) {
            try {
                config = new Gson().fromJson(json, new TypeToken<NativePolicyScreenEntity>() {
                }.getType());
            } catch (Exception e) {
                Log.w("Util", " get config exception: " + e.getMessage());
            }
        }
        if (config == null) {
            config = new NativePolicyScreenEntity();
        }
        return config;
    }

    public static boolean isCallFlashEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Once true is stored, this block is skipped, so the flag stays on for good.
        if (!prefs.getBoolean("callflash_enabled_from_server", false)) {
            long record = prefs.getLong("pref_callflash_function_init_time", 0);
            // The first call stores the current time, so the wait is counted from the first check.
            if (record == 0) {
                record = System.currentTimeMillis();
                prefs.edit().putLong("pref_callflash_function_init_time", record).apply();
            }
            // the configured window is given in hours
            boolean enable = System.currentTimeMillis() - record
                    > TimeWindowUtils.getBlockWindowHours(context, getPolicyConfig()) * DateUtils.HOUR_IN_MILLIS;
            // With a 24-hour window the flag turns true once more than 86,400,000 ms have passed
            // since the first check; until then false is written again on each call.
            prefs.edit().putBoolean("callflash_enabled_from_server", enable).apply();
        }
        return prefs.getBoolean("callflash_enabled_from_server", false);
    }

    public static void refreshCallFlashService(Context context) {
        boolean enable = isCallFlashEnabled(context);
        boolean manualEnable = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_enable_call_screen", context.getResources().getBoolean(R.bool.call_screen_default));
        // All three conditions must hold to start the service; any other combination stops it.
        if (!MainlandDetector.shouldHideAds(context) && enable && manualEnable) {
            FlashMainService.start(context);
        } else {
            FlashMainService.stop(context);
        }
    }
}
