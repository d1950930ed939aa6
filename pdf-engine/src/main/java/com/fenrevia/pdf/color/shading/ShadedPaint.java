/*
 * Java2D Paint for a PDF shading dictionary: the constructor reads the shading's entries once, and
 * createContext joins the drawing transform with the shading matrix to pick a context for each
 * fill. Axial and patch shadings go to their own contexts. Function-based and radial shadings are
 * sampled per pixel by SampledContext, which maps pixel centres back through the inverse transform
 * and converts values with colorOf. The colour space's current colour is shared state: each
 * conversion sets it and reads it straight back.
 */
package com.fenrevia.pdf.color.shading;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;

import org.jpedal.color.ColorSpace;
import org.jpedal.function.PdfFunction;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.raw.PdfDictionary;

/**
 * The paint of a shading: axial (type 2) through AxialPaintContext, Coons patch meshes (type 6)
 * through PatchPaintContext, function-based (1) and radial (3) sampled here; other types give
 * their /Background, or nothing.
 */
public class ShadedPaint implements Paint {

    private final PdfDictionary shading;
    private final float[][] matrix;
    private final int type;
    private final ColorSpace colorSpace;
    private final PdfFunction[] functions;
    private final float[] background, coords, domain;
    private final boolean[] extend = new boolean[2];

