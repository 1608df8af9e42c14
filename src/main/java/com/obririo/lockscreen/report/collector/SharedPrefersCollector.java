/*
 * Dumps every entry of the app's default SharedPreferences as key=value lines. Each value is
 * printed through StringBuilder's Object append, so numbers, booleans and string sets appear as
 * their toString text.
 */
package com.obririo.lockscreen.report.collector;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * Collects the application's settings as text.
 */
public final class SharedPrefersCollector {

    private SharedPrefersCollector() {
    }

    /**
     * The entries of the default SharedPreferences, one "key=value" per line.
     */
    public static String collect(Context context) {
        Map<String, ?> prefs = PreferenceManager.getDefaultSharedPreferences(context).getAll();
        StringBuilder result = new StringBuilder();
        // Lines come in the map's iteration order, and an empty preference file yields an empty
        // string.
        for (Map.Entry<String, ?> entry : prefs.entrySet()) {
            result.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        return result.toString();
    }
}
