/*
 * Reads a page dictionary's /Annots array and keeps the entries that resolve to FormObject,
 * caching them per page until releaseFormObjects drops them. Both public methods lock the
 * instance, so reading and releasing never interleave.
 */
package org.jpedal.objects.acroforms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.PdfDictionary;

/**
 * The annotations of the pages, as form objects.
 */
public class PageAnnotations {

    public static final int FORMOBJECTS_FROM_NAME = 1;

    private static final int ANNOTS = PdfDictionary.getKey("Annots");

    private final PdfObjectReader reader;

    private final Map<Integer, Object[]> forms = new HashMap<>();

    public PageAnnotations(PdfObjectReader reader) {
        this.reader = reader;
    }

    /** the annotations of a page (the page's /Annots), as FormObjects */
    public synchronized Object[] getFormObjects(String name, int type, int page) {
        // Only page picks the result, not name or type. The same array is returned to every caller
        // until it is released.
        return forms.computeIfAbsent(page, this::read);
    }

    private Object[] read(int page) {
        PdfDictionary dictionary = reader == null ? null : reader.getPage(page);
        Object[] annots = dictionary == null ? null : dictionary.getArray(ANNOTS);
        List<Object> list = new ArrayList<>();
        // Entries that do not resolve to a FormObject are skipped; with no reader, page or
        // /Annots, the result is an empty array.
        for (int i = 0; annots != null && i < annots.length; i++) {
            if (dictionary.resolve(annots[i]) instanceof FormObject form) {
                list.add(form);
            }
        }
        return list.toArray();
    }

    /** releases what was read for a page (all pages when all is true) */
    public synchronized void releaseFormObjects(int type, int page, boolean all) {
        if (all) {
            forms.clear();
        } else {
            forms.remove(page);
        }
    }
}
