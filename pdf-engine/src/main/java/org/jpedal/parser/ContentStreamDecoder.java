/*
 * Interprets a content stream byte by byte: parse splits it into operands and operator words, and
 * operator updates the current GraphicsState, builds paths already mapped through the CTM, and
 * passes fills, strokes, images, shadings and text to the renderer, ImageDecoder and TextDecoder.
 * Resources are looked up through a stack of dictionaries searched innermost first. q and Q save
 * and restore copies of the state; a form XObject recurses into parse with its own resources,
 * matrix and box clip, and everything it pushes is unwound afterwards. setPage and readResources
 * come before decodeStream.
 */
package org.jpedal.parser;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.fenrevia.pdf.color.shading.ShadedPaint;

import org.jpedal.color.ColorSpace;
import org.jpedal.exception.PdfException;
import org.jpedal.external.ErrorTracker;
import org.jpedal.io.ParseContext;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.io.ResourceFactory;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.parser.image.ImageDecoder;
import org.jpedal.parser.text.MarkedContentEnder;
import org.jpedal.parser.text.MarkedContentParser;
import org.jpedal.parser.text.TextDecoder;
import org.jpedal.render.Renderer;
import org.jpedal.render.PageRenderer;
import org.jpedal.utils.LogWriter;

/**
 * Runs a content stream's operators against the graphics state and records the drawing onto
 * the renderer. Paths are built in page space (PDF user space of the page, y up).
 */
public class ContentStreamDecoder {

    /**
     * XOBJECT and COLORSPACE are fixed key values; the others come from getKey at class load,
     * which also registers those names for PdfDictionary.getName.
     */
    private static final int XOBJECT = 979194486, COLORSPACE = 2087749783, PATTERN = PdfDictionary.getKey("Pattern"),
            SHADING = PdfDictionary.getKey("Shading"), EXTGSTATE = PdfDictionary.getKey("ExtGState");

    protected Renderer renderer;

    /**
     * Holds the page index, marked-content nesting and visibility; isHidden reads its cache flag.
     */
    protected RenderState renderState = new RenderState();

    protected PdfPageData pageData;

    /**
     * The current state; q pushes a copy of it and Q swaps in the popped copy rather than changing
     * this object back.
     */
    protected GraphicsState gs = new GraphicsState();

    /** the resource dictionaries in force, innermost first */
    protected Deque<PdfDictionary> resources = new ArrayDeque<>();

    protected final PdfObjectReader objectReader;

    protected ErrorTracker errorTracker;

    /** the box of the form whose stream is decoding, else null */
    protected float[] formBoundingBox;

    /**
     * Copies pushed by q; drawForm pops back to its entry size so a q left open inside a form does
     * not outlive the form.
     */
    private final Deque<GraphicsState> stateStack = new ArrayDeque<>();

    /**
     * A LinkedHashSet holds each font name once, in the order added.
     */
    private final Set<String> nonEmbeddedCIDFonts = new LinkedHashSet<>();

    private org.jpedal.grouping.TextGroups textStore;

    private TextDecoder textDecoder;

    private int pageNumber;

    /**
     * The path under construction, already in page space; created by m or re and set back to null
     * by every painting operator.
     */
    private GeneralPath path;

    /**
     * Last point in user space, before the CTM; v uses it as its first control point.
     */
    private float lastX, lastY;

    /**
     * -1 when no W or W* is waiting; otherwise the winding rule the next painting operator uses
     * for the clip.
     */
    private int pendingClip = -1;

    /**
     * Nesting count of forms being decoded; doXObject stops recursing at 20.
     */
    private int formDepth;

    public ContentStreamDecoder(PdfObjectReader objectReader) {
        this.objectReader = objectReader;
    }

