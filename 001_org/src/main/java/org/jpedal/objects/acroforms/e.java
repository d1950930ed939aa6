package org.jpedal.objects.acroforms;

/**
 * The annotations of the pages, as form objects.
 */
public class e {

    public static final int FORMOBJECTS_FROM_NAME = 1;

    private final org.jpedal.io.PdfObjectReader reader;

    public e(org.jpedal.io.PdfObjectReader reader) {
        this.reader = reader;
    }

    /** the annotations of a page */
    public Object[] h(String name, int type, int page) {
        return new Object[0];
    }

    public e j() {
        return this;
    }

    /** releases what was read for a page */
    public void l(int type, int page, boolean all) {
    }
}
