/*
 * Reads and writes single values in the default shared preferences. Each call picks its branch
 * from the runtime class of the value or default, so a putValue and a getValue given the same kind
 * of value meet the same stored type.
 */
package com.obmeren.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed access to the default shared preferences. The stored type follows the class of the
 * value (or of the default when reading): Boolean, Integer, Long, Float, otherwise String.
 */
public final class PreferenceUtils {

    private PreferenceUtils() {
    }

    /**
     * A default of null, or of any other class such as Double, reads the key as a String. A key
     * stored under a different type than the one chosen here makes the SharedPreferences getter
     * throw ClassCastException.
     */
    public static Object getValue(Context context, String key, Object defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (defaultValue instanceof Boolean) {
            return prefs.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return prefs.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return prefs.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return prefs.getFloat(key, (Float) defaultValue);
        }
        return prefs.getString(key, defaultValue == null ? null : defaultValue.toString());
    }

    public static void putValue(Context context, String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other class, for example a Double 1.5, is stored as its toString text "1.5"; a
            // null value handed to putString removes the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply updates the in-memory preferences at once and writes to disk later, so a getValue
        // right after this already sees the new value.
        editor.apply();
    }
}
