/*
 * Renders VideoNative.VideoNativeAd items into a MoPubView placed inside the binder's layout.
 * createAdView inflates the layout without attaching it. renderAdView gets or creates a holder for
 * the view: the first time, it empties the view and puts a new MoPubView in it. It then asks the
 * ad to load into that MoPubView and shows the root view on load, unless the ad's "delay" extra
 * equals "1". Holders sit in a WeakHashMap keyed by view, so a reused view keeps its MoPubView and
 * the entry lapses once the view is collected.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.common.Preconditions;
import com.mopub.mobileads.MoPubView;

import java.util.WeakHashMap;

public class VideoAdRenderer implements MoPubAdRenderer<VideoNative.VideoNativeAd> {

    private final ViewBinder mViewBinder;
    public static final java.lang.String TAG = "VideoAdRenderer";

    public VideoAdRenderer(final ViewBinder viewBinder) {
        mViewBinder = viewBinder;
        // Weak keys let an entry go once its view is no longer referenced elsewhere.
        mViewHolderMap = new WeakHashMap<View, VideoNativeViewHolder>();
    }

    @Override
    public View createAdView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(mViewBinder.layoutId, parent, false);
    }


    final WeakHashMap<View, VideoNativeViewHolder> mViewHolderMap;

    private static final String ENABLED_DELAY_TO_SHOW = "delay";

    @Override
    public void renderAdView(final View view, final VideoNative.VideoNativeAd ad) {
        final VideoNativeViewHolder videoNativeViewHolder = createViewHolder(view);
        ad.updateMediaView(videoNativeViewHolder.getMediaView(), new VideoNative.BannerAdListener() {
            @Override
            public void onAdLoaded() {
                Object delayToShow = ad.getExtra(ENABLED_DELAY_TO_SHOW);
                // String.valueOf makes both the Integer 1 and the String "1" match; a missing
                // extra or any other value lets the view show.
                boolean goneAd = delayToShow != null && TextUtils.equals("1", String.valueOf(delayToShow));
                if (!goneAd) {
                    // When the delay extra is set, the visibility is left as it was; this renderer
                    // never hides the view.
                    setViewVisibility(videoNativeViewHolder, View.VISIBLE);
                }
            }
        });
    }

    @Override
    public boolean supports(BaseNativeAd nativeAd) {
        // A null ad fails the precondition check instead of returning false.
        Preconditions.checkNotNull(nativeAd);
        return nativeAd instanceof VideoNative.VideoNativeAd;
    }

    static class VideoNativeViewHolder {
        private final View mRootView;
        private final MoPubView mMediaView;

        private VideoNativeViewHolder(final View mainView, final MoPubView mediaView) {
            mRootView = mainView;
            mMediaView = mediaView;
        }

        static VideoNativeViewHolder fromViewBinder(final View view, final ViewBinder viewBinder) {
            final MoPubView mediaView = new MoPubView(view.getContext());

            // The cast requires the inflated root to be a ViewGroup, or a ClassCastException is
            // thrown.
            final ViewGroup viewGroup = (ViewGroup) view;
            // Color.alpha(0) yields 0, which as a color is fully transparent.
            viewGroup.setBackgroundColor(Color.alpha(0));
            // Every child of the inflated layout is removed, so only the MoPubView remains.
            viewGroup.removeAllViews();
            viewGroup.addView(mediaView, 0);


            return new VideoNativeViewHolder(view, mediaView);
        }

        public View getMainView() {
            return mRootView;
        }

        public MoPubView getMediaView() {
            return mMediaView;
        }

    }

    private VideoNativeViewHolder createViewHolder(final View convertView) {
        VideoNativeViewHolder videoNativeViewHolder = mViewHolderMap.get(convertView);
        if (videoNativeViewHolder == null) {
            // The wrap-content layout params are applied only when the view is first seen, not
            // each time it is reused.
            convertView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            videoNativeViewHolder = VideoNativeViewHolder.fromViewBinder(convertView, mViewBinder);
            mViewHolderMap.put(convertView, videoNativeViewHolder);
        }

        return videoNativeViewHolder;
    }


    private static void setViewVisibility(final VideoNativeViewHolder videoNativeViewHolder, final int visibility) {
        if (videoNativeViewHolder.getMainView() != null) {
            videoNativeViewHolder.getMainView().setVisibility(visibility);
        }
    }
}
