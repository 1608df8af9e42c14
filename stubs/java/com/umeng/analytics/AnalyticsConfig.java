/*
 * Stand-in for the outside analytics service's configuration, which no registry here serves. It
 * only keeps the channel it is given.
 */
package com.umeng.analytics;

public class AnalyticsConfig {
    private static String sChannel;

    public static void setChannel(String channel) {
        sChannel = channel;
    }
}
