/*
 * Base colour space: create() picks a subclass from a colour-space name, array or dictionary, and
 * each subclass supplies componentCount and toRGB. setColor and dataToRGBByteArray both go through
 * toRGB and clip its result to 0..1, so a subclass only has to map its components to RGB. The
 * colour set by setColor stays current until the next call.
 */
package org.jpedal.color;

import java.awt.Color;

import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.raw.PdfDictionary;

/**
 * A colour space: turns component values into a colour.
 */
public class ColorSpace {

    protected int id;

    /**
     * Number of components a colour takes; setColor and dataToRGBByteArray size their work by it.
     */
    protected int componentCount = 1;

    protected Color color = Color.BLACK;

    protected byte[] indexedMap;

    /** the colour space a name, array or dictionary gives */
    public static ColorSpace create(Object value, org.jpedal.io.PdfObjectReader reader) {
        value = resolve(value, reader);
        // A dictionary holding a ColorSpace entry is unwrapped to that entry; any other dictionary
        // is read as an ICC profile stream.
        if (value instanceof PdfDictionary dict) {
            Object family = dict.get(2087749783); //ColorSpace, as a colour-space view holds it
            if (family != null) {
                return create(family, reader);
            }
            return new ICCBasedColorSpace(dict, reader);
        }
        Object[] array = value instanceof Object[] a && a.length > 0 ? a : null;
        Object family = array != null ? resolve(array[0], reader) : value;
        // Anything that is not a name, including an empty array, falls back to DeviceGray.
        if (!(family instanceof String name)) {
            return new DeviceGrayColorSpace();
        }
        Object arg = array != null && array.length > 1 ? resolve(array[1], reader) : null;
        return switch (name) {
            case "DeviceRGB", "RGB", "CalRGB" -> new DeviceRGBColorSpace();
            case "DeviceCMYK", "CMYK" -> new DeviceCMYKColorSpace();
            // ICCBased without its profile dictionary becomes DeviceRGB; Indexed, Separation and
            // DeviceN need at least four array entries, else DeviceGray.
            case "ICCBased" -> arg instanceof PdfDictionary icc ? new ICCBasedColorSpace(icc, reader) : new DeviceRGBColorSpace();
            case "Indexed", "I" -> array != null && array.length > 3 ? new IndexedColorSpace(array, reader) : new DeviceGrayColorSpace();
            case "Separation", "DeviceN" -> array != null && array.length > 3 ? new SeparationColorSpace(array, reader) : new DeviceGrayColorSpace();
            // Pattern keeps a base space when one follows the name, else null.
            case "Pattern" -> new PatternColorSpace(arg != null ? create(arg, reader) : null);
            default -> new DeviceGrayColorSpace();
        };
    }

    /** a reference read through the reader, else the value itself */
    static Object resolve(Object value, PdfObjectReader reader) {
        // Without a reader a reference comes back unchanged.
        if (value instanceof PdfDictionary.Ref r && reader != null) {
            return reader.getObject(r.num(), r.gen());
        }
        return value;
    }

    public int getID() {
        return id;
    }

    public int getColorComponentCount() {
        return componentCount;
    }

    /** sets the current colour from count component values (0..1; the palette index for Indexed) */
    public void setColor(float[] values, int count) {
        // Missing components stay 0 and extra values are ignored: CMYK given {0.2} with count 1
        // becomes {0.2, 0, 0, 0}.
        float[] comps = new float[componentCount];
        System.arraycopy(values, 0, comps, 0, Math.min(componentCount, Math.min(count, values.length)));
        float[] rgb = new float[3];
        toRGB(comps, rgb);
        color = new Color(clip(rgb[0]), clip(rgb[1]), clip(rgb[2]));
    }

    /** rgb (0..1) of componentCount values; here one gray value */
    protected void toRGB(float[] comps, float[] rgb) {
        rgb[0] = rgb[1] = rgb[2] = comps[0];
    }

    private static float clip(float v) {
        // NaN and negative values become 0, values above 1 become 1.
        return v < 0 || Float.isNaN(v) ? 0 : (v > 1 ? 1 : v);
    }

    public Color getColor() {
        return color;
    }

    /** the palette of an Indexed space (in its base space's components), else null */
    public byte[] getIndexedMap() {
        return indexedMap;
    }

    public void setIndex(byte[] map, int hival) {
        indexedMap = map;
    }

    /** the palette entries converted to RGB */
    public byte[] convertIndexToRGB(byte[] index) {
        return index;
    }

    /**
     * Converts w * h pixels of 8-bit samples (componentCount bytes a pixel) to RGB bytes.
     */
    public byte[] dataToRGBByteArray(byte[] data, int w, int h) {
        int n = componentCount, pixels = w * h;
        byte[] out = new byte[pixels * 3];
        // One-component spaces have only 256 possible inputs, so each byte value is converted once
        // and later pixels with the same byte copy the cached RGB.
        byte[] lookup = n == 1 ? new byte[256 * 3] : null; //one-component spaces: each value once
        boolean[] known = n == 1 ? new boolean[256] : null;
        float[] comps = new float[n], rgb = new float[3];
        // Stops when the data runs out, leaving later pixels 0 (black); with 3 components and 7
        // bytes, only pixels 0 and 1 are converted.
        for (int p = 0; p < pixels && (p + 1) * n <= data.length; p++) {
            // v is read for every pixel but serves as a cache key only when there is one
            // component.
            int v = data[p * n] & 255;
            if (known != null && known[v]) {
                System.arraycopy(lookup, v * 3, out, p * 3, 3);
                continue;
            }
            for (int c = 0; c < n; c++) {
                comps[c] = (data[p * n + c] & 255) / 255f;
            }
            toRGB(comps, rgb);
            for (int c = 0; c < 3; c++) {
                out[p * 3 + c] = (byte) Math.round(clip(rgb[c]) * 255);
            }
            if (known != null) {
                known[v] = true;
                System.arraycopy(out, p * 3, lookup, v * 3, 3);
            }
        }
        return out;
    }
}
