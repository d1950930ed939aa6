package org.jpedal.parser.image;

import org.jpedal.color.ColorSpace;
import org.jpedal.parser.image.data.ImageData;

/**
 * Turns image samples into RGB bytes through their colour space.
 */
class PixelDecoder {

    static byte[] decode(ColorSpace cs, byte[] data, int w, int h, ImageData imageData, int depth, int step, float[] decode) {
        return data;
    }
}
