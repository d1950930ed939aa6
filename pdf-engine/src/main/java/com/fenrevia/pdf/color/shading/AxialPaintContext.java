/*
 * Fills device tiles with a two-point linear gradient. For each pixel, ShadingSampler maps the
 * tile position back into shading space, and the point is projected onto the start-to-end axis to
 * get a parameter. That parameter is extended or mapped into the domain, and colorAt turns it into
 * an RGB colour through the functions and the colour space. The constructor only captures geometry
 * and flags, while getRaster does all the work and can be called again for each new tile.
 */
package com.fenrevia.pdf.color.shading;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.jpedal.color.ColorSpace;
import org.jpedal.function.PdfFunction;

/**
 * Axial shading
 *
 */
public class AxialPaintContext implements PaintContext {

    final ColorSpace colorSpace;

    private float maxY = -9999, maxX = -9999, minX = 9999, minY = 9999;
    private final float width;
    private final float height;
    private final float startX;
    private final float endX;
    private final float startY;
    private final float endY;
    private float domainEnd = 1f;
    private final float[] background;
    private final PdfFunction[] functions;
    private final boolean[] extend;
    private final boolean reversed;
    private final int sampleMode;
    private final boolean inverted;
    private final float domainStart;
    private float scale = 1f;
    private final int sampleOffset;
    int rotation;
    private final boolean mirrored;
    private int shadingType=3;

    AxialPaintContext(AffineTransform at, final int type, final boolean isReversed, final int width, final int height, final int sampleOffset, final int sampleMode, final float scale,
                      final boolean[] extend, final float[] domain, final float[] coords, final ColorSpace shadingColorSpace, final boolean isInverted, final float[] background, final PdfFunction[] functions) {

        final double[] values = new double[6];
        at.getMatrix(values);

        // A matrix with a zero diagonal and positive off-diagonal terms swaps the axes, so it is
        // flagged as a 90 degree rotation and getRaster swaps coordinates to match.
        if (values[0] == 0 && values[1] > 0 && values[2] > 0 && values[3] == 0 ) {
            rotation = 90;
        }

        // Type 8 negates the sampled y in getRaster, and only type 3 can be treated as degenerate.
        this.mirrored = type==8;
        this.shadingType = type;
                
        this.reversed = isReversed;
        this.width = width;
        this.height = height;
        this.inverted = isInverted;
        this.sampleMode = sampleMode;
        this.extend = extend;

        // domain must hold at least two values and coords at least four, ordered x0, y0, x1, y1;
        // shorter arrays throw here.
        this.domainStart = domain[0];
        this.domainEnd = domain[1];

        this.background = background;

        this.startX = coords[0];
        this.endX = coords[2];
        this.startY = coords[1];
        this.endY = coords[3];

        this.colorSpace = shadingColorSpace;
        this.functions = functions;
        this.scale = scale;
        this.sampleOffset = sampleOffset;
    }

    @Override
    public void dispose() {
    }

    @Override
    public ColorModel getColorModel() {
        return ColorModel.getRGBdefault();
    }

