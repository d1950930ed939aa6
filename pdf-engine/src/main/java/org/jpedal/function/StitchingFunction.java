/*
 * Creates one function for each resolved /Functions entry at construction. compute finds the
 * subdomain that holds the clipped input, maps the input linearly from that subdomain onto its
 * Encode pair, and returns the chosen function's output clipped to this function's range.
 */
package org.jpedal.function;

import org.jpedal.objects.raw.PdfDictionary;

/**
 * Type 3: one input split by /Bounds into subdomains, each mapped by /Encode onto its function.
 */
class StitchingFunction extends PdfFunction {

    private final PdfFunction[] functions;
    private final float[] bounds, encode;

    StitchingFunction(PdfDictionary dict) {
        super(dict);
        Object[] list = dict.getArray(2122150301); //Functions
        functions = new PdfFunction[list == null ? 0 : list.length];
        for (int i = 0; i < functions.length; i++) {
            functions[i] = create(dict.resolve(list[i]));
        }
        float[] b = dict.getFloatArray(1161709186); //Bounds
        bounds = b != null ? b : new float[0];
        encode = dict.getFloatArray(859785587); //Encode
    }

    @Override
    public float[] compute(float[] input) {
        float x = clipInput(input, 0);
        int k = 0;
        // A value equal to a bound belongs to the next subdomain: with bounds [0.5], x = 0.5 gives
        // k = 1.
        while (k < bounds.length && x >= bounds[k]) {
            k++;
        }
        if (k >= functions.length || functions[k] == null) {
            // With no function for the subdomain, the input itself is returned as the one output.
            return clipOutput(new float[]{x});
        }
        float low = k == 0 ? (domain != null ? domain[0] : 0) : bounds[k - 1];
        // Example: domain [0 1], bounds [0.5] and encode [0 1 0 1]: x = 0.75 gives k = 1, low 0.5
        // and high 1, so e = 0.5.
        float high = k == bounds.length ? (domain != null ? domain[1] : 1) : bounds[k];
        float e = x;
        if (encode != null && 2 * k + 1 < encode.length) {
            e = interpolate(x, low, high, encode[2 * k], encode[2 * k + 1]);
        }
        // Cloned so clipping does not change the array the inner function returned.
        return clipOutput(functions[k].compute(new float[]{e}).clone());
    }
}
