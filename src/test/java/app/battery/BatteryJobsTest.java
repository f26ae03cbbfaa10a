/*
 * Drives the charging page the way a phone reaches it. PhoneApp prepares Play services and a
 * config file listing one house ad, then the real Application starts. startApp launches the app
 * and builds MainService by hand from the intent the Application sent. screenOn broadcasts
 * ACTION_SCREEN_ON and builds the BatteryActivity that MainService started. The tests then send
 * sticky battery broadcasts under the shown page and check its views, the settings dialog, the ads
 * and the lock-dependent help screen. forgetConfig clears the config property and both ad
 * singletons after each test.
 */
package app.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a.a.HelpActivity;
import a.s.MainService;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import app.util.RemainingTimeFormatter;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeAd;
import com.obmeren.QRScannerApplication;
import com.obmeren.ads.AdHostManager;
import com.obmeren.common.ad.AdConstants.AdPlacement;
import com.obmeren.common.ad.AdManager;
import com.obmeren.common.ad.NativeAdLoader;
import com.obmeren.views.shimmer.ShimmerTextView;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import qr.code.barcode.reader.scanner.R;
import qr.code.barcode.reader.scanner.StartApp;

/** The charging page, reached as on a phone: the app starts, MainService waits for the screen to turn on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BatteryJobsTest.PhoneApp.class)
public class BatteryJobsTest {

  /** The real Application on a phone with Play services (else MainlandDetector hides ads and MainService never starts),
   *  whose remote config lists one house ad. */
  public static class PhoneApp extends QRScannerApplication {
    /**
     * All of this runs before super.onCreate so it is already in place when the Application's own
     * start-up runs.
     */
    @Override public void onCreate() {
      PackageInfo gms = new PackageInfo();
      gms.packageName = "com.google.android.gms";
      // A package with this name installed in the shadow package manager is what makes the app
      // find Play services.
      shadowOf(getPackageManager()).installPackage(gms);
      try {
        // The house-ad JSON goes into a temp file whose path is put in the remote.config.file
        // property. fetch is called after the property is set, and forgetConfig calls it again
        // after clearing it.
        File config = File.createTempFile("house-ads", ".json");
        config.deleteOnExit();
        Files.write(config.toPath(), ("{\"json_local_natives\":{\"local_apps\":[{\"packageName\":\"com.example.house\","
            + "\"title\":\"House app\",\"detail\":\"A house ad\",\"imgUrl\":\"\",\"iconUrl\":\"\"}]}}").getBytes("UTF-8"));
        System.setProperty("remote.config.file", config.getPath());
      } catch (IOException e) {
        // onCreate cannot throw a checked exception, so the IOException is wrapped in an unchecked
        // one.
        throw new IllegalStateException(e);
      }
      FirebaseRemoteConfig.getInstance().fetch();
      // Nulling the static instances keeps ad state from an earlier test out of this Application.
      AdManager.instance = null;
      AdHostManager.instance = null;
      super.onCreate();
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Set by startApp; theSettingsSwitch test uses it to check that the service stopped itself.
   */
  private ServiceController<MainService> service;

  @After
  public void forgetConfig() {
    System.clearProperty("remote.config.file");
    FirebaseRemoteConfig.getInstance().fetch();
    AdManager.instance = null;
    AdHostManager.instance = null;
  }

  /**
   * EXTRA_SCALE is fixed at 100, so level reads directly as a percentage.
   */
  private static Intent battery(int level, int plugged, int status) {
    return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
        .putExtra(BatteryManager.EXTRA_STATUS, status);
  }

  /**
   * A sticky broadcast reaches receivers that register later too. That is why tests can set the
   * battery before startApp and MainService still sees it. The 100 ms idle lets the receivers run.
   */
  private void setBattery(int level, int plugged, int status) {
    app.sendStickyBroadcast(battery(level, plugged, status));
    idle(100);
  }

  /**
   * idleFor moves the paused main looper's clock forward and runs whatever becomes due in that
   * time.
   */
  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private void startApp() throws Exception {
    StartApp.launch();
    // Draining the activities the launch started leaves screenOn's getNextStartedActivity with
    // only what the screen-on broadcast causes.
    while (shadowOf(app).getNextStartedActivity() != null) { }
    Intent started;
    Intent main = null;
    // The loop reads every started service and keeps the intent of the last MainService among
    // them.
    while ((started = shadowOf(app).getNextStartedService()) != null) {
      if (started.getComponent().getClassName().equals(MainService.class.getName())) main = started;
    }
    assertTrue("the Application starts MainService", main != null);
    // Robolectric records started services but does not run them, so the service is built from the
    // recorded intent, with flags 0 and startId 1.
    service = Robolectric.buildService(MainService.class, main).create().startCommand(0, 1);
  }

  /** Turns the screen on and opens the page MainService starts; null when it starts none. */
  private ActivityController<BatteryActivity> screenOn() {
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    // idle runs only the work already queued, without moving the clock, so the screen-on receiver
    // runs here.
    shadowOf(Looper.getMainLooper()).idle();
    Intent page = shadowOf(app).getNextStartedActivity();
    // Returning null lets a test assert that no page came, as after the setting is turned off.
    if (page == null) return null;
    assertEquals(BatteryActivity.class.getName(), page.getComponent().getClassName());
    // visible() attaches the window so views get laid out and the shimmer gets a non-zero width.
    // The 100 ms idle then runs work the page posted.
    ActivityController<BatteryActivity> controller = Robolectric.buildActivity(BatteryActivity.class, page).setup().visible();
    idle(100);
    return controller;
  }

  private static String text(BatteryActivity page, int id) {
    return ((TextView) page.findViewById(id)).getText().toString();
  }

  /**
   * A view counts as blinking when it is visible, has an animation attached that has not ended,
   * and has a start time other than Long.MIN_VALUE.
   */
  private static boolean blinking(View view) {
    Animation blink = view.getAnimation();
    return view.getVisibility() == View.VISIBLE && blink != null && !blink.hasEnded() && blink.getStartTime() != Long.MIN_VALUE;
  }

  /**
   * lit means shown steadily: visible and not blinking.
   */
  private static boolean lit(View view) {
    return view.getVisibility() == View.VISIBLE && !blinking(view);
  }

  private void lock() {
    // The keyguard stays locked for the rest of that test.
    shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
  }

  /**
   * This drains every started activity, not just one, so a later call sees only newer starts; it
   * reports whether any of them was HelpActivity.
   */
  private boolean helpStarted() {
    Intent next;
    boolean help = false;
    while ((next = shadowOf(app).getNextStartedActivity()) != null) {
      help |= next.getComponent() != null && next.getComponent().getClassName().equals(HelpActivity.class.getName());
    }
    return help;
  }

  @Test
  public void screenOnShowsTheChargingPageThatFollowsTheBattery() throws Exception {
    // Set before startApp; being sticky, the 55% charging state on AC is what the page first
    // shows.
    setBattery(55, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING);
    startApp();
    BatteryActivity page = screenOn().get();

    CharSequence clock = ((TextView) page.findViewById(R.id.clocktime)).getText();
    assertTrue(clock.toString(), clock.toString().matches("\\d{1,2}:\\d\\d"));
    // The clock text must carry exactly one ImageSpan, besides matching the time pattern above.
    assertEquals(1, ((Spanned) clock).getSpans(0, clock.length(), ImageSpan.class).length);
    assertFalse(text(page, R.id.date).isEmpty());
    assertEquals("55", text(page, R.id.batteryinfo));
    assertEquals(View.VISIBLE, page.findViewById(R.id.batteryChargeMain).getVisibility());
    assertEquals(View.GONE, page.findViewById(R.id.batteryChargeMode).getVisibility());
    // The expected text comes from the same formatter with the same arguments, so the test checks
    // which estimate is shown, not its wording.
    assertEquals(RemainingTimeFormatter.formatRemainingTime(app, 55, BatteryManager.BATTERY_PLUGGED_AC), text(page, R.id.batterRemainTime));
    assertTrue(blinking(page.findViewById(R.id.speedImage)));
    assertEquals(View.INVISIBLE, page.findViewById(R.id.continuousImage).getVisibility());
    assertEquals(View.INVISIBLE, page.findViewById(R.id.trickleImage).getVisibility());
    ShimmerTextView shimmer = page.findViewById(R.id.shimmer_tv);
    // Robolectric caps the endless shimmer at two passes and runs them during setup: the band swept across the text.
    assertTrue(shimmer.getWidth() > 0);
    assertEquals(2f * shimmer.getWidth(), shimmer.getGradientX(), 0.01f);

    // A plugged value of 0 means unplugged; at 8% the page switches to the discharging layout with
    // low-level colours.
    setBattery(8, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
    assertEquals("8", text(page, R.id.batteryinfo));
    assertEquals(Color.parseColor("#f85776"), ((TextView) page.findViewById(R.id.batteryinfo)).getCurrentTextColor());
    assertEquals(R.drawable.ic_percent_red, shadowOf(((ImageView) page.findViewById(R.id.percent_img)).getDrawable()).getCreatedFromResId());
    assertEquals(View.GONE, page.findViewById(R.id.batteryChargeMain).getVisibility());
    assertEquals(View.VISIBLE, page.findViewById(R.id.batteryChargeMode).getVisibility());
    // Each usage estimate is checked against a different formatter method, with level 8 over scale
    // 100.
    assertEquals(RemainingTimeFormatter.formatEstimateLong(app, 8, 100), text(page, R.id.availableTime));
    assertEquals(RemainingTimeFormatter.formatEstimateShort(app, 8, 100), text(page, R.id.remainCallingT));
    assertEquals(RemainingTimeFormatter.formatEstimateMedium(app, 8, 100), text(page, R.id.remainWifiT));
    assertEquals(RemainingTimeFormatter.formatEstimateBrief(app, 8, 100), text(page, R.id.remianMoveT));
    assertEquals(View.GONE, page.findViewById(R.id.battery_bg).getVisibility());

    // Plugged in again on the same page: the battery image comes back, blinking.
    setBattery(85, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_CHARGING);
    assertTrue(blinking(page.findViewById(R.id.battery_bg)));
    assertEquals(Color.WHITE, ((TextView) page.findViewById(R.id.batteryinfo)).getCurrentTextColor());
    assertTrue(lit(page.findViewById(R.id.speedImage)));
    assertTrue(blinking(page.findViewById(R.id.continuousImage)));
    assertEquals(View.INVISIBLE, page.findViewById(R.id.trickleImage).getVisibility());

    // Charging stages follow the level. At 55% the first image blinks. At 85% the first is steady
    // and the second blinks. At 95% the second is steady and the third blinks. At full, all are
    // steady.
    setBattery(95, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_CHARGING);
    assertTrue(lit(page.findViewById(R.id.continuousImage)));
    assertTrue(blinking(page.findViewById(R.id.trickleImage)));

    setBattery(100, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_FULL);
    // A FULL status replaces the remaining-time label with the full text and hides the time.
    assertEquals(page.getString(R.string.battery_chargeing_remain_text_full), text(page, R.id.batterRemainTv));
    assertEquals(View.GONE, page.findViewById(R.id.batterRemainTime).getVisibility());
    assertTrue(lit(page.findViewById(R.id.speedImage)) && lit(page.findViewById(R.id.continuousImage))
        && lit(page.findViewById(R.id.trickleImage)) && lit(page.findViewById(R.id.battery_bg)));
  }

  @Test
  public void theSettingsSwitchTurnsThePageOffOnlyOnYes() throws Exception {
    setBattery(60, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
    startApp();
    BatteryActivity page = screenOn().get();

    page.findViewById(R.id.popmenu).performClick();
    PopupWindow popup = shadowOf(app).getLatestPopupWindow();
    assertTrue(popup.isShowing());
    // The switch in the popup opens a confirm dialog and closes the popup.
    popup.getContentView().findViewById(R.id.switch_status).performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertFalse(popup.isShowing());
    assertEquals(page.getString(R.string.screen_dialog_content), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    // No leaves the preference at its default of true and keeps the page open.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefs_key_aa_enable", true));
    assertFalse(page.isFinishing());

    page.findViewById(R.id.popmenu).performClick();
    popup.getContentView().findViewById(R.id.switch_status).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefs_key_aa_enable", true));
    assertTrue(page.isFinishing());

    // Once the preference is false, turning the screen on starts no page, and the service has
    // stopped itself.
    assertNull("the page no longer comes", screenOn());
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test
  public void theHouseAdShowsAndATapWhileLockedAsksToUnlock() throws Exception {
    setBattery(60, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
    startApp();
    // join waits for the ad pool's background load thread. The idle then runs what that thread
    // posted to the main looper, so the house ad is ready before the page opens.
    AdManager.getInstance().nativeAds.get(AdPlacement.ENUM_MAIN_FRAGMENT_NATIVE.placementId).adPool.loadThread.join();
    shadowOf(Looper.getMainLooper()).idle();
    BatteryActivity page = screenOn().get();

    ViewGroup ad = page.findViewById(R.id.native_ad_container);
    assertEquals(View.VISIBLE, ad.getVisibility());
    assertEquals("House app", text(page, R.id.ad_title));
    assertEquals("A house ad", text(page, R.id.ad_desc));

    // With the keyguard locked, a tap on the ad opens HelpActivity, shows the unlock toast and
    // finishes the page.
    lock();
    page.findViewById(R.id.ad_title).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(helpStarted());
    assertEquals(page.getString(R.string.msg_unlock_device), ShadowToast.getTextOfLatestToast());
    assertTrue(page.isFinishing());
  }

  @Test
  public void anAdArrivingWhileThePageIsShownIsReportedVisibleOnce() throws Exception {
    setBattery(60, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
    startApp();
    NativeAdLoader loader = AdManager.getInstance().nativeAds.get(AdPlacement.ENUM_MAIN_FRAGMENT_NATIVE.placementId);
    loader.adPool.loadThread.join();
    shadowOf(Looper.getMainLooper()).idle();
    // The network fills with the house ad while the page, with no ad of its own yet, is shown.
    NativeAd fill = loader.adPool.ads.remove(0);
    BatteryActivity page = screenOn().get();
    ReflectionHelpers.<MoPubNative.MoPubNativeNetworkListener>getField(loader.moPubNative, "mMoPubNativeNetworkListener").onNativeLoad(fill);
    assertEquals("House app", text(page, R.id.ad_title));
    List<String> visible = new ArrayList<>();
    // Only EventLogger lines that start with AA_AD_VISIBLE are collected, so the check asserts
    // exactly one visibility event with its bundle.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventLogger")) {
      if (item.msg.startsWith("AA_AD_VISIBLE")) visible.add(item.msg);
    }
    assertEquals(Collections.singletonList("AA_AD_VISIBLE Bundle[{renderer_type=1}]"), visible);
  }

  /** Back, as the user leaves the page. */
  private static void leave(ActivityController<BatteryActivity> page) {
    // Back is pressed first, then the lifecycle is run down to destroy, as when the user leaves.
    page.get().onBackPressed();
    page.pause().stop().destroy();
  }

  @Test
  public void leavingThePageOpensHelpOnlyWhileLocked() throws Exception {
    setBattery(60, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
    startApp();
    // Unlocked, leaving starts no help screen.
    leave(screenOn());
    assertFalse(helpStarted());

    lock();
    leave(screenOn());
    assertTrue(helpStarted());
    // Unlike the locked ad tap, leaving while locked starts help without any toast.
    assertNull(ShadowToast.getLatestToast());
  }
}
