// Stand-in for the MoPub SDK's com.mopub.nativeads.MoPubNative, the customised build's form
// (isCache constructor argument, onNativeContentLoad, the "exclude_demand_class" local extra).
// There is no ad server here: every request answers with no fill, on the main thread after
// makeRequest has returned.
package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.Preconditions;
import com.mopub.common.logging.MoPubLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MoPubNative {

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);

        void onNativeContentLoad();
    }

    static final MoPubNativeNetworkListener EMPTY_NETWORK_LISTENER = new MoPubNativeNetworkListener() {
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
    private final String mAdUnitId;
    private final boolean mCache;
    private MoPubNativeNetworkListener mMoPubNativeNetworkListener;
    private final List<MoPubAdRenderer> mAdRenderers = new ArrayList<MoPubAdRenderer>();
    private Map<String, Object> mLocalExtras = new TreeMap<String, Object>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public MoPubNative(final Context context, final String adUnitId,
                       final MoPubNativeNetworkListener moPubNativeNetworkListener, final boolean isCache) {
        Preconditions.checkNotNull(context, "context may not be null.");
        Preconditions.checkNotNull(adUnitId, "AdUnitId may not be null.");
        Preconditions.checkNotNull(moPubNativeNetworkListener, "MoPubNativeNetworkListener may not be null.");
        mContext = context;
        mAdUnitId = adUnitId;
        mMoPubNativeNetworkListener = moPubNativeNetworkListener;
        mCache = isCache;
    }

    public void registerAdRenderer(final MoPubAdRenderer moPubAdRenderer) {
        mAdRenderers.add(moPubAdRenderer);
    }

    public void setLocalExtras(final Map<String, Object> localExtras) {
        if (localExtras == null) {
            mLocalExtras = new TreeMap<String, Object>();
        } else {
            mLocalExtras = new TreeMap<String, Object>(localExtras);
        }
    }

    /**
     * This stub makes no network check and sends no request: requestParameters is ignored and
     * sequenceNumber is only logged. The SDK's class fails at once when the network is down, and
     * otherwise builds its ad request from both arguments.
     */
    public void makeRequest(final RequestParameters requestParameters, final Integer sequenceNumber) {
        if (mContext == null) {
            MoPubLog.v("Ad request after destroy ignored: " + mAdUnitId);
            return;
        }
        MoPubLog.v("Native ad request " + mAdUnitId + " #" + sequenceNumber + " (cache " + mCache
                + ", " + mAdRenderers.size() + " renderers, " + mLocalExtras.size() + " extras): no fill");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Read when the answer arrives, so a destroy() in between silences it.
                mMoPubNativeNetworkListener.onNativeFail(NativeErrorCode.NETWORK_NO_FILL);
            }
        });
    }

    public void destroy() {
        mContext = null;
        mMoPubNativeNetworkListener = EMPTY_NETWORK_LISTENER;
    }
}
