/*
 * Records a page's drawing as a list of commands. Each command is a shape, an image or a glyph
 * outline, kept with its paint, stroke, clip and alpha from the graphics state at the time it was
 * drawn. paint later replays the commands in order onto the Graphics2D given to setG2. It restores
 * the base clip and composite before each command and again at the end. Images are either kept in
 * the command or loaded back from imageStore by name. The hidden flag, which clear resets,
 * suppresses recording while optional content is off.
 */
package org.jpedal.render;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.jpedal.external.ImageHandler;
import org.jpedal.fonts.PdfFont;
import org.jpedal.io.ObjectStore;
import org.jpedal.objects.GraphicsState;

/**
 * The display renderer: records a page's drawing in page space and paints it onto a Graphics2D;
 * images are kept in the image store (in memory when there is none).
 */
public class PageRenderer implements Renderer {

    /**
     * With no store set, images stay inside their commands.
     */
    public ObjectStore imageStore;

    protected Graphics2D g2;

    protected rendering mode = rendering.SCREEN;

    protected boolean optimised;

    /**
     * Kept in drawing order, which is also the order paint replays them in.
     */
    private final List<Command> commands = new ArrayList<>();

    private ImageHandler imageHandler;

    private boolean hidden;

    private int imageCount;

    /** one recorded drawing operation with the state it was drawn in */
    private record Command(Shape shape, Paint paint, BasicStroke stroke, AffineTransform transform,
                           String imageName, BufferedImage image, Area clip, float alpha) {
    }

    public PageRenderer() {
    }

    /** forgets what was recorded, ready for a new page */
    public void clear() {
        commands.clear();
        imageCount = 0;
        hidden = false;
    }

    public void setImageHandler(ImageHandler imageHandler) {
        this.imageHandler = imageHandler;
    }

    /** while hidden (optional content switched off), drawing is not recorded */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public void setMode(rendering mode) {
        this.mode = mode;
    }

    @Override
    public void setOptimisedPainting(boolean optimised) {
        this.optimised = optimised;
    }

    @Override
    public void setG2(Graphics2D g2) {
        this.g2 = g2;
    }

    /**
     * Paints what was recorded onto the Graphics2D set with setG2, whose transform maps page space
     * to the device.
     */
    @Override
    public void paint(Rectangle[] highlights, AffineTransform viewTransform, Rectangle userAnnot) {
        if (g2 == null) {
            return;
        }
        Shape baseClip = g2.getClip();
        Composite baseComposite = g2.getComposite();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (Command command : commands) {
            // Starts every command from the base clip and then intersects its own clip, so clips
            // from earlier commands never add up.
            g2.setClip(baseClip);
            if (command.clip() != null) {
                g2.clip(command.clip());
            }
            // An alpha below 1 blends with SRC_OVER; an alpha of 1 or more uses the Graphics2D's
            // original composite.
            g2.setComposite(command.alpha() < 1 ? AlphaComposite.getInstance(AlphaComposite.SRC_OVER, command.alpha()) : baseComposite);
            if (command.imageName() != null || command.image() != null) {
                paintImage(command);
            } else if (command.stroke() != null) {
                g2.setPaint(command.paint());
                g2.setStroke(command.stroke());
                g2.draw(command.shape());
            } else {
                g2.setPaint(command.paint());
                g2.fill(command.shape());
            }
        }
        g2.setClip(baseClip);
        g2.setComposite(baseComposite);
    }

    private void paintImage(Command command) {
        BufferedImage image = command.image() != null ? command.image() : imageStore.loadStoredImage(command.imageName());
        if (image == null) {
            return;
        }
        AffineTransform imageTransform = new AffineTransform(command.transform());
        // Maps image pixels into the unit square, flipped vertically: pixel (0, 0) goes to unit
        // (0, 1) and pixel (w, h) to unit (1, 0). For a 200 x 100 image, pixel (200, 100) lands at
        // (1, 0).
        imageTransform.concatenate(new AffineTransform(1.0 / image.getWidth(), 0, 0, -1.0 / image.getHeight(), 0, 1));
        // An image handler that draws the image ends the work here, unless it asks for the engine
        // to draw as well.
        if (imageHandler != null && imageHandler.drawImage(image, 0, imageTransform, "", g2, false, imageStore, false) && !imageHandler.keepsEngineDrawing()) {
            return;
        }
        AffineTransform device = new AffineTransform(g2.getTransform());
        device.concatenate(imageTransform);
        // A determinant above 4 means one image pixel covers more than 4 device pixels, for
        // example a scale of 2.5 on each axis gives 6.25. Such enlarged images use nearest
        // neighbour instead of bilinear smoothing.
        boolean enlarged = Math.abs(device.getDeterminant()) > 4;
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, enlarged ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(image, imageTransform, null);
    }

