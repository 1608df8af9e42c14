/*
 * Chooses the directory where error reports are kept. The external app files directory is used
 * when both the class flag and the caller allow it and external storage is mounted; otherwise the
 * internal files directory is used. The folder is created if it does not exist.
 */
package com.obririo.lockscreen.report;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtils {
    // File system name.
    private static final String REPORT_FOLDER = "errors";
    private static final boolean REPORT_SAVE_TO_EXTERNAL = true;

    private StorageUtils() {
        // Throwing stops instantiation even through reflection, so the class is used only through
        // its static methods.
        throw new AssertionError("Unable to create PersisterProfile object.");
    }

    public static File composeFolderPath(Context context, String folder, boolean external) {
        File baseDir = null;

        // The class flag and the caller's flag must both be true, and the media must be mounted,
        // for external storage to be used.
        if (REPORT_SAVE_TO_EXTERNAL && external && externalMemoryAvailable()) {
            baseDir = new File(context.getApplicationContext().getExternalFilesDir(null), folder);
        }

        if (baseDir == null) {
            baseDir = new File(context.getApplicationContext().getFilesDir(), folder);
        }

        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }

        return baseDir;
    }

    public static File getReportPath(Context context) {
        return composeFolderPath(context, REPORT_FOLDER, REPORT_SAVE_TO_EXTERNAL);
    }

    public static boolean externalMemoryAvailable() {
        // Only the MEDIA_MOUNTED state counts, so read-only or removed media fall back to internal
        // storage.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
}
