/*
 * Acts as a one-shot relay: setHandler arms it, and the next frame that arrives while the camera
 * resolution is known is sent, after which the handler is cleared. The caller must call setHandler
 * again for every further frame it wants. Frames that arrive with no handler or no resolution are
 * logged and dropped.
 */
package com.google.zxing.client.android.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Hands one preview frame to the handler set with setHandler, with the preview width and height
 * in arg1 and arg2, then forgets the handler.
 */
final class PreviewCallback implements Camera.PreviewCallback {

    private static final String TAG = PreviewCallback.class.getSimpleName();

    private final CameraConfigManager configManager;
    /**
     * Null means disarmed; the next frames are dropped until setHandler is called.
     */
    private Handler previewHandler;
    /**
     * The message code the frame is sent under.
     */
    private int previewMessage;

    PreviewCallback(CameraConfigManager configManager) {
        this.configManager = configManager;
    }

    final void setHandler(Handler previewHandler, int previewMessage) {
        this.previewHandler = previewHandler;
        this.previewMessage = previewMessage;
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        Point cameraResolution = configManager.cameraResolution;
        // The field is read once into a local, so the null check and the send use the same
        // handler.
        Handler thePreviewHandler = previewHandler;
        if (cameraResolution != null && thePreviewHandler != null) {
            // The raw frame bytes go in obj, the resolution in arg1 and arg2.
            Message message = thePreviewHandler.obtainMessage(previewMessage, cameraResolution.x,
                    cameraResolution.y, data);
            message.sendToTarget();
            // Cleared so that later frames are dropped until the caller asks again.
            previewHandler = null;
        } else {
            Log.d(TAG, "Got preview callback, but no handler or resolution available");
        }
    }
}
