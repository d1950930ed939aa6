/*
 * Turns packed grey samples of any supported bit depth into an 8-bit TYPE_BYTE_GRAY BufferedImage.
 * ImageConverter first widens the samples to one byte per pixel, then the bytes are wrapped in a
 * byte buffer and copied into the new image through a single-band raster.
 */
package org.jpedal.parser.image;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;

import org.jpedal.io.ImageConverter;
import org.jpedal.utils.LogWriter;

class GrayImageBuilder {

    /**
     * Build and return a TYPE_BYTE_GRAY image from the image data, which is
     * first converted to one byte per pixel.
     *
     * @param depth The depth of the image, aka the number of bits
     * @param width The width of the image
     * @param height The height of the image
     * @param bytes The image data
     * @return A BufferedImage of the image
     * @throws RuntimeException
     */
    static BufferedImage createGrayscaleImage(int depth, int width, int height, byte[] bytes) throws RuntimeException {
        if (LogWriter.isLogging()) {
            LogWriter.writeLog("comp=1 and d= " + depth);
        }

        byte[] newImageData = ImageConverter.convertTo8Bit(depth, width, height, bytes);

        DataBufferByte dt = new DataBufferByte(newImageData, newImageData.length);
        int[] bank = {0};

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);

        // Rows are read with a stride of width and one byte per pixel, so the converted array must
        // hold at least width * height bytes.
        image.setData(Raster.createInterleavedRaster(dt, width, height, width, 1, bank, null));
        return image;
    }

}
