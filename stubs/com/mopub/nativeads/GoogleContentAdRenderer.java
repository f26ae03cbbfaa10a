// Stand-in for com.mopub.nativeads.GoogleContentAdRenderer, the AdMob content-ad adapter's renderer (a mediation part of the customised build).
// The mediated network is not part of the stand-in SDK, so no ad of its kind ever loads: the
// renderer does what the static renderer does.
package com.mopub.nativeads;

public class GoogleContentAdRenderer extends MoPubStaticNativeAdRenderer {

    public GoogleContentAdRenderer(final ViewBinder viewBinder) {
        super(viewBinder);
    }
}
