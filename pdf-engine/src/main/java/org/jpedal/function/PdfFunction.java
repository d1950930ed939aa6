/*
 * Base of the PDF function types. create picks a subclass by FunctionType, or joins an array of
 * functions into one. Domain and range come from the dictionary and are applied through clipInput
 * and clipOutput, which subclasses call around their own computation.
 */
package org.jpedal.function;

import org.jpedal.objects.raw.PdfDictionary;

/**
 * A PDF function (types 0, 2, 3, 4).
 */
public abstract class PdfFunction {

    /** Domain: 2 values an input */
    protected float[] domain;

    /** Range: 2 values an output, or null */
    protected float[] range;

    PdfFunction(PdfDictionary dict) {
        domain = dict.getFloatArray(1026641277); //Domain
        range = dict.getFloatArray(826160983); //Range
    }

    PdfFunction() {
    }

    /**
     * The function of a resolved dictionary (a stream for types 0 and 4), or of an array of
     * functions (one output each, joined in order); null when it is neither.
     */
    public static PdfFunction create(Object functionObject) {
        // Every element must yield a function; if one does not, the whole array gives null.
        if (functionObject instanceof Object[] array) {
            PdfFunction[] functions = new PdfFunction[array.length];
            for (int i = 0; i < array.length; i++) {
                functions[i] = create(array[i]);
                if (functions[i] == null) {
                    return null;
                }
            }
            return new PdfFunction() {
                @Override
                public float[] compute(float[] input) {
                    float[] out = new float[functions.length];
                    for (int i = 0; i < functions.length; i++) {
                        // Each function receives the same input and contributes only its first
                        // output, in array order.
                        out[i] = functions[i].compute(input)[0];
                    }
                    return out;
                }
            };
        }
        if (!(functionObject instanceof PdfDictionary dict)) {
            return null;
        }
        return switch (dict.getInt(2127019430)) { //FunctionType
            case 0 -> new SampledFunction(dict);
            case 2 -> new ExponentialFunction(dict);
            case 3 -> new StitchingFunction(dict);
            case 4 -> new PostScriptFunction(dict);
            // Any other type, including a missing FunctionType, gives null.
            default -> null;
        };
    }

    public abstract float[] compute(float[] input);

    /** input i clipped to the domain */
    float clipInput(float[] input, int i) {
        // A missing input counts as 0. Input i uses domain[2i] and domain[2i+1], so with a domain
        // of [0 1 0 360], input 1 is clipped to 0..360.
        float v = i < input.length ? input[i] : 0;
        if (domain != null && 2 * i + 1 < domain.length) {
            v = clip(v, domain[2 * i], domain[2 * i + 1]);
        }
        return v;
    }

    /** the outputs clipped to the range, when there is one */
    float[] clipOutput(float[] out) {
        if (range != null) {
            // Outputs with no matching range pair are left unclipped.
            for (int i = 0; i < out.length && 2 * i + 1 < range.length; i++) {
                out[i] = clip(out[i], range[2 * i], range[2 * i + 1]);
            }
        }
        return out;
    }

    static float clip(float v, float min, float max) {
        return v < min ? min : (v > max ? max : v);
    }

    static float interpolate(float x, float xMin, float xMax, float yMin, float yMax) {
        // Equal ends return yMin to avoid dividing by zero. Example: x = 0.25 mapped from 0..1
        // onto 0..10 gives 2.5.
        return xMax == xMin ? yMin : yMin + (x - xMin) * (yMax - yMin) / (xMax - xMin);
    }
}
