/*
 * A PdfDictionary made from reference text, adding no behaviour.
 */
package org.jpedal.objects.raw;

/**
 * An object read on its own from a value or a reference.
 */
public class StringObject extends PdfDictionary {

    public StringObject(String ref) {
        super(ref);
    }
}
