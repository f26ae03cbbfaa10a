package com.obmeren.common.config.remote;

import android.content.Context;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.obmeren.common.utils.AppUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import qr.code.barcode.reader.scanner.R;

/**
 * Holds the remote config client. The app's own defaults (res/raw/remote_config_defaults.json,
 * one key each; an object value stands for its JSON text) are handed to it first, and fetched
 * values override them. A key in neither reads as "".
 */
public final class RemoteConfigManager {

    private static final String TAG = "RemoteConfigManager";

    private static RemoteConfigManager instance;

    public final FirebaseRemoteConfig remoteConfig;

    private RemoteConfigManager(Context context) {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        if (context != null) {
            remoteConfig.setDefaults(loadDefaults(context));
        }
    }

    public static synchronized RemoteConfigManager getInstance() {
        if (instance == null) {
            instance = new RemoteConfigManager(AppUtils.getAppContext());
        }
        return instance;
    }

    /**
     * Fetches the current values; they are served from then on.
     */
    public void fetch() {
        remoteConfig.fetch();
    }

    private static Map<String, Object> loadDefaults(Context context) {
        Map<String, Object> defaults = new HashMap<>();
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(R.raw.remote_config_defaults);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                defaults.put(key, String.valueOf(json.get(key)));
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot read the remote config defaults: " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return defaults;
    }
}
