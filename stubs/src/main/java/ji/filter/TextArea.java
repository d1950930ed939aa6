// Stands in for the document-viewer host's API.
package ji.filter;

import java.awt.Rectangle;

/**
 * An area of a page that holds text, with the size of its font.
 */
public class TextArea {
    private Rectangle bounds;
    private int fontSize;

    public Rectangle getBounds() {
        return bounds;
    }

    public void setBounds(Rectangle bounds) {
        this.bounds = bounds;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }
}
