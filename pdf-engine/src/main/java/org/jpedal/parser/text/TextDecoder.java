/*
 * Carries out a content stream's text operators. It keeps the text state parameters, which q and Q
 * save and restore, along with the text and line matrices that BT resets. For each shown string,
 * the literal or hex readers fill textState one character code at a time. showGlyph then builds
 * the text rendering matrix from the parameters, the text matrix and the owner's CTM. It records
 * the glyph's box in the text store, draws it or collects its outline for a text clip, and
 * advances the text matrix. Any clip collected is applied at ET.
 */
package org.jpedal.parser.text;

import java.awt.geom.Area;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;

import org.jpedal.fonts.PdfFont;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.parser.ContentStreamDecoder;
import org.jpedal.parser.RenderState;
import org.jpedal.render.Renderer;
import org.jpedal.utils.LogWriter;

/**
 * The text operators of a content stream: keeps the text state and the text and line matrices,
 * reads the shown strings with the readers of this package, draws each glyph through
 * GlyphRenderer and records its text and place in the owner's text store.
 */
public class TextDecoder {

    /**
     * Resource key passed to owner.getResource when looking up a Tf font name.
     */
    private static final int FONT = 373243460;

    /** the glyph box recorded for the text store, from the baseline in ems */
    private static final float DESCENT = -0.2f, ASCENT = 0.8f;

    private final ContentStreamDecoder owner;

    private final TextState textState = new TextState();

    /**
     * Keyed by dictionary identity, so a font dictionary object met again reuses the PdfFont
     * already created for it.
     */
    private final Map<PdfDictionary, PdfFont> fonts = new IdentityHashMap<>();

    /** a state without clip, that GlyphRenderer adds one glyph's outline to in clip modes */
    private final GraphicsState clipCollector = new GraphicsState();

    private PdfFont font;

    private float fontSize = 1, charSpacing, wordSpacing, scaling = 1, leading, rise;

    private int renderMode;

    private float[][] textMatrix = identity(), lineMatrix = identity();

    /** the glyph outlines of clip modes (4-7), added to the clip at ET */
    private Area textClip;

    /** the text state parameters saved by q (they belong to the graphics state) */
    private final Deque<Object[]> saved = new ArrayDeque<>();

    public TextDecoder(ContentStreamDecoder owner) {
        this.owner = owner;
    }

    /** q: saves the text state parameters (font and size, Tc Tw Tz TL Tr Ts) */
    public void saveState() {
        // The float array's order must match the indexes that restoreState reads back. renderMode
        // is stored as a float and cast back on restore.
        saved.push(new Object[]{font, new float[]{fontSize, charSpacing, wordSpacing, scaling, leading, rise, renderMode}});
    }

    /** Q: restores the text state parameters saved by the matching q */
    public void restoreState() {
        // A Q without a matching q leaves the state as it is.
        if (!saved.isEmpty()) {
            Object[] state = saved.pop();
            float[] v = (float[]) state[1];
            font = (PdfFont) state[0];
            fontSize = v[0];
            charSpacing = v[1];
            wordSpacing = v[2];
            scaling = v[3];
            leading = v[4];
            rise = v[5];
            renderMode = (int) v[6];
        }
    }

    /**
     * Runs one text operator: nums are its numeric operands, name the font name of Tf, and
     * stream[start, end) the raw bytes of the string or array that Tj TJ ' " show.
     */
    public void handle(String op, float[] nums, int numCount, String name, byte[] stream, int start, int end) {
        switch (op) {
            case "BT" -> {
                textMatrix = identity();
                lineMatrix = identity();
                // A clip still pending from an unclosed text object is discarded here, not
                // applied.
                textClip = null;
            }
            case "ET" -> {
                if (textClip != null) {
                    owner.getGraphicsState().addClip(textClip);
                    textClip = null;
                }
            }
            case "Tc" -> charSpacing = last(nums, numCount, 1);
            case "Tw" -> wordSpacing = last(nums, numCount, 1);
            // Tz is given as a percentage, so 100 becomes 1.
            case "Tz" -> scaling = last(nums, numCount, 1) / 100;
            case "TL" -> leading = last(nums, numCount, 1);
            case "Tr" -> renderMode = (int) last(nums, numCount, 1);
            case "Ts" -> rise = last(nums, numCount, 1);
            case "Tf" -> {
                fontSize = last(nums, numCount, 1);
                font = findFont(name);
            }
            // Operands are counted from the end, so Td's tx is the second-last number. A missing
            // operand reads as 0.
            case "Td" -> moveLine(last(nums, numCount, 2), last(nums, numCount, 1));
            case "TD" -> {
                // TD sets the leading to minus ty: TD 0 -14 makes the leading 14, so a later T*
                // moves down 14.
                leading = -last(nums, numCount, 1);
                moveLine(last(nums, numCount, 2), last(nums, numCount, 1));
            }
            case "Tm" -> {
                if (numCount >= 6) {
                    float[] m = Arrays.copyOfRange(nums, numCount - 6, numCount);
                    textMatrix = new float[][]{{m[0], m[1], 0}, {m[2], m[3], 0}, {m[4], m[5], 1}};
                    // Both matrices share one array here. That is harmless, because advance and
                    // moveLine always build new arrays and never write into it.
                    lineMatrix = textMatrix;
                }
            }
            case "T*" -> moveLine(0, -leading);
            case "Tj", "TJ" -> show(stream, start, end);
            case "'" -> {
                moveLine(0, -leading);
                show(stream, start, end);
            }
            case "\"" -> {
                // For ", aw is the word spacing and ac the character spacing, in that order before
                // the string.
                wordSpacing = last(nums, numCount, 2);
                charSpacing = last(nums, numCount, 1);
                moveLine(0, -leading);
                show(stream, start, end);
            }
            default -> {
            }
        }
    }

