/*
 * Turns an image dictionary into a BufferedImage and hands it to the renderer. processImage first
 * offers the image to a pluggable ImageHandler; if the handler decodes it, applyHandlerHooks lets
 * the handler's mask and decode hooks act on it, and otherwise decode reads the stream, unwraps
 * CCITT data and picks a path by filter, stencil flag, bit depth and colour space. Either path
 * ends in applyMasks for soft, colour-key or stencil masks. The static drawn counter is shared by
 * every call on every thread, and a RuntimeException anywhere drops that one image instead of
 * stopping the page.
 */
package org.jpedal.parser.image;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.jpedal.color.ColorSpace;
import org.jpedal.external.ImageHandler;
import org.jpedal.external.DecodeHandler;
import org.jpedal.external.ErrorTracker;
import org.jpedal.external.MaskHandler;
import org.jpedal.images.ImageDownsampling;
import org.jpedal.io.ImageConverter;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.parser.ContentStreamDecoder;
import org.jpedal.parser.image.data.ImageData;
import org.jpedal.utils.LogWriter;

/**
 * Decodes an image XObject or inline image and draws it.
 */
public class ImageDecoder {

    /**
     * Keys passed straight to PdfDictionary's get, getInt, getFloatArray and getDictionary, so
     * they must equal the keys the dictionary stores these entries under.
     */
    private static final int WIDTH = 959726687, HEIGHT = 959926393, BPC = -1344207655, COLORSPACE = 2087749783,
            DECODE = 859785322, IMAGEMASK = 1516403337, MASK = 489767739, SMASK = 489767774, FILTER = 1011108731,
            DECODEPARMS = 1888135062;

    /**
     * Compared with ColorSpace.getID() to choose a decode path.
     */
    private static final int DEVICEGRAY = 1568372915, DEVICERGB = 1785221209, SEPARATION = -2073385820;

    /** keeps the names of the images drawn unique in the image store */
    private static final AtomicInteger drawn = new AtomicInteger();

    /**
     * Decodes the image (through the image handler when it takes it) and draws it into the unit
     * square that the current CTM maps onto the page.
     */
    public static void processImage(ContentStreamDecoder owner, PdfDictionary image, String name, boolean inline) {
        ImageHandler handler = owner.getRenderState().getImageHandler();
        // Checked before any decoding, so once the tracker says stop, every later image on the
        // page is skipped cheaply.
        if (handler instanceof ErrorTracker tracker && tracker.shouldStop(owner.getPageNumber(), 0)) {
            LogWriter.writeLog("Image " + name + " skipped: decoding stopped");
            return;
        }
        GraphicsState gs = new GraphicsState(owner.getGraphicsState());
        BufferedImage img = null;
        try {
            // The handler has first claim; when it declines or returns null the engine's own
            // decode runs.
            if (handler != null && handler.takesImage(image)) {
                img = handler.decodeImage(gs, image);
                if (img != null) {
                    img = applyHandlerHooks(owner, handler, image, img, gs);
                }
            }
            if (img == null) {
                img = decode(owner, image, gs);
            }
        } catch (RuntimeException e) {
            LogWriter.writeLog("Image " + name + " could not be decoded: " + e);
            img = null;
        }
        if (img != null) {
            // For page 3, name "Im1" and the fifth image drawn so far, the store name is
            // "image3_Im1_5"; the counter is global, so names stay distinct across pages and
            // decoders.
            owner.getRenderer().drawImage(owner.getRenderState().getPageRotation(), img, gs, false,
                    "image" + owner.getPageNumber() + "_" + name + "_" + drawn.incrementAndGet(), 1, -1);
        }
    }

