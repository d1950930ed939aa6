/*
 * Shrinks a 1-bit bitmap held on ImageData by an integer factor, turning each scale x scale block
 * into one pixel weighted by the fraction of set bits. The output has four bytes per pixel from c1
 * when sampling, three per pixel from c2 when c2 is given, or one grey byte otherwise. It replaces
 * the ImageData's data, with width, height and depth updated to match.
 */
package org.jpedal.parser.image;

import org.jpedal.color.ColorSpace;
import org.jpedal.color.DeviceGrayColorSpace;
import org.jpedal.parser.image.data.ImageData;

class MaskDownsampler {

    /**
     * Down sample a 1-bit bitmap into 8-bit grey, colour or 4 byte per pixel data.
     *
     * @param scale The factor to down sample image by
     * @param imageData holds image data and properties
     * @param sample produce 4 bytes per pixel from c1
     * @param invert flag
     * @param c1 Component
     * @param c2 Component
     * @param cs ColorSpace
     * @return The new ColorSpace of the mask
     */
    public static ColorSpace downsampleBitmap(int scale, ImageData imageData, boolean sample, boolean invert, byte[] c1, byte[] c2, ColorSpace cs) {

        int bit;

        //get bitmap
        byte[] data = imageData.getObjectData();

        //set size of new data
        int w = imageData.getWidth() / scale;
        // Integer division drops leftover rows and columns; width 10 at scale 3 gives w = 3.
        int h = imageData.getHeight() / scale;

        int count = w * h;

        //bytes per pixel: 4 when sampling, 3 with colours, else 1
        if (sample) {
            count = count * 4;
            // c1 must have four entries; its alpha entry is forced to 255 in the caller's array.
            c1[3] = (byte) 255;
        } else if (c2 != null)
            count = count * 3;

        byte[] newData = new byte[count];

        int ref;

        int[] flags = {1, 2, 4, 8, 16, 32, 64, 128};

        //bytes per row of the bitmap
        int width = (imageData.getWidth() + 7) >> 3;
        // Bytes per bitmap row, rounded up: 10 pixels need 2 bytes.
        int tw, th;

        for (int ii = 0; ii < h; ii++) {
            for (int jj = 0; jj < w; jj++) {

                //count set bits in the scale x scale region
                int flip;
                int cnt = 0;
                int total = 0;

                tw = scale;
                th = scale;

                if ((imageData.getWidth() - jj) <= tw)
                    tw = imageData.getWidth() - jj;

                if ((imageData.getHeight() - ii) <= th)
                    th = imageData.getHeight() - ii;

                for (int x = 0; x < th; x++) {

                    for (int x1 = 0; x1 < tw; x1++) {

                        //byte in bitmap we read
                        ref = (ii * scale + x) * width + (jj * scale + x1) / 8;

                        // Bytes past the end of the data read as 0, so bits missing from a short
                        // bitmap count as unset, or as set after the flip below.
                        if (ref < data.length)//allow for partial
                            flip = data[ref];
                        else
                            flip = 0;

                        if (sample && (!invert))
                            flip = flip ^ 255;

                        // Bits are read most significant first: column 0 tests 128 and column 7
                        // tests 1.
                        bit = flip & (flags[7 - ((jj * scale + x1) & 7)]);

                        if (bit != 0)
                            cnt++;

                        total++;

                    }
                }

                //work out value and save
                int next = jj + w * ii;
                if (total > 0) {

                    if (sample) {
                        for (int aa = 0; aa < 4; aa++) {

                            // Example: a c1 entry of 200 with 3 of 4 bits set gives 150, or 105
                            // when inverted.
                            if (invert)
                                newData[next * 4 + aa] = (byte) (255 - (((c1[aa] & 255) * cnt) / total));
                            else
                                newData[next * 4 + aa] = (byte) (((c1[aa] & 255) * cnt) / total);
                        }
                    } else if (c2 != null && imageData.getDepth() == 1) {

                        for (int aa = 0; aa < 3; aa++) {

                            // With a white first colour the value fades by coverage: a black
                            // second colour with 1 of 4 bits set gives 255 - 255 / 4 = 192.
                            // Otherwise more than half coverage picks the second colour.
                            if (c2[0] == (byte) 255 && c2[1] == (byte) 255 && c2[2] == (byte) 255) {//white first colour

                                newData[next * 3 + aa] = (byte) (255 - (((c2[aa] & 255) + (c2[aa + 3] & 255)) * cnt) / total);

                            } else if ((float) cnt / total > 0.5)
                                newData[next * 3 + aa] = c2[aa + 3];
                            else
                                newData[next * 3 + aa] = c2[aa];
                        }
                    } else if (c2 != null) {
                        for (int aa = 0; aa < 3; aa++) {

                            newData[next * 3 + aa] = (byte) (((c2[aa] & 255) * cnt) / total);
                        }
                    } else {
                        // Grey is the coverage fraction of 255: 2 of 4 bits set gives 127.
                        newData[next] = (byte) ((255 * cnt) / total);
                    }

                } else {
                    if (sample) {
                        for (int aa = 0; aa < 3; aa++) {
                            newData[next * 4 + aa] = 0;
                        }
                    } else if (c2 != null) {
                        for (int aa = 0; aa < 3; aa++) {
                            newData[next * 3 + aa] = 0;
                        }
                    } else {
                        newData[next] = (byte) 255;
                    }
                }
            }
        }

        if (c2 != null) { //3 components when colours are given
            imageData.setCompCount(3);
        }

        //rescale for down sample
        imageData.setWidth(w);
        imageData.setHeight(h);

        // The index is cleared because the new data holds direct values, not palette indices.
        cs.setIndex(null, 0);
        if (cs.getID() == -2073385820) {
            cs = new DeviceGrayColorSpace();//return DeviceGray
            // getDepth still returns the original depth here because setDepth(8) runs later. The
            // XOR inverts each byte, so 127 becomes 128.
            if (c2 == null && imageData.getDepth() == 1) {
                imageData.setCompCount(1);

                //reverse mask
                int len = newData.length;
                for (int jj = 0; jj < len; jj++) {
                    bit = newData[jj] ^ 255;
                    newData[jj] = (byte) bit;
                }
            }
        }

        imageData.setObjectData(newData);
        imageData.setDepth(8);

        return cs;
    }
}
