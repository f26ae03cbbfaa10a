// Stand-in for the MoPub SDK's com.mopub.nativeads.NativeAd, the customised build's form (the
// event listener's setSwipe is an addition of that build). It joins one BaseNativeAd with the
// renderer that draws it and passes the ad's impressions, clicks and swipe mode on to the
// listener. The tracker strings are only logged: the stand-in calls no tracking server.
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.common.Preconditions;
import com.mopub.common.logging.MoPubLog;

public class NativeAd {

    public interface MoPubNativeEventListener {
        void onImpression(View view);

        void onClick(View view);

        void setSwipe(boolean swipe);
    }

    private final BaseNativeAd mBaseNativeAd;
    private final MoPubAdRenderer mMoPubAdRenderer;
    private final String mImpressionTrackerUrl;
    private final String mClickTrackerUrl;
    /**
     * The ad unit id only goes into log lines here, while MoPub's NativeAd also returns it from
     * getAdUnitId, which this stub lacks.
     */
    private final String mAdUnitId;

    private MoPubNativeEventListener mMoPubNativeEventListener;
    private View mPreparedView;
    private boolean mRecordedImpression;
    private boolean mIsClicked;
    private boolean mIsDestroyed;

    /**
     * The context is ignored in this stub, while MoPub's NativeAd keeps its application context to
     * send the impression and click tracking requests.
     */
    public NativeAd(final Context context,
                    final String impressionTrackerUrl,
                    final String clickTrackerUrl,
                    final String adUnitId,
                    final BaseNativeAd baseNativeAd,
                    final MoPubAdRenderer moPubAdRenderer) {
        Preconditions.checkNotNull(baseNativeAd, "baseNativeAd may not be null.");
        mImpressionTrackerUrl = impressionTrackerUrl;
        mClickTrackerUrl = clickTrackerUrl;
        mAdUnitId = adUnitId;
        mBaseNativeAd = baseNativeAd;
        mMoPubAdRenderer = moPubAdRenderer;
        mBaseNativeAd.setNativeEventListener(new BaseNativeAd.NativeEventListener() {
            @Override
            public void onAdImpressed() {
                recordImpression(mPreparedView);
            }

            @Override
            public void onAdClicked() {
                handleClick(mPreparedView);
            }

            @Override
            public void onSetSwipe(boolean swipe) {
                if (mMoPubNativeEventListener != null) {
                    mMoPubNativeEventListener.setSwipe(swipe);
                }
            }
        });
    }

    public MoPubAdRenderer getMoPubAdRenderer() {
        return mMoPubAdRenderer;
    }

    public void setMoPubNativeEventListener(final MoPubNativeEventListener listener) {
        mMoPubNativeEventListener = listener;
    }

    public View createAdView(final Context context, final ViewGroup parent) {
        return mMoPubAdRenderer.createAdView(context, parent);
    }

    @SuppressWarnings("unchecked")
    public void renderAdView(final View view) {
        mMoPubAdRenderer.renderAdView(view, mBaseNativeAd);
    }

    public void prepare(final View view) {
        if (mIsDestroyed) {
            return;
        }
        mPreparedView = view;
        mBaseNativeAd.prepare(view);
    }

    public void clear(final View view) {
        if (mIsDestroyed) {
            return;
        }
        mBaseNativeAd.clear(view);
        if (mPreparedView == view) {
            mPreparedView = null;
        }
    }

    public void destroy() {
        if (mIsDestroyed) {
            return;
        }
        mIsDestroyed = true;
        mBaseNativeAd.destroy();
        mPreparedView = null;
    }

    /**
     * Once per ad.
     */
    void recordImpression(final View view) {
        if (mRecordedImpression || mIsDestroyed) {
            return;
        }
        mRecordedImpression = true;
        MoPubLog.v("Native ad impression (" + mAdUnitId + "), tracker: " + mImpressionTrackerUrl);
        if (mMoPubNativeEventListener != null) {
            mMoPubNativeEventListener.onImpression(view);
        }
    }

    /**
     * The tracker is logged on the first click only; the listener hears every click.
     */
    void handleClick(final View view) {
        if (mIsDestroyed) {
            return;
        }
        if (!mIsClicked) {
            mIsClicked = true;
            MoPubLog.v("Native ad click (" + mAdUnitId + "), tracker: " + mClickTrackerUrl);
        }
        if (mMoPubNativeEventListener != null) {
            mMoPubNativeEventListener.onClick(view);
        }
    }
}
