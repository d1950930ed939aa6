/*
 * Holds one boolean, fixed at construction, for a glyph lookup.
 */
package org.jpedal.fonts.glyph;

/**
 * The state of a glyph lookup.
 */
public class GlyphContext {

    final boolean flag;

    public GlyphContext(boolean flag) {
        this.flag = flag;
    }
}
