/*
 * Holds one Coons patch of a mesh shading and answers two questions about it: its outline as four
 * cubic Bézier curves, and the colour at a device point inside it. To find a colour, it samples
 * the Coons surface once onto an (n+1) x (n+1) grid and splits each cell into two triangles. It
 * then finds the triangle that holds the point, reads (u, v) back from barycentric coordinates and
 * mixes the corner colours there. The grid and the last cell hit are cached between calls, and
 * transform() drops them.
 */
package com.fenrevia.pdf.color.shading;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * One Coons patch: 12 boundary control points and 4 corner colours.
 * Points run round the boundary from corner 0: 0-3 one side, 3-6, 6-9, then 9-11 back to 0;
 * the colours belong to the corners 0, 3, 6 and 9.
 */
public class CoonsPatch {

    /**
     * Twelve boundary control points; transform() puts new Point2D objects into this array rather
     * than changing the existing ones.
     */
    private final Point2D[] points;
    /**
     * Colours of corners 0, 3, 6 and 9 in that order, weighted in colorAt.
     */
    private final Color[] colors;

    /** surface points on an n x n grid of (u, v), made when a colour is first asked for */
    private double[][] grid;
    /**
     * gridSize is the n the grid was built for; lastCell is the cell index (i * n + j) that held
     * the previous point, tried first by getColor.
     */
    private int gridSize, lastCell;

    public CoonsPatch(Point2D[] points, Color[] colors) {
        this.points = points;
        this.colors = colors;
    }

    /**
     * The arrays are cloned and transform() stores new points, so transforming the copy leaves
     * this patch's points as they are.
     */
    public CoonsPatch copy() {
        return new CoonsPatch(points.clone(), colors.clone());
    }

    public void transform(AffineTransform at) {
        for (int i = 0; i < points.length; i++) {
            points[i] = at.transform(points[i], null);
        }
        // Dropping the grid makes the next getColor resample the surface at the new coordinates.
        grid = null;
    }

    public GeneralPath getPath() {
        GeneralPath path = new GeneralPath();
        path.moveTo(points[0].getX(), points[0].getY());
        // i takes 1, 4, 7 and 10: points i and i+1 are the control points and the curve ends at
        // i+2, which wraps to point 0 on the last side.
        for (int i = 1; i < 12; i += 3) {
            Point2D end = points[(i + 2) % 12];
            path.curveTo(points[i].getX(), points[i].getY(), points[i + 1].getX(), points[i + 1].getY(), end.getX(), end.getY());
        }
        path.closePath();
        return path;
    }

    /**
     * The colour at a point inside the patch, found on a grid of the surface (finer when fast,
     * as few patches are drawn then); a point just outside the grid takes its nearest cell.
     */
    public Color getColor(Point p, boolean fast) {
        // The grid must match n, so alternating fast and slow calls rebuilds it each time.
        int n = fast ? 16 : 4;
        if (grid == null || gridSize != n) {
            buildGrid(n);
        }
        double[] uv = new double[2], bestUV = new double[2];
        double best = Double.MAX_VALUE;
        //the cell of the last point first: neighbouring pixels mostly share it
        for (int cell = -1; cell < n * n && best > 0; cell++) {
            int c = cell < 0 ? lastCell : cell;
            for (int t = 0; t < 2; t++) {
                // Cell c is grid step i = c / n along u and j = c % n along v; with n 4, c 6 is
                // cell (1, 2).
                double outside = locate(c / n, c % n, t, p, uv);
                if (outside < best) {
                    best = outside;
                    bestUV[0] = uv[0];
                    bestUV[1] = uv[1];
                    lastCell = c;
                }
            }
        }
        // Clamping keeps u and v in 0..1 when the best triangle does not contain the point.
        return colorAt(Math.max(0, Math.min(1, bestUV[0])), Math.max(0, Math.min(1, bestUV[1])));
    }

