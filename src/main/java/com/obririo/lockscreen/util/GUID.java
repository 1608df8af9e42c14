/*
 * Returns a random UUID string for this install. The first call creates it and stores it under the
 * key id in the private preference file device_id, and later calls read it back.
 */
package com.obririo.lockscreen.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One id per install: made on first use and kept in the app's own preference file.
 */
public final class GUID {
    private static final String PREFS_NAME = "device_id";
    private static final String KEY_ID = "id";

    private GUID() {
    }

    /**
     * Synchronized so that two first calls cannot each generate and store a different id.
     */
    public static synchronized String getDeviceUniqueId(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            // The last group of a UUID is 12 hex digits.
            id = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before it is returned.
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }
}
