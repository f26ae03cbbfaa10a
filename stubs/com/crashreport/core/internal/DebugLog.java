// Stand-in for the crash-report SDK's com.crashreport.core.internal.DebugLog (its own logging).
package com.crashreport.core.internal;

import android.util.Log;

public final class DebugLog {
    private static final String TAG = "CrashReport";

    public static boolean enabled = true;

    private DebugLog() {
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void log(Throwable throwable) {
        Log.w(TAG, throwable);
    }
}
