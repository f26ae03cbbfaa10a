/*
 * Checks and requests permission to draw over other apps. On ROMs that need it, the check uses the
 * app's own checker. Otherwise it uses the platform's canDrawOverlays from API 23, and below that
 * it assumes permission is granted. Each request method builds an intent for one settings screen
 * and sends it through a single launcher. If starting that screen throws, the launcher falls back
 * to the app details screen.
 */
package com.obmeren;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.obmeren.compat.OverlayChecker;
import com.obmeren.rom.RomTypeChecker;

public final class OverlayPermissionHelper {
    /**
     * An activity gets the answer in onActivityResult under this code.
     */
    public static final int REQUEST_CODE_OVERLAY = 779;

    /**
     * result is never changed, so a failed reflective call reports the permission as granted.
     */
    public static boolean hasOverlayPermission(Context context) {
        boolean result = true;
        // The ROM check runs first, so those ROMs never reach the platform method.
        if (RomTypeChecker.needsOwnPermissionCheck()) {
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
        // Below API 19 the permission is treated as granted.
        if (Build.VERSION.SDK_INT < 19) {
            return true;
        }
        return OverlayChecker.canDrawOverlays(context);
    }

    /**
     * Opens the platform screen that grants drawing over other apps (API 23+).
     */
    public static void requestOverlayPermission(Context context) {
        // The "package:" URI narrows the settings screen to this app.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        startPermissionScreen(context, intent);
    }

    /**
     * Custom ROMs that use their own check grant the permission on the app's details screen.
     */
    public static void requestRomPermission(Context context) {
        startPermissionScreen(context, appDetailsIntent(context));
    }

    public static void requestFlymePermission(Context context) {
        // A vendor-specific screen; if the device lacks it, the start throws and
        // startPermissionScreen falls back.
        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("packageName", context.getPackageName());
        startPermissionScreen(context, intent);
    }

    public static void requestMiuiPermission(Context context) {
        // Another vendor-specific screen; the package name goes in the extra this action reads.
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", context.getPackageName());
        startPermissionScreen(context, intent);
    }

    public static void requestOppoPermission(Context context) {
        Intent intent = new Intent();
        // Names an exact component, so the start throws on devices without it and the fallback
        // runs.
        intent.setComponent(new ComponentName("com.coloros.safecenter",
                "com.coloros.safecenter.sysfloatwindow.FloatWindowListActivity"));
        startPermissionScreen(context, intent);
    }

    private static Intent appDetailsIntent(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
    }

    /**
     * A screen the ROM does not have falls back to the app's details screen.
     */
    private static void startPermissionScreen(Context context, Intent intent) {
        // A second failure is swallowed, so the call may open nothing and gives the caller no sign
        // of it.
        try {
            launch(context, intent);
        } catch (Exception e) {
            try {
                launch(context, appDetailsIntent(context));
            } catch (Exception ignore) {
            }
        }
    }

    private static void launch(Context context, Intent intent) {
        // An Activity gets the result under REQUEST_CODE_OVERLAY. Other contexts have no task of
        // their own, so they need FLAG_ACTIVITY_NEW_TASK, and they receive no result.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE_OVERLAY);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
