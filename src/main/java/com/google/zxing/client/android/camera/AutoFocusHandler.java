package com.google.zxing.client.android.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

/**
 * Passes one autofocus result to a handler as a message that carries the success flag.
 */
final class AutoFocusHandler implements Camera.AutoFocusCallback {
    private static final String TAG = AutoFocusHandler.class.getSimpleName();

    private Handler handler;
    private int message;

    /**
     * @param newHandler The handler to send a message to.
     * @param newMessage The what field of the message to send.
     */
    final void setHandler(Handler newHandler, int newMessage) {
        handler = newHandler;
        message = newMessage;
    }

    @Override
    public final void onAutoFocus(boolean success, Camera camera) {
        if (handler != null) {
            Message message = handler.obtainMessage(this.message, Boolean.valueOf(success));
            handler.sendMessageDelayed(message, 1500L);
            // Clearing the handler means each setHandler call yields at most one message; later
            // callbacks are dropped until a handler is set again.
            handler = null;
        }
    }
}
