/*
 * Builds a page font from a PDF font dictionary and answers text and width questions for its
 * codes. create reads the base name and ToUnicode, then takes the Type0 branch (CMap name,
 * descendant CID font, W and DW widths) or the simple branch (encoding with Differences, Widths,
 * FirstChar, FontMatrix, MissingWidth), and finally loadGlyphs gives FontGlyphs either the
 * embedded font with a code-to-glyph mapper or a substitute Java font. Text for a code comes from
 * ToUnicode, then Differences, then the Type1 program's own encoding, then the standard encoding.
 * Embedded fonts, installed family names and aliases are static and shared across all fonts.
 */
package org.jpedal.fonts;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntUnaryOperator;

import org.jpedal.fonts.glyph.FontGlyphs;
import org.jpedal.objects.raw.PdfDictionary;

/**
 * A font of a page: encoding, widths, unicode mapping and glyphs.
 */
public class PdfFont {

    /**
     * Dictionary keys as the integer keys PdfDictionary lookups take; MissingWidth is obtained
     * from PdfDictionary.getKey instead of a literal.
     */
    private static final int SUBTYPE = 1147962727, BASEFONT = 678461817, ENCODING = 1232564598,
            BASEENCODING = 1537782955, DIFFERENCES = 1954328750, FIRSTCHAR = 1283093660, WIDTHS = 876896124,
            TOUNICODE = 1919185554, FONTDESCRIPTOR = -1044665361, FONTFILE = 746093177, FONTFILE2 = 2021292334,
            FONTFILE3 = 2021292335, DESCENDANTFONTS = -1547306032, W = 39, DW = 5159, FLAGS = 1009858393,
            FONTMATRIX = -2105119560, CIDTOGIDMAP = 946823533, MISSINGWIDTH = PdfDictionary.getKey("MissingWidth");

    /**
     * Candidate families for substitute, by index: 0 sans serif, 1 serif, 2 fixed pitch, 3 symbol.
     * Each list is tried in order, and its last entry is a Java logical family used when none is
     * installed.
     */
    private static final String[][] FAMILIES = {
            {"Nimbus Sans", "Liberation Sans", Font.SANS_SERIF}, {"Nimbus Roman", "Liberation Serif", Font.SERIF},
            {"Nimbus Mono PS", "Liberation Mono", Font.MONOSPACED}, {"Standard Symbols PS", Font.SERIF}};

    /**
     * The local graphics environment's family names, read once under the class lock in substitute.
     */
    private static Set<String> installed;

