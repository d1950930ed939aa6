/*
 * Draws XObjects by rendering their content streams into offscreen images. drawImageXObject
 * renders the XObject, and its SMask when one is given, through ScaledImageRenderer at four times
 * page size. It combines the pair with SMaskCombiner and then hands the renderer a graphics state
 * whose CTM maps the image onto its bounding box. renderImageToBuffer decodes the stream through
 * an ImageBufferRenderer and paints it into a new ARGB image, either as a 4x flipped copy on white
 * or as a half-opaque copy at page size.
 */
package org.jpedal.parser.image;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.jpedal.io.ObjectStore;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.parser.PdfStreamDecoder;
import org.jpedal.parser.RenderState;
import org.jpedal.render.ImageBufferRenderer;
import org.jpedal.render.RenderUtils;
import org.jpedal.render.Renderer;
import org.jpedal.utils.LogWriter;

public class ImageDrawer {

    /**
     * Render the XObject (combined with its SMask, if any) at 4x scale and
     * draw it with the renderer.
     *
     * @param name The name to give the image
     */
    public static void drawImageXObject(PdfDictionary XObject, String name, PdfDictionary SMask, GraphicsState gs, Renderer current, PdfObjectReader objectStoreRef, RenderState renderState, int previousMode, float alphaDiff, boolean hasMask) {

        int width = 1;
        int height = 1;
        // The XObject must carry this four-entry float array: entries 0 and 2 are used as the x
        // bounds and 1 and 3 as the y bounds, in either order.
        float[] surround = XObject.getFloatArray(303185736);
        int o_x1 = (int) surround[0], o_x2 = (int) surround[2];
        int o_y1 = (int) surround[1], o_y2 = (int) surround[3];

        BufferedImage image;
        if (SMask != null) {
            int scaling = 4;
            image = ScaledImageRenderer.renderScaledImage(XObject, o_x1, o_x2, o_y1, o_y2, objectStoreRef, renderState, previousMode, alphaDiff, false, scaling);
            // Both images are rendered for the same area at the same scaling, so they line up
            // pixel for pixel when combined.
            BufferedImage smask_image = ScaledImageRenderer.renderScaledImage(SMask, o_x1, o_x2, o_y1, o_y2, objectStoreRef, renderState, previousMode, alphaDiff, false, scaling);
            image = SMaskCombiner.combine(image, smask_image, true);
            if (smask_image != null)
                smask_image.flush();
            if (image == null)
                return;
            // Dividing by the scaling gives the size in page units; for example, a bounding box 50
            // wide renders 200 pixels wide and gives width 50.
            width = image.getWidth() / scaling;
            height = image.getHeight() / scaling;
        } else {
            int scaling = 4;
            image = ScaledImageRenderer.renderScaledImage(XObject, o_x1, o_x2, o_y1, o_y2, objectStoreRef, renderState, previousMode, alphaDiff, hasMask, scaling);
            if (image == null)
                return;
            width = image.getWidth() / scaling;
            height = image.getHeight() / scaling;
        }

        // Without an SMask and with alpha 2 below 1, the alphas are copied to a fresh state and
        // the renderer is switched to the maximum alphas with a fixed blend constant; trans makes
        // the end of the method restore gs's own blend mode.
        boolean trans = false;
        GraphicsState gs2;
        //work out if we need an alternative state
        if (SMask == null && gs.getAlpha(2) < 1) {
            trans = true;
            gs2 = new GraphicsState();

            gs2.setAlpha(2, gs.getAlpha(2));
            gs2.setAlpha(1, gs.getAlpha(1));
            current.setGraphicsState(1, gs.getMaxAlpha(1), 1111314299);
            current.setGraphicsState(2, gs.getMaxAlpha(2), 1111314299);
        } else {
            // previousMode 1 starts from a copy of gs; any other mode starts from a default state.
            if (previousMode == 1)
                gs2 = new GraphicsState(gs);
            else
                gs2 = new GraphicsState();
        }

        //scale image to its size on the page
        gs2.CTM = new float[][]{{width, 0, 1}, {0, height, 1}, {0, 0, 0}};

        if (renderState.isLocked()) {
            gs2.x = renderState.getOffsetX();
            gs2.y = renderState.getOffsetY();
        }
        // otherwise use the corner of the bounding box
        else {
            // With reversed bounds the image extends back from o_x1: o_x1 = 60, o_x2 = 10 and
            // width 50 give x = 10.
            if (o_x1 < o_x2) {
                gs2.x = o_x1;
            } else
                gs2.x = o_x1 - width;

            if (o_y1 < o_y2) {
                gs2.y = o_y1;
            } else
                gs2.y = o_y1 - height;
        }

        // The current CTM's translation is added so the image follows the page transform; it is
        // then written into gs2's CTM, which the renderer reads when drawing.
        gs2.x += gs.CTM[2][0];
        gs2.y += gs.CTM[2][1];

        gs2.CTM[2][0] = gs2.x;
        gs2.CTM[2][1] = gs2.y;

        if (RenderUtils.needsFlippedCopy(current)) {
            current.drawImage(renderState.getPageRotation(), image, gs2, false, name, 1, -3);

            // The second draw flips vertically and moves the origin up by the height, so the
            // flipped copy covers the same area: y = 100 and height 50 give origin 150 with scale
            // -50.
            gs2.CTM[1][1] = -gs2.CTM[1][1];
            gs2.CTM[2][1] -= gs2.CTM[1][1];

            current.drawImage(renderState.getPageRotation(), image, gs2, false, name, 0, -2);

        } else {
            current.drawImage(renderState.getPageRotation(), image, gs2, false, name, 1, -1);
        }

        if (trans) {
            current.setGraphicsState(1, gs.getMaxAlpha(1), gs.getBlendMode());
            current.setGraphicsState(2, gs.getMaxAlpha(2), gs.getBlendMode());
        }

    }

