/*
 * Draggable floating icon in its own WindowManager window, driving a fan menu and a trash target
 * that it reads from the FloatManager singleton. Touches write windowParams directly; on release
 * the icon's top-left is mapped to a 3×3 grid code in position (1–3 top row, 4 and 6 the left and
 * right edges, 7–9 bottom row), snapToEdge pins it to that edge and updateMenuPosition anchors the
 * menu window beside it. After a quiet period hideRunnable pushes the icon 25 dp past its edge and
 * closes the menu, then fadeRunnable halves its opacity; every touch-down cancels both. Dropping
 * onto the hide view hands off to manager.onTrashDrop.
 */
package com.google.zxing.client.android.floatwindow;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.zxing.client.android.R;
import com.google.zxing.client.android.DisplayUtils;
import com.obmeren.intent.MainlandDetector;

public final class FloatWindowView extends FrameLayout {
  /**
   * Auto-hide step, posted 3 s after construction and re-posted by snapToEdge: it pushes the icon
   * 25 dp past the edge it is snapped to, so only part of it stays on screen. Corner codes 1, 3, 7
   * and 9 move only y, so a corner icon tucks into the top or bottom edge. Code 5 has no branch
   * and leaves the icon where it is.
   */
  protected Runnable hideRunnable = new Runnable() {
    @Override
    public final void run() {
      if (FloatWindowView.this.position == 1) {
        FloatWindowView.this.windowParams.y = DisplayUtils.dpToPx(FloatWindowView.this.context, -25.0f);
      } else if (FloatWindowView.this.position == 4) {
        FloatWindowView.this.windowParams.x = DisplayUtils.dpToPx(FloatWindowView.this.context, -25.0f);
      } else if (FloatWindowView.this.position == 7) {
        FloatWindowView.this.windowParams.y = FloatWindowView.this.screenHeight - FloatWindowView.this.icon.getHeight() + DisplayUtils.dpToPx(FloatWindowView.this.context, 25.0f);
      } else if (FloatWindowView.this.position == 3) {
        FloatWindowView.this.windowParams.y = DisplayUtils.dpToPx(FloatWindowView.this.context, -25.0f);
      } else if (FloatWindowView.this.position == 6) {
        FloatWindowView.this.windowParams.x = FloatWindowView.this.screenWidth - FloatWindowView.this.icon.getWidth() + DisplayUtils.dpToPx(FloatWindowView.this.context, 25.0f);
      } else if (FloatWindowView.this.position == 9) {
        FloatWindowView.this.windowParams.y = FloatWindowView.this.screenHeight - FloatWindowView.this.icon.getHeight() + DisplayUtils.dpToPx(FloatWindowView.this.context, 25.0f);
      } else if (FloatWindowView.this.position == 2) {
        FloatWindowView.this.windowParams.y = DisplayUtils.dpToPx(FloatWindowView.this.context, -25.0f);
      } else if (FloatWindowView.this.position == 8) {
        FloatWindowView.this.windowParams.y = FloatWindowView.this.screenHeight - FloatWindowView.this.icon.getHeight() + DisplayUtils.dpToPx(FloatWindowView.this.context, 25.0f);
      }

      // The dim is cleared here because the menu is about to be closed and updateMenuPosition,
      // which normally sets dimAmount, is not called on this path.
      if (FloatWindowView.this.menuShown) {
        FloatWindowView.this.menuParams.dimAmount = 0;
        FloatWindowView.this.updateWindow(FloatWindowView.this.menuView, FloatWindowView.this.menuParams);
      }


      FloatWindowView.this.updateWindow(FloatWindowView.this.manager.floatWindow, FloatWindowView.this.windowParams);
      FloatWindowView.this.positionUpdated = true;
      // Fades the icon 2 s after it has tucked away; an ACTION_DOWN cancels this and restores full
      // opacity.
      FloatWindowView.this.handler.postDelayed(FloatWindowView.this.fadeRunnable, 2000);
      if (FloatWindowView.this.menuShown) {
        FloatWindowView.this.menuShown = false;
        FloatWindowView.this.menuView.toggleMenu(FloatWindowView.this.position);
      }

    }
  };
  /**
   * Half-transparent idle look; setImageAlpha exists from API 16, and older versions fall back to
   * ImageView.setAlpha.
   */
  protected Runnable fadeRunnable = new Runnable() {
    @Override
    public final void run() {
      if (Build.VERSION.SDK_INT >= 16) {
        FloatWindowView.this.icon.setImageAlpha(128);
      } else {
        FloatWindowView.this.icon.setAlpha(128);
      }
    }
  };
  Context context;
  FloatManager manager;
  private static boolean firstRun = true;
  private SharedPreferences preferences;
  private WindowManager windowManager;
  private HideView hideView;
  private FloatMenuView menuView;
  private WindowManager.LayoutParams hideParams;
  private WindowManager.LayoutParams menuParams;
  /**
   * Layout of the icon window, supplied through setWindowParams; every move, snap and hide writes
   * x/y here and then calls updateWindow.
   */
  WindowManager.LayoutParams windowParams;
  private MenuListener menuListener;
  private ImageView icon;
  /**
   * Declared size of the ll_main layout, used as the icon's extent in the trash hit test.
   */
  public int viewWidth;
  public int viewHeight;
  private int screenWidth;
  private int screenHeight;
  /**
   * Top-left corner of the trash target in window coordinates, recomputed on rotation.
   */
  private int trashLeft;
  private int trashTop;
  Handler handler = new FloatHandler();
  private float touchDownX;
  private float touchDownY;
  private float touchRawX;
  private float touchRawY;
  private boolean hasMoved = false;
  /**
   * True while the fan menu is open; every toggleMenu call in this class is paired with a change
   * of this flag, and the hide, outside-touch and release paths read it to decide whether to close
   * the menu.
   */
  private boolean menuShown;
  /**
   * Cleared while the icon is held over the trash target so that moves stop dragging the window;
   * reset on every touch-down.
   */
  private boolean dragEnabled = true;
  private boolean portrait = true;
  /**
   * Grid code of the icon's edge; starts at 6, the right edge.
   */
  private int position = 6;
  private boolean positionUpdated = false;


