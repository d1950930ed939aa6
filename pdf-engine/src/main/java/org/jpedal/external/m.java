package org.jpedal.external;

import java.awt.image.BufferedImage;

import org.jpedal.io.n;
import org.jpedal.objects.raw.aa;

/**
 * Mask hooks: l applies an image's /SMask, m its /Mask.
 */
public interface m {

    BufferedImage l(org.jpedal.color.k colorSpace, byte[] data, String filter, int arrayCount, int componentCount,
                    aa decodeParms, boolean alreadyCached, boolean isInverted, BufferedImage image, aa imageObject,
                    aa sMask, boolean indexed);

    BufferedImage m(org.jpedal.color.k colorSpace, int maskColor, boolean alreadyCached, boolean isInverted,
                    BufferedImage image, int x, byte[] data, aa maskObject, int width, n reader, byte[] decodeArray);
}
