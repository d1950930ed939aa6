// Stands in for the document-viewer host's API.
package startji.logging;

/**
 * Marks a filter that writes to the host's log.
 */
public interface jiLoggingLogger {
}
