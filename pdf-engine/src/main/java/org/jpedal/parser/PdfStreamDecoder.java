/*
 * Adapts ContentStreamDecoder to the calls the image and form code makes: setters store render
 * flags, an image store, a renderer and per-decode values, readDictionary loads a resource
 * dictionary, and decodeStreamIntoObjects runs a content stream. The usual order is setup,
 * readDictionary, decode, then dispose.
 */
package org.jpedal.parser;

import org.jpedal.exception.PdfException;
import org.jpedal.io.ObjectStore;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.render.Renderer;
import org.jpedal.utils.LogWriter;

/**
 * The content-stream decoder as the image and form code drives it.
 */
public class PdfStreamDecoder extends ContentStreamDecoder {

    private ObjectStore objectStore;

    private int previousMode;

    private float alphaDiff;

    public PdfStreamDecoder(PdfObjectReader objectReader, boolean isFlattened, Object layers) {
        super(objectReader);
    }

    public void setParameters(boolean reversed, boolean fullPage, int fieldFlags, int annotFlags, boolean smoothed, boolean embedded) {
        // The six flags go to renderState unchanged and in the same order.
        renderState.setRenderFlags(reversed, fullPage, fieldFlags, annotFlags, smoothed, embedded);
    }

    /** key -8 sets the image store */
    public void setObjectValue(int key, Object value) {
        if (key == -8) {
            objectStore = (ObjectStore) value;
        }
    }

    public void setPreviousMode(int previousMode) {
        this.previousMode = previousMode;
    }

    public void setAlphaDiff(float alphaDiff) {
        this.alphaDiff = alphaDiff;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public void readDictionary(PdfDictionary res, boolean resetList) throws PdfException {
        readResources(res, resetList);
    }

    public void decodeStreamIntoObjects(byte[] stream, boolean isForm) {
        try {
            // A PdfException is only logged, so the caller gets no exception or return value
            // telling it the decode failed.
            decodeStream(stream, isForm);
        } catch (PdfException e) {
            LogWriter.writeLog("Exception: " + e.getMessage());
        }
    }

    public void dispose() {
        // Empties the resources map that readDictionary filled.
        resources.clear();
    }
}
