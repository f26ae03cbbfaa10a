// Stand-in for com.net.http.async.BinaryResponseHandler (the callback of an HTTP request of an
// async HTTP client library). HttpRequestClient calls it on the main thread.
package com.net.http.async;

public abstract class BinaryResponseHandler {

    /**
     * The server answered with a 2xx status; the body may be empty.
     */
    public abstract void onSuccess(byte[] binaryData);

    /**
     * No connection, a timeout, or a status other than 2xx.
     */
    public abstract void onFailure();
}
