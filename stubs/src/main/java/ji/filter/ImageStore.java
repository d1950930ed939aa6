// Stands in for the document-viewer host's API.
package ji.filter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;

import ji.io.ImageData;
import ji.logging.jiLogger;
import ji.util.ColorType;

/**
 * The host's image store, which is also its image decoder for filters: it decodes and encodes
 * images through javax.imageio, applies masks and decode arrays, and draws images.
 * <p>
 * Decode arrays are applied by applyDecode, applySoftMask and applyImageMask; the decoders apply
 * only what they must to give RGB (the decode array of a CMYK JPEG) and the sense of CCITT data.
 */
public class ImageStore implements FilterDelegate {
    private final jiLogger logger;
    private final Set<BufferedImage> images = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private volatile boolean suspended;

    public ImageStore(jiLogger logger) {
        this.logger = logger;
    }

    /**
     * Four-component data (CMYK JPEG) goes through the context's decode array and is shown as RGB.
     */
    @Override
    public BufferedImage decodeStreamData(byte[] data, int id, String fileType, Dimension size, DecodeContext context) throws IOException {
        if (suspended) {
            return null;
        }
        DecodeSource source = context == null ? null : context.getDecodeSource();
        return keep(read(data, source == null ? null : source.getDecodeArray()), id, fileType, size);
    }

    @Override
    public BufferedImage decodeImageData(byte[] data, int id, String fileType, Dimension size, DecodeContext context) throws IOException {
        if (suspended) {
            return null;
        }
        return keep(read(data, null), id, fileType, size);
    }

    /**
     * Wraps uncompressed samples as a TIFF file; CCITT data (compression 3 or 4) shorter than its
     * samples would be is wrapped as it is, with the inverse flag choosing its sense.
     */
    @Override
    public ImageData encodeTiff(byte[] data, int compression, int width, int height, int bitsPerComponent, int colors,
                                double xResolution, double yResolution, byte[] decodeParms, boolean inverse, int colorSpace, int predictor) throws IOException {
        if ((compression == 3 || compression == 4) && data.length < height * ((width + 7) / 8)) {
            return new ImageData(faxTiff(data, compression, width, height, inverse));
        }
        return new ImageData(write(toImage(data, width, height, bitsPerComponent, colors), "tiff"));
    }

    @Override
    public ImageData encodePng(byte[] data, int width, int height, int bitsPerComponent, byte[] decodeParms, ColorType colorType, int predictor) throws IOException {
        int colors = colorType == ColorType.RGB ? 3 : colorType == ColorType.CMYK ? 4 : 1;
        return new ImageData(write(toImage(data, width, height, bitsPerComponent, colors), "png"));
    }

