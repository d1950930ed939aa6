// Stands in for the document-viewer host's API.
package ji.filter;

import java.util.List;

/**
 * A filter that gives the text of its pages.
 */
public interface TextFilter {

    String extractText(int page, int x, int y, int width, int height, boolean asXml);

    List<TextArea> getTextAreas(int page, boolean forceRetrieval);
}
