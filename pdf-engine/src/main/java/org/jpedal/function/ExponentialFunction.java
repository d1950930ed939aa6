/*
 * Clips the first input to the domain, raises it to N, blends each output between C0 and C1 by
 * that amount, then clips the outputs to the range.
 */
package org.jpedal.function;

import org.jpedal.objects.raw.PdfDictionary;

/**
 * Type 2: C0 + x^N * (C1 - C0).
 */
class ExponentialFunction extends PdfFunction {

    private final float[] c0, c1;
    private final float n;

    ExponentialFunction(PdfDictionary dict) {
        super(dict);
        float[] a = dict.getFloatArray(4864); //C0
        float[] b = dict.getFloatArray(4865); //C1
        // When both arrays are missing there is one output, equal to x^N.
        c0 = a != null ? a : new float[]{0};
        c1 = b != null ? b : new float[]{1};
        n = dict.getFloatNumber(30); //N
    }

    @Override
    public float[] compute(float[] input) {
        float x = clipInput(input, 0);
        double xn = n == 1 ? x : Math.pow(x, n);
        // The shorter of C0 and C1 sets the number of outputs.
        int count = Math.min(c0.length, c1.length);
        float[] out = new float[count];
        for (int i = 0; i < count; i++) {
            out[i] = (float) (c0[i] + xn * (c1[i] - c0[i]));
        }
        return clipOutput(out);
    }
}
