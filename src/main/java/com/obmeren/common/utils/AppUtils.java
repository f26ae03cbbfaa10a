package com.obmeren.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

public final class AppUtils {

    private static Context appContext;

    private AppUtils() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Local midnight of today, in milliseconds since the epoch.
     */
    public static long getTodayStartMillis() {
        return startOfDay(System.currentTimeMillis());
    }

    /**
     * Local midnight of the day that holds the given time, in milliseconds since the epoch.
     */
    public static long startOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Adds one to a per-day counter (pref_statistics_scan or pref_statistics_create). Both are
     * zeroed first when the last count or exit-screen visit was before today, so they hold
     * today's counts.
     */
    public static void countToday(SharedPreferences prefs, String key) {
        long now = System.currentTimeMillis();
        if (prefs.getLong("pref_statistics_last_time", now) < getTodayStartMillis()) {
            prefs.edit().putInt("pref_statistics_scan", 0).putInt("pref_statistics_create", 0).apply();
        }
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).putLong("pref_statistics_last_time", now).apply();
    }
}
