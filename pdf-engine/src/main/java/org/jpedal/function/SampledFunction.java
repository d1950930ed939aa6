/*
 * At construction, unpacks the stream into a flat table of samples scaled to 0..1. The outputs of
 * one grid point sit together, and the first input varies fastest. compute maps each input through
 * Domain and Encode to a fractional grid position, blends the 2^m surrounding grid points by their
 * multilinear weights, then applies Decode and Range.
 */
package org.jpedal.function;

import org.jpedal.objects.raw.PdfDictionary;

/**
 * Type 0: a table of samples, interpolated linearly between its points.
 */
class SampledFunction extends PdfFunction {

    private final int[] size;
    private final float[] encode, decode;
    private final int outputs;
    private final float[] samples;

    SampledFunction(PdfDictionary dict) {
        super(dict);
        int[] s = dict.getIntArray(590957109); //Size
        size = s != null ? s : new int[]{1};
        int m = size.length;
        float[] e = dict.getFloatArray(859785587); //Encode
        if (e == null) {
            // The default Encode runs from 0 to size - 1 for each input, for example Size [5]
            // gives [0 4].
            e = new float[2 * m];
            for (int i = 0; i < m; i++) {
                e[2 * i + 1] = size[i] - 1;
            }
        }
        encode = e;
        // One output per range pair, or a single output when there is no Range.
        outputs = range == null ? 1 : range.length / 2;
        float[] d = dict.getFloatArray(859785322); //Decode
        decode = d != null ? d : range;

        int bits = dict.getInt(-1413045608); //BitsPerSample
        int total = outputs;
        for (int v : size) {
            // Example: Size [2 3] with 3 outputs gives 18 samples. Sizes below 1 count as 1.
            total *= Math.max(1, v);
        }
        samples = new float[total];
        byte[] data = dict.getDecodedStream();
        if (data != null && bits > 0) {
            double max = Math.pow(2, bits) - 1;
            long bitPos = 0;
            for (int i = 0; i < total; i++) {
                long value = 0;
                // Samples are read most significant bit first, and bits past the end of the data
                // read as 0.
                for (int b = 0; b < bits; b++, bitPos++) {
                    int index = (int) (bitPos >> 3);
                    int bit = index < data.length ? (data[index] >> (7 - (int) (bitPos & 7))) & 1 : 0;
                    value = (value << 1) | bit;
                }
                // Divided by 2^bits - 1, so with 8 bits, 255 becomes 1.0.
                samples[i] = (float) (value / max);
            }
        }
    }

    @Override
    public float[] compute(float[] input) {
        int m = size.length;
        int[] lowIndex = new int[m];
        float[] fraction = new float[m];
        for (int i = 0; i < m; i++) {
            float x = clipInput(input, i);
            float[] dom = domain != null && domain.length >= 2 * i + 2 ? new float[]{domain[2 * i], domain[2 * i + 1]} : new float[]{0, 1};
            float e = clip(interpolate(x, dom[0], dom[1], encode[2 * i], encode[2 * i + 1]), 0, size[i] - 1);
            // Capped so that lowIndex + 1 stays inside the grid: with size 5 and e = 4.0, lowIndex
            // is 3 and fraction 1.0, so the last sample is reached through the high corner.
            lowIndex[i] = Math.min((int) e, Math.max(0, size[i] - 2));
            fraction[i] = size[i] > 1 ? e - lowIndex[i] : 0;
        }
        float[] out = new float[outputs];
        //add the 2^m corners of the cell around the point, each with its weight
        for (int corner = 0; corner < (1 << m); corner++) {
            float weight = 1;
            int offset = 0, stride = outputs;
            for (int i = 0; i < m; i++) {
                boolean high = (corner & (1 << i)) != 0;
                weight *= high ? fraction[i] : 1 - fraction[i];
                // stride starts at outputs and is multiplied by each size in turn, matching the
                // table layout in which the first input varies fastest.
                offset += (lowIndex[i] + (high && size[i] > 1 ? 1 : 0)) * stride;
                stride *= size[i];
            }
            if (weight != 0) {
                for (int j = 0; j < outputs; j++) {
                    out[j] += weight * samples[offset + j];
                }
            }
        }
        for (int j = 0; j < outputs; j++) {
            if (decode != null && 2 * j + 1 < decode.length) {
                // Maps 0..1 onto the decode pair. With neither Decode nor Range, outputs stay in
                // 0..1.
                out[j] = decode[2 * j] + out[j] * (decode[2 * j + 1] - decode[2 * j]);
            }
        }
        return clipOutput(out);
    }
}