  /**
   * Gets the shared windows and layout params from FloatManager, reads the screen size,
   * precomputes the trash target and schedules the first auto-hide. windowParams is not set here:
   * until setWindowParams is called, updateWindow skips the icon window.
   */
  public FloatWindowView(Context context) {
    super(context);
    this.context = context;
    preferences = context.getSharedPreferences("float_window", Context.MODE_PRIVATE);
    manager = FloatManager.getInstance(this.context);
    windowManager = manager.getWindowManager();
    hideView = manager.getHideView();
    menuView = manager.getMenuView();
    menuParams = manager.getLayoutParams(1);
    LayoutInflater.from(this.context).inflate(R.layout.float_view_main, this);
    View mainLayout = findViewById(R.id.ll_main);

    // Taken from the inflated LayoutParams rather than the measured size, since nothing has been
    // laid out yet.
    viewWidth = mainLayout.getLayoutParams().width;
    viewHeight = mainLayout.getLayoutParams().height;


    icon = (ImageView) findViewById(R.id.iv_main);
    icon.setVisibility(View.VISIBLE);
    resetIconAlpha();


    screenWidth = DisplayUtils.getScreenWidth(context);
    screenHeight = DisplayUtils.getScreenHeight(context);

    hideParams = manager.getLayoutParams(2);
    trashLeft = (screenWidth - DisplayUtils.dpToPx(context, 56.0f)) / 2;
    trashTop = screenHeight - DisplayUtils.dpToPx(context, 156.0f);

    handler.postDelayed(hideRunnable, 3000);

    // Posted so that it runs later on the UI thread, by which time menuListener, assigned after
    // this call, is non-null. The menu opens once at startup, anchored to the default right-edge
    // position.
    menuView.post(new Runnable() {
      @Override
      public final void run() {
        FloatMenuView menu = menuView;
        // The MENU_ICONS set is chosen when shouldHideAds returns true, the MENU_ICONS_WITH_AD set
        // otherwise.
        if (MainlandDetector.shouldHideAds(menu.context)) {
          menu.setMenuIcons(FloatMenuView.MENU_ICONS);
        } else {
          menu.setMenuIcons(FloatMenuView.MENU_ICONS_WITH_AD);
        }
        menuView.setFloatMenuItemListener(menuListener);
        menuView.setMenuVisibility(View.VISIBLE);
        menuView.setVisibility(View.VISIBLE);
        menuView.toggleMenu(position);
        menuShown = true;
        updateWindow(manager.floatWindow, windowParams);
        updateMenuPosition();
      }
    });
    menuListener = new MenuListener();
  }

