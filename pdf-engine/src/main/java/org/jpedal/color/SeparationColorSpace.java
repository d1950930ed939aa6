/*
 * Turns Separation and DeviceN tints into RGB. The first array entry tells the two apart, DeviceN
 * takes its component count from the name list, and toRGB runs the tints through the tint function
 * into the alternate space.
 */
package org.jpedal.color;

import org.jpedal.function.PdfFunction;
import org.jpedal.io.PdfObjectReader;

/**
 * Separation [/Separation name alternate tint] and DeviceN [/DeviceN names alternate tint ...]:
 * the tint values go through the tint function to the alternate space.
 */
public class SeparationColorSpace extends ColorSpace {

    private final ColorSpace alternate;
    private final PdfFunction tint;

    SeparationColorSpace(Object[] array, PdfObjectReader reader) {
        boolean deviceN = "DeviceN".equals(resolve(array[0], reader));
        id = deviceN ? 960981604 : -2073385820;
        Object names = resolve(array[1], reader);
        componentCount = deviceN && names instanceof Object[] list ? Math.max(1, list.length) : 1;
        alternate = create(array[2], reader);
        Object function = resolve(array[3], reader);
        // Each element of a function array is resolved, so PdfFunction.create sees objects rather
        // than references.
        if (function instanceof Object[] list) {
            Object[] resolved = new Object[list.length];
            for (int i = 0; i < list.length; i++) {
                resolved[i] = resolve(list[i], reader);
            }
            function = resolved;
        }
        tint = PdfFunction.create(function);
    }

    @Override
    protected void toRGB(float[] comps, float[] rgb) {
        // Without a function the single tint is inverted, 0.25 giving 0.75; outputs past the
        // alternate space's count are dropped, and missing ones stay 0.
        float[] alt = tint != null ? tint.compute(comps) : new float[]{1 - comps[0]};
        float[] values = new float[alternate.getColorComponentCount()];
        System.arraycopy(alt, 0, values, 0, Math.min(alt.length, values.length));
        alternate.toRGB(values, rgb);
    }
}
