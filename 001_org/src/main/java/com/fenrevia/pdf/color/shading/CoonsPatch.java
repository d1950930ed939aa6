package com.fenrevia.pdf.color.shading;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * One Coons patch: 12 boundary control points and 4 corner colours.
 */
public class CoonsPatch {

    private final Point2D[] points;
    private final Color[] colors;

    public CoonsPatch(Point2D[] points, Color[] colors) {
        this.points = points;
        this.colors = colors;
    }

    public CoonsPatch copy() {
        return new CoonsPatch(points.clone(), colors.clone());
    }

    public void transform(AffineTransform at) {
    }

    public GeneralPath getPath() {
        return new GeneralPath();
    }

    public Color getColor(Point p, boolean fast) {
        return null;
    }
}
