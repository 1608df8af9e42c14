/*
 * Holds Android string-resource ids that SettingManager resolves through getString into
 * SharedPreferences key names. The first four match the booleans SettingManager seeds as defaults;
 * KEY_RECORD_WALLPAPER_KEY gets no default value.
 */
package com.obririo.lockscreen.settings;

import com.obririo.lockscreen.R;

public class SettingKey {
    public final static int KEY_LOCKSCREEN_ENABLED = R.string.prefs_id_basic_enable_lock_screen;
    public final static int KEY_CHANGE_IMAGE_DAILY = R.string.prefs_id_advanced_update_image_daily;
    public final static int KEY_UPDATE_ONLY_VIA_WIFI = R.string.prefs_id_advanced_update_image_wifi_only;
    public final static int KEY_USE_SYSTEM_LOCK = R.string.prefs_id_advanced_disable_system_lock_screen;

    public final static int KEY_RECORD_WALLPAPER_KEY = R.string.record_wallpaper_key;
}
