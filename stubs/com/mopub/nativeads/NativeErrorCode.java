// Stand-in for the MoPub SDK's com.mopub.nativeads.NativeErrorCode (the codes the project uses).
package com.mopub.nativeads;

public enum NativeErrorCode {
    INVALID_REQUEST_URL("Invalid request url."),
    NATIVE_ADAPTER_CONFIGURATION_ERROR("The native ad adapter is not configured correctly."),
    NETWORK_NO_FILL("No ad available."),
    SERVER_ERROR_RESPONSE_CODE("The ad server answered with an error code."),
    NETWORK_TIMEOUT("The ad request timed out."),
    NETWORK_INVALID_STATE("The ad network is in an invalid state."),
    CONNECTION_ERROR("No connection to the ad server."),
    UNSPECIFIED("Unspecified error.");

    private final String message;

    NativeErrorCode(String message) {
        this.message = message;
    }

    @Override
    public final String toString() {
        // Several of these messages are worded differently from the ones MoPub's enum returns.
        return message;
    }
}
