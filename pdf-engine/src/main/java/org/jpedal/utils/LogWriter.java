/*
 * A static forwarder: writeLog passes each line to logSink when one is set and drops it otherwise,
 * and isLogging reports whether a sink is set.
 */
package org.jpedal.utils;

/**
 * Writes the engine's log lines to the sink set in logSink.
 */
public class LogWriter {

    /** receives the engine's log lines */
    public static LogSink logSink;

    public static boolean isLogging() {
        return logSink != null;
    }

    public static void writeLog(String message) {
        // The field is read once into a local, so a sink cleared by another thread between the
        // null check and the call cannot turn into a call on null.
        LogSink sink = logSink;
        if (sink != null) {
            sink.log(message);
        }
    }
}
