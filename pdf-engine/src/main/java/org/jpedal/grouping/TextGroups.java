/*
 * Stores each glyph as it is added and builds lines from them on demand. Glyphs are turned so
 * every line runs left to right, sorted by direction and then top to bottom, grouped into rows by
 * vertical centre, and each row is laid out as a Line holding its text and one box per character.
 * A space is inserted at a gap wider than SPACE ems, and a new part starts at one wider than SPLIT
 * ems. Lines built from all glyphs are cached and dropped when a glyph is added; extractText
 * builds its own lines from a subset. Line.box maps character boxes back to page space for the
 * results.
 */
package org.jpedal.grouping;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;


/**
 * The text of a decoded page with its positions: search, text in a rectangle, line boxes.
 * Positions are in page space (y up).
 */
public class TextGroups {

    /** a gap wider than this (in ems) between glyphs of a line is a space */
    private static final float SPACE = 0.15f;

    /** a gap wider than this (in ems) starts a new part of the line (another column) */
    private static final float SPLIT = 3;

    /** one glyph: its text, box, and the direction its line runs in (quarter turns from left to right) */
    private record Glyph(String text, float x, float y, float w, float h, float size, int dir) {
        /** the glyph turned so that its line runs left to right */
        Glyph turned() {
            // Rotates the box so that its line runs left to right; w and h swap for the quarter
            // turns. Under dir 2, a glyph at x = 100 with w = 10 becomes x = -110, so sorting by x
            // follows reading order.
            return switch (dir) {
                case 1 -> new Glyph(text, y, -x - w, h, w, size, dir);
                case 2 -> new Glyph(text, -x - w, -y - h, w, h, size, dir);
                case 3 -> new Glyph(text, -y - h, x, h, w, size, dir);
                default -> this;
            };
        }

        float centerY() {
            return y + h / 2;
        }

        boolean isSpace() {
            // A blank glyph adds no text; it only marks a word gap.
            return text.isBlank();
        }
    }

    /** a line of text, with the box [x1, y1, x2, y2, font size] of each character */
    private static final class Line {
        final int dir;
        final StringBuilder text = new StringBuilder();
        final List<float[]> boxes = new ArrayList<>();
        /** where each part of the line begins, as a character index */
        final List<Integer> parts = new ArrayList<>();

        Line(int dir) {
            this.dir = dir;
        }

        void add(String chars, float x1, float y1, float x2, float y2, float size) {
            // A glyph's width is shared evenly among its characters, so "fi" from a ligature 10
            // wide gives two boxes 5 wide.
            float step = (x2 - x1) / chars.length();
            for (int n = 0; n < chars.length(); n++) {
                text.append(chars.charAt(n));
                boxes.add(new float[]{x1 + n * step, y1, x1 + (n + 1) * step, y2, size});
            }
        }

