/*
 * Decodes small PDFs with text extraction on and checks where words are found, what text is
 * extracted, how text areas and font sizes are grouped, and that glyphs show up as dark pixels.
 * Fonts covered are simple Type1 with fixed widths, Type0 with a ToUnicode CMap, Differences
 * encodings, invisible render mode, a font alias and an embedded TrueType file. Expected boxes
 * follow from the widths: a glyph of 500 units at size s is s / 2 wide, and a hit's y sits 0.2 *
 * size below the baseline in every case here.
 */
package org.jpedal.grouping;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.jpedal.TestPdf;
import org.jpedal.PdfDecoder;
import org.jpedal.fonts.PdfFont;
import org.jpedal.io.FileSource;
import org.jpedal.objects.raw.PdfDictionary;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextGroupingTest {

    /** Helvetica, every glyph 500 units wide */
    private static final String FONT = "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /FirstChar 32 /LastChar 126 /Widths ["
            + " 500".repeat(95) + "] /Encoding /WinAnsiEncoding >>";

    /**
     * The test that needs this file is skipped through an assumption when it is absent.
     */
    private static final File DEJAVU = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

    @TempDir
    File dir;

    private PdfDecoder open(TestPdf pdf, int page) throws Exception {
        // The setter is static, so extraction stays on for every decoder created after it in the
        // same run.
        PdfDecoder.setTextExtraction(true);
        PdfDecoder decoder = new PdfDecoder();
        decoder.openPdfFile(new FileSource(pdf.write(dir, "t.pdf")));
        decoder.decodePage(page);
        return decoder;
    }

    /**
     * y is counted from the bottom as in page space, hence the height - 1 - y row. Text is black
     * on white, so a red value below 128 counts as ink.
     */
    private static boolean dark(BufferedImage image, int x, int yFromBottom) {
        return new Color(image.getRGB(x, image.getHeight() - 1 - yFromBottom)).getRed() < 128;
    }

    private static BufferedImage paint(PdfDecoder decoder) {
        // 200 x 200 matches the MediaBox that TestPdf.page writes; only page 1 is painted.
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics();
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, 200, 200);
        decoder.paintPage(1, 1, g2, false);
        return image;
    }

    /**
     * Hits come back as a flat array, five numbers for each hit; the whole array goes into the
     * message so a mismatch shows every value.
     */
    private static void assertHits(float[] expected, float[] hits) {
        assertEquals(expected.length, hits.length, java.util.Arrays.toString(hits));
        for (int n = 0; n < hits.length; n++) {
            assertEquals(expected[n], hits[n], 0.01, java.util.Arrays.toString(hits));
        }
    }

    @Test
    void wordsAreFoundExtractedAndBoxedWhereTheyWereDrawn() throws Exception {
        TestPdf pdf = new TestPdf();
        pdf.add("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.add("<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 612 792] /Resources << /Font << /F1 7 0 R >> >> >>");
        pdf.add("<< /Type /Page /Parent 2 0 R /Contents 5 0 R >>");
        pdf.add("<< /Type /Page /Parent 2 0 R /Contents 6 0 R >>");
        // "Hello" is 5 * 6 = 30 wide from x 50. The -500 in TJ moves 500 / 1000 * 12 = 6 to the
        // right, so "World" starts at 50 + 30 + 6 = 86. Td 0 -50 puts the second line's baseline
        // at 650.
        pdf.stream("", ("BT /F1 12 Tf 50 700 Td [(Hello) -500 (World)] TJ /F1 10 Tf 0 -50 Td (Second line here) Tj ET").getBytes());
        pdf.stream("", "BT /F1 20 Tf 1 0 0 1 72 500 Tm (A World) Tj ET".getBytes());
        pdf.add(FONT);

        PdfDecoder decoder = open(pdf, 1);
        TextGroups text = decoder.getTextGroups();
        Rectangle page = new Rectangle(0, 0, 612, 792);
        // The search ignores case. Each hit is x, y, width, height and the index of the term
        // matched, with y 697.6 = 700 - 0.2 * 12.
        assertHits(new float[]{86, 697.6f, 30, 12, 0}, text.findText(page, 1, new String[]{"world"}, 8));
        // "line" follows the 7 characters of "Second " at 5 each, so x is 50 + 35 = 85 and the
        // width is 4 * 5 = 20. y is 650 - 0.2 * 10 = 648, and the last value 1 marks the second
        // term.
        assertHits(new float[]{50, 697.6f, 30, 12, 0, 85, 648, 20, 10, 1}, text.findText(page, 1, new String[]{"Hello", "LINE"}, 8));
        // The box runs from y 712 down to 690, which holds only the line on baseline 700. The TJ
        // gap comes out as a space.
        assertEquals("Hello World", text.extractText(40, 712, 300, 690, 1, false, true));
        assertEquals("Hello World\nSecond line here", text.extractText(0, 792, 612, 0, 1, false, true));
        // The widths follow from the widths table: 11 characters * 6 = 66 for "Hello World" and 16
        // * 5 = 80 for "Second line here".
        assertArrayEquals(new int[][]{{50, 697, 66, 13}, {50, 648, 80, 10}}, decoder.getTextAreaGroups().getTextAreas(1));
        assertArrayEquals(new int[]{12, 10}, decoder.getTextAreaGroups().getFontSizes(1));

        decoder.decodePage(2);
        // On page 2, Tm puts the baseline at (72, 500) at 20 pt. "A " takes 2 * 10, so "World"
        // starts at 92 and is 5 * 10 = 50 wide, with y 500 - 0.2 * 20 = 496.
        assertHits(new float[]{92, 496, 50, 20, 0}, decoder.getTextGroups().findText(page, 2, new String[]{"World"}, 8));
    }

    @Test
    void hexStringsToUnicodeAndDifferencesGiveTheirText() throws Exception {
        // bfchar maps code 0001 to U+0048 and bfrange maps 0002 and 0003 to U+0069 and U+006A,
        // which gives "Hij".
        String cmap = "/CIDInit /ProcSet findresource begin begincmap 1 begincodespacerange <0000> <FFFF> endcodespacerange\n"
                + "1 beginbfchar <0001> <0048> endbfchar 1 beginbfrange <0002> <0003> <0069> endbfrange endcmap end";
        TestPdf pdf = TestPdf.page("/Font << /F1 5 0 R /F2 << /Subtype /Type1 /BaseFont /Helvetica"
                        + " /Encoding << /Differences [1 /H /i 38 /ampersand] >> >> >>",
                "BT /F1 10 Tf 50 150 Td <0001 00\n02 0003> Tj /F2 10 Tf 0 -50 Td <0102 4\n1> Tj (\\001\\002 \\046) Tj ET");
        pdf.add("<< /Subtype /Type0 /BaseFont /NoSuchCID /Encoding /Identity-H /ToUnicode 6 0 R"
                + " /DescendantFonts [<< /Subtype /CIDFontType2 /BaseFont /NoSuchCID /DW 600 >>] >>");
        pdf.stream("", cmap.getBytes());

        PdfDecoder decoder = open(pdf, 1);
        // The only difference between these two calls is the first boolean; when true, & is
        // written as &amp;.
        assertEquals("Hij\nHiAHi &", decoder.getTextGroups().extractText(0, 200, 200, 0, 1, false, true));
        assertEquals("Hij\nHiAHi &amp;", decoder.getTextGroups().extractText(0, 200, 200, 0, 1, true, true));
        assertTrue(decoder.hasPageMessage(4) && decoder.getPageMessage(4).contains("NoSuchCID"), "non-embedded CID font reported");
    }

    @Test
    void standardFontGlyphsAreDrawnAndInvisibleTextIsOnlyRecorded() throws Exception {
        TestPdf pdf = TestPdf.page("/Font << /F1 << /Subtype /Type1 /BaseFont /Helvetica >> >>",
                "BT /F1 60 Tf 20 50 Td (H) Tj 3 Tr 1 0 0 1 120 50 Tm (H) Tj ET");
        PdfDecoder decoder = open(pdf, 1);
        BufferedImage page = paint(decoder);
        // x 28 falls on the left stem of a 60 pt H drawn from x 20. x 42 falls inside the letter
        // and x 15 lies left of it.
        assertTrue(dark(page, 28, 70), "left stem of the H");
        assertTrue(!dark(page, 42, 60) && !dark(page, 15, 70), "inside and beside the H");
        assertTrue(!dark(page, 128, 70), "Tr 3 draws nothing");
        assertEquals("H H", decoder.getTextGroups().extractText(0, 200, 200, 0, 1, false, true));
    }

    @Test
    void aFontNamedByAnAliasIsDrawnWithTheAliasedJavaFont() {
        // The aliases are held statically, so they are cleared at the end to keep later tests
        // unaffected. The first assertion only passes if the ABCDEF+ prefix is removed before the
        // alias is looked up.
        org.jpedal.fonts.FontAliases.add("Monospaced", new String[]{"MyHouseFont"});
        PdfDictionary font = new PdfDictionary();
        font.put("Subtype", "Type1");
        font.put("BaseFont", "ABCDEF+MyHouseFont");
        assertEquals("Monospaced", PdfFont.create(font).glyphs.getJavaFont().getFamily());
        org.jpedal.fonts.FontAliases.clear();
        assertTrue(!"Monospaced".equals(PdfFont.create(font).glyphs.getJavaFont().getFamily()), "aliases cleared");
    }

    @Test
    void embeddedTrueTypeGlyphsAreDrawn() throws Exception {
        Assumptions.assumeTrue(DEJAVU.exists(), "needs fonts-dejavu-core");
        byte[] ttf = Files.readAllBytes(DEJAVU.toPath());
        TestPdf pdf = TestPdf.page("/Font << /F1 5 0 R >>", "BT /F1 60 Tf 20 50 Td (H) Tj ET");
        pdf.add("<< /Subtype /TrueType /BaseFont /DejaVuSans /Encoding /WinAnsiEncoding /FontDescriptor"
                + " << /Flags 32 /FontFile2 6 0 R >> >>");
        // Length1 gives the font program's length, alongside the stream's own Length.
        pdf.stream("/Length1 " + ttf.length, ttf);

        BufferedImage page = paint(open(pdf, 1));
        // Three heights up the stem, 52, 70 and 92, must be inked, while y 97 lies above the
        // glyph.
        assertTrue(dark(page, 28, 70) && dark(page, 28, 52) && dark(page, 28, 92), "left stem of the H");
        assertTrue(!dark(page, 42, 60) && !dark(page, 28, 97), "inside and above the H");

        // A bare font dictionary with a FontFile2 descriptor, built without a file, to check that
        // the glyphs are flagged as embedded.
        PdfDictionary file = new PdfDictionary(), descriptor = new PdfDictionary(), font = new PdfDictionary();
        file.setDecodedStream(ttf);
        descriptor.put("FontFile2", file);
        font.put("Subtype", "TrueType");
        font.put("FontDescriptor", descriptor);
        assertTrue(PdfFont.create(font).glyphs.isEmbedded, "glyphs come from the embedded font");
    }
}
