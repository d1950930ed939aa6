package org.jpedal.objects;

import org.jpedal.io.PdfObjectReader;

/**
 * The sizes and rotation of a document's pages: the crop box (within the media box) and /Rotate.
 */
public class PdfPageData implements g {

    public PdfPageData(PdfObjectReader reader) {
    }

    public int getCropBoxWidth(int page) {
        return 0;
    }

    public int getCropBoxHeight(int page) {
        return 0;
    }

    public int getCropBoxX(int page) {
        return 0;
    }

    public int getCropBoxY(int page) {
        return 0;
    }

    public int getRotation(int page) {
        return 0;
    }

    @Override
    public int p(int page) {
        return getCropBoxHeight(page);
    }

    @Override
    public int n(int page) {
        return getCropBoxWidth(page);
    }

    @Override
    public int d(int page) {
        return getCropBoxX(page);
    }

    @Override
    public int c(int page) {
        return getCropBoxY(page);
    }

    @Override
    public int h(int page) {
        return getCropBoxWidth(page);
    }

    @Override
    public int b(int page) {
        return getCropBoxHeight(page);
    }

    @Override
    public int s(int page) {
        return getRotation(page);
    }
}
