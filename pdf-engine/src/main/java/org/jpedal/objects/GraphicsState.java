/*
 * Holds the drawing state of a content stream: the matrix, current point, clip, line style,
 * colours, colour spaces, alpha and blend mode. The clip lives in a separate ClipState, which
 * setClip and addClip update in place. The copy constructor gives a state whose CTM and clip can
 * change without touching the original's.
 */
package org.jpedal.objects;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Area;

import org.jpedal.color.ColorSpace;

/**
 * The graphics state of a content stream: CTM (rows: [a b 0] [c d 0] [e f 1]), clip, stroke,
 * colours and alpha (1 stroke, 2 fill).
 */
public class GraphicsState {

    public float[][] CTM = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};

    public float x, y;

    private ClipState clipState = new ClipState();

    private Area avoidArea;

    private float strokeAlpha = 1, fillAlpha = 1, maxStrokeAlpha = 1, maxFillAlpha = 1;

    private int blendMode = 1111314299;

    public float lineWidth = 1;

    public int lineCap = BasicStroke.CAP_BUTT, lineJoin = BasicStroke.JOIN_MITER;

    public float miterLimit = 10;

    public float[] dashArray;

    public float dashPhase;

    public ColorSpace strokeColorSpace, fillColorSpace;

    public Paint strokeColor = Color.BLACK, fillColor = Color.BLACK;

    public GraphicsState() {
    }

    /** a copy: the CTM and clip are copied, colour spaces shared */
    public GraphicsState(GraphicsState gs) {
        // The rows are cloned, so changing the copy's matrix leaves the original's alone.
        CTM = new float[][]{gs.CTM[0].clone(), gs.CTM[1].clone(), gs.CTM[2].clone()};
        x = gs.x;
        y = gs.y;
        // A new ClipState lets the copy's clip be replaced independently. The Area itself is
        // shared, which is sound because addClip builds a new Area rather than changing the old
        // one.
        clipState = new ClipState();
        clipState.setClip(gs.clipState.getClip());
        avoidArea = gs.avoidArea;
        strokeAlpha = gs.strokeAlpha;
        fillAlpha = gs.fillAlpha;
        maxStrokeAlpha = gs.maxStrokeAlpha;
        maxFillAlpha = gs.maxFillAlpha;
        blendMode = gs.blendMode;
        lineWidth = gs.lineWidth;
        lineCap = gs.lineCap;
        lineJoin = gs.lineJoin;
        miterLimit = gs.miterLimit;
        // The dash array is shared between the two states, not copied.
        dashArray = gs.dashArray;
        dashPhase = gs.dashPhase;
        strokeColorSpace = gs.strokeColorSpace;
        fillColorSpace = gs.fillColorSpace;
        strokeColor = gs.strokeColor;
        fillColor = gs.fillColor;
    }

    public ClipState getClipState() {
        return clipState;
    }

    public void setClipState(ClipState clipState) {
        this.clipState = clipState;
    }

    public Area getClippingShape() {
        return clipState.getClip();
    }

    /** replaces the clip (null removes it) */
    public void setClip(Area clip) {
        clipState.setClip(clip);
    }

    /** intersects the clip with area */
    public void addClip(Area area) {
        // Copying area keeps the caller's shape unchanged by the intersection; with no clip yet,
        // the copy becomes the clip. For example, a clip spanning x 0 to 10 intersected with x 5
        // to 15 leaves x 5 to 10.
        Area clip = new Area(area);
        if (clipState.getClip() != null) {
            clip.intersect(clipState.getClip());
        }
        clipState.setClip(clip);
    }

    public void setAvoidArea(Area avoidArea) {
        this.avoidArea = avoidArea;
    }

    public float getAlpha(int type) {
        // Any type other than 1 reads the fill alpha.
        return type == 1 ? strokeAlpha : fillAlpha;
    }

    public void setAlpha(int type, float alpha) {
        if (type == 1) {
            strokeAlpha = alpha;
        } else {
            fillAlpha = alpha;
        }
    }

    public float getMaxAlpha(int type) {
        return type == 1 ? maxStrokeAlpha : maxFillAlpha;
    }

    public int getBlendMode() {
        return blendMode;
    }
}
