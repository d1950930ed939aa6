package org.jpedal.io;

import org.jpedal.exception.PdfException;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.objects.raw.aa;

/**
 * Reads a PDF file: header, cross-reference tables and streams, objects, streams through their
 * filters, and the standard security handler.
 */
public class PdfObjectReader implements ObjectSource, n {

    public void openPdfFile(o source) throws PdfException {
    }

    public void closePdfFile() {
    }

    public boolean isEncrypted() {
        return false;
    }

    /** true when not encrypted or a password has been accepted */
    public boolean isFileViewable() {
        return false;
    }

    /** tries a user password */
    public void setPassword(String password) {
    }

    public PdfDictionary getCatalog() {
        return null;
    }

    public int getPageCount() {
        return 0;
    }

    /** the page dictionary, with Resources, MediaBox, CropBox and Rotate inherited from its parents */
    public PdfDictionary getPage(int page) {
        return null;
    }

    @Override
    public Object getObject(int num, int gen) {
        return null;
    }

    @Override
    public void readObject(PdfDictionary dictionary) {
    }

    @Override
    public Object resolveValue(PdfDictionary dictionary, boolean a, boolean b, boolean c, boolean d, boolean e, String cacheName) {
        return null;
    }

    @Override
    public byte[] readStream(PdfDictionary dictionary, boolean a, boolean b, boolean c, boolean d, boolean e, String cacheName) {
        return null;
    }

    /** loads the entries of a dictionary read only as a reference */
    public void checkResolved(PdfDictionary dictionary) {
    }

    public ObjectSource getObjectReader() {
        return this;
    }

    @Override
    public byte[] o(aa obj, boolean a, boolean b, boolean c, boolean d, boolean e, String cacheName, Object errorTracker) {
        return readStream((PdfDictionary) obj, a, b, c, d, e, cacheName);
    }

    @Override
    public ObjectSource c() {
        return getObjectReader();
    }
}
