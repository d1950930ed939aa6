/*
 * Holds the clip area of one graphics state; a null area means drawing is not clipped.
 */
package org.jpedal.objects;

import java.awt.geom.Area;

/**
 * The clip of a graphics state: null means no clip.
 */
public class ClipState {

    private Area clip;

    public Area getClip() {
        return clip;
    }

    public void setClip(Area clip) {
        this.clip = clip;
    }
}