    @Override
    public void drawShape(Shape shape, GraphicsState gs, int cmd) {
        if (hidden) {
            return;
        }
        if (cmd == 'S') {
            float[][] m = gs.CTM;
            // Takes the square root of the CTM's absolute determinant as its average scale: a
            // uniform scale of 2 gives 2. The 0.1 floor keeps a zero line width visible.
            float scale = (float) Math.sqrt(Math.abs(m[0][0] * m[1][1] - m[0][1] * m[1][0]));
            float width = Math.max(gs.lineWidth * scale, 0.1f);
            float[] dash = null;
            if (gs.dashArray != null) {
                dash = new float[gs.dashArray.length];
                boolean allZero = true;
                for (int n = 0; n < dash.length; n++) {
                    dash[n] = gs.dashArray[n] * scale;
                    allZero &= dash[n] <= 0;
                }
                // A dash array that is all zeros becomes solid, since BasicStroke rejects one.
                // Miter limits below 1 are raised to 1 for the same reason.
                if (allZero) {
                    dash = null;
                }
            }
            BasicStroke stroke = new BasicStroke(width, gs.lineCap, gs.lineJoin, Math.max(1, gs.miterLimit), dash, gs.dashPhase * scale);
            add(new Command(shape, gs.strokeColor, stroke, null, null, null, gs.getClippingShape(), gs.getAlpha(1)));
        } else {
            add(new Command(shape, gs.fillColor, null, null, null, null, gs.getClippingShape(), gs.getAlpha(2)));
        }
    }

    private void add(Command command) {
        commands.add(command);
    }

    /**
     * Records an image drawn into the unit square that gs.CTM maps onto the page, its top row at
     * unit y 1; the image goes to the image store.
     */
    @Override
    public void drawImage(int pageRotation, BufferedImage image, GraphicsState gs, boolean alreadyCached, String name, int optionsApplied, int previousUse) {
        if (hidden || image == null) {
            return;
        }
        float[][] m = gs.CTM;
        // AffineTransform takes the scale and shear terms before the translation, so the CTM's
        // rows are passed row by row.
        AffineTransform transform = new AffineTransform(m[0][0], m[0][1], m[1][0], m[1][1], m[2][0], m[2][1]);
        String uid = null;
        BufferedImage kept = image;
        if (imageStore != null) {
            // Adds a running count to the name, so repeated names stay distinct, for example Im1_0
            // and Im1_1.
            uid = (name == null ? "image" : name) + "_" + (imageCount++);
            if (!imageStore.saveStoredImage(uid, image, false, false, false, null)) {
                kept = null;
            } else {
                uid = null;
            }
        }
        add(new Command(null, null, null, transform, uid, kept, gs.getClippingShape(), gs.getAlpha(2)));
    }

    /**
     * Records a glyph outline (text space of a size 1 font, y down) placed by the text rendering
     * matrix, filled with the fill colour.
     */
    @Override
    public void drawEmbeddedText(float[][] Trm, int fontSize, Object embeddedGlyph, Area glyph, int type, GraphicsState gs, double[] at, String text, PdfFont font, int alpha) {
        if (hidden || glyph == null) {
            return;
        }
        // A given matrix keeps its own terms, with its translation offset by Trm's origin.
        // Otherwise Trm is used with its y axis negated, because the outline is y-down.
        AffineTransform transform = at != null
                ? new AffineTransform(at[0], at[1], at[2], at[3], at[4] + Trm[2][0], at[5] + Trm[2][1])
                : new AffineTransform(Trm[0][0], Trm[0][1], -Trm[1][0], -Trm[1][1], Trm[2][0], Trm[2][1]);
        // The outline is transformed once, when it is recorded, so paint only fills it.
        add(new Command(transform.createTransformedShape(glyph), gs.fillColor, null, null, null, null, gs.getClippingShape(), gs.getAlpha(2)));
    }

    /** each recorded command carries its own alpha, so nothing is kept here */
    @Override
    public void setGraphicsState(int type, float alpha, int blendMode) {
    }

    /** each recorded command carries its own transform and clip, so nothing is kept here */
    @Override
    public void setGraphicsState(GraphicsState gs, Shape clip, boolean restore) {
    }

    /** the clip travels with each command through the graphics state */
    @Override
    public void updateClip(GraphicsState gs, Area clip, boolean replace) {
    }

    @Override
    public boolean needsMask(float[][] ctm) {
        return false;
    }

    @Override
    public boolean hasOption(int option) {
        return false;
    }
}