    /**
     * The mask's gray level becomes the image's alpha; a decode array [1 0] inverts it.
     */
    @Override
    public BufferedImage applySoftMask(BufferedImage image, BufferedImage mask, float[] decode) {
        boolean invert = isInverted(decode);
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < out.getHeight(); y++) {
            for (int x = 0; x < out.getWidth(); x++) {
                int level = maskLevel(mask, x * mask.getWidth() / out.getWidth(), y * mask.getHeight() / out.getHeight());
                int alpha = invert ? 255 - level : level;
                int argb = image.getRGB(x, y);
                out.setRGB(x, y, (((argb >>> 24) * alpha / 255) << 24) | (argb & 0xffffff));
            }
        }
        return out;
    }

    /**
     * Where the mask is 1 (white; 0 with a decode array [1 0]) the image is made transparent.
     */
    @Override
    public BufferedImage applyImageMask(BufferedImage image, BufferedImage mask, float[] decode) {
        boolean invert = isInverted(decode);
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < out.getHeight(); y++) {
            for (int x = 0; x < out.getWidth(); x++) {
                boolean masked = (maskLevel(mask, x * mask.getWidth() / out.getWidth(), y * mask.getHeight() / out.getHeight()) >= 128) != invert;
                out.setRGB(x, y, masked ? 0 : image.getRGB(x, y));
            }
        }
        return out;
    }

    /**
     * Pixels whose every component lies in its range (min and max a component) become transparent.
     */
    @Override
    public BufferedImage applyMaskArray(BufferedImage image, int[] colorRanges) {
        Raster raster = image.getRaster();
        int bands = raster.getNumBands();
        if (colorRanges.length < 2 * bands) {
            logger.log("Colour key mask of " + colorRanges.length + " values for " + bands + " components ignored");
            return image;
        }
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < out.getHeight(); y++) {
            for (int x = 0; x < out.getWidth(); x++) {
                boolean keyed = true;
                for (int b = 0; b < bands && keyed; b++) {
                    int s = raster.getSample(x, y, b);
                    keyed = s >= colorRanges[2 * b] && s <= colorRanges[2 * b + 1];
                }
                out.setRGB(x, y, keyed ? 0 : image.getRGB(x, y));
            }
        }
        return out;
    }

    /**
     * Maps each component through its pair of the decode array (one pair a component).
     */
    @Override
    public BufferedImage applyDecode(BufferedImage image, byte[] decode, float[] decodeArray) {
        Raster raster = image.getRaster();
        int bands = raster.getNumBands();
        ColorModel cm = image.getColorModel();
        if (decodeArray == null || decodeArray.length != 2 * bands || isIdentity(decodeArray)
                || (cm instanceof IndexColorModel && ((IndexColorModel) cm).getMapSize() > 2)) {
            return image;
        }
        WritableRaster target = cm.createCompatibleWritableRaster(image.getWidth(), image.getHeight());
        for (int b = 0; b < bands; b++) {
            int max = (1 << raster.getSampleModel().getSampleSize(b)) - 1;
            float low = decodeArray[2 * b];
            float range = decodeArray[2 * b + 1] - low;
            for (int y = 0; y < raster.getHeight(); y++) {
                for (int x = 0; x < raster.getWidth(); x++) {
                    float v = low + range * raster.getSample(x, y, b) / max;
                    target.setSample(x, y, b, Math.round(Math.max(0f, Math.min(1f, v)) * max));
                }
            }
        }
        return new BufferedImage(cm, target, cm.isAlphaPremultiplied(), null);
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
        images.remove(image);
        image.flush();
    }

    /**
     * Releases every image this store decoded that is still held.
     */
    public void dispose() {
        synchronized (images) {
            for (BufferedImage image : new ArrayList<>(images)) {
                image.flush();
            }
            images.clear();
        }
    }

    private BufferedImage keep(BufferedImage image, int id, String fileType, Dimension size) {
        if (image == null) {
            logger.log("No reader for image " + id + " (" + fileType + ")");
            return null;
        }
        if (size != null && (size.width != image.getWidth() || size.height != image.getHeight())) {
            image = scale(image, size.width, size.height);
        }
        images.add(image);
        return image;
    }

    private static BufferedImage scale(BufferedImage image, int width, int height) {
        ColorModel cm = image.getColorModel();
        BufferedImage out = new BufferedImage(cm, cm.createCompatibleWritableRaster(width, height), cm.isAlphaPremultiplied(), null);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return out;
    }

    /**
     * Reads an image file; one of four components (which the JDK reads only as a raster) is taken
     * as CMYK, each component mapped through its pair of the decode array, and converted to RGB.
     */
    private static BufferedImage read(byte[] data, float[] decode) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                ImageTypeSpecifier type;
                try {
                    type = reader.getRawImageType(0);
                } catch (IIOException e) {
                    type = null;
                }
                if ((type == null || type.getNumBands() == 4) && reader.canReadRaster()) {
                    Raster raster = reader.readRaster(0, null);
                    if (raster.getNumBands() == 4) {
                        return cmykImage(raster, decode);
                    }
                }
                return reader.read(0);
            } finally {
                reader.dispose();
            }
        }
    }

    private static BufferedImage cmykImage(Raster raster, float[] decode) {
        BufferedImage out = new BufferedImage(raster.getWidth(), raster.getHeight(), BufferedImage.TYPE_INT_RGB);
        int[] cmyk = new int[4];
        for (int y = 0; y < raster.getHeight(); y++) {
            for (int x = 0; x < raster.getWidth(); x++) {
                raster.getPixel(raster.getMinX() + x, raster.getMinY() + y, cmyk);
                for (int b = 0; b < 4; b++) {
                    if (decode != null && decode.length >= 2 * b + 2) {
                        cmyk[b] = Math.round(255 * decode[2 * b] + (decode[2 * b + 1] - decode[2 * b]) * cmyk[b]);
                    }
                }
                out.setRGB(x, y, cmykToRgb(cmyk[0], cmyk[1], cmyk[2], cmyk[3]));
            }
        }
        return out;
    }

    /**
     * Builds an image from uncompressed samples: rows start on byte boundaries, one to 16 bits a
     * sample, one (gray), three (RGB) or four (CMYK, shown as RGB) components.
     */
    private static BufferedImage toImage(byte[] data, int width, int height, int bits, int colors) {
        int rowBytes = (width * bits * colors + 7) / 8;
        if (colors == 1 && bits == 1) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
            byte[] target = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
            System.arraycopy(data, 0, target, 0, Math.min(data.length, target.length));
            return image;
        }
        BufferedImage image = new BufferedImage(width, height, colors == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
        WritableRaster raster = image.getRaster();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int at = x * colors;
                if (colors == 1) {
                    raster.setSample(x, y, 0, sample(data, y * rowBytes, at, bits));
                } else if (colors == 3) {
                    image.setRGB(x, y, (sample(data, y * rowBytes, at, bits) << 16)
                            | (sample(data, y * rowBytes, at + 1, bits) << 8) | sample(data, y * rowBytes, at + 2, bits));
                } else {
                    image.setRGB(x, y, cmykToRgb(sample(data, y * rowBytes, at, bits), sample(data, y * rowBytes, at + 1, bits),
                            sample(data, y * rowBytes, at + 2, bits), sample(data, y * rowBytes, at + 3, bits)));
                }
            }
        }
        return image;
    }

    /**
     * The sample at index in the row, scaled to 0..255; missing data reads as 0.
     */
    private static int sample(byte[] data, int rowStart, int index, int bits) {
        long bit = (long) index * bits;
        int at = rowStart + (int) (bit / 8);
        if (at >= data.length) {
            return 0;
        }
        if (bits >= 8) {
            return data[at] & 0xff;
        }
        int max = (1 << bits) - 1;
        return (((data[at] & 0xff) >> (8 - bits - (int) (bit % 8))) & max) * 255 / max;
    }

    private static int cmykToRgb(int c, int m, int y, int k) {
        int r = (255 - c) * (255 - k) / 255;
        int g = (255 - m) * (255 - k) / 255;
        int b = (255 - y) * (255 - k) / 255;
        return (r << 16) | (g << 8) | b;
    }

    private static byte[] write(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, format, out)) {
            throw new IOException("No " + format + " writer");
        }
        return out.toByteArray();
    }

    /**
     * A one-strip TIFF file around CCITT group 3 or 4 data. Inverse means the usual sense of fax
     * data (0 is white); otherwise 0 is black.
     */
    private static byte[] faxTiff(byte[] data, int compression, int width, int height, boolean inverse) {
        int entries = 10;
        int dataOffset = 8 + 2 + entries * 12 + 4;
        ByteBuffer tiff = ByteBuffer.allocate(dataOffset + data.length).order(ByteOrder.LITTLE_ENDIAN);
        tiff.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
        tiff.putShort((short) entries);
        tag(tiff, 256, 4, width);
        tag(tiff, 257, 4, height);
        tag(tiff, 258, 3, 1);
        tag(tiff, 259, 3, compression);
        tag(tiff, 262, 3, inverse ? 0 : 1);
        tag(tiff, 273, 4, dataOffset);
        tag(tiff, 277, 3, 1);
        tag(tiff, 278, 4, height);
        tag(tiff, 279, 4, data.length);
        tag(tiff, compression == 3 ? 292 : 293, 4, 0);
        tiff.putInt(0);
        tiff.put(data);
        return tiff.array();
    }

    private static void tag(ByteBuffer tiff, int tag, int type, int value) {
        tiff.putShort((short) tag).putShort((short) type).putInt(1);
        if (type == 3) {
            tiff.putShort((short) value).putShort((short) 0);
        } else {
            tiff.putInt(value);
        }
    }

    private static boolean isInverted(float[] decode) {
        return decode != null && decode.length >= 2 && decode[0] > decode[1];
    }

    private static boolean isIdentity(float[] decode) {
        for (int i = 0; i < decode.length; i += 2) {
            if (decode[i] != 0f || decode[i + 1] != 1f) {
                return false;
            }
        }
        return true;
    }

    /**
     * The mask's level at (x, y), 0 (black) to 255 (white).
     */
    private static int maskLevel(BufferedImage mask, int x, int y) {
        if (mask.getColorModel() instanceof IndexColorModel) {
            return (mask.getRGB(x, y) >> 8) & 0xff;
        }
        Raster raster = mask.getRaster();
        int max = (1 << raster.getSampleModel().getSampleSize(0)) - 1;
        return raster.getSample(x, y, 0) * 255 / max;
    }
}
