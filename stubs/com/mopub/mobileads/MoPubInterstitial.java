// Stand-in for the MoPub SDK's com.mopub.mobileads.MoPubInterstitial, taking a Context as the
// project calls it. There is no ad server here: load answers with no fill, on the main thread
// after it has returned.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.logging.MoPubLog;

public class MoPubInterstitial {

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final String mAdUnitId;
    private InterstitialAdListener mInterstitialAdListener;
    private boolean mIsLoading;
    private boolean mIsDestroyed;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The context is ignored in this stub and nothing keeps it, unlike the SDK's class, which
     * holds on to its activity to load and show the ad.
     */
    public MoPubInterstitial(Context context, String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mInterstitialAdListener = listener;
    }

    public void load() {
        if (mIsDestroyed || mIsLoading) {
            return;
        }
        mIsLoading = true;
        MoPubLog.v("Interstitial ad request " + mAdUnitId + ": no fill");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mIsLoading = false;
                if (!mIsDestroyed && mInterstitialAdListener != null) {
                    mInterstitialAdListener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public void destroy() {
        mIsDestroyed = true;
        mIsLoading = false;
        mInterstitialAdListener = null;
    }
}
