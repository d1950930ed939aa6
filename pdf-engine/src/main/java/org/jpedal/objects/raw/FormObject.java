/*
 * Adds three readers to PdfDictionary: annotation flag bits as booleans, the appearance state name
 * other than Off, and the rectangle as integer bounds.
 */
package org.jpedal.objects.raw;

import java.awt.Rectangle;

/**
 * An annotation or form field of a page.
 */
public class FormObject extends PdfDictionary {

    public FormObject() {
    }

    public FormObject(String ref) {
        super(ref);
    }

    /**
     * The annotation flags (/F) as booleans, bit 1 at index 0: invisible, hidden, print, noZoom,
     * noRotate, noView, readOnly, locked, toggleNoView.
     */
    public boolean[] getCharacteristics() {
        int flags = getInt(22);
        boolean[] characteristics = new boolean[10];
        for (int bit = 0; bit < characteristics.length; bit++) {
            // A value of 0 or below sets no entry; for example, 6 sets indexes 1 and 2. The ten
            // entries cover bits 1 to 10.
            characteristics[bit] = flags > 0 && (flags & (1 << bit)) != 0;
        }
        return characteristics;
    }

    /**
     * The name of the normal appearance's "on" state: the entry of /AP /N other than Off.
     */
    public String getNormalOnState() {
        PdfDictionary ap = getDictionary(4384);
        PdfDictionary n = ap == null ? null : ap.getDictionary(30);
        if (n != null) {
            // The first name other than Off in the map's order is returned; null when there is
            // none or no appearance dictionary.
            for (String name : n.getOtherDictionaries().keySet()) {
                if (!name.equals("Off")) {
                    return name;
                }
            }
        }
        return null;
    }

    /** the /Rect as x, y, width, height */
    public Rectangle getBoundingRectangle() {
        float[] rect = getFloatArray(573911876);
        if (rect == null || rect.length < 4) {
            return null;
        }
        float x = Math.min(rect[0], rect[2]), y = Math.min(rect[1], rect[3]);
        // The casts truncate toward zero: [10.7 20 0.5 5] gives x 0, y 5, width 10, height 15.
        return new Rectangle((int) x, (int) y, (int) Math.abs(rect[2] - rect[0]), (int) Math.abs(rect[3] - rect[1]));
    }
}
