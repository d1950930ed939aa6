/*
 * Holds an image's raw sample bytes along with the width, height, bits per sample and component
 * count needed to read them. It is a mutable holder whose fields can each be replaced after
 * construction. The image type and removed flag start at 0 and false.
 */
package org.jpedal.parser.image.data;

/**
 * The samples of an image and their layout.
 */
public class ImageData {

    private byte[] objectData;
    private int width, height, depth, compCount, imageType;
    private boolean removed;

    /**
     * Keeps the array reference it is given, so later changes to that array are seen through
     * getObjectData.
     */
    public ImageData(byte[] objectData, int width, int height, int depth, int compCount) {
        this.objectData = objectData;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.compCount = compCount;
    }

    public byte[] getObjectData() {
        return objectData;
    }

    public void setObjectData(byte[] objectData) {
        this.objectData = objectData;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getCompCount() {
        return compCount;
    }

    public void setCompCount(int compCount) {
        this.compCount = compCount;
    }

    /** 0 for a plain image */
    public int getImageType() {
        return imageType;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }
}
