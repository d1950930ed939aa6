package org.jpedal.fonts;

/**
 * The standard glyph names and the standard 14 fonts.
 */
public class StandardFonts {

    /** glyph names by character code */
    public static String[] glyphNames;

    public static void loadGlyphNames() {
        glyphNames = new String[65536];
    }

    /** the character of a glyph name, or -1 */
    public static int getCharForGlyph(String glyph) {
        return -1;
    }

    public static boolean isKnownFont(String name, boolean exact) {
        return false;
    }
}
