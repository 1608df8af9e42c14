package com.obririo.lockscreen.report.collector;
// SKELETON: replace with the real class.
public final class ConfigurationCollector {
    public static String collectConfiguration(android.content.Context c) { return ""; }
}
