// Stand-in for the MoPub SDK's com.mopub.nativeads.MoPubVideoNativeAdRenderer (video native ads).
// The stand-in SDK serves no video ads, so the renderer inflates the layout and supports nothing.
package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MoPubVideoNativeAdRenderer implements MoPubAdRenderer<BaseNativeAd> {
    private final MediaViewBinder mMediaViewBinder;

    public MoPubVideoNativeAdRenderer(final MediaViewBinder mediaViewBinder) {
        mMediaViewBinder = mediaViewBinder;
    }

    @Override
    public View createAdView(final Context context, final ViewGroup parent) {
        return LayoutInflater.from(context).inflate(mMediaViewBinder.layoutId, parent, false);
    }

    @Override
    public void renderAdView(final View view, final BaseNativeAd ad) {
    }

    @Override
    public boolean supports(final BaseNativeAd nativeAd) {
        return false;
    }
}