    /**
     * Lets the handler apply the image's /SMask and /Mask (MaskHandler) and /Decode (DecodeHandler) to
     * the image it decoded; a mask it does not apply is applied here unless the handler forbids it
     * (engineAppliesMasks()).
     */
    private static BufferedImage applyHandlerHooks(ContentStreamDecoder owner, ImageHandler handler, PdfDictionary image, BufferedImage img, GraphicsState gs) {
        // True when the handler is not a DecodeHandler; a DecodeHandler decides for itself.
        boolean engineMasks = !(handler instanceof DecodeHandler decoder) || decoder.engineAppliesMasks();
        PdfDictionary smask = image.getDictionary(SMASK);
        Object mask = image.get(MASK);
        // /SMask wins when both are present; an image with neither goes straight to the decode
        // step.
        if (smask != null || mask != null) {
            ColorSpace cs = colorSpace(owner, image);
            BufferedImage masked = null;
            if (handler instanceof MaskHandler masks) {
                if (smask != null) {
                    // The soft-mask hook gets the raw decoded stream with its last filter, filter
                    // count, component count and whether the space is indexed, so it can rebuild
                    // the mask itself.
                    masked = masks.applySoftMask(cs, image.getDecodedStream(), lastFilter(image), filterCount(image), cs.getColorComponentCount(),
                            image.getDictionary(DECODEPARMS), false, false, img, image, smask, cs.getIndexedMap() != null);
                } else {
                    // a colour key is read from the image's /Mask, a stencil mask from its own stream
                    PdfDictionary maskObject = mask instanceof PdfDictionary maskDict ? maskDict : image;
                    // The fill colour is the paint for a stencil mask, the image's /Width sizes
                    // the mask, and /Decode is passed as bytes.
                    masked = masks.applyMask(cs, fillColor(gs).getRGB(), false, false, img, 0, maskObject == image ? null : maskObject.getDecodedStream(),
                            maskObject, image.getInt(WIDTH), owner.getObjectReader(), toBytes(image.getFloatArray(DECODE)));
                }
            }
            // A handler that is not a MaskHandler, or that returns null, falls back to the engine;
            // then samples8 is null, so a colour key is tested against the decoded RGB pixels.
            if (masked != null) {
                img = masked;
            } else if (engineMasks) {
                img = applyMasks(owner, image, img, null, gs);
            }
        }
        // /Decode is applied after the masks; a null result from the hook keeps the current image.
        float[] decode = image.getFloatArray(DECODE);
        if (handler instanceof DecodeHandler decoder && decode != null) {
            BufferedImage decoded = decoder.applyDecode(img, image, toBytes(decode), decode);
            if (decoded != null) {
                img = decoded;
            }
        }
        return img;
    }

