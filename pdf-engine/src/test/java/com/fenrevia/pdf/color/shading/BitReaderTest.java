/*
 * Checks that BitReader reads most significant bit first across byte boundaries, gives the same
 * results buffered and unbuffered, and scales readNormalized values to 0..1.
 */
package com.fenrevia.pdf.color.shading;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BitReaderTest {

    @Test
    void wholeAndPartBytes() {
        for (boolean buffered : new boolean[]{true, false}) {
            BitReader r = new BitReader(new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0xB4, (byte) 0xC0}, buffered);
            assertEquals(0x12345678, r.read(32));
            // After the four whole bytes, 0xB4 is 1011 0100: one bit gives 1, two bits 01 give 1,
            // four bits 1010 give 10, and one bit gives 0. Two bits of 0xC0 are then 11, which is
            // 3 of a maximum 3, so 1.0. That makes 32 + 1 + 2 + 4 + 1 + 2 = 42 bits read.
            assertEquals(1, r.read(1));
            assertEquals(1, r.read(2));
            assertEquals(10, r.read(4));
            assertEquals(0, r.read(1));
            assertEquals(1f, r.readNormalized(2));
            assertEquals(42, r.getBitPosition());
        }
    }

    @Test
    void thirtyTwoBitsAfterPartByte() {
        BitReader r = new BitReader(new byte[]{(byte) 0xF1, 0x23, 0x45, 0x67, (byte) 0x80}, true);
        // The high nibble of 0xF1 is 15. The next 32 bits straddle five bytes, from the low nibble
        // 1 through the high nibble 8, giving 0x12345678 only if the reader joins a part byte
        // correctly.
        assertEquals(15, r.read(4));
        assertEquals(0x12345678, r.read(32));
        assertEquals(1f, new BitReader(new byte[]{(byte) 0x80}, true).readNormalized(1));
    }
}
