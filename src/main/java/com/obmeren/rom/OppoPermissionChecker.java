package com.obmeren.rom;

import android.content.Context;

import com.obmeren.compat.OverlayChecker;

/**
 * The overlay grant of OPPO ROMs is the app-ops entry that OverlayChecker reads.
 */
public final class OppoPermissionChecker {

    private OppoPermissionChecker() {
    }

    public static boolean hasOverlayPermission(Context context) {
        return OverlayChecker.canDrawOverlays(context);
    }
}
