package org.jpedal.function;

/**
 * A PDF function (types 0, 2, 3, 4).
 */
public abstract class PdfFunction {

    public abstract float[] compute(float[] input);
}
