/*
 * Pairs an Object array with a length the constructor sets independently.
 */
package com.fenrevia.image.jpeg;

public class TypedArray {

    public int length;

    public Object[] content;

    public TypedArray(final int len, final Object[] content) {
        this.length = len;
        this.content = content;
    }
}
