/*
 * Loads one native ad through LocalNativeAd and passes its load, failure and content-load events
 * to the network listener. The constructor checks its inputs and stores the context, renderer, ad
 * unit id, listener and cache flag. makeRequest gives LocalNativeAd.loadNativeAd the current
 * context, the extras and the cache flag, plus a callback. That callback wraps a loaded
 * BaseNativeAd in a NativeAd whose destroy does nothing. destroy() clears the context and swaps in
 * a listener that ignores events, so a load that finishes later is dropped. setLocalExtras affects
 * only requests made after it.
 */
package com.mopub.nativeads;

import android.content.Context;

import com.mopub.common.Preconditions;
import com.mopub.common.VisibleForTesting;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.util.ManifestUtils;

import java.util.Map;
import java.util.TreeMap;

public class LocalNative {
    @VisibleForTesting
    public LocalNative(Context context, final String adUnitId,
                       LocalAdRender localAdRender,
                       MoPubNative.MoPubNativeNetworkListener moPubNativeNetworkListener,
                       boolean isCache) {
        // Only the context, ad unit id and listener are checked; the renderer and cache flag are
        // stored as given.
        Preconditions.checkNotNull(context, "context may not be null.");
        Preconditions.checkNotNull(adUnitId, "AdUnitId may not be null.");
        Preconditions.checkNotNull(moPubNativeNetworkListener, "MoPubNativeNetworkListener may not be null.");

        // The manifest check runs before any field is assigned.
        ManifestUtils.checkNativeActivitiesDeclared(context);

        mContext = context;
        // Each instance owns one loader, and every makeRequest call reuses it.
        mLocalNativeAd = new LocalNativeAd();

        mRender = localAdRender;
        mAdUnitId = adUnitId;
        mMoPubNativeNetworkListener = moPubNativeNetworkListener;

        mCache = isCache;
    }

    /**
     * Installed by destroy() in place of the caller's listener: a NativeAd that still reaches it
     * is destroyed at once, and failures and content loads are ignored.
     */
    static final MoPubNative.MoPubNativeNetworkListener EMPTY_NETWORK_LISTENER = new MoPubNative.MoPubNativeNetworkListener() {
        @Override
        public void onNativeLoad(final NativeAd nativeAd) {
            nativeAd.destroy();
        }

        @Override
        public void onNativeFail(final NativeErrorCode errorCode) {
        }

        @Override
        public void onNativeContentLoad() {

        }
    };

    private Context mContext;
    private LocalNativeAd mLocalNativeAd;
    private LocalAdRender mRender;
    private MoPubNative.MoPubNativeNetworkListener mMoPubNativeNetworkListener;
    private final String mAdUnitId;

    private boolean mCache = true;


    /**
     * The extras are kept in a TreeMap with sorted keys; the TreeMap copy in setLocalExtras
     * rejects a null key with a NullPointerException.
     */
    private Map<String, Object> mLocalExtras = new TreeMap<String, Object>();

    public void destroy() {
        mContext = null;
        mMoPubNativeNetworkListener = EMPTY_NETWORK_LISTENER;
    }

    /**
     * The map is copied, so the caller's later changes don't reach requests; null resets the
     * extras to an empty map.
     */
    public void setLocalExtras(final Map<String, Object> localExtras) {
        if (localExtras == null) {
            mLocalExtras = new TreeMap<String, Object>();
        } else {
            mLocalExtras = new TreeMap<String, Object>(localExtras);
        }
    }

    public void makeRequest() {
        final CustomEventNative.CustomEventNativeListener listener = new CustomEventNative.CustomEventNativeListener() {

            @Override
            public void onNativeAdLoaded(BaseNativeAd nativeAd) {
                // After destroy() the context is null, so a late load is dropped here and never
                // reaches the listener.
                if (mContext != null) {
                    mMoPubNativeNetworkListener.onNativeLoad(new NativeAd(mContext, "local_native_impression", "local_native_click", mAdUnitId, nativeAd, mRender) {
                        // The pool hands this ad out again, so a screen's destroy() must leave it usable.
                        @Override
                        public void destroy() {
                        }
                    });
                }
            }

            @Override
            public void onNativeAdFailed(final NativeErrorCode errorCode) {
                MoPubLog.v(String.format("Native Ad failed to load with error: %s.", errorCode));
                // Failures are logged at verbose level and then forwarded unchanged.
                mMoPubNativeNetworkListener.onNativeFail(errorCode);
            }

            @Override
            public void onNativeAdContentLoaded() {
                mMoPubNativeNetworkListener.onNativeContentLoad();
            }

        };
        // Reads mContext, mLocalExtras and mCache as they are at call time, so setLocalExtras must
        // run before this call to count.
        mLocalNativeAd.loadNativeAd(mContext, listener, mLocalExtras, null, mCache);
    }
}
