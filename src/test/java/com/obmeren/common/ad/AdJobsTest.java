/*
 * Robolectric tests that run the app's ad screens against their own config file and a loopback
 * picture server, then check what each screen shows, which request it builds and where ads stay
 * hidden. PhoneApp prepares all of this inside the application's onCreate, before the real startup
 * runs: it marks Play services installed, starts the server, writes the config, points the
 * "remote.config.file" property at it and fetches, then clears the AdManager, AdHostManager and
 * FloatManager singletons so startup builds them from that config. tearDown stops the server,
 * fetches again without the file and clears the singletons. Each test uses settle to wait for the
 * house-ad pools before it reads any view.
 */
package com.obmeren.common.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.CreatorResultActivity;
import com.google.zxing.client.android.ExitActivity;
import com.google.zxing.client.android.ResultActivity;
import com.google.zxing.client.android.SettingFragment;
import com.google.zxing.client.android.WebViewActivity;
import com.google.zxing.client.android.floatwindow.FloatAdActivity;
import com.google.zxing.client.android.floatwindow.FloatManager;
import com.mopub.nativeads.MoPubNative;
import com.obmeren.QRScannerApplication;
import com.obmeren.ads.AdHostManager;
import com.obmeren.common.ad.AdConstants.AdPlacement;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import qr.code.barcode.reader.scanner.R;
import qr.code.barcode.reader.scanner.StartApp;

