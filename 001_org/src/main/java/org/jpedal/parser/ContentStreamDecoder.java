package org.jpedal.parser;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jpedal.exception.PdfException;
import org.jpedal.external.j;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.render.Renderer;

/**
 * Runs a content stream's operators against the graphics state and records the drawing onto
 * the renderer.
 */
public class ContentStreamDecoder {

    protected Renderer renderer;

    protected RenderState renderState = new RenderState();

    protected PdfPageData pageData;

    protected GraphicsState gs = new GraphicsState();

    /** the resource dictionaries in force, innermost first */
    protected Deque<PdfDictionary> resources = new ArrayDeque<>();

    protected final PdfObjectReader objectReader;

    protected j errorTracker;

    /** the box of the form whose stream is decoding, else null */
    protected float[] formBoundingBox;

    public ContentStreamDecoder(PdfObjectReader objectReader) {
        this.objectReader = objectReader;
    }

    /** makes the fonts, XObjects, colour spaces, patterns, shadings and states of res available */
    public void readResources(PdfDictionary res, boolean resetList) throws PdfException {
    }

    /** runs the operators of a content stream */
    public void decodeStream(byte[] stream, boolean isForm) throws PdfException {
    }
}
