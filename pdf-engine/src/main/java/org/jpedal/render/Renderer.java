/*
 * Contract between the content-stream decoder and whatever paints the page. The decoder sets the
 * mode and the target Graphics2D, then sends state changes (alpha, blend mode, transform, clip)
 * ahead of the shapes, images and glyphs they apply to, so the order of calls matters. paint later
 * puts onto the Graphics2D given to setG2 what those calls recorded, so setG2 has to be called
 * before paint. The two setGraphicsState overloads differ in kind: one carries only alpha and
 * blend for stroke or fill, the other the state's transform and clip.
 */
package org.jpedal.render;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;

import org.jpedal.fonts.PdfFont;
import org.jpedal.objects.GraphicsState;

/**
 * Receives what a content stream draws and paints it onto a Graphics2D.
 */
public interface Renderer {

    enum rendering { SCREEN, SMASK }

    void setMode(rendering mode);

    void setOptimisedPainting(boolean optimised);

    void setG2(Graphics2D g2);

    /** paints what was recorded onto the Graphics2D set with setG2 */
    void paint(Rectangle[] highlights, AffineTransform viewTransform, Rectangle userAnnot);

    /** fills (cmd 'F') or strokes (cmd 'S') a shape given in page space */
    void drawShape(Shape shape, GraphicsState gs, int cmd);

    void drawImage(int pageRotation, BufferedImage image, GraphicsState gs, boolean alreadyCached, String name, int optionsApplied, int previousUse);

    void drawEmbeddedText(float[][] Trm, int fontSize, Object embeddedGlyph, Area glyph, int type, GraphicsState gs, double[] at, String text, PdfFont font, int alpha);

    /** sets the stroke (1) or fill (2) alpha and blend mode of what follows */
    void setGraphicsState(int type, float alpha, int blendMode);

    /** records the state's transform and clip for what follows */
    void setGraphicsState(GraphicsState gs, Shape clip, boolean restore);

    void updateClip(GraphicsState gs, Area clip, boolean replace);

    boolean needsMask(float[][] ctm);

    boolean hasOption(int option);
}
