package com.obmeren.rom;

import android.content.Context;

import com.obmeren.compat.OverlayChecker;

/**
 * The overlay grant of MIUI ROMs is the app-ops entry that OverlayChecker reads.
 */
public final class MiuiPermissionChecker {

    private MiuiPermissionChecker() {
    }

    public static boolean hasOverlayPermission(Context context) {
        return OverlayChecker.canDrawOverlays(context);
    }
}
