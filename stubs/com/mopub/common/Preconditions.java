// Stand-in for the MoPub SDK's com.mopub.common.Preconditions (argument checks used by the project's MoPub classes).
package com.mopub.common;

import com.mopub.common.logging.MoPubLog;

public final class Preconditions {

    private Preconditions() {
    }

    public static void checkNotNull(Object reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
    }

    public static void checkNotNull(Object reference, String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
    }

    /**
     * The same checks, logging instead of throwing.
     */
    public static final class NoThrow {

        private NoThrow() {
        }

        public static boolean checkNotNull(Object reference, String errorMessage) {
            if (reference == null) {
                MoPubLog.v(errorMessage);
                return false;
            }
            return true;
        }
    }
}
