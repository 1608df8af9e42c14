/*
 * Wraps the app's default SharedPreferences in a process-wide singleton: initialize(Context) must
 * run before getInstance returns anything, and release() clears it again. Every getter and setter
 * takes a string-resource id (see SettingKey) and resolves it through the application context to
 * the real preference name. On construction, a completely empty preference store is seeded with
 * defaults for four boolean settings. Each setter commits synchronously, so a value is on disk
 * when the call returns.
 */
package com.obririo.lockscreen.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obririo.lockscreen.R;
import com.obririo.lockscreen.util.DebugLog;

import java.util.Map;

public class SettingManager {
    private static SettingManager sInstance;

    private static final String TAG = SettingManager.class.getSimpleName();
    private Context mAppContext;
    private SharedPreferences mPrefs;

    private SettingManager(Context c) {
        // The static instance outlives any caller, so it keeps the application context rather than
        // the context passed in.
        mAppContext = c.getApplicationContext();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        reload(mPrefs);
    }

    /**
     * After this, any instance method would throw NullPointerException; release() also nulls
     * sInstance, so callers reaching through getInstance get null instead.
     */
    private void doDeconstruct() {
        mPrefs = null;
        mAppContext = null;
    }

    private void setDefaultSettings(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(mAppContext.getString(R.string.prefs_id_basic_enable_lock_screen), true);
        editor.putBoolean(mAppContext.getString(R.string.prefs_id_advanced_update_image_daily), true);
        editor.putBoolean(mAppContext.getString(R.string.prefs_id_advanced_update_image_wifi_only), true);
        editor.putBoolean(mAppContext.getString(R.string.prefs_id_advanced_disable_system_lock_screen), false);
        // commit writes synchronously, so the second getAll in reload already sees these four
        // values.
        editor.commit();
    }

    private Map<String, ?> reload(SharedPreferences prefs) {
        Map<String, ?> map = prefs.getAll();
        // Defaults are written only when no key at all exists; if any single key is stored,
        // nothing is seeded, and missing booleans fall back to the bDefault the caller passes to
        // getBoolean.
        if (map.size() == 0) {
            setDefaultSettings(prefs);
            map = prefs.getAll();
        }

        return map;
    }

    /**
     * Overwrites only the four seeded booleans; other stored keys, such as the one behind
     * KEY_RECORD_WALLPAPER_KEY, are kept.
     */
    public void resetToDefault() {
        setDefaultSettings(mPrefs);
    }

    public void setBoolean(int key, boolean val) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(mAppContext.getString(key), val);
        editor.commit();
    }

    public boolean getBoolean(int key, boolean bDefault) {
        return mPrefs.getBoolean(mAppContext.getString(key), bDefault);
    }

    public void setLong(int key, long val) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong(mAppContext.getString(key), val);
        editor.commit();
    }

    public long getLong(int key, long defaultVal) {
        return mPrefs.getLong(mAppContext.getString(key), defaultVal);
    }

    public void setString(int key, String val) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(mAppContext.getString(key), val);
        editor.commit();
    }

    public String getString(int key) {
        // Returns null when the key was never stored.
        return mPrefs.getString(mAppContext.getString(key), null);
    }

    /**
     * Returns null before initialize or after release, so callers must check the result or call
     * isInitialized first.
     */
    public static SettingManager getInstance() {
        if (sInstance != null) {
            return sInstance;
        } else {
            DebugLog.w(TAG, "Should do initialization before using SettingManager.");
            return null;
        }
    }

    public static boolean isInitialized() {
        return (sInstance != null);
    }

    public static void initialize(Context c) {
        // A second call is ignored with a warning, and the first context stays in use.
        if (sInstance == null) {
            sInstance = new SettingManager(c);
        } else {
            DebugLog.w(TAG, "do initialization twice.");
        }
    }

    public static void release() {
        if (sInstance != null) {
            sInstance.doDeconstruct();
            sInstance = null;
        } else {
            DebugLog.w(TAG, "Setting manager never be initialized.");
        }
    }
}
