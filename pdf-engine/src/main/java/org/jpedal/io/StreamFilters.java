/*
 * Decodes a PDF stream's bytes through its /Filter chain, in order, feeding each filter's output
 * into the next. decode reads the filter names and their matching /DecodeParms and dispatches to
 * the inflate, lzw, asciiHex, ascii85 and runLength decoders. After Flate or LZW it hands the
 * result to predict, which undoes a TIFF predictor (through tiff, readBits and writeBits) or PNG
 * row filters. Every decoder is static, works on a whole array and returns a new one. A decoder
 * that meets damaged input logs it and keeps what it decoded before the damage.
 */
package org.jpedal.io;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.utils.LogWriter;

/**
 * The stream filters: Flate, LZW, ASCIIHex, ASCII85 and RunLength with the PNG and TIFF predictors.
 * Image codecs (DCT, JPX, CCITT, JBIG2) are left for the image layer.
 */
final class StreamFilters {

    private static final int FILTER = PdfDictionary.getKey("Filter"), DECODE_PARMS = PdfDictionary.getKey("DecodeParms"),
            PREDICTOR = PdfDictionary.getKey("Predictor"), COLORS = PdfDictionary.getKey("Colors"),
            BPC = PdfDictionary.getKey("BitsPerComponent"), COLUMNS = PdfDictionary.getKey("Columns"),
            EARLY_CHANGE = PdfDictionary.getKey("EarlyChange");

    private StreamFilters() {
    }

    /** the stream's data through its filters, stopping before the first image codec */
    static byte[] decode(PdfDictionary dictionary, byte[] data) {
        Object filter = dictionary.get(FILTER);
        Object parms = dictionary.get(DECODE_PARMS);
        // A single filter is wrapped as a one-element array, so one loop handles both forms.
        Object[] filters = filter instanceof Object[] a ? a : new Object[]{filter};
        for (int n = 0; n < filters.length && data != null; n++) {
            Object name = dictionary.resolve(filters[n]);
            if (name == null) {
                continue;
            }
            // When /DecodeParms is an array, it is matched to the filters by position, giving null
            // for a filter past its end; a single value that is not an array is given to every
            // filter in the chain.
            Object p = parms instanceof Object[] a ? (n < a.length ? dictionary.resolve(a[n]) : null) : parms;
            PdfDictionary params = p instanceof PdfDictionary d ? d : null;
            switch (String.valueOf(name)) {
                case "FlateDecode":
                case "Fl":
                    data = predict(inflate(data), params);
                    break;
                case "LZWDecode":
                case "LZW":
                    // Early change is on unless params exist and give a value of 0.
                    data = predict(lzw(data, params == null || params.getInt(EARLY_CHANGE) != 0), params);
                    break;
                case "ASCIIHexDecode":
                case "AHx":
                    data = asciiHex(data);
                    break;
                case "ASCII85Decode":
                case "A85":
                    data = ascii85(data);
                    break;
                case "RunLengthDecode":
                case "RL":
                    data = runLength(data);
                    break;
                // Crypt leaves the bytes as they are, and the loop goes on to the next filter.
                case "Crypt":
                    break;
                case "DCTDecode":
                case "DCT":
                case "JPXDecode":
                case "CCITTFaxDecode":
                case "CCF":
                case "JBIG2Decode":
                    // An image codec ends the loop, so the data comes back still encoded by this
                    // filter and by any filter after it.
                    return data;
                default:
                    LogWriter.writeLog("Unsupported filter " + name);
                    return data;
            }
        }
        return data;
    }

    static byte[] inflate(byte[] data) {
        byte[] out = inflate(data, false);
        // The output of the zlib-wrapped attempt is kept unless it is empty while the input is
        // not; in that case the same bytes are inflated again as raw deflate, with no header.
        return out.length > 0 || data.length == 0 ? out : inflate(data, true);
    }

