// Stands in for the document-viewer host's API.
package ji.filter;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import ji.annotate.api.AnnotationList;
import ji.document.datasource.DataSource;
import ji.image.ImageDescriptor;
import ji.io.DataStream;
import ji.io.RandomAccessSource;

/**
 * A filter that opens and renders a paged document.
 */
public interface DocumentFilter extends Filter {

    int testFileFormat(RandomAccessSource file);

    boolean open(DataSource source, String name);

    int getPageCount();

    float getPageWidth(int page);

    float getPageHeight(int page);

    int getPageRotation(int page);

    void preparePage(int page, float scale) throws Exception;

    int paintPage(Graphics2D g, int page, float scale, Rectangle clip) throws Exception;

    void release();

    void addAnnotations(DataStream in, AnnotationList annotations, ImageDescriptor desc, int page) throws Exception;
}
