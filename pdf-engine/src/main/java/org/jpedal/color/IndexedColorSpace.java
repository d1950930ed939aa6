/*
 * Converts palette indices to RGB for an indexed colour space. The constructor resolves the base
 * space, the highest index and the lookup bytes, and setIndex stores them and drops any cached RGB
 * table. The RGB palette is built lazily, once, by running the whole lookup through the base space
 * as a one-row image; toRGB and dataToRGBByteArray then read three bytes per entry.
 */
package org.jpedal.color;

import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.raw.PdfDictionary;

/**
 * Indexed: [/Indexed base hival lookup], the lookup a string or a stream of base-space bytes.
 */
public class IndexedColorSpace extends ColorSpace {

    private final ColorSpace base;
    private int hival;
    /** the palette as RGB bytes, made from indexedMap when first needed */
    private byte[] rgbPalette;

    IndexedColorSpace(Object[] array, PdfObjectReader reader) {
        id = 895578984;
        base = create(array[1], reader);
        Object hi = resolve(array[2], reader);
        Object lookup = resolve(array[3], reader);
        // The lookup may be a string, already bytes, or a stream dictionary, whose decoded bytes
        // are used; anything else leaves the map null.
        byte[] map = lookup instanceof byte[] b ? b : (lookup instanceof PdfDictionary d ? d.getDecodedStream() : null);
        // A hival that is not a number defaults to 255, the largest index one byte holds.
        setIndex(map, hi instanceof Number num ? num.intValue() : 255);
    }

    /** the palette (base-space bytes) and its highest index */
    @Override
    public void setIndex(byte[] map, int hival) {
        indexedMap = map;
        this.hival = hival;
        rgbPalette = null;
    }

    @Override
    public byte[] convertIndexToRGB(byte[] index) {
        int n = base.getColorComponentCount();
        return base.dataToRGBByteArray(index, index.length / n, 1);
    }

    private byte[] palette() {
        if (rgbPalette == null && indexedMap != null) {
            rgbPalette = convertIndexToRGB(indexedMap);
        }
        return rgbPalette;
    }

    @Override
    protected void toRGB(float[] comps, float[] rgb) {
        byte[] p = palette();
        // The index is clamped to 0..hival before scaling: with hival 15, a component of 40 reads
        // entry 15, bytes 45 to 47; a missing or short palette gives black.
        int i = Math.max(0, Math.min(hival, (int) comps[0])) * 3;
        for (int c = 0; c < 3; c++) {
            rgb[c] = p != null && i + c < p.length ? (p[i + c] & 255) / 255f : 0;
        }
    }

    /** data holds one palette index a pixel */
    @Override
    public byte[] dataToRGBByteArray(byte[] data, int w, int h) {
        byte[] p = palette();
        if (p == null) {
            return base.dataToRGBByteArray(data, w, h);
        }
        int pixels = Math.min(w * h, data.length);
        byte[] out = new byte[w * h * 3];
        for (int i = 0; i < pixels; i++) {
            // A byte above hival is clamped; entries past the palette end, and pixels past the end
            // of data, stay 0, black, in the zeroed output.
            int entry = Math.min(data[i] & 255, hival) * 3;
            if (entry + 2 < p.length) {
                System.arraycopy(p, entry, out, i * 3, 3);
            }
        }
        return out;
    }
}
