// Stands in for the document-viewer host's API.
package ji.filter;

import java.awt.Rectangle;
import java.awt.RenderingHints;

/**
 * Rendering hints that the host sets on the Graphics2D it hands to a filter.
 */
public final class RenderHintKeys {

    /** Boolean.TRUE: draw one-bit images with nearest-neighbour interpolation. */
    public static final RenderingHints.Key NEAREST_FOR_BINARY = new Key(1, Boolean.class);

    /** Rectangle: the device area being drawn. */
    public static final RenderingHints.Key DRAW_BOUNDS = new Key(2, Rectangle.class);

    private RenderHintKeys() {
    }

    private static final class Key extends RenderingHints.Key {
        private final Class<?> valueType;

        Key(int id, Class<?> valueType) {
            super(id);
            this.valueType = valueType;
        }

        @Override
        public boolean isCompatibleValue(Object value) {
            return valueType.isInstance(value);
        }
    }
}
