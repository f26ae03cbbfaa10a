/*
 * Stores the call-screen theme number in preferences, defaulting to 1, as a 1-based key into
 * themeDrawables. setTheme writes only a changed value and then posts a ThemeChangedEvent on the
 * default EventBus. The lazily created singleton takes the application context from
 * QRScannerApplication.
 */
package com.obmeren.callflash;

import android.content.Context;

import com.obmeren.QRScannerApplication;
import com.obmeren.common.utils.PreferenceUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;

import qr.code.barcode.reader.scanner.R;

public final class CallScreenThemeManager {
    private Context context;
    /**
     * Keys are theme numbers starting at 1; SettingCallScreenActivity lists them in key order as
     * grid positions 0, 1 and so on.
     */
    public static final HashMap<Integer, Integer> themeDrawables = new HashMap();

    static {
        themeDrawables.clear();
        themeDrawables.put(1, R.drawable.screenflash01);
        themeDrawables.put(2, R.drawable.screenflash02);
    }

    private static CallScreenThemeManager instance;
    CallScreenThemeManager() {
        context = QRScannerApplication.getInstance().getApplicationContext();
    }

    public static CallScreenThemeManager getInstance() {
        if (instance == null) {
            instance = new CallScreenThemeManager();
        }
        return instance;
    }

    public final int getTheme() {
        return ((Integer) PreferenceUtils.getValue(context, "pref_call_screen_theme", 1)).intValue();
    }

    public final void setTheme(int value) {
        if (getTheme() != value) {
            PreferenceUtils.putValue(context, "pref_call_screen_theme", value);
            EventBus.getDefault().post(new ThemeChangedEvent());
        }
    }
}
