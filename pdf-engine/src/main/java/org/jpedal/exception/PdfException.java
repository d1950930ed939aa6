/*
 * A checked exception holding only a message, so callers must catch or declare it.
 */
package org.jpedal.exception;

/**
 * A document that cannot be read or decoded.
 */
public class PdfException extends Exception {

    public PdfException(String message) {
        super(message);
    }
}
