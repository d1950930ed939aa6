/*
 * Drives one open document: openPdfFile builds the object reader and page data, and decodePage
 * runs a page's content stream and annotations through a fresh PdfStreamDecoder into a
 * PageRenderer and a new text store. paintPage then replays the kept renderer onto a Graphics2D.
 * Calls follow that order: open, supply a password if needed, decode a page, then paint it or read
 * its text. An instance keeps the last decoded page's text, drawing and non-embedded CID font
 * names; only extractText is static and shared by every instance.
 */
package org.jpedal;

import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.jpedal.exception.PdfException;
import org.jpedal.external.ImageHandler;
import org.jpedal.external.ErrorTracker;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.io.RandomAccessInput;
import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.layers.LayerState;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.parser.AnnotationRenderer;
import org.jpedal.parser.PdfStreamDecoder;
import org.jpedal.render.PageRenderer;
import org.jpedal.utils.LogWriter;

/**
 * The decoder: opens one document, decodes its pages and paints them.
 */
public class PdfDecoder {

    /**
     * Dictionary keys in the form the PdfDictionary accessors take; ANNOTS is looked up by name
     * when the class loads.
     */
    private static final int RESOURCES = 2004251818, CONTENTS = 1216184967, ANNOTS = PdfDictionary.getKey("Annots"),
            PROPERTIES = -2089186617;

    /** whether getTextGroups() gives the text of the decoded page */
    private static boolean extractText;

    /**
     * Null until openPdfFile; most queries then return defaults, decodePage throws, and
     * setEncryptionPassword needs it set.
     */
    private PdfObjectReader reader;

    private PdfPageData pageData;

    /**
     * The renderer paintPage draws from; extraction-only decodes leave it as it was.
     */
    private final PageRenderer renderer = new PageRenderer();

    private ImageHandler imageHandler;

    private org.jpedal.grouping.TextGroups textGroup;

    /**
     * Replaced after every decode, extraction-only ones too.
     */
    private Set<String> nonEmbeddedCIDFonts = new HashSet<>();

    /** set while a page is decoded for its text only, leaving the painted page as it is */
    private boolean extractionOnly;

    private int groupingMode;

    /** turns keeping the text of decoded pages for extraction on or off */
    public static void setTextExtraction(boolean flag) {
        extractText = flag;
    }

    /** opens the document */
    public void openPdfFile(RandomAccessInput source) throws PdfException {
        // Each call makes a new reader, and the page data is built from it.
        reader = new PdfObjectReader();
        reader.openPdfFile(source);
        pageData = new PdfPageData(reader);
    }

    public boolean isEncrypted() {
        return reader != null && reader.isEncrypted();
    }

    public boolean isFileViewable() {
        return reader != null && reader.isFileViewable();
    }

    /** tries a user password */
    public void setEncryptionPassword(String password) {
        reader.setPassword(password);
        // Page data is built again from the reader once the password is set.
        pageData = new PdfPageData(reader);
    }

    public int getPageCount() {
        return reader == null ? 0 : reader.getPageCount();
    }

    public PdfPageData getPdfPageData() {
        return pageData;
    }

    public PageRenderer getRenderer() {
        return renderer;
    }

    /** the image store that the page's images are kept in */
    public void setImageStore(org.jpedal.io.ObjectStore cache) {
        renderer.imageStore = cache;
    }

    /** registers the handler that may take images over (types 1 and 31) */
    public void addExternalHandler(Object handler, int type) {
        // Other types, or handlers that are not ImageHandlers, are ignored; the handler goes to
        // the renderer now and to every later decode.
        if ((type == 1 || type == 31) && handler instanceof ImageHandler h) {
            imageHandler = h;
            renderer.setImageHandler(h);
        }
    }

