/*
 * The service registers a PhoneStateListener in onCreate and unregisters it in onDestroy. On a
 * ringing state it builds a CallScreenView, adds it to the WindowManager and stores the window
 * manager, the view and a dismissed flag in the FloatWindowManager singleton.
 * FloatWindowManager.dismiss uses that stored state to remove the screen on any other call state.
 * The static start and stop methods wrap startService and stopService for callers.
 */
package com.obmeren.callflash;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.obmeren.callflash.window.CallScreenView;
import com.obmeren.callflash.window.FloatWindowManager;

/**
 * Watches the phone state: a ringing call shows the call screen over everything, and the call
 * being answered or ending takes it away.
 */
public class FlashMainService extends Service {
    private static final String TAG = FlashMainService.class.getSimpleName();

    private TelephonyManager telephonyManager;

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                showCallScreen(incomingNumber);
            } else {
                FloatWindowManager.getInstance().dismiss();
            }
        }
    };

    public static void start(Context context) {
        context.startService(new Intent(context, FlashMainService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, FlashMainService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after its process is killed. The
        // intent is not read here, so the null intent the system may pass on a restart is
        // harmless.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The listener is unregistered first, so no new call state can show a screen again after
        // the dismiss below.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        FloatWindowManager.getInstance().dismiss();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void showCallScreen(String number) {
        FloatWindowManager floatWindowManager = FloatWindowManager.getInstance();
        // Already shown for this call.
        if (!floatWindowManager.dismissed) {
            return;
        }
        try {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            CallScreenView callView = new CallScreenView(this);
            callView.setNumber(number);
            // addView can throw, for example when the app may not draw over other apps. The
            // singleton fields are set only after it succeeds, so on failure dismissed stays true
            // and the next ringing callback tries again.
            windowManager.addView(callView, callView.getWindowLp());
            floatWindowManager.windowManager = windowManager;
            floatWindowManager.callView = callView;
            floatWindowManager.dismissed = false;
        } catch (Exception e) {
            Log.e(TAG, "call screen can not be shown: " + e);
        }
    }
}
