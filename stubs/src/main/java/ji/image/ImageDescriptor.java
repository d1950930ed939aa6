// Stands in for the document-viewer host's API.
package ji.image;

/**
 * The size of a page image as shown, and the size of its source.
 */
public class ImageDescriptor {
    private final int width;
    private final int height;
    private final int sourceWidth;
    private final int sourceHeight;

    public ImageDescriptor(int width, int height, int sourceWidth, int sourceHeight) {
        this.width = width;
        this.height = height;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getSourceWidth() {
        return sourceWidth;
    }

    public int getSourceHeight() {
        return sourceHeight;
    }
}