/** The ad screens on a phone with Play services. Remote config lists one house ad (its pictures on a local
 *  server), native policies for the exit placement and one recommended app; the ad network has no fill. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AdJobsTest.PhoneApp.class)
public class AdJobsTest {
  /**
   * Placement id of the exit screen's native slot. The config keys its policy entries by this id,
   * so only this placement gets the title-and-description view policy and the per-audience demand
   * lists.
   */
  static final String EXIT_UNIT = AdPlacement.ENUM_EXIT_NATIVE.placementId;
  /**
   * Static because the application's onCreate starts it and tearDown, which runs on the test
   * instance, stops it.
   */
  static HttpServer server;
  /**
   * Paths of every request the picture server answered. It is synchronized because the server's
   * handler thread adds to it while the test thread reads it.
   */
  static final List<String> served = Collections.synchronizedList(new ArrayList<String>());

  /**
   * Default application for these tests. All of its setup runs before super.onCreate, so the app's
   * own startup already sees the package, the server and the config.
   */
  public static class PhoneApp extends QRScannerApplication {
    @Override public void onCreate() {
      try {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // A package info under the Play services name is enough for the shadow package manager to
        // report that package installed. The mainland test deletes it again in its last gate.
        shadowOf(getPackageManager()).installPackage(gms);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // One 8x8 RGB PNG is the body of every response, so each image URL in the config decodes
        // to a picture whatever its path.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] body = png.toByteArray();
        served.clear();
        // Port 0 lets the system pick a free port, and that port is read back for the base URL, so
        // no fixed port has to be free.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The path is recorded before the answer is sent; the exit check later expects /icon.png
        // and /img.png among the recorded paths.
        server.createContext("/", ex -> {
          served.add(ex.getRequestURI().getPath());
          ex.sendResponseHeaders(200, body.length);
          ex.getResponseBody().write(body);
          ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        File config = File.createTempFile("ads", ".json");
        config.deleteOnExit();
        // The config has one house app whose picture and icon come from the server, and an
        // exit-unit view policy with title and description on and both images off. It also has two
        // exit-unit demand entries and one recommended app. FacebookNative has gp true and app
        // false, and GooglePlayServicesNative the reverse. The policy test expects an organic
        // install to exclude the second and an appcross recommend install to exclude the first.
        Files.write(config.toPath(), ("{\"json_local_natives\":{\"local_apps\":[{\"packageName\":\"com.example.house\","
            + "\"title\":\"House App\",\"detail\":\"Scan less, do more\",\"imgUrl\":\"" + base + "/img.png\",\"iconUrl\":\"" + base + "/icon.png\"}]},"
            + "\"json_native_policy\":{\"entities\":[{\"id\":\"" + EXIT_UNIT + "\",\"title_enable\":true,\"description_enable\":true,"
            + "\"main_image_enable\":false,\"icon_image_enable\":false}]},"
            + "\"json_native_channel_policy\":{\"entities\":[{\"id\":\"" + EXIT_UNIT + "\",\"entities\":["
            + "{\"demand\":\"FacebookNative\",\"gp\":true,\"app\":false,\"ad\":true,\"thr\":true},"
            + "{\"demand\":\"GooglePlayServicesNative\",\"gp\":false,\"app\":true,\"ad\":true,\"thr\":true}]}]},"
            + "\"json_recommend_apps\":{\"recommend_apps\":[{\"packagename\":\"com.example.rec\",\"uri\":\"market://details?id=com.example.rec\","
            + "\"detail\":\"Rec\",\"icon_url\":\"" + base + "/rec.png\"}]}}").getBytes("UTF-8"));
        // The fetch below loads the file this property names. tearDown clears the property and
        // fetches again.
        System.setProperty("remote.config.file", config.getPath());
      } catch (Exception e) {
        // Any failure setting up the server or the file stops the application from starting, so no
        // test runs without the config.
        throw new IllegalStateException(e);
      }
      FirebaseRemoteConfig.getInstance().fetch();
      // Singletons left from an earlier test are dropped here so that startup creates them against
      // the fresh config and server. FloatManager's instance is cleared through reflection.
      AdManager.instance = null;
      AdHostManager.instance = null;
      ReflectionHelpers.setStaticField(FloatManager.class, "instance", null);
      super.onCreate();
    }
  }

  /** The same phone with a mainland SIM. */
  public static class MainlandApp extends PhoneApp {
    @Override public void onCreate() {
      // The SIM country is set before PhoneApp's onCreate, so it is already "cn" when the app's
      // startup decides about ads.
      shadowOf((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("cn");
      super.onCreate();
    }
  }

  private final QRScannerApplication app = (QRScannerApplication) RuntimeEnvironment.getApplication();

  @After
  public void tearDown() {
    // Without this stop, the static server keeps its thread and port. Clearing the property before
    // the fetch returns the remote config to its defaults for later tests.
    server.stop(0);
    System.clearProperty("remote.config.file");
    FirebaseRemoteConfig.getInstance().fetch();
    AdManager.instance = null;
    AdHostManager.instance = null;
    ReflectionHelpers.setStaticField(FloatManager.class, "instance", null);
  }

  /** The house-ad pools have read the config and their ads have arrived on the main thread. */
  private static void settle() throws Exception {
    // Joins each native loader's pool thread for up to 5 s per loader, then runs everything posted
    // to the main looper. This way ads loaded in the background are delivered before a screen is
    // built or checked.
    for (NativeAdLoader loader : AdManager.getInstance().nativeAds.values()) loader.adPool.loadThread.join(5000);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String adTitle(Activity screen) {
    TextView title = ((ViewGroup) screen.findViewById(R.id.ad_container)).findViewById(R.id.ad_title);
    // Returns null when the ad container holds no title view, which happens when no ad was bound
    // into it.
    return title == null ? null : title.getText().toString();
  }

  private Intent nextStarted() {
    // Returns the first activity started since the last call and discards the rest, so each check
    // after a tap sees only what that tap started.
    Intent next = shadowOf(app).getNextStartedActivity();
    while (shadowOf(app).getNextStartedActivity() != null) { }
    return next;
  }

  @Test
  public void houseAdFillsEachScreenAndATapOpensItsMarketLink() throws Exception {
    // The app start preloads the charging page's placement only (with AppMonet's init).
    assertEquals(Collections.singleton(AdPlacement.ENUM_MAIN_FRAGMENT_NATIVE.placementId), AdManager.getInstance().nativeAds.keySet());
    assertFalse(ShadowLog.getLogsForTag("AppMonet").isEmpty());

    // The exit screen requests its placement: no fill, and its house-ad pool fills meanwhile.
    Robolectric.buildActivity(ExitActivity.class).setup().pause().stop().destroy();
    assertTrue(AdManager.getInstance().nativeAds.containsKey(EXIT_UNIT));
    settle();
    ExitActivity exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
    assertEquals("House App", adTitle(exit));
    assertEquals("Scan less, do more", ((TextView) exit.findViewById(R.id.ad_desc)).getText().toString());
    assertEquals(exit.getString(R.string.install), ((TextView) exit.findViewById(R.id.call_to_action)).getText().toString());
    ImageView icon = exit.findViewById(R.id.ad_icon);
    ImageView picture = exit.findViewById(R.id.ad_image);
    // Images load off the main thread. The loop waits up to 500 rounds of 20 ms, about 10 s, and
    // idles the main looper each round until both image views have a drawable.
    for (int i = 0; i < 500 && (icon.getDrawable() == null || picture.getDrawable() == null); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertNotNull(icon.getDrawable());
    assertNotNull(picture.getDrawable());
    assertTrue(served.containsAll(Arrays.asList("/icon.png", "/img.png")));

    exit.findViewById(R.id.call_to_action).performClick();
    // Only the prefix is checked: the house package plus a referrer with source appcross and
    // medium localnative. Whatever follows utm_campaign= is left free.
    String market = "market://details?id=com.example.house&referrer=utm_source%3Dappcross%26utm_medium%3Dlocalnative%26utm_campaign%3D";
    assertTrue(nextStarted().getDataString().startsWith(market));
    // The tap dropped the ad from the screen; the pool shows it again, still working.
    ExitActivity again = Robolectric.buildActivity(ExitActivity.class).setup().get();
    // On the rebuilt screen the title is tapped instead of the button, and it must lead to the
    // same link.
    again.findViewById(R.id.ad_title).performClick();
    assertTrue(nextStarted().getDataString().startsWith(market));

    // The result, created-code, web and floating ad screens: each requests its own placement.
    Intent result = new Intent(app, ResultActivity.class).putExtra("Type", "TEXT").putExtra("DisplayContents", "hello");
    for (Intent screen : Arrays.asList(result, new Intent(app, CreatorResultActivity.class),
        new Intent(app, WebViewActivity.class), new Intent(app, FloatAdActivity.class))) {
      Class<? extends Activity> cls = Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class);
      // Same pattern as the exit screen: one instance requests the placement, settle runs, then a
      // fresh instance must show the house ad. The screen's class name is the failure message.
      Robolectric.buildActivity(cls, screen).setup().pause().stop().destroy();
      settle();
      assertEquals(cls.getSimpleName(), "House App", adTitle(Robolectric.buildActivity(cls, screen).setup().get()));
    }
    // By this point every AdPlacement must have a loader, so a new placement fails here until some
    // screen above requests it.
    for (AdPlacement placement : AdPlacement.values()) {
      assertTrue(placement.name(), AdManager.getInstance().nativeAds.containsKey(placement.placementId));
    }
  }

  private static Map<String, Object> extras(MoPubNative request) {
    // mLocalExtras is a private MoPubNative field read through reflection. The policy's excluded
    // demands appear in it under exclude_demand_class.
    return ReflectionHelpers.getField(request, "mLocalExtras");
  }

  @Test
  public void nativePoliciesShapeTheRequestForTheInstallAudience() throws Exception {
    Robolectric.buildActivity(ExitActivity.class).setup();
    // The exit screen's setup alone creates its loader and request. No settle is needed because
    // only the request's configuration is read.
    MoPubNative request = AdManager.getInstance().nativeAds.get(EXIT_UNIT).moPubNative;
    // No referrer: an organic (gp) install, whose policy drops GooglePlayServicesNative.
    assertEquals(Collections.singleton("GooglePlayServicesNative"), extras(request).get("exclude_demand_class"));
    List<?> renderers = ReflectionHelpers.getField(request, "mAdRenderers");
    // The view binder of the last renderer carries the clickable flags.
    Object binder = ReflectionHelpers.getField(renderers.get(renderers.size() - 1), "mViewBinder");
    for (String part : new String[] {"titleClickable", "textClickable", "mainImageClickable", "iconImageClickable"}) {
      // Expects true for titleClickable and textClickable and false for both image flags. This
      // matches the exit policy, which enables title and description and disables both images.
      assertEquals(part, part.startsWith("title") || part.startsWith("text"), ReflectionHelpers.getField(binder, part));
    }
    // A placement without policies keeps every demand.
    Robolectric.buildActivity(WebViewActivity.class).setup();
    assertFalse(extras(AdManager.getInstance().nativeAds.get(AdPlacement.ENUM_WEBVIEW_NATIVE.placementId).moPubNative)
        .containsKey("exclude_demand_class"));

    // An install from a cross-promotion: the next process builds the request for that audience.
    app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
        .putExtra("referrer", "utm_source%3Dappcross%26utm_medium%3Drecommend"));
    // Idling lets the receiver handle the broadcast. Dropping AdManager then makes the next exit
    // screen build a fresh request for the stored audience.
    shadowOf(Looper.getMainLooper()).idle();
    AdManager.instance = null;
    Robolectric.buildActivity(ExitActivity.class).setup();
    assertEquals(Collections.singleton("FacebookNative"),
        extras(AdManager.getInstance().nativeAds.get(EXIT_UNIT).moPubNative).get("exclude_demand_class"));
  }

  private static int adItems() {
    // Counts the children of the floating menu's item layout; with ads hidden the test expects
    // three.
    return ((ViewGroup) FloatManager.getInstance(RuntimeEnvironment.getApplication()).getMenuView()
        .findViewById(R.id.item_layout)).getChildCount();
  }

  @Test
  @Config(application = MainlandApp.class)
  public void adsHiddenWhereMainlandDetectorSaysSo() throws Exception {
    // Mainland SIM at the start: no preload, no slot, no recommended apps, no ad item in the floating menu.
    assertTrue(AdManager.getInstance().nativeAds.isEmpty());
    assertTrue(ShadowLog.getLogsForTag("AppMonet").isEmpty());
    // Supplies the beep's media info before CaptureActivity is built.
    StartApp.host();
    CaptureActivity main = Robolectric.buildActivity(CaptureActivity.class,
        new Intent(app, CaptureActivity.class).putExtra("need_to_setting_page", true)).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    int settings = 0;
    for (Fragment page : main.getSupportFragmentManager().getFragments()) {
      if (page instanceof SettingFragment) {
        assertEquals(View.GONE, page.getView().findViewById(R.id.relative_recommend_layout).getVisibility());
        settings++;
      }
    }
    assertEquals(1, settings);
    FloatManager.getInstance(app).showFloatWindow(app);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(3, adItems());

    TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    String prime = app.getString(R.string.billing_prime);
    // The gates apply in turn and none undoes an earlier one. First comes the mainland SIM alone,
    // then a US SIM with operator 46001, then operator 310260 with the billing_prime preference
    // set to 1. Last, that preference is removed and Play services is deleted.
    Runnable[] gates = {
        () -> { },
        () -> { shadowOf(phone).setSimCountryIso("us"); shadowOf(phone).setNetworkOperator("46001"); },
        () -> { shadowOf(phone).setNetworkOperator("310260");
                PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(prime, 1).commit(); },
        () -> { PreferenceManager.getDefaultSharedPreferences(app).edit().remove(prime).commit();
                shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms"); },
    };
    // After each gate a new exit screen is built and settled. No loader may exist and the ad
    // container must stay empty.
    for (Runnable gate : gates) {
      gate.run();
      ExitActivity exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
      settle();
      assertTrue(AdManager.getInstance().nativeAds.isEmpty());
      assertEquals(0, ((ViewGroup) exit.findViewById(R.id.ad_container)).getChildCount());
    }
  }
}
