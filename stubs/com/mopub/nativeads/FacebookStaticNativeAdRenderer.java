// Stand-in for com.mopub.nativeads.FacebookStaticNativeAdRenderer, the Facebook Audience Network static adapter's renderer (a part of the customised build).
// The mediated network is not part of the stand-in SDK, so no ad of its kind ever loads: the
// renderer does what the static renderer does.
package com.mopub.nativeads;

public class FacebookStaticNativeAdRenderer extends MoPubStaticNativeAdRenderer {

    public FacebookStaticNativeAdRenderer(final ViewBinder viewBinder) {
        super(viewBinder);
    }
}
