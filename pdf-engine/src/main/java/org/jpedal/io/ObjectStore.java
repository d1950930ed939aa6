package org.jpedal.io;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

/**
 * The store of the images decoded for a page, saved to the temp folder and loaded when painted.
 */
public class ObjectStore extends i {

    private final Set<String> saved = new HashSet<>();

    @Override
    public boolean a(String uid, BufferedImage image, boolean useGlobalCache, boolean imageMask, boolean backgroundKnockOut, String renderMode) {
        saved.add(uid);
        return super.a(uid, image, useGlobalCache, imageMask, backgroundKnockOut, renderMode);
    }

    /** deletes the images saved through this store */
    public void flush() {
        for (String uid : saved) {
            delete(uid);
        }
        saved.clear();
    }
}
