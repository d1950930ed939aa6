package org.jpedal;

import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.jpedal.exception.PdfException;
import org.jpedal.external.ImageHandler;
import org.jpedal.external.j;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.io.o;
import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.layers.LayerState;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.parser.AnnotationRenderer;
import org.jpedal.parser.PdfStreamDecoder;
import org.jpedal.render.a;
import org.jpedal.utils.LogWriter;

/**
 * The decoder: opens one document, decodes its pages and paints them.
 */
public class c {

    private static final int RESOURCES = 2004251818, CONTENTS = 1216184967, ANNOTS = PdfDictionary.getKey("Annots"),
            PROPERTIES = -2089186617;

    /** whether ab() gives the text of the decoded page */
    private static boolean extractText;

    private PdfObjectReader reader;

    private PdfPageData pageData;

    private final a renderer = new a();

    private ImageHandler imageHandler;

    private org.jpedal.grouping.a textGroup;

    private Set<String> nonEmbeddedCIDFonts = new HashSet<>();

    /** set while a page is decoded for its text only, leaving the painted page as it is */
    private boolean extractionOnly;

    private int groupingMode;

    /** turns keeping the text of decoded pages for extraction on or off */
    public static void f(boolean flag) {
        extractText = flag;
    }

    /** opens the document */
    public void as(o source) throws PdfException {
        reader = new PdfObjectReader();
        reader.openPdfFile(source);
        pageData = new PdfPageData(reader);
    }

    public boolean s() {
        return reader != null && reader.isEncrypted();
    }

    public boolean t() {
        return reader != null && reader.isFileViewable();
    }

    /** tries a user password */
    public void u(String password) {
        reader.setPassword(password);
        pageData = new PdfPageData(reader);
    }

    public int r() {
        return reader == null ? 0 : reader.getPageCount();
    }

    public PdfPageData i() {
        return pageData;
    }

    public a o() {
        return renderer;
    }

    /** the image store that the page's images are kept in */
    public void aa(org.jpedal.io.i cache) {
        renderer.i_2 = cache;
    }

    /** registers the handler that may take images over (types 1 and 31) */
    public void ae(Object handler, int type) {
        if ((type == 1 || type == 31) && handler instanceof ImageHandler h) {
            imageHandler = h;
            renderer.setImageHandler(h);
        }
    }

    /** decodes a page: its drawing is kept for j() (unless only text is wanted) and its text for ab() */
    public void p(int page) throws Exception {
        if (reader == null || page < 1 || page > r()) {
            throw new PdfException("No page " + page);
        }
        PdfDictionary pageObject = reader.getPage(page);
        a target = extractionOnly ? new a() : renderer;
        target.clear();
        PdfStreamDecoder decoder = new PdfStreamDecoder(reader, true, null);
        decoder.setRenderer(target);
        decoder.setPage(page, pageData);
        textGroup = new org.jpedal.grouping.a();
        decoder.setTextStore(textGroup);
        decoder.getRenderState().setImageHandler(imageHandler);
        decoder.getRenderState().setPageRotation(pageData.getRotation(page));
        if (imageHandler instanceof j tracker) {
            decoder.setErrorTracker(tracker);
        }
        PdfDictionary res = pageObject.getDictionary(RESOURCES);
        LayerState layers = readLayers(res);
        if (layers != null) {
            decoder.getRenderState().setLayerState(layers);
        }
        decoder.readResources(res, true);
        byte[] content = readContents(pageObject);
        if (content != null) {
            decoder.decodeStream(content, false);
        }
        Object[] annots = pageObject.getArray(ANNOTS);
        if (annots != null && !extractionOnly) {
            for (Object value : annots) {
                if (pageObject.resolve(value) instanceof FormObject annot) {
                    try {
                        AnnotationRenderer.drawAnnotation(decoder, annot, false, res);
                    } catch (PdfException | RuntimeException e) {
                        LogWriter.writeLog("Annotation not drawn: " + e.getMessage());
                    }
                    decoder.readResources(res, true);
                }
            }
        }
        nonEmbeddedCIDFonts = decoder.getNonEmbeddedCIDFonts();
    }

