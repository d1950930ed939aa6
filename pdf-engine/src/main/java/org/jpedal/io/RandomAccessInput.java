/*
 * Declares positioned reading over a document's bytes: callers seek to an offset, read lines or
 * blocks from there, and close when done.
 */
package org.jpedal.io;

import java.io.IOException;

/**
 * A random-access source of a document's bytes.
 */
public interface RandomAccessInput {

    long getFilePointer() throws IOException;

    void seek(long pos) throws IOException;

    String readLine() throws IOException;

    long length() throws IOException;

    void close() throws IOException;

    int read(byte[] buffer) throws IOException;

    /** the bytes from the current position to the end */
    byte[] readToEnd();
}
