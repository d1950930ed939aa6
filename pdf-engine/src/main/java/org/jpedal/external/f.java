package org.jpedal.external;

import java.awt.image.BufferedImage;

import org.jpedal.objects.raw.aa;

/**
 * Decode hooks: u applies an image's /Decode; n says whether masks are handled here.
 */
public interface f {

    BufferedImage u(BufferedImage image, aa raw, byte[] decode, float[] pdfDecodeArray);

    boolean n();
}
