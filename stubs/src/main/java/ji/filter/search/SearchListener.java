// Stands in for the document-viewer host's API.
package ji.filter.search;

import java.util.Vector;

/**
 * The host's search window, told of each step of a search.
 */
public interface SearchListener {

    void searchStarted(SearchRequest request, int firstPage, int lastPage);

    void foundText(int page, Vector<?> areas, String term, SearchRequest request, int termsFound, int dpi);

    void pageSearched(int page, SearchRequest request);

    void updateProgress(SearchRequest request, double progress, int page, boolean termFound);

    void termFound(SearchRequest request);

    void searchFinished(SearchRequest request, int page, int status);
}
