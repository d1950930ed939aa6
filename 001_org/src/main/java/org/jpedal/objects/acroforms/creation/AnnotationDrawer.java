package org.jpedal.objects.acroforms.creation;

import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.render.Renderer;

/**
 * Draws an annotation that has no appearance stream.
 */
public class AnnotationDrawer {

    public static void drawAnnotation(PdfDictionary annot, Renderer renderer, int pageRotation, int rotation) {
    }
}
