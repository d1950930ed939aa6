/*
 * Tests the jiJPDFDecoder filter through the host interfaces it plugs into. The tests cover
 * opening and format sniffing, painting page 1 into an image, and asking for a password through
 * the host's conversation. They also cover search, text extraction and text areas, turning PDF
 * annotations into host annotations, and sending JPEG decoding through a host image store. The
 * helpers always call init before open, and preparePage before paintPage, and they always release
 * after painting; each test closes its filter when done.
 */
package syderix.filter.jpdf;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.jpedal.TestPdf;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ji.annotate.api.Annotation;
import ji.annotate.api.AnnotationList;
import ji.conversation.Conversation;
import ji.document.datasource.DataSource;
import ji.filter.DecodeContext;
import ji.filter.FilterHost;
import ji.filter.ImageStore;
import ji.filter.TextArea;
import ji.filter.search.SearchListener;
import ji.filter.search.SearchRequest;
import ji.image.ImageDescriptor;
import ji.io.RandomAccessSource;

class jiJPDFDecoderTest {

    /**
     * A standard Type1 font dictionary with no embedded font program; the text test adds it as
     * object 5.
     */
    private static final String FONT = "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>";

    @TempDir
    File dir;

    /**
     * The expected flag is what open must return, so the password test can assert both success and
     * refusal.
     */
    private static jiJPDFDecoder open(FilterHost host, File file, Map<String, String> options, boolean expected) throws Exception {
        jiJPDFDecoder filter = new jiJPDFDecoder();
        filter.init(host, options, null, null);
        assertEquals(expected, filter.open(new DataSource(file), file.getName()));
        return filter;
    }

    /** a host whose user types the given lines */
    private static FilterHost typing(String lines) {
        // The conversation reads typed answers from these bytes one line at a time; an empty
        // string supplies no answer at all.
        Conversation conversation = new Conversation(new ByteArrayInputStream(lines.getBytes(StandardCharsets.ISO_8859_1)));
        return new FilterHost() {
            @Override
            public Conversation getConversation() {
                return conversation;
            }
        };
    }

