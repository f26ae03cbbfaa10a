package com.google.zxing.client.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Runs on the decode thread. A decode message carries one preview frame (width in arg1, height in
 * arg2); quit stops the thread.
 */
final class DecodeHandler extends Handler {

  private static final String TAG = DecodeHandler.class.getSimpleName();

  private final CaptureFragment fragment;
  private final MultiFormatReader multiFormatReader;
  private final boolean invertScan;
  private boolean running = true;

  DecodeHandler(CaptureFragment fragment, Map<DecodeHintType, Object> hints, boolean invertScan) {
    multiFormatReader = new MultiFormatReader();
    multiFormatReader.setHints(hints);
    this.fragment = fragment;
    this.invertScan = invertScan;
  }

  @Override
  public void handleMessage(Message message) {
    if (!running) {
      return;
    }
    if (message.what == R.id.decode) {
      decode((byte[]) message.obj, message.arg1, message.arg2);
    } else if (message.what == R.id.quit) {
      running = false;
      Looper.myLooper().quit();
    }
  }

  /**
   * Decodes the whole frame, and its inverse as well when inverted scanning is on. The frame's
   * image goes with a success.
   */
  private void decode(byte[] data, int width, int height) {
    long start = System.currentTimeMillis();
    PlanarYUVLuminanceSource source = CameraManager.buildLuminanceSource(data, width, height);
    Result rawResult = decode(source);
    if (rawResult == null && invertScan) {
      rawResult = decode(source.invert());
    }

    Handler handler = fragment.captureHandler;
    if (rawResult != null) {
      Log.d(TAG, "Found barcode in " + (System.currentTimeMillis() - start) + " ms");
      if (handler != null) {
        Message message = Message.obtain(handler, R.id.decode_succeeded, rawResult);
        Bundle bundle = new Bundle();
        bundleThumbnail(source, bundle);
        message.setData(bundle);
        message.sendToTarget();
      }
    } else {
      if (handler != null) {
        Message message = Message.obtain(handler, R.id.decode_failed);
        message.sendToTarget();
      }
    }
  }

  private Result decode(LuminanceSource source) {
    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
    try {
      return multiFormatReader.decodeWithState(bitmap);
    } catch (ReaderException re) {
      return null;
    } finally {
      multiFormatReader.reset();
    }
  }

  private static void bundleThumbnail(PlanarYUVLuminanceSource source, Bundle bundle) {
    int[] pixels = source.renderThumbnail();
    int width = source.getThumbnailWidth();
    int height = source.getThumbnailHeight();
    Bitmap bitmap = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
    bundle.putByteArray("barcode_bitmap", out.toByteArray());
    bundle.putFloat("barcode_scaled_factor", (float) width / source.getWidth());
  }
}
