// Stands in for the document-viewer host's API.
package ji.filter;

/**
 * Lets the host tell a filter's decode context which filter it serves.
 */
public interface FilterCallback extends DecodeContext {

    void setFilter(Filter filter);
}
