/*
 * Produces glyph outlines and advances for character codes from a Java AWT font. The font is
 * derived at size 1000, and the results are divided by 1000 so they sit in a one-unit em. A code
 * becomes a GlyphVector either through the glyph-index function or, when that is null, through the
 * text function given to setFont. The per-code area and transform caches are filled only through
 * setCachedShape and are emptied whenever the font changes. getEmbeddedGlyph here always returns
 * null, and getCharStrings returns a fresh empty map.
 */
package org.jpedal.fonts.glyph;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;

/**
 * The glyph outlines of a font, cached per code for the current text matrix.
 */
public class FontGlyphs {

    /**
     * Identity transform, with antialiasing and fractional metrics, so advances are not rounded to
     * whole units.
     */
    public static final FontRenderContext fontRenderContext = new FontRenderContext(null, true, true);

    /** the size the Java font is used at; outlines are scaled back to a 1-unit em */
    private static final float SIZE = 1000;

    public float[][] trm = new float[3][3];

    public boolean forceJavaFont, isEmbedded, isSymbolFont;

    private final Map<Integer, Area> areas = new HashMap<>();

    private final Map<Integer, AffineTransform> transforms = new HashMap<>();

    private Font javaFont;

    /** code to glyph index of the Java font, or null to find glyphs by their text */
    private IntUnaryOperator glyphIds;

    /** code to the text drawn for it */
    private IntFunction<String> texts;

    /**
     * Sets the Java font the glyphs come from, with the glyph index (or null: the text) of each
     * code.
     */
    public void setFont(Font font, IntUnaryOperator glyphIds, IntFunction<String> texts) {
        // The derived copy is sized at SIZE, so outlines come out 1000 units to the em.
        this.javaFont = font == null ? null : font.deriveFont(SIZE);
        this.glyphIds = glyphIds;
        this.texts = texts;
        // Outlines cached from the previous font would no longer match.
        clearCache();
    }

    public void clearCache() {
        areas.clear();
        transforms.clear();
    }

    public Area getCachedArea(int code) {
        return areas.get(code);
    }

    public AffineTransform getCachedTransform(int code) {
        return transforms.get(code);
    }

    /**
     * Both maps are always updated together, so a cached code has both an area and a transform.
     */
    public void setCachedShape(int code, Area area, AffineTransform transform) {
        areas.put(code, area);
        transforms.put(code, transform);
    }

    private GlyphVector glyphVector(int code) {
        if (javaFont == null) {
            return null;
        }
        if (glyphIds != null) {
            // When a glyph-index function is set, the texts function is ignored.
            return javaFont.createGlyphVector(fontRenderContext, new int[]{glyphIds.applyAsInt(code)});
        }
        String text = texts == null ? null : texts.apply(code);
        if (text == null || text.isEmpty()) {
            return null;
        }
        return javaFont.createGlyphVector(fontRenderContext, text);
    }

    /** the advance of a code's glyph in a 1-unit em, -1 when it has none */
    public float getAdvance(int code) {
        GlyphVector glyphs = glyphVector(code);
        if (glyphs == null) {
            return -1;
        }
        // The position after the last glyph is the total advance, for example 600 at size 1000
        // gives 0.6.
        return (float) glyphs.getGlyphPosition(glyphs.getNumGlyphs()).getX() / SIZE;
    }

    /**
     * The outline of a glyph in a 1-unit em, y down. A glyph of a substituted (not embedded) font
     * is narrowed or widened to the width the document gives it.
     */
    public Area getGlyphShape(int code, String glyphName, float width) {
        GlyphVector glyphs = glyphVector(code);
        if (glyphs == null) {
            return null;
        }
        double scale = 1 / SIZE, scaleX = scale;
        double advance = glyphs.getGlyphPosition(glyphs.getNumGlyphs()).getX() * scale;
        // Example: a document width of 0.5 and an advance of 0.6 give scaleX = 0.001 × 0.5 / 0.6,
        // narrowing the glyph to 0.5 em. Embedded fonts, and widths of 0 or less, keep the natural
        // width.
        if (!isEmbedded && width > 0 && advance > 0) {
            scaleX = scale * width / advance;
        }
        Area area = new Area(glyphs.getOutline());
        area.transform(AffineTransform.getScaleInstance(scaleX, scale));
        return area;
    }

    public Font getJavaFont() {
        return javaFont;
    }

    public boolean hasJavaFont() {
        return javaFont != null;
    }

    public Area getEmbeddedGlyph(GlyphContext context, String name, float[][] trm, int code, String glyphName, float width, String key) {
        return null;
    }

    public Map<String, Object> getCharStrings() {
        return new HashMap<>();
    }
}
