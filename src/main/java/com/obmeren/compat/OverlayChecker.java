package com.obmeren.compat;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Method;

public final class OverlayChecker {

    /** AppOpsManager.OP_SYSTEM_ALERT_WINDOW, hidden in the SDK. */
    private static final int OP_SYSTEM_ALERT_WINDOW = 24;

    private OverlayChecker() {
    }

    /**
     * Whether the app may draw over other apps. From API 23 the platform answers; on API 19-22
     * the app-ops entry for system alert windows decides (ROMs record their own grant there);
     * below that, or if the check cannot be made, the permission counts as granted.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.canDrawOverlays(context);
        }
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                Method checkOp = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
                int mode = (Integer) checkOp.invoke(manager, OP_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(),
                        context.getPackageName());
                return mode == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
                return true;
            }
        }
        return true;
    }
}
