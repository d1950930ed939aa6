// Stands in for the document-viewer host's API.
package ji.annotate.api;

import java.awt.Rectangle;

/**
 * Makes the host's annotations.
 */
public class AnnotationFactory {

    public Annotation createNote(Rectangle bounds, String text) {
        return new Annotation("note", bounds, text);
    }

    public Annotation createIcon(Rectangle bounds, String text) {
        return new Annotation("icon", bounds, text);
    }
}
