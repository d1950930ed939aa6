package com.fenrevia.pdf.color.shading;

import org.jpedal.function.PdfFunction;

/**
 * Evaluates a shading's function(s): one function giving all components, or one a component.
 */
class FunctionEvaluator {

    static float[] evaluate(PdfFunction[] functions, float[] input) {
        return input;
    }
}
