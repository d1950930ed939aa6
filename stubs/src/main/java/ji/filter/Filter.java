// Stands in for the document-viewer host's API.
package ji.filter;

import java.util.Map;

import ji.filter.pagination.Paginator;

/**
 * A plug-in that the host loads by class name.
 */
public interface Filter {

    void init(FilterHost host, Map<String, String> options, FilterOptions filterOptions, Paginator paginator) throws Exception;

    void close();
}
