/*
 * Turns PDF syntax held in a byte array into Java values. The instance keeps data and a cursor pos
 * that every read method advances, so its calls must run in order on one thread. readDictionary
 * and parseDictionary are the entry points; both fill a PdfDictionary and give it the ObjectSource
 * so its references can be followed later. readValue looks at the first byte and hands off to the
 * reader for a name, string, hex string, array, dictionary, number or reference, or word. Unknown
 * bare words come back as Keyword so containers can skip them, and end-of-object words stop a
 * container without being consumed.
 */
package org.jpedal.io;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.PdfDictionary;

/**
 * Parses PDF objects (numbers, strings, names, arrays, dictionaries, references) from bytes.
 */
public class ParseContext {

    /** a bare word (obj, stream, endobj, ...) met where a value was expected */
    record Keyword(String word) {
    }

    /**
     * Integer keys of the entries finish checks to recognise annotations.
     */
    private static final int TYPE = PdfDictionary.getKey("Type"), SUBTYPE = PdfDictionary.getKey("Subtype"),
            RECT = PdfDictionary.getKey("Rect");

    private final ObjectSource source;

    private int offset;

    byte[] data;

    /**
     * Cursor shared by every reader. PdfObjectReader reads and moves it between calls to find the
     * stream and trailer keywords.
     */
    int pos;

    public ParseContext(ObjectSource source) {
        this.source = source;
    }

