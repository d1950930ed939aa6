/*
 * Holds the settings and state shared while a page is drawn: the base file name, layer data and
 * hidden layer ids, the clip shape, page rotation and index, and flags set once per page through
 * setRenderFlags. A lock with an x/y offset lets annotation drawing record the corner of the box
 * it draws into. A nesting depth, a cache switch and a set of pending object numbers are exposed
 * for callers to read and change, and most members are plain accessors over fields.
 */
package org.jpedal.parser;

import java.awt.Shape;
import java.util.HashSet;
import java.util.Set;

import org.jpedal.external.ImageHandler;
import org.jpedal.external.RenderListener;
import org.jpedal.objects.layers.LayerState;
import org.jpedal.objects.structuredtext.TextStructure;

public class RenderState {

    /**
     * base name of the file in use
     */
    String fileName = "";

    public boolean forceRebuild;

    //Layers
    public LayerState layerState;
    /**
     * The set is final, so callers change its contents but never replace it; it starts with room
     * for 50 ids.
     */
    public final Set<Integer> hiddenLayerIds = new HashSet<>(50);

    public boolean clipped;

    boolean hidden;

    /**
     * object to handle clip drawing
     */
    public Shape clipShape;

    /**
     * scale stays at -1 until setScale is called.
     */
    protected float scale = -1;

    protected RenderListener renderListener;

    protected TextStructure textStructure;

    //keep track of page in actual render
    private int pageIndex;

    /**
     * used to pass images through to formhandler
     */
    ImageHandler imageHandler;

    public RenderState() {

    }

    /**
     * Stores the lower-case base name of the file, without path or extension
     */
    public void setFileName(final String file_name) {

        // A null name keeps the previous value, initially empty. The text is cut after the last
        // '/', then after the last '\\', then from the last '.' on, e.g. "/tmp/Report.Final.PDF"
        // becomes "report.final".
        if (file_name != null) {
            fileName = file_name.toLowerCase();
            int ptr = fileName.lastIndexOf('/');
            if (ptr != -1) {
                fileName = fileName.substring(ptr + 1);
            }

            ptr = fileName.lastIndexOf('\\');
            if (ptr != -1) {
                fileName = fileName.substring(ptr + 1);
            }

            ptr = fileName.lastIndexOf('.');
            if (ptr != -1) {
                fileName = fileName.substring(0, ptr);
            }
        }
    }

    /**
     * retrieve the reference to the registered listener
     */
    public RenderListener getRenderListener() {
        return renderListener;
    }

    public boolean isReversed() {
        return reversed;
    }

    protected boolean reversed;

    public boolean isFullPage() {
        return fullPage;
    }

    protected boolean fullPage;

    /**
     * Set render flags once per page
     */
    public void setRenderFlags(final boolean reversed, final boolean fullPage,
            final int fieldFlags, final int annotFlags, final boolean smoothed,
            final boolean embedded) {
        this.reversed = reversed;
        this.fullPage = fullPage;
        this.fieldFlags = fieldFlags;
        this.annotFlags = annotFlags;
        this.smoothed = smoothed;
        this.embedded = embedded;

        // Cache the commonly-needed flags derived from the bitmasks directly
        visible = (annotFlags & 1) == 0;
        selected = fullPage && (fieldFlags & 1) == 1;
        readOnly = (annotFlags & 64) == 64;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isExportable() {
        return exportable;
    }

    public boolean isSmoothed() {
        return smoothed;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getFieldFlags() {
        return fieldFlags;
    }

    public int getAnnotFlags() {
        return annotFlags;
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(final int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public TextStructure getTextStructure() {
        return textStructure;
    }

    boolean hasTextStructure() {
        return textStructure != null;
    }

    private boolean resetPending;

    /**
     * Until setRenderFlags runs, a page is treated as visible.
     */
    private boolean visible = true; // default - assume visible unless told otherwise

    private boolean exportable;

    private boolean selected;

    private boolean readOnly;

    boolean embedded;

    private boolean dirty;

    protected boolean suppressed;

    private boolean smoothed;

    private boolean locked;

    private float offsetX;

    private float offsetY;

    public boolean isResetPending() {
        return resetPending;
    }

    void setResetPending(final boolean newResetPending) {
        this.resetPending = newResetPending;
    }

    public void setScale(float scale) {

        this.scale = scale;
    }

    public String getFileName() {
        return this.fileName;
    }

    public int getPageRotation() {
        return pageRotation;
    }

    public void setPageRotation(int pageRotation) {
        this.pageRotation = pageRotation;
    }

    int pageRotation;

    int fieldFlags;

    int annotFlags;

    public void setImageHandler(final ImageHandler handler) {
        this.imageHandler = handler;
    }

    public ImageHandler getImageHandler() {
        return imageHandler;
    }

    /**
     * setLocked leaves the offset alone, so getOffsetX and getOffsetY keep the last recorded
     * corner after unlocking.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setOffset(float x, float y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    private int nestingDepth;

    /**
     * Caching is on until setCacheEnabled turns it off.
     */
    private boolean cacheEnabled = true;

    private Set<Integer> pendingObjects = new HashSet<Integer>(50);

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public void setLayerState(final LayerState layerState) {
        this.layerState = layerState;
    }

    public int getNestingDepth() {
        return nestingDepth;
    }

    public void setCacheEnabled(boolean enabled) {
        this.cacheEnabled = enabled;
    }

    public void setNestingDepth(int depth) {
        this.nestingDepth = depth;
    }

    /**
     * The live set is returned, so callers add and remove entries in this same object.
     */
    public Set<Integer> getPendingObjects() {
        return pendingObjects;
    }
}
