/*
 * Draws a substitute for an annotation's appearance through the renderer, using a fresh
 * GraphicsState for colour and alpha. A rectangle is required; a parameter-constant test then
 * chooses between filling translucent quadrilaterals and drawing a small filled and outlined box.
 */
package org.jpedal.objects.acroforms.creation;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.render.Renderer;

/**
 * Draws an annotation that has no appearance stream: a Highlight as translucent quads in its
 * colour, a Text note as a small note icon.
 */
public class AnnotationDrawer {

    public static void drawAnnotation(PdfDictionary annot, Renderer renderer, int pageRotation, int rotation) {
        float[] rect = annot.getFloatArray(573911876);
        // Without a rectangle of at least four numbers, nothing is drawn.
        if (rect == null || rect.length < 4) {
            return;
        }
        float[] c = annot.getFloatArray(PdfDictionary.getKey("C"));
        GraphicsState gs = new GraphicsState();
        if (annot.getParameterConstant(1147962727) == 1919840408) {
            // /C is used only when it has exactly three components, read as RGB from 0 to 1;
            // otherwise a default colour is used.
            gs.fillColor = c != null && c.length == 3 ? new Color(c[0], c[1], c[2]) : Color.YELLOW;
            // Alpha type 2 is the fill alpha, so the content beneath shows through the filled
            // area.
            gs.setAlpha(2, 0.4f);
            float[] quads = annot.getFloatArray(PdfDictionary.getKey("QuadPoints"));
            GeneralPath area = new GeneralPath();
            if (quads != null && quads.length >= 8) {
                // Each quad is eight numbers. Its points are visited in the order 1, 2, 4, 3, so
                // the outline runs round the quad instead of crossing itself. Fewer than eight
                // leftover numbers are ignored.
                for (int q = 0; q + 7 < quads.length; q += 8) {
                    area.moveTo(quads[q], quads[q + 1]);
                    area.lineTo(quads[q + 2], quads[q + 3]);
                    area.lineTo(quads[q + 6], quads[q + 7]);
                    area.lineTo(quads[q + 4], quads[q + 5]);
                    area.closePath();
                }
            } else {
                // Without usable quad points, the whole rectangle is filled.
                area.append(box(rect), false);
            }
            renderer.drawShape(area, gs, 'F');
        } else {
            gs.fillColor = c != null && c.length == 3 ? new Color(c[0], c[1], c[2]) : new Color(255, 230, 100);
            // An 18 by 20 box hangs from the rectangle's top-left corner, whatever the rectangle's
            // size.
            Rectangle2D.Float icon = new Rectangle2D.Float(Math.min(rect[0], rect[2]), Math.max(rect[1], rect[3]) - 20, 18, 20);
            renderer.drawShape(icon, gs, 'F');
            gs.strokeColor = Color.DARK_GRAY;
            // The box is outlined with the same state after filling, so the border sits on top of
            // the fill.
            renderer.drawShape(icon, gs, 'S');
        }
    }

    private static Rectangle2D.Float box(float[] rect) {
        return new Rectangle2D.Float(Math.min(rect[0], rect[2]), Math.min(rect[1], rect[3]),
                Math.abs(rect[2] - rect[0]), Math.abs(rect[3] - rect[1]));
    }
}
