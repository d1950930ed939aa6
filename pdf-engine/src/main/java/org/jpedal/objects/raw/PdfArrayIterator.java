/*
 * Walks an array held by a PdfDictionary with a single cursor. Each getNext method reads the item
 * at the cursor and advances it, always or when rollOn is true. hasMoreTokens must be checked
 * first, since reading past the end throws ArrayIndexOutOfBoundsException. getNextValue and
 * getNextValueAsConstant resolve through the owner; getNextValueAsString does not.
 */
package org.jpedal.objects.raw;

/**
 * Steps through the values of an array.
 */
public class PdfArrayIterator {

    private final PdfDictionary owner;
    private final Object[] items;
    private int next;

    PdfArrayIterator(PdfDictionary owner, Object[] items) {
        this.owner = owner;
        this.items = items;
    }

    public int getTokenCount() {
        return items.length;
    }

    public boolean hasMoreTokens() {
        return next < items.length;
    }

    public Object getNextValue() {
        return owner.resolve(items[next++]);
    }

    /**
     * The next value as text: a name or string as its characters, a reference as "n g R", a
     * number as written.
     */
    public String getNextValueAsString(boolean rollOn) {
        Object value = items[next];
        // With rollOn false, the same item can be read again.
        if (rollOn) {
            next++;
        }
        if (value instanceof byte[] b) {
            // Each byte becomes the char of the same value, so binary strings keep every byte.
            return new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
        }
        // A plain String comes back as itself, without the slash that toText puts before names
        // inside arrays and dictionaries.
        return value instanceof Object[] || value instanceof PdfDictionary ? toText(value) : String.valueOf(value);
    }

    /** a value written as PDF syntax, e.g. "[3 0 R /XYZ 0 792 0]" */
    static String toText(Object value) {
        StringBuilder text = new StringBuilder();
        if (value instanceof Object[] a) {
            text.append('[');
            for (Object item : a) {
                // A space is added only once the text holds more than the opening bracket, so the
                // first item has no leading space.
                text.append(text.length() > 1 ? " " : "").append(toText(item));
            }
            text.append(']');
        } else if (value instanceof PdfDictionary d) {
            text.append("<<");
            // getName is given the key's number as text to fall back on.
            d.getValues().forEach((key, v) -> text.append(" /").append(PdfDictionary.getName(key, String.valueOf(key))).append(' ').append(toText(v)));
            text.append(" >>");
        } else if (value instanceof String name) {
            text.append('/').append(name);
        } else if (value instanceof byte[] b) {
            text.append('<');
            for (byte x : b) {
                // Each byte becomes two lowercase hex digits; for example, 10 becomes 0a.
                text.append(String.format("%02x", x & 255));
            }
            text.append('>');
        } else {
            text.append(value);
        }
        return text.toString();
    }

    /** the next value as a key constant */
    public int getNextValueAsConstant(boolean rollOn) {
        Object value = owner.resolve(items[next]);
        if (rollOn) {
            next++;
        }
        // Anything that does not resolve to a String gives -1.
        return value instanceof String s ? PdfDictionary.getKey(s) : -1;
    }
}
