// Stands in for the document-viewer host's API.
package ji.filter;

import java.util.Hashtable;

/**
 * A filter that keeps properties set by the host.
 */
public interface PropertyFilter {

    void putProperty(String key, String value);

    Hashtable<String, String> getProperties();
}
