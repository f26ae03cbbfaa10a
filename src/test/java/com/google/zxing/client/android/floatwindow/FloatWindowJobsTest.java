/*
 * Tests the floating bubble end to end, starting from the switch on the fourth page of the main
 * screen. Before each test the singletons and the saved screen-capture grant are cleared and that
 * page is opened. Each test then drives the switch, synthetic touches and the paused main looper's
 * clock. It checks the overlay windows held by the window manager shadow, the stored preference,
 * the bubble's position and alpha, the menu's visibility and dim amount, and the intents started
 * by menu items. Helpers map screen points into the bubble's own coordinates and run posted tasks
 * up to a given delay.
 */
package com.google.zxing.client.android.floatwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.R;
import com.google.zxing.client.android.ScreenRecordPermissionPromptActivity;
import com.google.zxing.client.android.camera.CameraManager;
import com.obmeren.common.ad.AdConstants;
import com.obmeren.common.ad.AdManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import qr.code.barcode.reader.scanner.StartApp;

/** The floating window, from the settings page's switch (the screen is 320 x 470 px at density 1). */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowJobsTest {
  /**
   * The application context, used for the window manager, the default preferences and the queue of
   * started activities.
   */
  private Application app;
  private Activity activity;
  /**
   * The switch in the floating-window row; clicking it turns the bubble on or off.
   */
  private SwitchCompat floatSwitch;

  @Before
  public void openSettingsPage() throws Exception {
    // Each test is a new process: no windows, no screen-capture grant yet.
    ReflectionHelpers.setStaticField(FloatManager.class, "instance", null);
    // CameraManager keeps its screen-capture result code and projection in static state, so the
    // screenshot item starts with no grant.
    ReflectionHelpers.setStaticField(CameraManager.class, "instance", null);
    ReflectionHelpers.setStaticField(CameraManager.class, "resultCode", 0);
    // The holder object stays in place, and only the projection inside it is set to null.
    ReflectionHelpers.setField(ReflectionHelpers.getStaticField(CameraManager.class, "projectionHolder"), "projection", null);
    activity = StartApp.launch();
    app = RuntimeEnvironment.getApplication();
    // Drains the activities started during launch, so later getNextStartedActivity calls see only
    // what the test itself starts.
    while (shadowOf(app).getNextStartedActivity() != null) { }
    ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(3, false);
    // Runs the tasks posted by the page change before the switch is looked up.
    idle(0);
    // The lookup goes through the floating-window row, so it takes that row's setting_switch.
    floatSwitch = (SwitchCompat) activity.findViewById(R.id.the_floating_window).findViewById(R.id.setting_switch);
  }

  /**
   * Advances the paused main looper by ms and runs every task due by then; 0 runs only what is
   * already due.
   */
  private static void idle(long ms) {
    ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
  }

  /**
   * Collects the classes of views whose window type is an application overlay, in the order the
   * shadow returns them. Tests can then check both which windows exist and their order.
   */
  private List<Class<?>> overlays() {
    WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    List<Class<?>> classes = new ArrayList<>();
    for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
      if (v.getLayoutParams() instanceof WindowManager.LayoutParams
          && ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
        classes.add(v.getClass());
      }
    }
    return classes;
  }

  /**
   * Reads the stored switch choice, which is false when nothing has been stored.
   */
  private boolean storedOn() {
    return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preferences_float_window", false);
  }

  /**
   * Overlay permission is granted before the click, so the switch adds the windows instead of
   * showing the permission dialog. Returns the bubble that FloatManager now holds.
   */
  private FloatWindowView switchOn() {
    ShadowSettings.setCanDrawOverlays(true);
    floatSwitch.performClick();
    idle(0);
    return (FloatWindowView) FloatManager.getInstance(app).floatWindow;
  }

  /** A finger at screen point (rawX, rawY), given to the bubble in its own window's coordinates. */
  private static void touch(FloatWindowView bubble, int action, float rawX, float rawY) {
    long t = SystemClock.uptimeMillis();
    int statusBar = com.google.zxing.client.android.DisplayUtils.getStatusBarHeight(bubble.getContext());
    // The raw y includes the status bar height, and the local location is then moved back by the
    // window origin plus that same height. With the window at x 295, for example, a finger at rawX
    // 300 reaches the bubble at local x 5.
    MotionEvent e = MotionEvent.obtain(t, t, action, rawX, rawY + statusBar, 0);
    e.offsetLocation(-bubble.windowParams.x, -bubble.windowParams.y - statusBar);
    bubble.dispatchTouchEvent(e);
    e.recycle();
  }

  private static void tap(FloatWindowView bubble) {
    // 10 px inside the window's top-left corner lies within the 50 px icon. Down and up use the
    // same point, so the pair reads as a tap rather than a drag.
    int x = bubble.windowParams.x + 10;
    int y = bubble.windowParams.y + 10;
    touch(bubble, MotionEvent.ACTION_DOWN, x, y);
    touch(bubble, MotionEvent.ACTION_UP, x, y);
    // Runs the tasks posted by the tap before the caller checks the result.
    idle(0);
  }

  @Test
  public void switchShowsTheThreeWindowsWithPermissionAndAsksForItWithout() {
    // Without overlay permission the click opens a dialog and adds no window, and the switch stays
    // unchecked.
    ShadowSettings.setCanDrawOverlays(false);
    floatSwitch.performClick();
    idle(0);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertFalse(floatSwitch.isChecked());
    assertTrue(storedOn());  // the choice is stored before the permission check
    assertEquals(0, overlays().size());
    // Confirming closes the dialog and opens the overlay-permission settings screen for this
    // package.
    dialog.findViewById(R.id.tv_confirm).performClick();
    assertFalse(dialog.isShowing());
    Intent permission = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.getAction());
    assertEquals("package:" + app.getPackageName(), permission.getDataString());

    // After permission is granted, a second click adds the hide target, the menu and the bubble,
    // in that order.
    FloatWindowView bubble = switchOn();
    assertTrue(floatSwitch.isChecked());
    assertTrue(storedOn());
    assertEquals(Arrays.asList(HideView.class, FloatMenuView.class, FloatWindowView.class), overlays());
    // The hide target starts hidden and appears only while the bubble is dragged.
    assertEquals(View.GONE, FloatManager.getInstance(app).getHideView().getVisibility());

    // Off while the menu is open: no window is left, nor added back by the bubble's pending tasks.
    idle(3000);
    // The tap opens the menu, so the switch is turned off while the menu is showing.
    tap(bubble);
    floatSwitch.performClick();
    idle(0);
    assertFalse(floatSwitch.isChecked());
    assertFalse(storedOn());
    assertEquals(0, overlays().size());
    // Ten seconds outlasts the 3 s tuck and 2 s fade seen below, and none of the tasks still
    // pending may add a window back.
    idle(10000);
    assertEquals(0, overlays().size());
  }

  @Test
  public void bubbleTucksFadesSnapsToAnEdgeAndIsRemovedOnTheHideTarget() {
    FloatWindowView bubble = switchOn();
    FloatManager manager = FloatManager.getInstance(app);
    ImageView icon = (ImageView) bubble.findViewById(R.id.iv_main);
    WindowManager.LayoutParams iconWindow = (WindowManager.LayoutParams) bubble.getLayoutParams();
    WindowManager.LayoutParams menuWindow = (WindowManager.LayoutParams) manager.getMenuView().getLayoutParams();
    // 270 is the 320 px screen width minus the 50 px icon, so the bubble starts flush with the
    // right edge.
    assertEquals(270, iconWindow.x);
    assertEquals(0.4f, menuWindow.dimAmount, 0f);  // the menu opens once at start-up
    // After 3 s the bubble tucks, the start-up menu hides and its dim is cleared.
    idle(3000);
    assertEquals(295, iconWindow.x);  // half of the 50 px icon off the right edge
    assertEquals(View.GONE, manager.getMenuView().getVisibility());
    assertEquals(0f, menuWindow.dimAmount, 0f);
    assertEquals(255, icon.getImageAlpha());
    // Two more seconds fade the icon to about half alpha, from 255 to 128.
    idle(2000);
    assertEquals(128, icon.getImageAlpha());

    // Drag to the left half: the hide target shows, the release snaps the icon to the left edge.
    touch(bubble, MotionEvent.ACTION_DOWN, 300, 260);
    // A touch brings back full alpha at once.
    assertEquals(255, icon.getImageAlpha());
    // The window keeps the finger's offset from the down event. A down at x 300 on a window at 295
    // leaves 5 px, so a finger at x 100 puts the window at 95. In the same way, y 260 on a window
    // at 235 gives 200 - 25 = 175.
    touch(bubble, MotionEvent.ACTION_MOVE, 100, 200);
    assertEquals(95, iconWindow.x);
    assertEquals(175, iconWindow.y);
    assertEquals(View.VISIBLE, manager.getHideView().getVisibility());
    // The release lands in the left half, so x snaps to 0 and y stays at 175.
    touch(bubble, MotionEvent.ACTION_UP, 100, 200);
    assertEquals(0, iconWindow.x);
    assertEquals(175, iconWindow.y);
    assertEquals(View.GONE, manager.getHideView().getVisibility());

    // Onto the target: pulled to its centre; out again: it follows the finger and stays on release.
    touch(bubble, MotionEvent.ACTION_DOWN, 10, 200);
    // Following the finger would give (150, 330). After the 500 ms pull the window sits at (135,
    // 316) instead, the hide target's spot.
    touch(bubble, MotionEvent.ACTION_MOVE, 160, 355);
    idle(500);
    assertEquals(135, iconWindow.x);
    assertEquals(316, iconWindow.y);
    // The first move takes the bubble off the target. On the second the window follows the finger
    // again with its 10 px offset, so 100 - 10 = 90.
    touch(bubble, MotionEvent.ACTION_MOVE, 110, 125);
    touch(bubble, MotionEvent.ACTION_MOVE, 100, 125);
    assertEquals(90, iconWindow.x);
    // Released away from the target, all three windows remain and the bubble snaps back to the
    // left edge.
    touch(bubble, MotionEvent.ACTION_UP, 100, 125);
    assertEquals(3, overlays().size());
    assertEquals(0, iconWindow.x);

    // Dropped on the target: the three windows go, and the settings page reads off again.
    touch(bubble, MotionEvent.ACTION_DOWN, 10, 110);
    touch(bubble, MotionEvent.ACTION_MOVE, 160, 340);
    touch(bubble, MotionEvent.ACTION_UP, 160, 340);
    assertEquals(0, overlays().size());
    assertFalse(storedOn());
    // Pausing and resuming the activity makes the settings page show the stored choice, now off.
    InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
    InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    idle(0);
    assertFalse(floatSwitch.isChecked());
  }

  @Test
  public void tapTogglesTheMenuWhoseItemsOpenTheirPages() throws Exception {
    FloatWindowView bubble = switchOn();
    FloatManager manager = FloatManager.getInstance(app);
    idle(3000);  // the start-up menu closes with the tuck
    // expanded is the menu layout's own open flag, checked together with the menu window's
    // visibility and dim.
    PathMenuLayout items = manager.getMenuView().menuLayout;
    WindowManager.LayoutParams menuWindow = (WindowManager.LayoutParams) manager.getMenuView().getLayoutParams();
    // Each tap toggles the menu. Opening shows the window dimmed at 0.4. Closing hides it and
    // clears the dim, which is checked after a 1 s wait.
    tap(bubble);
    assertTrue(items.expanded);
    assertEquals(View.VISIBLE, manager.getMenuView().getVisibility());
    assertEquals(0.4f, menuWindow.dimAmount, 0f);
    tap(bubble);
    idle(1000);
    assertFalse(items.expanded);
    assertEquals(View.GONE, manager.getMenuView().getVisibility());
    assertEquals(0f, menuWindow.dimAmount, 0f);
    tap(bubble);
    touch(bubble, MotionEvent.ACTION_OUTSIDE, 10, 10);  // a touch elsewhere closes it too
    assertFalse(items.expanded);
    assertEquals(0f, menuWindow.dimAmount, 0f);
    tap(bubble);
    assertEquals(3, items.getChildCount());  // ads hidden: no Play services here

    // Settings page; a second item 100 ms later is ignored, 300 ms later it is taken.
    items.getChildAt(1).performClick();
    idle(100);
    items.getChildAt(2).performClick();
    idle(500);
    // The settings item starts the main screen with the need_to_setting_page extra, and the click
    // that came 100 ms later started nothing more.
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(CaptureActivity.class.getName(), settings.getComponent().getClassName());
    assertTrue(settings.getBooleanExtra("need_to_setting_page", false));
    assertNull(shadowOf(app).getNextStartedActivity());
    Thread.sleep(300);  // the gap is measured on the wall clock
    items.getChildAt(2).performClick();
    idle(500);
    Intent scan = shadowOf(app).getNextStartedActivity();
    assertTrue(scan.getBooleanExtra("need_to_scan_page", false));
    // These starts go through the application context, where starting an activity needs
    // FLAG_ACTIVITY_NEW_TASK.
    assertTrue((scan.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    // The main screen is single-task: the open one (on its settings page) gets each intent.
    ViewPager pages = (ViewPager) activity.findViewById(R.id.view_pager);
    // Delivering the scan intent moves the pager to page 0, and the settings intent moves it back
    // to page 3.
    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, scan);
    assertEquals(0, pages.getCurrentItem());
    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, settings);
    assertEquals(3, pages.getCurrentItem());
    // Empties the queue so the next check sees only what the screenshot item starts.
    while (shadowOf(app).getNextStartedActivity() != null) { }

    // Screenshot: the toast, and the screen-capture flow asks for its permission first.
    Thread.sleep(300);
    items.getChildAt(0).performClick();
    idle(500);
    assertEquals(app.getString(R.string.toast_is_screenshot), ShadowToast.getTextOfLatestToast());
    assertEquals(ScreenRecordPermissionPromptActivity.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    // With ads, a fourth item opens the floating ad screen, which asks for its native ad.
    floatSwitch.performClick();
    PackageInfo gms = new PackageInfo();
    gms.packageName = "com.google.android.gms";
    shadowOf(app.getPackageManager()).installPackage(gms);
    bubble = switchOn();
    // The menu layout is fetched again after switching on, then checked for the fourth item.
    items = FloatManager.getInstance(app).getMenuView().menuLayout;
    assertEquals(4, items.getChildCount());
    Thread.sleep(300);
    items.getChildAt(3).performClick();
    Intent ad = shadowOf(app).getNextStartedActivity();
    assertEquals(FloatAdActivity.class.getName(), ad.getComponent().getClassName());
    // setup() runs the ad screen's lifecycle. createAd must return the very object that AdManager
    // holds as the listener for that placement's native ad.
    FloatAdActivity adScreen = Robolectric.buildActivity(FloatAdActivity.class, ad).setup().get();
    AdConstants.AdPlacement slot = AdConstants.AdPlacement.ENUM_FLOAT_NATIVE;
    assertSame(adScreen.createAd(slot), AdManager.getInstance().nativeAds.get(slot.placementId).listener);
  }
}
