// Stand-in for the crash-report SDK's com.crashreport.core.internal.ContextHolder (the context
// the SDK was initialised with).
package com.crashreport.core.internal;

import android.content.Context;

public final class ContextHolder {
    private static Context sContext;

    private ContextHolder() {
    }

    public static Context get() {
        return sContext;
    }

    public static void set(Context context) {
        sContext = context;
    }
}
