/*
 * Mutable public-field holder of integer counters plus ComponentInfo, Quad and ScanContext
 * references.
 */
package com.fenrevia.image.jpeg;

public class DecoderState {

    public int sampleX, sampleY;

    public ComponentInfo componentInfo;
    public Quad bounds;

    public int mcuCount;
    public int mcuRow;
    public int mcuColumn;

    public int restartCount;

    public ScanContext context;
}
