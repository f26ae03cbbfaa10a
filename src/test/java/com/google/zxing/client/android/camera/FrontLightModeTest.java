/*
 * Checks that FrontLightMode.fromPreferences gives OFF while the front-light preference is unset,
 * and gives AUTO once the string "AUTO" is stored under that key.
 */
package com.google.zxing.client.android.camera;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrontLightModeTest {

  @Test
  public void readsTheStoredModeAndDefaultsToOff() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    assertEquals(FrontLightMode.OFF, FrontLightMode.fromPreferences(prefs));
    // commit() writes the value synchronously, so the read on the next line already sees AUTO.
    prefs.edit().putString("preferences_front_light_mode", "AUTO").commit();
    assertEquals(FrontLightMode.AUTO, FrontLightMode.fromPreferences(prefs));
  }
}
