/*
 * Callback interface: the decoder reports messages and page starts and ends, and asks shouldStop
 * with a page and type.
 */
package org.jpedal.external;

/**
 * Error tracker polled while a page decodes: shouldStop true stops decoding.
 */
public interface ErrorTracker {

    void addMessage(String message);

    String getMessages();

    boolean isRunning();

    boolean shouldStop(int page, int type);

    void startedPage(int page);

    void finishedPage(int page);
}
