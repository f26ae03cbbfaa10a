package com.obmeren;

import android.content.Context;

/**
 * Holds only the context it was built with and has no behavior.
 */
public final class OverlayPermissionHelper$2 {
    final Context context;

    public OverlayPermissionHelper$2(Context context) {
        this.context = context;
    }
}
