/*
 * Converts through another space in place of an ICC profile: the profile's Alternate, else gray,
 * CMYK or RGB chosen by N. componentCount follows N when it is positive, otherwise the
 * alternate's. toRGB hands components straight to the alternate, and raw data goes to the
 * alternate's dataToRGBByteArray, so bytes per pixel follow the alternate's component count.
 */
package org.jpedal.color;

import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.raw.PdfDictionary;

/**
 * ICCBased: drawn through its /Alternate, or the device space of its /N components.
 */
public class ICCBasedColorSpace extends ColorSpace {

    private final ColorSpace alternate;

    ICCBasedColorSpace(PdfDictionary profile, PdfObjectReader reader) {
        id = 1247168582;
        Object alt = profile.get(2054519176); //Alternate
        int n = profile.getInt(30); //N
        if (alt != null) {
            alternate = create(alt, reader);
        } else if (n == 1) {
            alternate = new DeviceGrayColorSpace();
        } else if (n == 4) {
            alternate = new DeviceCMYKColorSpace();
        } else {
            alternate = new DeviceRGBColorSpace();
        }
        componentCount = n > 0 ? n : alternate.getColorComponentCount();
    }

    @Override
    protected void toRGB(float[] comps, float[] rgb) {
        alternate.toRGB(comps, rgb);
    }

    @Override
    public byte[] dataToRGBByteArray(byte[] data, int w, int h) {
        return alternate.dataToRGBByteArray(data, w, h);
    }
}
