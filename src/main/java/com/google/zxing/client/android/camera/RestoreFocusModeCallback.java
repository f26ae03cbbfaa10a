/*
 * Auto-focus callback that, once focusing ends, puts the camera back into the focus mode given at
 * construction. When a CaptureHandler was supplied, it also posts R.id.auto_focus with the success
 * flag 1500 ms later. It sends a message on every completion it receives.
 */
package com.google.zxing.client.android.camera;

import android.hardware.Camera;
import android.os.Message;

import com.google.zxing.client.android.CaptureHandler;
import com.google.zxing.client.android.R;

public final class RestoreFocusModeCallback implements Camera.AutoFocusCallback{
  final CameraManager cameraManager;
  final String focusMode;
  final CaptureHandler handler;
  
  public RestoreFocusModeCallback(CameraManager cameraManager, String focusMode, CaptureHandler handler)
    {
      this.cameraManager = cameraManager;
      this.focusMode = focusMode;
      this.handler = handler;
    }

  @Override
  public void onAutoFocus(boolean success, Camera camera) {
	  Camera.Parameters parameters = camera.getParameters();
      parameters.setFocusMode(focusMode);
      camera.setParameters(parameters);
      if(handler != null) {
          Message message = handler.obtainMessage(R.id.auto_focus, Boolean.valueOf(success));
          handler.sendMessageDelayed(message, 1500L);
        }
	  
  }
  

    
}