    /** decodes a page: its drawing is kept for paintPage() (unless only text is wanted) and its text for getTextGroups() */
    public void decodePage(int page) throws Exception {
        // Pages count from 1; page 0 or a page past the count throws.
        if (reader == null || page < 1 || page > getPageCount()) {
            throw new PdfException("No page " + page);
        }
        PdfDictionary pageObject = reader.getPage(page);
        // Extraction-only decodes draw into a throwaway renderer, so the page last decoded for
        // display can still be painted.
        PageRenderer target = extractionOnly ? new PageRenderer() : renderer;
        target.clear();
        PdfStreamDecoder decoder = new PdfStreamDecoder(reader, true, null);
        decoder.setRenderer(target);
        decoder.setPage(page, pageData);
        // Each decode starts a new text store, so the text getters reflect only this page.
        textGroup = new org.jpedal.grouping.TextGroups();
        decoder.setTextStore(textGroup);
        decoder.getRenderState().setImageHandler(imageHandler);
        decoder.getRenderState().setPageRotation(pageData.getRotation(page));
        // The image handler also receives decode errors when it implements ErrorTracker.
        if (imageHandler instanceof ErrorTracker tracker) {
            decoder.setErrorTracker(tracker);
        }
        PdfDictionary res = pageObject.getDictionary(RESOURCES);
        // Layer visibility is set before the resources and content are read.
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
        // Annotations are skipped when only text is wanted; one that fails to draw is logged and
        // the rest are still drawn.
        if (annots != null && !extractionOnly) {
            for (Object value : annots) {
                if (pageObject.resolve(value) instanceof FormObject annot) {
                    try {
                        AnnotationRenderer.drawAnnotation(decoder, annot, false, res);
                    } catch (PdfException | RuntimeException e) {
                        LogWriter.writeLog("Annotation not drawn: " + e.getMessage());
                    }
                    // drawAnnotation works on the same decoder, so the page resources are read in
                    // again after each annotation, drawn or failed, before the next one.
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
        // Array parts are joined in order with a newline after each, so the end of one part and
        // the start of the next stay separate tokens. Parts that are not streams or have no data
        // are skipped, and an empty array gives empty content rather than null.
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
        // Any other value, or none, means there is nothing to decode.
        return null;
    }

    /**
     * The optional-content groups switched off in the document's default configuration, as the
     * names the page's /Properties give them; null when the document has none.
     */
    private LayerState readLayers(PdfDictionary res) {
        // Without OCProperties the result is null; with them a LayerState is returned even when
        // nothing ends up hidden.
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
            // Groups are matched by reference: refOf turns both the OFF entries and the
            // /Properties values into strings that can be compared.
            Set<String> hiddenRefs = new HashSet<>();
            for (Object group : off) {
                hiddenRefs.add(refOf(group));
            }
            // The entries are copied to an array before they are walked.
            for (Object entry : properties.getValues().entrySet().toArray()) {
                @SuppressWarnings("unchecked")
                java.util.Map.Entry<Integer, Object> property = (java.util.Map.Entry<Integer, Object>) entry;
                if (hiddenRefs.contains(refOf(property.getValue()))) {
                    // A hidden group is recorded under its /Properties name rather than its object
                    // reference.
                    layers.setHidden(PdfDictionary.getName(property.getKey(), null));
                }
            }
        }
        return layers;
    }

    private static String refOf(Object value) {
        // A dictionary is identified by its object reference string, anything else by its string
        // form.
        return value instanceof PdfDictionary d ? d.getObjectRef() : String.valueOf(value);
    }

    /** paints the decoded page at scale (1 = 72 dpi), top-left origin */
    public void paintPage(float scale, int page, Graphics2D g2, boolean flag) {
        // Works on a copy, so the transform changes below leave the caller's Graphics2D as it was.
        Graphics2D g = (Graphics2D) g2.create();
        g.scale(scale, scale);
        // These calls apply to page points in reverse order: flip y, shift so the top of the crop
        // box lands on 0, then scale. Example: crop box 0 0 612 792, scale 2: (100, 692) becomes
        // (100, -692), then (100, 100), then (200, 200).
        g.translate(-pageData.getCropBoxX(page), pageData.getCropBoxY(page) + pageData.getCropBoxHeight(page));
        g.scale(1, -1);
        renderer.setG2(g);
        renderer.paint(null, null, null);
        g.dispose();
    }

    /** the text of the last decoded page, while extraction is on */
    public org.jpedal.grouping.TextGroups getTextGroups() {
        // Null while extraction is off, although decodePage collects the text either way.
        return extractText ? textGroup : null;
    }

    /** the text areas of the last decoded page */
    public org.jpedal.grouping.TextGroups getTextAreaGroups() {
        return textGroup;
    }

    /** the annotations of the pages */
    public org.jpedal.objects.acroforms.PageAnnotations getPageAnnotations() {
        // Built anew from the reader on each call.
        return new org.jpedal.objects.acroforms.PageAnnotations(reader);
    }

    /** type 4: whether the last decoded page uses non-embedded CID fonts */
    public boolean hasPageMessage(int type) {
        // Only message type 4 is known; every other type gives false.
        return type == 4 && !nonEmbeddedCIDFonts.isEmpty();
    }

    /** type 4: the names of the non-embedded CID fonts of the last decoded page */
    public String getPageMessage(int type) {
        // An empty string when the set is empty, null for any type but 4.
        return type == 4 ? String.join(", ", nonEmbeddedCIDFonts) : null;
    }

    /** the next decodes are for display */
    public void setDisplayMode() {
        extractionOnly = false;
    }

    /** the next decodes are for text only, in the file's order */
    public void setExtractionModeInFileOrder() {
        // Sets the same flag as setExtractionMode.
        extractionOnly = true;
    }

    /** the next decodes are for text only */
    public void setExtractionMode() {
        extractionOnly = true;
    }

    /** the grouping of extracted text (1: lines) */
    public void setGroupingMode(int mode) {
        groupingMode = mode;
    }

    /** forgets the text of the last decoded page */
    public void clearTextGroups(boolean flag) {
        textGroup = null;
    }

    /** closes the file */
    public void closePdfFile() {
        // Does nothing when no document was opened or after dispose, which drops the reader
        // without closing it, so close first when both are needed.
        if (reader != null) {
            reader.closePdfFile();
        }
    }

    /** releases the document */
    public void dispose() {
        // Clearing the renderer leaves paintPage nothing to draw until the next display decode.
        renderer.clear();
        reader = null;
        textGroup = null;
    }
}
