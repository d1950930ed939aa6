package org.jpedal.utils;

/**
 * Receives the engine's log lines.
 */
public interface c {

    void a(String message);
}
