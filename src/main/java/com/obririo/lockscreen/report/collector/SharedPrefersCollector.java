package com.obririo.lockscreen.report.collector;
// SKELETON: replace with the real class.
public final class SharedPrefersCollector {
    public static String collect(android.content.Context c) { return ""; }
}
