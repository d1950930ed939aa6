/*
 * Builds a one-line text content stream for a field. setDefaultAppearance reads the font name and
 * size from the annotation's /DA and sizes and places the text by the form object's rectangle. It
 * stores the content and a font resource in the dictionary that getStreamObject returns.
 * setFormObject must be called first for the field's height to count, and each call replaces the
 * previous content.
 */
package org.jpedal.objects.acroforms.overridingImplementations;

import java.nio.charset.StandardCharsets;
import java.util.Deque;

import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.PdfDictionary;

/**
 * Builds an appearance stream that shows a field's text value in the font and size of its
 * default appearance (/DA), within its /Rect.
 */
public class TextAppearanceStream {

    private final PdfDictionary streamObject = new PdfDictionary();

    private final PdfDictionary annot;

    private FormObject form;

    public TextAppearanceStream(PdfDictionary annot, int type, Deque<PdfDictionary> resources, PdfDictionary res) {
        this.annot = annot;
    }

    public void setFormObject(FormObject form) {
        this.form = form;
    }

    /** sets the text the stream shows */
    public void setDefaultAppearance(String value) {
        String da = annot.getTextStreamValue(PdfDictionary.getKey("DA"));
        String fontName = "Helv";
        float size = 0;
        if (da != null) {
            String[] parts = da.trim().split("\\s+");
            // Scans for a "/Name size Tf" triple; if /DA holds several, the last one wins.
            for (int n = 0; n + 2 < parts.length; n++) {
                if (parts[n + 2].equals("Tf") && parts[n].startsWith("/")) {
                    fontName = parts[n].substring(1);
                    size = Float.parseFloat(parts[n + 1]);
                }
            }
        }
        java.awt.Rectangle box = form != null ? form.getBoundingRectangle() : null;
        float height = box == null ? 12 : box.height;
        // A size of 0, or no Tf, means fit to the height: 4 less than the height, kept within 4 to
        // 12. Height 20 gives 12, 10 gives 6, and 6 gives 4.
        if (size <= 0) {
            size = Math.max(4, Math.min(12, height - 4));
        }
        // Backslashes are escaped first, so the ones added before parentheses are not doubled.
        String escaped = value.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        // The text starts 2 units in, and its baseline roughly centres it: height 20 and size 12
        // give (20 - 12) / 2 + 2.4 = 6.4, and the baseline is never below 2.
        String content = "BT /" + fontName + " " + size + " Tf 0 g 2 " + Math.max(2, (height - size) / 2 + size * 0.2f)
                + " Td (" + escaped + ") Tj ET";
        // The resource maps whatever font name /DA gave to Helvetica.
        PdfDictionary font = new PdfDictionary();
        font.put("Type", "Font");
        font.put("Subtype", "Type1");
        font.put("BaseFont", "Helvetica");
        PdfDictionary fonts = new PdfDictionary();
        fonts.put(fontName, font);
        PdfDictionary resources = new PdfDictionary();
        resources.put("Font", fonts);
        streamObject.put("Resources", resources);
        // ISO-8859-1 gives one byte per character; getBytes replaces characters outside it.
        streamObject.setDecodedStream(content.getBytes(StandardCharsets.ISO_8859_1));
    }

    public PdfDictionary getStreamObject() {
        return streamObject;
    }
}
