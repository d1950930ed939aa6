/*
 * Renders a mesh of Coons patches into device tiles. The stream constructor reads edge flags,
 * control points and corner colours through BitReader, stretches them into the Decode ranges,
 * groups them into twelve-point patches and applies the shading matrix; the other constructor
 * takes ready-made patches. Both copy every patch before applying the device transform, so the
 * stored patch list keeps its coordinates. getRaster fills the tile with the background, then asks
 * each patch whose outline meets the tile for the colour of every pixel inside it.
 */
package com.fenrevia.pdf.color.shading;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jpedal.color.ColorSpace;
import org.jpedal.function.PdfFunction;
import org.jpedal.objects.raw.PdfDictionary;

/**
 * Used to read/draw a CoonsPatchMesh
 *
 */
public class PatchPaintContext implements PaintContext {

    private final CoonsPatch[] patchArray;
    private final ArrayList<CoonsPatch> patches;
    private ColorSpace colorSpace;
    private BitReader bitReader;
    private int coordinateBits;
    private int componentBits;
    private float[] decode;
    private float[][] matrix;
    private final float opacity;
    private int componentCount;
    private PdfFunction[] functions;
    private ArrayList<Point2D> points;
    private ArrayList<Color> colors;
    private int flagBits;
    private final int sampleHeight;
    private final int sampleWidth;
    private final float[] background;
    private final int mode;
    private final boolean fastPath;

    PatchPaintContext(final AffineTransform at, final ColorSpace colorSpace, final ArrayList<CoonsPatch> patches, final float[] background, final int mode, final float opacity , final int sampleWidth, final int sampleHeight) {
        // patches to be drawn
        this.patches = patches;
        this.colorSpace = colorSpace;
        this.background = background;
        this.mode = mode;
        this.opacity = opacity;
        this.sampleWidth = sampleWidth;
        this.sampleHeight = sampleHeight;
        // Transforming copies leaves the caller's list, which getPatches returns, in its original
        // coordinates.
        patchArray = new CoonsPatch[patches.size()];
        for (int i = 0; i < patches.size(); i++) {
            CoonsPatch newPatch = patches.get(i).copy();
            newPatch.transform(at);
            patchArray[i] = newPatch;
        }
        //small num of patches uses fast path
        this.fastPath =  patchArray.length < 50 ;
    }

    PatchPaintContext(final AffineTransform at, final ColorSpace colorSpace, final float[] background,
                      final PdfDictionary shadingObj, final float[][] matrix, final int mode, final float opacity, final int sampleWidth, final int sampleHeight, final PdfFunction[] functions) {

        this.colorSpace = colorSpace;
        this.background = background;
        componentBits = shadingObj.getInt(-1344207655); //BitsPerComponent
        final int verticesCutOff = 2;
        flagBits = shadingObj.getInt(1500422077); //BitsPerFlag
        coordinateBits = shadingObj.getInt(-335950113); //BitsPerCoordinate
        decode = shadingObj.getFloatArray(859785322);

        // Any width under 8 bits switches the reader to its 64-bit buffer; otherwise it reads bit
        // by bit.
        boolean buffered = (flagBits < 8 || componentBits < 8 || coordinateBits < 8);
        bitReader = new BitReader(shadingObj.getDecodedStream(), buffered);

        componentCount = colorSpace.getColorComponentCount();
        // Decode holds the x and y ranges in its first four entries and one range per colour
        // component after them, so 10 entries give (10 - 4) / 2 = 3 components; a negative count
        // is clamped to 0.
        if (decode != null){
            componentCount = Math.max(0, (this.decode.length - verticesCutOff * 2) / 2);
        }

        this.functions = functions;
        this.matrix = matrix;
        this.mode = mode;
        this.opacity = opacity;
        this.sampleWidth = sampleWidth;
        this.sampleHeight = sampleHeight;

        this.points = new ArrayList<>();
        colors = new ArrayList<>();
        this.patches = new ArrayList<>();

        //Read and parse the mesh data
        readPatches();
        // Must follow readPatches, since it consumes the flat points and colors lists that
        // readPatches fills.
        buildPatches();

        patchArray = new CoonsPatch[this.patches.size()];

        for (int i = 0; i < this.patches.size(); i++) {
            CoonsPatch newPatch = this.patches.get(i).copy();
            newPatch.transform(at);
            patchArray[i] = newPatch;
        }
        //small num of patches uses fast path
        this.fastPath =  patchArray.length < 50 ;
    }

