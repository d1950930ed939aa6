// Stands in for the document-viewer host's API.
package ji.filter.search;

/**
 * A filter that searches its document for terms.
 */
public interface SearchableFilter {

    void search(SearchRequest request, SearchListener listener);
}
