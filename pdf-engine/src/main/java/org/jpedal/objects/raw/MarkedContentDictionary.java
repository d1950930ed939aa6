/*
 * A property dictionary that also carries the marked-content tag given at construction, which
 * cannot change afterwards.
 */
package org.jpedal.objects.raw;

/**
 * The properties of a marked-content sequence, with its tag.
 */
public class MarkedContentDictionary extends PdfDictionary {

    private final String tag;

    public MarkedContentDictionary(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
