/*
 * Turns the context's current android.content.res.Configuration into name=value text by passing
 * the class and the live object to ReflectionCollector.collectFields. Because that object is
 * non-null, only the non-static public fields are listed.
 */
package com.obririo.lockscreen.report.collector;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Collects the device configuration (locale, screen, keyboard, orientation...) as text.
 */
public final class ConfigurationCollector {

    private ConfigurationCollector() {
    }

    /**
     * The public fields of the context's current Configuration, one "name=value" per line.
     */
    public static String collectConfiguration(Context context) {
        return ReflectionCollector.collectFields(Configuration.class,
                context.getResources().getConfiguration());
    }
}
