package org.jpedal.render;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;

import org.jpedal.fonts.PdfFont;
import org.jpedal.io.i;
import org.jpedal.objects.GraphicsState;

/**
 * The display renderer: records a page's drawing and paints it onto a Graphics2D; images are
 * kept in the image store i_2.
 */
public class a implements Renderer {

    public i i_2;

    protected Graphics2D g2;

    protected rendering mode = rendering.SCREEN;

    protected boolean optimised;

    public a() {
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

    @Override
    public void paint(Rectangle[] highlights, AffineTransform viewTransform, Rectangle userAnnot) {
    }

    @Override
    public void drawShape(Shape shape, GraphicsState gs, int cmd) {
    }

    @Override
    public void drawImage(int pageRotation, BufferedImage image, GraphicsState gs, boolean alreadyCached, String name, int optionsApplied, int previousUse) {
    }

    @Override
    public void drawEmbeddedText(float[][] Trm, int fontSize, Object embeddedGlyph, Area glyph, int type, GraphicsState gs, double[] at, String text, PdfFont font, int alpha) {
    }

    @Override
    public void setGraphicsState(int type, float alpha, int blendMode) {
    }

    @Override
    public void setGraphicsState(GraphicsState gs, Shape clip, boolean restore) {
    }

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
