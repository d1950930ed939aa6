/*
 * Builds a PDF in memory from object bodies kept in the order they are added, numbering them from
 * 1, then writes the header, the objects, a classic xref table and a trailer whose Root is object
 * 1. page lays out the fixed objects 1 to 4 (catalog, pages, page, contents), so callers' later
 * add or stream calls get numbers from 5. render opens a written file through PdfDecoder and
 * paints one page onto a white image sized to its crop box.
 */
package org.jpedal;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jpedal.io.FileSource;

/**
 * Writes small PDFs for tests and renders their pages through the decoder.
 */
public class TestPdf {

    /**
     * Index n holds the body of object n + 1; bodies are never removed or reordered, so returned
     * numbers stay valid.
     */
    private final List<byte[]> objects = new ArrayList<>();

    /** adds an object (its text between "n 0 obj" and "endobj"); returns its number */
    public int add(String object) {
        return add(object.getBytes(StandardCharsets.ISO_8859_1));
    }

    public int add(byte[] object) {
        objects.add(object);
        // The size after adding is the new object's number, so the first object added is 1.
        return objects.size();
    }

    /** a stream object with the given dictionary entries */
    public int stream(String entries, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Length is the raw data byte count with no filtering applied; entries follow it inside
        // the same dictionary, so a filtered stream passes already-encoded data.
        out.writeBytes(("<< /Length " + data.length + " " + entries + " >>\nstream\n").getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(data);
        out.writeBytes("\nendstream".getBytes(StandardCharsets.ISO_8859_1));
        return add(out.toByteArray());
    }

    /** the file, object 1 being the catalog */
    public byte[] bytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        List<Integer> offsets = new ArrayList<>();
        for (int n = 0; n < objects.size(); n++) {
            // The offset is taken before "n 0 obj" is written, because an xref entry must point at
            // the start of that line.
            offsets.add(out.size());
            out.writeBytes(((n + 1) + " 0 obj\n").getBytes(StandardCharsets.ISO_8859_1));
            out.writeBytes(objects.get(n));
            out.writeBytes("\nendobj\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        int xref = out.size();
        // One subsection from object 0, whose entry is the free-list head with generation 65535,
        // followed by one entry for each object.
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            // Each entry is exactly 20 bytes: a 10-digit offset, a 5-digit generation, n and a
            // two-byte space-newline end.
            table.append(String.format("%010d 00000 n \n", offset));
        }
        // startxref carries the byte offset of the xref keyword; Size counts object 0 too.
        table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.writeBytes(table.toString().getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    public File write(File dir, String name) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes());
        return file;
    }

    /** a one-page document: catalog 1, pages 2, page 3 with the resources and content given */
    public static TestPdf page(String resources, String content) {
        TestPdf pdf = new TestPdf();
        pdf.add("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        // The page names 4 0 R as contents, which holds only because stream is the fourth object
        // added.
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Contents 4 0 R /Resources << " + resources + " >> >>");
        pdf.stream("", content.getBytes(StandardCharsets.ISO_8859_1));
        return pdf;
    }

    /** decodes and paints a page at 72 dpi on white */
    public static BufferedImage render(File file, int page) throws Exception {
        PdfDecoder decoder = new PdfDecoder();
        decoder.openPdfFile(new FileSource(file));
        decoder.decodePage(page);
        BufferedImage image = new BufferedImage(decoder.getPdfPageData().getCropBoxWidth(page), decoder.getPdfPageData().getCropBoxHeight(page), BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics();
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, image.getWidth(), image.getHeight());
        decoder.paintPage(1, page, g2, false);
        // The decoder is closed and disposed only after painting, since paintPage draws from the
        // decoded page it still holds.
        decoder.closePdfFile();
        decoder.dispose();
        return image;
    }
}
