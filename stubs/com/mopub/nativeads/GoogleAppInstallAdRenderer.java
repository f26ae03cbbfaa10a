// Stand-in for com.mopub.nativeads.GoogleAppInstallAdRenderer, the AdMob app-install adapter's renderer (a mediation part of the customised build).
// The mediated network is not part of the stand-in SDK, so no ad of its kind ever loads: the
// renderer does what the static renderer does.
package com.mopub.nativeads;

public class GoogleAppInstallAdRenderer extends MoPubStaticNativeAdRenderer {

    public GoogleAppInstallAdRenderer(final ViewBinder viewBinder) {
        super(viewBinder);
    }
}
