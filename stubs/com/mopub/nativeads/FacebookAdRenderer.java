// Stand-in for com.mopub.nativeads.FacebookAdRenderer, the Facebook Audience Network adapter's renderer.
// The mediated network is not part of the stand-in SDK, so no ad of its kind ever loads: the
// renderer does what the static renderer does.
package com.mopub.nativeads;

public class FacebookAdRenderer extends MoPubStaticNativeAdRenderer {

    public FacebookAdRenderer(final ViewBinder viewBinder) {
        super(viewBinder);
    }
}
