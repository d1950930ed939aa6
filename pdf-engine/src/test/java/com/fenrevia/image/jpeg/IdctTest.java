/*
 * Runs Idct.transformBlock on a block stored at offset 64 of a component's content, with only the
 * DC coefficient set, and expects a flat block of equal samples while the 64 values before the
 * offset stay zero.
 */
package com.fenrevia.image.jpeg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class IdctTest {

    @Test
    void dcOnlyBlockGivesFlatBlockAtLevelShiftPlusDcOverEight() {
        Component component = new Component();
        component.content = new int[64 + 64];
        component.quantizationTable = new int[64];
        Arrays.fill(component.quantizationTable, 1);
        // With every quantization entry 1, DC 80 gives 80 / 8 = 10 per sample, plus the level
        // shift of 128, so each sample is 138.
        component.content[64] = 80;

        Idct.transformBlock(component, 64);

        for (int n = 0; n < 64; n++) {
            assertEquals(138, component.content[64 + n], "sample " + n);
            assertEquals(0, component.content[n], "block before the offset untouched");
        }
    }
}
