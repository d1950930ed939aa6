// Stands in for the document-viewer host's API.
package ji.io;

/**
 * A stream of document data that the host hands to a filter.
 */
public interface DataStream {
}
