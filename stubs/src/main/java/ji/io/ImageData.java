// Stands in for the document-viewer host's API.
package ji.io;

/**
 * Encoded image bytes (for example a TIFF or PNG file).
 */
public class ImageData {
    private final byte[] bytes;

    public ImageData(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
