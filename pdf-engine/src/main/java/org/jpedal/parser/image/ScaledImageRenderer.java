/*
 * Renders an XObject's content stream offscreen for mask work. The stream is read and decoded by a
 * PdfStreamDecoder into a MaskRenderer in SMASK mode, and drawn into a new ARGB image covering the
 * given bounds enlarged by scaling. Resources are loaded and the Graphics2D is attached to the
 * renderer before the stream is decoded. The decoder is disposed of and the private ObjectStore
 * flushed before the image is returned.
 */
package org.jpedal.parser.image;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.jpedal.exception.PdfException;
import org.jpedal.io.ObjectStore;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.parser.PdfStreamDecoder;
import org.jpedal.parser.RenderState;
import org.jpedal.render.MaskRenderer;
import org.jpedal.render.Renderer;
import org.jpedal.utils.LogWriter;

public class ScaledImageRenderer {

    /**
     * Render the XObject's content stream for the given area into an ARGB
     * image enlarged by scaling. Returns null if the image cannot be created.
     */
    public static BufferedImage renderScaledImage(PdfDictionary XObject, int o_x1, int o_x2, int o_y1, int o_y2, PdfObjectReader objectStoreRef, RenderState renderState, int previousMode, float alphaDiff, boolean hasMask, float scaling) {

        byte[] bytes = objectStoreRef.readStream(XObject, true, true, false, false, false, XObject.getCacheName(objectStoreRef.getObjectReader()));

        ObjectStore imageStore = new ObjectStore();

        Renderer current = new MaskRenderer(0, false, 20, imageStore);
        current.setMode(Renderer.rendering.SMASK);
        PdfStreamDecoder decode_pdf = new PdfStreamDecoder(objectStoreRef, true, null);

        decode_pdf.setParameters(renderState.isReversed(), renderState.isFullPage(), renderState.getFieldFlags(), renderState.getAnnotFlags(), false, renderState.isEmbedded());
        decode_pdf.setObjectValue(-8, imageStore);

        current.setOptimisedPainting(true);
        decode_pdf.setRenderer(current);

        decode_pdf.setAlphaDiff(alphaDiff);
        decode_pdf.setPreviousMode(previousMode);

        try {
            PdfDictionary resources = XObject.getDictionary(2004251818);
            if (resources != null)
                decode_pdf.readDictionary(resources, false);
        } catch (PdfException ex) {
            if (LogWriter.isLogging())
                LogWriter.writeLog("Exception: " + ex.getMessage());
        }

        // Reversed bounds become a positive size with the origin at the smaller edge, and a zero
        // size becomes 1 so the image is never empty. For example, o_x1 = 60 and o_x2 = 10 give iw
        // 50 from origin 10, which is 200 pixels at scaling 4.
        int iw = o_x2 - o_x1;
        if (iw < 0) {
            iw = -iw;
            o_x1 = o_x2;
        } else if (iw == 0) {
            iw = 1;
        }

        int ih = o_y2 - o_y1;
        if (ih < 0) {
            ih = -ih;
            o_y1 = o_y2;
        } else if (ih == 0) {
            ih = 1;
        }

        BufferedImage image = null;
        try {
            image = new BufferedImage((int) (iw * scaling), (int) (ih * scaling), BufferedImage.TYPE_INT_ARGB);

            Graphics2D g2 = image.createGraphics();
            g2.scale(scaling, scaling);
            // Scale then translate maps user x to (x - o_x1) * scaling, putting the box's corner
            // at pixel 0.
            g2.translate(-o_x1, -o_y1);

            current.setG2(g2);

            if (hasMask) {
                PdfDictionary group = XObject.getDictionary(1111442775);
                if (group != null) {//allow for transparency groups

                    objectStoreRef.checkResolved(group);
                    String S = group.getName(35);
                    PdfDictionary K = group.getDictionary(2087749783);

                    // Half opacity applies only to groups named Transparency where either boolean
                    // entry is set, or K is missing or holds a different constant.
                    if ((group.getBoolean(25) || group.getBoolean(27) || K == null || K.getParameterConstant(2087749783) != 1498837125) && (S.equals("Transparency")))
                        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                }
            }

        } catch (Error err) {
            // An Error such as OutOfMemoryError on a very large buffer gives a null result, but
            // the stream is still decoded afterwards.
            image = null;
            if (LogWriter.isLogging())
                LogWriter.writeLog("Exception: " + err.getMessage());
        }

        if (bytes != null)
            decode_pdf.decodeStreamIntoObjects(bytes, false);

        decode_pdf.dispose();

        imageStore.flush();
        return image;
    }

}
