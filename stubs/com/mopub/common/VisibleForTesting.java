// Stand-in for the MoPub SDK's com.mopub.common.VisibleForTesting marker annotation.
package com.mopub.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface VisibleForTesting {
}
