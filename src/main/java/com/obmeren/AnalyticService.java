/*
 * Runs two repeating jobs on a background handler thread. One is a remote-config fetch that
 * reschedules itself hourly. The other is an hourly keep-alive check that logs a "service_wake_up"
 * event at most once per 12 hours, keeping the last log time in default shared preferences.
 * onStartCommand seeds both messages, guarded by hasMessages so repeated starts do not queue
 * duplicates. The service returns START_STICKY and starts itself again from onDestroy.
 */
package com.obmeren;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.obmeren.common.config.remote.RemoteConfigManager;
import com.obmeren.common.utils.EventLogger;

public class AnalyticService extends Service {
    private static final String TAG = AnalyticService.class.getSimpleName();
    private ServiceHandler serviceHandler;

    private static final int MSG_FETCH = 0x01;
    private static final int MSG_KEEPALIVE = 0x02;

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread handlerThread = new HandlerThread("handler_thread");
        handlerThread.setName("AnalyticService->onCreate");
        handlerThread.start();
        // serviceHandler must be set here, before onStartCommand, which uses it.
        serviceHandler = new ServiceHandler(handlerThread.getLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A delay of zero makes the first fetch immediate unless one is already queued, in which
        // case the pending fetch keeps its time.
        scheduleTask(0);
        if (!serviceHandler.hasMessages(MSG_KEEPALIVE)) {
            serviceHandler.sendEmptyMessage(MSG_KEEPALIVE);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The service starts itself again while being destroyed; the new instance makes its own
        // handler thread, so this one ends here.
        Intent intent = new Intent(this, AnalyticService.class);
        startService(intent);
        serviceHandler.getLooper().quit();
        super.onDestroy();
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_FETCH:
                    RemoteConfigManager.getInstance().fetch();
                    // The message being handled is no longer queued, so hasMessages is false and
                    // the next fetch lands one hour out.
                    scheduleTask(DateUtils.HOUR_IN_MILLIS);
                    break;
                case MSG_KEEPALIVE: {
                    final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AnalyticService.this);
                    // The default of zero makes the first check always log, since the time since
                    // the epoch is far more than 12 hours.
                    final long preTime = sharedPref.getLong("pref_last_time", 0L);
                    final long curTime = System.currentTimeMillis();
                    final long duration = curTime - preTime;
                    // Example: logged at 9:00, the checks at 10:00 through 20:00 skip and the one
                    // at 21:00 logs; with hourly checks, gaps between logs can approach 13 hours.
                    if (duration >= (12 * DateUtils.HOUR_IN_MILLIS)) {
                        EventLogger.logEvent(AnalyticService.this, "service_wake_up");
                        sharedPref.edit().putLong("pref_last_time", curTime).apply();
                    }
                    serviceHandler.sendEmptyMessageDelayed(MSG_KEEPALIVE, DateUtils.HOUR_IN_MILLIS);
                }
                break;
            }
        }
    }

    /**
     * Does nothing while a fetch is pending, so callers cannot stack fetches.
     */
    private void scheduleTask(long delayMills) {
        if (!serviceHandler.hasMessages(MSG_FETCH)) {
            serviceHandler.sendEmptyMessageDelayed(MSG_FETCH, delayMills);
        }
    }
}
