// Stand-in for the MoPub SDK's com.mopub.common.logging.MoPubLog (logs through android.util.Log).
package com.mopub.common.logging;

import android.util.Log;

public final class MoPubLog {
    public static final String LOGTAG = "MoPub";

    private MoPubLog() {
    }

    public static void v(String message) {
        Log.v(LOGTAG, message);
    }
}
