/*
 * Reads unsigned values of any width from a byte array, most significant bit first, and can scale
 * them into 0..1. Values come either one bit at a time or through a 64-bit buffer refilled a byte
 * at a time. Positions past the end read as zero bits rather than failing.
 */
package com.fenrevia.pdf.color.shading;

public class BitReader {

    private int bitPosition;
    private final byte[] data;
    private long buffer;
    private int bitsInBuffer;
    private int byteIndex;
    private final boolean bufferedMode;
    private final int totalBits;

    /**
     * Initializes a new BitReader instance.
     * @param buffered Indicates whether to operate in buffered mode.
     */
    public BitReader(final byte[] data, final boolean buffered) {
        this.bufferedMode = buffered;
        this.data = data;
        // Fixed at construction; callers compare getBitPosition against it to detect the end of
        // data.
        this.totalBits = (this.data.length * 8);
    }

    /**
     * Reads a bit string from the specified data buffer.
     * @param numBits The number of bits to read.
     * @return A bit string of the specified number of bits.
     */
    private int readBits(int numBits) {

        if (this.bufferedMode) {
            // Buffered mode appends whole bytes below the bits already held until there are
            // enough, then returns the top numBits of them; e.g. byte 0xB4 with read(3) leaves 5
            // bits held and returns 0b101 = 5.
            while (this.bitsInBuffer < numBits) {
                int b = this.byteIndex < this.data.length ? this.data[this.byteIndex] & 0xFF : 0;
                this.byteIndex++;
                this.buffer = (this.buffer << 8) | b;
                this.bitsInBuffer += 8;
            }

            this.bitsInBuffer -= numBits;
            this.bitPosition += numBits;

            return (int) ((this.buffer >>> this.bitsInBuffer) & ((1L << numBits) - 1));
        }

        int num = 0;

        for (int i = 0; i < numBits; i++) {
            num <<= 1;
            final int index = this.bitPosition / 8;
            // Takes bit 7 - position % 8 of the current byte, so bits leave each byte from the
            // high end, the same order as buffered mode.
            num |= index < this.data.length ? (this.data[index] >> (7 - this.bitPosition % 8)) & 1 : 0;
            this.bitPosition++;
        }
        return num;
    }

    /**
     * Returns a bit string from the current position and advances the position.
     * @param numBits The number of bits to read.
     * @return A bit string of the specified number of bits.
     */
    public int read(int numBits) {
        return this.readBits(numBits);
    }

    /**
     * Returns a value normalized to the range 0.0 - 1.0.
     * @param numBits The number of bits in the bit string.
     * @return A float value normalized to the range 0.0 - 1.0.
     */
    public float readNormalized(int numBits) {
        int num = this.readBits(numBits);

        byte[] b = new byte[]{
                (byte) (num >>> 24),
                (byte) (num >>> 16),
                (byte) (num >>> 8),
                (byte) num
        };

        float value = 0;
        // Each supported width divides by its maximum value; e.g. 8 bits reading 128 give 128/255,
        // about 0.502. Any other width, such as 12, yields 0, and for 1, 2 or 4 bits the byte
        // holds at most 15, so its sign never matters.
        switch (numBits) {
            case 1, 2, 4 -> value = b[3] / (float) ((1 << numBits) - 1);
            case 8 -> value = (b[3] & 0xFF) / 255.0f;
            case 16 -> value = ((b[2] & 0xFF) * 256 + (b[3] & 0xFF)) / 65535.0f;
            case 24 ->
                    value = ((b[1] & 0xFF) * 65536 + (b[2] & 0xFF) * 256 + (b[3] & 0xFF)) / 16777215.0f;
            // Widens to an unsigned long so values with the top bit set do not turn negative.
            case 32 ->
                    value = (float) ((num & 0xFFFFFFFFL) / 4294967295.0);
        }
        return value;
    }

    /**
     * Returns the bit position
     */
    public int getBitPosition() {
        return this.bitPosition;
    }

    /**
     * Returns total number of bits.
     */
    public int getTotalBits() {
        return this.totalBits;
    }
}
