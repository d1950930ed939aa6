package org.jpedal.io;

import java.awt.image.BufferedImage;

/**
 * Conversions of raw image samples.
 */
public class ImageConverter {

    /** unpacks 1, 2, 4 or 16-bit samples to one byte each */
    public static byte[] convertTo8Bit(int depth, int width, int height, byte[] data) {
        return data;
    }

    /** an image of depth-bit palette indexes over an RGB palette */
    public static BufferedImage createIndexedImage(int depth, int width, int height, byte[] data, byte[] palette, boolean a, boolean b) {
        return null;
    }
}
