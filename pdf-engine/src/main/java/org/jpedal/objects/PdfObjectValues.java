/*
 * Collects name/value pairs in the order each name was first set; setting a name again replaces
 * its value but keeps its place.
 */
package org.jpedal.objects;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Name/value pairs set directly from a document's name trees.
 */
public class PdfObjectValues {

    private final Map<String, String> values = new LinkedHashMap<>();

    public void setValue(String name, String value) {
        values.put(name, value);
    }
}
