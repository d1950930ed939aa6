/*
 * Keeps decoded images out of memory by writing each one as a PNG named after its uid and reading
 * it back on request. The folder comes from tempDir on every call; when tempDir is null or empty,
 * a pdfstore folder under the system temp directory is used instead. Only uids passed to
 * saveStoredImage are recorded, so flush removes those files and nothing else in the folder.
 */
package org.jpedal.io;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.jpedal.utils.LogWriter;

/**
 * The image store: images of a page are saved under their uid as PNG files in the temp folder
 * tempDir, and loaded back when the page is painted.
 */
public class ObjectStore {

    /** the engine's temp folder */
    public static String tempDir;

    private final Set<String> saved = new HashSet<>();

    private File folder() {
        String dir = tempDir;
        if (dir == null || dir.isEmpty()) {
            dir = System.getProperty("java.io.tmpdir") + File.separator + "pdfstore";
        }
        File folder = new File(dir);
        folder.mkdirs();
        return folder;
    }

    private File fileFor(String uid) {
        // Every character other than a letter, digit, underscore, dot or dash becomes an
        // underscore. Two uids that differ only in such characters therefore share one file.
        return new File(folder(), uid.replaceAll("[^A-Za-z0-9_.-]", "_") + ".png");
    }

    /**
     * Saves the image under uid; returns true when it could not be saved.
     */
    public boolean saveStoredImage(String uid, BufferedImage image, boolean useGlobalCache, boolean imageMask, boolean backgroundKnockOut, String renderMode) {
        // Recorded even when the write then fails, so flush also tries to delete that file.
        saved.add(uid);
        try {
            ImageIO.write(image, "png", fileFor(uid));
            return false;
        } catch (IOException e) {
            LogWriter.writeLog("Unable to save image " + uid + ": " + e.getMessage());
            return true;
        }
    }

    /** the image saved under uid, or null */
    public BufferedImage loadStoredImage(String uid) {
        File file = fileFor(uid);
        try {
            return file.exists() ? ImageIO.read(file) : null;
        } catch (IOException e) {
            LogWriter.writeLog("Unable to load image " + uid + ": " + e.getMessage());
            return null;
        }
    }

    /** deletes the image saved under uid */
    protected void delete(String uid) {
        fileFor(uid).delete();
    }

    /** deletes the images saved through this store */
    public void flush() {
        for (String uid : saved) {
            delete(uid);
        }
        saved.clear();
    }
}
