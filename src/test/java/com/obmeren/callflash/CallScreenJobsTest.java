/*
 * Robolectric tests, with native graphics so pixels can be sampled, for the call-screen feature:
 * the settings entry and its theme grid, the switch that asks for the overlay permission, and the
 * overlay shown over a ringing call. The remote policy comes from a temporary JSON file named by a
 * system property, and the first-use time in preferences decides when the feature turns on. Before
 * each test the theme and window singletons are reset by reflection. Theme changes are collected
 * through EventBus while the test object is registered. GIF frames and bitmaps are compared by the
 * colour of pixel (1,1).
 */
package com.obmeren.callflash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import com.android.internal.telephony.ITelephony;
import com.google.zxing.client.android.CaptureActivity;
import com.obmeren.QRScannerApplication;
import com.obmeren.callflash.window.CallScreenView;
import com.obmeren.callflash.window.FloatWindowManager;
import com.obmeren.common.config.remote.RemoteConfigManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import pl.droidsonroids.gif.GifDrawable;
import qr.code.barcode.reader.scanner.R;
import qr.code.barcode.reader.scanner.StartApp;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallScreenJobsTest {
  /**
   * One hour in milliseconds.
   */
  static final long HOUR = 3600000L;

  /** A device with Play services (so ads, and the call screen, are not hidden) whose first use of the call screen was 25 hours ago. */
  public static class PlayServicesApp extends QRScannerApplication {
    /**
     * The Play services package is installed and the first-use time is back-dated before
     * super.onCreate, so the application's own startup already sees a device where the call screen
     * is enabled.
     */
    @Override public void onCreate() {
      PackageInfo gms = new PackageInfo();
      gms.packageName = "com.google.android.gms";
      shadowOf(getPackageManager()).installPackage(gms);
      PreferenceManager.getDefaultSharedPreferences(this).edit()
          .putLong("pref_callflash_function_init_time", System.currentTimeMillis() - 25 * HOUR).apply();
      super.onCreate();
    }
  }

  final Application app = RuntimeEnvironment.getApplication();
  final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
  /**
   * Filled only while this test object is registered on the default EventBus.
   */
  final List<ThemeChangedEvent> events = new ArrayList<>();

  @Subscribe public void onTheme(ThemeChangedEvent event) {
    events.add(event);
  }

  @Before
  public void freshProcess() {
    // singletons of the app's process, which the host reuses between tests
    ReflectionHelpers.setStaticField(CallScreenThemeManager.class, "instance", null);
    ReflectionHelpers.setStaticField(FloatWindowManager.class, "instance", null);
  }

  @After
  public void noServer() {
    System.clearProperty("remote.config.file");
    RemoteConfigManager.getInstance().fetch();
  }

  @Test
  public void settingsRowOpensTheThemeGridOnceThePolicyHoursHavePassed() throws Exception {
    // The policy gives json_call_flash_info the value 1 in every field, and fetch runs at once so
    // CallFlashUtils sees it.
    File file = File.createTempFile("remote-config", ".json");
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write("{\"json_call_flash_info\": {\"gp\": 1, \"app\": 1, \"ad\": 1, \"thr\": 1}}".getBytes("UTF-8"));
    }
    System.setProperty("remote.config.file", file.getPath());
    RemoteConfigManager.getInstance().fetch();
    // Half an hour after first use the feature still reports disabled, and two hours after it is
    // allowed, which the rest of this test relies on.
    prefs.edit().putLong("pref_callflash_function_init_time", System.currentTimeMillis() - HOUR / 2).apply();
    assertFalse(CallFlashUtils.isCallFlashEnabled(app));
    prefs.edit().putLong("pref_callflash_function_init_time", System.currentTimeMillis() - 2 * HOUR).apply();

    StartApp.host();
    // The need_to_setting_page extra opens the main screen in its settings state, which contains
    // the call_screen row.
    CaptureActivity main = Robolectric.buildActivity(CaptureActivity.class,
        new Intent(app, CaptureActivity.class).putExtra("need_to_setting_page", true)).setup().visible().get();
    // The activity and service queues are drained so that the next poll returns only what the
    // click started.
    while (shadowOf(app).getNextStartedActivity() != null) { }
    while (shadowOf(app).getNextStartedService() != null) { }
    main.findViewById(R.id.call_screen).performClick();
    Intent open = shadowOf(app).getNextStartedActivity();
    assertEquals(SettingCallScreenActivity.class.getName(), open.getComponent().getClassName());

    // With the overlay permission already granted, opening the page enables the call screen
    // directly: it sets the preference, starts FlashMainService and shows the guidance activity
    // once the looper idles.
    ShadowSettings.setCanDrawOverlays(true);
    SettingCallScreenActivity page = Robolectric.buildActivity(SettingCallScreenActivity.class, open).setup().visible().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(CallFlashGuidanceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertTrue(prefs.getBoolean("pref_enable_call_screen", false));
    assertEquals(FlashMainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    GridView grid = page.findViewById(R.id.call_screen_preview_layout);
    // The grid holds two themes, and the stored default marks the first one, whose preview frame
    // matches screenflash01.
    assertEquals(2, grid.getChildCount());
    assertMarked(grid, 0, R.drawable.screenflash01);

    EventBus.getDefault().register(this);
    try {
      // Clicking the second cell stores theme 2 as a 1-based number and posts one
      // ThemeChangedEvent. Clicking the already chosen cell again posts nothing.
      grid.performItemClick(grid.getChildAt(1), 1, 1);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(2, prefs.getInt("pref_call_screen_theme", 0));
      assertEquals(1, events.size());
      assertMarked(grid, 1, R.drawable.screenflash02);
      grid.performItemClick(grid.getChildAt(1), 1, 1);
      assertEquals(1, events.size());
    } finally {
      // Unregistering in finally keeps the default bus from holding this test object if an
      // assertion fails.
      EventBus.getDefault().unregister(this);
    }

    // Opening the page a second time starts no activity, so the guidance screen appears only on
    // the first visit.
    Robolectric.buildActivity(SettingCallScreenActivity.class, open).setup();
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void switchAsksForTheOverlayPermissionAndFollowsTheAnswer() {
    // The call screen starts off and drawing over other apps is not allowed.
    prefs.edit().putBoolean("pref_enable_call_screen", false).apply();
    ShadowSettings.setCanDrawOverlays(false);
    SettingCallScreenActivity page = Robolectric.buildActivity(SettingCallScreenActivity.class).setup().get();
    SwitchCompat toggle = page.findViewById(R.id.setting_toolbar_toggle);
    ShadowActivity shadow = shadowOf(page);
    while (shadowOf(app).getNextStartedService() != null) { }

    // Without the permission, the switch asks the system overlay screen for this package with
    // request code 779. It leaves the switch, the preference and the service untouched until a
    // result comes back.
    toggle.performClick();
    ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
    assertEquals(779, request.requestCode);
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
    assertEquals("package:" + app.getPackageName(), request.intent.getDataString());
    assertFalse(toggle.isChecked());
    assertFalse(prefs.getBoolean("pref_enable_call_screen", true));
    assertNull(shadowOf(app).getNextStartedService());
    // A result arriving while the permission is still missing shows the error toast and keeps the
    // switch off.
    shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
    assertEquals(page.getString(R.string.playing_popup_permission_error), ShadowToast.getTextOfLatestToast());
    assertFalse(toggle.isChecked());

    // the platform's permission screen gives no result code
    toggle.performClick();
    request = shadow.getNextStartedActivityForResult();
    // The permission is granted before the cancelled result is delivered, so turning the switch on
    // depends on the permission check and not on the result code.
    ShadowSettings.setCanDrawOverlays(true);
    shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
    assertTrue(toggle.isChecked());
    assertTrue(prefs.getBoolean("pref_enable_call_screen", false));
    assertEquals(FlashMainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

    // Old stop records are drained so the next poll shows the stop caused by turning the switch
    // off.
    while (shadowOf(app).getNextStoppedService() != null) { }
    toggle.performClick();
    assertFalse(prefs.getBoolean("pref_enable_call_screen", true));
    assertEquals(FlashMainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  /** The hidden telephony interface that the host leaves null, with the endCall of Android 9 and older: counts the ends. */
  @Implements(TelephonyManager.class)
  public static class TelephonyWithEndCall extends ShadowTelephonyManager {
    /**
     * Counts endCall invocations on the proxy. The field is static, so the count is shared by
     * every use of this shadow in the process.
     */
    static int ended;

    /**
     * Gives the proxy an endCall method alongside ITelephony, so a caller that looks endCall up on
     * the returned object finds it.
     */
    public interface EndCall {
      boolean endCall();
    }

    @Implementation
    protected static ITelephony getITelephony() {
      // Each method called on the proxy returns true, and only a call named endCall adds to the
      // count.
      return (ITelephony) Proxy.newProxyInstance(EndCall.class.getClassLoader(), new Class<?>[] {ITelephony.class, EndCall.class},
          (proxy, method, args) -> {
            if (method.getName().equals("endCall")) ended++;
            return true;
          });
    }
  }

  @Test
  @Config(application = PlayServicesApp.class, shadows = TelephonyWithEndCall.class)
  public void ringingCallShowsTheCallerOverEverythingUntilAnsweredRejectedOrEnded() {
    List<String> started = new ArrayList<>();
    Intent service;
    while ((service = shadowOf(app).getNextStartedService()) != null) started.add(service.getComponent().getClassName());
    assertTrue(started.toString(), started.contains(FlashMainService.class.getName()));
    // A separate instance is created and started here so that it reacts to the call-state changes
    // below.
    Robolectric.buildService(FlashMainService.class).create().startCommand(0, 1);
    // The fake contacts provider answers under the contacts authority for phone lookup and photo
    // queries.
    Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
    TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
    prefs.edit().putInt("pref_call_screen_theme", 2).apply();

    // 5551234 matches contact 7 in the fake provider. The overlay should show the name, the stored
    // number, the green photo and a theme 2 preview frame.
    shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
    CallScreenView view = overlay();
    assertEquals("Alice", text(view, R.id.call_screen_title));
    assertEquals("555-1234", text(view, R.id.call_screen_content));
    assertEquals(0xff00ff00, ((BitmapDrawable) ((ImageView) view.findViewById(R.id.avatar)).getDrawable()).getBitmap().getPixel(1, 1));
    assertEquals(color(R.drawable.screenflash02), frame(view));
    // Rejecting ends the call once through the proxied telephony interface and removes the overlay
    // at once, before the state goes back to idle.
    view.findViewById(R.id.call_screen_reject).performClick();
    assertEquals(1, TelephonyWithEndCall.ended);
    assertNull(overlay());
    shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);

    // a theme the app does not have falls back to theme 1
    prefs.edit().putInt("pref_call_screen_theme", 3).apply();
    shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550000");
    view = overlay();
    // With no contact match, the title and the content both show the raw number, and the avatar is
    // the default head drawable.
    assertEquals("5550000", text(view, R.id.call_screen_title));
    assertEquals("5550000", text(view, R.id.call_screen_content));
    assertEquals(color(R.drawable.ic_screenflash_for_call_default_head_big),
        ((BitmapDrawable) ((ImageView) view.findViewById(R.id.avatar)).getDrawable()).getBitmap().getPixel(1, 1));
    assertEquals(color(R.drawable.screenflash01), frame(view));
    // Accepting also removes the overlay without waiting for a state change.
    view.findViewById(R.id.call_screen_accept).performClick();
    assertNull(overlay());
    shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);

    // With no button pressed, the overlay is removed when the call state returns to idle.
    shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550000");
    assertTrue(overlay() != null);
    shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
    assertNull(overlay());

    // When the preference is off, refreshCallFlashService stops FlashMainService.
    prefs.edit().putBoolean("pref_enable_call_screen", false).apply();
    CallFlashUtils.refreshCallFlashService(app);
    assertEquals(FlashMainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  /**
   * Only the marked cell shows its select mark; the others are INVISIBLE rather than GONE. The
   * marked cell's preview frame must match the expected GIF.
   */
  void assertMarked(GridView grid, int marked, int gif) {
    for (int i = 0; i < grid.getChildCount(); i++) {
      assertEquals(i == marked ? View.VISIBLE : View.INVISIBLE, grid.getChildAt(i).findViewById(R.id.call_screen_select).getVisibility());
    }
    assertEquals(color(gif), frame(grid.getChildAt(marked)));
  }

  /**
   * Idles the main looper so posted window work runs, then scans the window manager's views. The
   * scan fails if more than one CallScreenView is attached and returns null when none is.
   */
  CallScreenView overlay() {
    shadowOf(Looper.getMainLooper()).idle();
    CallScreenView found = null;
    for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
      if (view instanceof CallScreenView) {
        assertNull("one overlay", found);
        found = (CallScreenView) view;
      }
    }
    return found;
  }

  static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  /**
   * Samples pixel (1,1) of the current frame of the GIF preview.
   */
  static int frame(View view) {
    return ((GifDrawable) ((ImageView) view.findViewById(R.id.call_screen_preview)).getDrawable()).getCurrentFrame().getPixel(1, 1);
  }

  /**
   * Decodes the drawable resource with BitmapFactory and samples pixel (1,1), for comparison with
   * frame and the avatar bitmaps.
   */
  int color(int drawable) {
    return BitmapFactory.decodeResource(app.getResources(), drawable).getPixel(1, 1);
  }

  /** The phone's contacts: one person with a green photo. */
  public static class Contacts extends ContentProvider {
    @Override public boolean onCreate() {
      return true;
    }

    /**
     * Rows are built against the caller's own projection, so the values are positional. The photo
     * row has one column, and the lookup row has three in the order id, name, number. Any other
     * URI returns an empty cursor, which makes the caller unknown.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(projection);
      if (uri.getPath().endsWith("/7/photo")) {
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The 8 by 8 photo is solid green, the colour the avatar assertion expects, and is sent as
        // PNG bytes.
        photo.eraseColor(0xff00ff00);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        cursor.addRow(new Object[] {png.toByteArray()});
      } else if (uri.getPath().startsWith("/phone_lookup/") && "5551234".equals(uri.getLastPathSegment())) {
        cursor.addRow(new Object[] {7, "Alice", "555-1234"});
      }
      return cursor;
    }

    /**
     * Writes and type queries are not supported and return null or 0.
     */
    @Override public String getType(Uri uri) {
      return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }
}
