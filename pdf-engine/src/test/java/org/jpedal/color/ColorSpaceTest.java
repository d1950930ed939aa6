/*
 * Builds colour spaces with ColorSpace.create from a name or a PDF array and checks the
 * java.awt.Color they give for set components. It covers the device spaces, ICCBased chosen by its
 * N entry, an Indexed palette over CMYK, and a Separation mapped through a tint function. getID is
 * compared with fixed numbers, so how the ID is derived must not change.
 */
package org.jpedal.color;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;

import org.jpedal.objects.raw.PdfDictionary;
import org.junit.jupiter.api.Test;

class ColorSpaceTest {

    static PdfDictionary dict(Object... keyValues) {
        PdfDictionary d = new PdfDictionary();
        for (int i = 0; i < keyValues.length; i += 2) {
            d.put((String) keyValues[i], keyValues[i + 1]);
        }
        return d;
    }

    /**
     * Sets the components with their count taken from the varargs length, then reads the resulting
     * Color.
     */
    static Color color(Object space, float... values) {
        ColorSpace cs = ColorSpace.create(space, null);
        cs.setColor(values, values.length);
        return cs.getColor();
    }

    @Test
    void deviceSpaces() {
        // Each component scales by 255: 0.2, 0.4 and 0.6 give 51, 102 and 153.
        assertEquals(new Color(51, 102, 153), color("DeviceRGB", 0.2f, 0.4f, 0.6f));
        assertEquals(1785221209, ColorSpace.create("DeviceRGB", null).getID());
        assertEquals(Color.RED, color("DeviceCMYK", 0, 1, 1, 0));
        // The one-element array form behaves as the name. The expected value fits (1 - c)(1 - k) *
        // 255 per channel: red (1)(0.5) is 128, green (0.5)(0.5) is 64, and blue is 128.
        assertEquals(new Color(128, 64, 128), color(new Object[]{"DeviceCMYK"}, 0, 0.5f, 0, 0.5f));
        assertEquals(4, ColorSpace.create("DeviceCMYK", null).getColorComponentCount());
    }

    @Test
    void iccBasedByN() {
        Object[] icc = {"ICCBased", dict("N", 3)};
        // With N 3 the result matches DeviceRGB for the same components.
        assertEquals(new Color(51, 102, 153), color(icc, 0.2f, 0.4f, 0.6f));
        assertEquals(1247168582, ColorSpace.create(icc, null).getID());
        assertEquals(Color.GRAY.getRed(), color(new Object[]{"ICCBased", dict("N", 1)}, 0.5f).getRed());
    }

    @Test
    void indexedPalette() {
        // The base is CMYK with highest index 1, so the lookup holds 2 * 4 bytes: entry 0 is C0
        // M255 Y255 K0, which is red, and entry 1 is all zero, which is white.
        ColorSpace cs = ColorSpace.create(new Object[]{"Indexed", "DeviceCMYK", 1, new byte[]{0, (byte) 255, (byte) 255, 0, 0, 0, 0, 0}}, null);
        cs.setColor(new float[]{0}, 1);
        assertEquals(Color.RED, cs.getColor());
        assertEquals(895578984, cs.getID());
        // Indices 1 then 0 become white then red, three bytes for each pixel.
        assertArrayEquals(new byte[]{(byte) 255, (byte) 255, (byte) 255, (byte) 255, 0, 0}, cs.dataToRGBByteArray(new byte[]{1, 0}, 2, 1));
    }

    @Test
    void separationThroughTint() {
        // Tint 0 gives no ink and tint 1 gives full cyan, interpolated linearly because N is 1.
        PdfDictionary tint = dict("FunctionType", 2, "Domain", new Object[]{0, 1}, "C0", new Object[]{0, 0, 0, 0}, "C1", new Object[]{1, 0, 0, 0}, "N", 1);
        Object[] sep = {"Separation", "Spot", "DeviceCMYK", tint};
        assertEquals(Color.CYAN, color(sep, 1));
        // Tint 0.5 gives CMYK (0.5, 0, 0, 0), which becomes (128, 255, 255).
        assertEquals(new Color(128, 255, 255), color(sep, 0.5f));
    }
}
