package com.obririo.lockscreen.report.collector;
// SKELETON: replace with the real class.
public final class ReflectionCollector {
    public static String collectConstants(Class<?> c) { return ""; }
    public static String collectStaticGettersResults(Class<?> c) { return ""; }
}
