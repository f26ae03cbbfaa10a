// Stand-in for the MoPub SDK's com.mopub.nativeads.RequestParameters (targeting for a native ad
// request; the project always passes null).
package com.mopub.nativeads;

public final class RequestParameters {

    private RequestParameters() {
    }
}
