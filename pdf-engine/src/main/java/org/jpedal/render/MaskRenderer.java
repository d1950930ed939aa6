/*
 * A PageRenderer that is built only by setting its image store to the given object store. All
 * drawing behaviour is inherited.
 */
package org.jpedal.render;

import org.jpedal.io.ObjectStore;

/**
 * A renderer that draws a form or mask into an image buffer.
 */
public class MaskRenderer extends PageRenderer {

    public MaskRenderer(int pageNumber, boolean addBackground, int defaultSize, ObjectStore store) {
        imageStore = store;
    }
}
