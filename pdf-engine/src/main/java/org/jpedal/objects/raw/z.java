package org.jpedal.objects.raw;

/**
 * Turns a key constant back into the name it was computed from.
 */
public class z {

    public static String e(int key) {
        return PdfDictionary.getName(key, null);
    }
}
