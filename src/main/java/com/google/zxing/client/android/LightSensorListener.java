package com.google.zxing.client.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.google.zxing.client.android.camera.CameraManager;

/**
 * Nothing happens until cameraManager is set, because the constructor leaves it null.
 */
final class LightSensorListener implements SensorEventListener {
  final Context context;
  Sensor lightSensor;
  CameraManager cameraManager;

  LightSensorListener(Context context) {
    this.context = context;
  }

  @Override
  public final void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  @Override
  public final void onSensorChanged(SensorEvent event) {
    float value = event.values[0];
    // Readings strictly between 45 and 450 leave the torch unchanged. The gap stops values near
    // one threshold from toggling it back and forth.
    if (this.cameraManager != null) {
      // low readings switch the torch on, high readings switch it off
      if (value <= 45) {
        this.cameraManager.setTorch(true);
      } else if (value >= 450) {
        this.cameraManager.setTorch(false);
      }
    }
  }
}
