// Stand-in for the MoPub SDK's com.mopub.nativeads.CustomEventNative, the customised build's form
// (five-argument loadNativeAd, onNativeAdContentLoaded).
package com.mopub.nativeads;

import android.content.Context;

import java.util.Map;

public abstract class CustomEventNative {

    protected abstract void loadNativeAd(Context context,
                                         CustomEventNativeListener customEventNativeListener,
                                         Map<String, Object> localExtras,
                                         Map<String, String> serverExtras,
                                         boolean isAdForHttps);

    public interface CustomEventNativeListener {
        void onNativeAdLoaded(BaseNativeAd nativeAd);

        void onNativeAdFailed(NativeErrorCode errorCode);

        void onNativeAdContentLoaded();
    }
}
