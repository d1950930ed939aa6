package org.jpedal.fonts.glyph;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.util.HashMap;
import java.util.Map;

/**
 * The glyph outlines of a font, cached per code for the current text matrix.
 */
public class FontGlyphs {

    public static final FontRenderContext fontRenderContext = new FontRenderContext(null, true, true);

    public float[][] trm = new float[3][3];

    public boolean forceJavaFont, isEmbedded, isSymbolFont;

    private final Map<Integer, Area> areas = new HashMap<>();

    private final Map<Integer, AffineTransform> transforms = new HashMap<>();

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

    public void setCachedShape(int code, Area area, AffineTransform transform) {
        areas.put(code, area);
        transforms.put(code, transform);
    }

    /** the outline of a glyph in a 1-unit em, y up */
    public Area getGlyphShape(int code, String glyphName, float width) {
        return null;
    }

    public Font getJavaFont() {
        return null;
    }

    public boolean hasJavaFont() {
        return false;
    }

    public Area getEmbeddedGlyph(GlyphContext context, String name, float[][] trm, int code, String glyphName, float width, String key) {
        return null;
    }

    public Map<String, Object> getCharStrings() {
        return new HashMap<>();
    }
}