    /**
     * @param matrix shading space to page space, PDF rows [a b 0][c d 0][e f 1]
     */
    public ShadedPaint(PdfDictionary shading, float[][] matrix, PdfObjectReader reader) {
        this.shading = shading;
        // A missing matrix is taken as identity, so shading space equals user space.
        this.matrix = matrix != null ? matrix : new float[][]{{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        type = shading.getInt(1487255197); //ShadingType
        colorSpace = ColorSpace.create(shading.get(2087749783), reader); //ColorSpace
        Object function = shading.get(1518239089); //Function
        // With an array, each entry is one function; an entry that is still a reference after
        // resolve is read through the reader, when one is given.
        if (function instanceof Object[] list) {
            functions = new PdfFunction[list.length];
            for (int i = 0; i < list.length; i++) {
                Object f = shading.resolve(list[i]);
                if (f instanceof PdfDictionary.Ref r && reader != null) {
                    f = reader.getObject(r.num(), r.gen());
                }
                functions[i] = PdfFunction.create(f);
            }
        } else {
            PdfFunction f = PdfFunction.create(function);
            // functions stays null when no function could be made; FunctionEvaluator then passes
            // the input through as components.
            functions = f == null ? null : new PdfFunction[]{f};
        }
        background = shading.getFloatArray(1921025959); //Background
        coords = shading.getFloatArray(1061308290); //Coords
        float[] d = shading.getFloatArray(1026641277); //Domain
        // A Domain with fewer than two values gets the default: x and y ranges 0..1 for type 1,
        // one t range 0..1 otherwise.
        domain = d != null && d.length >= 2 ? d : (type == 1 ? new float[]{0, 1, 0, 1} : new float[]{0, 1});
        Object[] e = shading.getArray(1144345468); //Extend
        // Only the first two Extend entries count; a missing or non-true entry leaves that end not
        // extended.
        for (int i = 0; e != null && i < Math.min(2, e.length); i++) {
            extend[i] = Boolean.TRUE.equals(shading.resolve(e[i]));
        }
    }

    @Override
    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
        AffineTransform total = new AffineTransform(xform);
        // concatenate applies the shading matrix first, so total maps shading space to device
        // space; PDF [a b c d e f] goes to the constructor as m00 a, m10 b, m01 c, m11 d, m02 e,
        // m12 f.
        total.concatenate(new AffineTransform(matrix[0][0], matrix[0][1], matrix[1][0], matrix[1][1], matrix[2][0], matrix[2][1]));
        try {
            if (type == 2 && coords != null && coords.length >= 4) {
                return axialContext(total, deviceBounds);
            }
            if (type == 6 && shading.getDecodedStream() != null) {
                // The patch context gets the drawing transform and the shading matrix separately
                // rather than total.
                return new PatchPaintContext(xform, colorSpace, background, shading, matrix, 0, 1f, deviceBounds.width, deviceBounds.height, functions);
            }
            if (type == 1) {
                float[] m = shading.getFloatArray(1145198201); //Matrix: domain to shading space
                if (m != null && m.length >= 6) {
                    // A type 1 Matrix maps the function domain into shading space, so the inverse
                    // of total takes device pixels straight to function input.
                    total.concatenate(new AffineTransform(m));
                }
            }
            return new SampledContext(total.createInverse());
        } catch (NoninvertibleTransformException e) {
            // A transform that cannot be inverted, here or in axialContext, leaves a context that
            // paints only the background.
            return new SampledContext(null);
        }
    }

    /**
     * The axis moved into device space: its start is the image of the shading's start, its
     * length and direction those of the gradient of t there, so that t stays exact under any
     * matrix while AxialPaintContext samples device pixels.
     */
    private PaintContext axialContext(AffineTransform total, Rectangle deviceBounds) throws NoninvertibleTransformException {
        AffineTransform inv = total.createInverse();
        // t at a shading point q is ((q - start) . g) / g2. Its device-space gradient (tx, ty) is
        // g through the transpose of inv's linear part, divided by g2. Placing the device end at
        // start + grad / |grad|^2 makes t rise by exactly 1 from start to end and stay constant
        // across the axis. Example: identity transforms, Coords 0 0 100 0: tx 0.01, len2 0.0001,
        // end x 100; with total scaled by 2, tx 0.005 and end x 200.
        double gx = coords[2] - coords[0], gy = coords[3] - coords[1], g2 = gx * gx + gy * gy;
        if (g2 == 0) {
            // Coinciding axis ends define no t, so only the background is painted.
            return new SampledContext(null);
        }
        double tx = (gx * inv.getScaleX() + gy * inv.getShearY()) / g2;
        double ty = (gx * inv.getShearX() + gy * inv.getScaleY()) / g2;
        double len2 = tx * tx + ty * ty;
        Point2D start = total.transform(new Point2D.Float(coords[0], coords[1]), null);
        float[] deviceCoords = {(float) start.getX(), (float) start.getY(), (float) (start.getX() + tx / len2), (float) (start.getY() + ty / len2)};
        return new AxialPaintContext(new AffineTransform(), 2, false, deviceBounds.width, deviceBounds.height, 0, 1, 1f,
                extend, domain, deviceCoords, colorSpace, false, background, functions);
    }

    @Override
    public int getTransparency() {
        // Pixels that get no colour are left fully transparent, so the paint cannot claim to be
        // opaque.
        return Transparency.TRANSLUCENT;
    }

    private Color colorOf(float[] input) {
        // setColor must come right before getColor, since the paint and its contexts share this
        // one colour space instance.
        float[] values = FunctionEvaluator.evaluate(functions, input);
        colorSpace.setColor(values, values.length);
        return colorSpace.getColor();
    }

    /**
     * Samples each device pixel in shading space: type 1 through its function of (x, y),
     * type 3 by the circles, else the background.
     */
    private final class SampledContext implements PaintContext {

        /**
         * Device to shading space, or to function domain for type 1; null when the transform could
         * not be inverted, and then only the background is used.
         */
        private final AffineTransform inverse;
        private final Color backgroundColor;

        SampledContext(AffineTransform inverse) {
            this.inverse = inverse;
            // The background is converted once here, which also changes the colour space's current
            // colour.
            if (background != null) {
                colorSpace.setColor(background, background.length);
                backgroundColor = colorSpace.getColor();
            } else {
                backgroundColor = null;
            }
        }

        @Override
        public void dispose() {
        }

        @Override
        public ColorModel getColorModel() {
            return ColorModel.getRGBdefault();
        }

        @Override
        public Raster getRaster(int x, int y, int w, int h) {
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
            double[] p = new double[2];
            for (int yy = 0; yy < h; yy++) {
                for (int xx = 0; xx < w; xx++) {
                    Color c = backgroundColor;
                    if (inverse != null) {
                        // Pixel centres are sampled: pixel (x, y) maps from (x + 0.5, y + 0.5).
                        p[0] = x + xx + 0.5;
                        p[1] = y + yy + 0.5;
                        inverse.transform(p, 0, p, 0, 1);
                        Color shaded = type == 1 ? functionColor(p) : (type == 3 ? radialColor(p) : null);
                        if (shaded != null) {
                            c = shaded;
                        }
                    }
                    if (c != null) {
                        // Colours are forced opaque; a pixel with neither a shaded nor a
                        // background colour stays 0, fully transparent.
                        pixels[yy * w + xx] = c.getRGB() | 0xFF000000;
                    }
                }
            }
            return image.getRaster();
        }

        private Color functionColor(double[] p) {
            // Needs all four domain values (x0 x1 y0 y1); points outside that rectangle get the
            // background.
            if (domain.length < 4 || p[0] < domain[0] || p[0] > domain[1] || p[1] < domain[2] || p[1] > domain[3]) {
                return null;
            }
            return colorOf(new float[]{(float) p[0], (float) p[1]});
        }

        /** the colour of the last circle (largest s) through p */
        private Color radialColor(double[] p) {
            if (coords == null || coords.length < 6) {
                return null;
            }
            double dx = coords[3] - coords[0], dy = coords[4] - coords[1], dr = coords[5] - coords[2], r0 = coords[2];
            double px = p[0] - coords[0], py = p[1] - coords[1];
            // Circle s has centre c0 + s d and radius r0 + s dr. p lies on it when |p - c0 - s
            // d|^2 = (r0 + s dr)^2, which is a s^2 - 2 b s + c = 0 with these a, b, c, so s = (b ±
            // sqrt(b^2 - a c)) / a.
            double a = dx * dx + dy * dy - dr * dr, b = px * dx + py * dy + r0 * dr, c = px * px + py * py - r0 * r0;
            double[] roots;
            if (a == 0) {
                // With a 0 the equation is linear, s = c / 2b; with b 0 as well, no circle passes
                // through p.
                roots = b == 0 ? new double[0] : new double[]{c / (2 * b)};
            } else {
                double disc = b * b - a * c;
                if (disc < 0) {
                    return null;
                }
                double root = Math.sqrt(disc);
                // Roots are put largest first whatever the sign of a. Example: Coords 0 0 0 0 0
                // 10, p (5, 0): a -100, b 0, c 25, disc 2500, roots 0.5 then -0.5.
                roots = a > 0 ? new double[]{(b + root) / a, (b - root) / a} : new double[]{(b - root) / a, (b + root) / a};
            }
            for (double s : roots) {
                // The first root with a non-negative radius that lies in 0..1, or beyond an
                // extended end, wins. It is clamped so that an extended end takes that end's
                // colour, then mapped linearly onto Domain.
                if (r0 + s * dr >= 0 && (s >= 0 || extend[0]) && (s <= 1 || extend[1])) {
                    s = Math.max(0, Math.min(1, s));
                    return colorOf(new float[]{(float) (domain[0] + s * (domain[1] - domain[0]))});
                }
            }
            return null;
        }
    }
}
