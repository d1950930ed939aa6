package org.jpedal.fonts;

import java.util.Map;

import org.jpedal.fonts.glyph.FontGlyphs;

/**
 * A font of a page: encoding, widths, unicode mapping and glyphs.
 */
public class PdfFont {

    public String cmapName;

    public boolean isDoubleByte;

    public boolean isFontEmbedded;

    public FontGlyphs glyphs = new FontGlyphs();

    /** 1 when the two bytes form a code the font's CMap accepts */
    public int checkCodeRange(int first, int second, boolean isEscaped) {
        return 0;
    }

    public boolean forceGlyphRendering() {
        return false;
    }

    public String getBaseFontName() {
        return "";
    }

    public int getFontEncoding() {
        return 0;
    }

    /** the /Subtype key */
    public int getFontType() {
        return 0;
    }

    public int getGlyphCode(String glyphName) {
        return -1;
    }

    public FontGlyphs getGlyphData() {
        return glyphs;
    }

    /** the glyph name (or text) of a code */
    public String getGlyphValue(int code) {
        return String.valueOf((char) code);
    }

    public String getMappedChar(int code, boolean remap) {
        return null;
    }

    public String getUnicodeEntry(int code) {
        return null;
    }

    public Map<Integer, String> getUnicodeMap() {
        return null;
    }

    public String getUnicodeValue(String glyphText, int code) {
        return glyphText;
    }

    /** the width of a code in text space, -1 when unknown; code -1 gives the default width */
    public float getWidth(int code) {
        return -1;
    }

    public boolean isCIDFont() {
        return false;
    }

    public boolean isSingleByte() {
        return true;
    }
}
