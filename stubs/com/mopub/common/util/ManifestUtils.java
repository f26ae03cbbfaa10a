// Stand-in for the MoPub SDK's com.mopub.common.util.ManifestUtils. The stand-in SDK opens no
// activities of its own, so there is nothing to find in the manifest.
package com.mopub.common.util;

import android.content.Context;

import com.mopub.common.logging.MoPubLog;

public final class ManifestUtils {

    private ManifestUtils() {
    }

    public static void checkNativeActivitiesDeclared(Context context) {
        if (context == null) {
            MoPubLog.v("Unable to check the native activities: context is null.");
        }
    }
}
