package com.fenrevia.image.jpeg;

/**
 * Class to hold Component information
 */
public class Component  {
    public int x, y;

    /**
     * Idct.transformBlock overwrites content's 64-entry blocks in place and multiplies each
     * coefficient by the matching entry of quantizationTable.
     */
    public int[] content;
    public int[] quantizationTable;

    public int offset, prediction, remaining;

    public Object payload;
    public Object attachment;
}