    /** embedded fonts already made into Java fonts, by format, size and hash of their data */
    private static final Map<String, Font> loaded = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Font> eldest) {
            // True after a put that makes 33 entries, so at most 32 fonts are kept.
            return size() > 32;
        }
    });

    public String cmapName;

    public boolean isDoubleByte;

    public boolean isFontEmbedded;

    public FontGlyphs glyphs = new FontGlyphs();

    /**
     * Encoding starts as STD; Type0 sets CID, and readEncoding may set WIN, MAC or SYMBOL.
     */
    private int fontType, encoding = StandardFonts.STD;

    /**
     * Starts empty, so substitute and the Symbol check never see null.
     */
    private String baseFont = "";

    /** /Differences glyph names by code, or null */
    private String[] differences;

    /** the glyph names of the embedded Type1 font's own encoding, or null */
    private String[] builtin;

    /**
     * Code to text from readToUnicode; null when the font has no ToUnicode stream.
     */
    private Map<Integer, String> toUnicode;

    /** simple fonts: /Widths from firstChar, in glyph units */
    private float[] widths;

    /**
     * The code of widths[0]; create clamps a negative FirstChar to 0.
     */
    private int firstChar;

    /** glyph units to text space */
    private float widthScale = 0.001f;

    /**
     * -1 means unknown; create sets MissingWidth / 1000 when the descriptor gives one.
     */
    private float missingWidth = -1;

    /**
     * Measured advances for codes 0 to 255 when a simple font has no Widths; NaN marks a code not
     * yet measured.
     */
    private final float[] javaWidths = new float[256];

    /** CID fonts: widths by CID in glyph units, and the default */
    private final Map<Integer, Float> cidWidths = new HashMap<>();

    /**
     * Used when DW is absent, giving a width of 1.0 in text space.
     */
    private float defaultWidth = 1000;

    /** a two-byte font whose codes are unicode (a Uni...UCS2 CMap) */
    private boolean ucs2;

    /**
     * The font of a font dictionary: Type0 (two-byte codes, Identity-H) with its descendant CID
     * font, or a simple font (Type1, TrueType, Type3) with its encoding.
     */
    public static PdfFont create(PdfDictionary dict) {
        PdfFont font = new PdfFont();
        StandardFonts.loadGlyphNames();
        String name = dict.getName(BASEFONT);
        if (name != null) {
            // Drops a subset prefix of six characters and a plus, so "ABCDEF+Helvetica" becomes
            // "Helvetica"; the name must go on after the plus.
            font.baseFont = name.length() > 7 && name.charAt(6) == '+' ? name.substring(7) : name;
        }
        PdfDictionary descriptor;
        PdfDictionary unicode = dict.getDictionary(TOUNICODE);
        // ToUnicode is read before either branch, since getUnicodeValue prefers it for both kinds
        // of font.
        if (unicode != null && unicode.getDecodedStream() != null) {
            font.toUnicode = readToUnicode(unicode.getDecodedStream());
        }
        if ("Type0".equals(dict.getName(SUBTYPE))) {
            font.isDoubleByte = true;
            font.encoding = StandardFonts.CID;
            Object cmap = dict.get(ENCODING);
            // A CMap given as a stream, not a name, is treated as Identity-H.
            font.cmapName = cmap instanceof String s ? s : "Identity-H";
            Object[] descendants = dict.getArray(DESCENDANTFONTS);
            // With no usable descendant an empty dictionary stands in, so the lookups below just
            // find nothing.
            PdfDictionary cidFont = descendants != null && descendants.length > 0
                    && dict.resolve(descendants[0]) instanceof PdfDictionary d ? d : new PdfDictionary();
            font.fontType = PdfDictionary.getKey(String.valueOf(cidFont.getName(SUBTYPE)));
            descriptor = cidFont.getDictionary(FONTDESCRIPTOR);
            if (cidFont.get(DW) instanceof Number dw) {
                font.defaultWidth = dw.floatValue();
            }
            font.readCIDWidths(cidFont, cidFont.getArray(W));
            // A Uni...UCS2 CMap makes getUnicodeValue return the code itself as the character.
            font.ucs2 = font.cmapName.startsWith("Uni") && font.cmapName.contains("UCS2");
        } else {
            font.fontType = dict.getParameterConstant(SUBTYPE);
            descriptor = dict.getDictionary(FONTDESCRIPTOR);
            font.readEncoding(dict.get(ENCODING));
            font.widths = dict.getFloatArray(WIDTHS);
            font.firstChar = Math.max(0, dict.getInt(FIRSTCHAR));
            float[] matrix = dict.getFloatArray(FONTMATRIX);
            // Only the horizontal scale is taken: with FontMatrix [0.01 0 0 0.01 0 0], a Widths
            // entry of 50 gives 0.5.
            if (matrix != null && matrix.length == 6) {
                font.widthScale = matrix[0];
            }
            if (descriptor != null && descriptor.get(MISSINGWIDTH) instanceof Number w) {
                font.missingWidth = w.floatValue() / 1000;
            }
        }
        // Without a descriptor the flags are 0, and a negative value is also taken as 0. Bits read
        // later: 1 fixed pitch, 2 serif, 4 symbolic, 64 italic, 0x40000 bold.
        int flags = descriptor == null ? 0 : Math.max(0, descriptor.getInt(FLAGS));
        // The NaN fill must come before loadGlyphs and any getWidth call, because getWidth
        // measures only codes still NaN.
        Arrays.fill(font.javaWidths, Float.NaN);
        font.loadGlyphs(dict, descriptor, flags);
        return font;
    }

    /** the simple font's encoding: a base encoding with /Differences */
    private void readEncoding(Object value) {
        String base = null;
        if (value instanceof String s) {
            base = s;
        } else if (value instanceof PdfDictionary enc) {
            base = enc.getName(BASEENCODING);
            Object[] diffs = enc.getArray(DIFFERENCES);
            if (diffs != null) {
                differences = new String[256];
                // Names before the first number start at code 0.
                int code = 0;
                for (Object item : diffs) {
                    item = enc.resolve(item);
                    // A number sets the next code and each name takes a code then advances, so [32
                    // /space /exclam 65 /A] maps 32, 33 and 65; names outside 0..255 are dropped
                    // without advancing.
                    if (item instanceof Number n) {
                        code = n.intValue();
                    } else if (item instanceof String glyph && code >= 0 && code < 256) {
                        differences[code++] = glyph;
                    }
                }
            }
        }
        // Other base names keep STD, except a Symbol font with no base encoding, which gets
        // SYMBOL.
        if ("WinAnsiEncoding".equals(base)) {
            encoding = StandardFonts.WIN;
        } else if ("MacRomanEncoding".equals(base)) {
            encoding = StandardFonts.MAC;
        } else if (base == null && baseFont.startsWith("Symbol")) {
            encoding = StandardFonts.SYMBOL;
        }
    }

    private void readCIDWidths(PdfDictionary cidFont, Object[] w) {
        if (w == null) {
            return;
        }
        // W holds "c [w1 w2 ...]" and "cfirst clast w" forms: [1 [500 600] 10 20 250] gives CID 1
        // 500, CID 2 600 and CIDs 10 to 20 250. Anything that fits neither form is skipped one
        // entry at a time.
        for (int n = 0; n + 1 < w.length; ) {
            Object first = cidFont.resolve(w[n]), next = cidFont.resolve(w[n + 1]);
            if (!(first instanceof Number start)) {
                n++;
            } else if (next instanceof Object[] list) {
                for (int i = 0; i < list.length; i++) {
                    if (cidFont.resolve(list[i]) instanceof Number width) {
                        cidWidths.put(start.intValue() + i, width.floatValue());
                    }
                }
                n += 2;
            } else if (n + 2 < w.length && next instanceof Number last && cidFont.resolve(w[n + 2]) instanceof Number width) {
                // A range covers at most 65536 CIDs, so a huge last value cannot run on without
                // end.
                for (int cid = start.intValue(); cid <= last.intValue() && cid - start.intValue() < 65536; cid++) {
                    cidWidths.put(cid, width.floatValue());
                }
                n += 3;
            } else {
                n++;
            }
        }
    }

    /** the Java font the glyphs come from: the embedded TrueType or Type1 font, else a substitute */
    private void loadGlyphs(PdfDictionary dict, PdfDictionary descriptor, int flags) {
        PdfDictionary type1 = null, trueType = null, compact = null;
        if (descriptor != null) {
            type1 = descriptor.getDictionary(FONTFILE);
            trueType = descriptor.getDictionary(FONTFILE2);
            compact = descriptor.getDictionary(FONTFILE3);
        }
        // True when any font file entry is present, even if it later fails to load.
        isFontEmbedded = type1 != null || trueType != null || compact != null;
        Object named = dict.get(ENCODING);
        // The program's own encoding is read only when Encoding is neither a name nor a dictionary
        // with BaseEncoding; then it backs up Differences in getUnicodeValue.
        if (type1 != null && type1.getDecodedStream() != null && !(named instanceof String)
                && !(named instanceof PdfDictionary enc && enc.getName(BASEENCODING) != null)) {
            readBuiltinEncoding(type1.getDecodedStream());
        }
        // An OpenType FontFile3 is loaded as TrueType; any other FontFile3 leaves the font to a
        // substitute.
        if (trueType == null && compact != null && "OpenType".equals(compact.getName(SUBTYPE))) {
            trueType = compact;
        }
        // TrueType is preferred when both a TrueType and a Type1 program are present.
        PdfDictionary file = trueType != null ? trueType : type1;
        byte[] data = file == null ? null : file.getDecodedStream();
        if (data != null) {
            try {
                int format = file == type1 ? Font.TYPE1_FONT : Font.TRUETYPE_FONT;
                // Format, length and content hash form the cache key, so the same program in
                // several dictionaries is parsed once.
                String key = format + ":" + data.length + ":" + Arrays.hashCode(data);
                Font embedded = loaded.get(key);
                if (embedded == null) {
                    embedded = Font.createFont(format, new ByteArrayInputStream(data));
                    loaded.put(key, embedded);
                }
                glyphs.isEmbedded = true;
                // Type1 fonts get no glyph mapper; TrueType gets glyphIds with the symbolic flag
                // (bit 4), and getGlyphValue supplies the text of a code.
                glyphs.setFont(embedded, file == type1 ? null : glyphIds(dict, data, (flags & 4) != 0), this::getGlyphValue);
                // Returning here skips the substitute below.
                return;
            } catch (Exception e) {
                // drawn with a substitute
            }
        }
        // Substitutes are driven by text alone: no glyph mapper, and the text of each code from
        // getUnicodeValue.
        glyphs.setFont(substitute(baseFont, flags), null, code -> getUnicodeValue(null, code));
    }

    /** the "dup code /name put" entries of a Type1 font program's clear-text part */
    private void readBuiltinEncoding(byte[] program) {
        // ISO-8859-1 turns each byte into one char, so the program's bytes come through unchanged.
        String text = new String(program, StandardCharsets.ISO_8859_1);
        // Only the part before eexec is searched, since the encoding entries sit in the clear-text
        // part.
        int eexec = text.indexOf("eexec");
        java.util.regex.Matcher entry = java.util.regex.Pattern.compile("dup\\s+(\\d+)\\s*/(\\S+)\\s+put")
                .matcher(eexec < 0 ? text : text.substring(0, eexec));
        while (entry.find()) {
            int code = Integer.parseInt(entry.group(1));
            // Codes above 255 are ignored, and builtin stays null when there are no entries.
            if (code < 256) {
                if (builtin == null) {
                    builtin = new String[256];
                }
                builtin[code] = entry.group(2);
            }
        }
    }

    /** the glyph index of each code in an embedded TrueType font */
    private IntUnaryOperator glyphIds(PdfDictionary dict, byte[] ttf, boolean symbolic) {
        if (isDoubleByte) {
            Object[] descendants = dict.getArray(DESCENDANTFONTS);
            PdfDictionary cidFont = dict.resolve(descendants[0]) instanceof PdfDictionary d ? d : new PdfDictionary();
            PdfDictionary map = cidFont.getDictionary(CIDTOGIDMAP);
            byte[] gids = map == null ? null : map.getDecodedStream();
            if (gids == null) {
                return cid -> cid;
            }
            // CIDToGIDMap holds two big-endian bytes per CID: CID 3 reads bytes 6 and 7, so 0x01
            // 0x2C gives glyph 300; CIDs past the end give glyph 0.
            return cid -> 2 * cid + 1 < gids.length ? ((gids[2 * cid] & 255) << 8) | (gids[2 * cid + 1] & 255) : 0;
        }
        // The tables are parsed once here and captured by the returned mapper. Keys are platform
        // << 16 | encoding: 0x30001 Windows Unicode, 0x30000 Windows symbol, 0x10000 Mac Roman.
        Map<Integer, Map<Integer, Integer>> cmaps = readCmaps(ttf);
        Map<Integer, Integer> unicodeMap = cmaps.get(0x30001), symbolMap = cmaps.get(0x30000), macMap = cmaps.get(0x10000);
        // With no cmap at all, each code is used directly as the glyph index.
        if (cmaps.isEmpty()) {
            return code -> code;
        }
        return code -> {
            // The Unicode table is tried first, by the first character of the code's text, except
            // for a symbolic font without Differences.
            if (unicodeMap != null && !(symbolic && differences == null)) {
                String text = getUnicodeValue(null, code);
                Integer gid = text.isEmpty() ? null : unicodeMap.get((int) text.charAt(0));
                if (gid != null) {
                    return gid;
                }
            }
            for (Map<Integer, Integer> map : new Map[]{symbolMap, macMap, unicodeMap}) {
                if (map != null) {
                    // Each code is also tried with the symbol-area prefixes, so 0x41 is looked up
                    // as 0x41, 0xF041, 0xF141 and 0xF241.
                    for (int prefix : new int[]{0, 0xF000, 0xF100, 0xF200}) {
                        Integer gid = map.get(prefix | code);
                        if (gid != null) {
                            return gid;
                        }
                    }
                }
            }
            // 0 is the glyph the font draws for a missing character.
            return 0;
        };
    }

    /** the cmap subtables (formats 0, 4 and 6) of a TrueType font, by platform << 16 | encoding */
    private static Map<Integer, Map<Integer, Integer>> readCmaps(byte[] f) {
        Map<Integer, Map<Integer, Integer>> cmaps = new HashMap<>();
        try {
            // The offset table keeps the table count at byte 4 and 16-byte records from byte 12,
            // each record's table offset 8 bytes in; the last cmap record found wins.
            int tables = u16(f, 4), cmap = -1;
            for (int n = 0; n < tables; n++) {
                if (new String(f, 12 + 16 * n, 4, StandardCharsets.ISO_8859_1).equals("cmap")) {
                    cmap = (int) u32(f, 12 + 16 * n + 8);
                }
            }
            // The cmap header keeps the subtable count at offset 2, then 8-byte records holding
            // platform, encoding and a 32-bit offset from the cmap start.
            for (int s = 0; cmap >= 0 && s < u16(f, cmap + 2); s++) {
                int entry = cmap + 4 + 8 * s, table = cmap + (int) u32(f, entry + 4);
                Map<Integer, Integer> map = new HashMap<>();
                int format = u16(f, table);
                if (format == 0) {
                    for (int code = 0; code < 256; code++) {
                        // Format 0: 256 one-byte glyph ids start at offset 6.
                        map.put(code, f[table + 6 + code] & 255);
                    }
                } else if (format == 6) {
                    // Format 6: the first code is at 6, the entry count at 8, and two-byte glyph
                    // ids follow from 10.
                    for (int n = 0, first = u16(f, table + 6); n < u16(f, table + 8); n++) {
                        map.put(first + n, u16(f, table + 10 + 2 * n));
                    }
                } else if (format == 4) {
                    // Format 4 keeps segCount × 2 at 6, then end codes from 14, a 2-byte pad, then
                    // arrays of start codes, deltas and range offsets, each segCount entries long.
                    int segs = u16(f, table + 6) / 2, ends = table + 14, starts = ends + 2 * segs + 2,
                            deltas = starts + 2 * segs, ranges = deltas + 2 * segs;
                    for (int n = 0; n < segs; n++) {
                        int end = u16(f, ends + 2 * n), delta = u16(f, deltas + 2 * n), range = u16(f, ranges + 2 * n);
                        // The scan stops at 0xFFFF, the code of the closing segment.
                        for (int code = u16(f, starts + 2 * n); code <= end && code != 0xFFFF; code++) {
                            // A nonzero range offset counts from its own slot in the array: the
                            // glyph id is read at that slot + range + 2 × (code − start).
                            int gid = range == 0 ? code : u16(f, ranges + 2 * n + range + 2 * (code - u16(f, starts + 2 * n)));
                            if (gid != 0) {
                                // The delta is added modulo 65536: code 0x41 with delta 0xFFE3
                                // gives (65 + 65507) & 0xFFFF = 36.
                                map.put(code, (gid + delta) & 0xFFFF);
                            }
                        }
                    }
                }
                // When the same platform and encoding appear twice, the first subtable is kept.
                cmaps.putIfAbsent((u16(f, entry) << 16) | u16(f, entry + 2), map);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // a damaged table: the glyphs found so far stand
        }
        return cmaps;
    }

    private static int u16(byte[] f, int p) {
        // Reads a big-endian unsigned 16-bit value; u32 goes through long, so values of 2^31 and
        // up do not turn negative before the cast.
        return ((f[p] & 255) << 8) | (f[p + 1] & 255);
    }

    private static long u32(byte[] f, int p) {
        return ((long) u16(f, p) << 16) | u16(f, p + 2);
    }

    /**
     * A Java font for a font that is not embedded: the registered alias, else a family like the
     * font's name (serif, sans serif, fixed pitch, symbol), bold and italic as the name or flags say.
     */
    private static Font substitute(String name, int flags) {
        String lower = name.toLowerCase();
        // Bold comes from bold, black or heavy in the name or flag 0x40000; italic comes from
        // italic or oblique or flag 64.
        int style = (lower.contains("bold") || lower.contains("black") || lower.contains("heavy") || (flags & 0x40000) != 0 ? Font.BOLD : 0)
                | (lower.contains("italic") || lower.contains("oblique") || (flags & 64) != 0 ? Font.ITALIC : 0);
        String alias = FontAliases.alias(name);
        if (alias == null) {
            // Then by the part before the first hyphen or comma, so "Arial,Bold" looks up "arial".
            alias = FontAliases.alias(name.split("[-,]")[0]);
        }
        if (alias != null) {
            return new Font(alias, style, 1);
        }
        // The sans check keeps a name such as "MS Sans Serif" from the serif family.
        boolean sans = lower.contains("sans") || lower.contains("arial") || lower.contains("helvetica");
        String[] family = FAMILIES[0];
        // Fixed pitch takes precedence, by name or flag 1; then symbol; then serif, by name or
        // flag 2; the rest stay sans serif.
        if (lower.contains("courier") || lower.contains("mono") || (flags & 1) != 0) {
            family = FAMILIES[2];
        } else if (lower.startsWith("symbol")) {
            family = FAMILIES[3];
        } else if (!sans && (lower.contains("times") || lower.contains("serif") || lower.contains("roman") || (flags & 2) != 0)) {
            family = FAMILIES[1];
        }
        // The installed families are fetched once, under the class lock, on the first
        // substitution.
        synchronized (PdfFont.class) {
            if (installed == null) {
                installed = new HashSet<>(List.of(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
            }
        }
        for (String candidate : family) {
            if (installed.contains(candidate)) {
                return new Font(candidate, style, 1);
            }
        }
        // When no candidate is installed, the last entry, a Java logical family, is used.
        return new Font(family[family.length - 1], style, 1);
    }

    /** a ToUnicode CMap: bfchar and bfrange entries */
    static Map<Integer, String> readToUnicode(byte[] data) {
        Map<Integer, String> map = new HashMap<>();
        List<String> tokens = new java.util.ArrayList<>();
        for (int p = 0; p < data.length; ) {
            int ch = data[p] & 255;
            // A hex token keeps its leading '<' and loses its '>' and whitespace; "<<" is not a
            // hex string, so its bytes are skipped one at a time.
            if (ch == '<' && p + 1 < data.length && data[p + 1] != '<') {
                int end = p + 1;
                while (end < data.length && data[end] != '>') {
                    end++;
                }
                tokens.add(new String(data, p, end - p, StandardCharsets.ISO_8859_1).replaceAll("\\s", ""));
                p = end + 1;
            } else if (ch == '[' || ch == ']') {
                tokens.add(String.valueOf((char) ch));
                p++;
            } else if (ch > ' ' && ch != '<' && ch != '>') {
                int end = p;
                // Other tokens run until whitespace or a bracket or angle byte.
                while (end < data.length && (data[end] & 255) > ' ' && "<>[]".indexOf(data[end]) < 0) {
                    end++;
                }
                tokens.add(new String(data, p, end - p, StandardCharsets.ISO_8859_1));
                p = end;
            } else {
                p++;
            }
        }
        String section = "";
        for (int n = 0; n < tokens.size(); n++) {
            String token = tokens.get(n);
            if (token.equals("beginbfchar") || token.equals("beginbfrange")) {
                section = token;
            } else if (token.startsWith("end")) {
                section = "";
            } else if (section.equals("beginbfchar") && token.startsWith("<") && n + 1 < tokens.size()) {
                map.put(hexCode(token), hexText(tokens.get(++n)));
            } else if (section.equals("beginbfrange") && token.startsWith("<") && n + 2 < tokens.size()) {
                // The upper bound is capped at low + 65535, so one range cannot fill more than
                // 65536 codes.
                int low = hexCode(token), high = Math.min(hexCode(tokens.get(n + 1)), low + 65535);
                String target = tokens.get(n + 2);
                n += 2;
                if (target.equals("[")) {
                    // In array form each entry takes the next code from low until "]"; high does
                    // not limit it.
                    for (int code = low; n + 1 < tokens.size() && !tokens.get(++n).equals("]"); code++) {
                        map.put(code, hexText(tokens.get(n)));
                    }
                } else {
                    String text = hexText(target);
                    for (int code = low; code <= high && !text.isEmpty(); code++) {
                        // The last character counts up with the code: <0041> <0043> <0061> maps
                        // 0x41, 0x42 and 0x43 to "a", "b" and "c".
                        char last = (char) (text.charAt(text.length() - 1) + code - low);
                        map.put(code, text.substring(0, text.length() - 1) + last);
                    }
                }
            }
        }
        return map;
    }

    private static int hexCode(String token) {
        String hex = token.substring(1);
        // "<0041" gives 65; only the first 8 hex digits count, and an empty "<" gives 0.
        return hex.isEmpty() ? 0 : (int) Long.parseLong(hex.length() > 8 ? hex.substring(0, 8) : hex, 16);
    }

    /** a hex string as UTF-16BE text */
    private static String hexText(String token) {
        String hex = token.startsWith("<") ? token.substring(1) : "";
        if (hex.length() <= 2) {
            // One or two digits become one character, so "<41" is "A".
            return hex.isEmpty() ? "" : String.valueOf((char) Integer.parseInt(hex, 16));
        }
        // Longer strings are read as byte pairs in UTF-16BE: <00660069> is "fi"; an odd last digit
        // is dropped.
        byte[] bytes = new byte[hex.length() / 2];
        for (int n = 0; n < bytes.length; n++) {
            bytes[n] = (byte) Integer.parseInt(hex.substring(2 * n, 2 * n + 2), 16);
        }
        return new String(bytes, StandardCharsets.UTF_16BE);
    }

    /** 1 when the two bytes form a code the font's CMap accepts */
    public int checkCodeRange(int first, int second, boolean isEscaped) {
        // The arguments are not read: the result is 1 for any two-byte font and 0 otherwise.
        return isDoubleByte ? 1 : 0;
    }

    public boolean forceGlyphRendering() {
        return true;
    }

    public String getBaseFontName() {
        return baseFont;
    }

    public int getFontEncoding() {
        return encoding;
    }

    /** the /Subtype key (of the descendant font for Type0) */
    public int getFontType() {
        return fontType;
    }

    public int getGlyphCode(String glyphName) {
        return -1;
    }

    public FontGlyphs getGlyphData() {
        return glyphs;
    }

    /** the text of a code, or the code as a character when its text is unknown */
    public String getGlyphValue(int code) {
        String text = getUnicodeValue(null, code);
        // A code with no known text comes back as itself, so embedded-font text is never empty.
        return text.isEmpty() ? String.valueOf((char) code) : text;
    }

    /** the /Differences glyph name of a code, or null */
    public String getMappedChar(int code, boolean remap) {
        // Only Differences is consulted here; codes outside 0..255 give null.
        return differences != null && code >= 0 && code < 256 ? differences[code] : null;
    }

    public String getUnicodeEntry(int code) {
        return toUnicode == null ? null : toUnicode.get(code);
    }

    public Map<Integer, String> getUnicodeMap() {
        return toUnicode;
    }

    /**
     * The unicode text of a code: from /ToUnicode, else its glyph name (/Differences, then the
     * encoding); "" when a two-byte font does not say.
     */
    public String getUnicodeValue(String glyphText, int code) {
        String text = getUnicodeEntry(code);
        if (text != null || isDoubleByte) {
            // Two-byte fonts stop here: a ToUnicode entry, else the code itself for UCS2 CMaps,
            // else "".
            return text != null ? text : ucs2 ? String.valueOf((char) code) : "";
        }
        String glyph = getMappedChar(code, false);
        if (glyph == null && builtin != null && code >= 0 && code < 256) {
            glyph = builtin[code];
        }
        // The glyph name, from Differences and then the program's own encoding, is converted
        // first; without one, the code goes through the encoding table.
        int u = glyph == null ? -1 : StandardFonts.getCharForGlyph(glyph);
        if (u < 0 && code >= 0 && code < 256) {
            u = StandardFonts.getEncodedChar(encoding, code);
        }
        // Failing both, printable ASCII codes stand for themselves, so 65 gives "A" and 10 gives
        // "".
        return u > 0 ? String.valueOf((char) u) : code >= 32 && code < 127 ? String.valueOf((char) code) : "";
    }

    /** the width of a code in text space, -1 when unknown; code -1 gives the default width */
    public float getWidth(int code) {
        if (isDoubleByte) {
            // CID widths come from W, else DW, in thousandths: [1 [500]] gives CID 1 a width of
            // 0.5.
            return (code < 0 ? defaultWidth : cidWidths.getOrDefault(code, defaultWidth)) / 1000;
        }
        if (code < 0) {
            return missingWidth;
        }
        if (widths != null) {
            // With FirstChar 32 and the default scale, code 65 gives widths[33] × 0.001; codes
            // outside the array give missingWidth, which may be -1.
            return code >= firstChar && code - firstChar < widths.length ? widths[code - firstChar] * widthScale : missingWidth;
        }
        if (code > 255) {
            return -1;
        }
        // With no Widths, the advance is measured from the glyphs once per code and cached in
        // javaWidths.
        if (Float.isNaN(javaWidths[code])) {
            javaWidths[code] = glyphs.getAdvance(code);
        }
        return javaWidths[code];
    }

    public boolean isCIDFont() {
        return isDoubleByte;
    }

    public boolean isSingleByte() {
        return !isDoubleByte;
    }
}
