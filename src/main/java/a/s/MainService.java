package a.s;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.preference.PreferenceManager;

import app.battery.BatteryActivity;

/**
 * Shows the charging page each time the screen turns on, while prefs_key_aa_enable is on (it is
 * on until the page's own switch turns it off).
 */
public class MainService extends Service {

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                return;
            }
            if (!isEnabled(context)) {
                stopSelf();
                return;
            }
            Intent page = new Intent(context, BatteryActivity.class);
            page.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(page);
        }
    };

    /**
     * The page uses the standard native ad layout, not the long one.
     */
    public static boolean isLongAdStyle() {
        return false;
    }

    static boolean isEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefs_key_aa_enable", true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // SCREEN_ON is only delivered to receivers registered at run time.
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isEnabled(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
