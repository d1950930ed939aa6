package org.jpedal.objects.raw;

/**
 * Steps through the values of an array.
 */
public class PdfArrayIterator implements y {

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
        if (rollOn) {
            next++;
        }
        if (value instanceof byte[] b) {
            return new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
        }
        return String.valueOf(value);
    }

    /** the next value as a key constant */
    public int getNextValueAsConstant(boolean rollOn) {
        Object value = owner.resolve(items[next]);
        if (rollOn) {
            next++;
        }
        return value instanceof String s ? PdfDictionary.getKey(s) : -1;
    }

    @Override
    public boolean a() {
        return hasMoreTokens();
    }

    @Override
    public int h(boolean rollOn) {
        return getNextValueAsConstant(rollOn);
    }
}
