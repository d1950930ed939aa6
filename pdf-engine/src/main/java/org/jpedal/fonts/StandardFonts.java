/*
 * Builds lookup tables on first use and shares them through static fields: a 65536-entry table
 * from character to glyph name, a map from glyph name to character, and four 256-entry
 * code-to-character tables for the Standard, WinAnsi, MacRoman and Symbol encodings.
 * loadGlyphNames fills all of them from packed space-separated strings and assigns glyphNames
 * last, so a non-null glyphNames means every table is filled. getCharForGlyph and getEncodedChar
 * test that field and load first when needed. isKnownFont only compares names against the standard
 * 14 list.
 */
package org.jpedal.fonts;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * The standard glyph names and the standard 14 fonts.
 */
public class StandardFonts {

    /** encodings of simple fonts (getFontEncoding), and CID for two-byte fonts */
    public static final int STD = 0, WIN = 1, MAC = 2, SYMBOL = 3, CID = 4;

    /** glyph names by character code */
    public static String[] glyphNames;

    /** the unicode of each glyph name in the table */
    private static final Map<String, Character> unicodes = new HashMap<>();

    /** character codes 0-255 to unicode, by encoding (STD, WIN, MAC, SYMBOL) */
    private static final char[][] encodings = new char[4][];

    /**
     * The names isKnownFont compares against; all are at least six characters long, so its loose
     * match always uses their first five.
     */
    private static final String[] STANDARD_14 = {"Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique",
            "Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique", "Times-Roman", "Times-Bold",
            "Times-Italic", "Times-BoldItalic", "Symbol", "ZapfDingbats"};

    /** names of U+0020-U+007E, then U+00A0-U+00FF */
    private static final String LATIN = "space exclam quotedbl numbersign dollar percent ampersand quotesingle parenleft"
            + " parenright asterisk plus comma hyphen period slash zero one two three four five six seven eight nine colon"
            + " semicolon less equal greater question at A B C D E F G H I J K L M N O P Q R S T U V W X Y Z bracketleft"
            + " backslash bracketright asciicircum underscore grave a b c d e f g h i j k l m n o p q r s t u v w x y z"
            + " braceleft bar braceright asciitilde"
            + " nbspace exclamdown cent sterling currency yen brokenbar section dieresis copyright ordfeminine"
            + " guillemotleft logicalnot sfthyphen registered macron degree plusminus twosuperior threesuperior acute mu"
            + " paragraph periodcentered cedilla onesuperior ordmasculine guillemotright onequarter onehalf threequarters"
            + " questiondown Agrave Aacute Acircumflex Atilde Adieresis Aring AE Ccedilla Egrave Eacute Ecircumflex"
            + " Edieresis Igrave Iacute Icircumflex Idieresis Eth Ntilde Ograve Oacute Ocircumflex Otilde Odieresis"
            + " multiply Oslash Ugrave Uacute Ucircumflex Udieresis Yacute Thorn germandbls agrave aacute acircumflex"
            + " atilde adieresis aring ae ccedilla egrave eacute ecircumflex edieresis igrave iacute icircumflex"
            + " idieresis eth ntilde ograve oacute ocircumflex otilde odieresis divide oslash ugrave uacute ucircumflex"
            + " udieresis yacute thorn ydieresis";

    /** further names with their unicode (hex) */
    private static final String OTHERS = "Euro 20AC quotesinglbase 201A florin 192 quotedblbase 201E ellipsis 2026"
            + " dagger 2020 daggerdbl 2021 circumflex 2C6 perthousand 2030 Scaron 160 guilsinglleft 2039 OE 152"
            + " Zcaron 17D quoteleft 2018 quoteright 2019 quotedblleft 201C quotedblright 201D bullet 2022 endash 2013"
            + " emdash 2014 tilde 2DC trademark 2122 scaron 161 guilsinglright 203A oe 153 zcaron 17E Ydieresis 178"
            + " fraction 2044 fi FB01 fl FB02 ff FB00 ffi FB03 ffl FB04 dotlessi 131 Lslash 141 lslash 142 breve 2D8"
            + " dotaccent 2D9 ring 2DA hungarumlaut 2DD ogonek 2DB caron 2C7 minus 2212 notequal 2260 infinity 221E"
            + " lessequal 2264 greaterequal 2265 partialdiff 2202 summation 2211 product 220F pi 3C0 integral 222B"
            + " Omega 2126 radical 221A approxequal 2248 Delta 2206 lozenge 25CA apple F8FF space 20 hyphen 2D"
            + " periodcentered B7 middot B7 mu B5";

