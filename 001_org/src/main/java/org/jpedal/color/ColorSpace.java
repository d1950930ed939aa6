package org.jpedal.color;

import java.awt.Color;

/**
 * A colour space: turns component values into a colour.
 */
public class ColorSpace implements k {

    protected int id;

    protected int componentCount = 1;

    protected Color color = Color.BLACK;

    protected byte[] indexedMap;

    /** the colour space a name, array or dictionary gives */
    public static ColorSpace create(Object value, org.jpedal.io.PdfObjectReader reader) {
        return new DeviceGrayColorSpace();
    }

    public int getID() {
        return id;
    }

    public int getColorComponentCount() {
        return componentCount;
    }

    /** sets the current colour from count component values (0..1) */
    public void setColor(float[] values, int count) {
    }

    public Color getColor() {
        return color;
    }

    /** the palette of an Indexed space as RGB bytes, else null */
    public byte[] getIndexedMap() {
        return indexedMap;
    }

    public void setIndex(byte[] map, int size) {
        indexedMap = map;
    }

    /** the palette entries converted to RGB */
    public byte[] convertIndexToRGB(byte[] index) {
        return index;
    }
}