    private static float last(float[] nums, int numCount, int back) {
        return numCount >= back ? nums[numCount - back] : 0;
    }

    private void moveLine(float tx, float ty) {
        // The translation is premultiplied, so it is measured in the line matrix's own units. With
        // a line matrix that scales by 2, Td 10 0 moves 20 in user space.
        lineMatrix = multiply(new float[][]{{1, 0, 0}, {0, 1, 0}, {tx, ty, 1}}, lineMatrix);
        textMatrix = lineMatrix;
    }

    private PdfFont findFont(String name) {
        // A null name or a missing resource falls back to a Type1 Helvetica dictionary.
        PdfDictionary dict = name == null ? null : owner.getResource(FONT, name);
        if (dict == null) {
            dict = new PdfDictionary();
            dict.put("Subtype", "Type1");
            dict.put("BaseFont", "Helvetica");
        }
        PdfFont found = fonts.computeIfAbsent(dict, PdfFont::create);
        // Reported every time such a font is selected, not only the first time.
        if (found.isCIDFont() && !found.isFontEmbedded) {
            owner.addNonEmbeddedCIDFont(found.getBaseFontName());
        }
        return found;
    }

    /** shows the strings of a Tj/'/" string or a TJ array, moving by the array's numbers */
    private void show(byte[] stream, int start, int end) {
        if (stream == null || start < 0 || end <= start) {
            return;
        }
        if (font == null) {
            font = findFont(null);
        }
        int len = Math.min(end, stream.length) - start;
        // padded, so that the readers may look past the last byte
        byte[] data = Arrays.copyOfRange(stream, start, start + len + 8);
        try {
            showStrings(data, len);
        } catch (RuntimeException e) {
            LogWriter.writeLog("Text not shown: " + e);
        }
    }

    private void showStrings(byte[] data, int len) {
        for (int p = 0; p < len; ) {
            int ch = data[p] & 255;
            if (ch == '(') {
                p = readLiteral(data, p + 1, len);
            } else if (ch == '<') {
                p = readHex(data, p + 1, len);
            } else if (ch == '-' || ch == '+' || ch == '.' || (ch >= '0' && ch <= '9')) {
                int numEnd = p + 1;
                // After the first character only digits and dots are taken, so a lone "-" fails to
                // parse and just moves p on.
                while (numEnd < len && (data[numEnd] == '.' || (data[numEnd] >= '0' && data[numEnd] <= '9'))) {
                    numEnd++;
                }
                try {
                    advance(-Float.parseFloat(new String(data, p, numEnd - p, java.nio.charset.StandardCharsets.ISO_8859_1)) / 1000 * fontSize * scaling);
                } catch (NumberFormatException e) {
                    // not a number: no move
                }
                p = numEnd;
            } else {
                // Brackets, spaces and other separators are skipped.
                p++;
            }
        }
    }

    private int readLiteral(byte[] data, int p, int len) {
        RenderState state = owner.getRenderState();
        // Each string starts from a reset text state, marked as inside a literal so the reader can
        // track the closing parenthesis.
        textState.reset();
        textState.setInLiteral(true);
        while (p < len) {
            p = LiteralStringReader.readLiteralString(p, data, textState, false);
            if (!textState.isInLiteral() || p >= len) {
                // Once the literal has ended, or the data runs out, the returned position is one
                // past where the reader stopped.
                return p + 1;
            }
            textState.setUnicodeText(null);
            // Backslash escapes are decoded only for single-byte fonts; a double-byte font's bytes
            // all go through CharCodeDecoder.
            if (textState.getCurrentChar() == '\\' && !font.isDoubleByte) {
                p = StringEscapeReader.decodeEscape(p, data, textState, font, len, state, owner.getRenderer());
            } else {
                p = CharCodeDecoder.decodeChar(p, data, len, textState, font, state);
            }
            showGlyph();
            p++;
        }
        return p;
    }

