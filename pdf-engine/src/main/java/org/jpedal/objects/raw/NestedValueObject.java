/*
 * A PdfDictionary that adds only a constructor passing its reference on.
 */
package org.jpedal.objects.raw;

/**
 * A value of a name tree, parsed from its text.
 */
public class NestedValueObject extends PdfDictionary {

    public NestedValueObject(String ref) {
        super(ref);
    }
}
