/*
 * Implements the renderer contract for house ads. createAdView inflates the bound layout, and
 * renderAdView fills that layout's text and image views from one LocalStaticNativeAd. supports
 * lets the caller choose this renderer only for ads of that class. The ViewBinder given to the
 * constructor is the only state, and every call reads its ids.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.image.loader.ImageLoader;
import com.mopub.common.Preconditions;

/**
 * Renders a house ad (LocalNativeAd) into the views named by the ViewBinder. Ids left at 0 and
 * views missing from the layout are skipped; images are loaded from their URLs.
 */
public class LocalAdRender implements MoPubAdRenderer<LocalNativeAd.LocalStaticNativeAd> {

    private final ViewBinder mViewBinder;

    public LocalAdRender(final ViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    @Override
    public View createAdView(Context context, ViewGroup parent) {
        // Passing false for attachToRoot means the parent only supplies layout params, so the
        // caller must add the returned view itself.
        return LayoutInflater.from(context).inflate(mViewBinder.layoutId, parent, false);
    }

    @Override
    public void renderAdView(View view, LocalNativeAd.LocalStaticNativeAd ad) {
        setText(view, mViewBinder.titleId, ad.getTitle());
        setText(view, mViewBinder.textId, ad.getText());
        setText(view, mViewBinder.callToActionId, ad.getCallToAction());
        loadImage(view, mViewBinder.mainImageId, ad.getMainImageUrl());
        loadImage(view, mViewBinder.iconImageId, ad.getIconImageUrl());
    }

    @Override
    public boolean supports(BaseNativeAd nativeAd) {
        Preconditions.checkNotNull(nativeAd);
        return nativeAd instanceof LocalNativeAd.LocalStaticNativeAd;
    }

    private static void setText(View view, int id, String text) {
        // An id of 0 skips the lookup. A view that is missing or is not a TextView, or an empty
        // text, leaves the view untouched, so it keeps whatever text it already showed.
        View textView = id != 0 ? view.findViewById(id) : null;
        if (textView instanceof TextView && !TextUtils.isEmpty(text)) {
            ((TextView) textView).setText(text);
        }
    }

    private static void loadImage(View view, int id, String url) {
        // The same rules as setText: a zero id, a view that is not an ImageView or an empty URL
        // means no load is started.
        View imageView = id != 0 ? view.findViewById(id) : null;
        if (imageView instanceof ImageView && !TextUtils.isEmpty(url)) {
            ImageLoader.fromContext(view.getContext()).load(url).into((ImageView) imageView);
        }
    }
}
