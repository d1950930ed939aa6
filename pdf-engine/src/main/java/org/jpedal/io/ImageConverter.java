/*
 * Turns raw image samples into forms Java2D can use. convertTo8Bit widens packed samples to one
 * byte per pixel, and createIndexedImage wraps palette indexes in a BufferedImage over an
 * IndexColorModel. Both treat each row as starting on a byte boundary, and both pad short input
 * with zeros instead of failing.
 */
package org.jpedal.io;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Conversions of raw image samples.
 */
public class ImageConverter {

    /**
     * unpacks 1, 2, 4 or 16-bit samples to one byte each (0..255), width samples a row, each row
     * starting on a byte; 16-bit samples keep their high byte. 8-bit data is returned as it is
     * (padded with zeros when short).
     */
    public static byte[] convertTo8Bit(int depth, int width, int height, byte[] data) {
        int count = width * height;
        if (depth == 8) {
            if (data.length >= count) {
                // Returns the caller's own array, not a copy, and keeps any extra bytes past
                // count.
                return data;
            }
            byte[] padded = new byte[count];
            System.arraycopy(data, 0, padded, 0, data.length);
            return padded;
        }
        byte[] out = new byte[count];
        if (depth == 16) {
            // Takes the first byte of each big-endian pair, so bytes 12 34 give 12. The 2*p bound
            // stops at truncated data and leaves the rest of the output zero.
            for (int p = 0; p < count && 2 * p < data.length; p++) {
                out[p] = data[2 * p];
            }
            return out;
        }
        if (depth != 1 && depth != 2 && depth != 4) {
            // Any other depth comes back unchanged, so callers cannot assume one byte per pixel.
            return data;
        }
        // Rows are padded to whole bytes: width 5 at depth 2 needs 10 bits, so rowBytes is
        // (10+7)/8 = 2.
        int rowBytes = (width * depth + 7) / 8;
        int max = (1 << depth) - 1;
        // Stretches the sample range onto 0..255. Depth 1 gives scale 255, depth 2 gives 85 and
        // depth 4 gives 17, so the top sample always maps to 255.
        int scale = 255 / max;
        for (int y = 0; y < height; y++) {
            int row = y * rowBytes;
            for (int x = 0; x < width; x++) {
                int bit = x * depth;
                int ptr = row + (bit >> 3);
                // Truncated data ends only this row; its remaining pixels stay 0, and the next row
                // is tried again.
                if (ptr >= data.length) {
                    break;
                }
                // Samples are packed most significant bits first. At depth 2 and x = 1, bit is 2,
                // so the byte is shifted right by 8-2-2 = 4 and masked with 3.
                int value = ((data[ptr] & 255) >> (8 - depth - (bit & 7))) & max;
                out[y * width + x] = (byte) (value * scale);
            }
        }
        return out;
    }

    /**
     * an image of depth-bit palette indexes (rows starting on a byte) over an RGB palette; when
     * lastTransparent is set the last palette entry is transparent. The last argument is not
     * needed here.
     */
    public static BufferedImage createIndexedImage(int depth, int width, int height, byte[] data, byte[] palette, boolean lastTransparent, boolean b) {
        // Rounds the depth up to a size a packed raster accepts; every depth above 4 becomes 8.
        int bits = depth <= 1 ? 1 : depth <= 2 ? 2 : depth <= 4 ? 4 : 8;
        // The number of usable palette entries, kept at least 1 so that size-1 is a valid index
        // even when the palette is empty.
        int size = Math.max(1, Math.min(palette.length / 3, 1 << bits));
        // indexes past the palette take its last entry
        byte[] r = new byte[1 << bits], g = new byte[1 << bits], bl = new byte[1 << bits];
        for (int n = 0; n < r.length; n++) {
            int entry = 3 * Math.min(n, size - 1);
            // For a palette shorter than one full RGB entry this check fails, and the colours stay
            // 0.
            if (entry + 2 < palette.length) {
                r[n] = palette[entry];
                g[n] = palette[entry + 1];
                bl[n] = palette[entry + 2];
            }
        }
        // With lastTransparent, index size-1 (the last real palette entry) is transparent; -1
        // means no pixel is transparent.
        IndexColorModel model = new IndexColorModel(bits, r.length, r, g, bl, lastTransparent ? size - 1 : -1);

        int rowBytes = bits == 8 ? width : (width * bits + 7) / 8;
        byte[] samples = data;
        // Short data is padded with zeros so the raster never reads past its buffer; the padded
        // pixels show palette entry 0.
        if (samples.length < rowBytes * height) {
            byte[] padded = new byte[rowBytes * height];
            System.arraycopy(samples, 0, padded, 0, samples.length);
            samples = padded;
        }
        DataBufferByte buffer = new DataBufferByte(samples, samples.length);
        WritableRaster raster;
        if (bits == 8) {
            // Uses pixel stride 1 and scanline stride width: one byte per pixel with no row
            // padding.
            raster = Raster.createInterleavedRaster(buffer, width, height, width, 1, new int[]{0}, null);
        } else {
            raster = Raster.createPackedRaster(buffer, width, height, bits, null);
        }
        return new BufferedImage(model, raster, false, null);
    }
}
