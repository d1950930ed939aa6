package org.jpedal.parser.image;

import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.parser.ContentStreamDecoder;

/**
 * Decodes an image XObject or inline image and draws it.
 */
public class ImageDecoder {

    public static void processImage(ContentStreamDecoder owner, PdfDictionary image, String name, boolean inline) {
    }
}
