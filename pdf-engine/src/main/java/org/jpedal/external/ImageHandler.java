/*
 * Callback interface for an outside image handler, chosen per image dictionary. drawImage receives
 * the image with its flags, transform, file type, target graphics, object cache and the annotation
 * and background flags, and answers with a boolean.
 */
package org.jpedal.external;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.jpedal.io.ObjectStore;
import org.jpedal.objects.raw.PdfDictionary;

/**
 * Lets an outside handler take images over: takesImage says whether it takes an image, decodeImage
 * decodes it, drawImage draws it.
 */
public interface ImageHandler {

    /** true when the handler wants images drawn only by it */
    boolean drawsAllImages();

    boolean takesImage(PdfDictionary image);

    BufferedImage decodeImage(org.jpedal.objects.GraphicsState gs, PdfDictionary image);

    /** true when the engine should keep its own drawing of the image as well */
    boolean keepsEngineDrawing();

    boolean drawImage(BufferedImage image, int flags, AffineTransform transform, String fileType, Graphics2D g2,
              boolean annotationMode, ObjectStore cache, boolean isBackground);
}
