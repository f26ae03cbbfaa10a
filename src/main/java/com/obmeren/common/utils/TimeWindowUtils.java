package com.obmeren.common.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.obmeren.entity.NativePolicyScreenEntity;

public final class TimeWindowUtils {

    private TimeWindowUtils() {
    }

    /**
     * Hours the feature stays blocked after its first use. The policy gives one window per
     * install audience, picked by the audience type the install referrer stored (organic when
     * none was stored). A negative value counts as no window.
     */
    public static long getBlockWindowHours(Context context, NativePolicyScreenEntity policy) {
        int hours;
        switch (PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("com.install.referrer.audiences.type", 10001)) {
            case 10002:
                hours = policy.app;
                break;
            case 10003:
                hours = policy.ad;
                break;
            case 20000:
                hours = policy.thr;
                break;
            default:
                hours = policy.gp;
                break;
        }
        return Math.max(0, hours);
    }
}
