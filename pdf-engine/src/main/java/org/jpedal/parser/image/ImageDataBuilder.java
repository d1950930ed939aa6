/*
 * Produces pixel bytes and BufferedImages for image XObjects that carry a decode array, a mask or
 * transparency. buildImageData decodes the samples to RGB; with a decode array it turns them into
 * RGBa through expandToRgba, otherwise processImageBytes widens and optionally inverts the mask
 * bytes and zips them with the image's RGB at equal size or samples one at the other's scale.
 * createImage wraps such arrays as ARGB, binary, grey or indexed images. Every RGBa builder emits
 * four bytes per pixel in R, G, B, alpha order, with 0xFF (stored as -1) meaning full intensity or
 * opaque.
 */
package org.jpedal.parser.image;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.jpedal.color.ColorSpace;
import org.jpedal.io.ImageConverter;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.parser.image.data.ImageData;
import org.jpedal.render.Renderer;

public class ImageDataBuilder {

    /**
     * Build the final image data, handling decode arrays.
     * <p/>
     * Converts the image bytes held on {@code imageData}. If a decode array is
     * present the converted bytes are expanded to RGBa, otherwise they are
     * combined with {@code bytes} by {@code processImageBytes}.
     *
     * @return  the final pixel bytes
     */
    static byte[] buildImageData(ImageData imageData, ColorSpace cs, PdfDictionary XObject, PdfDictionary newImage, byte[] bytes) {
        // Decode entries are read as ints and, when present, replaced by two RGB triplets (low
        // set, then high set) from resolveDecodeColors, so later code sees six values whatever the
        // colour space.
        int[] decode = XObject.getIntArray(489767739);
        if (decode != null) {
            decode = resolveDecodeColors(decode, cs);
        }

        byte[] samples = imageData.getObjectData();
        int w = imageData.getWidth();
        int h = imageData.getHeight();

        // Decodes the samples held on imageData through the colour space into RGB bytes, three per
        // pixel, which only the decode-array branch below consumes.
        byte[] rgb = PixelDecoder.decode(cs, samples, w, h, imageData, imageData.getDepth(), 1, null);

        // output is 8 bits per component
        newImage.setInt(-1344207655, 8);

        // Build final data array
        byte[] final_data;
        // The presence of a decode array alone picks the path; on the other path the bytes
        // parameter must carry the mask samples described by the XObject.
        if (decode != null)
            final_data = expandToRgba(w, h, rgb, decode);
        else
            final_data = processImageBytes(bytes, imageData, cs, XObject, newImage);
        return final_data;
    }