    private static byte[] inflate(byte[] data, boolean raw) {
        Inflater inflater = new Inflater(raw);
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3 + 16);
        byte[] buffer = new byte[16384];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // Zero bytes means the inflater wants more input or a dictionary, which will never
                // come, so the loop stops instead of spinning.
                if (count == 0) {
                    break;
                }
                out.write(buffer, 0, count);
            }
        } catch (DataFormatException e) {
            // keep what was decoded before the damage
            LogWriter.writeLog("Flate data damaged: " + e.getMessage());
        } finally {
            // end frees the inflater's native memory at once rather than leaving it to garbage
            // collection.
            inflater.end();
        }
        return out.toByteArray();
    }

    /**
     * Decodes LZW codes read most significant bit first, 9 to 12 bits wide, where 256 clears the
     * table and 257 ends the data. Each new table entry is the previous string plus the first byte
     * of the current one.
     */
    static byte[] lzw(byte[] data, boolean earlyChange) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3);
        // Entries 0 to 255 are the single bytes; 256 and 257 are control codes, so the first added
        // entry is 258.
        byte[][] table = new byte[4096][];
        for (int n = 0; n < 256; n++) {
            table[n] = new byte[]{(byte) n};
        }
        int next = 258, bits = 9, bitBuffer = 0, bitCount = 0;
        byte[] previous = null;
        for (byte b : data) {
            // Each byte adds 8 bits and a code is at least 9 bits wide, so at most one code can be
            // completed per byte; bits above bitCount are masked off when reading.
            bitBuffer = (bitBuffer << 8) | (b & 255);
            bitCount += 8;
            if (bitCount < bits) {
                continue;
            }
            // The code is the top bits of the unread bits; for example, with bitCount 16 and bits
            // 9, bitBuffer is shifted right by 7 and masked to 9 bits.
            int code = (bitBuffer >> (bitCount - bits)) & ((1 << bits) - 1);
            bitCount -= bits;
            if (code == 256) {
                next = 258;
                bits = 9;
                previous = null;
                continue;
            }
            if (code == 257) {
                break;
            }
            byte[] entry;
            if (code < next && table[code] != null) {
                entry = table[code];
            } else if (code == next && previous != null) {
                entry = Arrays.copyOf(previous, previous.length + 1);
                entry[previous.length] = previous[0];
            } else {
                LogWriter.writeLog("LZW data damaged");
                break;
            }
            out.write(entry, 0, entry.length);
            // The table stops growing at 4096 entries; later codes only read it.
            if (previous != null && next < 4096) {
                byte[] added = Arrays.copyOf(previous, previous.length + 1);
                added[previous.length] = entry[0];
                table[next++] = added;
            }
            previous = entry;
            // The width grows once the next entry would need another bit. With early change this
            // happens one code sooner, for example at next 511 instead of 512 for the step from 9
            // to 10 bits.
            if (next + (earlyChange ? 1 : 0) >= (1 << bits) && bits < 12) {
                bits++;
            }
        }
        return out.toByteArray();
    }

    /**
     * Decodes hex digit pairs up to the '>' terminator, skipping any byte for which
     * ParseContext.hex gives a negative value.
     */
    static byte[] asciiHex(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2);
        int high = -1;
        for (byte b : data) {
            if (b == '>') {
                break;
            }
            int h = ParseContext.hex(b);
            if (h < 0) {
                continue;
            }
            if (high < 0) {
                high = h;
            } else {
                out.write((high << 4) + h);
                high = -1;
            }
        }
        // A leftover odd digit becomes the high half of a last byte; for example, a trailing 7
        // gives 0x70.
        if (high >= 0) {
            out.write(high << 4);
        }
        return out.toByteArray();
    }

    /**
     * Decodes groups of five characters from '!' to 'u' into four bytes each, skipping an optional
     * <~ prefix and stopping at '~'.
     */
    static byte[] ascii85(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        int start = data.length > 1 && data[0] == '<' && data[1] == '~' ? 2 : 0;
        long group = 0;
        int count = 0;
        for (int n = start; n < data.length; n++) {
            // Bytes are signed, so those above 127 are negative and fall into the range test below
            // along with white space.
            int b = data[n];
            if (b == '~') {
                break;
            }
            // z stands for four zero bytes only between groups; inside a group it is out of range
            // and skipped.
            if (b == 'z' && count == 0) {
                out.write(0);
                out.write(0);
                out.write(0);
                out.write(0);
                continue;
            }
            if (b < '!' || b > 'u') {
                continue;
            }
            group = group * 85 + (b - '!');
            if (++count == 5) {
                for (int shift = 24; shift >= 0; shift -= 8) {
                    out.write((int) (group >> shift));
                }
                group = 0;
                count = 0;
            }
        }
        // A single leftover character carries no whole byte and is dropped. For example, three
        // leftover characters are padded with two 'u' and give two bytes.
        if (count > 1) {
            // pad the last group with 'u' and keep count - 1 bytes
            for (int n = count; n < 5; n++) {
                group = group * 85 + 84;
            }
            for (int n = 0, shift = 24; n < count - 1; n++, shift -= 8) {
                out.write((int) (group >> shift));
            }
        }
        return out.toByteArray();
    }

    /**
     * A length byte of 0 to 127 copies the next length + 1 bytes. A length of 129 to 255 repeats
     * the next byte 257 - length times (129 gives 128 copies, 255 gives 2), and 128 ends the data.
     */
    static byte[] runLength(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
        int n = 0;
        while (n < data.length) {
            int length = data[n++] & 255;
            if (length == 128) {
                break;
            }
            if (length < 128) {
                // A literal run longer than what is left is cut to the bytes that remain.
                int count = Math.min(length + 1, data.length - n);
                out.write(data, n, count);
                n += count;
            } else if (n < data.length) {
                byte value = data[n++];
                for (int r = 0; r < 257 - length; r++) {
                    out.write(value);
                }
            }
        }
        return out.toByteArray();
    }

    /** undoes a PNG (10 and above) or TIFF (2) predictor */
    static byte[] predict(byte[] data, PdfDictionary params) {
        // Without params, or with a predictor below 2, the data is returned unchanged. A predictor
        // of 2 takes the TIFF path; every value above 2 takes the PNG path, where each row's own
        // tag byte picks its filter.
        int predictor = params == null ? 1 : params.getInt(PREDICTOR);
        if (predictor < 2) {
            return data;
        }
        int colors = Math.max(1, params.getInt(COLORS));
        int bpc = params.getInt(BPC) > 0 ? params.getInt(BPC) : 8;
        int columns = Math.max(1, params.getInt(COLUMNS));
        // Bytes per row and per pixel are rounded up. For example, 3 colours at 8 bits over 100
        // columns give 300 row bytes and 3 pixel bytes. At 1 bit per component pixelBytes is still
        // 1, so Sub and Paeth look one byte back.
        int rowBytes = (colors * bpc * columns + 7) / 8;
        int pixelBytes = Math.max(1, (colors * bpc + 7) / 8);
        if (predictor == 2) {
            return tiff(data, rowBytes, colors, bpc, columns);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        // previous starts as zeros, so the first row's Up and Paeth filters see an all-zero row
        // above them.
        byte[] previous = new byte[rowBytes];
        byte[] row = new byte[rowBytes];
        // Each PNG row is one tag byte followed by rowBytes of data, hence the step of rowBytes +
        // 1.
        for (int n = 0; n < data.length; n += rowBytes + 1) {
            int type = data[n];
            int length = Math.min(rowBytes, data.length - n - 1);
            // A short last row is zero-filled past its data so the filters can run across the full
            // width; only its real length is written out.
            Arrays.fill(row, (byte) 0);
            System.arraycopy(data, n + 1, row, 0, Math.max(0, length));
            for (int x = 0; x < rowBytes; x++) {
                int left = x >= pixelBytes ? row[x - pixelBytes] & 255 : 0;
                int up = previous[x] & 255;
                int upLeft = x >= pixelBytes ? previous[x - pixelBytes] & 255 : 0;
                int add;
                // Tags 1 to 4 are the PNG Sub, Up, Average and Paeth filters; 0 and any other tag
                // add nothing.
                switch (type) {
                    case 1: add = left; break;
                    case 2: add = up; break;
                    case 3: add = (left + up) >> 1; break;
                    case 4: {
                        int p = left + up - upLeft;
                        int pa = Math.abs(p - left), pb = Math.abs(p - up), pc = Math.abs(p - upLeft);
                        // Paeth ties go to left first, then up, then upper-left.
                        add = pa <= pb && pa <= pc ? left : (pb <= pc ? up : upLeft);
                        break;
                    }
                    default: add = 0;
                }
                row[x] = (byte) (row[x] + add);
            }
            out.write(row, 0, Math.max(0, length));
            // Swapping the two buffers makes the decoded row the next row's previous without a
            // copy.
            byte[] swap = previous;
            previous = row;
            row = swap;
        }
        return out.toByteArray();
    }

    /**
     * Works on a copy. Within each row, every sample is its stored difference plus the same
     * colour's decoded sample to its left, modulo 2 to the power bpc, and each row restarts from
     * zero.
     */
    private static byte[] tiff(byte[] data, int rowBytes, int colors, int bpc, int columns) {
        byte[] out = data.clone();
        // For example, bpc 4 gives mask 15, so 9 + 10 wraps to 3.
        int mask = bpc >= 16 ? 0xffff : (1 << bpc) - 1;
        // A trailing partial row shorter than rowBytes is left as it came.
        for (int rowStart = 0; rowStart + rowBytes <= out.length; rowStart += rowBytes) {
            int[] last = new int[colors];
            for (int x = 0; x < columns; x++) {
                for (int c = 0; c < colors; c++) {
                    // Samples are packed without padding inside a row, so sample c of column x
                    // starts (x * colors + c) * bpc bits in; long arithmetic keeps large images
                    // from overflowing.
                    long bit = (long) rowStart * 8 + ((long) x * colors + c) * bpc;
                    int value = (readBits(out, bit, bpc) + last[c]) & mask;
                    writeBits(out, bit, bpc, value);
                    last[c] = value;
                }
            }
        }
        return out;
    }

    /**
     * Reads count bits from bit position bit, most significant first, as an unsigned value.
     */
    private static int readBits(byte[] data, long bit, int count) {
        int value = 0;
        for (int n = 0; n < count; n++, bit++) {
            value = (value << 1) | ((data[(int) (bit >> 3)] >> (7 - (bit & 7))) & 1);
        }
        return value;
    }

    /**
     * Writes the low count bits of value from bit position bit, highest first, leaving the other
     * bits of each byte as they were.
     */
    private static void writeBits(byte[] data, long bit, int count, int value) {
        for (int n = count - 1; n >= 0; n--, bit++) {
            int index = (int) (bit >> 3), shift = 7 - (int) (bit & 7);
            data[index] = (byte) ((data[index] & ~(1 << shift)) | (((value >> n) & 1) << shift));
        }
    }
}
