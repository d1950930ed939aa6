// Stands in for the document-viewer host's API.
package ji.util;

/**
 * Marks the drawing of an image; scopes nest per thread.
 */
public final class DrawScope {
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private DrawScope() {
    }

    public static void begin() {
        DEPTH.get()[0]++;
    }

    public static void end() {
        DEPTH.get()[0]--;
    }
}
