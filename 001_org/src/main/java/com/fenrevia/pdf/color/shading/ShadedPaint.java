package com.fenrevia.pdf.color.shading;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.raw.PdfDictionary;

/**
 * Paints a shading.
 */
public class ShadedPaint implements Paint {

    public ShadedPaint(PdfDictionary shading, float[][] matrix, PdfObjectReader reader) {
    }

    @Override
    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
        return null;
    }

    @Override
    public int getTransparency() {
        return Transparency.OPAQUE;
    }
}