    private void readPatches() {

        // Each pass reads one patch record: an edge flag, then its points and colours.
        while (bitReader.getBitPosition() < bitReader.getTotalBits()) {
            final int startPosition = bitReader.getBitPosition();
            int edgeFlag = bitReader.read(flagBits);
            // A shared-edge flag needs a previous patch to borrow from, so reading stops while
            // fewer than 12 points or 4 colours exist.
            if (edgeFlag >= 1 && edgeFlag <= 3 && (points.size() < 12 || colors.size() < 4)) {
                break;
            }
            Point2D[] newPts = new Point2D[4];
            Color[] newColors = new Color[2];
            float[] normalizedColors = new float[componentCount];

            // Flag values above 3 add no points or colours; only the flag bits are consumed.
            switch (edgeFlag) {
                // Flag 0 starts a free patch with all 12 control points and 4 corner colours read
                // from the stream.
                case 0 -> {
                    for (int i = 0; i < 12; i++) {
                        points.add(readPoint());
                    }

                    for (int i = 0; i < 4; i++) {
                        for (int j = 0; j < componentCount; j++) {
                            normalizedColors[j] = bitReader.readNormalized(componentBits);
                        }
                        colors.add(colorFor(normalizedColors));
                    }
                }
                case 1 -> {
                    // Flag 1 reuses points 3 to 6 and colours 1 and 2 of the previous patch,
                    // counted back from the list ends, and reads the other 8 points and 2 colours;
                    // storing the shared values again keeps every patch at exactly 12 points and 4
                    // colours.
                    newPts[0] = points.get(points.size() - 9);
                    newPts[1] = points.get(points.size() - 8);
                    newPts[2] = points.get(points.size() - 7);
                    newPts[3] = points.get(points.size() - 6);

                    points.addAll(Arrays.asList(newPts).subList(0, 4));

                    for (int i = 0; i < 8; i++) {
                        points.add(readPoint());
                    }

                    newColors[0] = colors.get(colors.size() - 3);
                    newColors[1] = colors.get(colors.size() - 2);

                    colors.addAll(Arrays.asList(newColors));

                    for (int i = 0; i < 2; i++) {
                        for (int j = 0; j < componentCount; j++) {
                            normalizedColors[j] = bitReader.readNormalized(componentBits);
                        }
                        colors.add(colorFor(normalizedColors));
                    }
                }
                case 2 -> {
                    // Flag 2 shares points 6 to 9 and colours 2 and 3 of the previous patch.
                    newPts[0] = points.get(points.size() - 6);
                    newPts[1] = points.get(points.size() - 5);
                    newPts[2] = points.get(points.size() - 4);
                    newPts[3] = points.get(points.size() - 3);

                    points.addAll(Arrays.asList(newPts).subList(0, 4));

                    for (int i = 0; i < 8; i++) {
                        points.add(readPoint());
                    }

                    newColors[0] = colors.get(colors.size() - 2);
                    newColors[1] = colors.get(colors.size() - 1);

                    colors.addAll(Arrays.asList(newColors));

                    for (int i = 0; i < 2; i++) {
                        for (int j = 0; j < componentCount; j++) {
                            normalizedColors[j] = bitReader.readNormalized(componentBits);
                        }
                        colors.add(colorFor(normalizedColors));
                    }
                }
                case 3 -> {
                    // Flag 3 shares points 9, 10, 11 and 0 and colours 3 and 0, wrapping back to
                    // the previous patch's first point and colour.
                    newPts[0] = points.get(points.size() - 3);
                    newPts[1] = points.get(points.size() - 2);
                    newPts[2] = points.get(points.size() - 1);
                    newPts[3] = points.get(points.size() - 12);

                    points.addAll(Arrays.asList(newPts).subList(0, 4));

                    for (int i = 0; i < 8; i++) {
                        points.add(readPoint());
                    }

                    newColors[0] = colors.get(colors.size() - 1);
                    newColors[1] = colors.get(colors.size() - 4);

                    colors.addAll(Arrays.asList(newColors));

                    for (int i = 0; i < 2; i++) {
                        for (int j = 0; j < componentCount; j++) {
                            normalizedColors[j] = bitReader.readNormalized(componentBits);
                        }
                        colors.add(colorFor(normalizedColors));
                    }
                }
            }
            // Stops when a record consumed no bits, e.g. when every width is 0, which would
            // otherwise loop forever.
            if (bitReader.getBitPosition() == startPosition) {
                break;
            }
        }
    }

