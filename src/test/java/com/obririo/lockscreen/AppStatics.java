/*
 * Resets app singletons between tests by nulling each listed class's static sInstance field
 * through reflection. It then restores the default uncaught-exception handler that was captured
 * when this class loaded.
 */
package com.obririo.lockscreen;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields between tests while it makes a new Application for each one.
 * Tests call reset() after each test so the next application builds its singletons anew.
 */
public final class AppStatics {
    /**
     * Captured once at class load, before any test's app code can replace it.
     */
    private static final Thread.UncaughtExceptionHandler sDefaultHandler =
            Thread.getDefaultUncaughtExceptionHandler();

    private AppStatics() {
    }

    public static void reset() {
        clear("com.obririo.lockscreen.settings.SettingManager");
        clear("com.obririo.lockscreen.gallery.GalleryManager");
        clear("com.obririo.lockscreen.activity.LayoutConfig");
        clear("com.obririo.lockscreen.report.ErrorReportService");
        Thread.setDefaultUncaughtExceptionHandler(sDefaultHandler);
    }

    private static void clear(String className) {
        try {
            // A missing class or field raises AssertionError, so renaming one of these singletons
            // fails the tests instead of leaving stale state.
            Field field = Class.forName(className).getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
