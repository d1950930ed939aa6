// Stands in for the document-viewer host's API.
package ji.filter.pagination;

/**
 * Splits a document into pages for filters that have none of their own.
 */
public interface Paginator {
}
