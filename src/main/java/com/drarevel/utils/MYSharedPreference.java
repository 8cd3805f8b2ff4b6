/*
 * Wraps one SharedPreferences file, opened by name and mode, with reads and writes of long values.
 */
package com.drarevel.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named SharedPreferences file with one-call reads and writes.
 */
public class MYSharedPreference {
    private final SharedPreferences preferences;

    private MYSharedPreference(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Each call makes a new wrapper over the file the context returns.
     */
    public static MYSharedPreference getSharedPreference(Context context, String name, int mode) {
        return new MYSharedPreference(context.getSharedPreferences(name, mode));
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        // apply updates memory at once and writes to disk in the background, so a getLong right
        // after sees the value.
        preferences.edit().putLong(key, value).apply();
    }
}
