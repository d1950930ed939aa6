// Stands in for the document-viewer host's API.
package ji.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Random access to a file, used by filters to test its format.
 */
public class RandomAccessSource implements Closeable {
    private final RandomAccessFile file;

    public RandomAccessSource(File file) throws IOException {
        this.file = new RandomAccessFile(file, "r");
    }

    public void seek(long position) throws IOException {
        file.seek(position);
    }

    public long length() throws IOException {
        return file.length();
    }

    public int read(byte[] buffer) throws IOException {
        return file.read(buffer);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
