// Stand-in for the MoPub SDK's com.mopub.mobileads.MoPubErrorCode (the codes the project uses).
package com.mopub.mobileads;

public enum MoPubErrorCode {
    ADAPTER_CONFIGURATION_ERROR("The ad adapter is not configured correctly."),
    NO_FILL("No ad available."),
    NETWORK_NO_FILL("The ad network had no ad."),
    WARMUP("The ad unit is warming up."),
    SERVER_ERROR("The ad server answered with an error."),
    NETWORK_TIMEOUT("The ad request timed out."),
    NETWORK_INVALID_STATE("The ad network is in an invalid state."),
    NO_CONNECTION("No connection to the ad server.");

    private final String message;

    MoPubErrorCode(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
