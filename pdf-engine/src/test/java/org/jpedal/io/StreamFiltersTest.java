/*
 * Checks that stream decoding follows each named filter and predictor, including short filter
 * names and filter arrays. It also checks that the linearization hint table gives the first object
 * of every page, and that an object's bytes can be read from a file channel. Helpers parse a
 * dictionary from text, deflate a list of byte values, and turn text into Latin-1 bytes so that
 * each byte stays one char.
 */
package org.jpedal.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.Deflater;

import org.jpedal.objects.raw.PdfDictionary;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamFiltersTest {

    private static String decode(String dictionary, byte[] raw) {
        // Parses the dictionary text with no reader, starting at offset 0. ISO-8859-1 maps every
        // byte 0-255 to one char and back, so the decoded bytes can be compared as a string.
        PdfDictionary dict = (PdfDictionary) new ParseContext(null, dictionary.getBytes(StandardCharsets.ISO_8859_1), 0).readValue();
        return new String(StreamFilters.decode(dict, raw), StandardCharsets.ISO_8859_1);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] flate(int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        Deflater deflater = new Deflater();
        deflater.setInput(bytes);
        deflater.finish();
        // The output buffer is sized for the short inputs used here, and copyOf trims it to the
        // byte count that deflate reports.
        byte[] out = new byte[64];
        return java.util.Arrays.copyOf(out, deflater.deflate(out));
    }

    @Test
    void eachFilter() {
        // two PNG rows of 3 bytes: "abc" (None) then "abd" as Up differences
        assertEquals("abcabd", decode("<< /Filter /FlateDecode /DecodeParms << /Predictor 12 /Columns 3 >> >>", flate(0, 'a', 'b', 'c', 2, 0, 0, 1)));
        // TIFF: each sample the difference from the one on its left
        assertEquals("\1\2\3", decode("<< /Filter /Fl /DecodeParms << /Predictor 2 /Columns 3 >> >>", flate(1, 1, 1)));
        // the specification's LZW example
        byte[] lzw = {(byte) 0x80, 0x0B, 0x60, 0x50, 0x22, 0x0C, 0x0C, (byte) 0x85, 0x01};
        assertEquals("-----A---B", decode("<< /Filter /LZWDecode >>", lzw));
        // Whitespace between hex digits is skipped, and the odd final digit c is padded with 0,
        // which gives C0.
        assertEquals("AB\u00c0", decode("<< /Filter /AHx >>", bytes("41 42\nc>")));
        // In ASCII85, z stands for four zero bytes and ~> ends the data, which is where the four
        // NULs come from.
        assertEquals("Hello, P\0\0\0\0xy", decode("<< /Filter [/ASCII85Decode] >>", bytes("87cURD_*#-z G^0~>")));
        // Length byte 2 copies the next 3 bytes as they are, -2 repeats the next byte 1 - (-2) = 3
        // times, and -128 ends the data.
        assertEquals("abcxxx", decode("<< /Filter /RunLengthDecode >>", new byte[]{2, 'a', 'b', 'c', -2, 'x', -128}));
        // DCTDecode at the end of the chain hands its input back unchanged, so the result is just
        // the hex stage's two bytes.
        assertEquals("\377\330", decode("<< /Filter [/AHx /DCTDecode] >>", bytes("ffd8")));
    }

    @Test
    void hintTableGivesFirstObjectOfEachPage(@TempDir File dir) throws Exception {
        // 36-byte header: 2 objects a page at least (2 bits more), 100 bytes at least (8 bits more)
        byte[] table = new byte[40];
        table[3] = 2;
        table[9] = 2;
        table[13] = 100;
        table[15] = 8;
        table[36] = 0b00011000; // 0, 1, 2 more objects
        table[37] = 0;
        table[38] = 50;
        table[39] = 20;
        PdfDictionary hints = new PdfDictionary();
        hints.setDecodedStream(table);
        PdfDictionary linear = new PdfDictionary();
        linear.put("N", 3);
        ObjectStreamIndex index = new ObjectStreamIndex();
        index.loadIndex(hints, linear, 10, 1000);
        // Page 1 starts at the given first object 10. Later pages count from 1: page 2 holds 2 + 1
        // = 3 objects, so page 3 starts at 1 + 3 = 4.
        assertArrayEquals(new int[]{10, 1, 4}, new int[]{index.getEntryOffset(1), index.getEntryOffset(2), index.getEntryOffset(3)});
        // whole-byte lengths (8 bits, no sizes): 2 + 3, 2 + 4, 2 + 5 objects
        byte[] whole = new byte[39];
        whole[3] = 2;
        whole[9] = 8;
        whole[36] = 3;
        whole[37] = 4;
        whole[38] = 5;
        hints.setDecodedStream(whole);
        index.loadIndex(hints, linear, 10, 1000);
        // Page 2 holds 2 + 4 = 6 objects, so page 3 starts at 1 + 6 = 7.
        assertEquals(7, index.getEntryOffset(3));

        File file = new File(dir, "data");
        byte[] data = new byte[300];
        data[10] = 'x';
        data[19] = 'y';
        Files.write(file.toPath(), data);
        try (FileChannel channel = FileChannel.open(file.toPath())) {
            index.setChannel(channel);
            // Object 7 is registered as spanning offsets 10 to 19 inclusive, which is why 10 bytes
            // come back and the last one is the y written at 19.
            index.addEntry(7, 10, 19);
            byte[] object = index.getObjectBytes(7);
            assertEquals(10, object.length);
            assertEquals('y', object[9]);
        }
    }
}
