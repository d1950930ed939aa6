/*
 * Sets an image's alpha from a soft mask. Each covered pixel's alpha is multiplied by the
 * luminance of the matching mask pixel, and that luminance is itself weighted by the mask pixel's
 * alpha. Both images are first flattened to ARGB int arrays by pixels(). The result is always a
 * new TYPE_INT_ARGB image of the image's size.
 */
package org.jpedal.parser.image;

import java.awt.image.BufferedImage;

/**
 * Applies a soft mask to an image.
 */
class SMaskCombiner {

    /**
     * the image with the mask's gray values as its alpha (times the alpha either already has).
     * With scaleMask the mask is read at the scaled position of each pixel; otherwise at the same
     * position, and pixels outside the mask stay as they are.
     */
    static BufferedImage combine(BufferedImage image, BufferedImage mask, boolean scaleMask) {
        // With either image missing, the input image is returned unchanged, not a copy.
        if (image == null || mask == null) {
            return image;
        }
        int w = image.getWidth(), h = image.getHeight();
        int mw = mask.getWidth(), mh = mask.getHeight();
        int[] pixels = pixels(image);
        int[] levels = pixels(mask);
        for (int y = 0; y < h; y++) {
            // Integer scaling maps the image's range onto the mask's. With a mask 50 pixels high
            // over an image 100 high, row 99 reads mask row 49.
            int my = scaleMask ? y * mh / h : y;
            for (int x = 0; x < w; x++) {
                int mx = scaleMask ? x * mw / w : x;
                // Only reachable without scaleMask: when the mask is smaller than the image, the
                // pixels beyond it keep their own alpha.
                if (mx >= mw || my >= mh) {
                    continue;
                }
                int m = levels[my * mw + mx];
                // luminance of the mask pixel, weighted by its own alpha
                int gray = (((m >> 16) & 255) * 77 + ((m >> 8) & 255) * 150 + (m & 255) * 29) >> 8;
                gray = gray * (m >>> 24) / 255;
                int p = pixels[y * w + x];
                // An opaque pixel under a mask gray of 128 gets alpha 255 * 128 / 255 = 128. The
                // colour bits are kept as they are.
                pixels[y * w + x] = (((p >>> 24) * gray / 255) << 24) | (p & 0xffffff);
            }
        }
        BufferedImage combined = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        combined.setRGB(0, 0, w, h, pixels, 0, w);
        return combined;
    }

    /**
     * the ARGB pixels of an image; 8-bit gray samples are taken as they are (getRGB would convert
     * them from linear gray)
     */
    static int[] pixels(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        if (image.getType() != BufferedImage.TYPE_BYTE_GRAY) {
            return image.getRGB(0, 0, w, h, null, 0, w);
        }
        // Reads band 0 only, one int per pixel in row order, the same layout getRGB gives.
        int[] pixels = image.getRaster().getSamples(0, 0, w, h, 0, (int[]) null);
        for (int p = 0; p < pixels.length; p++) {
            // Multiplying by 0x10101 copies the gray byte into red, green and blue, and the alpha
            // is set opaque. For example, 0x40 becomes 0xff404040.
            pixels[p] = 0xff000000 | (pixels[p] * 0x10101);
        }
        return pixels;
    }
}