    /** the image the engine decodes itself, with its masks applied; null when it cannot */
    private static BufferedImage decode(ContentStreamDecoder owner, PdfDictionary image, GraphicsState gs) {
        int w = image.getInt(WIDTH), h = image.getInt(HEIGHT);
        byte[] data = image.getDecodedStream();
        // Without a decoded stream, the raw stream is read through the object reader.
        if (data == null && image.getStream() != null) {
            data = owner.getObjectReader().readStream(image, true, true, false, false, false, image.getCacheName(owner.getObjectReader()));
        }
        // A missing size or missing data yields null, and processImage then draws nothing.
        if (w <= 0 || h <= 0 || data == null) {
            return null;
        }
        String filter = lastFilter(image);
        // Fax data becomes plain 1-bit rows here; clearing the filter sends it down the raw-sample
        // branches below.
        if ("CCITTFaxDecode".equals(filter)) {
            data = faxToBits(data, w, h, image);
            if (data == null) {
                return null;
            }
            filter = null;
        }
        // A stencil mask ignores /ColorSpace and /BitsPerComponent entirely.
        if (image.getBoolean(IMAGEMASK)) {
            return stencil(owner, image, gs, data, w, h);
        }
        ColorSpace cs = colorSpace(owner, image);
        int bpc = image.getInt(BPC);
        // A missing or zero /BitsPerComponent is taken as 8.
        if (bpc <= 0) {
            bpc = 8;
        }
        float[] decode = image.getFloatArray(DECODE);
        byte[] samples8 = null;
        BufferedImage img;
        // JPEG data as the reader leaves it (data that does not start as a JPEG is taken as samples)
        if ("DCTDecode".equals(filter) && data.length > 1 && (data[0] & 255) == 0xFF && (data[1] & 255) == 0xD8) {
            try {
                // Four-component data needs its bands read raw, since ImageIO.read applies its own
                // colour handling.
                img = cs.getColorComponentCount() == 4 ? cmykJpeg(data, cs, decode) : ImageIO.read(new ByteArrayInputStream(data));
            } catch (IOException | RuntimeException e) {
                img = null;
                LogWriter.writeLog("JPEG image not decoded: " + e.getMessage());
            }
            if (img == null) {
                return null;
            }
        } else if ("JPXDecode".equals(filter) || "JBIG2Decode".equals(filter)) {
            LogWriter.writeLog("Image with " + filter + " data not decoded");
            return null;
        } else {
            // At least one component, so a space reporting zero still gives a sample layout.
            int comps = Math.max(1, cs.getColorComponentCount());
            ImageData imageData = new ImageData(data, w, h, bpc, comps);
            boolean indexed = cs.getIndexedMap() != null;
            Object mask = image.get(MASK);
            int scale = downsampleScale(gs, w, h);
            // Only masked-free 1-bit single-channel images are shrunk here; for example, 2400 by
            // 1600 samples drawn 300 by 200 units gives scale 8.
            if (bpc == 1 && comps == 1 && mask == null && scale > 1 && (cs.getID() == DEVICEGRAY || cs.getID() == SEPARATION || indexed)) {
                // The decode inversion is folded into the bits because downsampleBitmap is given
                // no decode array.
                imageData.setObjectData(isInverted(decode) ? invert(data) : data);
                byte[] paletteColours = null;
                if (indexed) {
                    // The first six palette bytes are the RGB colours of index 0 and index 1, the
                    // only values a 1-bit sample can take.
                    paletteColours = java.util.Arrays.copyOf(cs.convertIndexToRGB(cs.getIndexedMap()), 6);
                }
                MaskDownsampler.downsampleBitmap(scale, imageData, false, false, null, paletteColours, cs);
                // With a palette the downsampler yields three components, otherwise gray.
                if (imageData.getCompCount() == 3) {
                    img = rgbImage(imageData.getObjectData(), imageData.getWidth(), imageData.getHeight());
                } else {
                    img = GrayImageBuilder.createGrayscaleImage(8, imageData.getWidth(), imageData.getHeight(), imageData.getObjectData());
                }
            } else if (indexed && decode == null && bpc <= 8) {
                // Palette images without /Decode and at most 8 bits are built straight from the
                // indices and the palette.
                img = ImageConverter.createIndexedImage(bpc, w, h, data, cs.convertIndexToRGB(cs.getIndexedMap()), false, false);
            } else if (cs.getID() == DEVICEGRAY && (decode == null || PixelDecoder.isDefault(decode))) {
                // Gray with the default decode range needs no conversion to RGB.
                img = GrayImageBuilder.createGrayscaleImage(bpc, w, h, data);
            } else {
                // Every other case goes through PixelDecoder to packed RGB bytes, one row of w
                // pixels after another.
                img = rgbImage(PixelDecoder.decode(cs, data, w, h, imageData, bpc, 1, decode), w, h);
            }
            if (mask instanceof Object[]) {
                // A colour key compares raw sample values, so the samples are kept, widened to 8
                // bits, before colour conversion loses them.
                samples8 = ImageConverter.convertTo8Bit(bpc, w * comps, h, data);
            }
        }
        return applyMasks(owner, image, img, samples8, gs);
    }

