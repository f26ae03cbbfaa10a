// Stand-in for the MoPub SDK's com.mopub.nativeads.MoPubStaticNativeAdRenderer (the renderer of
// MoPub's own static native ads). The stand-in SDK serves no ads of its own, so the renderer
// inflates the ViewBinder's layout and supports nothing.
package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MoPubStaticNativeAdRenderer implements MoPubAdRenderer<BaseNativeAd> {
    private final ViewBinder mViewBinder;

    public MoPubStaticNativeAdRenderer(final ViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    @Override
    public View createAdView(final Context context, final ViewGroup parent) {
        return LayoutInflater.from(context).inflate(mViewBinder.layoutId, parent, false);
    }

    @Override
    public void renderAdView(final View view, final BaseNativeAd ad) {
    }

    @Override
    public boolean supports(final BaseNativeAd nativeAd) {
        return false;
    }
}
