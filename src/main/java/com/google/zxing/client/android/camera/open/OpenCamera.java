package com.google.zxing.client.android.camera.open;

import android.hardware.Camera;

/**
 * Holds a camera opened by {@link OpenCameraInterface}.
 */
public final class OpenCamera {

    public final Camera camera;

    public OpenCamera(Camera camera) {
        this.camera = camera;
    }
}
