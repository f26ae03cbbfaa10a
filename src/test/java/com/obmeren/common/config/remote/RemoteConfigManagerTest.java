/*
 * Checks that RemoteConfigManager answers from built-in defaults until a fetch reads the JSON file
 * named by the remote.config.file property. After that fetch the file's values win, an object
 * value comes back as compact JSON text and an unknown key gives an empty string.
 */
package com.obmeren.common.config.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigManagerTest {

  @After
  public void noServer() {
    // Clearing the property and fetching again makes the singleton drop the file's values before
    // the next test.
    System.clearProperty("remote.config.file");
    RemoteConfigManager.getInstance().fetch();
  }

  @Test
  public void servesFetchedValuesOverDefaultsAndEmptyForUnknownKeys() throws Exception {
    RemoteConfigManager config = RemoteConfigManager.getInstance();
    assertTrue(config.remoteConfig.getString("json_lock_ad_policy", "configns:firebase").contains("str_ad_refresh_interval"));
    assertTrue(config.remoteConfig.getBoolean("bool_enable_crash_dialog", "configns:firebase"));

    File file = File.createTempFile("remote-config", ".json");
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write("{\"bool_enable_crash_dialog\": false, \"json_recommend_apps\": {\"recommend_apps\": [1]}}".getBytes("UTF-8"));
    }
    System.setProperty("remote.config.file", file.getPath());
    config.fetch();
    assertEquals(false, config.remoteConfig.getBoolean("bool_enable_crash_dialog", "configns:firebase"));
    // The spaces written to the file are gone, so the object value is returned in compact form
    // rather than as the raw text.
    assertEquals("{\"recommend_apps\":[1]}", config.remoteConfig.getString("json_recommend_apps", "configns:firebase"));
    assertEquals("", config.remoteConfig.getString("no_such_key", "configns:firebase"));
  }
}
