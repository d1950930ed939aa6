/*
 * Converts raw image samples into packed RGB bytes, three per pixel, ready to become a picture.
 * Indexed colour spaces go through their palette here, with the decode array applied to the index.
 * Every other space has its decode ranges applied to the 8-bit samples, and then its own
 * dataToRGBByteArray does the conversion. Either path can then be thinned to every step-th pixel
 * and row. Both paths rely on ImageConverter.convertTo8Bit to widen the samples to one byte each
 * first.
 */
package org.jpedal.parser.image;

import org.jpedal.color.ColorSpace;
import org.jpedal.io.ImageConverter;
import org.jpedal.parser.image.data.ImageData;

/**
 * Turns image samples into RGB bytes through their colour space.
 */
class PixelDecoder {

    /**
     * RGB bytes (3 a pixel) of w x h depth-bit samples with imageData's component count, each
     * sample first mapped through its pair of the decode array (if any); an Indexed space maps
     * its indexes through its palette. With a step above 1 only every step-th pixel of every
     * step-th row is kept.
     */
    static byte[] decode(ColorSpace cs, byte[] data, int w, int h, ImageData imageData, int depth, int step, float[] decode) {
        byte[] rgb;
        // A non-null indexed map is the only thing that selects the palette path; imageData's
        // component count is not consulted there.
        byte[] map = cs.getIndexedMap();
        if (map != null) {
            byte[] palette = cs.convertIndexToRGB(map);
            int entries = Math.max(1, palette.length / 3);
            int max = depth == 8 ? 255 : (1 << depth) - 1;
            byte[] samples = ImageConverter.convertTo8Bit(depth, w, h, data);
            rgb = new byte[w * h * 3];
            for (int p = 0; p < w * h; p++) {
                // Maps the 8-bit sample back onto 0..max. For depth 4, a sample of 255 gives 15
                // and 136 gives 8; for depth 8 it is unchanged.
                int index = (samples[p] & 255) * max / 255;
                if (decode != null && decode.length >= 2) {
                    // Decode maps 0..max linearly onto [decode[0], decode[1]]. For depth 8 with
                    // decode [255 0], index 10 becomes 255 + 10 * -255 / 255 = 245.
                    index = Math.round(decode[0] + index * (decode[1] - decode[0]) / max);
                }
                // Clamps the index into the palette and turns it into a byte offset. Out-of-range
                // indexes take the first or last entry.
                int entry = 3 * Math.max(0, Math.min(entries - 1, index));
                // With an empty palette the copy is skipped, so the pixel keeps the array's
                // initial zeros.
                if (entry + 2 < palette.length) {
                    System.arraycopy(palette, entry, rgb, 3 * p, 3);
                }
            }
        } else {
            int comps = Math.max(1, imageData.getCompCount());
            byte[] samples = ImageConverter.convertTo8Bit(depth, w * comps, h, data);
            // Each component c uses the pair decode[2c], decode[2c+1]. The step is skipped when
            // the array is too short or all its pairs are [0 1].
            if (decode != null && decode.length >= 2 * comps && !isDefault(decode)) {
                byte[] mapped = new byte[w * h * comps];
                for (int p = 0; p < mapped.length; p++) {
                    // Samples are interleaved, so the component of sample p is p % comps.
                    int c = p % comps;
                    float v = decode[2 * c] + (samples[p] & 255) * (decode[2 * c + 1] - decode[2 * c]) / 255f;
                    // The result is clamped to [0, 1] before scaling to a byte. With decode [1 0],
                    // a sample of 0 gives 1 and so 255.
                    mapped[p] = (byte) Math.round(255 * Math.max(0, Math.min(1, v)));
                }
                samples = mapped;
            }
            rgb = cs.dataToRGBByteArray(samples, w, h);
        }
        if (step > 1) {
            // Widths that do not divide evenly are floored. With w 10 and step 3, columns 0, 3 and
            // 6 are kept and column 9 is dropped.
            int sw = w / step, sh = h / step;
            byte[] sampled = new byte[sw * sh * 3];
            for (int y = 0; y < sh; y++) {
                for (int x = 0; x < sw; x++) {
                    // Takes the pixel at row y*step, column x*step of the full w-wide RGB array.
                    System.arraycopy(rgb, 3 * (y * step * w + x * step), sampled, 3 * (y * sw + x), 3);
                }
            }
            rgb = sampled;
        }
        return rgb;
    }

    /** true for a decode array of [0 1] pairs */
    static boolean isDefault(float[] decode) {
        for (int n = 0; n + 1 < decode.length; n += 2) {
            if (decode[n] != 0 || decode[n + 1] != 1) {
                return false;
            }
        }
        return true;
    }
}
