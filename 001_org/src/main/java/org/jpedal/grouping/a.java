package org.jpedal.grouping;

import java.awt.Rectangle;


/**
 * The text of a decoded page with its positions: search, text in a rectangle, line boxes.
 */
public class a {

    /** hits of each term in the area: five floats a hit, x, y, width, height first */
    public float[] e(Rectangle area, int page, String[] terms, int options) throws org.jpedal.exception.a {
        return new float[0];
    }

    /** the text inside the rectangle, lines top to bottom */
    public String c(int x1, int y1, int x2, int y2, int page, boolean raw, boolean toText) throws org.jpedal.exception.a {
        return null;
    }

    /** the boxes of the page's text lines [x, y, w, h], y from the page bottom */
    public int[][] e(int page) {
        return new int[0][];
    }

    /** the font sizes of the lines, in step with e(page) */
    public int[] f(int page) {
        return new int[0];
    }
}
