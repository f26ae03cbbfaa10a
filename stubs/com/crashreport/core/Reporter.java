// Stand-in for the crash-report SDK's com.crashreport.core.Reporter (the SDK's entry point).
// It only keeps the context it is given; the project never sets one, so it stays null until init.
package com.crashreport.core;

import android.content.Context;
import android.util.Log;

import com.crashreport.core.internal.ContextHolder;

public class Reporter {
    public Context context;
    public boolean initialized;
    public boolean started;

    private Reporter() {
    }

    public void init(Context context) {
        Log.i("Reporter", "init " + context);
        this.context = context;
        ContextHolder.set(context);
        initialized = true;
        started = true;
    }

    public static class ReporterHolder {
        private static final Reporter INSTANCE = new Reporter();

        public static Reporter getInstance() {
            return INSTANCE;
        }
    }
}
