package com.obmeren.rom;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Tells the ROMs that grant the overlay permission in their own way apart.
 */
public final class RomTypeChecker {

    private RomTypeChecker() {
    }

    public static boolean isFlymeRom() {
        return contains(Build.DISPLAY, "flyme") || contains(Build.MANUFACTURER, "meizu");
    }

    public static boolean isMiuiRom() {
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    public static boolean isOppoRom() {
        return contains(Build.MANUFACTURER, "oppo")
                || !TextUtils.isEmpty(getSystemProperty("ro.build.version.opporom"));
    }

    /**
     * ROMs whose overlay grant is kept in app-ops and set on the app's details screen: Huawei's
     * EMUI and 360's OS.
     */
    public static boolean needsOwnPermissionCheck() {
        return !TextUtils.isEmpty(getSystemProperty("ro.build.version.emui"))
                || contains(Build.MANUFACTURER, "qiku") || contains(Build.MANUFACTURER, "360");
    }

    private static boolean contains(String value, String part) {
        return value != null && value.toLowerCase(Locale.US).contains(part);
    }

    private static String getSystemProperty(String key) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method get = properties.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }
}
