package com.obmeren.intent;

/**
 * The {@code EntryParser} helper class includes functionality to parse settings entry.
 */
public final class EntryParser {

    /**
     * Extract key path from key, e.g., output "dial/86" if key is "86#dial#86"
     */
    public static String getKeyPath(String key) {
        // Limit -1 keeps trailing empty fields. A key that does not split into exactly three '#'
        // fields is returned unchanged.
        String[] keys = key.split("#", -1);
        if (keys.length == 3) {
            key = keys[1] + "/" + keys[2];
        }
        return key;
    }

    /**
     * Extract country code from key, e.g., output "86" if key is "86#dial#86"
     */
    public static String getCountryCode(String key) {
        // Same three-field rule as getKeyPath; only the last field is kept.
        String[] keys = key.split("#", -1);
        if (keys.length == 3) {
            key = keys[2];
        }
        return key;
    }
}
