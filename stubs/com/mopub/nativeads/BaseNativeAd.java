// Stand-in for the MoPub SDK's com.mopub.nativeads.BaseNativeAd, the customised build's form
// (setSwipe is an addition of that build). An ad format reports impressions, clicks and the swipe
// mode through it to the NativeAd that holds it.
package com.mopub.nativeads;

import android.view.View;

public abstract class BaseNativeAd {

    public interface NativeEventListener {
        void onAdImpressed();

        void onAdClicked();

        void onSetSwipe(boolean swipe);
    }

    private NativeEventListener mNativeEventListener;

    public void setNativeEventListener(NativeEventListener nativeEventListener) {
        mNativeEventListener = nativeEventListener;
    }

    public abstract void prepare(View view);

    public abstract void clear(View view);

    public abstract void destroy();

    protected final void notifyAdImpressed() {
        if (mNativeEventListener != null) {
            mNativeEventListener.onAdImpressed();
        }
    }

    protected final void notifyAdClicked() {
        if (mNativeEventListener != null) {
            mNativeEventListener.onAdClicked();
        }
    }

    /**
     * A null value counts as false.
     */
    protected final void setSwipe(Boolean swipe) {
        if (mNativeEventListener != null) {
            mNativeEventListener.onSetSwipe(swipe != null && swipe);
        }
    }
}