    /**
     * Applies the image's /SMask (soft mask: its gray levels become alpha), else its /Mask: a
     * colour-key array (ranges of raw sample values, compared with samples8 when given, else
     * with the image's pixels) or a stencil mask stream (where its sample is 1 the image is not
     * painted; 0 with /Decode [1 0]).
     */
    private static BufferedImage applyMasks(ContentStreamDecoder owner, PdfDictionary image, BufferedImage img, byte[] samples8, GraphicsState gs) {
        PdfDictionary smask = image.getDictionary(SMASK);
        if (smask != null) {
            // The soft mask is decoded as an image of its own; if that fails the image is drawn
            // unmasked.
            BufferedImage alpha = decode(owner, smask, gs);
            return alpha == null ? img : SMaskCombiner.combine(img, alpha, true);
        }
        Object mask = image.get(MASK);
        if (mask instanceof Object[]) {
            int[] ranges = image.getIntArray(MASK);
            ColorSpace cs = colorSpace(owner, image);
            int comps = Math.max(1, cs.getColorComponentCount());
            int bpc = Math.max(1, image.getInt(BPC));
            // Scales the key ranges to 8-bit values: 1/257 for 16 bits, 1 from 8 bits up, else 255
            // over the largest sample; 4 bits give 17, so a range [3, 5] becomes [51, 85].
            return colorKey(img, samples8, comps, ranges, bpc == 16 ? 1 / 257f : bpc >= 8 ? 1 : 255f / ((1 << bpc) - 1));
        }
        if (mask instanceof PdfDictionary maskDict) {
            byte[] maskBytes = maskDict.getDecodedStream();
            // A mask without data or size leaves the image unmasked.
            if (maskBytes == null || maskDict.getInt(WIDTH) <= 0 || maskDict.getInt(HEIGHT) <= 0) {
                return img;
            }
            if (maskDict.getInt(BPC) <= 0) {
                // A missing /BitsPerComponent is written into the mask dictionary itself, as 1.
                maskDict.setInt(BPC, 1);
            }
            int w = img.getWidth(), h = img.getHeight();
            // The image's int pixels are unpacked into R, G, B byte triples, the layout
            // ImageDataBuilder is given with 3 components.
            int[] pixels = SMaskCombiner.pixels(img);
            byte[] rgb = new byte[w * h * 3];
            for (int p = 0; p < pixels.length; p++) {
                rgb[3 * p] = (byte) (pixels[p] >> 16);
                rgb[3 * p + 1] = (byte) (pixels[p] >> 8);
                rgb[3 * p + 2] = (byte) pixels[p];
            }
            ImageData imageData = new ImageData(rgb, w, h, 8, 3);
            PdfDictionary newImage = new PdfDictionary();
            ColorSpace rgbSpace = ColorSpace.create("DeviceRGB", owner.getObjectReader());
            // A clone, so whatever processImageBytes does to its input leaves the mask
            // dictionary's stream as it was.
            byte[] rgba = ImageDataBuilder.processImageBytes(maskBytes.clone(), imageData, rgbSpace, maskDict, newImage);
            // When processImageBytes writes a /Width into newImage, that size replaces the
            // image's.
            if (newImage.getInt(WIDTH) > 0) {
                w = newImage.getInt(WIDTH);
                h = newImage.getInt(HEIGHT);
            }
            return ImageDataBuilder.createImage(true, false, gs, false, owner.getRenderer(), rgba, null, w, h, imageData, false, 8, rgbSpace, null, null);
        }
        return img;
    }

    /** pixels whose every component lies within its range become transparent */
    private static BufferedImage colorKey(BufferedImage img, byte[] samples8, int comps, int[] ranges, float scale) {
        int w = img.getWidth(), h = img.getHeight();
        int[] pixels = SMaskCombiner.pixels(img);
        // Each component needs a low and high bound; without raw samples only 1 or 3 components
        // can be read back from RGB pixels.
        if (ranges == null || ranges.length < 2 * comps || (samples8 == null && comps != 1 && comps != 3)) {
            return img;
        }
        for (int p = 0; p < pixels.length; p++) {
            boolean keyed = true;
            for (int c = 0; c < comps && keyed; c++) {
                int v;
                if (samples8 != null) {
                    // Missing trailing samples count as 0.
                    v = p * comps + c < samples8.length ? (samples8[p * comps + c] & 255) : 0;
                } else {
                    // One component reads the blue byte; three read red, green, blue at shifts 16,
                    // 8 and 0 for c = 0, 1, 2.
                    v = (pixels[p] >> (comps == 1 ? 0 : 16 - 8 * c)) & 255;
                }
                // With scale 17 and range [10, 20], sample values 170 to 340 match, so 200 is
                // keyed.
                keyed = v >= Math.round(ranges[2 * c] * scale) && v <= Math.round(ranges[2 * c + 1] * scale);
            }
            if (keyed) {
                // Zero is fully transparent in the ARGB image built next.
                pixels[p] = 0;
            }
        }
        // A new ARGB image, since the source may have no alpha channel.
        BufferedImage keyedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        keyedImage.setRGB(0, 0, w, h, pixels, 0, w);
        return keyedImage;
    }

