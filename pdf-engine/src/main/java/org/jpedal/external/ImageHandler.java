package org.jpedal.external;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.jpedal.io.i;
import org.jpedal.objects.raw.aa;

/**
 * Lets an outside handler take images over: b says whether it takes an image, c decodes it, g
 * draws it.
 */
public interface ImageHandler {

    /** true when the handler wants images drawn only by it */
    boolean a();

    boolean b(aa image);

    BufferedImage c(org.jpedal.objects.a gs, aa image);

    /** true when the engine should keep its own drawing of the image as well */
    boolean f();

    boolean g(BufferedImage image, int flags, AffineTransform transform, String fileType, Graphics2D g2,
              boolean annotationMode, i cache, boolean isBackground);
}
