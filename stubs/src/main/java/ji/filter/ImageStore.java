// Stands in for the document-viewer host's API.
package ji.filter;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;

import ji.io.ImageData;
import ji.logging.jiLogger;
import ji.util.ColorType;

/**
 * The host's image store, which is also its image decoder for filters.
 */
public class ImageStore implements FilterDelegate {
    private final jiLogger logger;
    private volatile boolean suspended;

    public ImageStore(jiLogger logger) {
        this.logger = logger;
    }

    @Override
    public BufferedImage decodeStreamData(byte[] data, int id, String fileType, Dimension size, DecodeContext context) throws IOException {
        return null;
    }

    @Override
    public BufferedImage decodeImageData(byte[] data, int id, String fileType, Dimension size, DecodeContext context) throws IOException {
        return null;
    }

    @Override
    public ImageData encodeTiff(byte[] data, int compression, int width, int height, int bitsPerComponent, int colors,
                                double xResolution, double yResolution, byte[] decodeParms, boolean inverse, int colorSpace, int predictor) throws IOException {
        return null;
    }

    @Override
    public ImageData encodePng(byte[] data, int width, int height, int bitsPerComponent, byte[] decodeParms, ColorType colorType, int predictor) throws IOException {
        return null;
    }

    @Override
    public BufferedImage applySoftMask(BufferedImage image, BufferedImage mask, float[] decode) {
        return image;
    }

    @Override
    public BufferedImage applyImageMask(BufferedImage image, BufferedImage mask, float[] decode) {
        return image;
    }

    @Override
    public BufferedImage applyMaskArray(BufferedImage image, int[] colorRanges) {
        return image;
    }

    @Override
    public BufferedImage applyDecode(BufferedImage image, byte[] decode, float[] decodeArray) {
        return image;
    }

    @Override
    public ImageDrawer getImageDrawer() {
        return (g2, image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer) ->
                !suspended && g2.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
    }

    @Override
    public void suspend() {
        suspended = true;
    }

    @Override
    public void resume() {
        suspended = false;
    }

    @Override
    public void log(String message, Throwable t) {
        logger.log(message, t);
    }

    public void releaseImage(BufferedImage image) {
        image.flush();
    }

    public void dispose() {
    }
}
