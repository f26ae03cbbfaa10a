/*
 * Moves the floating window to a fixed spot near the bottom centre: x centres a 50 dp wide box on
 * the screen, y sits 154 dp above the bottom edge, and the new layout is pushed through
 * FloatWindowView.updateWindow.
 */
package com.google.zxing.client.android.floatwindow;

import com.google.zxing.client.android.DisplayUtils;

final class CenterWindowTask implements Runnable {

  final FloatWindowView floatWindow;

  CenterWindowTask(FloatWindowView floatWindow) {
    this.floatWindow = floatWindow;
  }

  @Override
  public final void run() {
    floatWindow.windowParams.x = (DisplayUtils.getScreenWidth(floatWindow.context) - DisplayUtils.dpToPx(floatWindow.context, 50.0f)) / 2;
    floatWindow.windowParams.y = DisplayUtils.getScreenHeight(floatWindow.context) - DisplayUtils.dpToPx(floatWindow.context, 154.0f);
    floatWindow.updateWindow(floatWindow.manager.floatWindow, floatWindow.windowParams);
  }
}
