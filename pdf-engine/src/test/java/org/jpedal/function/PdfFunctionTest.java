/*
 * Creates functions with PdfFunction.create from dictionaries and checks compute for each PDF
 * function type: sampled (0), exponential (2), stitching (3) and PostScript calculator (4). Every
 * result is compared within 0.01.
 */
package org.jpedal.function;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import org.jpedal.objects.raw.PdfDictionary;
import org.junit.jupiter.api.Test;

class PdfFunctionTest {

    static PdfDictionary dict(byte[] stream, Object... keyValues) {
        PdfDictionary d = new PdfDictionary();
        for (int i = 0; i < keyValues.length; i += 2) {
            d.put((String) keyValues[i], keyValues[i + 1]);
        }
        d.setDecodedStream(stream);
        return d;
    }

    static void check(PdfDictionary d, float[] in, float... expected) {
        assertArrayEquals(expected, PdfFunction.create(d).compute(in), 0.01f);
    }

    /**
     * A one-output type 2 function with N 1, giving c0 + x * (c1 - c0) over 0..1.
     */
    static PdfDictionary linear(int c0, int c1) {
        return dict(null, "FunctionType", 2, "Domain", new Object[]{0, 1}, "C0", new Object[]{c0}, "C1", new Object[]{c1}, "N", 1);
    }

    @Test
    void sampled() {
        // Three 8-bit samples 0, 255 and 0 become 0, 1 and 0 through Range, placed at x = 0, 0.5
        // and 1. Input 0.25 falls halfway between the first two samples, so 0.5.
        PdfDictionary d = dict(new byte[]{0, (byte) 255, 0}, "FunctionType", 0, "Domain", new Object[]{0, 1},
                "Range", new Object[]{0, 1}, "Size", new Object[]{3}, "BitsPerSample", 8);
        check(d, new float[]{0.25f}, 0.5f);
        check(d, new float[]{0.5f}, 1f);
        check(d, new float[]{1f}, 0f);
    }

    @Test
    void exponential() {
        // With N 2 each output is C0 + x^2 (C1 - C0): at 0.5, x^2 is 0.25, giving 0.25 and 1 -
        // 0.25 = 0.75.
        check(dict(null, "FunctionType", 2, "Domain", new Object[]{0, 1}, "C0", new Object[]{0, 1}, "C1", new Object[]{1, 0}, "N", 2),
                new float[]{0.5f}, 0.25f, 0.75f);
    }

    @Test
    void stitching() {
        // Bound 0.5 splits the domain, and each half is encoded onto 0..1. Input 0.1 becomes 0.2
        // in linear(0, 1), giving 0.2; input 0.6 becomes (0.6 - 0.5) / 0.5 = 0.2 in linear(1, 0),
        // giving 0.8.
        PdfDictionary d = dict(null, "FunctionType", 3, "Domain", new Object[]{0, 1}, "Functions", new Object[]{linear(0, 1), linear(1, 0)},
                "Bounds", new Object[]{0.5f}, "Encode", new Object[]{0, 1, 0, 1});
        check(d, new float[]{0.1f}, 0.2f);
        check(d, new float[]{0.6f}, 0.8f);
    }

    @Test
    void postScriptCalculator() {
        // With inputs 0.2 and 0.8, "2 copy gt" tests 0.2 > 0.8, which is false, so "exch pop"
        // keeps the larger 0.8.
        byte[] program = "{ 2 copy gt { pop } { exch pop } ifelse dup 0.5 mul 0.1 3 1 roll add }".getBytes(StandardCharsets.ISO_8859_1);
        PdfDictionary d = dict(program, "FunctionType", 4, "Domain", new Object[]{0, 1, 0, 1}, "Range", new Object[]{0, 1, 0, 1});
        // max 0.8, half 0.4, then 0.1 rolled under them: 0.1 and 0.8 + 0.4 clipped to the range
        check(d, new float[]{0.2f, 0.8f}, 0.1f, 1f);
    }
}
