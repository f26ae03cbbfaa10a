/*
 * Tests PreferenceUtils' typed put and get against the default shared preferences. It also tests
 * how TimeWindowUtils picks a policy's block-window hours by the install audience stored under
 * com.install.referrer.audiences.type.
 */
package com.obmeren.common.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.obmeren.entity.NativePolicyScreenEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilsTest {

  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void storesEachTypeInTheDefaultPreferences() {
    PreferenceUtils.putValue(context, "b", true);
    PreferenceUtils.putValue(context, "i", 7);
    // 2^40 is outside int range, so this value round-trips only if it is kept as a long.
    PreferenceUtils.putValue(context, "l", 1L << 40);
    PreferenceUtils.putValue(context, "s", "US");
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    assertEquals(true, prefs.getBoolean("b", false));
    assertEquals(7, prefs.getInt("i", 0));
    assertEquals(1L << 40, prefs.getLong("l", 0));
    assertEquals("US", prefs.getString("s", null));
    assertEquals(true, PreferenceUtils.getValue(context, "b", false));
    assertEquals(7, PreferenceUtils.getValue(context, "i", 0));
    assertEquals(1L << 40, PreferenceUtils.getValue(context, "l", 0L));
    // An absent key gives back the default passed in.
    assertEquals("-", PreferenceUtils.getValue(context, "missing", "-"));
  }

  @Test
  public void blockWindowFollowsTheStoredAudience() {
    NativePolicyScreenEntity policy = new NativePolicyScreenEntity();
    policy.gp = 1;
    policy.app = 2;
    policy.ad = 3;
    policy.thr = -5;
    // With no audience stored yet, the result is the gp hours, 1.
    assertEquals(1, TimeWindowUtils.getBlockWindowHours(context, policy));
    // Audience 10002 gives the app hours (2) and 10003 the ad hours (3). Audience 20000 expects 0,
    // though thr is -5 and no field holds 0.
    int[] audiences = {10002, 10003, 20000};
    long[] hours = {2, 3, 0};
    for (int i = 0; i < audiences.length; i++) {
      PreferenceUtils.putValue(context, "com.install.referrer.audiences.type", audiences[i]);
      assertEquals(hours[i], TimeWindowUtils.getBlockWindowHours(context, policy));
    }
  }
}
