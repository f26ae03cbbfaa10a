/*
 * Robolectric tests for the background analytics service that the Application starts and for the
 * install-referrer broadcast. Both are observed only through messages logged under the EventLogger
 * tag and through default shared preferences. The remote config source is redirected by the
 * remote.config.file system property to a temporary JSON file. After each test the property is
 * cleared and the config singleton fetches again, so later tests do not inherit the file's values.
 */
package com.obmeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.obmeren.common.config.remote.RemoteConfigManager;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The analytics service the Application starts, and the install-referrer broadcast. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

  /**
   * Clearing the property before fetch makes the shared RemoteConfigManager reload from its normal
   * source rather than the deleted test file.
   */
  @After
  public void noServer() {
    System.clearProperty("remote.config.file");
    RemoteConfigManager.getInstance().fetch();
  }

  /**
   * Returns the messages in the order they were logged, which lets the referrer test check event
   * positions.
   */
  private static List<String> events() {
    List<String> events = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventLogger")) events.add(item.msg);
    return events;
  }

  private static int count(String event) {
    int n = 0;
    for (String e : events()) if (e.equals(event)) n++;
    return n;
  }

  /**
   * Reads str_probe from the singleton's current values, so it shows which version of the config
   * file the last fetch saw.
   */
  private static String probe() {
    return RemoteConfigManager.getInstance().remoteConfig.getString("str_probe", "configns:firebase");
  }

  @Test
  public void serviceFetchesConfigHourlyAndLogsWakeUpOnceIn12Hours() throws Exception {
    Intent started;
    // Skips any other services the Application started until the AnalyticService intent turns up.
    // The loop body is empty on purpose, and started ends as null if the queue runs out first.
    while ((started = shadowOf(app).getNextStartedService()) != null
        && !started.getComponent().getClassName().equals(AnalyticService.class.getName())) { }
    assertTrue("the Application starts the service", started != null);
    File config = File.createTempFile("remote-config", ".json");
    config.deleteOnExit();
    Files.write(config.toPath(), "{\"str_probe\":\"one\"}".getBytes("UTF-8"));
    // The property is set before the service is created, so its first fetch reads "one".
    System.setProperty("remote.config.file", config.getPath());

    // The service is started with the very intent the Application sent, using flags 0 and start id
    // 1.
    ServiceController<AnalyticService> service = Robolectric.buildService(AnalyticService.class, started).create().startCommand(0, 1);
    // The service does its work on the looper behind its serviceHandler field, so idling that
    // looper runs the pending fetch and logging inside the test thread.
    Looper looper = ((Handler) ReflectionHelpers.getField(service.get(), "serviceHandler")).getLooper();
    shadowOf(looper).idle();
    assertEquals("one", probe());
    assertEquals(1, count("service_wake_up"));
    long stamp = prefs.getLong("pref_last_time", 0);
    assertTrue(Math.abs(System.currentTimeMillis() - stamp) < 60_000);

    // The file changes to "two". At 59 minutes the value is still "one", and it becomes "two" only
    // when the 60th minute passes, which pins the fetch period to one hour.
    Files.write(config.toPath(), "{\"str_probe\":\"two\"}".getBytes("UTF-8"));
    shadowOf(looper).idleFor(Duration.ofMinutes(59));
    assertEquals("one", probe());
    shadowOf(looper).idleFor(Duration.ofMinutes(1));
    assertEquals("two", probe());
    assertEquals("an hour later: no second wake-up", 1, count("service_wake_up"));

    // Back-dating the last wake-up by 13 hours puts it outside the 12-hour window, so the next
    // hourly tick logs a second wake-up and refreshes the stamp.
    prefs.edit().putLong("pref_last_time", System.currentTimeMillis() - Duration.ofHours(13).toMillis()).commit();
    shadowOf(looper).idleFor(Duration.ofHours(1));
    assertEquals(2, count("service_wake_up"));
    assertTrue(prefs.getLong("pref_last_time", 0) >= stamp);

    // Destroying the service should quit its looper thread. join waits up to 5 seconds before the
    // thread is checked.
    service.destroy();
    looper.getThread().join(5000);
    assertFalse("the destroyed service's thread ends", looper.getThread().isAlive());
  }

  /**
   * Clears preferences and logs so each call sees only its own events and stored audience, then
   * sends the referrer broadcast and idles the main looper so the receiver runs. A null referrer
   * leaves the extra out.
   */
  private List<String> refer(String referrer) {
    prefs.edit().clear().commit();
    ShadowLog.clear();
    Intent install = new Intent("com.android.vending.INSTALL_REFERRER");
    if (referrer != null) install.putExtra("referrer", referrer);
    app.sendBroadcast(install);
    shadowOf(Looper.getMainLooper()).idle();
    return events();
  }

  @Test
  public void installReferrerLogsItsCampaignAndStoresTheAudience() {
    // The referrer arrives percent-encoded, with %3D for '=' and %26 for '&', and is decoded
    // before its utm parameters are read.
    List<String> events = refer("utm_source%3Dappcross%26utm_medium%3Drecommend%26utm_campaign%3Dspring%26utm_term%3Dqr");
    // The order is fixed: install_total, then the audience event, then install_with_referrer with
    // the parsed parameters.
    assertEquals("install_total", events.get(0));
    assertEquals("AUDIENCES_APPCROSS", events.get(1));
    String params = events.get(2);
    assertTrue(params, params.startsWith("install_with_referrer") && params.contains("utm_campaign=spring")
        && params.contains("utm_source=appcross") && params.contains("utm_term=qr"));
    assertEquals(10002, prefs.getInt("com.install.referrer.audiences.type", 0));

    // Each case holds a plain referrer, the audience event expected second and the audience type
    // expected in preferences.
    String[][] cases = {
        {"utm_source=google-play&utm_medium=organic", "AUDIENCE_GP_ORGANIC", "10001"},
        {"gclid=x&campaignid=42&campaigntype=search", "AUDIENCES_ADWORDS", "10003"},
        {"utm_source=partner&utm_medium=banner", "AUDIENCES_THIRD_PART", "20000"},
    };
    for (String[] c : cases) {
      assertEquals(c[1], refer(c[0]).get(1));
      assertEquals(Integer.parseInt(c[2]), prefs.getInt("com.install.referrer.audiences.type", 0));
    }
    // A missing extra logs install_no_referrer. An invalid escape such as %zz logs the parse
    // exception, and because refer clears preferences first, the final check shows that the failed
    // parse stored no audience type.
    assertTrue(refer(null).contains("install_no_referrer"));
    assertTrue(refer("utm_source%zz").contains("install_parse_referrer_exception"));
    assertFalse(prefs.contains("com.install.referrer.audiences.type"));
  }
}
