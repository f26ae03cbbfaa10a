package com.google.zxing.client.android.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.google.zxing.client.android.DisplayUtils;

/**
 * Owns the three overlay windows of the floating icon: the icon itself, its radial menu and the
 * hide target shown while the icon is dragged.
 */
public final class FloatManager {
  private static FloatManager instance;

  private final Context context;
  private final WindowManager windowManager;
  private HideView hideView;
  private FloatMenuView menuView;
  private WindowManager.LayoutParams windowParams;
  private WindowManager.LayoutParams menuParams;
  private WindowManager.LayoutParams hideParams;

  /**
   * The icon window while it is shown, null otherwise.
   */
  View floatWindow;

  private FloatManager(Context context) {
    this.context = context.getApplicationContext();
    windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
  }

  public static synchronized FloatManager getInstance(Context context) {
    if (instance == null) {
      instance = new FloatManager(context);
    }
    return instance;
  }

  public static boolean hasOverlayPermission(Activity activity) {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.canDrawOverlays(activity);
    }
    return true;
  }

  public final WindowManager getWindowManager() {
    return windowManager;
  }

  public final HideView getHideView() {
    return hideView;
  }

  public final FloatMenuView getMenuView() {
    return menuView;
  }

  /**
   * 0 is the icon window, 1 the menu window and 2 the hide target window.
   */
  public final WindowManager.LayoutParams getLayoutParams(int kind) {
    switch (kind) {
      case 1:
        if (menuParams == null) {
          // The menu dims what lies behind it while it is open (dimAmount is set by the icon).
          menuParams = createParams(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
              | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
              | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
              | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
          menuParams.dimAmount = 0.0f;
        }
        return menuParams;
      case 2:
        if (hideParams == null) {
          hideParams = createParams(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
              | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
          hideParams.x = (DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(context, 56.0f)) / 2;
          hideParams.y = DisplayUtils.getScreenHeight(context) - DisplayUtils.dpToPx(context, 156.0f);
        }
        return hideParams;
      default:
        if (windowParams == null) {
          // Outside touches are reported so that a tap elsewhere closes the menu.
          windowParams = createParams(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
              | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
              | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
              | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        return windowParams;
    }
  }

  private static WindowManager.LayoutParams createParams(int flags) {
    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    if (Build.VERSION.SDK_INT >= 26) {
      params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    } else {
      params.type = WindowManager.LayoutParams.TYPE_PHONE;
    }
    params.format = PixelFormat.RGBA_8888;
    params.flags = flags;
    params.gravity = Gravity.LEFT | Gravity.TOP;
    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    return params;
  }

  public final boolean isShowing() {
    return floatWindow != null;
  }

  /**
   * Adds the hide target and the menu first: the icon looks both up when it is built, and its
   * start-up runnable only runs once the menu is attached.
   */
  public final void showFloatWindow(Context context) {
    if (floatWindow != null) {
      return;
    }
    hideView = new HideView(context);
    hideView.setVisibility(View.GONE);
    windowManager.addView(hideView, getLayoutParams(2));

    menuView = new FloatMenuView(context);
    menuView.setVisibility(View.GONE);
    windowManager.addView(menuView, getLayoutParams(1));

    FloatWindowView view = new FloatWindowView(context);
    WindowManager.LayoutParams params = getLayoutParams(0);
    params.x = DisplayUtils.getScreenWidth(context) - view.viewWidth;
    params.y = DisplayUtils.getScreenHeight(context) / 2;
    view.setWindowParams(params);
    floatWindow = view;
    windowManager.addView(view, params);
  }

  public final void hideFloatWindow() {
    // The icon's pending tuck would add the menu window back.
    if (floatWindow != null) {
      ((FloatWindowView) floatWindow).handler.removeCallbacksAndMessages(null);
    }
    removeWindow(floatWindow);
    floatWindow = null;
    removeWindow(menuView);
    menuView = null;
    removeWindow(hideView);
    hideView = null;
  }

  /**
   * The icon was dropped on the hide target: the windows go and the setting is turned off.
   */
  final void onTrashDrop() {
    hideFloatWindow();
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putBoolean("preferences_float_window", false).apply();
  }

  private void removeWindow(View view) {
    if (view == null) {
      return;
    }
    try {
      windowManager.removeView(view);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