    private void buildPatches() {
        // Change the coordinates based on the decode array
        if (decode != null && decode.length >= 4) {
            // Coordinates were read as 0..1 fractions and are stretched into the Decode ranges;
            // e.g. 0.5 with xmin 0 and xmax 100 becomes 50.
            float xmin = decode[0];
            float xmax = decode[1];
            float ymin = decode[2];
            float ymax = decode[3];

            float dx = (xmax - xmin);
            float dy = (ymax - ymin);

            ArrayList<Point2D> tmpPoints = new ArrayList<>();

            for (Point2D p : points) {
                double px = p.getX();
                double py = p.getY();
                tmpPoints.add(new Point2D.Double((px * dx) + xmin, (py * dy) + ymin));
            }

            points.clear();
            for (Point2D p : tmpPoints) {
                points.add(p);
            }
        }

        Point2D[] ps = new Point2D[points.size()];
        for (int i = 0; i < ps.length; i++) {
            ps[i] = points.get(i);
        }

        // Only complete patches are built; leftover points or colours from truncated data are
        // dropped.
        int count = Math.min(points.size() / 12, colors.size() / 4);
        int row = 0;
        double[] pdfData;
        AffineTransform scaler;

        // Matrix rows are read as a, b, c, d, e, f of an affine transform, so matrix needs three
        // rows of at least two values.
        pdfData = new double[]{matrix[0][0], matrix[0][1], matrix[1][0], matrix[1][1], matrix[2][0], matrix[2][1]};

        scaler = new AffineTransform(pdfData);

        for (int i = 0; i < count; i++) {
            Point2D[] patchPoints = new Point2D[12];
            Color[] patchColors = {
                    colors.get(i * 4), colors.get((i * 4) + 1),
                    colors.get((i * 4) + 2), colors.get((i * 4) + 3)
            };

            // Patch i takes points 12i to 12i+11 and colours 4i to 4i+3, which relies on every
            // record having stored exactly 12 points and 4 colours.
            System.arraycopy(ps, row, patchPoints, 0, 12);

            CoonsPatch p = new CoonsPatch(patchPoints, patchColors);
            // apply the shading matrix
            p.transform(scaler);
            patches.add(p);
            row += 12;
        }
    }

    private Point2D readPoint() {
        double x = 0;
        double y = 0;

        for (int comp = 0; comp < 2; comp++) {
            switch (comp) {
                case 0:
                    // x is read before y; widths other than 1, 2, 4, 8, 16, 24 or 32 bits give 0.
                    x = bitReader.readNormalized(coordinateBits);
                    break;
                case 1:
                    y = bitReader.readNormalized(coordinateBits);
                    break;
            }
        }
        return new Point2D.Double(x, y);
    }

    @Override
    public void dispose() {
        // The reader is used only during construction, so releasing it does not affect later
        // getRaster calls.
        this.bitReader = null;
    }

    @Override
    public ColorModel getColorModel() {
        return ColorModel.getRGBdefault();
    }

    @Override
    public Raster getRaster(final int x, final int y, final int newWidth, final int newHeight) {
        WritableRaster raster;
        BufferedImage image;
        image = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
        raster = image.getRaster();
        // Writes go straight into the image's backing array, one ARGB int per pixel in row-major
        // order.
        int[] pixels = ((DataBufferInt) raster.getDataBuffer()).getData();

        //if background add first
        if (background != null) {
            int ii = 0;
            colorSpace.setColor(background, 4);

            Color col = colorSpace.getColor();

            for (int i = 0; i < newHeight; i++) {
                for (int j = 0; j < newWidth; j++) {
                    // Alpha is forced to 255 whatever the colour space returns.
                    pixels[ii++] = (255<<24) | col.getRGB();
                }
            }
        }

        //Now draw the mesh
        Rectangle tileRectangle = new Rectangle(x,y,newWidth,newHeight);
        // Patches whose outline misses the tile are dropped before the per-pixel test; both are in
        // device space because of the constructor's transform.
        List<CoonsPatch> applicablePatches = new ArrayList<>();

        for (CoonsPatch coonsPatch : patchArray) {
            if (coonsPatch.getPath().intersects(tileRectangle)) {
                applicablePatches.add(coonsPatch);
            }
        }

        for (CoonsPatch p : applicablePatches) {
            GeneralPath pathB = p.getPath();

            //loop through all points and fill those inside
            for (int i = 0; i < newHeight; i++) {
                for (int ii = 0; ii < newWidth; ii++) {
                    int xp = ii + x , yp = i + y;
                    // Tests the integer corner of each device pixel; where patches overlap, the
                    // later one in patchArray overwrites the earlier.
                    if (pathB.contains(xp, yp)) {
                        Color col = p.getColor(new java.awt.Point(xp, yp), fastPath);

                        // A null colour leaves whatever the pixel already held.
                        if (col != null) {
                            int index = i * newWidth + ii;
                            pixels[index] = (255<<24) | col.getRGB();
                        }
                    }
                }
            }
        }

        // The raster starts at 0,0, not at the tile's x, y.
        return raster;
    }

    private Color colorFor(final float[] components) {
        final Color finalColor;
        //map each component through its Decode range
        if (decode != null) {
            for (int j = 0; j < componentCount; j++) {
                components[j] = decode[4 + 2 * j] + components[j] * (decode[5 + 2 * j] - decode[4 + 2 * j]);
            }
        }
        // Without functions, the decoded values are colour-space components; with functions, they
        // are the function input and the outputs go to the colour space.
        if (functions == null) {
            colorSpace.setColor(components, componentCount);
            finalColor = new Color(colorSpace.getColor().getRGB());
        } else {
            float[] out = FunctionEvaluator.evaluate(functions, components);
            colorSpace.setColor(out, out.length);
            finalColor = colorSpace.getColor();
        }
        return finalColor;
    }

    /**
     * For the stream constructor this list holds patches after the shading matrix but before the
     * device transform; for the other it is the caller's own list.
     */
    public ArrayList<CoonsPatch> getPatches() {
        return patches;
    }
}
