// Stand-in for com.mopub.nativeads.FacebookAdRenderer, the Facebook Audience Network adapter's renderer.
// The mediated network is not part of the stand-in SDK, so no ad of its kind ever loads: the
// renderer inflates the layout and supports nothing.
package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FacebookAdRenderer implements MoPubAdRenderer<BaseNativeAd> {
    private final ViewBinder mViewBinder;

    public FacebookAdRenderer(final ViewBinder viewBinder) {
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
