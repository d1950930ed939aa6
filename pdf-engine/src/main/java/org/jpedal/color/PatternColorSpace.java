/*
 * Colours a pattern colour space by passing components straight to the base space, as uncoloured
 * patterns need; with no base it has one component and paints black.
 */
package org.jpedal.color;

/**
 * Pattern: the paint comes from the pattern the scn operator names; an uncoloured pattern's
 * components are in the base space.
 */
public class PatternColorSpace extends ColorSpace {

    private final ColorSpace base;

    PatternColorSpace(ColorSpace base) {
        id = 1146450818;
        this.base = base;
        componentCount = base != null ? base.getColorComponentCount() : 1;
    }

    @Override
    protected void toRGB(float[] comps, float[] rgb) {
        if (base != null) {
            base.toRGB(comps, rgb);
        } else {
            rgb[0] = rgb[1] = rgb[2] = 0;
        }
    }
}