    /**
     * Expand decoded RGB pixel bytes into RGBa output.
     * <p/>
     * Pure white pixels become transparent white, pure black pixels become
     * transparent red and all other pixels are copied as opaque.
     *
     * @return  the RGBa pixel bytes
     */
    private static byte[] expandToRgba(int w, int h, byte[] rgb, int[] decode) {
        // Output is always w * h * 4 bytes. If rgb holds fewer than w * h * 3 bytes, the pixels
        // past its end fall through to the copy branch and come out as opaque black, since alpha
        // is set even when no colour is copied.
        int total = w * h * 4;
        int j = 0;
        byte[] final_data = new byte[w * h * 4];
        int end_data = rgb.length;

        // range of the decode array, normalised to [0..1] if given as 0-255
        float[] size = new float[3];
        float val;
        if (decode != null) {
            for (int i = 0; i < 3; i++) {
                val = decode[1] - decode[0];
                if (val > 1)
                    val = val / 255f;
                size[i] = val;
            }
        }

        // An exception inside the loop is printed and the partly filled array is returned instead
        // of being passed up.
        try {
            // Example: rgb = [255,255,255, 0,0,0, 10,20,30] for three pixels gives [255,255,255,0,
            // 255,0,0,0, 10,20,30,255].
            for (int i = 0; i < total; i += 4) {
                // Pixels are tested as whole triplets; the j + 3 <= end_data guard keeps a short
                // final triplet from being read past the array end and sends it to the copy branch
                // instead.
                if (j + 3 <= end_data && rgb[j] == -1 && rgb[j + 1] == -1 && rgb[j + 2] == -1) {
                    j += 3;
                    final_data[i] = -1;   // R
                    final_data[i + 1] = -1; // G
                    final_data[i + 2] = -1; // B
                    final_data[i + 3] = 0;  // alpha = transparent

                } else if (j + 3 <= end_data && rgb[j] == 0 && rgb[j + 1] == 0 && rgb[j + 2] == 0) {
                    j += 3;
                    final_data[i] = -1;   // R
                    final_data[i + 1] = 0; // G
                    final_data[i + 2] = 0; // B
                    final_data[i + 3] = 0; // alpha transparent

                } else {
                    // Non-white / non-black: output raw decoded channel values
                    for (int i2 = 0; i2 < 3; i2++) {
                        if (j < end_data)
                            final_data[i + i2] = rgb[j];
                        j++;
                    }
                    final_data[i + 3] = -1; // alpha opaque
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return final_data;
    }

    /**
     * Combine the RGB bytes held on {@code imageData} with the per-pixel mask
     * bytes into packed RGBa bytes.
     *
     * <ol>
     * <li><b>Bit-depth correction:</b> mask bytes with a bit depth other than 8
     *     are unpacked to one byte per component.</li>
     *
     * <li><b>Decode:</b> a decode of [1 0] inverts the mask bytes.</li>
     *
     * <li><b>Mask application:</b> when both sizes match the two arrays are
     *     zipped directly, otherwise one of them is sampled at the scaled
     *     position of the other.</li>
     * </ol>
     */
    static byte[] processImageBytes(byte[] bytes, ImageData imageData, ColorSpace cs, PdfDictionary XObject, PdfDictionary newImage) {
        // RGB bytes held on the imageData
        byte[] imageBytes = imageData.getObjectData();
        // Pixel dimensions of the imageData
        int imgW = imageData.getWidth();
        int imgH = imageData.getHeight();
        // Dimensions and bit depth of bytes, taken from XObject
        int W = XObject.getInt(959726687);
        int H = XObject.getInt(959926393);
        // W, H and d describe the bytes array, not imageData, and may differ from imgW and imgH;
        // the branch below compares the two sizes.
        int d = XObject.getInt(-1344207655);

        // Repack non-8-bit data to one byte per component
        if (d != 8) {
            // After this step bytes holds one byte per sample, which every mask builder below
            // indexes as one byte per pixel.
            bytes = ImageConverter.convertTo8Bit(d, W, H, bytes);
        }

        // A decode of [1 0] means the sample values
        // must be inverted before interpretation.
        float[] decode = XObject.getFloatArray(859785322);
        // Only a decode whose second entry is exactly one less than the first, such as [1 0],
        // inverts. XOR with 0xff maps 0x00 to 0xFF and 0x3C to 0xC3; any other decode leaves the
        // bytes unchanged.
        if (decode != null && decode[1] - decode[0] == -1) {
            for (int i = 0; i < bytes.length; i++)
                bytes[i] = (byte) (bytes[i] ^ 0xff);
        }

        byte[] final_data;

        // The final else covers both imgW > W and equal widths with different heights, and samples
        // the mask in both cases.
        if (imgW == W && imgH == H) {
            // Dimensions match
            // Zip the colour bytes with mask bytes directly
            final_data = unpackMaskedRgba(imgW, imgH, imageBytes, bytes);
        } else if (imgW < W) {
            // Sample the image at the mask size and store the new size
            final_data = downscaleRgba(imgW, imgH, W, H, imageBytes, bytes);
            // downscaleRgba outputs at the mask's size, so the new image's size entries are
            // overwritten to match; the other two branches keep imageData's size.
            newImage.setInt(959726687, W);
            newImage.setInt(959926393, H);
        } else
            // Sample the mask at the image size
            final_data = upscaleMaskRgba(imgW, imgH, W, H, imageBytes, bytes);

        // Every branch emits one byte per component, so the depth entry is set to 8 whichever path
        // ran.
        newImage.setInt(-1344207655, 8);
        return final_data;
    }

    /**
     * Build the final BufferedImage from raw image data.
     */
    static BufferedImage createImage(boolean useAlpha, boolean isSingleColour, GraphicsState gs, boolean isSmask, Renderer current, byte[] final_data, BufferedImage image, int width, int height, ImageData imageData, boolean isMask, int d, ColorSpace cs, byte[] transparent, String startKey) {

        // final_data must hold width * height * 4 bytes in R, G, B, alpha order; band offsets 0 to
        // 3 with a pixel stride of 4 map them onto the image's four bands.
        if (useAlpha) {
            // ---- interleaved 4 byte per pixel data in a TYPE_INT_ARGB image ----
            DataBufferByte dt = new DataBufferByte(final_data, final_data.length);
            int bankOffsets[] = {0, 1, 2, 3};
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            image.setData(Raster.createInterleavedRaster(dt, width, height, width * 4, 4, bankOffsets, null));

        } else {
            // ---- greyscale / palette path ----
            boolean needsMask = true;

            // Images under 20 rows with image type 0 keep needsMask true without asking the
            // renderer; otherwise the renderer decides from the current CTM.
            if (height >= 20 || imageData.getImageType() != 0)
                needsMask = current.needsMask(gs.CTM);

            boolean isBlank = false;
            boolean srcCopy = false;

            // 1-bit mask whose first colour is black
            if (isMask && (d == 1) && cs.getID() == 1785221209 && transparent[0] == 0 && transparent[1] == 0 && transparent[2] == 0) {
                isBlank = true;
                // Scans for any byte other than 0xFF; setting ii to count ends the loop at the
                // first one found. An empty array counts as blank.
                int count = final_data.length;
                for (int ii = 0; ii < count; ii++) {
                    if (final_data[ii] != -1) {
                        isBlank = false;
                        ii = count;
                    }
                }

                // Single-colour data is wrapped directly as 1-bit TYPE_BYTE_BINARY, and srcCopy
                // stops the indexed path below from replacing it.
                if (isSingleColour && (imageData.getImageType() == 0 || isSmask || d == 1)) {
                    // create image
                    WritableRaster raster = null;
                    DataBufferByte db = new DataBufferByte(final_data, final_data.length);
                    raster = Raster.createPackedRaster(db, width, height, 1, null);
                    image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
                    image.setData(raster);
                    srcCopy = true;

                } else {
                    // A blank mask yields no image: null is returned, imageData is flagged as
                    // removed, and the !isBlank guard below skips every other path.
                    if (isBlank) {
                        image = null;
                        imageData.setRemoved(true);
                    } else {
                        // The six-byte palette lists the transparent colour's RGB followed by
                        // white.
                        image = ImageConverter.createIndexedImage(d, width, height, final_data, new byte[]{transparent[0], transparent[1], transparent[2], (byte) 255, (byte) 255, (byte) 255}, true, true);
                    }
                }
            }

            if (!isBlank) {
                // Direct packing without a palette is used only for multi-colour data with a black
                // transparent colour, no mask needed, no SMask and a colour space other than the
                // one tested above; 1-bit data becomes TYPE_BYTE_BINARY and anything else
                // TYPE_BYTE_GRAY at one byte per pixel.
                if (!isSingleColour && transparent[0] == 0 && transparent[1] == 0 && transparent[2] == 0 && !needsMask && !isSmask && cs.getID() != 1785221209) {
                    if (d == 1) {
                        DataBufferByte dt = new DataBufferByte(final_data, final_data.length);
                        WritableRaster raster = Raster.createPackedRaster(dt, width, height, 1, null);
                        image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
                        image.setData(raster);
                    } else {
                        int[] bandOffset = {0};
                        DataBufferByte dt = new DataBufferByte(final_data, final_data.length);
                        WritableRaster raster = Raster.createInterleavedRaster(dt, width, height, width, 1, bandOffset, null);
                        image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
                        image.setData(raster);
                    }
                } else if (!srcCopy) {

                    if (d == 8 && useAlpha == true) {
                        image = ImageConverter.createIndexedImage(d, width, height, final_data, new byte[]{transparent[0], transparent[1], transparent[2], (byte) 255, (byte) 255, (byte) 255}, true, true);
                    } else {
                        image = ImageConverter.createIndexedImage(1, width, height, final_data, new byte[]{transparent[0], transparent[1], transparent[2], (byte) 255, (byte) 255, (byte) 255}, true, false);
                    }
                }
            }
        }
        // Every path above assigns image or sets it to null, so the image argument's incoming
        // value is never what is returned.
        return image;
    }

    /**
     * Build an RGBa output array when the image width equals the mask width
     * and the image height equals the mask height.
     * <p/>
     * The values of the mask need to be zipped against
     * one R,G,B triplet and one alpha byte.
     */
    private static byte[] unpackMaskedRgba(int imgW, int imgH, byte[] bytes, byte[] transparency_mask) {

        // transparency_mask needs at least imgW * imgH bytes, one per pixel; if it is shorter, the
        // index error is caught below and the pixels not yet reached stay all zero.
        int total = imgW * imgH * 4;
        int j = 0;
        int tOffset = 0;
        byte[] final_data = new byte[imgW * imgH * 4];
        int end_data = bytes.length;

        try {
            for (int i = 0; i < total; i += 4) {
                // A mask byte of 0xFF makes the pixel transparent white. j still advances by three
                // so later pixels stay aligned with their triplets: mask [0xFF, 0x00] with bytes
                // [10,20,30, 40,50,60] gives [255,255,255,0, 40,50,60,255].
                if (transparency_mask[tOffset] == -1) {
                    //masked - make transparent
                    for (int i2 = 0; i2 < 3; i2++) {
                        // Triplets past the end of bytes leave the colour at zero, but the alpha
                        // byte below is still written.
                        if (j < end_data)
                            final_data[i + i2] = -1;
                        j++;
                    }
                    final_data[i + 3] = 0;
                } else {
                    //copy row
                    for (int i2 = 0; i2 < 3; i2++) {
                        if (j < end_data)
                            final_data[i + i2] = bytes[j];
                        j++;
                    }
                    final_data[i + 3] = -1;
                }
                tOffset++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return final_data;
    }

    /**
     * Build an RGBa output array at the image size, reading the mask at the
     * scaled position of each pixel.
     */
    private static byte[] upscaleMaskRgba(int imgW, int imgH, int W, int H, byte[] bytes, byte[] transparency_mask) {

        int j = 0;
        // x walks the output four bytes per pixel while j walks the image three bytes per pixel,
        // both in row order.
        int x = 0;

        //find proportion
        float xScale = (float) W / (float) imgW;
        // The scales map image pixels onto mask pixels; xScale is at most 1 on this path because
        // the image is at least as wide as the mask.
        float yScale = (float) H / (float) imgH;

        byte[] final_data = new byte[imgW * imgH * 4];

        int end_data = bytes.length;

        try {
            for (int y = 0; y < imgH; y++) {
                for (int x2 = 0; x2 < imgW; x2++) {
                    float yOffset = yScale * y;  //offset in scaled version
                    float xOffset = xScale * x2;

                    // The mask index is the floored scaled position. Example: imgW = 4 and W = 2
                    // give xScale 0.5, so image column 3 reads mask column 1 (1.5 floored).
                    int tOffset = (int) yOffset * W + (int) xOffset;
                    if (transparency_mask[tOffset] == -1) {
                        //masked - make transparent
                        for (int i = 0; i < 3; i++) {
                            if (j < end_data)
                                final_data[x + i] = -1;
                            j++;
                        }
                        final_data[x + 3] = 0;
                    } else {
                        //copy row
                        for (int i = 0; i < 3; i++) {
                            if (j < end_data)
                                final_data[x + i] = bytes[j];
                            j++;
                        }
                        final_data[x + 3] = -1;
                    }
                    x = x + 4;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return final_data;
    }

    /**
     * Build an RGBa output array at the mask size, reading the image bytes
     * at the scaled position of each mask pixel.
     */
    private static byte[] downscaleRgba(int imgW, int imgH, int W, int H, byte[] bytes, byte[] transparency_mask) {

        int x = 0;
        int tOffset = 0;

        //find proportion
        float xScale = (float) imgW / (float) W;
        float yScale = (float) imgH / (float) H;

        // The output has the mask's W x H size, one RGBa pixel per mask byte, with the mask read
        // in order through tOffset.
        byte[] final_data = new byte[W * H * 4];

        int end_data = bytes.length;

        try {
            for (int y = 0; y < H; y++) {
                for (int x2 = 0; x2 < W; x2++) {
                    float yOffset = yScale * y;  //offset in scaled version
                    float xOffset = xScale * x2;

                    // j is the first byte of the image triplet at the floored scaled position.
                    // Example: imgW = 2 and W = 4 give xScale 0.5, so mask column 3 reads image
                    // column 1, at byte 3 of its row.
                    int j = (int) yOffset * imgW * 3 + (int) xOffset * 3;
                    if (transparency_mask[tOffset] == -1) { //masked - make transparent
                        for (int i = 0; i < 3; i++) {
                            // A sampled triplet past the end of bytes keeps zero colour, but alpha
                            // is still set.
                            if (j < end_data)
                                final_data[x + i] = -1;
                            j++;
                        }
                        final_data[x + 3] = 0;
                    } else    //copy row
                    {
                        for (int i = 0; i < 3; i++) {
                            if (j < end_data)
                                final_data[x + i] = bytes[j];
                            j++;
                        }
                        final_data[x + 3] = -1;
                    }
                    tOffset++;

                    x = x + 4;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return final_data;
    }

    /**
     * Resolves a decode array for indexed and other colour-space images.
     * <p/>
     * For indexed colour spaces the decode entries are first looked up in the
     * palette; the values are then converted through the colour space into
     * two RGB triplets.
     */
    private static int[] resolveDecodeColors(int[] decode, ColorSpace cs) {

        // Only indexed colour spaces return a map; for them the first two decode entries are
        // treated as palette indices.
        byte[] indexedMap = cs.getIndexedMap();
        if (indexedMap != null) {
            byte[] paletteRGB = cs.convertIndexToRGB(indexedMap);

            // These checks require at least one palette triplet and two decode entries; otherwise
            // the raw decode array is used unchanged below.
            if (paletteRGB != null && paletteRGB.length >= 3 && decode.length >= 2) {
                // decodeRGB = [loR, hiR, loG, hiG, loB, hiB], in the pairs of a decode array
                int offset = 0;
                int[] tempDecode = decode;
                decode = new int[6];
                for (int jj = 0; jj < 2; jj++) {
                    // Each index is clamped into the palette, and the triplet bytes are masked to
                    // 0..255 and spread so decode[0..1] hold red, [2..3] green and [4..5] blue,
                    // each pair low then high.
                    int base = paletteOffset(tempDecode[offset], paletteRGB.length);
                    decode[jj] = paletteRGB[base] & 255;
                    decode[2 + jj] = paletteRGB[base + 1] & 255;
                    decode[4 + jj] = paletteRGB[base + 2] & 255;
                    offset++;
                }
            }
        }

        // n is the component count implied by the array, one low/high pair per component, and is
        // what setColor receives.
        int n = decode.length / 2;
        int[] newDecode = new int[6];
        int i2 = 0;
        float[] vv = new float[n];

        for (i2 = 0; i2 < 2; i2++) {
            // remap to 0 to 1
            for (int jj = 0; jj < n; jj++) {
                vv[jj] = decode[jj * 2 + i2];
                // Values above 1 are taken as 0..255 and scaled into 0..1, so 255 becomes 1.0
                // while 0 and 1 pass through unchanged.
                if (vv[jj] > 1) {
                    vv[jj] = vv[jj] / 255f;
                }
                cs.setColor(vv, n);
            }
            // The colour space's current colour for the low set (i2 = 0) or high set (i2 = 1) is
            // packed as 0xRRGGBB; its bytes go to newDecode[0..2] or [3..5].
            int rgb = cs.getColor().getRGB();
            for (int jj = 0; jj < n; jj++) {
                newDecode[0 + 3 * i2] = (byte) ((rgb >> 16) & 255);
                newDecode[1 + 3 * i2] = (byte) ((rgb >> 8) & 255);
                newDecode[2 + 3 * i2] = (byte) (rgb & 255);
            }
        }

        return newDecode;
    }

    /**
     * Returns the offset of the RGB triplet for a palette index, limited to
     * the entries present in the palette.
     */
    private static int paletteOffset(int index, int paletteLength) {
        // Callers ensure at least one entry. Example: a 12-byte palette has 4 entries, so index 7
        // clamps to 3 and gives offset 9, and index -2 clamps to 0 and gives offset 0.
        int entries = paletteLength / 3;
        if (index < 0) {
            index = 0;
        } else if (index >= entries) {
            index = entries - 1;
        }
        return 3 * index;
    }

}