    /**
     * Lets PdfObjectReader start reading at a file offset or inside a decoded object stream.
     */
    ParseContext(ObjectSource source, byte[] data, int pos) {
        this.source = source;
        this.data = data;
        this.pos = pos;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Reads the dictionary that starts at pos in data into dictionary; returns the index after it.
     * pos may point at the opening "<<", at its second '<' or just after it.
     */
    public int readDictionary(PdfDictionary dictionary, int pos, byte[] data) {
        this.data = data;
        this.pos = pos;
        skipSpace();
        // Consumes at most two '<', so pos may sit at either bracket or just after them; at the
        // second '<' only one is skipped.
        for (int n = 0; n < 2 && this.pos < data.length && data[this.pos] == '<'; n++) {
            this.pos++;
        }
        // A source already set on the dictionary is kept.
        if (dictionary.getSource() == null) {
            dictionary.setSource(source);
        }
        readEntries(dictionary);
        return this.pos;
    }

    /**
     * Parses the data set on the dictionary by setUnresolvedData, storing its value under the key
     * given with it.
     */
    public void parseDictionary(PdfDictionary dictionary) {
        byte[] raw = dictionary.getUnresolvedData();
        // Does nothing when no data is pending or the key already holds a value, so calling it
        // twice parses only once.
        if (raw == null || dictionary.getValues().containsKey(dictionary.getUnresolvedKey())) {
            return;
        }
        if (dictionary.getSource() == null) {
            dictionary.setSource(source);
        }
        // Reuses this instance's cursor, starting from the first pending byte.
        data = raw;
        pos = 0;
        Object value = readValue();
        if (value instanceof Keyword) {
            // not PDF syntax: keep the text itself as a string
            value = raw;
        }
        // A null result, from the word null or from empty data, leaves the key absent.
        if (value != null) {
            dictionary.put(dictionary.getUnresolvedKey(), value);
        }
    }

    static boolean isWhite(int b) {
        // Byte 0 and form feed count as white space too.
        return b == ' ' || b == '\n' || b == '\r' || b == '\t' || b == '\f' || b == 0;
    }

    static boolean isDelimiter(int b) {
        return b == '(' || b == ')' || b == '<' || b == '>' || b == '[' || b == ']' || b == '{' || b == '}' || b == '/' || b == '%';
    }

    /** skips white space and comments */
    void skipSpace() {
        // A comment runs to the end of its line; the line break is then skipped as white space on
        // the next pass.
        while (pos < data.length) {
            int b = data[pos];
            if (b == '%') {
                while (pos < data.length && data[pos] != '\n' && data[pos] != '\r') {
                    pos++;
                }
            } else if (isWhite(b)) {
                pos++;
            } else {
                return;
            }
        }
    }

    /** the next value: Integer (Long when too big for an int), Float, Boolean, String name, byte[] string, Object[], PdfDictionary, Ref, Keyword or null */
    Object readValue() {
        // Each branch leaves pos just past the value it read.
        skipSpace();
        if (pos >= data.length) {
            return null;
        }
        int b = data[pos];
        switch (b) {
            case '/':
                pos++;
                return readName();
            case '(':
                pos++;
                return readLiteral();
            case '<':
                // "<<" opens a dictionary, and a single '<' opens a hex string.
                if (pos + 1 < data.length && data[pos + 1] == '<') {
                    pos += 2;
                    PdfDictionary dictionary = new PdfDictionary();
                    readEntries(dictionary);
                    return finish(dictionary);
                }
                pos++;
                return readHex();
            case '[':
                pos++;
                return readArray();
            default:
                // A leading sign or dot also starts a number, so ".5" and "-3" are read here.
                if ((b >= '0' && b <= '9') || b == '-' || b == '+' || b == '.') {
                    return readNumberOrRef();
                }
                if (isDelimiter(b)) {
                    // A stray delimiter such as ')' or ']' is consumed as a one-character Keyword,
                    // so callers always move forward instead of looping.
                    pos++;
                    return new Keyword(String.valueOf((char) b));
                }
                String word = readWord();
                switch (word) {
                    case "true":
                        return Boolean.TRUE;
                    case "false":
                        return Boolean.FALSE;
                    case "null":
                        // Yields Java null, which readEntries drops and readArray keeps as an
                        // element.
                        return null;
                    default:
                        return new Keyword(word);
                }
        }
    }

    /** reads the entries up to and past the closing ">>" */
    private void readEntries(PdfDictionary dictionary) {
        while (true) {
            skipSpace();
            if (pos >= data.length) {
                return;
            }
            if (data[pos] == '>') {
                // A single '>' also closes the dictionary, so damaged data still ends here.
                pos += pos + 1 < data.length && data[pos + 1] == '>' ? 2 : 1;
                return;
            }
            int start = pos;
            Object key = readValue();
            // A key that is not a name, such as a number, is read and discarded, and the loop goes
            // on.
            if (key instanceof String name) {
                skipSpace();
                int valueStart = pos;
                Object value = readValue();
                // An end word in a value position means the dictionary was never closed. pos is
                // reset so the caller still sees the word; for example, "/Type endobj" stops
                // before endobj.
                if (value instanceof Keyword k && isEnd(k)) {
                    pos = valueStart;
                    return;
                }
                // Null values and other bare words are dropped, so such a key is not stored.
                if (value != null && !(value instanceof Keyword)) {
                    dictionary.put(name, value);
                }
            } else if (key instanceof Keyword k && isEnd(k)) {
                // a dictionary left open: stop before the keyword
                pos = start;
                return;
            }
        }
    }

    private static boolean isEnd(Keyword k) {
        // The words that end the dictionary part of an object. Containers stop before them so the
        // object reader can still find stream or endobj.
        return k.word().equals("endobj") || k.word().equals("stream") || k.word().equals("endstream") || k.word().equals("obj");
    }

    /** an annotation becomes a FormObject; every dictionary reads its references through the source */
    private PdfDictionary finish(PdfDictionary dictionary) {
        Map<Integer, Object> values = dictionary.getValues();
        // A dictionary counts as an annotation when its Type is Annot or it has both Subtype and
        // Rect. Its entries are then copied into a new FormObject, which is returned in its place.
        if ("Annot".equals(values.get(TYPE)) || (values.containsKey(SUBTYPE) && values.containsKey(RECT))) {
            PdfDictionary form = new FormObject();
            form.getValues().putAll(values);
            dictionary = form;
        }
        // Every dictionary built by readValue gets this parser's source, replacing any it had.
        dictionary.setSource(source);
        return dictionary;
    }

    private Object[] readArray() {
        List<Object> items = new ArrayList<>();
        while (true) {
            skipSpace();
            if (pos >= data.length) {
                break;
            }
            if (data[pos] == ']') {
                pos++;
                break;
            }
            int start = pos;
            Object value = readValue();
            // Bare words other than the end words are skipped, so [1 foo 2] gives {1, 2}. An end
            // word leaves pos before it and closes the array.
            if (value instanceof Keyword k) {
                if (isEnd(k)) {
                    pos = start;
                    break;
                }
                continue;
            }
            items.add(value);
        }
        return items.toArray();
    }

    String readWord() {
        int start = pos;
        while (pos < data.length && !isWhite(data[pos]) && !isDelimiter(data[pos])) {
            pos++;
        }
        // ISO-8859-1 maps each byte to one char, so the bytes survive unchanged.
        return new String(data, start, pos - start, StandardCharsets.ISO_8859_1);
    }

    private String readName() {
        StringBuilder name = new StringBuilder();
        while (pos < data.length && !isWhite(data[pos]) && !isDelimiter(data[pos])) {
            int b = data[pos++] & 255;
            // A #xx escape gives the byte it encodes, so /A#20B reads as "A B". A '#' without two
            // hex digits after it is kept as it is.
            if (b == '#' && pos + 1 < data.length && hex(data[pos]) >= 0 && hex(data[pos + 1]) >= 0) {
                b = (hex(data[pos]) << 4) + hex(data[pos + 1]);
                pos += 2;
            }
            name.append((char) b);
        }
        return name.toString();
    }

    /**
     * The value of one hex digit, or -1 for any other byte.
     */
    static int hex(int b) {
        if (b >= '0' && b <= '9') {
            return b - '0';
        }
        if (b >= 'a' && b <= 'f') {
            return b - 'a' + 10;
        }
        if (b >= 'A' && b <= 'F') {
            return b - 'A' + 10;
        }
        return -1;
    }

    private byte[] readHex() {
        int start = pos;
        // Takes everything up to '>' and leaves the digits and any white space to
        // StreamFilters.asciiHex.
        while (pos < data.length && data[pos] != '>') {
            pos++;
        }
        // Steps past '>', which is part of the bytes handed to asciiHex. Without a closing '>',
        // pos ends one past the data, and Math.min keeps the copy inside it.
        pos++;
        return StreamFilters.asciiHex(java.util.Arrays.copyOfRange(data, start, Math.min(pos, data.length)));
    }

    private byte[] readLiteral() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Counts unescaped parentheses, so balanced pairs inside the string are kept: (a(b)c)
        // gives a(b)c.
        int depth = 1;
        while (pos < data.length) {
            int b = data[pos++] & 255;
            if (b == '(') {
                depth++;
            } else if (b == ')') {
                if (--depth == 0) {
                    break;
                }
            } else if (b == '\r') {
                // an end of line in a string is read as \n
                if (pos < data.length && data[pos] == '\n') {
                    pos++;
                }
                b = '\n';
            } else if (b == '\\' && pos < data.length) {
                b = data[pos++] & 255;
                switch (b) {
                    case 'n': b = '\n'; break;
                    case 'r': b = '\r'; break;
                    case 't': b = '\t'; break;
                    case 'b': b = '\b'; break;
                    case 'f': b = '\f'; break;
                    // A backslash before an end of line joins the lines; both the backslash and
                    // the line break are dropped.
                    case '\r':
                        if (pos < data.length && data[pos] == '\n') {
                            pos++;
                        }
                        continue;
                    case '\n':
                        continue;
                    default:
                        // One to three octal digits form one byte, so a backslash followed by 101
                        // gives 65, and larger values keep their low 8 bits. Any other escaped
                        // character, such as a parenthesis or a backslash, stands for itself.
                        if (b >= '0' && b <= '7') {
                            int value = b - '0';
                            for (int n = 0; n < 2 && pos < data.length && data[pos] >= '0' && data[pos] <= '7'; n++) {
                                value = value * 8 + data[pos++] - '0';
                            }
                            b = value & 255;
                        }
                }
            }
            out.write(b);
        }
        return out.toByteArray();
    }

