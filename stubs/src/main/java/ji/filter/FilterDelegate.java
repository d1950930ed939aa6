// Stands in for the document-viewer host's API.
package ji.filter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.IOException;

import ji.io.ImageData;
import ji.util.ColorType;

/**
 * The host's image services that a filter may use instead of its own.
 */
public interface FilterDelegate {

    /** Decodes an image file (JPEG, ...) as it came in the document. */
    BufferedImage decodeStreamData(byte[] data, int id, String fileType, Dimension size, DecodeContext context) throws IOException;

    /** Decodes an image file (TIFF, PNG) made by encodeTiff or encodePng. */
    BufferedImage decodeImageData(byte[] data, int id, String fileType, Dimension size, DecodeContext context) throws IOException;

    ImageData encodeTiff(byte[] data, int compression, int width, int height, int bitsPerComponent, int colors,
                         double xResolution, double yResolution, byte[] decodeParms, boolean inverse, int colorSpace, int predictor) throws IOException;

    ImageData encodePng(byte[] data, int width, int height, int bitsPerComponent, byte[] decodeParms, ColorType colorType, int predictor) throws IOException;

    BufferedImage applySoftMask(BufferedImage image, BufferedImage mask, float[] decode);

    BufferedImage applyImageMask(BufferedImage image, BufferedImage mask, float[] decode);

    BufferedImage applyMaskArray(BufferedImage image, int[] colorRanges);

    BufferedImage applyDecode(BufferedImage image, byte[] decode, float[] decodeArray);

    ImageDrawer getImageDrawer();

    void suspend();

    void resume();

    void log(String message, Throwable t);

    /**
     * Draws part of an image.
     */
    interface ImageDrawer {
        boolean drawImage(Graphics2D g2, BufferedImage image, int dx1, int dy1, int dx2, int dy2,
                          int sx1, int sy1, int sx2, int sy2, ImageObserver observer);
    }
}