    /** prepares and paints page 1 at 72 dpi on white, as the example host does */
    private static BufferedImage paint(jiJPDFDecoder filter) throws Exception {
        // 200 x 200 pixels matches the 200-point page at scale 1, so one PDF unit is one pixel and
        // PDF y maps to row 200 - y.
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 200);
        try {
            // The finally block releases the page even when painting throws, which the
            // failed-password case relies on.
            filter.preparePage(1, 1f);
            filter.paintPage(g, 1, 1f, new Rectangle(0, 0, 200, 200));
        } finally {
            g.dispose();
            filter.release();
        }
        return image;
    }

    private int format(byte[] data) throws Exception {
        // The file name includes the data length, so each input in one test gets its own file.
        File f = new File(dir, "f" + data.length);
        Files.write(f.toPath(), data);
        try (RandomAccessSource raf = new RandomAccessSource(f)) {
            jiJPDFDecoder filter = new jiJPDFDecoder();
            filter.init(new FilterHost(), new HashMap<>(), null, null);
            return filter.testFileFormat(raf);
        }
    }

    private File rectanglePdf() throws IOException {
        // The red rectangle spans x 20 to 70 and PDF y 30 to 70, which is rows 130 to 170 of the
        // painted image.
        return TestPdf.page("", "1 0 0 rg 20 30 50 40 re f").write(dir, "rect.pdf");
    }

    @Test
    void opensAndRendersPage() throws Exception {
        File file = rectanglePdf();
        FilterHost host = new FilterHost();
        jiJPDFDecoder filter = open(host, file, new HashMap<>(), true);
        try (RandomAccessSource raf = new RandomAccessSource(file)) {
            // Format code 1 is the result expected for a complete PDF file.
            assertEquals(1, filter.testFileFormat(raf));
        }
        assertEquals(1, filter.getPageCount());
        assertEquals(200f, filter.getPageWidth(1));
        BufferedImage image = paint(filter);
        assertEquals(0xff0000, image.getRGB(45, 150) & 0xffffff);   // inside: PDF y 50 is row 150
        assertEquals(0xffffff, image.getRGB(45, 120) & 0xffffff);   // above the rectangle
        assertEquals(0xffffff, image.getRGB(80, 150) & 0xffffff);   // right of it
        filter.close();

        // a host with no image store: the engine decodes the images itself
        jiJPDFDecoder storeless = open(new FilterHost() {
            @Override
            public ImageStore getImageStore() {
                return null;
            }
        }, file, new HashMap<>(), true);
        assertEquals(0xff0000, paint(storeless).getRGB(45, 150) & 0xffffff);
        storeless.close();
    }

    @Test
    void testFileFormatCodes() throws Exception {
        byte[] pdf = Files.readAllBytes(rectanglePdf().toPath());
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        // Expected codes: 2 when the %%EOF marker is removed, 0 for a bare header, and 6 for text
        // without a header.
        assertEquals(2, format(text.replace("%%EOF", "").getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals(0, format("%PDF-1.4".getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals(6, format("just some text, no header".getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    void encryptedFileAsksForPassword() throws Exception {
        File plain = rectanglePdf();
        File file = new File(dir, "locked.pdf");
        Process qpdf;
        try {
            // Encrypts the rectangle file with user password user and owner password owner. If
            // qpdf is absent, start throws and the assumption below skips the test instead of
            // failing it.
            qpdf = new ProcessBuilder("qpdf", "--allow-weak-crypto", "--encrypt", "user", "owner", "128", "--", plain.getPath(), file.getPath())
                    .inheritIO().start();
        } catch (IOException e) {
            qpdf = null;
        }
        // waitFor also requires qpdf to finish with exit 0 before the encrypted file is used.
        Assumptions.assumeTrue(qpdf != null && qpdf.waitFor() == 0, "qpdf is needed to encrypt");

        // The first answer is wrong and the second is right, so open succeeds after one retry and
        // the red rectangle paints.
        jiJPDFDecoder filter = open(typing("wrong\nuser\n"), file, new HashMap<>(), true);
        assertEquals(0xff0000, paint(filter).getRGB(45, 150) & 0xffffff);
        filter.close();

        // With no answers typed, open must return false.
        open(typing(""), file, new HashMap<>(), false).close();

        // Here three wrong answers come before the right one. open still returns true, but
        // painting must throw IllegalStateException, so the document stays locked.
        jiJPDFDecoder failed = open(typing("a\nb\nc\nuser\n"), file, new HashMap<>(), true);
        assertThrows(IllegalStateException.class, () -> paint(failed));
        failed.close();
    }

    @Test
    void searchExtractionAndTextAreas() throws Exception {
        TestPdf pdf = TestPdf.page("/Font << /F1 5 0 R >>",
                "BT /F1 20 Tf 20 150 Td (Hello World) Tj ET BT /F1 10 Tf 20 60 Td (Second line) Tj ET");
        pdf.add(FONT);
        File file = pdf.write(dir, "text.pdf");
        jiJPDFDecoder filter = open(new FilterHost(), file, new HashMap<>(), true);

        List<Rectangle2D> found = new ArrayList<>();
        // Holds the page and status that searchFinished receives.
        int[] finished = new int[2];
        // The checks below read the results as soon as search returns, so they rely on every
        // listener callback having run by then.
        filter.search(new SearchRequest("World"), new SearchListener() {
            public void searchStarted(SearchRequest request, int firstPage, int lastPage) { }
            public void foundText(int page, Vector<?> areas, String term, SearchRequest request, int termsFound, int dpi) {
                assertEquals("World", term);
                // The areas arrive in an untyped Vector, and each one is cast to a rectangle in
                // PDF units.
                areas.forEach(a -> found.add((Rectangle2D) a));
            }
            public void pageSearched(int page, SearchRequest request) { }
            public void updateProgress(SearchRequest request, double progress, int page, boolean termFound) { }
            public void termFound(SearchRequest request) { }
            public void searchFinished(SearchRequest request, int page, int status) {
                finished[0] = page;
                finished[1] = status;
            }
        });
        assertEquals(1, found.size());
        // PDF units from the bottom left: "World" follows "Hello " (51.1 wide) on the baseline at 150
        assertEquals(71.1, found.get(0).getX(), 1);
        // The area starts 4 units below the baseline at 150, and its height equals the 20-point
        // size.
        assertEquals(146, found.get(0).getY(), 1);
        assertEquals(52.2, found.get(0).getWidth(), 1);
        assertEquals(20, found.get(0).getHeight(), 1);
        // The expected finish report is page 2 with status 1.
        assertArrayEquals(new int[] {2, 1}, finished);

        // the rectangle is given as x1, y1, x2, y2 from the top left: rows 40-60 hold the first line
        assertEquals("Hello World", filter.extractText(1, 0, 30, 200, 60, false).trim());
        // Rows 120 to 150 from the top are PDF y 50 to 80, which holds the 10-point line on
        // baseline 60.
        assertEquals("Second line", filter.extractText(1, 0, 120, 200, 150, false).trim());

        List<TextArea> areas = filter.getTextAreas(1, false);
        assertEquals(2, areas.size());
        // Bounds are in pixels from the top left, with the top at baseline plus 0.8 of the size.
        // That gives 200 - (150 + 16) = 34 here and 200 - (60 + 8) = 132 for the 10-point line.
        assertEquals(new Rectangle(20, 34, 104, 20), areas.get(0).getBounds());
        assertEquals(20, areas.get(0).getFontSize());
        assertEquals(new Rectangle(20, 132, 53, 10), areas.get(1).getBounds());
        assertEquals(10, areas.get(1).getFontSize());
        filter.close();
    }

    @Test
    void noteWithReplyAndHighlightGiveTwoAnnotations() throws Exception {
        TestPdf pdf = new TestPdf();
        pdf.add("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents 4 0 R /Annots [5 0 R 6 0 R 7 0 R] >>");
        pdf.stream("", new byte[0]);
        pdf.add("<< /Type /Annot /Subtype /Text /Rect [20 50 40 70] /Contents (Look here) /T (Ann) /M (D:20240101120000) >>");
        // /IRT 5 0 R makes this a reply to the first note. It is expected folded into that note's
        // text, not counted as a third annotation.
        pdf.add("<< /Type /Annot /Subtype /Text /Rect [20 50 40 70] /IRT 5 0 R /Contents (Agreed) /T (Bob) >>");
        pdf.add("<< /Type /Annot /Subtype /Highlight /Rect [20 10 120 30] /QuadPoints [20 30 120 30 20 10 120 10]"
                + " /Contents (Marked) /T (Cy) /M (D:20240102120000) >>");
        File file = pdf.write(dir, "notes.pdf");
        jiJPDFDecoder filter = open(new FilterHost(), file, new HashMap<>(), true);
        AnnotationList annotations = new AnnotationList();
        // the page shown at twice its size
        filter.addAnnotations(null, annotations, new ImageDescriptor(400, 200, 200, 100), 1);
        assertEquals(2, annotations.size());
        Annotation note = annotations.get(0);
        assertEquals("note", note.getKind());
        // x 20 * 2 and y (100 - 70) * 2, each moved by half the least note size (55 x 50)
        assertEquals(new Point(67, 85), note.getBounds().getLocation());
        assertEquals("Ann", note.getAuthor());
        // SimpleDateFormat parses in the default time zone, so the /M digits are expected to read
        // as local time.
        assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").parse("20240101120000"), note.getCreated());
        assertTrue(note.getText().startsWith("Look here"), note.getText());
        assertTrue(note.getText().contains("Reply: Bob\nAgreed"), note.getText());
        Annotation highlight = annotations.get(1);
        // The highlight comes back with the icon kind, carrying its author and contents over.
        assertEquals("icon", highlight.getKind());
        assertEquals("Cy", highlight.getAuthor());
        assertEquals("Marked", highlight.getText());
        filter.close();
    }

    @Test
    void jpegGoesThroughHostDecoder() throws Exception {
        BufferedImage blue = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = blue.createGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, 16, 16);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(blue, "jpg", jpeg);
        TestPdf pdf = TestPdf.page("/XObject << /Im1 5 0 R >>", "q 100 0 0 100 50 50 cm /Im1 Do Q");
        pdf.stream("/Type /XObject /Subtype /Image /Width 16 /Height 16 /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode",
                jpeg.toByteArray());
        File file = pdf.write(dir, "jpeg.pdf");

        List<BufferedImage> decoded = new ArrayList<>();
        List<BufferedImage> released = new ArrayList<>();
        FilterHost host = new FilterHost() {
            // Wraps the default store: super does the decoding and releasing, and the overrides
            // only record each image that passes through.
            final ImageStore store = new ImageStore(getLogger()) {
                @Override
                public BufferedImage decodeStreamData(byte[] data, int id, String fileType, Dimension size, DecodeContext context) throws IOException {
                    BufferedImage image = super.decodeStreamData(data, id, fileType, size, context);
                    decoded.add(image);
                    return image;
                }

                @Override
                public void releaseImage(BufferedImage image) {
                    released.add(image);
                    super.releaseImage(image);
                }
            };

            @Override
            public ImageStore getImageStore() {
                return store;
            }
        };
        Map<String, String> options = new HashMap<>();
        // This option sends the DCT stream to the host's store, which the single recorded decode
        // below confirms.
        options.put("useCustomDecoder", "true");
        jiJPDFDecoder filter = open(host, file, options, true);
        BufferedImage page = paint(filter);
        // The single JPEG XObject is decoded exactly once across prepare and paint.
        assertEquals(1, decoded.size());
        assertNotNull(decoded.get(0));
        // the plug-in's image cache held the host's image and handed it back on release
        assertTrue(released.contains(decoded.get(0)));
        Color c = new Color(page.getRGB(100, 100));
        // JPEG is lossy, so the blue check allows small drift. The image covers 50 to 150 on both
        // axes, which puts 100, 100 inside and 20, 20 outside.
        assertTrue(c.getBlue() > 240 && c.getRed() < 16 && c.getGreen() < 16, c.toString());
        assertEquals(0xffffff, page.getRGB(20, 20) & 0xffffff);
        filter.close();
    }
}
