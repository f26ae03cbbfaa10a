/*
 * Drives the photo-crop and screen-capture scan flows end to end under Robolectric with native
 * graphics. Helpers build QR bitmaps for LINK, save them as PNG files, send synthetic touch events
 * to the crop screen, fake the system's screen-capture consent with a proxy token, and run the
 * main looper until a wanted activity or dialog appears. State is shared through static fields of
 * CameraManager and CaptureFragment and the FileProvider cache, so freshProcess() clears them
 * before and after each test. Each test checks what reaches ResultActivity, the feedback mail or
 * the progress bar.
 */
package com.google.zxing.client.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.compat.Compatibility;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IInterface;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.client.android.history.HistoryManager;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import qr.code.barcode.reader.scanner.StartApp;

/** Scan from a photo and the screen captures (screen 320 x 470 px; the crop frame is 40,58 - 280,298). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoScreenJobsTest {
  /**
   * The payload of every generated code; assertResult expects it back as DisplayContents, with
   * Type "URI".
   */
  private static final String LINK = "https://example.com/photo";
  /**
   * One application instance serves file paths, the content resolver and the shadow's
   * started-activity queue for every helper.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void device() {
    // Clearing here as well as in done() keeps a test from seeing state left by another test class
    // in the same JVM.
    freshProcess();
    // A targetSdk-22 app need not register a projection callback (Robolectric turns every change on).
    Compatibility.setOverrides(new Compatibility.ChangeConfig(
        Collections.<Long>emptySet(), Collections.singleton(269849258L)));
    // Must run after freshProcess(), so it starts from the cleared statics.
    StartApp.host();
  }

  @After
  public void done() {
    freshProcess();
    // Undoes the override set in device(), so it does not leak into later tests.
    Compatibility.clearOverrides();
  }

  /**
   * Reflection is needed because these fields are private statics of the app classes.
   */
  private static void freshProcess() {
    // Each test is a new process: the capture grants and singletons of an earlier run are gone.
    ReflectionHelpers.setStaticField(CameraManager.class, "instance", null);
    ReflectionHelpers.setStaticField(CameraManager.class, "resultCode", 0);
    ReflectionHelpers.setStaticField(CameraManager.class, "resultData", null);
    // The holder object itself stays in place; only the projection it carries is dropped.
    ReflectionHelpers.setField(ReflectionHelpers.getStaticField(CameraManager.class, "projectionHolder"), "projection", null);
    // Public, so set directly; the scan-page test sets it true, so it has to be reset here.
    CameraManager.fromCaptureActivity = false;
    // CaptureFragment keeps its own copy of the consent result and projection, cleared the same
    // way as CameraManager's.
    ReflectionHelpers.setStaticField(CaptureFragment.class, "resultCode", 0);
    ReflectionHelpers.setStaticField(CaptureFragment.class, "projectionData", null);
    ReflectionHelpers.setField(ReflectionHelpers.getStaticField(CaptureFragment.class, "projectionHolder"), "projection", null);
    ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
  }

  /**
   * Returns a bitmap exactly size px square with one pixel per BitMatrix cell.
   */
  private static Bitmap qr(int size) throws Exception {
    // QRCodeWriter scales the code, with its white margin, to fill the requested size.
    BitMatrix m = new QRCodeWriter().encode(LINK, BarcodeFormat.QR_CODE, size, size);
    Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    // Set bits become black and clear bits white, so the picture has no grey pixels.
    for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
    return b;
  }

  /**
   * Every call overwrites the same picture.png, so a test that builds several crops only has the
   * latest picture on disk.
   */
  private Uri png(Bitmap b) throws Exception {
    File f = new File(app.getFilesDir(), "picture.png");
    try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    // A file: URI, which both the crop screen and decode() read through the content resolver.
    return Uri.fromFile(f);
  }

  private Bitmap decode(Uri uri) throws Exception {
    // Reading through the content resolver lets decode() open both the file: URIs from png() and
    // the URIs the app returns for attachments and screenshots.
    try (java.io.InputStream in = app.getContentResolver().openInputStream(uri)) { return BitmapFactory.decodeStream(in); }
  }

  /** The system's consent: a projection token, as MediaProjectionManager reads it. */
  private static Intent consent() {
    // Answers true for every boolean method, 0 for every int method and null otherwise, so the
    // projection calls made during capture neither fail nor need a system server.
    final IMediaProjection token = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
        new Class<?>[] {IMediaProjection.class}, (p, m, a) -> m.getReturnType() == boolean.class ? Boolean.TRUE
            : m.getReturnType() == int.class ? (Object) 0 : null);
    Bundle extras = new Bundle();
    // The platform turns this binder into an IMediaProjection through queryLocalInterface, so
    // handing back the proxy skips any cross-process call.
    extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder() {
      @Override public IInterface queryLocalInterface(String descriptor) { return token; }
    });
    return new Intent().putExtras(extras);
  }

  /** The device draws the window: OverlayView sets its frame there. */
  private static void drawScreen(Activity activity) {
    View root = activity.getWindow().getDecorView();
    // The bitmap is thrown away; the draw pass matters only for what views do in onDraw. The decor
    // view must already be laid out, because a zero width or height makes createBitmap throw,
    // which is why crop() calls visible() first.
    root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
  }

  private static MotionEvent touch(int action, float... xy) {
    // Coordinates come in x,y pairs, one pointer per pair; an odd trailing value is ignored.
    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
    for (int i = 0; i < props.length; i++) {
      props[i] = new MotionEvent.PointerProperties();
      // Pointer ids follow the argument order, so the first pair is always pointer 0.
      props[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    // Both times are zero, with x and y precision 1 and no meta state, buttons, device, edge
    // flags, source or flags.
    return MotionEvent.obtain(0, 0, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  /** Two fingers on the line y = 178 move from x0, x1 to x2, x3. */
  private static void pinch(View pic, float x0, float x1, float x2, float x3) {
    // y = 178 is the vertical middle of the frame, (58 + 298) / 2; with x0, x1 = 60, 260 the
    // fingers span the frame's 240 px width minus 20 px at each side.
    pic.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x0, 178));
    pic.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, x0, 178, x1, 178));
    // Both pointers jump to their end points in a single move event; the callers keep the midpoint
    // at x = 160, the frame's centre (40 + 280) / 2, so only the finger spread changes.
    pic.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x2, 178, x3, 178));
    // The second finger lifts first, then the first, matching the order they went down.
    pic.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, x2, 178, x3, 178));
    pic.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x2, 178));
  }

  /** Runs the main looper (and the clock) until cls is started, or a dialog shows when cls is null. */
  private Intent await(Class<?> cls) throws Exception {
    // At most 300 rounds of 100 ms, so 30 s of simulated clock, before the test fails.
    for (int i = 0; i < 300; i++) {
      // Advancing the clock runs delayed posts; the real 20 ms sleep below gives background work
      // time to post its result.
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
      Intent next;
      // Every started intent is consumed, and any that does not match cls is dropped, so later
      // checks see only newer starts.
      while ((next = shadowOf(app).getNextStartedActivity()) != null) {
        if (cls != null && next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) return next;
      }
      // Only checked when waiting for a dialog, so a stale dialog cannot end a wait for an
      // activity.
      if (cls == null && ShadowAlertDialog.getLatestAlertDialog() != null) return null;
      Thread.sleep(20);
    }
    // fail throws, so the return below is only there to satisfy the compiler.
    fail("nothing came for " + cls);
    return null;
  }

  private CropImageActivity crop(Intent intent) {
    // setup runs the lifecycle to resume; visible attaches the window so the decor view has a size
    // before drawScreen.
    CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().visible().get();
    drawScreen(crop);
    return crop;
  }

  private void assertResult(Intent result, CropImageActivity crop) {
    assertEquals(LINK, result.getStringExtra("DisplayContents"));
    assertEquals("URI", result.getStringExtra("Type"));
    assertNotNull(result.getParcelableExtra("Bitmap"));
    // The crop screen closes itself once it has handed the result on.
    assertTrue(crop.isFinishing());
  }

  @Test
  public void photoPageDecodesAPickedPictureFramedByPinchAndDrag() throws Exception {
    CaptureActivity main = (CaptureActivity) StartApp.launch();
    // Drains the activities started during launch, so the next checks see only what the photo page
    // starts.
    while (shadowOf(app).getNextStartedActivity() != null) { }
    ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(CaptureActivity.PHOTO_PAGE, false);
    // Lets the page switch settle before the choose-photo view is clicked.
    ShadowLooper.idleMainLooper();
    main.findViewById(R.id.linear_choose_photo).performClick();
    CropImageActivity crop = crop(shadowOf(main).getNextStartedActivity());
    // With no picture in its intent, the crop screen asks the picker first.
    ShadowActivity.IntentForResult pick = shadowOf(crop).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
    // Answers the picker with a 400 px code, so the crop loads it as if the user had picked it.
    shadowOf(crop).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(png(qr(400))));

    // Two fingers landing 5 px apart and spreading make no pinch.
    ImageView pic = (ImageView) crop.findViewById(R.id.pic);
    pinch(pic, 160, 165, 160, 260);
    // The 400 px picture is shown 320 px wide; pinch 200 -> 151 px and drag it up 43 px: the frame
    // then covers 317 x 317 picture pixels, an odd width.
    pinch(pic, 60, 260, 84.5f, 235.5f);
    // A one-finger drag from y = 250 to 207 moves the picture up 250 - 207 = 43 px.
    pic.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 160, 250));
    pic.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 160, 207));
    pic.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 160, 207));
    crop.findViewById(R.id.ok).performClick();

    assertResult(await(ResultActivity.class), crop);
    // The scan is also written to history, newest first.
    assertEquals(LINK, new HistoryManager(crop).buildHistoryItems().get(0).getDisplay());
    // After exactly one decoded scan the counter reads 1; the second scan below is not counted
    // here.
    assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_statistics_scan", 0));

    // A 320 px picture, pinched to half inside the frame: the crop is the whole picture.
    crop = crop(new Intent().setData(png(qr(320))));
    pinch((ImageView) crop.findViewById(R.id.pic), 60, 260, 110, 210);
    crop.findViewById(R.id.ok).performClick();
    assertResult(await(ResultActivity.class), crop);

    // Cancel closes the screen, and so does a cancelled pick.
    CropImageActivity again = crop(new Intent().setData(png(qr(400))));
    again.findViewById(R.id.cancel).performClick();
    assertTrue(again.isFinishing());
    // An intent with no data makes the crop screen open the picker at once.
    CropImageActivity asking = crop(new Intent());
    shadowOf(asking).receiveResult(shadowOf(asking).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertTrue(asking.isFinishing());
  }

  @Test
  public void pictureWithoutCodeOffersToMailItAsFeedback() throws Exception {
    // A flat grey square holds nothing to decode, so OK leads to the failure dialog.
    Bitmap plain = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
    plain.eraseColor(Color.LTGRAY);
    CropImageActivity crop = crop(new Intent().setData(png(plain)));
    crop.findViewById(R.id.ok).performClick();
    // No activity is expected, so this waits for the dialog instead.
    await(null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(crop.getString(R.string.choose_pic_parse_failed_tips),
        ((TextView) dialog.findViewById(R.id.tv_alert_msg)).getText().toString());
    // The negative button only dismisses; the crop screen stays open for another try.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertFalse(dialog.isShowing());
    assertFalse(crop.isFinishing());

    // Clearing the latest dialog keeps the next await(null) from returning at once on the
    // dismissed one.
    ShadowAlertDialog.reset();
    crop.findViewById(R.id.ok).performClick();
    await(null);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    // The positive button starts a chooser wrapping the mail intent.
    Intent chooser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertEquals("message/rfc822", mail.getType());
    // The recipients come from the app's config_Email resource array.
    assertArrayEquals(crop.getResources().getStringArray(R.array.config_Email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    Bitmap attached = decode((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM));
    assertEquals(320, attached.getWidth());  // the whole picture as shown
    // A grey pixel confirms that the attachment is the picked picture, not a blank image.
    assertEquals(Color.LTGRAY, attached.getPixel(5, 5));
  }

  @Test
  public void scanPageScreenshotOpensFeedbackWithThePicture() throws Exception {
    // Mounted shared storage lets the screenshot be saved and opened.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    CaptureActivity main = (CaptureActivity) StartApp.launch();
    while (shadowOf(app).getNextStartedActivity() != null) { }
    View progress = main.findViewById(R.id.pb_for_screenshot);
    // Used only for its component, to recognise the consent request that the menu item starts.
    Intent systemConsent = app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
    CameraManager.fromCaptureActivity = true;  // as a floating-window capture leaves it

    // A refused consent hides the progress bar; the item asks again.
    assertTrue(shadowOf(main).clickMenuItem(R.id.menu_screenshot));
    assertEquals(View.VISIBLE, progress.getVisibility());
    ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(systemConsent.getComponent(), ask.intent.getComponent());
    // A refused consent carries no data.
    shadowOf(main).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
    ShadowLooper.idleMainLooper();
    assertEquals(View.GONE, progress.getVisibility());
    shadowOf(main).clickMenuItem(R.id.menu_screenshot);
    assertEquals(View.VISIBLE, progress.getVisibility());
    ask = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(systemConsent.getComponent(), ask.intent.getComponent());

    // This time the fake token lets the capture run.
    shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, consent());
    Intent opened = await(FeedbackForScreenShotActivity.class);
    assertEquals(View.GONE, progress.getVisibility());
    // The screenshot matches the whole screen, 320 x 470 px.
    Bitmap shot = decode(opened.getData());
    assertEquals(320, shot.getWidth());
    assertEquals(470, shot.getHeight());

    FeedbackForScreenShotActivity feedback =
        Robolectric.buildActivity(FeedbackForScreenShotActivity.class, opened).setup().get();
    assertEquals(View.VISIBLE, feedback.findViewById(R.id.fl_add1).getVisibility());
    assertNotNull(((ImageView) feedback.findViewById(R.id.iv_screenshot1)).getDrawable());
    // A reason is picked before submitting.
    feedback.findViewById(R.id.rb_reason1).performClick();
    feedback.findViewById(R.id.tv_submit).performClick();
    Intent mail = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    // The mail carries exactly one attachment: the screenshot the feedback screen was opened with.
    assertEquals(Collections.singletonList(opened.getData()), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void screenshotWithoutSharedStorageEndsQuietly() throws Exception {
    // Without mounted storage the capture has nowhere to save, and no activity is expected.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    CaptureActivity main = (CaptureActivity) StartApp.launch();
    View progress = main.findViewById(R.id.pb_for_screenshot);
    shadowOf(main).clickMenuItem(R.id.menu_screenshot);
    shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, consent());
    // 20 rounds give 2 s of simulated clock, with real sleeps for background work.
    for (int i = 0; i < 20; i++) {
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
      Thread.sleep(20);
    }
    assertEquals(View.GONE, progress.getVisibility());
    shadowOf(main).clickMenuItem(R.id.menu_screenshot);
    // The menu item works again after the quiet failure.
    assertEquals(View.VISIBLE, progress.getVisibility());
  }

  @Test
  public void floatingWindowScreenshotScansWhatTheScreenShows() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // What the floating window's screenshot item runs (FloatMenuView). The prompt explains and asks;
    // the Home key closes it, and so does a refused consent (asked again by Back).
    ScreenRecordPermissionPromptActivity prompt = prompt();
    // The system-dialogs broadcast with reason "homekey" is how the Home key reaches the prompt.
    app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
    ShadowLooper.idleMainLooper();
    assertTrue(prompt.isFinishing());
    // Closing the prompt starts nothing else.
    assertNull(shadowOf(app).getNextStartedActivity());
    prompt = prompt();
    prompt.onBackPressed();
    // Drains what Back started so the following null check is not fooled by it.
    while (shadowOf(app).getNextStartedActivity() != null) { }
    shadowOf(prompt).receiveResult(shadowOf(prompt).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertTrue(prompt.isFinishing());
    assertNull(shadowOf(app).getNextStartedActivity());

    prompt = prompt();
    prompt.findViewById(R.id.btn_confirm).performClick();
    ShadowActivity.IntentForResult ask = shadowOf(prompt).getNextStartedActivityForResult();
    assertEquals(1002, ask.requestCode);
    // Accepting finishes the prompt at once; the capture continues without it.
    shadowOf(prompt).receiveResult(ask.intent, Activity.RESULT_OK, consent());
    assertTrue(prompt.isFinishing());
    // The system mirrors the screen, which shows a code under the frame, into the capture display.
    ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    // The surface is the one the virtual display renders into, read from CameraManager's private
    // field.
    Surface display = ((VirtualDisplay) ReflectionHelpers.getField(CameraManager.getInstance(app), "virtualDisplay")).getSurface();
    Canvas screen = display.lockHardwareCanvas();
    screen.drawColor(Color.WHITE);
    // The 200 px code at 60,78 covers 60..260 by 78..278, inside the 40,58 to 280,298 frame with
    // 20 px to spare on each side.
    screen.drawBitmap(qr(200), 60, 78, null);
    display.unlockCanvasAndPost(screen);

    Intent opened = await(CaptureActivity.class);
    // The capture is started outside an activity, so the intent carries the new-task flag.
    assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    // Starting CaptureActivity with that intent makes it forward the captured picture to the crop
    // screen.
    Robolectric.buildActivity(CaptureActivity.class, opened).setup();
    Intent toCrop = await(CropImageActivity.class);
    // The crop screen gets the same picture URI that CaptureActivity was opened with.
    assertEquals(opened.getData(), toCrop.getData());
    CropImageActivity crop = crop(toCrop);
    crop.findViewById(R.id.ok).performClick();
    assertResult(await(ResultActivity.class), crop);
  }

  private ScreenRecordPermissionPromptActivity prompt() {
    // Called with the application context, as the floating window does; the prompt screen is
    // expected as the next started activity.
    CameraManager.getInstance(app).startScreenshot(app);
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(ScreenRecordPermissionPromptActivity.class.getName(), intent.getComponent().getClassName());
    ScreenRecordPermissionPromptActivity prompt =
        Robolectric.buildActivity(ScreenRecordPermissionPromptActivity.class, intent).setup().get();
    // Checks that the prompt's layout, with its confirm button, was inflated.
    assertNotNull(prompt.findViewById(R.id.btn_confirm));
    return prompt;
  }
}
