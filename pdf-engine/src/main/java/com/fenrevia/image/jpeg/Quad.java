/*
 * Mutable holder of four ints; toString joins them space-separated.
 */
package com.fenrevia.image.jpeg;

/**
 * Class to hold 4 integers
 */
public class Quad {
    public int x, y, width, height;

    @Override
    public String toString() {
        return x+" "+y+' '+width+' '+height;
    }
}
