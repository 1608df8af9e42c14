/*
 * Static entry points that look up AlarmManager and delegate scheduling or cancelling of the
 * update-check alarm to UpdateNotifyTask. Two helpers also read this package's version code and
 * version name from PackageManager. UpdateNotifyTask compares that version name against the
 * server's.
 */
package com.obririo.lockscreen.update;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class TaskManager {

    /**
     * Register all related tasks.
     */
    public static void registerTasks(Context context) {
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        registerCheckUpdateTask(context, mgr);
    }

    /**
     * Remove all related tasks.
     */
    public static void removeTasks(Context context) {
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        removeCheckUpdateTask(context, mgr);
    }

    /**
     * Get Android version manifest value.
     */
    public static int getAndroidVersionCode(Context context) {
        // Stays 0 when the package lookup throws, since the exception is swallowed.
        int nVerCode = 0;
        PackageManager manager = context.getPackageManager();

        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            nVerCode = info.versionCode;
        } catch (Exception e) {}

        return nVerCode;
    }

    /**
     * Get Android version manifest value.
     */
    public static String getAndroidVersionName(Context context) {
        // Stays "" when the package lookup throws.
        String strVerName = "";
        PackageManager manager = context.getPackageManager();

        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            strVerName = info.versionName;
        } catch (Exception e) {}

        return strVerName;
    }

    public static void registerCheckUpdateTask(Context context, AlarmManager mgr) {
        UpdateNotifyTask.register(context, mgr);
    }

    public static void removeCheckUpdateTask(Context context, AlarmManager mgr) {
        // Cancelling matches the alarm through an equal PendingIntent rebuilt by UpdateNotifyTask,
        // so no handle needs to be kept from registration.
        UpdateNotifyTask.unRegister(context, mgr);
    }
}
