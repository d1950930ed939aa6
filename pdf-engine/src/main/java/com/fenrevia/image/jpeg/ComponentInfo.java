/*
 * Plain mutable holder of public int fields, with no methods.
 */
package com.fenrevia.image.jpeg;

public class ComponentInfo {
    public int length;

    public int firstCode, lastCode, offset;

    public int code, symbolCount;
}