    /**
     * How far p lies outside triangle t of cell (i, j) (0 inside), and its (u, v) there; the
     * triangles are (i,j) (i+1,j) (i,j+1) and (i+1,j+1) (i,j+1) (i+1,j).
     */
    private double locate(int i, int j, int t, Point p, double[] uv) {
        // p is written as a + s(b - a) + r(c - a) and s, r are solved by Cramer's rule. For t 0, b
        // is one step along u and c one along v, so u = (i + s) / n; for t 1 both edges point
        // back, hence the minus sign. Example: n 4, cell (1, 2), t 0, s 0.25, r 0.5 gives u = 1.25
        // / 4 = 0.3125 and v = 2.5 / 4 = 0.625.
        int n = gridSize, ai = i + t, aj = j + t, bi = i + 1 - t, cj = j + 1 - t;
        double[] a = grid[ai * (n + 1) + aj], b = grid[bi * (n + 1) + aj], c = grid[ai * (n + 1) + cj];
        double det = (b[0] - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (b[1] - a[1]);
        // A triangle the surface folds flat has no solution, and this value is never below the
        // starting best, so it is never chosen.
        if (det == 0) {
            return Double.MAX_VALUE;
        }
        double s = ((p.x - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (p.y - a[1])) / det;
        double r = ((b[0] - a[0]) * (p.y - a[1]) - (p.x - a[0]) * (b[1] - a[1])) / det;
        double sign = t == 0 ? 1 : -1;
        uv[0] = (ai + sign * s) / n;
        uv[1] = (aj + sign * r) / n;
        // Sum of how far s, r and 1 - s - r fall below zero; a rough distance used only to rank
        // triangles.
        return Math.max(0, -s) + Math.max(0, -r) + Math.max(0, s + r - 1);
    }

    /** the corner colours mixed bilinearly: u runs from corner 0 to 9, v from corner 0 to 3 */
    private Color colorAt(double u, double v) {
        // The weights sum to 1 and, with u and v in 0..1, keep each channel in 0..255; the corner
        // colours' alpha is not used.
        double[] w = {(1 - u) * (1 - v), (1 - u) * v, u * v, u * (1 - v)};
        double r = 0, g = 0, b = 0;
        for (int i = 0; i < 4; i++) {
            r += w[i] * colors[i].getRed();
            g += w[i] * colors[i].getGreen();
            b += w[i] * colors[i].getBlue();
        }
        return new Color((int) Math.round(r), (int) Math.round(g), (int) Math.round(b));
    }

    private void buildGrid(int n) {
        gridSize = n;
        // Reset because an old index could lie beyond n * n of a smaller grid.
        lastCell = 0;
        grid = new double[(n + 1) * (n + 1)][];
        for (int i = 0; i <= n; i++) {
            for (int j = 0; j <= n; j++) {
                // Stored at i * (n + 1) + j, i for u and j for v, the layout locate reads.
                grid[i * (n + 1) + j] = surface((double) i / n, (double) j / n);
            }
        }
    }

    /** the Coons surface at (u, v) */
    private double[] surface(double u, double v) {
        double[] out = new double[2];
        for (int k = 0; k < 2; k++) {
            double c1 = bezier(u, 0, 11, 10, 9, k), c2 = bezier(u, 3, 4, 5, 6, k);
            double d1 = bezier(v, 0, 1, 2, 3, k), d2 = bezier(v, 9, 8, 7, 6, k);
            double corners = (1 - u) * (1 - v) * coord(0, k) + (1 - u) * v * coord(3, k) + u * v * coord(6, k) + u * (1 - v) * coord(9, k);
            // The two u-curves blended by v plus the two v-curves blended by u, minus the bilinear
            // mix of the corners, which both blends count. At (0, 0) each term gives point 0, so
            // the surface passes through corner 0, and likewise through corners 3, 6 and 9.
            out[k] = (1 - v) * c1 + v * c2 + (1 - u) * d1 + u * d2 - corners;
        }
        return out;
    }

    /**
     * Cubic Bézier in Bernstein form over four point indices, for coordinate k (0 x, 1 y).
     */
    private double bezier(double t, int p0, int p1, int p2, int p3, int k) {
        double s = 1 - t;
        return s * s * s * coord(p0, k) + 3 * s * s * t * coord(p1, k) + 3 * s * t * t * coord(p2, k) + t * t * t * coord(p3, k);
    }

    private double coord(int i, int k) {
        return k == 0 ? points[i].getX() : points[i].getY();
    }
}
