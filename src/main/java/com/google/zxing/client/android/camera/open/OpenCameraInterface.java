package com.google.zxing.client.android.camera.open;

import android.hardware.Camera;
import android.util.Log;

/**
 * Opens a camera by id. An id of -1 asks for the first back-facing camera, or camera 0 when there
 * is none.
 */
public final class OpenCameraInterface {

    private static final String TAG = OpenCameraInterface.class.getName();

    private OpenCameraInterface() {
    }

    /**
     * Returns null when there is no camera or it cannot be opened.
     */
    public static OpenCamera open(int cameraId) {
        int numCameras = Camera.getNumberOfCameras();
        if (numCameras == 0) {
            Log.w(TAG, "No cameras!");
            return null;
        }

        if (cameraId < 0) {
            cameraId = 0;
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int index = 0; index < numCameras; index++) {
                Camera.getCameraInfo(index, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = index;
                    break;
                }
            }
        }

        if (cameraId >= numCameras) {
            Log.w(TAG, "Requested camera does not exist: " + cameraId);
            return null;
        }

        try {
            Camera camera = Camera.open(cameraId);
            return camera == null ? null : new OpenCamera(camera);
        } catch (RuntimeException e) {
            Log.w(TAG, "Camera " + cameraId + " could not be opened", e);
            return null;
        }
    }
}