    private int readHex(byte[] data, int p, int len) {
        textState.reset();
        // Sets how many hex bytes form one code for this font before any character is read.
        textState.setByteCountForFont(font);
        while (p < len && data[p] != '>') {
            // Whitespace and control bytes inside the hex string are skipped.
            if ((data[p] & 255) <= ' ') {
                p++;
                continue;
            }
            textState.setUnicodeText(null);
            int last = HexStringReader.readHexChar(data, p, textState, font, owner.getRenderState());
            showGlyph();
            // readHexChar returns the index of the last byte it used. When the next byte there is
            // '>', the string is finished and the position after it is returned.
            if (data[last] == '>') {
                return last + 1;
            }
            p = last + 1;
        }
        // An unterminated string stops at len and returns len + 1, which ends showStrings' loop.
        return p + 1;
    }

    /** draws and records the glyph the readers left in textState, then moves past it */
    private void showGlyph() {
        int code = textState.getCharCode();
        GlyphUnicodeResolver.resolveUnicode(font, textState);
        String text = textState.getUnicodeText();
        if (text == null) {
            // Falls back to the font's own mapping when the resolver gave no Unicode text.
            text = font.getUnicodeValue(textState.getCharText(), code);
        }
        // the resolver may have swapped the code for its character: glyph and width go by the font's code
        textState.setCharCode(code);
        float width = font.getWidth(code);
        if (width < 0) {
            // A negative width means none was found, so the font's default for -1 is used instead,
            // floored at 0.
            width = Math.max(0, font.getWidth(-1));
        }
        GraphicsState gs = owner.getGraphicsState();
        // Computes the text rendering matrix as [size * Tz, 0; 0, size; 0, rise] times Tm times
        // CTM. At size 12 with identity matrices, a unit glyph becomes 12 units tall.
        float[][] trm = multiply(multiply(new float[][]{{fontSize * scaling, 0, 0}, {0, fontSize, 0}, {0, rise, 1}}, textMatrix), gs.CTM);
        RenderState state = owner.getRenderState();
        if (state.isCacheEnabled()) {
            record(text, width, trm);
            Renderer renderer = owner.getRenderer();
            textState.setPosition((int) fontSize);
            if (renderer != null && renderMode != 3 && renderMode != 7) {
                GlyphRenderer.renderGlyph(gs, renderer, renderMode, state, font, textState, 0, width, false, font.glyphs, trm);
            }
            if (renderer != null && renderMode >= 4) {
                // The collector's clip is cleared for each glyph, so only this glyph's outline is
                // added to textClip.
                clipCollector.setClip(null);
                GlyphRenderer.renderGlyph(clipCollector, renderer, renderMode, state, font, textState, 7, width, false, font.glyphs, trm);
                if (clipCollector.getClippingShape() != null) {
                    if (textClip == null) {
                        textClip = new Area();
                    }
                    textClip.add(clipCollector.getClippingShape());
                }
            }
        }
        // Width is per unit of font size. With width 0.5, size 12, Tc 1 and Tz 100, the move is (6
        // + 1) * 1 = 7. Tw is added only for a single-byte code 32.
        advance((width * fontSize + charSpacing + (code == 32 && !font.isDoubleByte ? wordSpacing : 0)) * scaling);
    }

    /** records the glyph's box (its advance across, descent to ascent) in page space */
    private void record(String text, float width, float[][] trm) {
        org.jpedal.grouping.TextGroups store = owner.getTextStore();
        // An empty text, or a missing text store, records nothing.
        if (store == null || text.isEmpty()) {
            return;
        }
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        // Transforms the four corners of the glyph's advance box, 0..width across and
        // DESCENT..ASCENT up, and keeps their bounding box in page space.
        for (float[] corner : new float[][]{{0, DESCENT}, {width, DESCENT}, {0, ASCENT}, {width, ASCENT}}) {
            float x = corner[0] * trm[0][0] + corner[1] * trm[1][0] + trm[2][0];
            float y = corner[0] * trm[0][1] + corner[1] * trm[1][1] + trm[2][1];
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        // Rounds the baseline angle to quarter turns: 0 is upright, 1 is 90 degrees, -1 is -90
        // degrees, and 2 or -2 is upside down.
        int direction = (int) Math.round(Math.atan2(trm[0][1], trm[0][0]) / (Math.PI / 2));
        // The font height passed on is the length of trm's y axis, which is 12 for an unrotated
        // size 12 font.
        store.addGlyph(text, minX, minY, maxX - minX, maxY - minY, (float) Math.hypot(trm[1][0], trm[1][1]), direction);
    }

    /** moves the text matrix along the line by tx (text space) */
    private void advance(float tx) {
        // Only the text matrix moves here; the line matrix stays at the line start, and the next
        // Td or T* works from it.
        textMatrix = multiply(new float[][]{{1, 0, 0}, {0, 1, 0}, {tx, 0, 1}}, textMatrix);
    }

    private static float[][] identity() {
        return new float[][]{{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
    }

    /**
     * Row-vector product, so multiply(a, b) applies a first and then b.
     */
    private static float[][] multiply(float[][] a, float[][] b) {
        float[][] r = new float[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                r[i][j] = a[i][0] * b[0][j] + a[i][1] * b[1][j] + a[i][2] * b[2][j];
            }
        }
        return r;
    }
}