        /** the union of the boxes of characters [from, to), turned back into page space */
        float[] box(int from, int to) {
            // Starts from extreme values so the first box sets every edge. The size is the largest
            // in the range.
            float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, 0};
            for (float[] b : boxes.subList(from, to)) {
                box[0] = Math.min(box[0], b[0]);
                box[1] = Math.min(box[1], b[1]);
                box[2] = Math.max(box[2], b[2]);
                box[3] = Math.max(box[3], b[3]);
                box[4] = Math.max(box[4], b[4]);
            }
            // Undoes turned(): for dir 1, turned mapped (x, y) to (y, -x), so here x runs from -y2
            // to -y1 and y from x1 to x2.
            return switch (dir) {
                case 1 -> new float[]{-box[3], box[0], -box[1], box[2], box[4]};
                case 2 -> new float[]{-box[2], -box[3], -box[0], -box[1], box[4]};
                case 3 -> new float[]{box[1], -box[2], box[3], -box[0], box[4]};
                default -> box;
            };
        }
    }

    private final List<Glyph> glyphs = new ArrayList<>();

    private List<Line> lines;

    /**
     * Records a glyph shown on the page: its text, its box (lower-left x, y, width, height) and
     * its font size, all in page space, and the direction of its line in quarter turns
     * anticlockwise from left to right.
     */
    public void addGlyph(String text, float x, float y, float width, float height, float fontSize, int direction) {
        // Code points U+FB00 to U+FB06 are the Latin ligatures; NFKC spells them out as letters.
        if (text.length() == 1 && text.charAt(0) >= '\uFB00' && text.charAt(0) <= '\uFB06') {
            // a ligature (fi, fl...) is kept as its letters, so that words are found
            text = java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFKC);
        }
        // & 3 brings any int into 0..3: -1 gives 3 and 4 gives 0.
        glyphs.add(new Glyph(text, x, y, width, height, fontSize, direction & 3));
        // Drops the cached lines so the next query includes this glyph.
        lines = null;
    }

    /**
     * The glyphs chosen grouped in lines, top to bottom, each read left to right (lines that run
     * another way follow, read as they run).
     */
    private List<Line> lines(Predicate<Glyph> chosen) {
        List<Glyph> sorted = new ArrayList<>();
        for (Glyph g : glyphs) {
            if (chosen.test(g)) {
                sorted.add(g.turned());
            }
        }
        // Sorted by direction first, then by descending centre, which is top first in y-up space.
        sorted.sort(Comparator.comparingInt(Glyph::dir).thenComparingDouble(g -> -g.centerY()));
        List<List<Glyph>> rows = new ArrayList<>();
        Glyph first = null;
        for (Glyph g : sorted) {
            // Measured against the row's first glyph: first h = 10 with centre 100, and a glyph
            // with h = 12 and centre 96, differ by 4 ≤ 5, so it joins the row; a centre of 94
            // starts a new row.
            if (first == null || first.dir != g.dir || Math.abs(first.centerY() - g.centerY()) > Math.min(first.h, g.h) / 2) {
                rows.add(new ArrayList<>());
                first = g;
            }
            rows.get(rows.size() - 1).add(g);
        }
        List<Line> result = new ArrayList<>();
        for (List<Glyph> row : rows) {
            row.sort(Comparator.comparingDouble(Glyph::x));
            Line line = new Line(row.get(0).dir);
            Glyph prev = null;
            boolean space = false;
            for (Glyph g : row) {
                if (g.isSpace()) {
                    // A space before any text is ignored; otherwise it forces a space before the
                    // next glyph.
                    space = prev != null;
                    continue;
                }
                // The same text within a tenth of the font size of the previous glyph is skipped,
                // so a glyph drawn twice over itself counts once.
                if (prev != null && g.text.equals(prev.text) && Math.abs(g.x - prev.x) < g.size / 10) {
                    continue;
                }
                float gap = prev == null ? 0 : g.x - (prev.x + prev.w);
                // At size 10, a gap of 31 exceeds 30 and starts a new part, with a size-0
                // separator space; a gap of 2 exceeds 1.5 and only adds a space. The part index is
                // taken before the separator is added.
                if (prev == null || gap > SPLIT * g.size) {
                    line.parts.add(line.text.length());
                    if (prev != null) {
                        line.add(" ", prev.x + prev.w, g.y, g.x, g.y + g.h, 0);
                    }
                } else if (space || gap > SPACE * g.size) {
                    // When glyphs overlap, the space box ends where the previous glyph ends, so
                    // its width is never negative.
                    line.add(" ", prev.x + prev.w, g.y, Math.max(g.x, prev.x + prev.w), g.y + g.h, g.size);
                }
                line.add(g.text, g.x, g.y, g.x + g.w, g.y + g.h, g.size);
                prev = g;
                space = false;
            }
            // A row of only blank glyphs gives no text and is dropped.
            if (line.text.length() > 0) {
                result.add(line);
            }
        }
        return result;
    }

    private List<Line> lines() {
        if (lines == null) {
            lines = lines(g -> true);
        }
        return lines;
    }

    /**
     * Lowercases one char at a time, so the result has the same length and its indices still match
     * the character boxes; String.toLowerCase can change the length.
     */
    private static String lower(CharSequence text) {
        char[] chars = new char[text.length()];
        for (int n = 0; n < chars.length; n++) {
            chars[n] = Character.toLowerCase(text.charAt(n));
        }
        return new String(chars);
    }

    /**
     * The hits of each term (case ignored) within the area, five floats a hit: x, y (the hit's
     * lower-left, page space), width, height, and the index of the term.
     */
    public float[] findText(Rectangle area, int page, String[] terms, int options) throws org.jpedal.exception.PdfException {
        if (terms == null) {
            throw new org.jpedal.exception.PdfException("No search terms");
        }
        List<Float> hits = new ArrayList<>();
        for (Line line : lines()) {
            String text = lower(line.text);
            for (int t = 0; t < terms.length; t++) {
                // Whitespace runs become one space, matching the single spaces a line holds. A
                // null or empty term finds nothing.
                String term = terms[t] == null ? "" : lower(terms[t].trim().replaceAll("\\s+", " "));
                // Searching resumes after the end of each hit, so "aa" is found once in "aaa".
                for (int at = term.isEmpty() ? -1 : text.indexOf(term); at >= 0; at = text.indexOf(term, at + term.length())) {
                    float[] box = line.box(at, at + term.length());
                    // A hit counts when the centre of its box lies in the area; a null area
                    // accepts every hit.
                    if (area == null || area.contains((box[0] + box[2]) / 2, (box[1] + box[3]) / 2)) {
                        hits.add(box[0]);
                        hits.add(box[1]);
                        hits.add(box[2] - box[0]);
                        hits.add(box[3] - box[1]);
                        hits.add((float) t);
                    }
                }
            }
        }
        float[] result = new float[hits.size()];
        for (int n = 0; n < result.length; n++) {
            result[n] = hits.get(n);
        }
        return result;
    }

    /**
     * The text of the glyphs whose centres lie in the rectangle with corners (x1, y1) and (x2, y2)
     * (page space): lines top to bottom joined with '\n', words apart by a space; XML characters
     * escaped when raw. Null when there is none.
     */
    public String extractText(int x1, int y1, int x2, int y2, int page, boolean raw, boolean toText) throws org.jpedal.exception.PdfException {
        // The two corners may be given in any order.
        float left = Math.min(x1, x2), right = Math.max(x1, x2), bottom = Math.min(y1, y2), top = Math.max(y1, y2);
        // Tests each glyph's centre before it is turned, bounds included. These lines are not
        // cached.
        List<Line> found = lines(g -> g.x + g.w / 2 >= left && g.x + g.w / 2 <= right
                && g.centerY() >= bottom && g.centerY() <= top);
        if (found.isEmpty()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (Line line : found) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(line.text);
        }
        if (!raw) {
            return text.toString();
        }
        // "&" is replaced first, so the entities added after it are not escaped again.
        return text.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** the box [x1, y1, x2, y2, font size] of each part of each line */
    private List<float[]> partBoxes() {
        List<float[]> boxes = new ArrayList<>();
        for (Line line : lines()) {
            for (int n = 0; n < line.parts.size(); n++) {
                // The last part runs to the end of the line.
                int end = n + 1 < line.parts.size() ? line.parts.get(n + 1) - 1 : line.text.length();
                boxes.add(line.box(line.parts.get(n), end));
            }
        }
        return boxes;
    }

    /** the boxes of the page's text lines (each part of a line apart) [x, y, w, h], y from the page bottom */
    public int[][] getTextAreas(int page) {
        List<float[]> boxes = partBoxes();
        int[][] result = new int[boxes.size()][];
        for (int n = 0; n < result.length; n++) {
            float[] b = boxes.get(n);
            // The origin is floored and the far corner ceiled so the integer box covers the float
            // one: x from 10.4 to 20.2 gives x = 10 and w = 11.
            int x = (int) Math.floor(b[0]), y = (int) Math.floor(b[1]);
            result[n] = new int[]{x, y, (int) Math.ceil(b[2]) - x, (int) Math.ceil(b[3]) - y};
        }
        return result;
    }

    /** the font sizes of the lines, in step with getTextAreas(page) */
    public int[] getFontSizes(int page) {
        List<float[]> boxes = partBoxes();
        int[] sizes = new int[boxes.size()];
        for (int n = 0; n < sizes.length; n++) {
            // The largest glyph size in the part, rounded. Separator spaces have size 0 and never
            // raise it. The order matches getTextAreas because both read partBoxes.
            sizes[n] = Math.round(boxes.get(n)[4]);
        }
        return sizes;
    }
}
