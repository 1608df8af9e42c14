/*
 * Turns a class's public members into name=value lines through reflection, for diagnostic text.
 * collectFields reads public fields and picks the static or the instance ones by whether an object
 * is given, and collectConstants is its static-only entry point. collectStaticGettersResults calls
 * no-argument static getters instead. Both loops format values with toText and skip members that
 * fail, so the result may be empty, but a member that cannot be read never makes the call throw.
 */
package com.obririo.lockscreen.report.collector;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Collects static values of a class (such as Build or Environment) as text.
 */
public final class ReflectionCollector {

    private ReflectionCollector() {
    }

    /**
     * The public static fields of the class, one "name=value" per line.
     */
    public static String collectConstants(Class<?> someClass) {
        return collectFields(someClass, null);
    }

    /**
     * The public fields of the class, one "name=value" per line: the static ones when instance is
     * null, else the instance's own.
     */
    static String collectFields(Class<?> someClass, Object instance) {
        StringBuilder result = new StringBuilder();
        for (Field field : someClass.getFields()) {
            // Skips a field whose staticness differs from the request: with a null instance only
            // static fields pass, and with an instance only non-static ones. getFields also
            // returns public fields inherited from superclasses.
            if (Modifier.isStatic(field.getModifiers()) != (instance == null)) {
                continue;
            }
            try {
                String value = toText(field.get(instance));
                result.append(field.getName()).append('=').append(value).append('\n');
            } catch (IllegalAccessException e) {
                // Skip fields that cannot be read.
            }
        }
        return result.toString();
    }

    /**
     * The results of the class's public static getters without arguments (get* and is*), one
     * "name=value" per line. Getters that throw are left out.
     */
    public static String collectStaticGettersResults(Class<?> someClass) {
        StringBuilder result = new StringBuilder();
        // Lines follow the order getMethods returns, which reflection does not sort.
        for (Method method : someClass.getMethods()) {
            String name = method.getName();
            if (!Modifier.isStatic(method.getModifiers())
                    || method.getParameterTypes().length != 0
                    || !(name.startsWith("get") || name.startsWith("is"))) {
                continue;
            }
            try {
                // A null receiver is enough here because the filter above lets only static methods
                // through; a getter that throws arrives wrapped in InvocationTargetException.
                String value = toText(method.invoke(null));
                result.append(name).append('=').append(value).append('\n');
            } catch (IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException e) {
                // Skip getters that fail.
            }
        }
        return result.toString();
    }

    private static String toText(Object value) {
        // Only reference arrays are expanded, so a String[] holding a and b prints as [a, b];
        // anything else, null included, goes through String.valueOf.
        return (value instanceof Object[]) ? Arrays.toString((Object[]) value)
                : String.valueOf(value);
    }
}
