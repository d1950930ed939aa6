// Stands in for the document-viewer host's API.
package ji.filter;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The context in which the host decodes a filter's images; it carries the current DecodeSource.
 */
public interface DecodeContext {

    default void setDecodeSource(DecodeSource source) {
        DecodeSources.BY_CONTEXT.put(this, source);
    }

    default DecodeSource getDecodeSource() {
        return DecodeSources.BY_CONTEXT.get(this);
    }
}

/**
 * The sources set on each context.
 */
final class DecodeSources {
    static final Map<DecodeContext, DecodeSource> BY_CONTEXT = Collections.synchronizedMap(new WeakHashMap<>());

    private DecodeSources() {
    }
}
