package com.obririo.lockscreen.report.collector;
// SKELETON: replace with the real class.
public final class ThreadInfoCollector { public static String collect(Thread t) { return ""; } }
