/*
 * Builds one sample PDF with TestPdf and checks what PdfObjectReader makes of it: page count,
 * inherited and odd page boxes and rotations, filtered content, annotations with escaped strings
 * and an IRT link, and a names tree. The same check runs on copies that qpdf rewrites with object
 * streams or with encryption, and on a copy whose xref offsets no longer match. It also checks
 * dictionary parsing straight from bytes and fixed values of PdfDictionary.getKey. Tests that need
 * qpdf are aborted rather than failed when it cannot be started.
 */
package org.jpedal.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jpedal.TestPdf;
import org.jpedal.objects.PdfObjectValues;
import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.acroforms.PageAnnotations;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.MarkedContentDictionary;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.objects.raw.StringObject;
import org.jpedal.utils.LogWriter;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfObjectReaderTest {

    /**
     * Computed once from the key name and reused in several lookups.
     */
    private static final int CONTENTS = PdfDictionary.getKey("Contents");

    @TempDir
    File dir;

    /** three pages (inherited box and rotation, a crop box, a crop box wider than the media box), a note and its reply, a /Dests tree */
    private File sample() throws Exception {
        // Objects are numbered in the order added: 1 catalog, 2 pages, 3 to 6 the pages and page
        // 1's content, 7 the note, 8 the names root, 9 the reply, 10 the names leaf.
        TestPdf pdf = new TestPdf();
        pdf.add("<< /Type /Catalog /Pages 2 0 R /Names << /Dests 8 0 R >> >>");
        pdf.add("<< /Type /Pages /Kids [3 0 R 5 0 R 6 0 R] /Count 3 /MediaBox [0 0 595 842] /Rotate 90 >>");
        pdf.add("<< /Type /Page /Parent 2 0 R /Contents 4 0 R /Annots [7 0 R 9 0 R] >>");
        // The '>' ends the hex data; the check expects it to come back as "BT ET".
        pdf.stream("/Filter /ASCIIHexDecode", "4254204554>".getBytes(StandardCharsets.ISO_8859_1));
        // Width 300.4 - 10 = 290.4 is reported as 290 and height 400.6 - 20 = 380.6 as 381. Rotate
        // -90 is reported as 270.
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /CropBox [10 20 300.4 400.6] /Rotate -90 >>");
        // Rotate 540 is reported as 180. The crop box reaches past the inherited 595 x 842 media
        // box and is reported as exactly that box.
        pdf.add("<< /Type /Page /Parent 2 0 R /Rotate 540 /CropBox [-10 -10 700 900] >>");
        // The literal string holds escaped parentheses and octal \101, which the check expects to
        // read "A(1)A". Contents is a hex string starting with the FEFF byte order mark, so it
        // reads as UTF-16BE.
        pdf.add("<< /Type /Annot /Subtype /Text /Rect [100 100 120 120] /T (A\\(1\\)\\101) /Contents <FEFF00e9> >>");
        pdf.add("<< /Kids [10 0 R] >>");
        pdf.add("<< /Subtype /Text /Rect [1 1 2 2] /IRT 7 0 R /T (Re) >>");
        pdf.add("<< /Limits [(a) (b)] /Names [(a) [3 0 R /XYZ 0 792 0] (b) (str)] >>");
        return pdf.write(dir, "sample.pdf");
    }

    private static PdfObjectReader open(File file) throws Exception {
        PdfObjectReader reader = new PdfObjectReader();
        reader.openPdfFile(new FileSource(file));
        return reader;
    }

    /** what pdfinfo reports for sample(): 595x842 rot 90, 290.4x380.6 rot 270, 595x842 rot 180 */
    private static void check(PdfObjectReader reader) {
        assertEquals(3, reader.getPageCount());
        PdfPageData data = new PdfPageData(reader);
        List<Integer> sizes = new ArrayList<>();
        for (int page = 1; page <= 3; page++) {
            sizes.addAll(List.of(data.getCropBoxX(page), data.getCropBoxY(page), data.getCropBoxWidth(page), data.getCropBoxHeight(page), data.getRotation(page)));
        }
        // Five numbers for each page, in order: crop x, y, width, height and rotation.
        assertEquals(List.of(0, 0, 595, 842, 90, 10, 20, 290, 381, 270, 0, 0, 595, 842, 180), sizes);
        assertEquals("BT ET", new String(reader.getPage(1).getDictionary(CONTENTS).getDecodedStream(), StandardCharsets.ISO_8859_1));
        Object[] forms = new PageAnnotations(reader).getFormObjects(null, PageAnnotations.FORMOBJECTS_FROM_NAME, 1);
        assertEquals(2, forms.length);
        FormObject note = (FormObject) forms[0], reply = (FormObject) forms[1];
        assertEquals("A(1)A", note.getTextStreamValue(36));
        assertEquals("\u00e9", note.getTextStreamValue(CONTENTS));
        // 1647140 is the key of IRT, as keysAndValuesAreParsed asserts. The note has none, while
        // the reply's IRT reference must name the note's own object.
        assertNull(note.getDictionary(1647140));
        assertEquals(note.getObjectRef(), new String(reply.getDictionary(1647140).getObjectRefBytes(), StandardCharsets.ISO_8859_1));
    }

    private File qpdf(File in, String name, String... args) throws Exception {
        File out = new File(dir, name);
        List<String> command = new ArrayList<>(List.of("qpdf"));
        command.addAll(List.of(args));
        command.addAll(List.of(in.getPath(), out.getPath()));
        try {
            // Output is merged and drained before waitFor, so qpdf cannot stall on a full pipe. A
            // non-zero exit fails the test.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            assertEquals(0, process.waitFor(), "qpdf " + command);
        } catch (java.io.IOException ex) {
            // An IOException from start means qpdf could not be run, so the test is aborted rather
            // than failed.
            Assumptions.abort("qpdf not installed");
        }
        return out;
    }

    @Test
    void pagesFromXrefTableAndFromObjectStreams() throws Exception {
        File file = sample();
        check(open(file));
        // The rewritten copy keeps objects in compressed object streams with an xref stream, and
        // must give the same results.
        check(open(qpdf(file, "objstm.pdf", "--object-streams=generate")));
    }

    @Test
    void brokenCrossReferenceIsRebuiltByScanning() throws Exception {
        byte[] bytes = Files.readAllBytes(sample().toPath());
        // Inserting "%shifted\n" after the header line moves every object 9 bytes later, so every
        // xref offset is wrong and the objects must be found by scanning.
        byte[] shifted = new String(bytes, StandardCharsets.ISO_8859_1).replaceFirst("\n", "\n%shifted\n").getBytes(StandardCharsets.ISO_8859_1);
        File file = new File(dir, "shifted.pdf");
        Files.write(file.toPath(), shifted);
        List<String> log = new ArrayList<>();
        // The sink is static, so it is reset in finally; a non-empty log shows that the rebuild
        // was reported.
        LogWriter.logSink = log::add;
        try {
            check(open(file));
        } finally {
            LogWriter.logSink = null;
        }
        assertFalse(log.isEmpty());
    }

    @Test
    void encryptedWithRightAndWrongPassword() throws Exception {
        File file = sample();
        // Four qpdf encryption setups: 40-bit RC4, 128-bit RC4, 128-bit AES together with object
        // streams, and 256-bit AES. All use user password "user".
        String[][] variants = {{"--allow-weak-crypto", "--encrypt", "user", "owner", "40", "--"},
                {"--allow-weak-crypto", "--encrypt", "user", "owner", "128", "--use-aes=n", "--"},
                {"--encrypt", "user", "owner", "128", "--use-aes=y", "--", "--object-streams=generate"},
                {"--encrypt", "user", "owner", "256", "--"}};
        for (String[] args : variants) {
            PdfObjectReader reader = open(qpdf(file, "enc.pdf", args));
            // Until the right password is given, the file is known to be encrypted but shows no
            // pages, and a wrong password leaves it that way.
            assertTrue(reader.isEncrypted());
            assertFalse(reader.isFileViewable());
            assertEquals(0, reader.getPageCount());
            reader.setPassword("wrong");
            assertFalse(reader.isFileViewable());
            reader.setPassword("user");
            // args[4] is the key length, so a failure names the variant.
            assertTrue(reader.isFileViewable(), args[4]);
            check(reader);
            reader.closePdfFile();
        }
        // With an empty user password the file is viewable without any setPassword call.
        assertTrue(open(qpdf(file, "empty.pdf", "--encrypt", "", "owner", "256", "--")).isFileViewable());
    }

    @Test
    void valueMapWalksNamesTree() throws Exception {
        PdfObjectReader reader = open(sample());
        PdfValueMap map = new PdfValueMap(reader);
        // Walks the catalog's Names dictionary down through Kids to the leaf, collecting each name
        // and value pair.
        map.loadDictionary(reader.getCatalog().getDictionary(PdfDictionary.getKey("Names")), new PdfObjectValues(), false);
        // An array value comes back as its text.
        assertEquals("[3 0 R /XYZ 0 792 0]", map.get("a"));
        assertEquals("str", map.get("b"));
        // A reference to object 10, the names leaf, marked not loaded, so checkResolved has to
        // read that object; its Limits then holds 2 entries.
        StringObject leaf = new StringObject("10 0 R");
        leaf.setLoaded(false);
        reader.checkResolved(leaf);
        assertTrue(leaf.isLoaded());
        assertEquals(2, leaf.getArray(PdfDictionary.getKey("Limits")).length);
    }

    @Test
    void keysAndValuesAreParsed() {
        String[] names = {"T", "AP", "IRT", "Subtype", "Highlight", "RunLengthDecode"};
        // Fixed results getKey must keep; other tests use 36 for T and 1647140 for IRT directly.
        int[] keys = {36, 4384, 1647140, 1147962727, 1919840408, -1815163937};
        for (int i = 0; i < names.length; i++) {
            assertEquals(keys[i], PdfDictionary.getKey(names[i]));
        }
        // #41 in a name decodes to A, giving NAme. In the string, \n is a newline,
        // backslash-newline is dropped and balanced parentheses are kept. <41 4> has an odd digit
        // count, so the last 4 reads as 0x40. 4294967292 is 2^32 - 4, and getInt gives -4, its low
        // 32 bits.
        byte[] data = "/P << /N#41me (a\\nb\\\n(c)) /Num -1.5 /R 12 0 R /Hex <41 4> /Arr [1 true null /X] /Long 4294967292 >> BDC".getBytes(StandardCharsets.ISO_8859_1);
        // Parsing from the first '<', the second '<' or the space after them gives the same
        // dictionary. The returned position, data.length - 4, is the index just after the closing
        // >>.
        for (int pos : new int[]{3, 4, 5}) {
            PdfDictionary dict = new MarkedContentDictionary("P");
            assertEquals(data.length - 4, new ParseContext(null).readDictionary(dict, pos, data));
            assertArrayEquals("a\nb(c)".getBytes(StandardCharsets.ISO_8859_1), dict.getByteArray(PdfDictionary.getKey("NAme")));
            assertEquals(-1.5f, dict.getFloatNumber(PdfDictionary.getKey("Num")));
            assertEquals(new PdfDictionary.Ref(12, 0), dict.getValues().get(PdfDictionary.getKey("R")));
            assertArrayEquals(new byte[]{0x41, 0x40}, dict.getByteArray(PdfDictionary.getKey("Hex")));
            assertArrayEquals(new Object[]{1, true, null, "X"}, dict.getArray(PdfDictionary.getKey("Arr")));
            assertEquals(-4, dict.getInt(PdfDictionary.getKey("Long")));
        }
        PdfDictionary value = new StringObject("x");
        // Raw bytes are stored unparsed under a key; once parseDictionary runs, the same key must
        // yield a FormObject.
        value.setUnresolvedData("<< /Subtype /Link /Rect [0 0 1 1] >>".getBytes(StandardCharsets.ISO_8859_1), 6691);
        new ParseContext(null).parseDictionary(value);
        assertInstanceOf(FormObject.class, value.getDictionary(6691));
    }
}
