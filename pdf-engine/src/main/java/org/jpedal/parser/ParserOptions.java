package org.jpedal.parser;

/**
 * Settings that hold for every decode.
 */
public class ParserOptions {

    /** draw all text through glyph outlines */
    public static boolean useGlyphShapes;
}
