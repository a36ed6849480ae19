/*
 * Reads, writes and removes string values in one private SharedPreferences file of the
 * application, and commits each change before the call returns.
 */
package com.lanmebex.android.config;

import android.content.Context;
import android.content.SharedPreferences;

final class PreferenceStore {

    private static final String PREFERENCES_NAME = "bastion_preferences";

    private final SharedPreferences preferences;

    private PreferenceStore(Context context) {
        this.preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    // SharedPreferences are cached by the platform: a wrapper per call always sees the current application's
    static PreferenceStore getInstance(Context context) {
        return new PreferenceStore(context);
    }

    /**
     * Returns null when the key has no value.
     */
    String getString(String key) {
        return preferences.getString(key, null);
    }

    void putString(String key, String value) {
        // commit writes on the calling thread, and its boolean result is ignored.
        preferences.edit().putString(key, value).commit();
    }

    void remove(String key) {
        preferences.edit().remove(key).commit();
    }
}