    /**
     * A four-component JPEG: its samples as stored (YCCK turned back into CMYK), through the
     * decode array and the colour space.
     */
    private static BufferedImage cmykJpeg(byte[] data, ColorSpace cs, float[] decode) throws IOException {
        ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
        Raster raster;
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            reader.setInput(in);
            // readRaster returns the stored bands without colour conversion.
            raster = reader.readRaster(0, null);
        } finally {
            reader.dispose();
        }
        int w = raster.getWidth(), h = raster.getHeight();
        // Anything other than four bands gives null, so decode draws nothing.
        if (raster.getNumBands() != 4) {
            return null;
        }
        int[] values = raster.getPixels(raster.getMinX(), raster.getMinY(), w, h, (int[]) null);
        // Adobe transform 2 marks YCCK data, which must be converted back before the samples mean
        // CMYK.
        boolean ycck = adobeTransform(data) == 2;
        byte[] samples = new byte[values.length];
        for (int p = 0; p < values.length; p += 4) {
            if (ycck) {
                // Y, Cb, Cr are turned into RGB and inverted into C, M, Y; the K band is left as
                // stored; Y 128 with Cb and Cr at 128 gives C, M and Y of 127.
                float y = values[p], cb = values[p + 1] - 128, cr = values[p + 2] - 128;
                values[p] = 255 - clamp(y + 1.402f * cr);
                values[p + 1] = 255 - clamp(y - 0.344136f * cb - 0.714136f * cr);
                values[p + 2] = 255 - clamp(y + 1.772f * cb);
            }
            for (int c = 0; c < 4; c++) {
                samples[p + c] = (byte) values[p + c];
            }
        }
        return rgbImage(PixelDecoder.decode(cs, samples, w, h, new ImageData(samples, w, h, 8, 4), 8, 1, decode), w, h);
    }

    private static int clamp(float v) {
        return v < 0 ? 0 : v > 255 ? 255 : Math.round(v);
    }

    /** the transform flag of a JPEG's Adobe (APP14) segment, or -1 */
    private static int adobeTransform(byte[] data) {
        // Starts after the two SOI bytes and walks marker segments.
        int p = 2;
        while (p + 4 < data.length && (data[p] & 255) == 0xFF) {
            int marker = data[p + 1] & 255, length = ((data[p + 2] & 255) << 8) | (data[p + 3] & 255);
            // "Adobe" fills 5 bytes after the length, then version and two flag words take 6 more,
            // so the transform byte sits at p + 15.
            if (marker == 0xEE && length >= 12 && p + 15 < data.length && new String(data, p + 4, 5, java.nio.charset.StandardCharsets.ISO_8859_1).equals("Adobe")) {
                return data[p + 15] & 255;
            }
            // Stops at the start-of-scan marker, since no APP14 segment follows it.
            if (marker == 0xDA) {
                break;
            }
            // A segment's length counts its own two length bytes but not the marker.
            p += 2 + length;
        }
        return -1;
    }

    /**
     * CCITT fax data decoded (wrapped as a TIFF file for javax.imageio) to 1-bit rows where 0 is
     * black (1 with /BlackIs1 true), as the filter gives them; null when it cannot be read.
     */
    private static byte[] faxToBits(byte[] data, int w, int h, PdfDictionary image) {
        Object parmsValue = image.get(DECODEPARMS);
        if (parmsValue instanceof Object[] all && all.length > 0) {
            // With an array of parameters, the last goes with the last filter, matching
            // lastFilter.
            parmsValue = image.resolve(all[all.length - 1]);
        }
        PdfDictionary parms = parmsValue instanceof PdfDictionary dict ? dict : new PdfDictionary();
        Object k = parms.get(PdfDictionary.getKey("K"));
        // A missing /K counts as 0, one-dimensional coding.
        int kValue = k instanceof Number number ? number.intValue() : 0;
        // /Columns and /Rows default to the image's /Width and /Height.
        int columns = parms.getInt(PdfDictionary.getKey("Columns")) > 0 ? parms.getInt(PdfDictionary.getKey("Columns")) : w;
        int rows = parms.getInt(PdfDictionary.getKey("Rows")) > 0 ? parms.getInt(PdfDictionary.getKey("Rows")) : h;
        // TIFF option flags: 1 for two-dimensional coding when K > 0, 4 when /EncodedByteAlign is
        // true.
        int options = (kValue > 0 ? 1 : 0) | (parms.getBoolean(PdfDictionary.getKey("EncodedByteAlign")) ? 4 : 0);
        // tag, type (3 short, 4 long), value
        int[][] tags = {{256, 4, columns}, {257, 4, rows}, {258, 3, 1}, {259, 3, kValue < 0 ? 4 : 3}, {262, 3, 0},
                {273, 4, 0}, {277, 3, 1}, {278, 4, rows}, {279, 4, data.length}, {kValue < 0 ? 293 : 292, 4, kValue < 0 ? 0 : options}};
        // TIFF tags: width, length, bits per sample, compression (3 for Group 3, 4 for Group 4
        // when K < 0), photometric 0 (white is zero), strip offset, samples per pixel, rows per
        // strip, strip byte count, then the T4 or T6 options; data starts after the 8-byte header,
        // 2-byte count, 12 bytes per entry and 4-byte next-IFD offset, 134 bytes for ten tags.
        int dataStart = 8 + 2 + 12 * tags.length + 4;
        java.nio.ByteBuffer tiff = java.nio.ByteBuffer.allocate(dataStart + data.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // "II" marks little-endian, 42 is the TIFF magic, and the directory begins at offset 8,
        // straight after the header.
        tiff.put(new byte[]{'I', 'I', 42, 0}).putInt(8).putShort((short) tags.length);
        for (int[] tag : tags) {
            // Each entry holds one value; a short is left-aligned in the 4-byte field and padded
            // with zero, and the strip offset gets the computed dataStart.
            tiff.putShort((short) tag[0]).putShort((short) tag[1]).putInt(1);
            int value = tag[0] == 273 ? dataStart : tag[2];
            if (tag[1] == 3) {
                tiff.putShort((short) value).putShort((short) 0);
            } else {
                tiff.putInt(value);
            }
        }
        // A next-directory offset of 0 ends the chain, then the fax data follows.
        tiff.putInt(0).put(data);
        BufferedImage fax;
        try {
            // ImageIO.read returns null when no installed reader accepts the TIFF, which is then
            // reported as not decoded.
            fax = ImageIO.read(new ByteArrayInputStream(tiff.array()));
        } catch (IOException | RuntimeException e) {
            fax = null;
        }
        if (fax == null) {
            LogWriter.writeLog("CCITT image data not decoded");
            return null;
        }
        boolean blackIs1 = parms.getBoolean(PdfDictionary.getKey("BlackIs1"));
        // Rows are padded to whole bytes; with w = 10 a row takes 2 bytes and x = 9 sets mask 0x40
        // in the second.
        int rowBytes = (w + 7) / 8;
        byte[] bits = new byte[rowBytes * h];
        for (int y = 0; y < Math.min(h, fax.getHeight()); y++) {
            for (int x = 0; x < Math.min(w, fax.getWidth()); x++) {
                // Below 128 in the low byte counts as black; a bit is set where the pixel's colour
                // matches /BlackIs1, so by default white pixels become 1 bits.
                boolean black = (fax.getRGB(x, y) & 255) < 128;
                if (black == blackIs1) {
                    bits[y * rowBytes + (x >> 3)] |= (byte) (128 >> (x & 7));
                }
            }
        }
        return bits;
    }

    /**
     * A stencil mask: the fill colour painted where the sample is 0 (1 with /Decode [1 0]), the
     * rest left transparent. Shrunk through MaskDownsampler when larger than the area it covers.
     */
    private static BufferedImage stencil(ContentStreamDecoder owner, PdfDictionary image, GraphicsState gs, byte[] data, int w, int h) {
        Color fill = fillColor(gs);
        // Folding /Decode [1 0] into the bits lets both branches below treat 0 as painted.
        byte[] bits = isInverted(image.getFloatArray(DECODE)) ? invert(data) : data;
        ColorSpace rgbSpace = ColorSpace.create("DeviceRGB", owner.getObjectReader());
        byte[] colour = {(byte) fill.getRed(), (byte) fill.getGreen(), (byte) fill.getBlue()};
        ImageData imageData = new ImageData(bits, w, h, 1, 1);
        int scale = downsampleScale(gs, w, h);
        if (scale > 1) {
            // The downsampler is given the fill colour with alpha 255, so the shrunk mask comes
            // back as 8-bit coloured data.
            MaskDownsampler.downsampleBitmap(scale, imageData, true, false, new byte[]{colour[0], colour[1], colour[2], (byte) 255}, null, rgbSpace);
            return ImageDataBuilder.createImage(true, false, gs, false, owner.getRenderer(), imageData.getObjectData(), null,
                    imageData.getWidth(), imageData.getHeight(), imageData, true, 8, rgbSpace, colour, null);
        }
        // Unshrunk, the 1-bit bits and the fill colour go to ImageDataBuilder unchanged.
        return ImageDataBuilder.createImage(false, false, gs, false, owner.getRenderer(), bits, null, w, h, imageData, true, 1, rgbSpace, colour, null);
    }

    /**
     * How many times (at least 2) a 1-bit image is larger than the area it is drawn at on the
     * page, or 1 when it is not to be shrunk (downsampling off, see images.d).
     */
    private static int downsampleScale(GraphicsState gs, int w, int h) {
        if (!ImageDownsampling.isDownsampling()) {
            return 1;
        }
        // The lengths of the CTM's transformed unit vectors are the image's drawn width and height
        // in page units.
        double drawnW = Math.hypot(gs.CTM[0][0], gs.CTM[0][1]);
        double drawnH = Math.hypot(gs.CTM[1][0], gs.CTM[1][1]);
        // Drawn under one unit in either direction, the image is not shrunk.
        if (drawnW < 1 || drawnH < 1) {
            return 1;
        }
        // Truncated, and the smaller axis decides: 1000 by 800 samples drawn 200 by 100 gives
        // min(5, 8) = 5, while a ratio of 1.9 gives no shrinking.
        int scale = (int) Math.min(w / drawnW, h / drawnH);
        return scale > 1 ? scale : 1;
    }

    private static ColorSpace colorSpace(ContentStreamDecoder owner, PdfDictionary image) {
        Object value = image.get(COLORSPACE);
        // A missing /ColorSpace, as on stencil and soft masks, is taken as DeviceGray.
        return ColorSpace.create(value == null ? "DeviceGray" : value, owner.getObjectReader());
    }

    private static Color fillColor(GraphicsState gs) {
        // A fill that is not a plain Color is treated as black.
        return gs.fillColor instanceof Color c ? c : Color.BLACK;
    }

    /** the last of the image's filters, or null */
    private static String lastFilter(PdfDictionary image) {
        Object value = image.get(FILTER);
        if (value instanceof Object[] filters && filters.length > 0) {
            // Filters run in order, so the last names the format the data ends in: [/FlateDecode
            // /DCTDecode] gives DCTDecode.
            value = image.resolve(filters[filters.length - 1]);
        }
        return value instanceof String name ? name : null;
    }

    private static int filterCount(PdfDictionary image) {
        Object value = image.get(FILTER);
        // A single name counts 1, a missing /Filter 0.
        return value instanceof Object[] filters ? filters.length : value == null ? 0 : 1;
    }

    /** true for a decode array [1 0] */
    private static boolean isInverted(float[] decode) {
        return decode != null && decode.length >= 2 && decode[0] > decode[1];
    }

    private static byte[] invert(byte[] data) {
        byte[] inverted = new byte[data.length];
        for (int n = 0; n < data.length; n++) {
            // Bitwise NOT flips every bit, row padding bits included.
            inverted[n] = (byte) ~data[n];
        }
        return inverted;
    }

    /** the decode array's values as bytes (0..1 scaled to 0..255) */
    private static byte[] toBytes(float[] decode) {
        if (decode == null) {
            return null;
        }
        byte[] bytes = new byte[decode.length];
        for (int n = 0; n < decode.length; n++) {
            // Values up to 1 are scaled, so 0.5 becomes 128; larger values are taken as they are.
            bytes[n] = (byte) Math.round(decode[n] <= 1 ? decode[n] * 255 : decode[n]);
        }
        return bytes;
    }

    private static BufferedImage rgbImage(byte[] rgb, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] pixels = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        // Stops at whichever runs out first, pixels or bytes; pixels with no data stay black.
        for (int p = 0; p < pixels.length && 3 * p + 2 < rgb.length; p++) {
            pixels[p] = ((rgb[3 * p] & 255) << 16) | ((rgb[3 * p + 1] & 255) << 8) | (rgb[3 * p + 2] & 255);
        }
        return img;
    }
}
