/*
 * Callback interface for masks: each method gets the image built so far with its colour space, raw
 * data, cache and inversion flags and the mask dictionary, and returns an image; applyMask also
 * gets the mask colour, width, reader and decode array.
 */
package org.jpedal.external;

import java.awt.image.BufferedImage;

import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.raw.PdfDictionary;

/**
 * Mask hooks: applySoftMask applies an image's /SMask, applyMask its /Mask.
 */
public interface MaskHandler {

    BufferedImage applySoftMask(org.jpedal.color.ColorSpace colorSpace, byte[] data, String filter, int arrayCount, int componentCount,
                    PdfDictionary decodeParms, boolean alreadyCached, boolean isInverted, BufferedImage image, PdfDictionary imageObject,
                    PdfDictionary sMask, boolean indexed);

    BufferedImage applyMask(org.jpedal.color.ColorSpace colorSpace, int maskColor, boolean alreadyCached, boolean isInverted,
                    BufferedImage image, int x, byte[] data, PdfDictionary maskObject, int width, PdfObjectReader reader, byte[] decodeArray);
}
