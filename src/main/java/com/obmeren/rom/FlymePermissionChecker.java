package com.obmeren.rom;

import android.content.Context;

import com.obmeren.compat.OverlayChecker;

/**
 * The overlay grant of Flyme ROMs is the app-ops entry that OverlayChecker reads.
 */
public final class FlymePermissionChecker {

    private FlymePermissionChecker() {
    }

    public static boolean hasOverlayPermission(Context context) {
        return OverlayChecker.canDrawOverlays(context);
    }
}
