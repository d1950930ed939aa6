/*
 * Converts one 8x8 block of a Component from quantised coefficients to 0..255 samples in place,
 * using a separable fixed-point inverse DCT. A row pass dequantises against quantizationTable into
 * a local buffer, then a column pass reads only that buffer and writes clipped samples back into
 * content. Both passes run the same four-stage butterfly, with a shortcut when the seven non-DC
 * inputs are zero. Since dequantisation happens here, each block must be transformed exactly once.
 */
package com.fenrevia.image.jpeg;

public class Idct {
    /**
     * Dequantises and inverse-transforms one 8x8 block starting at bOffset, in place, into 0..255
     * samples. Content needs bOffset+64 entries and quantizationTable needs 64.
     */
    public static void transformBlock(final Component component, final int bOffset) {

        // Row results stay here until all rows are done, so the column pass never reads a value
        // already overwritten in content.
        final int[] temp = new int[64];
        // qt is indexed with the block's own offsets, so coefficients and table entries must share
        // the same eight-rows-of-eight order.
        final int[] qt = component.quantizationTable;
        final int[] data = component.content;

        int v0, v1, v2, v3, v4, v5, v6, v7, t;

        // rows, dequantised on the way in
        for (int i = 0, row = 0; i < 8; ++i, row += 8) {
            // gather block data
            int x1 = data[bOffset + row + 1];
            int x2 = data[bOffset + row + 2];
            int x3 = data[bOffset + row + 3];
            int x4 = data[bOffset + row + 4];
            int x5 = data[bOffset + row + 5];
            int x6 = data[bOffset + row + 6];
            int x7 = data[bOffset + row + 7];

            // Only DC is dequantised first; x1..x7 are tested raw, since a zero coefficient stays
            // zero whatever its quantiser.
            int x0 = data[bOffset + row] * qt[row];

            if ((x1 | x2 | x3 | x4 | x5 | x6 | x7) == 0) {
                // The full path would take (5793*x0+128)>>8 and then halve twice, hence one >>10.
                // Example: coefficient 10, quantiser 16 gives x0 = 160 and t = (926880+512)>>10 =
                // 905 in all eight entries.
                t = (5793 * x0 + 512) >> 10;
                temp[row]= temp[row + 1] = temp[row + 2] = temp[row + 3] = temp[row + 4] = temp[row + 5] = temp[row + 6] =temp[row + 7] =t;

            } else {
                x1 = qt[row + 1] * x1;
                x2 = qt[row + 2] * x2;
                x3 = qt[row + 3] * x3;
                x4 = qt[row + 4] * x4;
                x5 = qt[row + 5] * x5;
                x6 = qt[row + 6] * x6;
                x7 = qt[row + 7] * x7;

                // Stage 4
                v0 = (5793 * x0 + 128) >> 8;
                v1 = (5793 * x4 + 128) >> 8;
                v2 = x2;
                v3 = x6;
                v4 = (2896 * (x1 - x7) + 128) >> 8;
                v7 = (2896 * (x1 + x7) + 128) >> 8;
                // This pass keeps 4 more fractional bits than the column pass (>>8 rather than
                // >>12 here), so the unrotated x3 and x5 are shifted left by 4 to match v4 and v7.
                v5 = x3 << 4;
                v6 = x5 << 4;

                // Stage 3
                v0 = (v0 + v1 + 1) >> 1;
                v1 = v0 - v1;
                t = (3784 * v2 + 1567 * v3 + 128) >> 8;
                v2 = (1567 * v2 - 3784 * v3 + 128) >> 8;
                v3 = t;
                v4 = (v4 + v6 + 1) >> 1;
                v6 = v4 - v6;
                v7 = (v7 + v5 + 1) >> 1;
                v5 = v7 - v5;

                // Stage 2
                v0 = (v0 + v3 + 1) >> 1;
                v3 = v0 - v3;
                v1 = (v1 + v2 + 1) >> 1;
                v2 = v1 - v2;
                t = (2276 * v4 + 3406 * v7 + 2048) >> 12;
                v4 = (3406 * v4 - 2276 * v7 + 2048) >> 12;
                v7 = t;
                t = (799 * v5 + 4017 * v6 + 2048) >> 12;
                v5 = (4017 * v5 - 799 * v6 + 2048) >> 12;
                v6 = t;

                // Stage 1
                temp[row] = v0 + v7;
                temp[row + 7] = v0 - v7;
                temp[row + 1] = v1 + v6;
                temp[row + 6] = v1 - v6;
                temp[row + 2] = v2 + v5;
                temp[row + 5] = v2 - v5;
                temp[row + 3] = v3 + v4;
                temp[row + 4] = v3 - v4;
            }
        }

        // columns, written back as clipped 8-bit samples
        for (int outPos, i = 0; i < 8; ++i) {
            // gather block data
            int x0 = temp[i];
            int x1 = temp[i + 8];
            int x2 = temp[i + 16];
            int x3 = temp[i + 24];
            int x4 = temp[i + 32];
            int x5 = temp[i + 40];
            int x6 = temp[i + 48];
            int x7 = temp[i + 56];

            if ((x1 | x2 | x3 | x4 | x5 | x6 | x7) == 0) {

                // dc value for this column
                t = (5793 * x0 + 8192) >> 14;
                // (t+2056)>>4 equals ((t+8)>>4)+128, a rounded shift plus level shift, and the
                // bounds are where it reaches 0 or 255; here (320+2056)>>4 = 148 fills the block.
                t = t < -2040 ? 0 : t >= 2024 ? 255 : (t + 2056) >> 4;
                //This sets the output array values to a single value executed once for each line
                outPos = bOffset + i;
                data[outPos] = t;
                outPos += 8;
                data[outPos] = t;
                outPos += 8;
                data[outPos] = t;
                outPos += 8;
                data[outPos] = t;
                outPos += 8;
                data[outPos] = t;
                outPos += 8;
                data[outPos] = t;
                outPos += 8;
                data[outPos] = t;
                outPos += 8;
                data[outPos] = t;

            }
            else {

                // Stage 4
                v0 = (5793 * x0 + 2048) >> 12;
                v1 = (5793 * x4 + 2048) >> 12;
                v2 = x2;
                v3 = x6;
                v4 = (2896 * (x1 - x7) + 2048) >> 12;
                v7 = (2896 * (x1 + x7) + 2048) >> 12;
                // No shift here, because this pass already uses >>12, so x3 and x5 match the
                // rotated terms.
                v5 = x3;
                v6 = x5;

                // Stage 3, with the level shift and rounding for the final >> 4 added to v0
                v0 = ((v0 + v1 + 1) >> 1) + 4112;
                v1 = v0 - v1;
                t = (3784 * v2 + 1567 * v3 + 2048) >> 12;
                v2 = (1567 * v2 - 3784 * v3 + 2048) >> 12;
                v3 = t;
                v4 = (v4 + v6 + 1) >> 1;
                v6 = v4 - v6;
                v7 = (v7 + v5 + 1) >> 1;
                v5 = v7 - v5;

                // Stage 2
                v0 = (v0 + v3 + 1) >> 1;
                v3 = v0 - v3;
                v1 = (v1 + v2 + 1) >> 1;
                v2 = v1 - v2;
                t = (2276 * v4 + 3406 * v7 + 2048) >> 12;
                v4 = (3406 * v4 - 2276 * v7 + 2048) >> 12;
                v7 = t;
                t = (799 * v5 + 4017 * v6 + 2048) >> 12;
                v5 = (4017 * v5 - 799 * v6 + 2048) >> 12;
                v6 = t;

                // Stage 1
                x0 = v0 + v7;
                x7 = v0 - v7;
                x1 = v1 + v6;
                x6 = v1 - v6;
                x2 = v2 + v5;
                x5 = v2 - v5;
                x3 = v3 + v4;
                x4 = v3 - v4;

                //DATA WRITEOUT
                outPos = bOffset + i;
                // clip and write out
                data[outPos] = x0 < 16 ? 0 : x0 >= 4080 ? 255 : x0 >> 4;
                outPos += 8;
                data[outPos] = x1 < 16 ? 0 : x1 >= 4080 ? 255 : x1 >> 4;
                outPos += 8;
                data[outPos] = x2 < 16 ? 0 : x2 >= 4080 ? 255 : x2 >> 4;
                outPos += 8;
                data[outPos] = x3 < 16 ? 0 : x3 >= 4080 ? 255 : x3 >> 4;
                outPos += 8;
                data[outPos] = x4 < 16 ? 0 : x4 >= 4080 ? 255 : x4 >> 4;
                outPos += 8;
                data[outPos] = x5 < 16 ? 0 : x5 >= 4080 ? 255 : x5 >> 4;
                outPos += 8;
                data[outPos] = x6 < 16 ? 0 : x6 >= 4080 ? 255 : x6 >> 4;
                outPos += 8;
                data[outPos] = x7 < 16 ? 0 : x7 >= 4080 ? 255 : x7 >> 4;
            }
        }
    }
}
