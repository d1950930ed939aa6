/*
 * Three components passed straight through as RGB; raw 8-bit data is copied as it is, cut or
 * zero-padded to w * h * 3 bytes.
 */
package org.jpedal.color;

/**
 * DeviceRGB (and CalRGB).
 */
public class DeviceRGBColorSpace extends ColorSpace {

    public DeviceRGBColorSpace() {
        id = 1785221209;
        componentCount = 3;
    }

    @Override
    protected void toRGB(float[] comps, float[] rgb) {
        System.arraycopy(comps, 0, rgb, 0, 3);
    }

    @Override
    public byte[] dataToRGBByteArray(byte[] data, int w, int h) {
        byte[] out = new byte[w * h * 3];
        System.arraycopy(data, 0, out, 0, Math.min(data.length, out.length));
        return out;
    }
}
