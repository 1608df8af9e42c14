/*
 * Formats one thread as three fixed lines: its id, its name and the name of its thread group, for
 * diagnostic text. It only reads the thread and changes nothing.
 */
package com.obririo.lockscreen.report.collector;

/**
 * Collects the details of a thread as text.
 */
public final class ThreadInfoCollector {

    private ThreadInfoCollector() {
    }

    /**
     * The thread's id, name and group name, one "name=value" per line.
     */
    public static String collect(Thread t) {
        StringBuilder result = new StringBuilder();
        result.append("id=").append(t.getId()).append('\n');
        result.append("name=").append(t.getName()).append('\n');
        result.append("groupName=").append(t.getThreadGroup().getName()).append('\n');
        return result.toString();
    }
}
