/*
 * Builds one string from the feature names the package manager reports, with names separated by a
 * comma and a newline, and skips any entry whose name is null or empty.
 */
package com.obririo.lockscreen.report.collector;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;

public final class DeviceFeaturesCollector {

    public static String getFeatures(Context ctx) {
        StringBuilder result = new StringBuilder();

        PackageManager pm = ctx.getPackageManager();
        FeatureInfo[] features = pm.getSystemAvailableFeatures();
        for (FeatureInfo i : features) {
            if (i.name != null && i.name.length() > 0) {
                // The separator goes before every name except the first, so features a and b give
                // a, newline, b with no trailing separator.
                if (result.length() > 0) result.append(",\n");
                result.append(i.name);
            }
        }

        return result.toString();
    }
}