    public GraphicsState getGraphicsState() {
        return gs;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public RenderState getRenderState() {
        return renderState;
    }

    public PdfObjectReader getObjectReader() {
        return objectReader;
    }

    public org.jpedal.grouping.TextGroups getTextStore() {
        return textStore;
    }

    public void setTextStore(org.jpedal.grouping.TextGroups textStore) {
        this.textStore = textStore;
    }

    public void addNonEmbeddedCIDFont(String name) {
        nonEmbeddedCIDFonts.add(name);
    }

    public Set<String> getNonEmbeddedCIDFonts() {
        return nonEmbeddedCIDFonts;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * The page number also feeds log messages, the error tracker check and inline image names.
     */
    public void setPage(int pageNumber, PdfPageData pageData) {
        this.pageNumber = pageNumber;
        this.pageData = pageData;
        renderState.setPageIndex(pageNumber);
    }

    public void setErrorTracker(ErrorTracker errorTracker) {
        this.errorTracker = errorTracker;
    }

    /**
     * The named resource of a kind (Font, XObject, ColorSpace, Pattern, Shading, ExtGState,
     * Properties), from the innermost resources that hold it.
     */
    public PdfDictionary getResource(int typeKey, String name) {
        Object value = getResourceValue(typeKey, name);
        return value instanceof PdfDictionary d ? d : null;
    }

    /**
     * Walks the stack innermost first and returns the first non-null entry; kind.get resolves a
     * Ref only when that dictionary has a source, so the result may still be a Ref, a name or an
     * array.
     */
    private Object getResourceValue(int typeKey, String name) {
        int key = PdfDictionary.getKey(name);
        for (PdfDictionary res : resources) {
            PdfDictionary kind = res.getDictionary(typeKey);
            if (kind != null) {
                Object value = kind.get(key);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    /** makes the fonts, XObjects, colour spaces, patterns, shadings and states of res available */
    public void readResources(PdfDictionary res, boolean resetList) throws PdfException {
        // With resetList the stack is emptied first; a null res then leaves no resources, so every
        // lookup returns null.
        if (resetList) {
            resources.clear();
        }
        if (res != null) {
            resources.push(res);
        }
    }

    /** runs the operators of a content stream */
    public void decodeStream(byte[] stream, boolean isForm) throws PdfException {
        // The text decoder is created once and kept across streams and forms, so its saved states
        // carry over between calls.
        if (textDecoder == null) {
            textDecoder = new TextDecoder(this);
        }
        try {
            // Runtime errors anywhere in parsing, including in renderers and decoders it calls,
            // are logged with the page number and rethrown as PdfException; a PdfException thrown
            // inside passes through unchanged.
            parse(stream);
        } catch (RuntimeException e) {
            LogWriter.writeLog("Problem decoding page " + pageNumber + ": " + e);
            throw new PdfException("Content stream could not be decoded: " + e);
        }
    }

    // ---------------------------------------------------------------- lexer

    private static boolean isWhite(int ch) {
        // NUL counts as white space, like the usual space, tab, line and form-feed bytes.
        return ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t' || ch == '\f' || ch == 0;
    }

    private static boolean isDelimiter(int ch) {
        // These end names and operator words, e.g. "/F1(" ends the name at '('.
        return ch == '(' || ch == ')' || ch == '<' || ch == '>' || ch == '[' || ch == ']' || ch == '{' || ch == '}' || ch == '/' || ch == '%';
    }

    private void parse(byte[] data) throws PdfException {
        // Operands gathered since the last operator; cleared after each one.
        List<Object> operands = new ArrayList<>();
        // operandStart is the offset of the pending operator's first operand; stringStart is that
        // of the most recent string, hex string or array, which Tj and TJ pass on so the text
        // decoder can reread the raw bytes.
        int operandStart = -1, stringStart = -1;
        int len = data.length;
        int p = 0;
        while (p < len) {
            // Checked before every token so a tracker can stop a long page; decoding then returns
            // normally, keeping what was drawn so far.
            if (errorTracker != null && errorTracker.shouldStop(pageNumber, 0)) {
                LogWriter.writeLog("Decoding of page " + pageNumber + " stopped");
                return;
            }
            int ch = data[p] & 255;
            if (isWhite(ch)) {
                p++;
                continue;
            }
            if (ch == '%') {
                // A comment runs to the line end; the line-end byte itself is skipped as white
                // space on the next pass.
                while (p < len && data[p] != '\n' && data[p] != '\r') {
                    p++;
                }
                continue;
            }
            if (operandStart < 0) {
                operandStart = p;
            }
            // '<' not followed by '<' is a hex string; "<<" falls to the next branch, where
            // readValue parses a dictionary.
            if (ch == '(' || ch == '[' || (ch == '<' && (p + 1 >= len || data[p + 1] != '<'))) {
                stringStart = p;
                int[] end = new int[1];
                operands.add(readValue(data, p, end));
                p = end[0];
            } else if (ch == '<' || ch == '/' || ch == '-' || ch == '+' || ch == '.' || (ch >= '0' && ch <= '9')) {
                int[] end = new int[1];
                operands.add(readValue(data, p, end));
                p = end[0];
            } else if (isDelimiter(ch)) {
                // Stray delimiters such as ')', ']', '>' or braces are stepped over one byte at a
                // time.
                p++;
            } else {
                // Any other run of bytes is a keyword or an operator.
                int start = p;
                while (p < len && !isWhite(data[p] & 255) && !isDelimiter(data[p] & 255)) {
                    p++;
                }
                String op = new String(data, start, p - start, java.nio.charset.StandardCharsets.ISO_8859_1);
                if (op.equals("BI")) {
                    // inlineImage consumes everything through EI; operands are then cleared as
                    // after any operator.
                    p = inlineImage(data, p);
                } else if (op.equals("true") || op.equals("false")) {
                    operands.add(Boolean.valueOf(op));
                    // true, false and null are operands, so continue skips the reset below and
                    // keeps collecting.
                    continue;
                } else if (op.equals("null")) {
                    operands.add(null);
                    continue;
                } else {
                    // With no operands, both offsets become the operator's own start.
                    operator(op, operands, data, operandStart < 0 ? start : operandStart, stringStart < 0 ? start : stringStart, start);
                }
                operands.clear();
                operandStart = -1;
                stringStart = -1;
            }
        }
    }

    /**
     * Reads one value at p: number, name, string (as bytes), array, or dictionary.
     */
    private Object readValue(byte[] data, int p, int[] end) {
        int len = data.length;
        int ch = data[p] & 255;
        if (ch == '/') {
            int start = ++p;
            while (p < len && !isWhite(data[p] & 255) && !isDelimiter(data[p] & 255)) {
                p++;
            }
            end[0] = p;
            // e.g. /F1 returns "F1": the slash is dropped and #xx escapes are decoded.
            return decodeName(new String(data, start, p - start, java.nio.charset.StandardCharsets.ISO_8859_1));
        }
        if (ch == '(') {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            int depth = 0;
            p++;
            while (p < len) {
                int c = data[p] & 255;
                // A backslash escape: n, r, t, b and f give control bytes; other characters such
                // as ( ) and \ stand for themselves; before a line end it drops that end, with CR
                // LF dropped together.
                if (c == '\\' && p + 1 < len) {
                    int n = data[++p] & 255;
                    switch (n) {
                        case 'n' -> out.write('\n');
                        case 'r' -> out.write('\r');
                        case 't' -> out.write('\t');
                        case 'b' -> out.write(8);
                        case 'f' -> out.write(12);
                        case '\r', '\n' -> {
                            if (n == '\r' && p + 1 < len && data[p + 1] == '\n') {
                                p++;
                            }
                        }
                        default -> {
                            // Up to three octal digits, e.g. \101 gives 65; \777 gives 511, of
                            // which ByteArrayOutputStream.write keeps only the low byte, 255.
                            if (n >= '0' && n <= '7') {
                                int v = n - '0';
                                for (int k = 0; k < 2 && p + 1 < len && data[p + 1] >= '0' && data[p + 1] <= '7'; k++) {
                                    v = v * 8 + data[++p] - '0';
                                }
                                out.write(v);
                            } else {
                                out.write(n);
                            }
                        }
                    }
                } else if (c == '(') {
                    // Balanced parentheses stay in the string: (a(b)c) gives a(b)c.
                    depth++;
                    out.write(c);
                } else if (c == ')') {
                    // Only a close at depth 0 ends the string, and end then points past it; an
                    // unterminated string runs to the end of the data.
                    if (depth == 0) {
                        p++;
                        break;
                    }
                    depth--;
                    out.write(c);
                } else {
                    out.write(c);
                }
                p++;
            }
            end[0] = p;
            return out.toByteArray();
        }
        if (ch == '<' && p + 1 < len && data[p + 1] == '<') {
            PdfDictionary dictionary = new PdfDictionary();
            // readDictionary returns the offset where the dictionary ends, which becomes the end
            // offset.
            end[0] = new ParseContext(objectReader).readDictionary(dictionary, p, data);
            return dictionary;
        }
        if (ch == 't' || ch == 'f') {
            end[0] = p + (ch == 't' ? 4 : 5);
            return ch == 't';
        }
        if (ch == '<') {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            int hi = -1;
            p++;
            while (p < len && data[p] != '>') {
                // Non-hex bytes such as spaces are ignored; each pair of digits makes one byte.
                int v = Character.digit((char) data[p], 16);
                if (v >= 0) {
                    if (hi < 0) {
                        hi = v;
                    } else {
                        out.write(hi * 16 + v);
                        hi = -1;
                    }
                }
                p++;
            }
            if (hi >= 0) {
                // An odd final digit is padded with zero: <ABC> gives AB C0.
                out.write(hi * 16);
            }
            // The +1 steps over the closing '>'.
            end[0] = p + 1;
            return out.toByteArray();
        }
        if (ch == '[') {
            List<Object> items = new ArrayList<>();
            p++;
            // Items recurse through readValue; other words inside, such as R, true or null, are
            // skipped, so "5 0 R" becomes the numbers 5 and 0.
            while (p < len) {
                int c = data[p] & 255;
                if (isWhite(c)) {
                    p++;
                } else if (c == ']') {
                    p++;
                    break;
                } else if (c == '(' || c == '<' || c == '[' || c == '/' || c == '-' || c == '+' || c == '.' || (c >= '0' && c <= '9')) {
                    int[] e = new int[1];
                    items.add(readValue(data, p, e));
                    p = e[0];
                } else {
                    int start = p;
                    while (p < len && !isWhite(data[p] & 255) && !isDelimiter(data[p] & 255)) {
                        p++;
                    }
                    // A lone delimiter like '>' or ')' would not move the word loop, so it is
                    // stepped over here to keep the loop advancing.
                    if (p == start) {
                        p++;
                    }
                }
            }
            end[0] = p;
            return items.toArray();
        }
        int start = p;
        // Signs, dots and digits are accepted in any order; every number is returned as a Float,
        // even "3".
        while (p < len && (data[p] == '-' || data[p] == '+' || data[p] == '.' || (data[p] >= '0' && data[p] <= '9'))) {
            p++;
        }
        end[0] = p;
        try {
            String number = new String(data, start, p - start, java.nio.charset.StandardCharsets.ISO_8859_1);
            // A '-' after the first character cuts the token there, so "5-3" reads as 5; text
            // Float.parseFloat rejects, such as "-" or "..", reads as 0.
            int dash = number.lastIndexOf('-');
            if (dash > 0) {
                number = number.substring(0, dash);
            }
            return Float.parseFloat(number);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    private static String decodeName(String name) {
        int hash = name.indexOf('#');
        if (hash < 0) {
            return name;
        }
        StringBuilder out = new StringBuilder();
        for (int p = 0; p < name.length(); p++) {
            char c = name.charAt(p);
            // #xx with two hex digits becomes that char, e.g. "A#20B" gives "A B"; a pair that is
            // not hex, like "#zz", is kept as written.
            if (c == '#' && p + 2 < name.length()) {
                try {
                    out.append((char) Integer.parseInt(name.substring(p + 1, p + 3), 16));
                    p += 2;
                    continue;
                } catch (RuntimeException e) {
                    // not an escape
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    // ---------------------------------------------------------------- operators

    private static float num(List<Object> ops, int index) {
        // An index out of range or a non-number gives 0; operators read from the end, so "1 2 3 l"
        // uses 2 and 3.
        Object v = index >= 0 && index < ops.size() ? ops.get(index) : null;
        return v instanceof Number n ? n.floatValue() : 0;
    }

    private static float[] nums(List<Object> ops) {
        // Only numbers are kept, in order; names, strings and arrays are dropped, e.g. "/F1 12 Tf"
        // gives [12].
        float[] values = new float[ops.size()];
        int count = 0;
        for (Object v : ops) {
            if (v instanceof Number n) {
                values[count++] = n.floatValue();
            }
        }
        return java.util.Arrays.copyOf(values, count);
    }

    private static String lastName(List<Object> ops) {
        // Names are stored as String and strings as byte[], so this finds the last name operand.
        for (int n = ops.size() - 1; n >= 0; n--) {
            if (ops.get(n) instanceof String s) {
                return s;
            }
        }
        return null;
    }

    private boolean isHidden() {
        // Content is hidden whenever renderState's cache is disabled; drawing and image calls
        // check this, while clips and state still change.
        return !renderState.isCacheEnabled();
    }

    private void operator(String op, List<Object> ops, byte[] data, int operandStart, int stringStart, int opPos) throws PdfException {
        int n = ops.size();
        switch (op) {
            // q copies the whole state and also saves the text decoder's state, so Q restores
            // both.
            case "q" -> {
                stateStack.push(new GraphicsState(gs));
                textDecoder.saveState();
            }
            case "Q" -> {
                // An unmatched Q is ignored.
                if (!stateStack.isEmpty()) {
                    gs = stateStack.pop();
                    textDecoder.restoreState();
                }
            }
            // The new matrix premultiplies the CTM, so it acts first in user space: "1 0 0 1 10 20
            // cm" on the identity CTM makes its bottom row 10 20 1.
            case "cm" -> gs.CTM = multiply(new float[][]{{num(ops, n - 6), num(ops, n - 5), 0}, {num(ops, n - 4), num(ops, n - 3), 0}, {num(ops, n - 2), num(ops, n - 1), 1}}, gs.CTM);
            case "w" -> gs.lineWidth = num(ops, n - 1);
            case "J" -> gs.lineCap = (int) num(ops, n - 1);
            case "j" -> gs.lineJoin = (int) num(ops, n - 1);
            case "M" -> gs.miterLimit = num(ops, n - 1);
            case "d" -> {
                // The dash array sits two places before the end; an empty array is stored as null.
                Object array = n >= 2 ? ops.get(n - 2) : null;
                gs.dashArray = array instanceof Object[] dashes && dashes.length > 0 ? toFloats(dashes) : null;
                gs.dashPhase = num(ops, n - 1);
            }
            case "gs" -> setExtGState(getResource(EXTGSTATE, lastName(ops)));
            case "m" -> {
                if (path == null) {
                    // A path starts only at m or re; l and c without a current point are dropped
                    // by lineTo and curveTo.
                    path = new GeneralPath();
                }
                moveTo(num(ops, n - 2), num(ops, n - 1));
            }
            case "l" -> lineTo(num(ops, n - 2), num(ops, n - 1));
            case "c" -> curveTo(num(ops, n - 6), num(ops, n - 5), num(ops, n - 4), num(ops, n - 3), num(ops, n - 2), num(ops, n - 1));
            // v uses the current point as its first control point; y repeats the end point as its
            // second.
            case "v" -> curveTo(lastX, lastY, num(ops, n - 4), num(ops, n - 3), num(ops, n - 2), num(ops, n - 1));
            case "y" -> curveTo(num(ops, n - 4), num(ops, n - 3), num(ops, n - 2), num(ops, n - 1), num(ops, n - 2), num(ops, n - 1));
            case "h" -> {
                if (path != null) {
                    path.closePath();
                }
            }
            case "re" -> {
                if (path == null) {
                    path = new GeneralPath();
                }
                // e.g. "0 0 10 5 re" adds the closed subpath (0,0) (10,0) (10,5) (0,5).
                float x = num(ops, n - 4), y = num(ops, n - 3), w = num(ops, n - 2), h = num(ops, n - 1);
                moveTo(x, y);
                lineTo(x + w, y);
                lineTo(x + w, y + h);
                lineTo(x, y + h);
                path.closePath();
            }
            case "S" -> paintPath(false, true, false, false);
            case "s" -> paintPath(true, true, false, false);
            case "f", "F" -> paintPath(false, false, true, false);
            case "f*" -> paintPath(false, false, true, true);
            case "B" -> paintPath(false, true, true, false);
            case "B*" -> paintPath(false, true, true, true);
            case "b" -> paintPath(true, true, true, false);
            case "b*" -> paintPath(true, true, true, true);
            case "n" -> paintPath(false, false, false, false);
            // W and W* only record the rule; the clip is taken at the next painting operator.
            case "W" -> pendingClip = GeneralPath.WIND_NON_ZERO;
            case "W*" -> pendingClip = GeneralPath.WIND_EVEN_ODD;
            // Setting a space also resets the colour to that space's starting value.
            case "CS" -> {
                gs.strokeColorSpace = colorSpace(lastName(ops));
                gs.strokeColor = initialColor(gs.strokeColorSpace);
            }
            case "cs" -> {
                gs.fillColorSpace = colorSpace(lastName(ops));
                gs.fillColor = initialColor(gs.fillColorSpace);
            }
            // The colour comes from the numeric operands, or from a pattern name, through color.
            case "SC", "SCN" -> gs.strokeColor = color(gs.strokeColorSpace, ops);
            case "sc", "scn" -> gs.fillColor = color(gs.fillColorSpace, ops);
            case "G" -> setDevice(true, "DeviceGray", ops);
            case "g" -> setDevice(false, "DeviceGray", ops);
            case "RG" -> setDevice(true, "DeviceRGB", ops);
            case "rg" -> setDevice(false, "DeviceRGB", ops);
            case "K" -> setDevice(true, "DeviceCMYK", ops);
            case "k" -> setDevice(false, "DeviceCMYK", ops);
            case "sh" -> shade(lastName(ops));
            case "Do" -> doXObject(lastName(ops));
            case "BDC" -> {
                // The operand and operator offsets let the marked-content parser read the
                // properties from the raw bytes; visibility is then pushed to the renderer.
                MarkedContentParser.readMarkedContent(operandStart, opPos, data, lastName(ops), gs,
                        new ResourceFactory(objectReader), renderer, renderState);
                updateHidden();
            }
            case "BMC" -> {
                // BMC has no properties to parse, so only the nesting depth rises; while a layer
                // state exists and content is shown, that depth is also added to the pending
                // objects.
                renderState.setNestingDepth(renderState.getNestingDepth() + 1);
                if (renderState.layerState != null && renderState.isCacheEnabled()) {
                    renderState.getPendingObjects().add(renderState.getNestingDepth());
                }
            }
            case "EMC" -> {
                MarkedContentEnder.endMarkedContent(renderer, gs, renderState);
                updateHidden();
            }
            // Text state and positioning operators get all numeric operands, the last name (the
            // font for Tf) and the first operand's offset.
            case "BT", "ET", "Tc", "Tw", "Tz", "TL", "Tf", "Tr", "Ts", "Td", "TD", "Tm", "T*" ->
                    textDecoder.handle(op, nums(ops), nums(ops).length, lastName(ops), data, operandStart, opPos);
            case "Tj", "TJ", "'", "\"" -> {
                // For TJ the array is not a Number, so values is empty; for the " operator it
                // holds the two spacing numbers; stringStart locates the string bytes.
                float[] values = nums(ops);
                textDecoder.handle(op, values, values.length, null, data, stringStart, opPos);
            }
            default -> {
                // d0 d1 MP DP BX EX ri i: nothing to draw
            }
        }
    }

    private void updateHidden() {
        if (renderer instanceof PageRenderer display) {
            display.setHidden(isHidden());
        }
    }

    private static float[] toFloats(Object[] array) {
        float[] f = new float[array.length];
        for (int n = 0; n < array.length; n++) {
            f[n] = array[n] instanceof Number num ? num.floatValue() : 0;
        }
        return f;
    }

    /** m1 x m2 in PDF row order */
    public static float[][] multiply(float[][] m1, float[][] m2) {
        // Row-vector form, a point [x y 1] times the matrix; cm calls multiply(new, CTM) so the
        // new matrix applies first.
        float[][] r = new float[3][3];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                r[row][col] = m1[row][0] * m2[0][col] + m1[row][1] * m2[1][col] + m1[row][2] * m2[2][col];
            }
        }
        return r;
    }

    private Point2D.Float toPage(float x, float y) {
        float[][] m = gs.CTM;
        // x' = a x + c y + e and y' = b x + d y + f; with a pure translation of (10,20), (1,1)
        // maps to (11,21).
        return new Point2D.Float(x * m[0][0] + y * m[1][0] + m[2][0], x * m[0][1] + y * m[1][1] + m[2][1]);
    }

    private void moveTo(float x, float y) {
        Point2D.Float p = toPage(x, y);
        // Points map through the CTM as they are added, so a later cm leaves points already in the
        // path where they are.
        path.moveTo(p.x, p.y);
        lastX = x;
        lastY = y;
    }

    private void lineTo(float x, float y) {
        // Without a current point the segment is dropped.
        if (path == null || path.getCurrentPoint() == null) {
            return;
        }
        Point2D.Float p = toPage(x, y);
        path.lineTo(p.x, p.y);
        lastX = x;
        lastY = y;
    }

    private void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        if (path == null || path.getCurrentPoint() == null) {
            return;
        }
        Point2D.Float p1 = toPage(x1, y1), p2 = toPage(x2, y2), p3 = toPage(x3, y3);
        path.curveTo(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
        lastX = x3;
        lastY = y3;
    }

    private void paintPath(boolean close, boolean stroke, boolean fill, boolean evenOdd) {
        if (path != null) {
            if (close) {
                path.closePath();
            }
            // The rule follows the operator, e.g. f* and B* use even-odd, all others nonzero.
            path.setWindingRule(evenOdd ? GeneralPath.WIND_EVEN_ODD : GeneralPath.WIND_NON_ZERO);
            if (!isHidden()) {
                // Fill comes before stroke, so for B and b the stroke lies on top.
                if (fill) {
                    renderer.drawShape(path, gs, 'F');
                }
                if (stroke) {
                    renderer.drawShape(path, gs, 'S');
                }
            }
            // A pending clip applies even when hidden or for n; it is cloned so it keeps the W
            // rule whatever the fill rule, e.g. "W n" clips with nonzero.
            if (pendingClip >= 0) {
                GeneralPath clip = (GeneralPath) path.clone();
                clip.setWindingRule(pendingClip);
                gs.addClip(new Area(clip));
            }
        }
        // Both reset even without a path, so a W with nothing to paint is dropped.
        pendingClip = -1;
        path = null;
    }

    // ---------------------------------------------------------------- colour

    private ColorSpace colorSpace(String name) {
        // Without a name the space falls back to DeviceGray.
        if (name == null) {
            return ColorSpace.create("DeviceGray", objectReader);
        }
        // Device spaces and Pattern need no resource lookup.
        if (name.startsWith("Device") || name.equals("Pattern")) {
            return ColorSpace.create(name, objectReader);
        }
        Object value = getResourceValue(COLORSPACE, name);
        // Other names go through the ColorSpace resources with a Ref fetched; a name not found
        // there is passed to ColorSpace.create as is.
        return ColorSpace.create(value != null ? resolve(value) : name, objectReader);
    }

    private Object resolve(Object value) {
        // Unlike PdfDictionary.get, the fetched object is not stored back.
        if (value instanceof PdfDictionary.Ref r) {
            return objectReader.getObject(r.num(), r.gen());
        }
        return value;
    }

    private static java.awt.Paint initialColor(ColorSpace cs) {
        if (cs == null) {
            return Color.BLACK;
        }
        // All components start at 0, with at least one even for a space reporting none; the space
        // whose ID is 1498837125 starts its fourth component at 1.
        float[] zero = new float[Math.max(1, cs.getColorComponentCount())];
        if (cs.getID() == 1498837125) {
            zero[3] = 1;
        }
        cs.setColor(zero, zero.length);
        return cs.getColor();
    }

    private java.awt.Paint color(ColorSpace cs, List<Object> ops) {
        String pattern = lastName(ops);
        // A name operand selects a pattern: type 2 with a shading becomes a ShadedPaint whose
        // matrix is the six-number array under 1145198201, or identity without it; other pattern
        // resources paint as Color.GRAY, and a name not found falls through to the numbers.
        if (pattern != null) {
            PdfDictionary dict = getResource(PATTERN, pattern);
            if (dict != null && dict.getInt(PdfDictionary.getKey("PatternType")) == 2 && dict.getDictionary(SHADING) != null) {
                float[] m = dict.getFloatArray(1145198201);
                float[][] matrix = m == null ? new float[][]{{1, 0, 0}, {0, 1, 0}, {0, 0, 1}}
                        : new float[][]{{m[0], m[1], 0}, {m[2], m[3], 0}, {m[4], m[5], 1}};
                return new ShadedPaint(dict.getDictionary(SHADING), matrix, objectReader);
            }
            if (dict != null) {
                return Color.GRAY;
            }
        }
        if (cs == null) {
            cs = ColorSpace.create("DeviceGray", objectReader);
        }
        // Numeric operands become the components, e.g. "1 0 0 sc" in an RGB fill space.
        float[] values = nums(ops);
        cs.setColor(values, values.length);
        return cs.getColor();
    }

    private void setDevice(boolean stroke, String name, List<Object> ops) {
        // e.g. "1 0 0 rg" makes a fresh DeviceRGB space, sets components 1 0 0 and stores both the
        // space and its colour for filling.
        ColorSpace cs = ColorSpace.create(name, objectReader);
        float[] values = nums(ops);
        cs.setColor(values, values.length);
        if (stroke) {
            gs.strokeColorSpace = cs;
            gs.strokeColor = cs.getColor();
        } else {
            gs.fillColorSpace = cs;
            gs.fillColor = cs.getColor();
        }
    }

    private void setExtGState(PdfDictionary state) {
        if (state == null) {
            return;
        }
        // Only CA, ca, LW, LC, LJ and ML are read; CA goes to setAlpha with 1 and ca with 2, and
        // other entries are ignored.
        if (state.get(PdfDictionary.getKey("CA")) instanceof Number alpha) {
            gs.setAlpha(1, alpha.floatValue());
        }
        if (state.get(PdfDictionary.getKey("ca")) instanceof Number alpha) {
            gs.setAlpha(2, alpha.floatValue());
        }
        if (state.get(PdfDictionary.getKey("LW")) instanceof Number w) {
            gs.lineWidth = w.floatValue();
        }
        if (state.get(PdfDictionary.getKey("LC")) instanceof Number cap) {
            gs.lineCap = cap.intValue();
        }
        if (state.get(PdfDictionary.getKey("LJ")) instanceof Number join) {
            gs.lineJoin = join.intValue();
        }
        if (state.get(PdfDictionary.getKey("ML")) instanceof Number ml) {
            gs.miterLimit = ml.floatValue();
        }
    }

    private void shade(String name) {
        PdfDictionary shading = getResource(SHADING, name);
        // A missing shading or hidden content draws nothing.
        if (shading == null || isHidden()) {
            return;
        }
        // The shading fills the current clip, or the crop box when nothing clips.
        Shape area = gs.getClippingShape();
        if (area == null) {
            area = pageArea();
        }
        // The fill colour is swapped for a ShadedPaint built with the CTM only for this one draw,
        // then put back.
        java.awt.Paint fill = gs.fillColor;
        gs.fillColor = new ShadedPaint(shading, gs.CTM, objectReader);
        renderer.drawShape(area, gs, 'F');
        gs.fillColor = fill;
    }

    private Shape pageArea() {
        // Without page data, a 20000-unit square centred on the origin is used.
        if (pageData == null) {
            return new Rectangle2D.Float(-10000, -10000, 20000, 20000);
        }
        return new Rectangle2D.Float(pageData.getCropBoxX(pageNumber), pageData.getCropBoxY(pageNumber),
                pageData.getCropBoxWidth(pageNumber), pageData.getCropBoxHeight(pageNumber));
    }

    // ---------------------------------------------------------------- XObjects and images

    private void doXObject(String name) throws PdfException {
        PdfDictionary xobject = getResource(XOBJECT, name);
        // Unknown names draw nothing.
        if (xobject == null) {
            return;
        }
        String subtype = xobject.getName(1147962727);
        // The subtype is read from 1147962727, the same key inlineImage sets to "Image"; subtypes
        // other than Image and Form are ignored.
        if ("Image".equals(subtype)) {
            if (!isHidden()) {
                ImageDecoder.processImage(this, xobject, name, false);
            }
        } else if ("Form".equals(subtype) && formDepth < 20) {
            drawForm(xobject);
        }
    }

    /** decodes a form XObject's stream within its /Matrix and /BBox, with its resources */
    private void drawForm(PdfDictionary form) throws PdfException {
        byte[] stream = form.getDecodedStream();
        // With no stream, or no source to decode it, the form draws nothing.
        if (stream == null) {
            return;
        }
        // saved is the caller's state object, restored at the end, so changes inside the form
        // never reach it; the text save here pairs with the last restoreState in finally.
        GraphicsState saved = gs;
        gs = new GraphicsState(gs);
        textDecoder.saveState();
        float[] m = form.getFloatArray(1145198201);
        // A six-number matrix is premultiplied into the CTM just as cm does.
        if (m != null && m.length == 6) {
            gs.CTM = multiply(new float[][]{{m[0], m[1], 0}, {m[2], m[3], 0}, {m[4], m[5], 1}}, gs.CTM);
        }
        float[] box = form.getFloatArray(303185736);
        if (box != null && box.length == 4) {
            // Corners are normalized, so [10 20 0 0] and [0 0 10 20] give the same 10 by 20
            // rectangle at the origin, then mapped through the CTM that now includes the form
            // matrix.
            GeneralPath clip = new GeneralPath(new Rectangle2D.Float(Math.min(box[0], box[2]), Math.min(box[1], box[3]),
                    Math.abs(box[2] - box[0]), Math.abs(box[3] - box[1])));
            float[][] c = gs.CTM;
            // AffineTransform takes (m00, m10, m01, m11, m02, m12), matching toPage's a, b, c, d,
            // e, f order.
            clip.transform(new AffineTransform(c[0][0], c[0][1], c[1][0], c[1][1], c[2][0], c[2][1]));
            gs.addClip(new Area(clip));
        }
        // Sizes are recorded before pushing so finally can pop whatever the form added, even when
        // parsing throws.
        int depth = resources.size();
        PdfDictionary res = form.getDictionary(2004251818);
        if (res != null) {
            resources.push(res);
        }
        int stackDepth = stateStack.size();
        formDepth++;
        try {
            parse(stream);
        } finally {
            formDepth--;
            while (resources.size() > depth) {
                resources.pop();
            }
            // Each q left open inside the form is popped together with its text state.
            while (stateStack.size() > stackDepth) {
                stateStack.pop();
                textDecoder.restoreState();
            }
            gs = saved;
            textDecoder.restoreState();
        }
    }

    /**
     * Reads an inline image from BI to EI and draws it; returns the index after EI.
     */
    private int inlineImage(byte[] data, int p) {
        PdfDictionary image = new PdfDictionary();
        // The source lets the image dictionary resolve references and decode its stream.
        image.setSource(objectReader);
        // Marks it as an image under the key doXObject reads the subtype from.
        image.put(1147962727, "Image");
        int len = data.length;
        int[] end = new int[1];
        while (p < len) {
            int ch = data[p] & 255;
            if (isWhite(ch)) {
                p++;
            } else if (ch == '/') {
                // readValue on '/' always returns a String, so this cast holds.
                String key = (String) readValue(data, p, end);
                p = end[0];
                while (p < len && isWhite(data[p] & 255)) {
                    p++;
                }
                Object value = readValue(data, p, end);
                p = end[0];
                // Abbreviated keys and values are expanded, e.g. /W 8 /CS /RGB /F /Fl become Width
                // 8, ColorSpace DeviceRGB, Filter FlateDecode.
                image.put(INLINE_KEYS.getOrDefault(key, key), expandInline(value));
            } else if (ch == 'I' && p + 1 < len && data[p + 1] == 'D') {
                // The +3 steps over I, D and the single white-space byte that follows ID.
                p += 3;
                break;
            } else {
                p++;
            }
        }
        int start = p;
        int stop = p;
        // Data ends before a white-space byte followed by EI and then white space or the data end;
        // e.g. "...\nEI Q" stops at the newline, which is left out of the image.
        while (stop + 2 < len && !(isWhite(data[stop] & 255) && data[stop + 1] == 'E' && data[stop + 2] == 'I'
                && (stop + 3 >= len || isWhite(data[stop + 3] & 255)))) {
            stop++;
        }
        image.setStream(java.util.Arrays.copyOfRange(data, start, stop));
        Object cs = image.get(COLORSPACE);
        // A named space other than a device space or Indexed is looked up in the resources, with a
        // Ref fetched.
        if (cs instanceof String name && !name.startsWith("Device") && !name.equals("Indexed")) {
            Object value = getResourceValue(COLORSPACE, name);
            if (value != null) {
                image.put(COLORSPACE, resolve(value));
            }
        }
        if (!isHidden()) {
            // The name uses the data start offset, so each inline image on a page gets its own
            // name.
            ImageDecoder.processImage(this, image, "inline" + pageNumber + "_" + start, true);
        }
        // Parsing resumes after EI, capped at the data length.
        return Math.min(len, stop + 3);
    }

    private static final java.util.Map<String, String> INLINE_KEYS = java.util.Map.ofEntries(
            java.util.Map.entry("W", "Width"), java.util.Map.entry("H", "Height"),
            java.util.Map.entry("BPC", "BitsPerComponent"), java.util.Map.entry("CS", "ColorSpace"),
            java.util.Map.entry("F", "Filter"), java.util.Map.entry("DP", "DecodeParms"),
            java.util.Map.entry("IM", "ImageMask"), java.util.Map.entry("D", "Decode"),
            java.util.Map.entry("I", "Interpolate"), java.util.Map.entry("G", "DeviceGray"),
            java.util.Map.entry("RGB", "DeviceRGB"), java.util.Map.entry("CMYK", "DeviceCMYK"),
            java.util.Map.entry("AHx", "ASCIIHexDecode"), java.util.Map.entry("A85", "ASCII85Decode"),
            java.util.Map.entry("LZW", "LZWDecode"), java.util.Map.entry("Fl", "FlateDecode"),
            java.util.Map.entry("RL", "RunLengthDecode"), java.util.Map.entry("CCF", "CCITTFaxDecode"),
            java.util.Map.entry("DCT", "DCTDecode"));

    private static Object expandInline(Object value) {
        if (value instanceof String name) {
            // Arrays expand item by item, e.g. [/AHx /Fl] gives ASCIIHexDecode, FlateDecode and
            // [/I /RGB 1 <...>] gives Indexed, DeviceRGB, 1, ....
            return name.equals("I") ? "Indexed" : INLINE_KEYS.getOrDefault(name, name);
        }
        if (value instanceof Object[] array) {
            Object[] expanded = new Object[array.length];
            for (int n = 0; n < array.length; n++) {
                expanded[n] = expandInline(array[n]);
            }
            return expanded;
        }
        return value;
    }
}
