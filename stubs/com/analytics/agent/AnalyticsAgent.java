// Stand-in for com.analytics.agent.AnalyticsAgent (activity resume/pause tracking of an analytics
// SDK, and its custom events): records what it is given in the log.
package com.analytics.agent;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AnalyticsAgent {
    private static final String TAG = "AnalyticsAgent";

    private AnalyticsAgent() {
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume " + activity.getClass().getName());
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause " + activity.getClass().getName());
    }

    public static void onEvent(Context context, String name, Bundle params) {
        Log.i(TAG, "onEvent " + name + (params != null ? " " + params : ""));
    }
}
