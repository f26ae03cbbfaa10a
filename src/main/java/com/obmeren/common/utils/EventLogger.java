package com.obmeren.common.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.analytics.agent.AnalyticsAgent;

/**
 * Sends analytics events. An event is logged and handed to the analytics agent; a failure there
 * never reaches the caller.
 */
public final class EventLogger {

    private static final String TAG = "EventLogger";

    private EventLogger() {
    }

    public static void logEvent(Context context, String name) {
        logEvent(context, name, null);
    }

    public static void logEvent(Context context, String name, Bundle params) {
        Log.d(TAG, name + (params != null ? " " + params : ""));
        try {
            AnalyticsAgent.onEvent(context, name, params);
        } catch (Exception e) {
            Log.w(TAG, "event not sent: " + name, e);
        }
    }
}
