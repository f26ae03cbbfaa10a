package com.google.zxing.client.android;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The thread that decodes the preview frames. Its handler answers each frame with decode_succeeded
 * or decode_failed to the fragment's capture handler.
 */
final class DecodeThread extends Thread {

  private final CaptureFragment fragment;
  private final Map<DecodeHintType, Object> hints;
  private final boolean invertScan;
  private Handler handler;
  private final CountDownLatch handlerInitLatch;

  DecodeThread(CaptureFragment fragment, ResultPointCallback resultPointCallback) {
    this.fragment = fragment;
    handlerInitLatch = new CountDownLatch(1);

    hints = new EnumMap<>(DecodeHintType.class);
    hints.put(DecodeHintType.POSSIBLE_FORMATS, DecodeFormatManager.allFormats());
    hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
    invertScan = prefs.getBoolean("preferences_invert_scan", false);
  }

  /**
   * Waits until the thread has made its handler, so it can be called right after start().
   */
  Handler getHandler() {
    try {
      handlerInitLatch.await();
    } catch (InterruptedException ie) {
      // continue
    }
    return handler;
  }

  @Override
  public void run() {
    Looper.prepare();
    handler = new DecodeHandler(fragment, hints, invertScan);
    handlerInitLatch.countDown();
    Looper.loop();
  }
}