    /** names of U+0391-U+03A9, then U+03B1-U+03C9 */
    private static final String GREEK = "Alpha Beta Gamma Delta Epsilon Zeta Eta Theta Iota Kappa Lambda Mu Nu Xi"
            + " Omicron Pi Rho - Sigma Tau Upsilon Phi Chi Psi Omega - - - - - - - alpha beta gamma delta epsilon zeta"
            + " eta theta iota kappa lambda mu nu xi omicron pi rho sigma1 sigma tau upsilon phi chi psi omega";

    /** StandardEncoding above 160, as code and name */
    private static final String STANDARD_HIGH = "161 exclamdown 162 cent 163 sterling 164 fraction 165 yen 166 florin"
            + " 167 section 168 currency 169 quotesingle 170 quotedblleft 171 guillemotleft 172 guilsinglleft"
            + " 173 guilsinglright 174 fi 175 fl 177 endash 178 dagger 179 daggerdbl 180 periodcentered 182 paragraph"
            + " 183 bullet 184 quotesinglbase 185 quotedblbase 186 quotedblright 187 guillemotright 188 ellipsis"
            + " 189 perthousand 191 questiondown 193 grave 194 acute 195 circumflex 196 tilde 197 macron 198 breve"
            + " 199 dotaccent 200 dieresis 202 ring 203 cedilla 205 hungarumlaut 206 ogonek 207 caron 208 emdash"
            + " 225 AE 227 ordfeminine 232 Lslash 233 Oslash 234 OE 235 ordmasculine 241 ae 245 dotlessi 248 lslash"
            + " 249 oslash 250 oe 251 germandbls";

    /**
     * Synchronized and returning at once once glyphNames is set, so the tables are built only one
     * time.
     */
    public static synchronized void loadGlyphNames() {
        if (glyphNames != null) {
            return;
        }
        // Indexed by char value, so any 16-bit character has a slot.
        String[] names = new String[65536];
        String[] latin = LATIN.split(" ");
        for (int n = 0; n < latin.length; n++) {
            // The first 95 names are U+0020 to U+007E and the rest start at U+00A0: n = 0 gives 32
            // ("space"), n = 95 gives 160 ("nbspace"), n = 96 gives 161 ("exclamdown").
            int u = n < 95 ? 32 + n : 160 + n - 95;
            names[u] = latin[n];
            unicodes.put(latin[n], (char) u);
        }
        String[] others = OTHERS.split(" ");
        for (int n = 0; n < others.length; n += 2) {
            // The second token of each pair is hex, for example "Euro 20AC" gives U+20AC.
            char u = (char) Integer.parseInt(others[n + 1], 16);
            unicodes.put(others[n], u);
            // A slot keeps the first name it received, so "middot B7" is added to the map while
            // names[0xB7] stays "periodcentered" from LATIN.
            if (names[u] == null) {
                names[u] = others[n];
            }
        }
        String[] greek = GREEK.split(" ");
        for (int n = 0; n < greek.length; n++) {
            // "-" marks code points with no letter, such as U+03A2 after Rho and U+03AA to U+03B0
            // before alpha. "mu" is skipped so it keeps U+00B5. Because this loop runs after
            // OTHERS, the map ends with "Delta" at U+0394 and "Omega" at U+03A9.
            if (!greek[n].equals("-") && !greek[n].equals("mu")) {
                unicodes.put(greek[n], (char) (0x391 + n));
                names[0x391 + n] = greek[n];
            }
        }

        // Every byte value 0 to 255, decoded below through a charset to give one character per
        // code.
        byte[] codes = new byte[256];
        for (int n = 0; n < 256; n++) {
            codes[n] = (byte) n;
        }
        char[] std = new char[256];
        // Printable ASCII maps to itself. Codes below 32 and from 127 to 160 that STANDARD_HIGH
        // leaves out stay 0.
        for (int n = 32; n < 127; n++) {
            std[n] = (char) n;
        }
        // In StandardEncoding, code 39 is the right single quote and code 96 the left one, not the
        // ASCII characters.
        std[39] = '\u2019';
        std[96] = '\u2018';
        String[] high = STANDARD_HIGH.split(" ");
        for (int n = 0; n < high.length; n += 2) {
            // Each name is looked up in the map built above, so every name in STANDARD_HIGH must
            // already be in it; a missing name would unbox null and throw.
            std[Integer.parseInt(high[n])] = unicodes.get(high[n + 1]);
        }
        encodings[STD] = std;
        // Codes the charset leaves undefined decode to U+FFFD, which getEncodedChar returns as 0.
        encodings[WIN] = new String(codes, Charset.forName("windows-1252")).toCharArray();
        // Charset.forName throws UnsupportedCharsetException when the runtime has no x-MacRoman.
        encodings[MAC] = new String(codes, Charset.forName("x-MacRoman")).toCharArray();
        // Code 0xDB is set to U+00A4 (currency sign), whatever the charset decodes it to.
        encodings[MAC][0xDB] = '\u00A4';
        // Symbol: the Greek letters where the Latin ones stand
        char[] symbol = std.clone();
        // One capital for each of A to Z in order: 'C' gives U+03A7 and 'F' gives U+03A6.
        String letters = "\u0391\u0392\u03A7\u0394\u0395\u03A6\u0393\u0397\u0399\u03D1\u039A\u039B\u039C\u039D\u039F"
                + "\u03A0\u0398\u03A1\u03A3\u03A4\u03A5\u03C2\u03A9\u039E\u03A8\u0396";
        for (int n = 0; n < 26; n++) {
            symbol['A' + n] = letters.charAt(n);
            // The lowercase of each capital, for example 'a' gives U+03B1. The letters that need
            // other forms are set below.
            symbol['a' + n] = Character.toLowerCase(letters.charAt(n));
        }
        symbol['V'] = '\u03C2';
        symbol['v'] = '\u03D6';
        symbol['j'] = '\u03D5';
        symbol['J'] = '\u03D1';
        symbol[0xB7] = '\u2022';
        encodings[SYMBOL] = symbol;
        // Assigned last because it is the loaded flag read by the other methods.
        glyphNames = names;
    }

