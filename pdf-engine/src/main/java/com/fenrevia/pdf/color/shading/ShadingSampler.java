/*
 * Computes the shading-space point for one device pixel: pixel coordinates plus sampleOffset, plus
 * 0.5 in centre mode, divided by scale, with y taken from height when reversed. Example: x 10, xx
 * 2, offset 0, mode 1, scale 2 gives px 6.25.
 */
package com.fenrevia.pdf.color.shading;

/**
 * Maps a device pixel of a shaded area back to shading space.
 */
class ShadingSampler {

    /**
     * The point sampled for pixel (x + xx, y + yy): its centre (sampleMode 1) or its corner,
     * moved by sampleOffset, divided by scale, and counted up from height when reversed.
     */
    static float[] samplePosition(boolean reversed, int xx, int yy, float width, float height, float scale, int x, int y, int sampleOffset, int sampleMode) {
        float centre = sampleMode == 1 ? 0.5f : 0f;
        float px = (x + xx + sampleOffset + centre) / scale;
        float py = (y + yy + sampleOffset + centre) / scale;
        return new float[]{px, reversed ? height - py : py};
    }
}
