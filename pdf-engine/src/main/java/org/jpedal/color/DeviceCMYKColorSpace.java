/*
 * Converts CMYK to RGB without a profile: each channel is one minus its ink, times one minus
 * black; c 0, m 0.5, y 1, k 0.2 give 0.8, 0.4, 0.
 */
package org.jpedal.color;

/**
 * DeviceCMYK, converted by the simple formula: r = (1 - c)(1 - k) and so on.
 */
public class DeviceCMYKColorSpace extends ColorSpace {

    public DeviceCMYKColorSpace() {
        id = 1498837125;
        componentCount = 4;
    }

    @Override
    protected void toRGB(float[] comps, float[] rgb) {
        float k = 1 - comps[3];
        for (int i = 0; i < 3; i++) {
            rgb[i] = (1 - comps[i]) * k;
        }
    }
}
