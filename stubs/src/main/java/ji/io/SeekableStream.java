// Stands in for the document-viewer host's API.
package ji.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A stream over a file that can be positioned anywhere.
 */
public class SeekableStream {
    private final RandomAccessFile file;

    public SeekableStream(File file) throws IOException {
        this.file = new RandomAccessFile(file, "r");
    }

    public long getPosition() throws IOException {
        return file.getFilePointer();
    }

    public void seek(long position) throws IOException {
        file.seek(position);
    }

    public int read() throws IOException {
        return file.read();
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        return file.read(buffer, offset, length);
    }

    public long length() throws IOException {
        return file.length();
    }

    public void close() throws IOException {
        file.close();
    }
}
