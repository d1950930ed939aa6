package org.jpedal.utils;

/**
 * Writes the engine's log lines to the sink set in d.a.
 */
public class LogWriter extends d {

    public static boolean isLogging() {
        return a != null;
    }

    public static void writeLog(String message) {
        c sink = a;
        if (sink != null) {
            sink.a(message);
        }
    }
}
