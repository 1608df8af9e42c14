package com.obririo.lockscreen.report.collector;

import android.content.Context;
import android.content.res.Configuration;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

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
        Configuration conf = context.getResources().getConfiguration();
        StringBuilder result = new StringBuilder();
        for (Field field : Configuration.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                Object value = field.get(conf);
                result.append(field.getName()).append('=').append(value).append('\n');
            } catch (IllegalAccessException e) {
                // Skip fields that cannot be read.
            }
        }
        return result.toString();
    }
}
