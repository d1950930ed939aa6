/*
 * Paints shadings through ShadedPaint onto a 100 x 100 image and samples pixel colours: an axial
 * shading seen through a squeezing matrix, one Coons patch read from a hand-built bit stream, and
 * a PatchPaintContext that has no patches at all. dict builds the shading and function
 * dictionaries, paint flips y so page coordinates run upward, and near compares one pixel with the
 * expected colour, allowing 12 levels per channel.
 */
package com.fenrevia.pdf.color.shading;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.jpedal.color.ColorSpace;
import org.jpedal.objects.raw.PdfDictionary;
import org.junit.jupiter.api.Test;

class ShadedPaintTest {

    /**
     * Takes alternating key and value arguments; an odd count makes keyValues[i + 1] throw.
     */
    static PdfDictionary dict(Object... keyValues) {
        PdfDictionary d = new PdfDictionary();
        for (int i = 0; i < keyValues.length; i += 2) {
            d.put((String) keyValues[i], keyValues[i + 1]);
        }
        return d;
    }

    /** paints the page square 0..100 (y up) onto a 100 x 100 image through the shading */
    static BufferedImage paint(PdfDictionary shading, float[][] matrix) {
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics();
        // Flips y, so the pixel at (x, y) is sampled at page (x + 0.5, 99.5 - y); for example
        // pixel (25, 50) is page (25.5, 49.5).
        g2.setTransform(new AffineTransform(1, 0, 0, -1, 0, 100));
        g2.setPaint(new ShadedPaint(shading, matrix, null));
        g2.fill(new Rectangle(0, 0, 100, 100));
        g2.dispose();
        return image;
    }

    static void near(Color expected, BufferedImage image, int x, int y) {
        Color c = new Color(image.getRGB(x, y));
        String where = x + "," + y + ": " + c;
        assertEquals(expected.getRed(), c.getRed(), 12, where);
        assertEquals(expected.getGreen(), c.getGreen(), 12, where);
        assertEquals(expected.getBlue(), c.getBlue(), 12, where);
    }

    @Test
    void axialThroughMatrix() {
        PdfDictionary function = dict("FunctionType", 2, "Domain", new Object[]{0, 1}, "C0", new Object[]{1, 0, 0}, "C1", new Object[]{0, 0, 1}, "N", 1);
        PdfDictionary shading = dict("ShadingType", 2, "ColorSpace", "DeviceRGB", "Coords", new Object[]{0, 0, 100, 100},
                "Function", function, "Extend", new Object[]{false, true});
        // squeezed to half width: the axis runs from (0,0) to (50,100) in page space
        BufferedImage image = paint(shading, new float[][]{{0.5f, 0, 0}, {0, 1, 0}, {0, 0, 1}});
        // Pixel (0, 99) is page (0.5, 0.5), which is shading (1, 0.5): t is about 0.0075, so
        // almost pure C0 red.
        near(Color.RED, image, 0, 99);
        near(new Color(128, 0, 128), image, 25, 50); // page (25.5, 49.5), shading (51, 49.5): t = 0.5
        // t = (121 + 19.5) / 200, about 0.7, so red is 0.3 * 255 = 76 and blue is 0.7 * 255 = 179.
        near(new Color(76, 0, 179), image, 60, 80);  // page (60.5, 19.5), shading (121, 19.5): t = 0.7
        // Page (99.5, 99.5) is shading (199, 99.5), so t is about 1.49. That lies past the axis
        // end, where Extend true keeps C1.
        near(Color.BLUE, image, 99, 0);              // extended past the end
    }

    @Test
    void coonsPatchMesh() {
        // one flat square patch (0,0)-(100,100), 16-bit coordinates, corner colours red, green, blue, white
        int[][] points = {{0, 0}, {0, 33}, {0, 67}, {0, 100}, {33, 100}, {67, 100}, {100, 100}, {100, 67}, {100, 33}, {100, 0}, {67, 0}, {33, 0}};
        // Twelve boundary points run from (0,0) up the left edge, across the top, down the right
        // edge and back along the bottom, so the corners are points 0, 3, 6 and 9, at (0,0),
        // (0,100), (100,100) and (100,0). The four colours follow in that corner order.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The flag comes first; with BitsPerFlag 8 it takes one byte, and 0 starts a patch
        // carrying all twelve points and four colours.
        data.write(0);
        for (int[] p : points) {
            for (int v : p) {
                // Scales 0..100 onto the 16-bit range: 33 gives 21626, which decodes back through
                // Decode 0..100 to about 33. 100 would give 65536, one past 16 bits, so it is
                // capped at 65535, which decodes to exactly 100.
                int coded = Math.min(65535, v * 65536 / 100);
                data.write(coded >> 8);
                data.write(coded);
            }
        }
        for (int[] c : new int[][]{{255, 0, 0}, {0, 255, 0}, {0, 0, 255}, {255, 255, 255}}) {
            for (int v : c) {
                data.write(v);
            }
        }
        PdfDictionary shading = dict("ShadingType", 6, "ColorSpace", "DeviceRGB", "BitsPerCoordinate", 16, "BitsPerComponent", 8,
                "BitsPerFlag", 8, "Decode", new Object[]{0, 100, 0, 100, 0, 1, 0, 1, 0, 1});
        // Set as already-decoded data, so no stream filter comes into play.
        shading.setDecodedStream(data.toByteArray());
        // With no matrix the patch coordinates land directly in page space, so red sits at page
        // (0,0), which is the bottom-left pixel (1, 98).
        BufferedImage image = paint(shading, null);
        near(Color.RED, image, 1, 98);
        near(Color.GREEN, image, 1, 1);
        near(Color.BLUE, image, 98, 1);
        near(Color.WHITE, image, 98, 98);
        // At the centre the four corners weigh equally: (255 + 0 + 0 + 255) / 4 is about 127 in
        // each channel.
        near(new Color(127, 127, 127), image, 50, 50);
        // At u = v = 1/4 the bilinear weights are 9/16, 3/16, 3/16 and 1/16. Red is 12/16 * 255 =
        // 191, green 6/16 * 255 = 95, and blue 4/16 * 255 = 64.
        near(new Color(191, 95, 64), image, 25, 75);  // page (25,25): red 9/16, green and white 3/16, blue 1/16

        // red decoded into 0..0.5: the red corner at half strength, white turned cyan
        shading.put("Decode", new Object[]{0, 100, 0, 100, 0, 0.5, 0, 1, 0, 1});
        image = paint(shading, null);
        near(new Color(128, 0, 0), image, 1, 98);
        near(new Color(128, 255, 255), image, 98, 98);
    }

    @Test
    void patchListFilledWithBackground() {
        // The patch list is empty, so every pixel should take the float[] {0, 0, 1} colour, which
        // in DeviceRGB is blue.
        PatchPaintContext context = new PatchPaintContext(new AffineTransform(), ColorSpace.create("DeviceRGB", null),
                new ArrayList<>(), new float[]{0, 0, 1}, 0, 1f, 4, 4);
        // Wraps the context's raster in a BufferedImage with the context's own colour model, so
        // getRGB can read it back; the constructor needs a WritableRaster, hence the cast.
        BufferedImage tile = new BufferedImage(context.getColorModel(), (WritableRaster) context.getRaster(0, 0, 4, 4), false, null);
        near(Color.BLUE, tile, 2, 2);
    }
}
