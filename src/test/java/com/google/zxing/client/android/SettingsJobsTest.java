/*
 * Robolectric tests for the screens around the scanner: the Settings page and the old preference
 * screen, the floating-window permission flow, About, FAQ, feedback with pictures, the crash
 * handler and bug report, the splash and guide on first launch, and the exit dialog with today's
 * counts. Remote configuration is loaded from a temporary JSON file named by a system property,
 * and the @After method clears that property and the report-server property and fetches again, so
 * later tests see the default configuration. Local HTTP servers serve icons and receive bug
 * reports. Most tests launch through StartApp and drain the queued intents first, so next()
 * returns only what a tap started.
 */
package com.google.zxing.client.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import bugreport.server.BugReportServer;
import com.google.zxing.client.android.floatwindow.FloatManager;
import com.net.http.async.HttpRequestClient;
import com.obmeren.callflash.SettingCallScreenActivity;
import com.obmeren.common.billing.BillingActivity;
import com.obmeren.common.config.remote.RemoteConfigManager;
import com.obmeren.intent.CountryPickerDialog;
import com.obmeren.intent.IntentUtils;
import com.obmeren.intent.MainlandDetector;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import qr.code.barcode.reader.scanner.StartApp;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
  /**
   * The store page of this app, expected from every rate-us tap.
   */
  private static final String STORE = "market://details?id=qr.code.barcode.reader.scanner";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The default preferences the app reads; tests set and read their keys directly.
   */
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

  @After
  public void restore() {
    // Undoes remoteConfig() and the report-server property, then fetches so the configuration goes
    // back to its default.
    System.clearProperty("remote.config.file");
    System.clearProperty(HttpRequestClient.SERVER_PROPERTY);
    RemoteConfigManager.getInstance().fetch();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Takes the next queued started-activity intent, or null once the queue is empty.
   */
  private Intent next() {
    return shadowOf(app).getNextStartedActivity();
  }

  private static String cls(Intent i) {
    return i.getComponent().getClassName();
  }

  private static void click(Activity a, int id) {
    a.findViewById(id).performClick();
    idle();
  }

  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  /**
   * Launching queues the splash and guide screens as well; they are drained so next() sees only
   * what the test starts.
   */
  private CaptureActivity launch() throws Exception {
    CaptureActivity a = (CaptureActivity) StartApp.launch();
    while (next() != null) { }
    return a;
  }

  /** Taps the main screen's toolbar menu item that opens the preference screen. */
  static void tapSettingsInTheMenu(CaptureActivity main) {
    // Finds the item by its localized title and runs it as a toolbar tap would; ScanJobsTest also
    // uses this.
    android.view.Menu menu = main.toolbar.getMenu();
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getTitle().equals(main.getString(R.string.title_setting))) {
        ((android.support.v7.view.menu.MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
      }
    }
  }

  /**
   * Returns the first fragment of the given type, failing with the type's name when none is
   * attached.
   */
  private static <T extends Fragment> T page(CaptureActivity a, Class<T> type) {
    for (Fragment f : a.getSupportFragmentManager().getFragments()) {
      if (type.isInstance(f)) return type.cast(f);
    }
    throw new AssertionError(type.getName());
  }

  /**
   * Adds a package with only a name to the shadow package manager, so checks for installed apps
   * find it.
   */
  private void installed(String name) {
    PackageInfo p = new PackageInfo();
    p.packageName = name;
    shadowOf(app.getPackageManager()).installPackage(p);
  }

  /**
   * Sets this app's first-install time back by whole days; the splash and exit screens count days
   * from it.
   */
  private void installedDaysAgo(int days) {
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
        System.currentTimeMillis() - days * 24 * 3600 * 1000L;
  }

  /**
   * The file is deleted when the JVM exits; fetch() loads it right away through the system
   * property.
   */
  private void remoteConfig(String json) throws Exception {
    File file = File.createTempFile("remote", ".json");
    file.deleteOnExit();
    Files.write(file.toPath(), json.getBytes());
    System.setProperty("remote.config.file", file.getPath());
    RemoteConfigManager.getInstance().fetch();
  }

  /**
   * Builds one app entry for the recommendation lists; its detail text is "Detail of " plus the
   * package name, which the tests look for on screen.
   */
  private static String app(String pkg, String iconUrl) {
    return "{\"packagename\":\"" + pkg + "\",\"uri\":\"market://details?id=" + pkg + "\",\"detail\":\"Detail of " + pkg
        + "\",\"icon_url\":\"" + iconUrl + "\"}";
  }

  /**
   * A 64×64 PNG written to the cache directory, used as a downloadable icon and as feedback
   * pictures.
   */
  private File png(String name) throws Exception {
    File file = new File(app.getCacheDir(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }

  /**
   * Checks that the intent is a chooser and returns the intent it wraps.
   */
  private static Intent chosen(Intent chooser) {
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
  }

  @Test
  public void settingsPageStoresSwitchesOpensScreensAndRecommendedApps() throws Exception {
    // Port 0 lets the system pick a free port, read back below to build the icon URL; every path
    // answers with the same PNG bytes.
    HttpServer icons = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    final byte[] icon = Files.readAllBytes(png("icon.png").toPath());
    icons.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, icon.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(icon);
      }
    });
    icons.start();
    String url = "http://127.0.0.1:" + icons.getAddress().getPort() + "/icon.png";
    installed("com.google.android.gms");
    installed("com.example.installed");
    // Three recommended apps (one installed, this app itself, and com.example.b) and two pushed
    // menu apps (com.example.c with an icon, com.example.d with an empty icon URL).
    remoteConfig("{\"json_recommend_apps\":{\"recommend_apps\":[" + app("com.example.installed", url) + ","
        + app(app.getPackageName(), url) + "," + app("com.example.b", url) + "]},"
        + "\"json_recommend_apps_menu\":{\"push_apps\":[" + app("com.example.c", url) + "," + app("com.example.d", "") + "]}}");
    CaptureActivity a = launch();
    ViewPager pager = a.findViewById(R.id.view_pager);
    pager.setCurrentItem(CaptureActivity.SETTING_PAGE, false);
    idle();
    SettingFragment settings = page(a, SettingFragment.class);
    View v = settings.getView();

    // Rows, preference keys and default states are matched by index.
    int[] rows = {R.id.use_auto_focus, R.id.touch_focus, R.id.invert_scan, R.id.beep, R.id.vibrate, R.id.open_web_pages};
    String[] keys = {"preferences_auto_focus", "preferences_touch_focus", "preferences_invert_scan", "preferences_play_beep",
        "preferences_vibrate", "preferences_auto_open_web"};
    boolean[] defaults = {true, true, false, true, false, false};
    for (int i = 0; i < rows.length; i++) {
      SwitchCompat sw = v.findViewById(rows[i]).findViewById(R.id.setting_switch);
      assertEquals(keys[i], defaults[i], sw.isChecked());
      // Each tap flips the switch and stores the opposite of the default under its key.
      sw.performClick();
      assertEquals(keys[i], !defaults[i], prefs.getBoolean(keys[i], defaults[i]));
    }
    // Back on the scan page the scanner reads them: beep off, vibration on.
    pager.setCurrentItem(CaptureActivity.SCAN_PAGE, false);
    idle();
    CaptureFragment scan = page(a, CaptureFragment.class);
    // After the loop beep is off and vibration on, so playing the feedback gives no media player
    // and a 200 ms vibration.
    scan.beepManager.playBeepSoundAndVibrate();
    assertNull(ReflectionHelpers.getField(scan.beepManager, "mediaPlayer"));
    assertEquals(200L, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    // Back on the rebuilt settings page the switches still read what was chosen.
    pager.setCurrentItem(CaptureActivity.SETTING_PAGE, false);
    idle();
    v = settings.getView();
    for (int i = 0; i < rows.length; i++) {
      SwitchCompat sw = v.findViewById(rows[i]).findViewById(R.id.setting_switch);
      assertEquals(keys[i], !defaults[i], sw.isChecked());
      assertEquals(keys[i], !defaults[i], prefs.getBoolean(keys[i], defaults[i]));
    }

    // The call-screen row waits for CallFlashUtils.
    assertEquals(View.GONE, v.findViewById(R.id.call_screen).getVisibility());
    prefs.edit().putBoolean("callflash_enabled_from_server", true).putBoolean("pref_enable_call_screen", false).commit();
    // Detaching and attaching the fragment rebuilds its view, which reads the call-screen
    // preferences again.
    a.getSupportFragmentManager().beginTransaction().detach(settings).attach(settings).commitNow();
    v = settings.getView();
    View callScreen = v.findViewById(R.id.call_screen);
    assertEquals(View.VISIBLE, callScreen.getVisibility());
    assertEquals("Off", text(callScreen, R.id.setting_status));
    callScreen.performClick();
    assertEquals(SettingCallScreenActivity.class.getName(), cls(next()));

    v.findViewById(R.id.search_country).performClick();
    CountryPickerDialog countries = (CountryPickerDialog) ShadowDialog.getLatestDialog();
    // The picker's second row stores AU and closes the dialog.
    shadowOf((ListView) countries.findViewById(R.id.lv)).performItemClick(1);
    assertEquals("AU", prefs.getString("preferences_search_country", null));
    assertFalse(countries.isShowing());

    int[] screens = {R.id.faq, R.id.feedback, R.id.about, R.id.no_ads};
    Class<?>[] opened = {FAQActivity.class, FeedbackActivity.class, AboutActivity.class, BillingActivity.class};
    for (int i = 0; i < screens.length; i++) {
      v.findViewById(screens[i]).performClick();
      assertEquals(opened[i].getName(), cls(next()));
    }
    // Opening the billing screen records no purchase, so ads stay on.
    Robolectric.buildActivity(BillingActivity.class).setup();
    assertFalse("no purchase recorded", MainlandDetector.shouldHideAds(app));
    v.findViewById(R.id.rate_us).performClick();
    assertEquals(STORE, next().getDataString());

    // Recommended apps: only the one not installed, with its icon; a tap opens its market page.
    assertEquals(View.VISIBLE, v.findViewById(R.id.relative_recommend_layout).getVisibility());
    assertEquals("Detail of com.example.b", text(v, R.id.tv_recommend1));
    assertEquals(View.GONE, v.findViewById(R.id.linear_recommend2_layout).getVisibility());
    ImageView iconView = v.findViewById(R.id.iv_recommend1);
    // The icon downloads in the background; the loop waits up to 500 × 10 ms = 5 s for a
    // BitmapDrawable.
    for (int i = 0; i < 500 && !(iconView.getDrawable() instanceof BitmapDrawable); i++) {
      Thread.sleep(10);
      idle();
    }
    assertTrue(iconView.getDrawable() instanceof BitmapDrawable);
    v.findViewById(R.id.linear_recommend1_layout).performClick();
    Intent market = next();
    assertEquals(Intent.ACTION_VIEW, market.getAction());
    assertEquals("market://details?id=com.example.b", market.getDataString());
    // A tap logs an event named click_push_ plus the app's detail text.
    assertTrue(ShadowLog.getLogsForTag("EventLogger").stream().anyMatch(l -> l.msg.equals("click_push_Detail of com.example.b")));

    // The menu icon rotates over the pushed apps; one without an icon is not shown.
    List<String> shown = new ArrayList<>();
    // Two menu rebuilds: the expected rotation shows com.example.c once and hides the item when it
    // comes to com.example.d, which has no icon.
    for (int i = 0; i < 2; i++) {
      a.invalidateOptionsMenu();
      idle();
      android.view.MenuItem item = a.toolbar.getMenu().findItem(R.id.recommend_app);
      if (item.isVisible()) {
        item.getActionView().findViewById(R.id.recommend_img).performClick();
        shown.add(next().getDataString());
      }
    }
    assertEquals(Collections.singletonList("market://details?id=com.example.c"), shown);
    // No store app on the device: a tap on the icon must not crash.
    shadowOf(app).checkActivities(true);
    a.invalidateOptionsMenu();
    idle();
    a.toolbar.getMenu().findItem(R.id.recommend_app).getActionView().findViewById(R.id.recommend_img).performClick();
    icons.stop(0);
  }

  @Test
  public void floatingWindowShowsWhenTheOverlayIsGrantedFromTheSettingsPage() throws Exception {
    CaptureActivity a = launch();
    ViewPager pager = a.findViewById(R.id.view_pager);
    pager.setCurrentItem(CaptureActivity.SETTING_PAGE, false);
    idle();
    // Overlay permission is refused at first, so the switch opens a confirmation dialog that leads
    // to the overlay settings.
    ShadowSettings.setCanDrawOverlays(false);
    page(a, SettingFragment.class).getView().findViewById(R.id.the_floating_window)
        .findViewById(R.id.setting_switch).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
    ShadowActivity.IntentForResult overlay = shadowOf(a).getNextStartedActivityForResult();
    // The permission is granted while the settings screen is away; the result code is
    // RESULT_CANCELED, and the window still shows because the permission is checked again.
    ShadowSettings.setCanDrawOverlays(true);
    shadowOf(a).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
    FloatManager bubble = FloatManager.getInstance(app);
    assertTrue(bubble.isShowing());
    // Hidden again so the test leaves no window showing.
    bubble.hideFloatWindow();
  }

  @Test
  public void oldPreferenceScreenFromTheMenuSetsBulkModeLogsScansAndShowsBubbleAfterOverlayGrant() throws Exception {
    CaptureActivity main = launch();
    tapSettingsInTheMenu(main);
    Intent opened = next();
    assertEquals(SettingsActivity.class.getName(), cls(opened));
    SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, opened).setup().visible().get();
    SettingsFragment f = (SettingsFragment) s.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    // Each preference click flips the stored value: bulk mode and vibration on, beep off.
    f.findPreference("preferences_bulk_mode").performClick();
    assertTrue(prefs.getBoolean("preferences_bulk_mode", false));
    f.findPreference("preferences_vibrate").performClick();
    f.findPreference("preferences_play_beep").performClick();
    assertTrue(prefs.getBoolean("preferences_vibrate", false));
    assertFalse(prefs.getBoolean("preferences_play_beep", true));
    assertTrue(ShadowLog.getLogsForTag("EventLogger").stream().anyMatch(l -> l.msg.equals("setting_vibrate")));

    click(s, R.id.menu_scan);
    assertEquals(CaptureActivity.class.getName(), cls(next()));

    // Floating window without the overlay permission: the dialog leads to its settings (request 1000).
    ShadowSettings.setCanDrawOverlays(false);
    // The preference is stored as on even before the permission is granted.
    f.findPreference("preferences_float_window").performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
    ShadowActivity.IntentForResult overlay = shadowOf(s).getNextStartedActivityForResult();
    // The overlay settings are opened for request code 1000.
    assertEquals(1000, overlay.requestCode);
    assertTrue(prefs.getBoolean("preferences_float_window", false));
    // Still without the permission, the result gives a denial toast and no bubble.
    shadowOf(s).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
    assertEquals("Permission denied by user", ShadowToast.getTextOfLatestToast());
    FloatManager bubble = FloatManager.getInstance(app);
    assertFalse(bubble.isShowing());
    ShadowSettings.setCanDrawOverlays(true);
    // The same result with the permission now granted shows the bubble.
    shadowOf(s).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
    assertTrue(bubble.isShowing());
    bubble.hideFloatWindow();
  }

  @Test
  public void aboutShowsVersionOpensStoreMailsAndShares() throws Exception {
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().visible().get();
    View root = about.getWindow().getDecorView();
    // The version text is "Version " plus the version name.
    assertEquals("Version 1.5.8-2018-05-15-112948", text(root, R.id.version_info));
    assertEquals(about.getString(R.string.about_activity_version_best_new), text(root, R.id.new_version));
    assertFalse(about.findViewById(R.id.check_new_version).isClickable());
    click(about, R.id.rate_us);
    assertEquals(STORE, next().getDataString());

    click(about, R.id.email_us);
    Intent mail = chosen(next());
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertEquals(about.getResources().getStringArray(R.array.config_Email)[0], mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    // The subject is the app name, the version, the country name, the formatted manufacturer, the
    // model and the Android release, joined by slashes.
    assertEquals(about.getString(R.string.app_name) + " V1.5.8/" + IntentUtils.getCountryName(about) + "/"
        + IntentUtils.formatManufacturer(Build.MANUFACTURER) + "/" + Build.MODEL + "/" + Build.VERSION.RELEASE,
        mail.getStringExtra(Intent.EXTRA_SUBJECT));

    click(about, R.id.about_share_app);
    assertEquals("https://play.google.com/store/apps/details?id=qr.code.barcode.reader.scanner",
        chosen(next()).getStringExtra(Intent.EXTRA_TEXT));

    // No mail app on the device: the toast says so.
    shadowOf(app).checkActivities(true);
    // With no activity able to handle mail, the tap shows the unavailable toast.
    click(about, R.id.email_us);
    assertEquals(about.getString(R.string.email_unavailable), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void faqListsQuestionsAndAnswersAndLeadsToFeedback() {
    FAQActivity faq = Robolectric.buildActivity(FAQActivity.class).setup().visible().get();
    ListView list = faq.findViewById(R.id.faq_listview);
    String[] questions = faq.getResources().getStringArray(R.array.faq_question);
    String[] answers = faq.getResources().getStringArray(R.array.faq_answer);
    assertEquals(questions.length, list.getAdapter().getCount());
    // Builds the last row through the adapter to check the Q: and A: prefixes on the matching
    // question and answer.
    View row = list.getAdapter().getView(questions.length - 1, null, list);
    assertEquals("Q: " + questions[questions.length - 1], text(row, R.id.question_tv));
    assertEquals("A: " + answers[questions.length - 1], text(row, R.id.answer_tv));
    click(faq, R.id.faq_btn);
    assertEquals(FeedbackActivity.class.getName(), cls(next()));
  }

  /**
   * Taps the add button, checks the image picker intent, and answers it with RESULT_OK and the
   * file's URI.
   */
  private void pick(Activity a, File image) {
    click(a, R.id.iv_add);
    ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
    assertEquals("image/*", picker.intent.getType());
    // The answer goes through the activity's result path, as a picker returning would.
    shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
  }

  private static boolean shown(Activity a, int id) {
    return a.findViewById(id).getVisibility() == View.VISIBLE;
  }

  @Test
  public void feedbackSendsTextPicturesAndCrashLog() throws Exception {
    FeedbackActivity fb = Robolectric.buildActivity(FeedbackActivity.class).setup().visible().get();
    // Submit stays unclickable until the issue text is filled in.
    assertFalse(fb.findViewById(R.id.tv_submit).isClickable());
    ((TextView) fb.findViewById(R.id.et_issue)).setText("It does not scan");
    assertTrue(fb.findViewById(R.id.tv_submit).isClickable());
    File one = png("one.png"), two = png("two.png"), three = png("three.png"), four = png("four.png");
    pick(fb, one);
    pick(fb, two);
    pick(fb, three);
    // Three pictures fill every slot, so the add button is hidden.
    assertFalse(shown(fb, R.id.ll_add));
    // Remove the first picture and add another: it takes the free slot, the others stay.
    click(fb, R.id.iv_delete1);
    // Deleting the first picture hides its slot and brings the add button back.
    assertFalse(shown(fb, R.id.fl_add1));
    assertTrue(shown(fb, R.id.ll_add));
    pick(fb, four);
    assertTrue(shown(fb, R.id.fl_add1) && shown(fb, R.id.fl_add2) && shown(fb, R.id.fl_add3));
    assertFalse(shown(fb, R.id.ll_add));

    // A crash log in the app's cache directory is attached when the agree box is ticked.
    File log = new File(IntentUtils.getCacheDirPath(fb) + "/crash_crash.log");
    Files.write(log.toPath(), "crash".getBytes());
    ((android.widget.CheckBox) fb.findViewById(R.id.cb_agree)).setChecked(true);
    // The mail carries the text with a trailing newline and the three pictures plus the log; the
    // sets are compared because the order of the streams is not fixed.
    click(fb, R.id.tv_submit);
    Intent mail = chosen(next());
    assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
    assertEquals("It does not scan\n", mail.getStringExtra(Intent.EXTRA_TEXT));
    List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    assertEquals(new HashSet<>(Arrays.asList(Uri.fromFile(four), Uri.fromFile(two), Uri.fromFile(three),
        Uri.fromFile(log))), new java.util.HashSet<>(files));

    // The screenshot variant: the picture comes with the intent and a reason is asked for.
    FeedbackForScreenShotActivity shot = Robolectric.buildActivity(FeedbackForScreenShotActivity.class,
        new Intent().setData(Uri.fromFile(one))).setup().visible().get();
    // The picture passed as intent data fills the first slot.
    assertTrue(shown(shot, R.id.fl_add1));
    // Drains anything the screen started so next() below sees only the submit.
    while (next() != null) { }
    ((TextView) shot.findViewById(R.id.et_issue)).setText("Blurry");
    // With no reason chosen the first submit only asks for one and starts nothing.
    click(shot, R.id.tv_submit);
    assertEquals("Please choose a reason", ShadowToast.getTextOfLatestToast());
    assertNull(next());
    // A second submit sends anyway; with no reason the text starts with an empty line.
    click(shot, R.id.tv_submit);
    assertEquals("\nBlurry\n", chosen(next()).getStringExtra(Intent.EXTRA_TEXT));
    // With reason 3 chosen, its text comes before the issue text.
    click(shot, R.id.rb_reason3);
    click(shot, R.id.tv_submit);
    mail = chosen(next());
    assertEquals(shot.getString(R.string.feedback_reason3_text) + "\nBlurry\n", mail.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals(Collections.singletonList(Uri.fromFile(one)), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    // Fill the three slots, remove the first and add another: it takes the free slot, none is lost.
    pick(shot, two);
    // Two more pictures after the screenshot fill all three slots.
    pick(shot, three);
    click(shot, R.id.iv_delete1);
    pick(shot, four);
    assertTrue(shown(shot, R.id.fl_add1) && shown(shot, R.id.fl_add2) && shown(shot, R.id.fl_add3));
    click(shot, R.id.tv_submit);
    assertEquals(new HashSet<>(Arrays.asList(Uri.fromFile(four), Uri.fromFile(two), Uri.fromFile(three))),
        new HashSet<>(chosen(next()).getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
  }

  @Test
  public void crashWritesLogOpensDialogAndReportReachesServer() throws Exception {
    // Mounted external storage lets the crash handler write its log.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The default handler writes the log, starts the crash dialog and kills the process.
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    String log = new String(Files.readAllBytes(new File(IntentUtils.getCacheDirPath(app), "crash_crash.log").toPath()));
    assertTrue(log.contains("IllegalStateException: boom"));
    Intent start = next();
    assertEquals(CrashDialogActivity.class.getName(), cls(start));
    assertTrue(start.getStringExtra("bug_detail").contains("IllegalStateException: boom"));

    // The dialog title is the app name followed by " has stopped".
    CrashDialogActivity dialog = Robolectric.buildActivity(CrashDialogActivity.class, start).setup().visible().get();
    assertEquals(dialog.getString(R.string.app_name) + " has stopped", text(dialog.getWindow().getDecorView(), R.id.tv_title));
    click(dialog, R.id.btn_report);
    ShadowActivity.IntentForResult report = shadowOf(dialog).getNextStartedActivityForResult();
    assertEquals(ReportBugActivity.class.getName(), cls(report.intent));
    ReportBugActivity sender = Robolectric.buildActivity(ReportBugActivity.class, report.intent).setup().visible().get();
    assertEquals(start.getStringExtra("bug_detail"), text(sender.getWindow().getDecorView(), R.id.tv_detail));

    // Saves the current network so it can be put back after the offline attempt.
    ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    android.net.NetworkInfo online = net.getActiveNetworkInfo();
    // With no active network, send only toasts that the network is unavailable.
    shadowOf(net).setActiveNetworkInfo(null);
    click(sender, R.id.btn_send);
    assertEquals(sender.getString(R.string.net_unavailable), ShadowToast.getTextOfLatestToast());
    shadowOf(net).setActiveNetworkInfo(online);

    // Port 0 picks a free port, and the report client is pointed at this server's URL.
    BugReportServer server = new BugReportServer(0);
    server.start();
    System.setProperty(HttpRequestClient.SERVER_PROPERTY, server.getUrl());
    click(sender, R.id.btn_send);
    // The upload runs off the main thread; the loop waits up to 1000 × 10 ms = 10 s for the sender
    // to finish.
    for (int i = 0; i < 1000 && !sender.isFinishing(); i++) {
      Thread.sleep(10);
      idle();
    }
    server.stop();
    // Exactly one report reaches the server, and it is the crash detail.
    assertEquals(Collections.singletonList(start.getStringExtra("bug_detail")), server.getReports());
    assertEquals(sender.getString(R.string.msg_send_successfully), ShadowToast.getTextOfLatestToast());
    // Passing the sender's result back to the dialog finishes it.
    shadowOf(dialog).receiveResult(report.intent, shadowOf(sender).getResultCode(), null);
    assertTrue(dialog.isFinishing());

    // "Don't show again": the next crash only writes the log.
    CrashDialogActivity again = Robolectric.buildActivity(CrashDialogActivity.class, start).setup().get();
    ((android.widget.CheckBox) again.findViewById(R.id.chb_show_dialog)).setChecked(true);
    // Ticking the box stores that the dialog should not be shown.
    assertFalse(prefs.getBoolean("pref_is_show_crash_dialog", true));
    // Drains queued intents so the assertion below checks only what the next crash starts.
    while (next() != null) { }
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("again"));
    assertNull(next());

    // A log that cannot be opened for writing: the crash still ends the app.
    ShadowProcess.clearKilledProcesses();
    File file = new File(IntentUtils.getCacheDirPath(app), "crash_crash.log");
    // A directory in the log file's place makes opening the log for writing fail.
    assertTrue(file.delete() && file.mkdir());
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("unlogged"));
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }

  @Test
  public void coldStartShowsSplashWithDaysAndGuideOnlyOnFirstRun() throws Exception {
    // Installed three days ago; the splash is expected to show 4, counting the install day as
    // well.
    installedDaysAgo(3);
    StartApp.launch();
    List<String> started = new ArrayList<>();
    Intent i;
    while ((i = next()) != null) started.add(cls(i));
    // The first launch starts both the splash and the guide; the order is not checked.
    assertEquals(new HashSet<>(Arrays.asList(SplashActivity.class.getName(), GuideActivity.class.getName())),
        new java.util.HashSet<>(started));

    // Times taken before and after creating the splash bound the moment its delay starts.
    long t0 = SystemClock.uptimeMillis();
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().visible().get();
    long t1 = SystemClock.uptimeMillis();
    View root = splash.getWindow().getDecorView();
    assertEquals("4", text(root, R.id.tv_splash));
    Spanned privacy = (Spanned) ((TextView) root.findViewById(R.id.privacy_policy_text2)).getText();
    assertEquals("https://docs.example/privacy-policy", privacy.getSpans(0, privacy.length(), URLSpan.class)[0].getURL());
    // Back is ignored while the splash shows.
    splash.onBackPressed();
    // 999 ms after the earliest possible start the splash is still open; 1000 ms after the latest
    // it has finished.
    ShadowLooper.idleMainLooper(t0 + 999 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
    assertFalse(splash.isFinishing());
    ShadowLooper.idleMainLooper(t1 + 1000 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
    assertTrue(splash.isFinishing());

    // Back is ignored on the guide; only the i_know button closes it.
    GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().visible().get();
    guide.onBackPressed();
    assertFalse(guide.isFinishing());
    click(guide, R.id.i_know);
    assertTrue(guide.isFinishing());

    // A second launch starts only the splash, so the guide appears on the first run alone.
    StartApp.launch();
    assertEquals(SplashActivity.class.getName(), cls(next()));
    assertNull(next());
  }

  @Test
  public void backOnMainScreenAsksToExitWithTodaysCounts() throws Exception {
    // Installed one day ago, so the exit screen shows 2 days; counts stamped now belong to today.
    installedDaysAgo(1);
    prefs.edit().putInt("pref_statistics_scan", 5).putInt("pref_statistics_create", 2)
        .putLong("pref_statistics_last_time", System.currentTimeMillis()).commit();
    CaptureActivity main = launch();
    // The exit screen is run twice: cancel keeps the main screen, confirm finishes it.
    for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
      main.onBackPressed();
      ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
      ExitActivity exit = Robolectric.buildActivity(ExitActivity.class, asked.intent).setup().visible().get();
      View root = exit.getWindow().getDecorView();
      assertEquals("2", text(root, R.id.tv_statistics_days));
      assertEquals("5", text(root, R.id.tv_statistics_scan));
      assertEquals("2", text(root, R.id.tv_statistics_create));
      // Back is ignored on the exit screen; only its two buttons close it.
      exit.onBackPressed();
      assertFalse(exit.isFinishing());
      click(exit, result == Activity.RESULT_OK ? R.id.exit_confirm : R.id.exit_cancel);
      assertTrue(exit.isFinishing());
      assertEquals(result, shadowOf(exit).getResultCode());
      shadowOf(main).receiveResult(asked.intent, result, shadowOf(exit).getResultIntent());
      // The main screen finishes only when the result is RESULT_OK.
      assertEquals(result == Activity.RESULT_OK, main.isFinishing());
    }
    // Counts of an earlier day are not today's.
    prefs.edit().putLong("pref_statistics_last_time", System.currentTimeMillis() - 24 * 3600 * 1000L).commit();
    // With the last count time a day ago, both counts show 0.
    ExitActivity exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
    assertEquals("0", text(exit.getWindow().getDecorView(), R.id.tv_statistics_scan));
    assertEquals("0", text(exit.getWindow().getDecorView(), R.id.tv_statistics_create));
  }
}
