package app.util;

import android.app.KeyguardManager;
import android.content.Context;

public final class KeyguardUtils {

    private KeyguardUtils() {
    }

    /**
     * True while the lock screen is shown.
     */
    public static boolean isDeviceLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }
}
