/*
 * Renders a built PDF page and samples pixels to check DeviceRGB fills and strokes, CMYK and ICC
 * colour, a hidden optional-content group, an axial shading under a clip, and annotations with and
 * without appearance streams. The second test calls the annotation drawing path directly against a
 * stream decoder. For each annotation, whether drawn, hidden or lacking an appearance, it checks
 * that the same graphics state and clip come back and that the render state is left unlocked.
 */
package org.jpedal.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.File;

import org.jpedal.TestPdf;
import org.jpedal.io.FileSource;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.render.PageRenderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PageRenderTest {

    @TempDir
    File dir;

    /**
     * Image rows run top-down while PDF y grows upward, so y 0 maps to the last row. On this
     * 200-high page, y 35 is row 200 - 1 - 35 = 164.
     */
    private static Color at(BufferedImage image, int x, int yFromBottom) {
        return new Color(image.getRGB(x, image.getHeight() - 1 - yFromBottom));
    }

    @Test
    void pathsColoursShadingLayersAndAnnotationAppearanceAreDrawn() throws Exception {
        TestPdf pdf = new TestPdf();
        // The /D /OFF entry turns group 5 off by default, so the marked content tagged /MC0 in the
        // contents must not paint.
        pdf.add("<< /Type /Catalog /Pages 2 0 R /OCProperties << /OCGs [5 0 R] /D << /OFF [5 0 R] >> >> >>");
        pdf.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Contents 4 0 R /Annots [6 0 R 9 0 R]"
                + " /Resources << /Properties << /MC0 5 0 R >> /Shading << /Sh0 << /ShadingType 2 /ColorSpace /DeviceRGB"
                + " /Coords [10 0 60 0] /Function << /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >> >> >>"
                + " /ColorSpace << /CS0 [/ICCBased 8 0 R] >> >> >>");
        // Added right after the page, this stream is the object the page's /Contents 4 0 R points
        // to.
        pdf.stream("", ("1 0 0 rg 10 10 50 50 re f\n"
                + "0 0 1 RG 6 w 100 20 m 190 20 l S\n"
                + "0 1 0 0 k 70 10 30 30 re f\n"
                + "/CS0 cs 0 1 0 sc 10 70 20 20 re f\n"
                + "/OC /MC0 BDC 0 1 0 rg 120 100 40 40 re f EMC\n"
                + "q 10 150 50 40 re W n /Sh0 sh Q\n").getBytes());
        pdf.add("<< /Type /OCG /Name (Hidden) >>");
        pdf.add("<< /Type /Annot /Subtype /Square /Rect [150 150 170 170] /AP << /N 7 0 R >> >>");
        pdf.stream("/Type /XObject /Subtype /Form /BBox [0 0 20 20]", "0 0 0 rg 0 0 20 20 re f".getBytes());
        // An empty ICC profile stream with /N 3; the test expects its 0 1 0 fill to come out
        // green.
        pdf.stream("/N 3", new byte[0]);
        // This note has no /AP, so the check at 110, 180 expects the yellow icon colour inside its
        // rect.
        pdf.add("<< /Type /Annot /Subtype /Text /Rect [100 170 120 190] /Contents (No appearance) >>");

        BufferedImage page = TestPdf.render(pdf.write(dir, "page.pdf"), 1);

        assertEquals(Color.RED, at(page, 35, 35), "filled DeviceRGB rectangle");
        assertEquals(Color.BLUE, at(page, 150, 20), "stroked path");
        assertEquals(Color.MAGENTA, at(page, 85, 25), "DeviceCMYK fill");
        assertEquals(Color.GREEN, at(page, 20, 80), "ICCBased fill with 3 components");
        assertEquals(Color.WHITE, at(page, 140, 120), "content of a hidden optional-content group");
        assertEquals(Color.BLACK, at(page, 160, 160), "annotation appearance stream");
        assertEquals(new Color(255, 230, 100), at(page, 110, 180), "note without an appearance drawn as its icon");
        // x 12 and 58 lie near the shading's ends at 10 and 60, so loose thresholds allow for the
        // blend this close to them.
        Color left = at(page, 12, 170), right = at(page, 58, 170);
        assertTrue(left.getRed() > 200 && left.getBlue() < 60, "axial shading starts red: " + left);
        assertTrue(right.getBlue() > 200 && right.getRed() < 60, "axial shading ends blue: " + right);
        assertEquals(Color.WHITE, at(page, 12, 140), "shading stays inside its clip");
    }

    @Test
    void annotationsLeaveTheCallersStateAsFound() throws Exception {
        TestPdf pdf = new TestPdf();
        pdf.add("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Annots [4 0 R 5 0 R 6 0 R] >>");
        pdf.add("<< /Type /Annot /Subtype /Square /Rect [10 10 30 30] /AP << /N 7 0 R >> >>");
        // /F 2 sets the annotation's Hidden flag, so this one covers the path where nothing is
        // drawn.
        pdf.add("<< /Type /Annot /Subtype /Square /F 2 /Rect [10 10 30 30] /AP << /N 7 0 R >> >>");
        // No appearance stream at all, for the third path through drawAnnotation.
        pdf.add("<< /Type /Annot /Subtype /Square /Rect [10 10 30 30] >>");
        pdf.stream("/Type /XObject /Subtype /Form /BBox [0 0 20 20]", "0 0 0 rg 0 0 20 20 re f".getBytes());
        PdfObjectReader reader = new PdfObjectReader();
        reader.openPdfFile(new FileSource(pdf.write(dir, "annots.pdf")));
        PdfDictionary page = reader.getPage(1);
        PdfStreamDecoder decoder = new PdfStreamDecoder(reader, true, null);
        decoder.setRenderer(new PageRenderer());
        decoder.setPage(1, new PdfPageData(reader));
        // drawn, hidden, and without an appearance: each hands back the page's own state and clip
        for (Object value : page.getArray(PdfDictionary.getKey("Annots"))) {
            // The state is read before each annotation, so assertSame proves the drawing put back
            // the very object that was current, not a copy.
            GraphicsState gs = decoder.gs;
            Area clip = new Area(new Rectangle(0, 0, 50, 50));
            // A fresh clip is set before every annotation and must come back equal after it.
            gs.setClip(clip);
            AnnotationRenderer.drawAnnotation(decoder, (FormObject) page.resolve(value), false, null);
            assertSame(gs, decoder.gs);
            assertEquals(clip, decoder.gs.getClippingShape());
            // An annotation that left the render state locked would fail here.
            assertFalse(decoder.getRenderState().isLocked());
        }
    }
}