    /** the page's content stream, its parts joined when it is an array */
    private byte[] readContents(PdfDictionary pageObject) {
        Object value = pageObject.get(CONTENTS);
        if (value instanceof PdfDictionary stream) {
            return stream.getDecodedStream();
        }
        if (value instanceof Object[] parts) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Object part : parts) {
                if (pageObject.resolve(part) instanceof PdfDictionary stream && stream.getDecodedStream() != null) {
                    out.writeBytes(stream.getDecodedStream());
                    out.write('\n');
                }
            }
            return out.toByteArray();
        }
        return null;
    }

    /**
     * The optional-content groups switched off in the document's default configuration, as the
     * names the page's /Properties give them; null when the document has none.
     */
    private LayerState readLayers(PdfDictionary res) {
        PdfDictionary catalog = reader.getCatalog();
        PdfDictionary ocProperties = catalog == null ? null : catalog.getDictionary(PdfDictionary.getKey("OCProperties"));
        if (ocProperties == null) {
            return null;
        }
        LayerState layers = new LayerState();
        PdfDictionary config = ocProperties.getDictionary(20);
        Object[] off = config == null ? null : config.getArray(PdfDictionary.getKey("OFF"));
        PdfDictionary properties = res == null ? null : res.getDictionary(PROPERTIES);
        if (off != null && properties != null) {
            Set<String> hiddenRefs = new HashSet<>();
            for (Object group : off) {
                hiddenRefs.add(refOf(group));
            }
            for (Object entry : properties.getValues().entrySet().toArray()) {
                @SuppressWarnings("unchecked")
                java.util.Map.Entry<Integer, Object> property = (java.util.Map.Entry<Integer, Object>) entry;
                if (hiddenRefs.contains(refOf(property.getValue()))) {
                    layers.setHidden(PdfDictionary.getName(property.getKey(), null));
                }
            }
        }
        return layers;
    }

    private static String refOf(Object value) {
        return value instanceof PdfDictionary d ? d.getObjectRef() : String.valueOf(value);
    }

    /** paints the decoded page at scale (1 = 72 dpi), top-left origin */
    public void j(float scale, int page, Graphics2D g2, boolean flag) {
        Graphics2D g = (Graphics2D) g2.create();
        g.scale(scale, scale);
        g.translate(-pageData.getCropBoxX(page), pageData.getCropBoxY(page) + pageData.getCropBoxHeight(page));
        g.scale(1, -1);
        renderer.setG2(g);
        renderer.paint(null, null, null);
        g.dispose();
    }

    /** the text of the last decoded page, while extraction is on */
    public org.jpedal.grouping.a ab() {
        return extractText ? textGroup : null;
    }

    /** the text areas of the last decoded page */
    public org.jpedal.grouping.a ai() {
        return textGroup;
    }

    /** the annotations of the pages */
    public org.jpedal.objects.acroforms.e z() {
        return new org.jpedal.objects.acroforms.e(reader);
    }

    /** type 4: whether the last decoded page uses non-embedded CID fonts */
    public boolean ac(int type) {
        return type == 4 && !nonEmbeddedCIDFonts.isEmpty();
    }

    /** type 4: the names of the non-embedded CID fonts of the last decoded page */
    public String ad(int type) {
        return type == 4 ? String.join(", ", nonEmbeddedCIDFonts) : null;
    }

    /** the next decodes are for display */
    public void n() {
        extractionOnly = false;
    }

    /** the next decodes are for text only, in the file's order */
    public void x() {
        extractionOnly = true;
    }

    /** the next decodes are for text only */
    public void w() {
        extractionOnly = true;
    }

    /** the grouping of extracted text (1: lines) */
    public void l(int mode) {
        groupingMode = mode;
    }

    /** forgets the text of the last decoded page */
    public void k(boolean flag) {
        textGroup = null;
    }

    /** closes the file */
    public void h() {
        if (reader != null) {
            reader.closePdfFile();
        }
    }

    /** releases the document */
    public void g() {
        renderer.clear();
        reader = null;
        textGroup = null;
    }
}
