// Stands in for the document-viewer host's API.
package ji.filter;

/**
 * Options that the host gives a filter besides its key=value options.
 */
public interface FilterOptions {
}
