// Stands in for the document-viewer host's API.
package ji.document.datasource;

import java.io.File;
import java.io.IOException;

import ji.io.SeekableStream;

/**
 * The source of a document: a file, named by its URL.
 */
public class DataSource {
    private final File file;

    public DataSource(File file) {
        this.file = file;
    }

    /**
     * @return a new stream over the file, positioned at its start
     */
    public SeekableStream getInputStream() throws IOException {
        return new SeekableStream(file);
    }

    public String getUrl() {
        return file.getAbsoluteFile().toURI().toString();
    }

    public boolean isSameUrl(String url) {
        return getUrl().equals(url);
    }

    @Override
    public String toString() {
        return getUrl();
    }
}
