/*
 * Callback interface; the engine hands the handler the image, its dictionary and the decode array
 * as bytes and as floats.
 */
package org.jpedal.external;

import java.awt.image.BufferedImage;

import org.jpedal.objects.raw.PdfDictionary;

/**
 * Decode hooks: applyDecode applies an image's /Decode; engineAppliesMasks says whether the engine
 * applies the masks that the handler leaves.
 */
public interface DecodeHandler {

    BufferedImage applyDecode(BufferedImage image, PdfDictionary raw, byte[] decode, float[] pdfDecodeArray);

    boolean engineAppliesMasks();
}
