/*
 * Works out each page's crop box and rotation from its page dictionary on first request and caches
 * them as a five-value array, which the getters then read. Boxes are normalised, the crop box is
 * cut to the media box, and /Rotate is reduced to a right angle.
 */
package org.jpedal.objects;

import java.util.HashMap;
import java.util.Map;

import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.raw.PdfDictionary;

/**
 * The sizes and rotation of a document's pages: the crop box (within the media box) and /Rotate.
 */
public class PdfPageData {

    private static final int MEDIA_BOX = PdfDictionary.getKey("MediaBox"), CROP_BOX = PdfDictionary.getKey("CropBox"),
            ROTATE = PdfDictionary.getKey("Rotate");

    private final PdfObjectReader reader;

    /** page -> crop box x, y, width, height and rotation */
    private final Map<Integer, int[]> pages = new HashMap<>();

    public PdfPageData(PdfObjectReader reader) {
        this.reader = reader;
    }

    /**
     * Synchronized, so two threads asking for the same uncached page share one read and one stored
     * array.
     */
    private synchronized int[] page(int page) {
        return pages.computeIfAbsent(page, this::read);
    }

    private int[] read(int page) {
        PdfDictionary dictionary = reader == null ? null : reader.getPage(page);
        if (dictionary == null) {
            // With no reader or no page dictionary, every value is 0.
            return new int[5];
        }
        // a missing or unreadable media box is US Letter
        float[] media = box(dictionary.getFloatArray(MEDIA_BOX), new float[]{0, 0, 612, 792});
        float[] crop = box(dictionary.getFloatArray(CROP_BOX), media);
        // Intersects the crop box with the media box; if they do not overlap, the whole media box
        // is used.
        float x0 = Math.max(crop[0], media[0]), y0 = Math.max(crop[1], media[1]);
        float x1 = Math.min(crop[2], media[2]), y1 = Math.min(crop[3], media[3]);
        if (x1 <= x0 || y1 <= y0) {
            x0 = media[0];
            y0 = media[1];
            x1 = media[2];
            y1 = media[3];
        }
        Object rotate = dictionary.get(ROTATE);
        // Rounds to the nearest right angle and folds the result into 0 to 359: -90 gives 270, 100
        // gives 90, and 450 gives 90. A missing or non-numeric value gives 0.
        int rotation = rotate instanceof Number n ? Math.round(n.floatValue() / 90) * 90 : 0;
        rotation = ((rotation % 360) + 360) % 360;
        return new int[]{Math.round(x0), Math.round(y0), Math.round(x1 - x0), Math.round(y1 - y0), rotation};
    }

    /** the rectangle as x0, y0, x1, y1 with x0 < x1 and y0 < y1, or the default */
    private static float[] box(float[] rect, float[] def) {
        // Fewer than four numbers, or a zero width or height, falls back to def. Corners given in
        // either order are sorted, so [612 792 0 0] becomes [0 0 612 792].
        if (rect == null || rect.length < 4 || rect[0] == rect[2] || rect[1] == rect[3]) {
            return def;
        }
        return new float[]{Math.min(rect[0], rect[2]), Math.min(rect[1], rect[3]), Math.max(rect[0], rect[2]), Math.max(rect[1], rect[3])};
    }

    public int getCropBoxWidth(int page) {
        return page(page)[2];
    }

    public int getCropBoxHeight(int page) {
        return page(page)[3];
    }

    public int getCropBoxX(int page) {
        return page(page)[0];
    }

    public int getCropBoxY(int page) {
        return page(page)[1];
    }

    /** 0, 90, 180 or 270 */
    public int getRotation(int page) {
        return page(page)[4];
    }
}
