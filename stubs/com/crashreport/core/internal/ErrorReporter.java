// Stand-in for the crash-report SDK's com.crashreport.core.internal.ErrorReporter (sends an error
// report). It records the report in the log and sends nothing.
package com.crashreport.core.internal;

import android.content.Context;
import android.util.Log;

public final class ErrorReporter {
    private static final String TAG = "ErrorReporter";

    private ErrorReporter() {
    }

    public static void init(Context context) {
        if (context != null) {
            ContextHolder.set(context);
        }
    }

    public static void report(Context context, String payload, int source) {
        Log.e(TAG, "report source=" + source + " " + payload);
    }
}
