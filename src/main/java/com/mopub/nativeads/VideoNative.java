/*
 * Turns a banner-view load into a native-ad custom event. loadNativeAd checks that the server
 * extras carry a non-empty placement id. It then builds a VideoNativeAd that holds the id and the
 * swipe and delay extras, and reports it as loaded at once. The real fetch starts only when code
 * hands a MoPubView to updateMediaView. That method points the view at the placement id, registers
 * the ad as its banner listener, adds AppMonet bids and loads it. From then on, banner success is
 * passed to both listeners and counted as an impression, and banner failure is mapped to a native
 * error code.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.monet.bidder.AppMonet;
import com.mopub.common.Preconditions;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class VideoNative extends CustomEventNative {
    private static final String SWIPE_ENABLED_KEY = "mode";
    private static final String PLACEMENT_ID_KEY = "placement_id";
    private static final String ENABLED_DELAY_TO_SHOW = "delay";

    @Override
    protected void loadNativeAd(Context context, CustomEventNativeListener customEventNativeListener, Map<String, Object> localExtras, Map<String, String> serverExtras, boolean isAdForHttps) {
        // With an invalid configuration no ad object is created and the listener gets a
        // configuration error.
        if (this.extrasAreValid(serverExtras)) {
            String placementId = serverExtras.get(PLACEMENT_ID_KEY);
            Object secondsToShowAd = localExtras.get(ENABLED_DELAY_TO_SHOW);
            // Swipe is on only when the "mode" extra is exactly "1"; a missing value gives false,
            // so this extra always holds a Boolean, which onBannerLoaded casts.
            boolean enableSwipe = TextUtils.equals("1", serverExtras.get(SWIPE_ENABLED_KEY));
            VideoNativeAd videoNativeAd = new VideoNativeAd(placementId, customEventNativeListener);
            videoNativeAd.addExtra(SWIPE_ENABLED_KEY, enableSwipe);
            // The delay extra is copied only when present in the local extras, so getExtra returns
            // null for it otherwise.
            if (secondsToShowAd != null) {
                videoNativeAd.addExtra(ENABLED_DELAY_TO_SHOW, secondsToShowAd);
            }

            // Success is reported before any network request; the banner content only arrives
            // after a later updateMediaView call.
            videoNativeAd.loadAd();
        } else {
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
        }

    }

    static class VideoNativeAd extends BaseNativeAd implements MoPubView.BannerAdListener {
        private final CustomEventNativeListener mCustomEventNativeListener;
        private final String unitId;
        private final Map<String, Object> mExtras;
        /**
         * Held weakly so this ad does not keep the view alive; destroy reaches the view only if it
         * has not been collected.
         */
        private WeakReference<MoPubView> mMediaView;
        private BannerAdListener mListener;

        VideoNativeAd(String unitId, CustomEventNativeListener customEventNativeListener) {
            this.mCustomEventNativeListener = customEventNativeListener;
            this.unitId = unitId;
            this.mExtras = new HashMap<>();
        }

        void loadAd() {
            mCustomEventNativeListener.onNativeAdLoaded(this);
        }

        @Override
        public void prepare(View view) {
        }

        @Override
        public void clear(View view) {

        }

        @Override
        public void destroy() {
            if (mMediaView != null) {
                MoPubView moPubView = mMediaView.get();
                if (moPubView != null) {
                    moPubView.destroy();
                }
            }
        }

        /**
         * The listener is stored before loadAd so that onBannerLoaded can reach it; a null view is
         * ignored and leaves earlier state as it was.
         */
        public void updateMediaView(MoPubView moPubView, BannerAdListener listener) {
            if (moPubView != null) {
                mListener = listener;
                moPubView.setAdUnitId(unitId);
                moPubView.setBannerAdListener(this);
                AppMonet.addBids(moPubView);
                // Replaces any earlier reference, so destroy only affects the most recently
                // supplied view.
                mMediaView = new WeakReference<>(moPubView);
                moPubView.loadAd();
            }
        }

        @Override
        public void onBannerLoaded(MoPubView moPubView) {
            if (mListener != null)
                mListener.onAdLoaded();
            if (mCustomEventNativeListener != null)
                mCustomEventNativeListener.onNativeAdContentLoaded();
            // Every onBannerLoaded call counts an impression, so each reload of the same view
            // counts again.
            notifyAdImpressed();
            // Passes the Boolean stored by loadNativeAd.
            setSwipe((Boolean) mExtras.get(SWIPE_ENABLED_KEY));
        }

        @Override
        public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
            // NO_FILL, NETWORK_NO_FILL and WARMUP all become NETWORK_NO_FILL, and any code not
            // listed becomes UNSPECIFIED. Unlike the success path, the BannerAdListener passed to
            // updateMediaView is not told.
            switch (moPubErrorCode) {
                case ADAPTER_CONFIGURATION_ERROR:
                    mCustomEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
                    break;
                case NO_FILL:
                case NETWORK_NO_FILL:
                case WARMUP:
                    mCustomEventNativeListener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL);
                    break;
                case SERVER_ERROR:
                    mCustomEventNativeListener.onNativeAdFailed(NativeErrorCode.SERVER_ERROR_RESPONSE_CODE);
                    break;
                case NETWORK_TIMEOUT:
                    mCustomEventNativeListener.onNativeAdFailed(NativeErrorCode.NETWORK_TIMEOUT);
                    break;
                case NETWORK_INVALID_STATE:
                    mCustomEventNativeListener.onNativeAdFailed(NativeErrorCode.NETWORK_INVALID_STATE);
                    break;
                case NO_CONNECTION:
                    mCustomEventNativeListener.onNativeAdFailed(NativeErrorCode.CONNECTION_ERROR);
                    break;
                default:
                    mCustomEventNativeListener.onNativeAdFailed(NativeErrorCode.UNSPECIFIED);
            }
        }

        @Override
        public void onBannerClicked(MoPubView moPubView) {
            notifyAdClicked();
        }

        @Override
        public void onBannerExpanded(MoPubView moPubView) {

        }

        @Override
        public void onBannerCollapsed(MoPubView moPubView) {

        }

        public final void addExtra(String key, Object value) {
            // The NoThrow check returns false for a null key instead of throwing, so the put is
            // skipped.
            if (Preconditions.NoThrow.checkNotNull(key, "addExtra key is not allowed to be null")) {
                mExtras.put(key, value);
            }
        }

        public final Object getExtra(String key) {
            if (!Preconditions.NoThrow.checkNotNull(key, "getExtra key is not allowed to be null")) {
                return null;

            } else {
                return mExtras.get(key);
            }
        }

    }

    private boolean extrasAreValid(Map<String, String> serverExtras) {
        String id = serverExtras.get(PLACEMENT_ID_KEY);
        // An empty string is rejected just like a missing id.
        return id != null && id.length() > 0;
    }

    /**
     * Given to updateMediaView by the code that supplies the view; only success is reported
     * through it.
     */
    public interface BannerAdListener {
        void onAdLoaded();
    }


}
