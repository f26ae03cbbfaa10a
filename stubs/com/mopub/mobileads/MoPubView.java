// Stand-in for the MoPub SDK's com.mopub.mobileads.MoPubView (a banner ad view). There is no ad
// server here: loadAd answers with no fill, on the main thread after it has returned, and the view
// stays empty.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.mopub.common.logging.MoPubLog;

public class MoPubView extends FrameLayout {

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private String mAdUnitId;
    private BannerAdListener mBannerAdListener;
    private boolean mIsDestroyed;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mBannerAdListener = listener;
    }

    public void loadAd() {
        if (mIsDestroyed) {
            return;
        }
        MoPubLog.v("Banner ad request " + mAdUnitId + ": no fill");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mIsDestroyed && mBannerAdListener != null) {
                    mBannerAdListener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public void destroy() {
        mIsDestroyed = true;
        mBannerAdListener = null;
        removeAllViews();
    }
}
