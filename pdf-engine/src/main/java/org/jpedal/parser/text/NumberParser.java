/*
 * Reads integers made of digits in a content stream's byte data.
 */
package org.jpedal.parser.text;

/**
 * Reads numbers written in a content stream.
 */
class NumberParser {

    /** bit shifts of successive hex digits, last digit first */
    static final int[] shifts = {0, 4, 8, 12, 16, 20, 24, 28};

    /** the value of len digits from start in the given radix */
    static int parseNumber(int start, int len, int radix, byte[] data) {
        int value = 0;
        for (int p = start; p < start + len; p++) {
            // Builds the value digit by digit. For the bytes "1F" in radix 16, that is 1 * 16 + 15
            // = 31. A byte that is no digit in the radix adds Character.digit's -1, and long runs
            // wrap in int arithmetic.
            value = value * radix + Character.digit((char) data[p], radix);
        }
        return value;
    }
}
