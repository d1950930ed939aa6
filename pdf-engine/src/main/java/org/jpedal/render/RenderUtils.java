/*
 * Static checks made before drawing: isSkewed looks only at the off-diagonal entries [0][1] and
 * [1][0], and both renderer checks return false for any renderer passed, null included.
 */
package org.jpedal.render;

public class RenderUtils {

    /** true when the matrix rotates or shears */
    public static boolean isSkewed(float[][] matrix) {
        return matrix[0][1] != 0 || matrix[1][0] != 0;
    }

    /** true when the renderer keeps text as text rather than shapes */
    public static boolean isTextMode(Renderer current) {
        return false;
    }

    /** true when images must also be drawn as a flipped copy */
    public static boolean needsFlippedCopy(Renderer current) {
        return false;
    }
}
