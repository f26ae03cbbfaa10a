// Stand-in for Firebase Remote Config's com.google.firebase.remoteconfig.FirebaseRemoteConfig.
// The "server" is a local JSON file: one object whose keys are the config keys. A string value is
// served as it is, any other value (object, array, number, boolean) as its JSON text. The file is
// the system property "remote.config.file", else "remote-config.json" in the working directory.
// Its values are read when the client is made (as if activated by an earlier fetch) and again on
// each fetch(); they override the defaults handed in by setDefaults. A key in neither gives "".
// Namespaces are not kept apart: every namespace reads the same values.
package com.google.firebase.remoteconfig;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static final String FILE_PROPERTY = "remote.config.file";
    private static final String DEFAULT_FILE = "remote-config.json";

    private static FirebaseRemoteConfig instance;

    private volatile Map<String, String> defaults = Collections.emptyMap();
    private volatile Map<String, String> fetched = Collections.emptyMap();

    private FirebaseRemoteConfig() {
        fetch();
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    private static File getConfigFile() {
        return new File(System.getProperty(FILE_PROPERTY, DEFAULT_FILE));
    }

    public void setDefaults(Map<String, Object> values) {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            map.put(entry.getKey(), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
        }
        defaults = map;
    }

    /**
     * Reads the file and makes its values current. A missing file serves no values; an unreadable
     * one keeps the values served before.
     */
    public void fetch() {
        File file = getConfigFile();
        if (!file.isFile()) {
            Log.i(TAG, "no remote config at " + file.getAbsolutePath());
            fetched = Collections.emptyMap();
            return;
        }
        try {
            JSONObject json = new JSONObject(readFile(file));
            Map<String, String> map = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.get(key);
                map.put(key, value == JSONObject.NULL ? "" : String.valueOf(value));
            }
            fetched = map;
            Log.i(TAG, "fetched " + map.size() + " values from " + file.getAbsolutePath());
        } catch (IOException | JSONException e) {
            Log.w(TAG, "cannot read remote config " + file.getAbsolutePath() + ": " + e);
        }
    }

    public String getString(String key, String namespace) {
        String value = fetched.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value != null ? value : "";
    }

    public boolean getBoolean(String key, String namespace) {
        String value = getString(key, namespace).trim().toLowerCase(Locale.US);
        return value.equals("1") || value.equals("true") || value.equals("t")
                || value.equals("yes") || value.equals("y") || value.equals("on");
    }

    private static String readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
