/*
 * Robolectric tests that launch the app through StartApp, open a shadowed camera, and push
 * hand-drawn NV21 frames into the preview callback the app registered, checking decoding, beep and
 * vibration, history, statistics, camera controls and the result screen's actions. The @Before
 * method resets the camera list, the CameraManager singleton and the FileProvider cache, so no
 * test sees an earlier one's camera or file roots. start() launches the app, finds the
 * CaptureFragment and fires surfaceChanged so the camera opens; feed() hands over one frame and
 * polls until the scanner answers. After a result, backToScanning() flips pages so the camera is
 * reopened, and camera() sets the shadow parameters again on the new camera.
 */
package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.client.android.history.HistoryItem;
import com.google.zxing.common.BitMatrix;
import java.io.File;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import qr.code.barcode.reader.scanner.StartApp;

/** The live scanner, its controls and the result screen, each run from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanJobsTest {

  /**
   * The Robolectric application, used for shadows of started activities, permissions, preferences
   * and system services.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Set by start() or by the refused-camera test; every helper that reads the main screen needs
   * one of them to have run first.
   */
  private CaptureActivity activity;
  /**
   * The scan page, found among the activity's fragments; its cameraManager, captureHandler and
   * beepManager are read directly by the tests.
   */
  private CaptureFragment page;

  @Before
  public void device() {
    // The device: one back camera (its flash off when opened). The camera singleton of an
    // earlier run is forgotten.
    ShadowCamera.clearCameraInfo();
    // Orientation 90 is the sensor angle the shadow reports for this back camera; the front-camera
    // test replaces this info with its own.
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    info.orientation = 90;
    ShadowCamera.addCameraInfo(0, info);
    // Without this, the next start() would find the camera singleton of the previous test.
    ReflectionHelpers.setStaticField(CameraManager.class, "instance", null);
    // FileProvider keeps the roots of an earlier run's data directory.
    ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    // Granted up front so start() opens the camera; the refused-camera test denies it again.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
  }

  /**
   * commit() writes synchronously, so the value is stored before the next step reads it. Any value
   * that is not a Boolean is cast to String, so other types fail with a ClassCastException.
   */
  private void pref(String key, Object value) {
    if (value instanceof Boolean) {
      PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
    } else {
      PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
    }
  }

  /** Starts the app and lets the device make the preview surface, which opens the camera. */
  private Camera start() throws Exception {
    // Launching also starts the splash and guide screens; the loop below drains those queued
    // intents so later checks see only new ones.
    activity = (CaptureActivity) StartApp.launch();
    while (shadowOf(app).getNextStartedActivity() != null) { }
    for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
      if (f instanceof CaptureFragment) page = (CaptureFragment) f;
    }
    // Surface callbacks are what open the camera, and the fake holder only sends them when asked;
    // 640×480 is the surface size passed to surfaceChanged.
    SurfaceView preview = page.getView().findViewById(R.id.preview_view);
    shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
    // Runs the main-thread messages the surface callback posted, so the camera is open when
    // camera() reads cameraHolder.
    idle();
    return camera();
  }

  /**
   * The shadow camera reports no flash, focus-area or zoom support by default, so these are set
   * each time a camera is opened; max-zoom 30 is what the zoom test expects as the seek bar's
   * maximum.
   */
  private Camera camera() {
    Camera camera = page.cameraManager.cameraHolder.camera;
    Camera.Parameters p = camera.getParameters();
    shadowOf(p).setSupportedFlashModes("off", "torch");
    p.setFlashMode("off");
    shadowOf(p).setMaxNumFocusAreas(1);
    p.set("zoom-supported", "true");
    p.set("max-zoom", 30);
    return camera;
  }

  /**
   * Runs every message now due on the main looper without moving the clock.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A grey-scale NV21 frame of the preview size with the code drawn in its middle. */
  private byte[] frame(String contents, BarcodeFormat format, boolean inverted) throws Exception {
    // NV21 holds a full-size luma plane followed by a half-size chroma plane, hence width × height
    // × 3 / 2 bytes.
    Camera.Size size = page.cameraManager.cameraHolder.camera.getParameters().getPreviewSize();
    byte[] data = new byte[size.width * size.height * 3 / 2];
    // 128 is neutral chroma, so only the luma plane set next carries the picture.
    java.util.Arrays.fill(data, (byte) 128);
    // The luma plane is filled white for a normal frame or black for an inverted one, and modules
    // are then drawn in the opposite shade.
    java.util.Arrays.fill(data, 0, size.width * size.height, (byte) (inverted ? 0 : 255));
    if (contents != null) {
      // QR codes are drawn 300×300 and one-dimensional codes 400×150; the size must fit inside the
      // preview frame or the index below runs past the luma plane.
      BitMatrix m = new MultiFormatWriter().encode(contents, format,
          format == BarcodeFormat.QR_CODE ? 300 : 400, format == BarcodeFormat.QR_CODE ? 300 : 150,
          Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
      // Centres the code: for a 640×480 preview and a 300×300 QR code, left = 170 and top = 90.
      int left = (size.width - m.getWidth()) / 2;
      int top = (size.height - m.getHeight()) / 2;
      for (int y = 0; y < m.getHeight(); y++) {
        for (int x = 0; x < m.getWidth(); x++) {
          if (m.get(x, y)) data[(top + y) * size.width + left + x] = (byte) (inverted ? 255 : 0);
        }
      }
    }
    return data;
  }

  private boolean frameWanted() {
    // The tests treat a non-null previewHandler on the app's preview callback as a pending request
    // for one frame; feed() asserts it before handing a frame over.
    Object callback = ReflectionHelpers.getField(page.cameraManager, "previewCallback");
    return ReflectionHelpers.getField(callback, "previewHandler") != null;
  }

  /** Hands a frame to the preview callback the app registered and waits for its answer. */
  private Intent feed(byte[] frame) throws Exception {
    assertTrue("the scanner asks for a frame", frameWanted());
    // Calls the registered preview callback as a device would, with the given bytes as the frame.
    shadowOf(page.cameraManager.cameraHolder.camera).invokePreviewCallback(frame);
    // Decoding runs off the main thread, so the loop sleeps 20 ms, runs the main looper, and gives
    // up after 30 s.
    long end = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < end) {
      Thread.sleep(20);
      idle();
      Intent next = shadowOf(app).getNextStartedActivity();
      // Any of three signs ends the wait: an activity was started (a shown result), the handler
      // left PREVIEW (a result was handled without one, as in bulk mode), or the scanner asks for
      // another frame (nothing decoded). Only the first gives a non-null return.
      if (next != null || page.captureHandler.state != CaptureHandler.State.PREVIEW || frameWanted()) {
        return next;
      }
    }
    throw new AssertionError("no answer to the frame");
  }

  /** Leaves the scan page and comes back, as after a result, so that scanning starts again. */
  private void backToScanning() {
    ViewPager pager = activity.findViewById(R.id.view_pager);
    // Leaving the scan page closes the camera and coming back opens a new one, which resets the
    // handler for the next scan.
    pager.setCurrentItem(CaptureActivity.CREATE_PAGE, false);
    pager.setCurrentItem(CaptureActivity.SCAN_PAGE, false);
    idle();
    // The reopened camera is a new object, so its shadow parameters must be set again.
    camera();
  }

  @Test
  public void liveScanDecodesUrlTextAndProductCodeAndOpensTheResult() throws Exception {
    // Vibration is off unless this preference is set.
    pref("preferences_vibrate", true);
    // Yesterday's count is not today's.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_statistics_scan", 7)
        .putLong("pref_statistics_last_time", System.currentTimeMillis() - 24 * 3600 * 1000L).commit();
    Camera camera = start();
    assertTrue(shadowOf(camera).isPreviewing());
    ViewfinderView finder = page.viewfinderView;
    Bitmap shown = Bitmap.createBitmap(finder.getWidth(), finder.getHeight(), Bitmap.Config.ARGB_8888);
    finder.draw(new Canvas(shown));
    android.graphics.Rect box = page.cameraManager.getFramingRect();
    // Draws the viewfinder into a bitmap and reads one pixel just inside the framing rectangle's
    // corner, where the frame line is expected in the secondary yellow colour.
    assertEquals(app.getResources().getColor(R.color.color_secondary_yellow), shown.getPixel(box.left + 1, box.top + 1));
    // Captured before scanning, since the test later checks that this field is null once beep is
    // turned off.
    MediaPlayer beep = ReflectionHelpers.getField(page.beepManager, "mediaPlayer");
    // A blank frame decodes to nothing, so feed() returns null and the scanner asks again.
    assertNull(feed(frame(null, null, false)));
    assertTrue("a frame with no code asks for the next", frameWanted());

    Intent result = feed(frame("https://example.com/a?b=1", BarcodeFormat.QR_CODE, false));
    assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(beep).getState());
    Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    assertEquals(200L, shadowOf(vibrator).getMilliseconds());
    // The stored count was 7 but its day is over, so the first scan today makes it 1, not 8.
    assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_statistics_scan", 0));
    List<HistoryItem> history = activity.historyManager.buildHistoryItems();
    assertEquals("https://example.com/a?b=1", history.get(0).getResult().getText());
    // The history entry keeps the captured code image as a file URI, and the file must have been
    // written.
    assertTrue(new File(Uri.parse(history.get(0).getBarcodeBitmap()).getPath()).length() > 0);

    // The result intent is replayed into a real ResultActivity to check what the screen shows.
    ResultActivity screen = Robolectric.buildActivity(ResultActivity.class, result).setup().get();
    assertEquals("https://example.com/a?b=1", text(screen, R.id.tv_result_contents));
    assertEquals("Format: QR_CODE", text(screen, R.id.tv_result_format));
    assertEquals("Type: URI", text(screen, R.id.tv_result_type));
    assertTrue(text(screen, R.id.tv_result_time).startsWith("Scanned: "));
    assertTrue(result.getParcelableExtra("Bitmap") instanceof Uri);

    // Beep and vibration off: the next scans are silent.
    pref("preferences_vibrate", false);
    pref("preferences_play_beep", false);
    // Advances the main looper one second so delayed messages left by the first result have run
    // before scanning starts again.
    ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    backToScanning();
    result = feed(frame("Plain words, nothing more", BarcodeFormat.QR_CODE, false));
    assertEquals("TEXT", result.getStringExtra("Type"));
    // With beep off the beep manager keeps no media player.
    assertNull(ReflectionHelpers.getField(page.beepManager, "mediaPlayer"));
    assertFalse(shadowOf(vibrator).isVibrating());

    backToScanning();
    // An EAN-13 frame uses the 400×150 drawing size and is shown as a PRODUCT type.
    result = feed(frame("5901234123457", BarcodeFormat.EAN_13, false));
    assertEquals("EAN_13", result.getStringExtra("BarcodeFormat"));
    assertEquals("PRODUCT", result.getStringExtra("Type"));
    assertEquals("5901234123457", result.getStringExtra("DisplayContents"));
    // Three scans since the count was reset: URL, text and product, matching the three history
    // entries.
    assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_statistics_scan", 0));
    assertEquals(3, activity.historyManager.buildHistoryItems().size());
  }

  @Test
  public void bulkModeToastsSavesAndScansOnASecondLater() throws Exception {
    // In bulk mode a result is toasted and saved but no result screen is opened.
    pref("preferences_bulk_mode", true);
    Camera camera = start();
    // A focus pass ends; the code is read before its message comes 1.5 s later.
    shadowOf(camera).invokeAutoFocusCallback(true, camera);
    // 1400 ms keeps the clock short of the next focus message, so the frame below is read between
    // focus passes.
    ShadowLooper.idleMainLooper(1400, java.util.concurrent.TimeUnit.MILLISECONDS);
    assertNull(feed(frame("bulk one", BarcodeFormat.QR_CODE, false)));
    // The toast holds the bulk message followed by the contents in brackets.
    assertEquals(app.getString(R.string.msg_bulk_mode_scanned) + " (bulk one)", ShadowToast.getTextOfLatestToast());
    assertEquals("bulk one", activity.historyManager.buildHistoryItems().get(0).getResult().getText());
    ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
    // Half a second after the result the scanner does not yet ask for a frame.
    assertFalse(frameWanted());
    ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
    // A full second after the result scanning has started again, so the second code is read; still
    // no activity is started.
    assertNull(feed(frame("bulk two", BarcodeFormat.QR_CODE, false)));
    assertEquals(2, activity.historyManager.buildHistoryItems().size());
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void tipAfterTenSecondsWithoutACodeOpensTheFaq() throws Exception {
    start();
    View tip = page.getView().findViewById(R.id.tv_tips);
    // Nine seconds with no code keep the tip hidden; the tenth shows it.
    ShadowLooper.idleMainLooper(9, java.util.concurrent.TimeUnit.SECONDS);
    assertEquals(View.GONE, tip.getVisibility());
    ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    assertEquals(View.VISIBLE, tip.getVisibility());
    // Tapping the tip hides it again and opens the FAQ screen.
    tip.performClick();
    assertEquals(View.GONE, tip.getVisibility());
    assertEquals(FAQActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void torchFollowsTheMenuItemAndTheLightSensorInAutoMode() throws Exception {
    // AUTO lets the light sensor switch the torch; a light sensor is added to the shadow sensor
    // manager so the app can register for it.
    pref("preferences_front_light_mode", "AUTO");
    SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
    Camera camera = start();
    // The toolbar's flash action view is tapped, while its MenuItem is read for the icon.
    View flash = activity.findViewById(R.id.menu_flash);
    android.view.MenuItem item = activity.toolbar.getMenu().findItem(R.id.menu_flash);
    flash.performClick();
    assertEquals("torch", camera.getParameters().getFlashMode());
    // Drawables are compared by constant state, which is shared between drawables loaded from the
    // same resource.
    assertEquals(icon(R.drawable.ic_flashlight_yellow), item.getIcon().getConstantState());
    flash.performClick();
    assertEquals("off", camera.getParameters().getFlashMode());
    assertEquals(icon(R.drawable.ic_flashlight), item.getIcon().getConstantState());

    // The expected thresholds: 46 lux leaves the torch off, 45 turns it on, 449 keeps it on, and
    // 450 turns it off again, so readings between 46 and 449 change nothing.
    light(sensors, 46f);
    assertEquals("off", camera.getParameters().getFlashMode());
    light(sensors, 45f);
    assertEquals("torch", camera.getParameters().getFlashMode());
    light(sensors, 449f);
    assertEquals("torch", camera.getParameters().getFlashMode());
    light(sensors, 450f);
    assertEquals("off", camera.getParameters().getFlashMode());
  }

  @Test
  public void autoFocusSwitchOffStopsFocusPassesAndFlashlightOnLightsTheTorch() throws Exception {
    Camera camera = start();
    // Auto focus on: a pass with the first frame, and the next 1.5 s after each one ends.
    assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    shadowOf(camera).invokeAutoFocusCallback(true, camera);
    ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
    assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    // Off on the Settings page: back on the Scan page, scanning asks for no pass.
    ViewPager pager = activity.findViewById(R.id.view_pager);
    pager.setCurrentItem(CaptureActivity.SETTING_PAGE, false);
    idle();
    // Tapping the switch row on the Settings page turns auto focus off in the preferences.
    activity.findViewById(R.id.use_auto_focus).findViewById(R.id.setting_switch).performClick();
    backToScanning();
    // backToScanning reopened the camera, so the old reference would read the closed one.
    camera = page.cameraManager.cameraHolder.camera;
    assertNull(feed(frame(null, null, false)));
    // Three seconds with no focus request: more than two intervals of the 1.5 s rhythm seen above.
    ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
    assertFalse(shadowOf(camera).hasRequestedAutoFocus());

    // Flashlight "On" in the preference screen from the menu: back on the Scan page the torch is lit.
    SettingsJobsTest.tapSettingsInTheMenu(activity);
    // Opening the preference screen pauses the main screen as a real activity start would, and the
    // resume below brings it back.
    InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
        shadowOf(app).getNextStartedActivity()).setup().visible().get();
    ((SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container))
        .findPreference("preferences_front_light_mode").performClick();
    idle();
    android.support.v7.app.AlertDialog list = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    // The first item of the front-light list is the one stored as ON.
    shadowOf(list.getListView()).performItemClick(0);
    idle();
    assertEquals("ON", PreferenceManager.getDefaultSharedPreferences(app).getString("preferences_front_light_mode", null));
    settings.onBackPressed();
    // On resume the scan page reads the stored ON and lights the torch on the reopened camera.
    InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    idle();
    assertEquals("torch", page.cameraManager.cameraHolder.camera.getParameters().getFlashMode());
    assertEquals(icon(R.drawable.ic_flashlight_yellow),
        activity.toolbar.getMenu().findItem(R.id.menu_flash).getIcon().getConstantState());
  }

  /**
   * A drawable's constant state identifies the resource it came from, so two icons can be compared
   * with assertEquals.
   */
  private Object icon(int id) {
    return activity.getResources().getDrawable(id, activity.getTheme()).getConstantState();
  }

  /**
   * Sends one reading with the given lux to every listener on the default light sensor.
   */
  private static void light(SensorManager sensors, float lux) {
    Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_LIGHT);
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {lux}).build());
  }

  @Test
  public void frontCameraDrawsItsPreviewOnThePage() throws Exception {
    // Replaces the back camera from device() with a single front camera whose sensor angle is 270.
    ShadowCamera.clearCameraInfo();
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    info.orientation = 270;
    ShadowCamera.addCameraInfo(0, info);
    Camera camera = start();
    // The camera must draw into the page's SurfaceView holder.
    assertEquals(((SurfaceView) page.getView().findViewById(R.id.preview_view)).getHolder(), shadowOf(camera).getPreviewDisplay());
    // 90 is (360 − 270) % 360: the front camera's sensor angle turned back for a mirrored lens on
    // an unrotated display.
    assertEquals(90, shadowOf(camera).getDisplayOrientation());
  }

  @Test
  public void zoomBarPinchAndTouchFocusDriveTheCamera() throws Exception {
    Camera camera = start();
    SeekBar bar = page.getView().findViewById(R.id.seekbar);
    // The seek bar drives the camera zoom directly, and its maximum follows the max-zoom of 30 set
    // in camera().
    bar.setProgress(7);
    assertEquals(7, camera.getParameters().getZoom());
    assertEquals(30, bar.getMax());

    SurfaceView preview = page.getView().findViewById(R.id.preview_view);
    // The second finger goes down: pointer index 1 shifted into the action's index bits.
    touch(preview, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200);
    // The spread between the fingers grows from 100 to 160, and the zoom is expected to go from 7
    // to 8.
    touch(preview, MotionEvent.ACTION_MOVE, 100, 260);
    assertEquals(8, camera.getParameters().getZoom());
    // The spread shrinks to 130 and then to 110, and the zoom is expected to fall to 6.
    touch(preview, MotionEvent.ACTION_MOVE, 100, 230);
    touch(preview, MotionEvent.ACTION_MOVE, 100, 210);
    assertEquals(6, camera.getParameters().getZoom());

    int w = app.getResources().getDisplayMetrics().widthPixels;
    int h = app.getResources().getDisplayMetrics().heightPixels;
    camera.getParameters().setFocusMode("auto");
    // A tap (down and up) gives one focus pass in macro; its callback puts the mode before the tap back.
    preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w / 4f, h / 2f, 0));
    // The tap is a down at a quarter of the screen width and half its height, then an up at the
    // same point.
    preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, w / 4f, h / 2f, 0));
    // Camera focus coordinates run from −1000 to 1000, so a quarter of the width is −1000 + 2000 ×
    // 0.25 = −500 and half the height is 0; the expected area is a 300-unit square centred there.
    assertEquals(new android.graphics.Rect(-650, -150, -350, 150), camera.getParameters().getFocusAreas().get(0).rect);
    // During the touch pass the mode is macro; invoking the focus callback brings back the auto
    // mode set before the tap.
    assertEquals("macro", camera.getParameters().getFocusMode());
    shadowOf(camera).invokeAutoFocusCallback(true, camera);
    assertEquals("auto", camera.getParameters().getFocusMode());

    pref("preferences_touch_focus", false);
    preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 3 * w / 4f, h / 2f, 0));
    // With touch focus off, a tap at three quarters of the width leaves the focus area on the
    // earlier tap's left edge.
    assertEquals(-650, camera.getParameters().getFocusAreas().get(0).rect.left);
  }

  @Test
  public void cameraStaysClosedWhenTheAppResumesOnAnotherPage() throws Exception {
    start();
    ViewPager pager = activity.findViewById(R.id.view_pager);
    pager.setCurrentItem(CaptureActivity.CREATE_PAGE, false);
    idle();
    // Leaving the scan page releases the camera, so cameraHolder is null.
    assertNull(page.cameraManager.cameraHolder);
    // Home, then back to the app.
    InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
    InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    idle();
    // After pause and resume the scan fragment is resumed again, but it does not open the camera
    // while another page is showing.
    assertTrue(page.isResumed());
    assertNull(page.cameraManager.cameraHolder);
  }

  /** Two fingers: the first at (x, y0), the second at (x, y1). */
  private static void touch(View view, int action, float y0, float y1) {
    // Both pointers share x = 100; only their y values differ, so the spread is y1 − y0.
    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
    for (int i = 0; i < 2; i++) {
      props[i] = new MotionEvent.PointerProperties();
      props[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = 100;
      coords[i].y = i == 0 ? y0 : y1;
    }
    // Pointer count 2, both pointers given; the remaining arguments are zero meta and button
    // states, precision 1 and zero device, edge, source and flags.
    view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  @Test
  public void refusedCameraShowsTheSettingsDialogAndClosingFinishes() throws Exception {
    // With no camera info and the permission denied, the surface callback ends in the permission
    // dialog instead of an open camera.
    ShadowCamera.clearCameraInfo();
    shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
    activity = (CaptureActivity) StartApp.launch();
    while (shadowOf(app).getNextStartedActivity() != null) { }
    for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
      if (f instanceof CaptureFragment) page = (CaptureFragment) f;
    }
    SurfaceView preview = page.getView().findViewById(R.id.preview_view);
    shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.msg_need_camera_permission), shadowOf(dialog).getMessage().toString());
    // The positive button opens this app's details in the system settings and leaves the scanner
    // running.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:" + app.getPackageName(), settings.getDataString());
    assertFalse(activity.isFinishing());
    // The negative button finishes the activity.
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void invertedCodeDecodesOnlyWithInvertScanOn() throws Exception {
    start();
    // An inverted code is not read at first, and the scanner asks for another frame.
    assertNull(feed(frame("light on dark", BarcodeFormat.QR_CODE, true)));
    assertTrue(frameWanted());
    // With invert scan on and the camera reopened, the same frame decodes.
    pref("preferences_invert_scan", true);
    backToScanning();
    assertEquals("light on dark", feed(frame("light on dark", BarcodeFormat.QR_CODE, true)).getStringExtra("DisplayContents"));
  }

  /** Scans the code (scanning again first when a result was handled) and gives the result intent. */
  private Intent scanned(String contents) throws Exception {
    // A result left the handler in SUCCESS, where it takes no frame; a blank frame leaves it in
    // PREVIEW, so no page flip is needed then.
    if (page.captureHandler.state == CaptureHandler.State.SUCCESS) backToScanning();
    return feed(frame(contents, BarcodeFormat.QR_CODE, false));
  }

  /** Opens the result screen and taps its action; gives what the action started. */
  private Intent act(Intent result) {
    // The screen may start activities while it opens; they are drained so only what the action
    // button starts is returned.
    ResultActivity screen = Robolectric.buildActivity(ResultActivity.class, result).setup().get();
    idle();
    while (shadowOf(app).getNextStartedActivity() != null) { }
    screen.findViewById(R.id.btn_result_action).performClick();
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void resultScreenStartsEachTypesActionWithTheDecodedFields() throws Exception {
    start();
    // Registers that package as installed before the actions run.
    shadowOf(app.getPackageManager()).addPackage("com.google.android.gms");
    Intent result;
    // A web link's action opens the in-app browser, which loads the scanned URL.
    Intent started = act(scanned("https://example.com/page"));
    assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
    WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
    assertEquals("https://example.com/page", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    // The result screen requests its native ad slot, so a listener is set on it.
    assertNotNull("the result ad slot is requested", com.obmeren.common.ad.AdManager.getInstance().nativeAds
        .get(com.obmeren.common.ad.AdConstants.AdPlacement.ENUM_RESULT_NATIVE.placementId).listener);

    // A telephone URI is passed to the result intent as telUri and dialled as given.
    started = act(result = scanned("tel:+15551234567"));
    assertEquals("tel:+15551234567", result.getStringExtra("telUri"));
    assertEquals(Intent.ACTION_DIAL, started.getAction());
    assertEquals("tel:+15551234567", started.getDataString());

    // The SMSTO body goes both into the result intent and into the sms_body extra of the started
    // intent.
    started = act(result = scanned("SMSTO:+15557654321:Meet at noon"));
    assertEquals("Meet at noon", result.getStringExtra("smsBody"));
    assertEquals("smsto:+15557654321", started.getDataString());
    assertEquals("Meet at noon", started.getStringExtra("sms_body"));

    // A MATMSG code is sent through a chooser; the mail intent inside carries the address, subject
    // and body.
    started = act(scanned("MATMSG:TO:ann@example.com;SUB:Hello there;BODY:See you;;"));
    Intent mail = started.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("mailto:", mail.getDataString());
    assertEquals("ann@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    assertEquals("Hello there", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("See you", mail.getStringExtra(Intent.EXTRA_TEXT));

    // A MECARD name "Doe,John" is shown as "John Doe" in the contact insert intent.
    started = act(scanned("MECARD:N:Doe,John;TEL:+15550001111;EMAIL:john@example.com;ADR:1 Main St;ORG:Acme;;"));
    assertEquals(ContactsContract.Intents.Insert.ACTION, started.getAction());
    assertEquals("John Doe", started.getStringExtra(ContactsContract.Intents.Insert.NAME));
    assertEquals("+15550001111", started.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    assertEquals("john@example.com", started.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
    assertEquals("1 Main St", started.getStringExtra(ContactsContract.Intents.Insert.POSTAL));
    assertEquals("Acme", started.getStringExtra(ContactsContract.Intents.Insert.COMPANY));

    // A vCard's TITLE becomes the contact's job title.
    started = act(scanned("BEGIN:VCARD\nVERSION:3.0\nFN:Jane Roe\nTEL:+15552223333\nTITLE:Boss\nEND:VCARD"));
    assertEquals("Jane Roe", started.getStringExtra(ContactsContract.Intents.Insert.NAME));
    assertEquals("+15552223333", started.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    assertEquals("Boss", started.getStringExtra(ContactsContract.Intents.Insert.JOB_TITLE));

    started = act(scanned("BEGIN:VEVENT\nSUMMARY:Launch\nDTSTART:20300102T100000Z\nDTEND:20300102T113000Z\nLOCATION:Hall 2\nEND:VEVENT"));
    assertEquals(Intent.ACTION_INSERT, started.getAction());
    // The begin and end extras differ by 5,400,000 ms, the hour and a half between DTSTART and
    // DTEND.
    assertEquals(1893578400000L, started.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    assertEquals(1893583800000L, started.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    assertEquals("Launch", started.getStringExtra(CalendarContract.Events.TITLE));
    assertEquals("Hall 2", started.getStringExtra(CalendarContract.Events.EVENT_LOCATION));

    // The latitude is checked as a double with a 1e-9 tolerance.
    started = act(result = scanned("geo:48.8582,2.2945"));
    assertEquals(48.8582, result.getDoubleExtra("latitude", 0), 1e-9);
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("geo:48.8582,2.2945", started.getDataString());

    // A Wi-Fi code's action opens the system Wi-Fi settings.
    assertEquals(Settings.ACTION_WIFI_SETTINGS, act(scanned("WIFI:T:WPA;S:Home;P:secret;;")).getAction());
    // Plain text leads to a web search with the text as the query.
    started = act(result = scanned("just some words"));
    assertEquals(Intent.ACTION_WEB_SEARCH, started.getAction());
    assertEquals("just some words", started.getStringExtra(SearchManager.QUERY));
    // The search country chosen in the settings.
    pref("preferences_search_country", "AU");
    // With a search country set the action opens a search URL whose gl parameter is the country
    // code and whose query has spaces encoded as %20.
    assertEquals("https://www.google.com/search?gl=AU&q=just%20some%20words", act(result).getDataString());

    // A scanned link opens at once when the setting asks for it; the same link from history does not.
    pref("preferences_auto_open_web", true);
    // With auto-open on, building the result screen is enough to start the in-app browser with the
    // scanned URL.
    result = scanned("https://example.com/auto");
    Robolectric.buildActivity(ResultActivity.class, result).setup();
    assertEquals("https://example.com/auto", shadowOf(app).getNextStartedActivity().getStringExtra(WebViewActivity.EXTRA_URL));
    // Marked as coming from history, the same result starts nothing.
    Robolectric.buildActivity(ResultActivity.class, result.putExtra("isFromHistory", true)).setup();
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  /**
   * Reads the visible text of a TextView found by id.
   */
  private static String text(android.app.Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }
}
