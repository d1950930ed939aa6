// Stands in for the document-viewer host: a short program that plays the viewer's part with a filter.
package ji.example;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;

import ji.annotate.api.Annotation;
import ji.annotate.api.AnnotationList;
import ji.document.datasource.DataSource;
import ji.filter.DocumentFilter;
import ji.filter.FilterHost;
import ji.filter.PausableFilter;
import ji.filter.PropertyFilter;
import ji.filter.RenderHintKeys;
import ji.filter.TextArea;
import ji.filter.TextFilter;
import ji.filter.search.SearchListener;
import ji.filter.search.SearchRequest;
import ji.filter.search.SearchableFilter;
import ji.image.ImageDescriptor;
import ji.io.RandomAccessSource;

/**
 * Loads a filter by class name, opens a document with it and prints what each of its services
 * gives, one labelled line a result; page images are written as page-N.png.
 * <p>
 * Arguments: the document's path, then key=value options for the filter. The host itself takes
 * search=term1,term2 (the terms to search for), out=DIR (where the pages go, default the current
 * folder) and filter=CLASS (default {@value #DEFAULT_FILTER}).
 */
public class ExampleHost {

    public static final String DEFAULT_FILTER = "syderix.filter.jpdf.jiJPDFDecoder";

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: ExampleHost file.pdf [key=value...] [search=term1,term2] [out=DIR] [filter=CLASS]");
            System.exit(2);
        }
        File file = new File(args[0]);
        Map<String, String> options = new HashMap<>();
        String[] terms = null;
        File outDir = new File(".");
        String filterClass = DEFAULT_FILTER;
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            String key = eq < 0 ? args[i] : args[i].substring(0, eq);
            String value = eq < 0 ? "" : args[i].substring(eq + 1);
            if (key.equals("search")) {
                terms = value.split(",");
            } else if (key.equals("out")) {
                outDir = new File(value);
            } else if (key.equals("filter")) {
                filterClass = value;
            } else {
                options.put(key, value);
            }
        }

        FilterHost host = new FilterHost();
        DocumentFilter filter = (DocumentFilter) Class.forName(filterClass).getDeclaredConstructor().newInstance();
        filter.init(host, options, null, null);

        try (RandomAccessSource raf = new RandomAccessSource(file)) {
            print("format", filter.testFileFormat(raf));
        }

        DataSource source = new DataSource(file);
        boolean open = filter.open(source, file.getName());
        print("open", open);
        if (!open) {
            filter.close();
            print("close", "done");
            return;
        }

        int pages = filter.getPageCount();
        print("pages", pages);
        outDir.mkdirs();
        for (int page = 1; page <= pages; page++) {
            float width = filter.getPageWidth(page);
            float height = filter.getPageHeight(page);
            print("page " + page, "width=" + width + " height=" + height + " rotation=" + filter.getPageRotation(page));
            renderPage(filter, page, width, height, outDir);

            TextFilter text = (TextFilter) filter;
            for (TextArea area : text.getTextAreas(page, false)) {
                print("textarea " + page, bounds(area.getBounds()) + " fontSize=" + area.getFontSize());
            }
            print("text " + page, line(text.extractText(page, 0, 0, (int) width, (int) height, false)));
            print("xml " + page, line(text.extractText(page, 0, 0, (int) width, (int) height, true)));

            AnnotationList annotations = new AnnotationList();
            try {
                filter.addAnnotations(null, annotations, new ImageDescriptor((int) width, (int) height, (int) width, (int) height), page);
            } catch (Exception e) {
                print("annotations " + page, "failed: " + e);
            }
            for (Annotation a : annotations) {
                print("annotation " + page, a.getKind() + " " + bounds(a.getBounds()) + " author=" + a.getAuthor()
                        + " date=" + a.getCreated() + " text=" + line(a.getText()));
            }
        }

        if (terms != null) {
            ((SearchableFilter) filter).search(new SearchRequest(terms), new PrintingSearchListener());
        }

        PropertyFilter properties = (PropertyFilter) filter;
        properties.putProperty("host", "ExampleHost");
        properties.putProperty("document", file.getName());
        print("properties", properties.getProperties());

        ((PausableFilter) filter).pause();
        print("pause", "done");
        ((PausableFilter) filter).resume();
        print("resume", "done");

        print("reopen", filter.open(source, file.getName()));
        filter.close();
        print("close", "done");
    }

    /**
     * Paints the page at 72 dpi onto a white image and writes it as page-N.png.
     */
    private static void renderPage(DocumentFilter filter, int page, float width, float height, File outDir) {
        BufferedImage image = new BufferedImage(Math.max(1, Math.round(width)), Math.max(1, Math.round(height)), BufferedImage.TYPE_INT_RGB);
        Rectangle area = new Rectangle(0, 0, image.getWidth(), image.getHeight());
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fill(area);
        g.setRenderingHint(RenderHintKeys.DRAW_BOUNDS, area);
        g.setRenderingHint(RenderHintKeys.NEAREST_FOR_BINARY, Boolean.TRUE);
        try {
            filter.preparePage(page, 1f);
            filter.paintPage(g, page, 1f, area);
            File png = new File(outDir, "page-" + page + ".png");
            ImageIO.write(image, "png", png);
            print("png " + page, png.getPath());
        } catch (Exception e) {
            print("render " + page, "failed: " + e);
        } finally {
            g.dispose();
            // release also unlocks the filter when preparePage failed after locking it
            filter.release();
        }
    }

    private static void print(String label, Object value) {
        System.out.println(label + ": " + value);
    }

    private static String bounds(Rectangle r) {
        return r == null ? "null" : "x=" + r.x + " y=" + r.y + " w=" + r.width + " h=" + r.height;
    }

    private static String bounds(Rectangle2D r) {
        return String.format("x=%.1f y=%.1f w=%.1f h=%.1f", r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    /**
     * The text on one line, its line breaks written as \n.
     */
    private static String line(String text) {
        return text == null ? null : text.replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\n");
    }

    /**
     * Prints each step of a search.
     */
    private static class PrintingSearchListener implements SearchListener {

        @Override
        public void searchStarted(SearchRequest request, int firstPage, int lastPage) {
            print("search started", Arrays.toString(request.getTerms()) + " pages " + firstPage + "-" + lastPage);
        }

        @Override
        public void foundText(int page, Vector<?> areas, String term, SearchRequest request, int termsFound, int dpi) {
            for (Object area : areas) {
                print("search found", "page=" + page + " term=" + term + " " + bounds((Rectangle2D) area) + " dpi=" + dpi);
            }
        }

        @Override
        public void pageSearched(int page, SearchRequest request) {
            print("search page", page);
        }

        @Override
        public void updateProgress(SearchRequest request, double progress, int page, boolean termFound) {
            print("search progress", "page=" + page + " found=" + termFound);
        }

        @Override
        public void termFound(SearchRequest request) {
            print("search term found", Arrays.toString(request.getTerms()));
        }

        @Override
        public void searchFinished(SearchRequest request, int page, int status) {
            print("search finished", "page=" + page + " status=" + status);
        }
    }
}