  public final void setWindowParams(WindowManager.LayoutParams params) {
    windowParams = params;
  }

  /**
   * Consumes every event. y is lowered by the status bar height, so rawY − touchDownY lines up
   * with windowParams.y.
   */
  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    touchRawX = event.getRawX();
    touchRawY = event.getRawY() - DisplayUtils.getStatusBarHeight(context);

    switch (event.getAction()) {
      default:
        break;
      case MotionEvent.ACTION_DOWN:
        handler.removeCallbacks(hideRunnable);
        handler.removeCallbacks(fadeRunnable);
        hasMoved = false;
        dragEnabled = true;
        touchDownX = event.getX();
        touchDownY = event.getY();
        resetIconAlpha();
        break;
      case MotionEvent.ACTION_MOVE:
        // Movement is measured in the view's own coordinates against the down point; more than 20
        // px on either axis marks the gesture as a drag and closes an open menu.
        if (touchDownY - event.getY() > 20 || touchDownY - event.getY() < -20 || touchDownX - event.getX() > 20 || touchDownX - event.getX() < -20) {
          hasMoved = true;
          if (menuShown) {
            menuShown = false;
            menuView.toggleMenu(position);
          }
          if (dragEnabled) {
            // Subtracting the view-local grab point keeps the same spot of the icon under the
            // finger. Example: grab at (30, 40) with raw (500, 900) puts the window at (470, 860),
            // then it is clamped so the whole icon stays on screen.
            windowParams.x = (int) (touchRawX - touchDownX);
            windowParams.y = (int) (touchRawY - touchDownY);
            if (windowParams.x >= screenWidth - icon.getWidth()) {
              windowParams.x = screenWidth - icon.getWidth();
            } else if (windowParams.x < 0) {
              windowParams.x = 0;
            }
            if (windowParams.y > screenHeight - icon.getHeight()) {
              windowParams.y = screenHeight - icon.getHeight();
            } else if (windowParams.y < 0) {
              windowParams.y = 0;
            }

            updateWindow(manager.floatWindow, windowParams);
          }
          //悬浮窗隐藏
          if (manager.getHideView().getVisibility() == GONE) {
            manager.getHideView().setVisibility(VISIBLE);
          }
          int hideWidth = hideView.getWidth();
          int hideHeight = hideView.getHeight();
          // While the icon is held on the target it no longer follows the finger, so the finger
          // tells when it leaves.
          int x = dragEnabled ? windowParams.x : (int) (touchRawX - touchDownX);
          int y = dragEnabled ? windowParams.y : (int) (touchRawY - touchDownY);
          int width = viewWidth;
          int height = viewHeight;
          // Box-overlap test between the icon (viewWidth × viewHeight at x, y) and the hide view
          // at (trashLeft, trashTop). Example with a 100 px icon, a 150 px target and trashLeft
          // 465: any x strictly between 365 and 615 passes horizontally.
          if (trashLeft - width < x && x < trashLeft + hideWidth && trashTop - height < y && y < trashTop + hideHeight) {
            inTrashArea = true;
            manager.getHideView().updateIcon(true);
            // Only the first entry vibrates (500 ms wait, 100 ms buzz, no repeat) and schedules
            // CenterWindowTask; later moves inside the target find dragEnabled already false.
            if (dragEnabled) {
              dragEnabled = false;
              ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]{500, 100}, -1);
              handler.postDelayed(new CenterWindowTask(this), 500);
            }
          } else {
            // Leaving the target restores dragging at once, so the next move puts the icon back
            // under the finger.
            dragEnabled = true;
            inTrashArea = false;
            manager.getHideView().updateIcon(false);
          }
        }
        break;
      // A release on the trash target goes to the manager and skips all repositioning; otherwise
      // the icon's top-left is mapped to a grid code.
      case MotionEvent.ACTION_UP:
        hideView.setVisibility(GONE);

        if (inTrashArea) {
          manager.onTrashDrop();
        } else {
          int x = windowParams.x;
          int y = windowParams.y;
          //悬浮窗位置
          //竖屏
          if (portrait) {
            // Portrait bands: top below 1/7 of the height, bottom above 4/5, and the middle goes
            // to edge 4 or 6. Within a band, the outer thirds of the width become corners. Example
            // at 1080×1920: a release at (700, 100) is in the right half with y < 274 and x < 720,
            // so it gets 2, the top edge.
            if (x <= screenWidth / 2) {
              if (y < screenHeight / 7) {
                if (x < screenWidth / 3) {
                  position = 1;
                } else {
                  position = 2;
                }
              } else if (y >= screenHeight / 7 && y <= screenHeight * 4 / 5) {
                position = 4;
              } else {
                if (x < screenWidth / 3) {
                  position = 7;
                } else {
                  position = 8;
                }
              }
            } else {
              if (y < screenHeight / 7) {
                if (x < screenWidth * 2 / 3) {
                  position = 2;
                } else {
                  position = 3;
                }
              } else if (y >= screenHeight / 7 && y <= screenHeight * 4 / 5) {
                position = 6;
              } else {
                if (x < screenWidth * 2 / 3) {
                  position = 8;
                } else {
                  position = 9;
                }
              }
            }
          } else {//横屏
            // Landscape uses other bands: top below 1/5, bottom above 5/7, and corners within 1/7
            // of the left side or beyond 5/6 of the width.
            if (x <= screenWidth / 2) {
              if (y < screenHeight / 5) {
                if (x < screenWidth / 7) {
                  position = 1;
                } else {
                  position = 2;
                }
              } else if (y >= screenHeight / 5 && y <= screenHeight * 5 / 7) {
                position = 4;
              } else {
                if (x < screenWidth / 7) {
                  position = 7;
                } else {
                  position = 8;
                }
              }
            } else {
              if (y < screenHeight / 5) {
                if (x < screenWidth * 5 / 6) {
                  position = 2;
                } else {
                  position = 3;
                }
              } else if (y >= screenHeight / 5 && y <= screenHeight * 5 / 7) {
                position = 6;
              } else {
                if (x < screenWidth * 5 / 6) {
                  position = 8;
                } else {
                  position = 9;
                }
              }
            }
          }


          // A release far from the down point only clears the stored point; otherwise the tap
          // closes an open menu, or opens it if no drag happened during the gesture.
          if (touchDownY - event.getY() > 20 || touchDownY - event.getY() < -20 || touchDownX - event.getX() > 20 || touchDownX - event.getX() < -20) {
            touchDownY = touchDownX = 0;
          } else if (menuShown) {
            menuShown = false;
            menuView.toggleMenu(position);
          } else if (!hasMoved) {
            menuView.setMenuVisibility(View.VISIBLE);
            menuView.setVisibility(View.VISIBLE);
            menuView.toggleMenu(position);
            menuShown = true;
          }

          // The snap comes first so that the menu is anchored to the icon's final edge position.
          snapToEdge();
          updateMenuPosition();
        }
        positionUpdated = false;
        break;
      // Touches outside this window, when reported, close an open menu and remove the dim it
      // added.
      case MotionEvent.ACTION_OUTSIDE:
        if (menuShown) {
          menuShown = false;
          menuView.toggleMenu(position);
          menuParams.dimAmount = 0.0f;
          updateWindow(menuView, menuParams);
        }
        break;
    }
    return true;
  }


  /**
   * Set during a drag while the icon overlaps the trash target, and read on release.
   */
  private boolean inTrashArea = false;

  public final int getPosition() {
    return position;
  }

  /**
   * Updates a window that has already been added; if the update throws, as WindowManager does for
   * a view it does not hold, the view is added and then updated. Does nothing if either argument
   * is null.
   */
  final void updateWindow(View view, WindowManager.LayoutParams params) {
    if (view == null || params == null) {
      return;
    }
    try {
      windowManager.updateViewLayout(view, params);
    } catch (Exception e) {
      windowManager.addView(view, params);
      windowManager.updateViewLayout(view, params);
    }
  }

  /**
   * Places the menu window beside the icon for the current grid code and gives the menu the arc of
   * angles to spread over. Example for 9: the menu's bottom-right corner meets the icon's, and the
   * arc is 180°–270°.
   */
  private void updateMenuPosition() {
    switch (position) {
      default:
        break;
      case 9:
        menuParams.x = windowParams.x - menuView.getWidth() + icon.getWidth();
        menuParams.y = windowParams.y - menuView.getHeight() + icon.getHeight();
        menuView.setAngleRange(180.0f, 270.0f, position);
        break;
      case 8:
        menuParams.x = windowParams.x + icon.getWidth() / 2 - menuView.getWidth() / 2;
        menuParams.y = windowParams.y - menuView.getHeight() + icon.getHeight();
        menuView.setAngleRange(180.0f, 360.0f, position);
        break;
      case 7:
        menuParams.x = windowParams.x;
        menuParams.y = windowParams.y - menuView.getHeight() + icon.getHeight();
        menuView.setAngleRange(270.0f, 360.0f, position);
        break;
      case 6:
        // Before the menu has been laid out its width is 0, so a fixed offset from the screen's
        // right edge is used instead.
        if (menuView.getWidth() == 0) {
          menuParams.x = screenWidth - 385;
        } else {
          menuParams.x = windowParams.x - menuView.getWidth() + icon.getWidth();
        }

        menuParams.y = windowParams.y + icon.getHeight() / 2 - menuView.getHeight() / 2;
        menuView.setAngleRange(90.0f, 270.0f, position);
        break;
      case 4:
        menuParams.x = windowParams.x + DisplayUtils.dpToPx(context, 5.0f);
        menuParams.y = windowParams.y + icon.getHeight() / 2 - menuView.getHeight() / 2;
        menuView.setAngleRange(270.0f, 450.0f, position);
        break;
      case 3:
        menuParams.x = windowParams.x - menuView.getWidth() + icon.getWidth();
        menuParams.y = windowParams.y;
        menuView.setAngleRange(90.0f, 180.0f, position);
        break;
      case 2:
        menuParams.x = windowParams.x + icon.getWidth() / 2 - menuView.getWidth() / 2;
        menuParams.y = windowParams.y;
        menuView.setAngleRange(0.0f, 180.0f, position);
        break;
      case 1:
        menuParams.x = windowParams.x;
        menuParams.y = windowParams.y;
        menuView.setAngleRange(0.0f, 90.0f, position);
        break;
      // Code 5 is never assigned in this class; it only sets a full circle and leaves the menu
      // window where it was.
      case 5:
        menuView.setAngleRange(0.0f, 360.0f, position);
    }

    // The screen is dimmed only while the menu is open.
    if (menuShown) {
      menuParams.dimAmount = 0.4f;
    } else {
      menuParams.dimAmount = 0.0f;
    }
    updateWindow(menuView, menuParams);
  }

  /**
   * Pins the icon flush to the edge for its grid code (corners move only y), then restarts the
   * auto-hide: any pending hide is removed first so that only one is queued, and it fires after 5
   * s with the menu open or 3 s without.
   */
  private void snapToEdge() {
    if (manager.floatWindow != null) {
      switch (position) {
        case 1:
          windowParams.y = 0;
          break;
        case 2:
          windowParams.y = 0;
          break;
        case 3:
          windowParams.y = 0;
          break;
        case 4:
          windowParams.x = 0;
          break;
        case 6:
          windowParams.x = screenWidth - icon.getWidth();
          break;
        case 7:
          windowParams.y = screenHeight - icon.getHeight();
          break;
        case 8:
          windowParams.y = screenHeight - icon.getHeight();
          break;
        case 9:
          windowParams.y = screenHeight - icon.getHeight();
      }

      updateWindow(manager.floatWindow, windowParams);
      if (manager.floatWindow != null && handler != null) {
        handler.removeCallbacks(hideRunnable);
        if (menuShown) {
          handler.postDelayed(hideRunnable, 5000);
        } else {
          handler.postDelayed(hideRunnable, 3000);
        }

      }
    }
  }

  /**
   * Full opacity, undoing fadeRunnable, with the same API 16 split.
   */
  private void resetIconAlpha() {
    if (Build.VERSION.SDK_INT >= 16) {
      icon.setImageAlpha(255);
    } else {
      icon.setAlpha(255);
    }
  }

  /**
   * Only menu item 3 acts here, opening FloatAdActivity; FLAG_ACTIVITY_NEW_TASK is required
   * because the context need not be an Activity.
   */
  private final class MenuListener implements FloatMenuView.FloatMenuItemListener {
    @Override
    public final void onItemClick(int position) {

      if(position == 3) {
        Intent promoIntent = new Intent(context , FloatAdActivity.class);
        promoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(promoIntent);
      }
    }
  }

  /**
   * Sets the flag only and does not toggle the menu view, so callers must pass the menu's actual
   * state.
   */
  public final void setAddedMenu(boolean showMenu) {
    menuShown = showMenu;
  }

  /**
   * Adds nothing to Handler; it serves as the queue, on the thread that built this view, for the
   * hide, fade and centring runnables.
   */
  private final class FloatHandler extends Handler {
    public FloatHandler() {
    }

    @Override
    public final void handleMessage(Message message) {
      super.handleMessage(message);

    }
  }

  /**
   * On rotation, refreshes the screen size and trash target, then resets the icon to the right
   * edge at three quarters of the height less the navigation bar, re-anchors the menu and moves
   * the hide view. Orientations other than portrait and landscape keep the old sizes but still
   * reset the position. Any exception is printed and swallowed.
   */
  @Override
  protected final void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (newConfig != null) {
      try {


        switch (newConfig.orientation) {
          default:
            break;
          case Configuration.ORIENTATION_LANDSCAPE:
            portrait = false;
            screenWidth = DisplayUtils.getScreenWidth(context);
            screenHeight = DisplayUtils.getScreenHeight(context);
            trashLeft = (screenWidth - DisplayUtils.dpToPx(context, 56.0f)) / 2;
            trashTop = screenHeight - DisplayUtils.dpToPx(context, 156.0f);
            break;
          case Configuration.ORIENTATION_PORTRAIT:
            portrait = true;
            screenWidth = DisplayUtils.getScreenWidth(context);
            screenHeight = DisplayUtils.getScreenHeight(context);
            trashLeft = (screenWidth - DisplayUtils.dpToPx(context, 56.0f)) / 2;
            trashTop = screenHeight - DisplayUtils.dpToPx(context, 156.0f);
        }

        position = 6;
        windowParams.y = screenHeight * 3 / 4 - DisplayUtils.getNavigationBarHeight(context);
        snapToEdge();
        updateMenuPosition();
        hideParams.x = (screenWidth - DisplayUtils.dpToPx(context, 56.0f)) / 2;
        hideParams.y = screenHeight - DisplayUtils.dpToPx(context, 120.0f);
        updateWindow(hideView, hideParams);
      } catch (Exception e){
        e.printStackTrace();
      }
    }
  }
}