    /** the character of a glyph name, or -1 */
    public static int getCharForGlyph(String glyph) {
        if (glyphNames == null) {
            loadGlyphNames();
        }
        if (glyph == null || glyph.isEmpty()) {
            return -1;
        }
        Character u = unicodes.get(glyph);
        if (u != null) {
            return u;
        }
        // Drops a suffix after the first dot, so "A.swash" resolves as "A" (65). A name that
        // begins with a dot is not cut.
        int dot = glyph.indexOf('.');
        if (dot > 0) {
            return getCharForGlyph(glyph.substring(0, dot));
        }
        try {
            // Only the four hex digits after "uni" are read: "uni0041" gives 65, and "uni00410042"
            // also gives 65.
            if (glyph.startsWith("uni") && glyph.length() >= 7) {
                return Integer.parseInt(glyph.substring(3, 7), 16);
            }
            // "u" names with 4 to 6 hex digits: "u0041" gives 65, "u1F600" exceeds 16 bits and
            // gives -1. A short "uni41" lands here and fails to parse "ni41", giving -1.
            if (glyph.startsWith("u") && glyph.length() >= 5 && glyph.length() <= 7) {
                int v = Integer.parseInt(glyph.substring(1), 16);
                return v < 65536 ? v : -1;
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        return -1;
    }

    /** the unicode of a code in one of the encodings STD, WIN, MAC or SYMBOL, 0 when none */
    static char getEncodedChar(int encoding, int code) {
        if (glyphNames == null) {
            loadGlyphNames();
        }
        // Only the low byte of code is used (0x141 reads entry 0x41). encoding must be 0 to 3,
        // because CID (4) has no table.
        char u = encodings[encoding][code & 255];
        return u == '\uFFFD' ? 0 : u;
    }

    /** whether the name is one of the standard 14 fonts (or, not exact, begins like one) */
    public static boolean isKnownFont(String name, boolean exact) {
        if (name == null) {
            return false;
        }
        for (String font : STANDARD_14) {
            // When not exact, only a prefix of up to five characters is compared:
            // "Helvetica-Narrow" and "Times New Roman" match, "Cour" does not.
            if (exact ? font.equals(name) : name.startsWith(font.substring(0, Math.min(font.length(), 5)))) {
                return true;
            }
        }
        return false;
    }
}
