/*
 * Converts a string to bytes with ISO-8859-1, giving exactly one byte for each char.
 */
package org.jpedal.utils;

import java.nio.charset.StandardCharsets;

public class StringUtils {

    /** one byte a char */
    public static byte[] toBytes(String value) {
        return value.getBytes(StandardCharsets.ISO_8859_1);
    }
}
