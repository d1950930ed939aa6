package com.fenrevia.pdf.color.shading;

/**
 * Maps a device pixel of a shaded area back to shading space.
 */
class ShadingSampler {

    static float[] samplePosition(boolean reversed, int xx, int yy, float width, float height, float scale, int x, int y, int sampleOffset, int sampleMode) {
        return new float[]{x + xx, y + yy};
    }
}
