/*
 * Gives read-only RandomAccessInput access to a file by passing each call to one RandomAccessFile
 * opened in "r" mode. seek, read and readLine all move the same file pointer, and readToEnd starts
 * from wherever that pointer is.
 */
package org.jpedal.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A document read from a file.
 */
public class FileSource implements RandomAccessInput {

    private final RandomAccessFile file;

    public FileSource(File file) throws IOException {
        this.file = new RandomAccessFile(file, "r");
    }

    @Override
    public long getFilePointer() throws IOException {
        return file.getFilePointer();
    }

    @Override
    public void seek(long pos) throws IOException {
        file.seek(pos);
    }

    @Override
    public String readLine() throws IOException {
        return file.readLine();
    }

    @Override
    public long length() throws IOException {
        return file.length();
    }

    @Override
    public void close() throws IOException {
        file.close();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return file.read(buffer);
    }

    @Override
    public byte[] readToEnd() {
        try {
            // Reads from the current pointer to the end, so callers seek first (to 0 for the whole
            // file). An IOException at any point yields null rather than a partial array.
            byte[] bytes = new byte[(int) (file.length() - file.getFilePointer())];
            file.readFully(bytes);
            return bytes;
        } catch (IOException e) {
            return null;
        }
    }
}
