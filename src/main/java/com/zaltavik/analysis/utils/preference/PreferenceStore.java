/*
 * Keeps one SharedPreferences file in a static field, set by init and used by every getter and
 * setter. Calling init again replaces it.
 */
package com.zaltavik.analysis.utils.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltavik.analysis.strings.ServiceKeys;

/**
 * The SDK's own preferences file; reads give null and writes are dropped before init.
 */
public class PreferenceStore {

    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences(ServiceKeys.PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return preferences == null ? null : preferences.getString(key, null);
    }

    public static void putString(String key, String value) {
        if (preferences != null) {
            // apply saves to disk asynchronously, but a getString right after already sees the new
            // value.
            preferences.edit().putString(key, value).apply();
        }
    }
}