    @Override
    public Raster getRaster(int x, int y, final int newWidth, final int newHeight) {

        float[] sample;

        // Under the detected rotation the tile origin is swapped here and the per-pixel offsets
        // are swapped again when sampling, so the shading is evaluated in unrotated space.
        if (rotation == 90) {
            final int tmp = x;
            x = y;
            y = tmp;
        }
        
        /*
         * calculate values to be used for each pixel
         */
        float t;

        // A type 3 tile that is one scaled unit or less wide or high gives every pixel t = 0.5;
        // e.g. with scale 2 a 2-pixel-wide tile gives 2/2 = 1 and counts as degenerate.
        final boolean degen = shadingType==3 && (newWidth / scale <= 1 || newHeight / scale <= 1);
        
        // Four ints per pixel in R, G, B, A order, the band order of a TYPE_INT_ARGB raster;
        // pixels never written stay 0, which is fully transparent.
        final int[] data = new int[newWidth * newHeight * 4];

        // Starting at -1 makes the first in-range pixel evaluate its colour unless its parameter
        // is exactly -1.
        float last = -1;

        final float xDiff = endX - startX;
        final float yDiff = endY - startY;

        // Squared axis length; with identical start and end points it is 0, so t becomes NaN or
        // infinite, and the domain test below then skips the pixel unless extension applies.
        final float denom = xDiff * xDiff + yDiff * yDiff;

        // Seeds r, g, b with the colour at the domain start, or at the domain end when inverted.
        Color col;
        if (inverted) {
            col = colorAt(domainEnd);
        } else {
            col = colorAt(domainStart);
        }

        int r = col.getRed();
        int g = col.getGreen();
        int b = col.getBlue();

        /*
         * add background if present
         */
        if (background != null) {

            // Background is written first so pixels the shading loop skips keep it instead of
            // staying transparent.
            colorSpace.setColor(background, 4);
            col = colorSpace.getColor();

            for (int yy = 0; yy < newHeight; yy++) {
                for (int xx = 0; xx < newWidth; xx++) {

                    final int ii = (yy * newWidth + xx) * 4;

                    data[ii] = col.getRed();
                    data[ii + 1] = col.getGreen();
                    data[ii + 2] = col.getBlue();
                    data[ii + 3] = 255;
                }
            }
        }

        for (int yy = 0; yy < newHeight; yy++) {
            for (int xx = 0; xx < newWidth; xx++) {

                if (rotation != 90) {
                    sample = ShadingSampler.samplePosition(reversed, xx, yy, width, height, scale, x, y, sampleOffset, sampleMode);
                } else {
                    sample = ShadingSampler.samplePosition(reversed, yy, xx, width, height, scale, x, y, sampleOffset, sampleMode);
                }

                final float xxx = sample[0];
                float yyy;
                if(mirrored){
                    yyy = -sample[1];
                }else{
                    yyy = sample[1];
                }

                if (degen) {
                    t = 0.5f;
                } else {
                    // t is 0 at the start point and 1 at the end point; e.g. start (0,0), end
                    // (10,0) and sample (5,3) give (10*5 + 0*3)/100 = 0.5.
                    t = (xDiff * (xxx - startX) + (yDiff * (yyy - startY))) / denom;
                }

                final float diff = startY - endY;

                // For reversed sampling with startY below endY, the parameter runs the other way
                // along the axis.
                if (reversed && diff < 0) {
                    t = 1 - t;
                }

                //track max and min
                if (xxx > maxX) {
                    maxX = xxx;
                }
                if (xxx < minX) {
                    minX = xxx;
                }
                if (yyy > maxY) {
                    maxY = yyy;
                }
                if (yyy < minY) {
                    minY = yyy;
                }

                // Outside 0..1, t is pinned to a domain end only when that side is extended;
                // otherwise it is mapped linearly, lands outside the domain, and the pixel is
                // skipped. E.g. domain 0..2 and t = 0.25 give 0.5.
                if (t < 0 && extend[0]) {
                    t = domainStart; //fill all with start color
                } else if (t > 1 && extend[1]) {
                    t = domainEnd; //fill all with end color
                } else {
                    t = domainStart + ((domainEnd - domainStart) * t); //normal case
                }

                // Degenerate tiles override even the extended or mapped value.
                if (degen) {
                    t = 0.5f;
                }

                // Out-of-domain and NaN parameters leave the pixel as background or transparent.
                if (!(t >= domainStart && t <= domainEnd)) {
                    continue;
                }

                // The flip happens after the domain check, so with a 0..1 domain the result stays
                // in range.
                if (inverted) {
                    t = 1 - t; //invert colors
                }

                // Neighbouring pixels often share a parameter, so function and colour-space
                // evaluation is repeated only when t changes.
                if (t != last) {
                    last = t;
                    final Color col2 = colorAt(t);
                    r = col2.getRed();
                    g = col2.getGreen();
                    b = col2.getBlue();
                }

                final int i = (yy * newWidth + xx) * 4;

                data[i] = r;
                data[i + 1] = g;
                data[i + 2] = b;
                data[i + 3] = 255;
            }
        }

        // The pixel array is copied into a fresh raster whose origin is 0,0, not the tile's x, y.
        final BufferedImage bi = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
        final WritableRaster raster = bi.getRaster();
        raster.setPixels(0, 0, newWidth, newHeight, data);

        return raster;
    }

    private Color colorAt(final float t) {

        // Evaluates the functions at a single input; the colour space holds the result as state,
        // so setColor and getColor must stay paired.
        final float[] vals = FunctionEvaluator.evaluate(functions, new float[]{t});
        colorSpace.setColor(vals, vals.length);
        return colorSpace.getColor();
    }
}
