package org.jpedal;

import java.awt.Graphics2D;

import org.jpedal.exception.PdfException;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.io.o;
import org.jpedal.objects.PdfPageData;
import org.jpedal.render.a;

/**
 * The decoder: opens one document, decodes its pages and paints them.
 */
public class c {

    private PdfObjectReader reader;

    private PdfPageData pageData;

    private final a renderer = new a();

    /** set by the plug-in before extraction */
    public static void f(boolean flag) {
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

    public void aa(org.jpedal.io.i cache) {
    }

    public void ae(Object handler, int type) {
    }

    public void p(int page) throws Exception {
    }

    public void j(float scale, int page, Graphics2D g2, boolean flag) {
    }

    public org.jpedal.grouping.a ab() {
        return null;
    }

    public org.jpedal.grouping.a ai() {
        return null;
    }

    public org.jpedal.objects.acroforms.e z() {
        return null;
    }

    public boolean ac(int type) {
        return false;
    }

    public String ad(int type) {
        return null;
    }

    public void n() {
    }

    public void x() {
    }

    public void w() {
    }

    public void l(int mode) {
    }

    public void k(boolean flag) {
    }

    public void h() {
    }

    public void g() {
    }
}
