/*
 * A one-method interface, so a lambda or method reference such as list::add can serve as the sink.
 */
package org.jpedal.utils;

/**
 * Receives the engine's log lines.
 */
public interface LogSink {

    void log(String message);
}
