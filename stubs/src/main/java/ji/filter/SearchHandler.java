// Stands in for the document-viewer host's API.
package ji.filter;

/**
 * A filter's own search service.
 */
public interface SearchHandler {
}
