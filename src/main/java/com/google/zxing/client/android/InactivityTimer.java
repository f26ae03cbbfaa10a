package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Finishes the activity after five minutes with no scan while the scanner runs, so the camera and
 * the screen are not kept on for nothing. onActivity restarts the count.
 */
final class InactivityTimer {

  private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

  private final Activity activity;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable finishTask = new Runnable() {
    @Override
    public void run() {
      activity.finish();
    }
  };
  private boolean running;

  InactivityTimer(Activity activity) {
    this.activity = activity;
  }

  synchronized void onActivity() {
    handler.removeCallbacks(finishTask);
    if (running) {
      handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
    }
  }

  synchronized void onResume() {
    running = true;
    onActivity();
  }

  synchronized void onPause() {
    running = false;
    handler.removeCallbacks(finishTask);
  }

  void shutdown() {
    onPause();
  }
}
