// Stands in for the document-viewer host's API.
package ji.annotate.api;

import java.util.ArrayList;

/**
 * The annotations of a page, in the order they were added.
 */
public class AnnotationList extends ArrayList<Annotation> {
}
