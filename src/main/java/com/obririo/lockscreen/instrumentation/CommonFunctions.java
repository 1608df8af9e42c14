/*
 * Reads the build's distribution channel from the application's manifest meta-data, falling back
 * to a fixed default.
 */
package com.obririo.lockscreen.instrumentation;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class CommonFunctions {
    private static final String CHANNEL_META_KEY = "CHANNEL";
    private static final String DEFAULT_CHANNEL = "official";

    private CommonFunctions() {
    }

    /**
     * The distribution channel from the manifest's meta-data, or the default channel when the
     * build names none.
     */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data, and getString returns null
            // when the key is missing or holds a non-string value; either case falls through to
            // the default.
            if (info.metaData != null && info.metaData.getString(CHANNEL_META_KEY) != null) {
                return info.metaData.getString(CHANNEL_META_KEY);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // falls back to the default channel
        }
        return DEFAULT_CHANNEL;
    }
}
