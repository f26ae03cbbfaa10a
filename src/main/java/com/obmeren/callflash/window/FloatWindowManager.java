/*
 * Keeps one process-wide holder for the call overlay: the WindowManager, the CallScreenView and a
 * flag saying whether the window counts as shown. The instance is created lazily with
 * double-checked locking. Its public fields are shared state that callers set before showing the
 * overlay. dismiss is the single removal path, and the dismissed flag makes repeated calls
 * harmless apart from a log line.
 */
package com.obmeren.callflash.window;

import android.util.Log;
import android.view.View;
import android.view.WindowManager;

public class FloatWindowManager {
  /**
   * volatile lets the unlocked first check in getInstance safely see an instance fully built by
   * another thread.
   */
  private static volatile FloatWindowManager instance = null;

  public static FloatWindowManager getInstance() {
    if (instance == null) {// 如果未创建实例
      synchronized (FloatWindowManager.class) {
        if (instance == null) {
          instance = new FloatWindowManager();
        }
      }
    }
    return instance;
  }

  /**
   * Starts true, so a dismiss before any show only logs an error.
   */
  public              boolean                     dismissed           = true;
  public              WindowManager               windowManager       = null;
  private             WindowManager.LayoutParams  layoutParams        = null;
  private             WindowManager.LayoutParams  secondLayoutParams  = null;

  public              CallScreenView  callView;

  /**
   * Removes the call screen window if it has been added.
   */
  public final void dismiss() {
    if (dismissed) {
      Log.e("FloatWindowManager", "window can not be dismiss cause it has not been added");
    } else {
      // The flag is set before removal, so even if removeView throws, later dismiss calls just
      // log.
      dismissed = true;
      // removeView is attempted only for a non-null, visible view, and any exception from it is
      // swallowed.
      boolean viewShown = callView != null && callView.getVisibility() == View.VISIBLE;
      if (viewShown) {
        try {
          windowManager.removeView(callView);
        } catch (Exception ignore) {
        }
      }
    }
  }
}