    /**
     * Render the XObject's content stream into a BufferedImage and return it.
     * <p/>
     * When drawToBuffer is set the image is drawn at 4x scale, flipped, onto a
     * white background.
     */
    public static BufferedImage renderImageToBuffer(PdfDictionary XObject, int x, int height, int width, int new_height, boolean drawToBuffer, PdfObjectReader objectStoreRef, RenderState renderState, int previousMode, float alphaDiff) {

        byte[] bytes = objectStoreRef.readStream(XObject, true, true, false, false, false, XObject.getCacheName(objectStoreRef.getObjectReader()));

        ObjectStore imageStore = new ObjectStore();

        Renderer current = new ImageBufferRenderer(0, false, 20, imageStore);

        current.setOptimisedPainting(true);

        PdfStreamDecoder decode_pdf = new PdfStreamDecoder(objectStoreRef, true, null);

        if (drawToBuffer) {
            decode_pdf.setParameters(true, true, 3, 65, false, renderState.isEmbedded());
        } else
            decode_pdf.setParameters(renderState.isReversed(), renderState.isFullPage(), renderState.getFieldFlags(), renderState.getAnnotFlags(), false, renderState.isEmbedded());

        decode_pdf.setObjectValue(-8, imageStore);

        decode_pdf.setPreviousMode(previousMode);
        decode_pdf.setAlphaDiff(alphaDiff);

        decode_pdf.setRenderer(current);

        try {
            PdfDictionary resources = XObject.getDictionary(2004251818);
            if (resources != null)
                decode_pdf.readDictionary(resources, false);
        } catch (Exception e) {
            if (LogWriter.isLogging())
                LogWriter.writeLog("Exception: " + e.getMessage());
        }
        if (bytes != null)
            decode_pdf.decodeStreamIntoObjects(bytes, false);

        // Only a band of the content is drawn. When height exceeds new_height the band is height -
        // new_height rows from y = new_height, otherwise new_height rows from y = height; height
        // 100 and new_height 30 give section 70 and y 30.
        float y = height;
        int section = new_height;
        if (height > new_height) {
            section = height - new_height;
            y = new_height;
        }

        BufferedImage image = null;

        if (drawToBuffer)
            image = new BufferedImage(4 * width, 4 * section, BufferedImage.TYPE_INT_ARGB);
        else
            image = new BufferedImage(width, section, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2 = image.createGraphics();

        int m11 = 4;

        if (drawToBuffer) {
            g2.setColor(Color.WHITE);
            g2.fillRect(0, 0, 4 * width, 4 * section);
            // Translate, flip and scale are applied in this order, so user y = 0 lands on the
            // bottom row and y = section on the top, at four pixels per unit.
            g2.translate(0, 4 * section);
            g2.scale(1, -1);
            g2.scale(m11, m11);

        } else if (!renderState.isLocked()) {
            g2.translate(-x, -y);
        }

        if (!drawToBuffer)
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));

        current.setG2(g2);
        current.paint(null, null, null);

        // The store is flushed only after paint, once the renderer built on it has finished
        // drawing.
        imageStore.flush();

        return image;

    }

}
