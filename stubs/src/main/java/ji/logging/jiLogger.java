// Stands in for the document-viewer host's API.
package ji.logging;

/**
 * The host's log: prints each line to standard error.
 */
public class jiLogger {

    public void log(String message) {
        System.err.println("[log] " + message);
    }

    public void log(String message, Throwable t) {
        log(message);
        if (t != null) {
            t.printStackTrace();
        }
    }
}
