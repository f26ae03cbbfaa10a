package com.obmeren;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.obmeren.compat.OverlayChecker;
import com.obmeren.compat.RomTypeChecker;

public final class OverlayPermissionHelper {

    /**
     * Custom ROMs use their own check. On API 23 and above the platform answer is used. If the
     * reflective call fails, or on older APIs, permission is assumed granted.
     */
    public static boolean hasOverlayPermission(Context context) {
        boolean result = true;
        if (RomTypeChecker.isCustomRom()) {
            return checkAppPermission(context);
        }
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                // Settings.canDrawOverlays is looked up reflectively
                return (Boolean) Settings.class.getDeclaredMethod("canDrawOverlays", Context.class).invoke(null, context);
            } catch (Exception e) {
                return result;
            }
        }
        return result;
    }

    public static boolean checkAppPermission(Context context) {
        // Below API 19, this returns true without any check.
        if (Build.VERSION.SDK_INT < 19) {
            return true;
        }
        return OverlayChecker.canDrawOverlays(context);
    }
}
