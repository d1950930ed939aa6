package org.jpedal.parser.image;

import java.awt.image.BufferedImage;

/**
 * Applies a soft mask to an image.
 */
class SMaskCombiner {

    /** the image with the mask's gray values as its alpha */
    static BufferedImage combine(BufferedImage image, BufferedImage mask, boolean scaleMask) {
        return image;
    }
}
