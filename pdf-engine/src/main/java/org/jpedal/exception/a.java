package org.jpedal.exception;

/**
 * The plug-in's name for a failure of the engine.
 */
public class a extends Exception {

    public a(String message) {
        super(message);
    }
}
