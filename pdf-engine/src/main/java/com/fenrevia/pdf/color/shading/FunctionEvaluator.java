/*
 * Turns a shading's input values into colour components: with no functions the input itself is
 * returned, one function gives every component, and with several each gives one component, the
 * first value of its output.
 */
package com.fenrevia.pdf.color.shading;

import org.jpedal.function.PdfFunction;

/**
 * Evaluates a shading's function(s): one function giving all components, or one a component.
 */
class FunctionEvaluator {

    static float[] evaluate(PdfFunction[] functions, float[] input) {
        if (functions == null || functions.length == 0) {
            return input;
        }
        if (functions.length == 1) {
            return functions[0].compute(input);
        }
        float[] out = new float[functions.length];
        for (int i = 0; i < functions.length; i++) {
            out[i] = functions[i].compute(input)[0];
        }
        return out;
    }
}
