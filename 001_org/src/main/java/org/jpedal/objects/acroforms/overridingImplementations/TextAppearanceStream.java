package org.jpedal.objects.acroforms.overridingImplementations;

import java.util.Deque;

import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.PdfDictionary;

/**
 * Builds an appearance stream for a field from its text value.
 */
public class TextAppearanceStream {

    private final PdfDictionary streamObject = new PdfDictionary();

    public TextAppearanceStream(PdfDictionary annot, int type, Deque<PdfDictionary> resources, PdfDictionary res) {
    }

    public void setFormObject(FormObject form) {
    }

    public void setDefaultAppearance(String value) {
    }

    public PdfDictionary getStreamObject() {
        return streamObject;
    }
}