    private Object readNumberOrRef() {
        Object number = readNumber();
        // Only a non-negative int can start a reference. It must be followed by more digits and
        // then an 'R' that is followed by white space, a delimiter or the end; "12 0 R" gives
        // Ref(12, 0).
        if (number instanceof Integer num && num >= 0) {
            int mark = pos;
            skipSpace();
            if (pos < data.length && data[pos] >= '0' && data[pos] <= '9') {
                Object gen = readNumber();
                skipSpace();
                if (gen instanceof Integer g && pos < data.length && data[pos] == 'R'
                        && (pos + 1 >= data.length || isWhite(data[pos + 1]) || isDelimiter(data[pos + 1]))) {
                    pos++;
                    return new PdfDictionary.Ref(num, g);
                }
            }
            // In every other case pos goes back to just after the first number, so "12 0 obj"
            // yields 12 and leaves "0 obj" to be read next.
            pos = mark;
        }
        return number;
    }

    private Object readNumber() {
        int start = pos;
        boolean real = false;
        // writers sometimes double the sign
        while (pos < data.length && (data[pos] == '-' || data[pos] == '+')) {
            pos++;
        }
        while (pos < data.length && ((data[pos] >= '0' && data[pos] <= '9') || data[pos] == '.')) {
            real |= data[pos] == '.';
            pos++;
        }
        String text = new String(data, start, pos - start, StandardCharsets.ISO_8859_1);
        // Any '-' makes the value negative, and all signs are then removed, so "--5" and "+-5"
        // both give -5.
        boolean negative = text.indexOf('-') >= 0;
        text = text.replaceAll("[-+]", "");
        try {
            // Up to 18 digits always fit in a long; longer integers take the float path.
            if (!real && text.length() < 19) {
                long value = text.isEmpty() ? 0 : Long.parseLong(text);
                value = negative ? -value : value;
                // too big for an int (e.g. /P written unsigned): a Long, whose intValue wraps
                if (value == (int) value) {
                    return (int) value;
                }
                return value;
            }
            // A lone sign or dot reads as zero: "-" gives Integer 0 and "." gives Float 0.0.
            float value = text.isEmpty() || text.equals(".") ? 0 : Float.parseFloat(text);
            return negative ? -value : value;
        } catch (NumberFormatException e) {
            // Text that still fails to parse, such as "1.2.3", reads as 0.
            return 0;
        }
    }
}
