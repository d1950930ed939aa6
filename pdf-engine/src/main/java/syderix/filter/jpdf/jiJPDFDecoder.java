package syderix.filter.jpdf;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ji.document.datasource.DataSource;
import ji.filter.ImageStore;
import ji.filter.TextFilter;
import ji.filter.PropertyFilter;
import ji.filter.PausableFilter;
import ji.filter.TextArea;
import ji.filter.FilterOptions;
import ji.filter.DocumentFilter;
import ji.filter.FilterHost;
import ji.io.RandomAccessSource;
import ji.io.DataStream;
import ji.logging.jiLogger;

import org.jpedal.io.ObjectStore;
import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.raw.PdfDictionary;

import startji.logging.jiLoggingLogger;

/**
 * <br>Title: jiJPDFDecoder</br>
 * <br>Description: PDF filter that renders, searches and extracts text through JPedal</br>
 */


public class jiJPDFDecoder implements DocumentFilter, ji.filter.search.SearchableFilter, TextFilter, PropertyFilter, jiLoggingLogger, PausableFilter {

    /**
     * daeja host to decoder - allows communication between daeja and decoder
     */
    private FilterHost host;

    /**
     * Properties stored through putProperty
     */
    private Hashtable<String, String> settings = null;

    /**
     * settings for annotations
     */
    private static int defaultWidth = 50;
    private static int defaultHeight = 50;

    /**
     * Enables debug output for annotations
     */
    private boolean debug = false;

    /**
     * Helper class to hold decoder
     */
    private DecoderHolder decoderHolder = new DecoderHolder();

    /**
     * daeja datasource
     */
    private DataSource dataSource;

    /**
     * image cache for rendering based on page
     */
    private ImageCache renderCache = null;

    /**
     * An image cache for holding images extracted from the document
     */
    private ImageCache decoderCache = null;

    private ImageStore imageStore;

    /**
     * Lock used for synchronising decoder access
     */
    private Lock decodeLock = new ReentrantLock();

    /**
     * The Daeja logger
     */
    private jiLogger logger;

    /**
     * An array of available textAreas on a page
     */
    private ArrayList<TextArea> textAreas = null;

    /**
     * Keeps track of the page number used to generate the textAreas already in memory
     */
    private int textAreaPage = -1; //set on -ve integer so its changeable

    private RawImageFilter customDecoder;

    /**
     * Is the current document paused
     */
    private AtomicBoolean paused = new AtomicBoolean();

    /**
     * Holder for options from job profile
     */
    private Map<String, String> options = null;

    boolean passwordFailed;

    /**
     * keeps track of the document name
     */
    public String documentName;

    /**
     * Constructor for PDF filter
     */
    public jiJPDFDecoder() {
        /*We want to flatten form */
        System.setProperty("org.jpedal.flattenForm", "true");
    }

    /**
     * <br>
     * <b>Description:</b> decodes the given page so its text areas, images and form fields are available;
     * the decoder stays locked until release is called
     * <br>
     * <b>Input:</b> a pagenumber
     * <br>
     *
     * @throws Exception if the PDF cannot be rendered or the page cannot be decoded
     */
    public void preparePage(int pageNumber, float scale) throws Exception {
        // The lock is still held when this method returns or throws, including when one of the two
        // checks below fails. Each call must be matched by exactly one release on the same thread,
        // because ReentrantLock counts holds and rejects an unlock from a thread that does not own
        // it.
        decodeLock.lock();

        if (passwordFailed) throw new IllegalStateException("Incorrect PDF password");
        if (!decoderHolder.decoder.isFileViewable()) throw new IllegalStateException("PDF file not renderable");

        decoderHolder.decoder.setDisplayMode();

        decodePage(pageNumber);

        if (useLineSelectionMode()) {
            getTextAreas(pageNumber, true);
        }

        if (decoderHolder.decoder.hasPageMessage(4)) {
            String message = "Page contains non-embedded CID Fonts: " + decoderHolder.decoder.getPageMessage(4);
            host.getLogger().log(message);
        }
    }

    /**
     * <br>
     * <b>Description:</b> Runs a Jpedal command to render an image given a page number
     * <br>
     * <b>Input:</b> A graphics object, pagenumber, scale of rendering
     * <br>
     *
     * @throws Exception
     *          <b>Post conditions:</b> The state of clip in g must be undefined
     *          <br>
     */
    public int paintPage(Graphics2D g, int pageNumber, float scale, Rectangle clip) throws Exception {

        //We create a copy of graphics2d so we don't alter the state of the original if - jpedal
        //call setClip or transform
        Graphics2D graphicsCopy = (Graphics2D) g.create();

        decoderHolder.decoder.paintPage(scale, pageNumber, graphicsCopy, false);

        // This always returns 1. The caller's Graphics2D keeps its clip and transform because
        // drawing goes to the copy.
        return 1;
    }

    /**
     * Description: clears the image caches and unlocks the decoder locked by preparePage
     * <br>
     * Pre conditions: have used the decoder to render a given page
     * <br>
     */
    public void release() {
        if (renderCache != null) {
            renderCache.clear();
        }

        if (decoderCache != null) {
            decoderCache.clear();
        }

        // This pairs with the lock taken in preparePage. Calling release without a preceding
        // preparePage on this thread throws IllegalMonitorStateException.
        decodeLock.unlock();
    }

    /**
     * <br>
     * <b>Description:</b> Returns the height of the given page
     * <br>
     * <b>Input:</b> The page number
     * <br>
     *
     * @return The height of the page
     */
    public float getPageHeight(int page) {
    	return decoderHolder.decoder.getPdfPageData().getCropBoxHeight(page);
    }

    /**
     * <br>
     * <b>Description:</b> Returns the width of the given page
     * <br>
     * <b>Input:</b> The page number
     * <br>
     *
     * @return The width of the page
     */
    public float getPageWidth(int page) {
    	return decoderHolder.decoder.getPdfPageData().getCropBoxWidth(page);
    }

    /**
     * <br>
     * <b>Description:</b> Returns the number of pages in the file
     * <br>
     *
     * @return The total number of pages in the file
     */
    public int getPageCount() {
        return decoderHolder.decoder.getPageCount();
    }

    /**
     * Closes the decoder and disposes of the image store
     */
    public void close() {
        synchronized (decoderHolder) {
            if (decoderHolder.decoder != null) {
                dataSource = null;
                // If the first close step throws, the second is skipped, the decoder stays
                // non-null and the failure is logged. dataSource is already null by then.
                try {
                    decoderHolder.decoder.closePdfFile();
                    try {
                        decoderHolder.decoder.dispose();
                    } catch (Exception e) {
                        // failures on the second close step are ignored
                    }
                    decoderHolder.decoder = null;
                } catch (Exception e) {
                    host.getLogger().log("Problem closing decoder", e);
                }
            }
        }

        if (imageStore != null) {
            imageStore.dispose();
        }
    }

    public String getName() {
        return "JPDF";
    }

    /**
     * <br>
     * <b>Description:</b> Opens the PDF from the given datasource, creating the decoder and asking
     * the user for a password if the file is encrypted. If the decoder is already open it checks
     * that the datasource has not changed.
     * <br>
     *
     * @param source A datasource encapsulating information about a file the decoder
     *          reads
     * @param name The document name
     * @return false if opening failed or was cancelled
     */
    public boolean open(DataSource source, String name) {

        passwordFailed = false;
        boolean ok = true;

        //store current System.out so it can be restored after JPedal has run
        PrintStream systemOut = System.out;

        try {
            host.getLogger().log("Opening PDF");

            try {
                //Guard the shared JPedal directory setting
                fileLock.lock();

                //Set the JPedal working directory if none is set yet
                if (ObjectStore.tempDir == null || ObjectStore.tempDir.isEmpty()) {
                    // ObjectStore.tempDir is a static field shared by every filter instance, so the
                    // check and the assignment are done under the static fileLock. The first open
                    // sets the directory and later ones keep it.
                    ObjectStore.tempDir = host.getTempDirectory() + File.separator + "JPDF";
                }
            } finally {
                fileLock.unlock();
            }

            // This is a static assignment, so the logger of the most recently opened filter
            // receives output for all instances.
            org.jpedal.utils.LogWriter.logSink = new LoggerAdapter(host.getLogger());

            // The decoder, caches and image store are created only on the first open; later opens
            // only check that the data source matches.
            if (decoderHolder.decoder == null) {
                //load aliases for missing fonts
                loadFontAliases();

            	org.jpedal.PdfDecoder.setTextExtraction(true);

            	decoderHolder.decoder = new org.jpedal.PdfDecoder();

                //Create own cache, then add to decoder
                renderCache = new ImageCache();

                decoderHolder.decoder.getRenderer().imageStore = renderCache;

                //Store cache
                decoderHolder.decoder.setImageStore(renderCache);

                //Tie in with Daeja parts for storing images
                imageStore = host.getImageStore();

                //Create our own cache for the decoder
                decoderCache = new ImageCache();

                FilterHolder decoderFilter = new FilterHolder();

                if (imageStore != null) {
                      customDecoder = new RawImageFilter(
                      decoderCache,
                      imageStore,
                      useJai(),
                      useCustomRenderer(),
                      useCustomRendererAlways(),
                      useCustomDecoder(),
                      isMaskHandlingAllowed(),
                      logger,
                      decoderFilter);

                    if (customDecoder != null) {
                        //One will be for colour images JPEG, one for 1 bit images
                        decoderHolder.decoder.addExternalHandler(customDecoder, 1);
                        decoderHolder.decoder.addExternalHandler(customDecoder, 31);
                    }
                }

                //Set up input stream based upon that supplied by daeja
                ByteStreamReader byteStream = new ByteStreamReader(source.getInputStream());

                decoderHolder.decoder.openPdfFile(byteStream);

                dataSource = source;
                this.documentName = name;

                //Check if file is encrypted for passwords
                if (decoderHolder.decoder.isEncrypted()) {

                    host.getLogger().log("PDF is encrypted");

                    //Gracefully handle password
                    if (!decoderHolder.decoder.isFileViewable()) {
                        host.getLogger().log("Password required for this PDF");

                        //Retrieve conversation
                        ji.conversation.Conversation conversation = host.getConversation();

                        // attempts-- > 0 allows at most three prompts, and the loop stops early
                        // once the password is accepted or the prompt is cancelled. A null reply
                        // is sent as an empty password.
                        int attempts = 3;
                        String conversationId = "pdfOpenPassword";
                        boolean retry = false;

                        //Only allow x number of password errors
                        while (attempts-- > 0 && !(conversation.isCancelled())) {
                            if (retry) {
                                //Prompt the user for the correct password
                                conversation.prompt("pdfOpenSecurityRetry");
                            } else {
                                //Prompt the user for first password attempt
                                conversation.prompt("pdfOpenSecurity");
                            }

                            if (!conversation.isCancelled()) {
                                //Set the password
                                String password = conversation.getValue(conversationId);
                                if (password == null) {
                                    password = "";
                                }

                                decoderHolder.decoder.setEncryptionPassword(password);

                                if (decoderHolder.decoder.isFileViewable()) {
                                    break;
                                }

                                //Update to retry message
                                retry = true;
                            }
                        }


                        //The user cancelled the password prompt
                        if (conversation.isCancelled()) {
                            // There are three outcomes. Cancelling returns false. Three wrong
                            // passwords still return true but set passwordFailed, which makes
                            // preparePage throw. A correct password returns true.
                            conversation.finish();

                            //return false so Daeja knows that a problem has occurred
                            ok = false;
                        } else if (!(decoderHolder.decoder.isFileViewable())) {
                            //Tell the user the password was wrong, but still report the file as open
                            conversation.showMessage("pdfOpenSecurityFailed");
                            conversation.finish();
                            passwordFailed = true;
                        } else
                        {
                           	conversation.finish();
                        }
                    }
                }
            } else {
                // The same source object needs no further check. dataSource is null only after
                // close; if the decoder survived close because the first close step threw, every
                // later open fails here. A null source with a stored source passes all checks and
                // returns true.
                host.getLogger().log("Already open");

                //Check datasource has not changed
                if (dataSource == source) {
                }

                //Datasource has changed
                else if (dataSource == null) {
                    host.getLogger().log("Consistency problem");
                    ok = false;
                }

                //Fail if the URL has changed from the original file - check URLs match as these are unique
                else if (source != null && !(dataSource.isSameUrl(source.getUrl()))) {
                    host.getLogger().log("Consistency problem");
                    ok = false;
                }
            }
        } catch (Throwable e) {
            // Throwable, errors included, is caught here, so any failure during open is reported
            // as false.
            host.getLogger().log("Problem opening " + source, e);
            ok = false;
        } finally {
            // This restores the stream saved at the start, so any replacement of System.out during
            // open is undone even on failure.
            System.setOut(systemOut);//replace System.out for daeja
        }

        return ok;
    }

    /**
     * <br>
     * <b>Description:</b> Gets the rotation of the specified page. The
     * following rotations need to be supported:<br>
     * <li>0 No rotation
     * <li>90 Top of the page is towards the right
     * <li>180 Top of the page is towards the bottom
     * <li>270 Top of the page is towards the left
     * <br>
     * <b>Input</b> The page number
     * <br>
     *
     * @return int The page rotation
     */
    public int getPageRotation(int pageNumber) {
    	return decoderHolder.decoder.getPdfPageData().getRotation(pageNumber);
    }

    /**
     * <br>
     * <b>Description:</b> Get the page extension for this plugin- pdf
     * <br>
     *
     * @return The default extension for PDFs which is pdf
     *         <b>Post conditions:</b> Extension must always be in lower case
     *         <br>
     */
    public String getExtension() {
        return "pdf";
    }

    /**
     * <br>
     * <b>Description:</b> Whenever a plugin returns data with a mime type it
     * must return the text mime type to describe that data
     * <br>
     *
     * @return The MIME type for PDF which = application/ pdf
     */
    public String getMimeType() {
        return "application/pdf";
    }

    /**
     * <br>
     * <b>Description:</b> Gets description for plugin
     * <br>
     *
     * @return The description for this plugin
     */
    public String getDescription() {
        return "PDF";
    }

    /**
     * <br>
     * <b>Description:</b> Sets the host context and options, checks that JAI is available
     * when required and configures downsampling
     * <br>
     *
     * @exception Exception if JAI is required but not on the classpath
     */
    public void init(FilterHost filterHost, Map<String, String> options, FilterOptions filterOptions, ji.filter.pagination.Paginator paginator) throws Exception {
        host = filterHost;
        // Options are stored first because useJai and the other option checks read them.
        this.options = options;

        if (useJai()) {
            try {
                Class.forName("javax.media.jai.JAI");
            } catch (ClassNotFoundException cnf) {
                filterHost.getLogger().log("Cannot display PDFs as JAI is not on the classpath", cnf);
                throw cnf;
            }
        }

        //downsampling is only done when enabled in the options
        if (!isDownsamplingEnabled()) {
            org.jpedal.images.ImageDownsampling.setMode("none");
        }

        logger = filterHost.getLogger();
    }

    public ji.filter.SearchHandler getSearchHandler() {
        return null;
    }

    /**
     * <br>
     * <b>Description:</b> Search runs the search against the currently opened file
     * <br>
     * <b>Pre conditions:</b> The document must be open
     * <br>
     * <b>Post conditions:</b> The results are added to the search
     * results window and the search is reported as finished
     * <br>
     */

    public void search(ji.filter.search.SearchRequest search, ji.filter.search.SearchListener searchWindow) {
        int page = 1;
        int lastPage = decoderHolder.decoder.getPageCount();
        int termsFound = 1;
        int status = 1;

        try {
            searchWindow.searchStarted(search, page, lastPage);

            for (page = 1; page <= lastPage; page++) {
                boolean foundTerm = false;

                // The lock is taken per page rather than for the whole search, so other callers
                // can use the decoder between pages.
                try {
                    //Lock decoder so it is only used 1 page at a time
                    decodeLock.lock();

                    /*
                     * This will extract the text from the page
                     */
                    decoderHolder.decoder.setExtractionModeInFileOrder();

                    decodePage(page);

                    org.jpedal.grouping.TextGroups currentGroup = decoderHolder.decoder.getTextGroups();

                    if (currentGroup != null) {
                        PdfPageData pageInfo = decoderHolder.decoder.getPdfPageData();
                        int x1 = pageInfo.getCropBoxX(page);
                        int x2 = x1 + pageInfo.getCropBoxWidth(page);
                        int y1 = pageInfo.getCropBoxY(page);
                        int y2 = y1 + pageInfo.getCropBoxHeight(page);
                        float[] results = null;

                        //Search page locating all instances of the word
                        try {
                            if (search.isMultiTerm()) {
                                results = currentGroup.findText(new Rectangle(x1, y1, x2 - x1, y2 - y1), page, search.getTerms(), 8);
                            } else {
                                results = currentGroup.findText(new Rectangle(x1, y1, x2 - x1, y2 - y1), page, new String[]{search.getTerm()}, 8);
                            }

                        } catch (org.jpedal.exception.PdfException pdfE) {
                            // a page that cannot be searched is treated as having no results
                        }

                        if ((results != null) && (results.length > 0)) {
                            //tells Daeja the termFoundOn page is true for thumbnail
                            foundTerm = true;

                            Object previous = null;
                            // Each hit occupies five floats, and only the first four, x, y, width
                            // and height, are read. For example, a 10-element result yields two
                            // rectangles, each reported through its own foundText call.
                            for (int i = 0; i < results.length; i = i + 5) {
                                Rectangle2D.Float floatFound = new Rectangle2D.Float(results[i], results[i + 1], results[i + 2], results[i + 3]);
                                Vector found = new Vector();
                                found.addElement(floatFound);
                                searchWindow.foundText(
                                        page,
                                        found,
                                        search.getTerm(),
                                        search,
                                        termsFound,
                                        72);

                            }
                        }
                    }
                    /*
                     * We need to reset the decoder
                     */
                    decoderHolder.decoder.clearTextGroups(false);

                    //Called after each search page is returned
                    searchWindow.pageSearched(page, search);
                } finally {//Remember to unlock decoder
                    decodeLock.unlock();
                }

                //Return progress to front end
                searchWindow.updateProgress(search, (double) 0, page, foundTerm);
                if (foundTerm) {
                    searchWindow.termFound(search);
                }
            }
        } catch (Throwable e) {

            host.getLogger().log("", e);

            //report the failure when the search is finished
            status = 2;
        } finally {
            // After a full run, page is one past the last page, so a 3-page document reports 4 and
            // a document with no pages reports 1. Status stays 1 unless a Throwable ended the
            // search; it is then 2 and later pages are not searched.
            searchWindow.searchFinished(search, page, status);
        }
    }

    /**
     * <br>
     * <b>Description:</b> Extracts the text from the specified page from the coordinates
     * <br>
     * <b>Input:</b> The x coordinate, y coordinate, width, height
     * <br>
     *
     * @return the text, wrapped in an XML document when showOnlyTextForRectangle is set
     */
    public String extractText(int page, int x1, int y1, int width, int height, boolean showOnlyTextForRectangle) {
        String text = null;

        try {
            //Lock decoder so it is only used 1 page at a time
            decodeLock.lock();

            // imageTop works out as page height minus height, whatever y1 is. For a 792-high page
            // with y1 = 100 and height = 300, hig is 200, pageHigh is 692 and imageTop is 492.
            int hig = height - y1;
            int pageHigh = (int) this.getPageHeight(page) - y1;
            int imageTop = pageHigh - hig;

            loadFontAliases();

            org.jpedal.PdfDecoder.setTextExtraction(true);
            
            //If we are extracting XML we need to use the PDF format calls
            int jpedalDoHTMLBlocking = 1; //basic mode
            boolean convertXMLToText = true;
            boolean useRaw = false;
            if (showOnlyTextForRectangle) {
                //If doing xml text we need to always switch to PDF format
                decoderHolder.decoder.setExtractionModeInFileOrder();
                useRaw = true;
            } else {
                decoderHolder.decoder.setExtractionMode();
            }
            
            decoderHolder.decoder.setGroupingMode(jpedalDoHTMLBlocking);

            decodePage(page);

            org.jpedal.grouping.TextGroups currentGroup = decoderHolder.decoder.getTextGroups();

            if (currentGroup != null) {

                //Extract the text in the requested region
                try {
                    text = currentGroup.extractText(x1, pageHigh, width, imageTop, page, useRaw, convertXMLToText);
                } catch (org.jpedal.exception.PdfException e) {
                    host.getLogger().log("PdfException occurred while extracting text", e);

                }

                if (text == null) {
                    host.getLogger().log("No text found");
                } else {
                    if (showOnlyTextForRectangle) {
                        String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
                        header = header + "\n<TEXT>\n";
                        text = header + text + "\n</TEXT>\n";
                    }
                }

            }

            /*
             * We need to reset the decoder before performing the next search
             */
            //reinitialise decoder
            decoderHolder.decoder.clearTextGroups(false);

        } catch (Throwable e) {
            host.getLogger().log("An exception occurred while extracting text", e);
        } finally {//Remember to unlock decoder
            decodeLock.unlock();
        }

        // Null is returned when the page has no text, when extraction fails, or on any Throwable.
        // Only a non-null result is wrapped in the XML header and TEXT element.
        return text;
    }

    /**
     * Returns the areas in which text can be selected on the given page,
     * computing them if they are not cached for that page
     *
     * @return the textAreas
     */
    public ArrayList<TextArea> getTextAreas(int pageNumber, boolean forceRetrieval) {
        //retrieve text areas only when the page has changed, should save system resources
        if ((this.textAreas == null) || (pageNumber != this.textAreaPage)) {
            // The cache is keyed only on the page number. forceRetrieval has no effect when this
            // page's areas are already cached, and the list returned is the stored field itself,
            // not a copy.
            computeTextAreas(pageNumber, forceRetrieval);
        }

        return textAreas;
    }


    /**
     * Decodes the specified page while tracking the images passed through the custom decoder
     *
     * @throws Exception
     */
    private void decodePage(int pageNumber) throws Exception {
        try {
            ImageTracker tracker = new ImageTracker();
            if (customDecoder != null) {
                customDecoder.setListener(tracker);
            }

            decoderHolder.decoder.decodePage(pageNumber);
        } finally {
            // The listener is cleared even when decoding throws, so a tracker from one page never
            // receives images from another. A new tracker is made for each call.
            if (customDecoder != null) {
                customDecoder.clearListener();
            }
        }
    }


    public void computeTextAreas(int pageNumber, boolean forceRetrieval) {

        // The page number and the new empty list are stored before any decoding. If anything below
        // throws, the empty or partly filled list stays cached for this page, and getTextAreas
        // will not recompute it.
        this.textAreaPage = pageNumber;

        this.textAreas = new ArrayList<TextArea>();

        try {
            //decode the page unless it has already been decoded
            if (!forceRetrieval) {
                // forceRetrieval true means the caller has already decoded the page, as
                // preparePage does before calling this.
                decodePage(pageNumber);
            }

            //get all text areas on current page
            int[][] textCoordinates = decoderHolder.decoder.getTextAreaGroups().getTextAreas(pageNumber);

            if (textCoordinates != null) {
                Rectangle[] boundedTextGroups = new Rectangle[textCoordinates.length];


                for (int i = 0; i < boundedTextGroups.length; i++) {
                    boundedTextGroups[i] = new Rectangle(textCoordinates[i][0], textCoordinates[i][1], textCoordinates[i][2], textCoordinates[i][3]);
                }

                int[] fontSizes = decoderHolder.decoder.getTextAreaGroups().getFontSizes(pageNumber);

                if (boundedTextGroups != null) {

                    for (int i = 0; i != boundedTextGroups.length; i++) {

                        TextArea textArea = new TextArea();

                        Rectangle r = boundedTextGroups[i];

                        // This flips the y axis from a bottom-left origin to a top-left one: on a
                        // 792-high page, a box at y = 100 with height 20 becomes y = 672.
                        r.y = (int) this.getPageHeight(pageNumber) - (r.y + r.height);

                        textArea.setBounds(r);
                        // fontSizes is indexed in step with the coordinates, so both arrays must
                        // have the same length.
                        textArea.setFontSize(fontSizes[i]);

                        // Insertion keeps the list ordered by y, then by x for equal y. An area
                        // with the same y and x as an existing one goes after it, so input order
                        // is kept for ties.
                        boolean added = false;

                        //sort rectangles from top to bottom text appears on left
                        for (int j = 0; j < textAreas.size(); j++) {

                            TextArea currentArea = textAreas.get(j);
                            int currentX = currentArea.getBounds().x;
                            int currentY = currentArea.getBounds().y;

                            if (r.y < currentY) {
                                textAreas.add(j, textArea);
                                added = true;
                                break;
                            } else if ((r.y == currentY) && (r.x < currentX)) {
                                textAreas.add(j, textArea);
                                added = true;
                                break;
                            }

                        }

                        if (!added) {
                            textAreas.add(textArea);
                        }
                    }//end for
                }//end if on null
            }//end if on textCoordinates
        } catch (Throwable e) {
            host.getLogger().log("An exception occurred while setting text areas", e);
        }
    }

    public int testFileFormat(RandomAccessSource file) {
        return detectFormat(file, host.getLogger());
    }

    private static int detectFormat(RandomAccessSource file, jiLogger logger) {

        // Tests the data stream to confirm that it likely to be a PDF File.
        // returns:
        //   0: a PDF header but too little data for a footer
        //   1: definitely a complete PDF file
        //   2: possibly a PDF file .. includes valid header, but no end comment
        //     in data footer
        //   6: no PDF header found


        String prefix = "PDFFilter: ";
        int rtnval = 6;


        try {
            file.seek(0);

            logger.log(prefix + "Test for PDF File");

            /*
             * Test First n Bytes
             * ------------------
             *
             * The header is searched for anywhere in the first bytes,
             * not only at position 0
             */
            logger.log(prefix + "New PDF Test");

            // At most the first 1024 bytes are read, and the header may appear anywhere in them.
            byte[] buffer = new byte[file.length() > 1024 ? 1024 : (int) file.length()];

            int characters = file.read(buffer);

            // The string covers only the count returned by read. A negative count makes this
            // constructor throw, which is caught below with the result still 6.
            String instr = new String(buffer, 0, characters);

            logger.log(prefix + "PDF Test First n Bytes");

            if (instr.indexOf("%PDF-") != -1) {
                logger.log(prefix + "PDF Test Found Header");

                rtnval = 2;
                long size = file.length();
                // The footer is read from the last min(size, 1024) bytes, so for a file of 1024
                // bytes or less it is the same data as the header read. A file of 10 bytes or
                // fewer that has a header returns 0; an 8-byte file holding only "%PDF-1.4" is one
                // example.
                int len = (int) Math.min(size, 1024);

                // Look for the end marker in the last bytes of the file
                if (len > 10) {
                    file.seek(size - len);

                    int len1 = file.read(buffer);

                    instr = new String(buffer, 0, len1);

                    boolean found = instr.indexOf("%%EOF") != -1;

                    logger.log(prefix + "PDF Test Footer: " + instr);
                    logger.log(prefix + "PDF Test Footer Found: " + found);

                    if (found) {
                        rtnval = 1;
                    }
                } else {
                    logger.log(prefix + "PDF Test No Footer");
                    rtnval = 0;
                }
            }
        } catch (Exception e) {
            logger.log("", e);
        }

        logger.log(prefix + "PDF Test Failure");

        return rtnval;
    }

    private boolean useJai() {
        return isOptionTrue("useJAI");
    }

    public boolean useCustomRenderer() {
        return isOptionTrue("useCustomRenderer");
    }

    public boolean useCustomRendererAlways() {
        return isOptionTrue("useCustomRendererAlways");
    }

    public boolean useCustomDecoder() {
        return isOptionTrue("useCustomDecoder");
    }

    private boolean useLineSelectionMode() {
        return isOptionTrue("useTextSelectionLineMode");
    }

    private boolean isDownsamplingEnabled() {
        return isOptionTrue("enableDownsampling");
    }

    public boolean isMaskHandlingAllowed() {
        return isOptionTrue("allowJpedalMaskHandling");
    }

    private boolean isOptionTrue(String key) {
        boolean option = false;

        // init must have set options before any of these checks run. A missing key, or any value
        // other than "true" in any letter case, counts as false.
        if (this.options.containsKey(key)) {
            if ("true".equalsIgnoreCase(this.options.get(key))) {
                option = true;
            }
        }

        return option;
    }

    /**
     *
     * @param key The key to the list of properties need
     * @return the vector retrieved, otherwise an emtpy vector
     */
    private Vector<String> getOptionList(String key) {
        Vector<String> optionList = new Vector<String>();

        // String.split drops trailing empty strings but keeps inner ones, and values are not
        // trimmed: "a=b,,c=d," gives "a=b", "" and "c=d". Split never returns null elements, so
        // the null check below never skips anything.
        if ((this.options != null) && this.options.containsKey(key)) {
             //split at comma
             String[] values = this.options.get(key).split(",");

             for (int i = 0; i < values.length; i++) {
                 String option = values[i];
                 if (option != null) {
                     optionList.add(option);
                 }
             }
        }

        return optionList;
    }

    /*
     * Stores a property; a property that is already set is not replaced
     */
    public void putProperty(String propertyString, String valueString) {
        if (settings == null) {
            settings = new Hashtable<String, String>();
        }

        // The first value stored for a key is kept and later ones are ignored. A null key is
        // skipped, while a null value makes Hashtable.put throw NullPointerException.
        if ((propertyString != null) && (!settings.containsKey(propertyString))) {
            settings.put(propertyString, valueString);
        }
    }

    @Override
    public Hashtable<String, String> getProperties() {
        // This is null until the first putProperty call.
        return this.settings;
    }

    /**
     * Used by decoders to find out if the Daeja fonts should be substituted.
     *
     * @param family the font family type
     * @param name the name of the font
     * @param style the style of the font
     * @param type the kind of font being requested
     * @return always true
     */
    public boolean allowSubstitution(String family, String name, String style,
                                     int type) {
        //Always allow daeja font subs
        return true;
    }

    public void log(String message) {
        logger.log(message);
    }

    public void log(String message, Throwable t) {
        logger.log(message, t);
    }

    /*
     * Adds the note, stamp and text annotations found on the given page of the PDF
     * to the annotation list
     */
    public void addAnnotations(DataStream in, ji.annotate.api.AnnotationList annotations, ji.image.ImageDescriptor desc, int page) throws Exception {

        float originalWidth, originalHeight, fileHeight, fileWidth, xScale, yScale;
        originalWidth = desc.getWidth();
        originalHeight = desc.getHeight();

        fileWidth = desc.getSourceWidth();
        fileHeight = desc.getSourceHeight();

        yScale = originalWidth / fileWidth;
        xScale = originalHeight / fileHeight;

        ji.annotate.api.AnnotationFactory fac = host.getAnnotationFactory();

        // open forms data at page
        Object[] forms = decoderHolder.decoder.getPageAnnotations().getFormObjects(null, org.jpedal.objects.acroforms.PageAnnotations.FORMOBJECTS_FROM_NAME, page);

        float x1, y1;
        String noteData, By, dateString;

        for (int i = 0; i < forms.length; i++) {
            if (forms[i] != null) {
                int type;
                Date date = null;
                Rectangle rectAnnot = null;
                org.jpedal.objects.raw.FormObject hi = null;
                org.jpedal.objects.raw.FormObject currentForm = null;
                org.jpedal.objects.raw.FormObject kid = null;
                By = null;
                noteData = null;
                dateString = null;
                type = ((org.jpedal.objects.raw.FormObject) forms[i]).getParameterConstant(1147962727);

                // Only annotations without a parent are added; replies are merged into their parent
                if (((org.jpedal.objects.raw.FormObject) forms[i]).getDictionary(1647140) == null) {

                    if (debug) {
                        System.out.println("~~~~~~~~~~~~~ Object " + i + " ~~~~~~~~~~~~~~");
                        System.out.println("Object Type=" + type + " " + PdfDictionary.getName(type, null));
                        // Prints out object ID returns in form '971 0 R'
                        System.out.println("Object ID " + ((PdfDictionary) forms[i]).getObjectRef());
                    }

                    float[] coOrds = ((org.jpedal.objects.raw.FormObject) forms[i]).getFloatArray(573911876);
                    if (debug) {
                        System.out.println("Note co-ordinates from rect= (x1)" + coOrds[0] + ", (y1)" + coOrds[1] + ", (x3)" + coOrds[2] + ", (y3)" + coOrds[3]);
                    }

                    // flip co-ordinates depending on page orientation
                    int rotation = decoderHolder.decoder.getPdfPageData().getRotation(page);
                    float originalNoteWidth, originalNoteHeight, noteWidth = 0, noteHeight = 0;

                    originalNoteWidth = 0;
                    originalNoteHeight = 0;
                    //calculate the difference in position
                    noteWidth = coOrds[2] - coOrds[0];
                    noteHeight = coOrds[3] - coOrds[1];

                    //Enforce a minimum note size
                    if (noteHeight < 50) {
                        noteHeight = 50;
                    }
                    if (noteWidth < 55) {
                        noteWidth = 55;
                    }

                    if (debug) {
                        System.out.println("Document rotation= " + rotation);
                    }
                    switch (rotation) {
                        case 90:
                            x1 = coOrds[1] * yScale;
                            y1 = coOrds[2] * xScale;
                            break;
                        case 180:
                            x1 = originalWidth - (coOrds[0] * yScale);
                            y1 = coOrds[3] * xScale;
                            break;
                        case 270:
                            x1 = originalWidth - (coOrds[1] * xScale) - (noteHeight / 2);
                            y1 = originalHeight - coOrds[2] - noteWidth;
                            break;
                        default:
                            x1 = (coOrds[0] * yScale) + (noteWidth / 2);
                            y1 = originalHeight - (coOrds[3] * xScale) + (noteHeight / 2);
                            break;

                    }
                    //nudge the annotation back onto the page if needed
                    //set x1
                    if (x1 > originalWidth) {
                        x1 = originalWidth - (noteWidth + 50);
                    }
                    if (x1 < 0) {
                        x1 = 0 + 50;
                    }
                    //set y1
                    if (y1 > originalHeight) {
                        y1 = originalHeight - (noteHeight + 50);
                    }
                    if (y1 < 0) {
                        y1 = 0 + 50;
                    }

                    switch (type) {
                        //case Text/note
                        case 607471684: {
                            if (debug) {
                                System.out.println("Annotation Place Holder= "
                                        + "(x)" + x1 + ", (y)" + y1 + ", (h)" + defaultHeight + ", (w)" + defaultWidth);
                            }

                            rectAnnot = new Rectangle((int) x1, (int) y1, defaultHeight, defaultWidth);

                            noteData = ((org.jpedal.objects.raw.FormObject) forms[i]).getTextStreamValue(1216184967);
                            By = ((org.jpedal.objects.raw.FormObject) forms[i]).getTextStreamValue(36);     //"T"
                            dateString = ((org.jpedal.objects.raw.FormObject) forms[i]).getTextStreamValue(29);

                            try {

                                if (dateString != null && dateString.length() > 0) {
                                    // DateFormat.parse reads from the start and ignores trailing
                                    // text, so anything after the seconds, such as a zone offset,
                                    // is dropped and the time is read in the default time zone. On
                                    // any failure the date stays null.
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("'D:'yyyyMMddHHmmss");
                                    date = simpleDateFormat.parse(dateString);
                                }

                            } catch (Exception e) {
                                // an unparseable date leaves the date unset
                            }
                            //loop over all of the annotations again
                            if (((org.jpedal.objects.raw.FormObject) forms[i]).getDictionary(1647140) == null) {
                                for (int f = 0; f < forms.length; f++) {
                                    if (f != i && forms[f] != null && ((org.jpedal.objects.raw.FormObject) forms[f]).getDictionary(1647140) != null) {
                                        hi = (org.jpedal.objects.raw.FormObject) ((org.jpedal.objects.raw.FormObject) forms[f]).getDictionary(1647140);
                                        // if it is a child of the annot
                                        if (hi != null && new String(hi.getObjectRefBytes()).equals(((org.jpedal.objects.raw.FormObject) forms[i]).getObjectRef())) {
                                            // A reply is matched when its parent's reference
                                            // string equals this annotation's object ID. Each
                                            // reply appends a separator, the reply's author and
                                            // its text.
                                            if (((org.jpedal.objects.raw.FormObject) forms[f]).getTextStreamValue(1216184967) != null) {
                                                noteData = noteData + "\n\n ********************* \n Reply: "
                                                        + ((org.jpedal.objects.raw.FormObject) forms[f]).getTextStreamValue(36) + "\n" + ((org.jpedal.objects.raw.FormObject) forms[f]).getTextStreamValue(1216184967);
                                            }
                                        }
                                    }
                                }
                            }

                            ji.annotate.api.Annotation note = fac.createNote(rectAnnot, noteData);
                            note.setSelected(false);
                            note.setMultiSelected(false);
                            note.setState(2); //so that the note appears closed

                            note.setPage(page);

                            note.setCreated(date, By);
                            note.setAuthor(By);
                            annotations.add(note);
                            break;
                        }
                        case 826422615: {
                            if (debug) {
                                System.out.println("Annotation Place Holder= "
                                        + "(x)" + (x1 + 20) + ", (y)" + (y1 + 50) + ", (h)" + (defaultHeight - 10) + ", (w)" + (defaultWidth - 10));
                            }

                            rectAnnot = new Rectangle((int) x1, (int) (y1 + (defaultHeight / 2)), (defaultHeight / 4), (defaultWidth / 4));

                            noteData = ((org.jpedal.objects.raw.FormObject) forms[i]).getTextStreamValue(1216184967);
                            By = ((org.jpedal.objects.raw.FormObject) forms[i]).getTextStreamValue(36);     //"T"
                            dateString = ((org.jpedal.objects.raw.FormObject) forms[i]).getTextStreamValue(29);

                            try {
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("'D:'yyyyMMddHHmmss");
                                date = simpleDateFormat.parse(dateString);
                            } catch (Exception e) {
                                // a missing or unparseable date leaves the date unset
                            }

                            //loop over all of the annotations again
                            if (((org.jpedal.objects.raw.FormObject) forms[i]).getDictionary(1647140) == null) {
                                for (int f = 0; f < forms.length; f++) {
                                    if (f != i && forms[f] != null && ((org.jpedal.objects.raw.FormObject) forms[f]).getDictionary(1647140) != null) {
                                        hi = (org.jpedal.objects.raw.FormObject) ((org.jpedal.objects.raw.FormObject) forms[f]).getDictionary(1647140);
                                        // if it is a child of the annot
                                        if (hi != null && new String(hi.getObjectRefBytes()).equals(((org.jpedal.objects.raw.FormObject) forms[i]).getObjectRef())) {
                                            if (((org.jpedal.objects.raw.FormObject) forms[f]).getTextStreamValue(1216184967) != null) {
                                                noteData = noteData + "\n\n *********************\n Reply: "
                                                        + ((org.jpedal.objects.raw.FormObject) forms[f]).getTextStreamValue(36) + "\n" + ((org.jpedal.objects.raw.FormObject) forms[f]).getTextStreamValue(1216184967) + "\n";
                                            }
                                        }
                                    }
                                }
                            }
                            ji.annotate.api.Annotation note = fac.createIcon(rectAnnot, noteData);
                            note.setCreated(date, By);
                            note.setAuthor(By);
                            annotations.add(note);

                            break;
                        }
                        case 1919840408: {
                            if (debug) {
                                System.out.println("Annotation Place Holder= "
                                        + "(x)" + x1 + ", (y)" + y1 + ", (h)" + (defaultHeight - 10) + ", (w)" + (defaultWidth - 10));
                            }

                            rectAnnot = new Rectangle((int) x1, (int) (y1 - (noteHeight / 2)), (defaultHeight / 4), (defaultWidth / 4));

                            noteData = ((org.jpedal.objects.raw.FormObject) forms[i]).getTextStreamValue(1216184967);
                            By = ((org.jpedal.objects.raw.FormObject) forms[i]).getTextStreamValue(36);     //"T"
                            dateString = ((org.jpedal.objects.raw.FormObject) forms[i]).getTextStreamValue(29);

                            try {
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("'D:'yyyyMMddHHmmss");
                                date = simpleDateFormat.parse(dateString);
                            } catch (Exception e) {
                                // a missing or unparseable date leaves the date unset
                            }

                            //loop over all of the annotations again
                            if (((org.jpedal.objects.raw.FormObject) forms[i]).getDictionary(1647140) == null) {
                                for (int f = 0; f < forms.length; f++) {
                                    if (f != i && forms[f] != null && ((org.jpedal.objects.raw.FormObject) forms[f]).getDictionary(1647140) != null) {
                                        hi = (org.jpedal.objects.raw.FormObject) ((org.jpedal.objects.raw.FormObject) forms[f]).getDictionary(1647140);
                                        // if it is a child of the annot
                                        if (hi != null && new String(hi.getObjectRefBytes()).equals(((org.jpedal.objects.raw.FormObject) forms[i]).getObjectRef())) {
                                            if (((org.jpedal.objects.raw.FormObject) forms[f]).getTextStreamValue(1216184967) != null) {
                                                noteData = noteData + "\n\n *********************\n Reply: "
                                                        + ((org.jpedal.objects.raw.FormObject) forms[f]).getTextStreamValue(36) + "\n" + ((org.jpedal.objects.raw.FormObject) forms[f]).getTextStreamValue(1216184967) + "\n";
                                            }
                                        }
                                    }
                                }
                            }
                            ji.annotate.api.Annotation note = fac.createIcon(rectAnnot, noteData);
                            note.setCreated(date, By);
                            note.setAuthor(By);
                            annotations.add(note);
                            break;
                        }
                        default:
                            break;
                    }
                   
                    if (debug) {
                        System.out.println("Note content =>" + noteData + "<");
                        System.out.println("Note author =>" + By + "<");
                        System.out.println("Note date =>" + dateString + "<");
                    }
                }
            }
        }
        decoderHolder.decoder.getPageAnnotations().releaseFormObjects(0, page, false);
            }

    /**
     * Registers the font aliases from the "fontAliases" option, given as alias=font pairs
     */
    private void loadFontAliases() {
        org.jpedal.fonts.FontAliases.clear();

        Vector<String> aliases = getOptionList("fontAliases");

        if (aliases != null && aliases.size() > 0) {
            log("Loading font aliases:");

            Map<String, String> aliasMap = new HashMap<String, String>();

            for (String alias : aliases) {
                if (alias.length() > 0) {
                    // The left side of each pair is stored as fontName and the right side as
                    // aliasName, and text after a second '=' is ignored. Entries sharing an
                    // aliasName are joined, so "Arial=Helv" and "Times=Helv" register Helv with
                    // ["Arial", "Times"].
                    String[] parts = alias.split("=");

                    if (parts.length > 1 && parts[0] != null && parts[1] != null) {
                        String fontName = parts[0];
                        String aliasName = parts[1];

                        log(aliasName + " will be used as an alias for " + fontName);

                        if (aliasMap.containsKey(aliasName)) {
                            String existing = aliasMap.get(aliasName);
                            aliasMap.put(aliasName, existing + "," + fontName);
                            continue;
                        }

                        aliasMap.put(aliasName, fontName);
                    }
                }
            }

            for (Map.Entry<String, String> entry : aliasMap.entrySet()) {
                org.jpedal.fonts.FontAliases.add(entry.getKey(), entry.getValue().split(","));
            }
        }
    }

    public void pause() {
        paused.set(true);

        // customDecoder is null before open or when the host provides no image store; pause and
        // resume then only set the flag.
        if (customDecoder != null) {
            customDecoder.suspend();
        }
    }

    public void resume() {
        paused.set(false);

        if (customDecoder != null) {
            customDecoder.resume();
        }
    }

    public FilterOptions getFilterOptions() {
        return null;
    }

    public int getFilterType() {
        return 1;
    }

	private static final Lock fileLock = new ReentrantLock();

	// ****************************** HELPER CLASS ********************************

    /**
     * Helper class to hold decoder
     */
    private class DecoderHolder {
        org.jpedal.PdfDecoder decoder;
    }

    /**
     * An image cache for holding images used for rendering purposes
     */
    public class ImageCache extends ObjectStore {
        private Map<String, BufferedImage> images = new HashMap<String, BufferedImage>();
        private AtomicLong cachedBytes = new AtomicLong();

        @Override
        public synchronized boolean saveStoredImage(String uid, BufferedImage bf, boolean useGlobalCache, boolean imageMask, boolean backgroundKnockOut, String renderMode) {
            boolean isDaejaImage = bf.getProperty("daejaGenerated") instanceof Boolean;
            // The height is widened to long before multiplying, so large images cannot overflow
            // int. Images tagged "daejaGenerated" count as zero bytes. Images stay in this map
            // while the running total stays under 64 MiB (67108864 bytes); for example, three 2000
            // x 3000 three-component images of 18,000,000 bytes each fit, and a fourth, which
            // would take the total to 72,000,000, goes to the superclass. Uids starting with
            // "daeja-" and zero-byte images are always kept here.
            long bytesInImage = isDaejaImage ? 0 : (long) bf.getHeight() * bf.getWidth() * bf.getColorModel().getNumColorComponents();

            /*
             * keep the image in our own map unless it would push the cache
             * over its size limit, in which case JPedal's cache is used
             */
            if (uid.startsWith("daeja-") || bytesInImage == 0 || bytesInImage + cachedBytes.get() < (67108864)) {

                if (!isDaejaImage) {
                    cachedBytes.addAndGet(bytesInImage);
                }

                images.put(uid, bf);

                return false;
            }

            return super.saveStoredImage(uid, bf, useGlobalCache, imageMask, backgroundKnockOut, renderMode);
        }

        @Override
        public synchronized BufferedImage loadStoredImage(String uid) {
            BufferedImage bi = images.get(uid);

            // A "daeja-" uid never falls back to the superclass, so a miss for such a uid returns
            // null.
            if (bi == null && !uid.startsWith("daeja-")) {
                return super.loadStoredImage(uid);
            }

            return bi;
        }

        public void clear() {
            Iterator<Map.Entry<String, BufferedImage>> i = images.entrySet().iterator();

            while (i.hasNext()) {
                BufferedImage image = i.next().getValue();

                if (image != null) imageStore.releaseImage(image);

                i.remove();
            }

            images.clear();

            // The byte total is reset together with the map, so the next page starts with the full
            // 64 MiB budget. Every cached image is handed back to the image store, whatever its
            // origin.
            cachedBytes.set(0);
        }

    }

    /**
     * An adapter for providing a jPedal logging interface that redirects output to the Daeja log service
     */
    private class LoggerAdapter implements org.jpedal.utils.LogSink {
        private jiLogger logger;

        public LoggerAdapter(jiLogger logger) {
            this.logger = logger;
        }

        @Override
        public void log(String message) {
            logger.log(message);
        }
    }

    /**
     * Used to keep track of images in list
     */
    private class ImageTracker implements RawImageFilter.ImageListener {
        List<Integer> hashes = new ArrayList<Integer>();
        Dimension lastSize;

        @Override
        public void onImageReady(BufferedImage bufferedImage) {
            if (bufferedImage != null) {
                // Images are tracked by identity hash, so two different images sharing a hash are
                // counted once. lastSize holds the size of the most recent newly seen image.
                final int key = System.identityHashCode(bufferedImage);

                if (!hashes.contains(key)) {
                    lastSize = new Dimension(bufferedImage.getWidth(), bufferedImage.getHeight());
                    hashes.add(key);
                }
            }
        }

        @Override
        public int mapImageId(int original) {
            //we need to make sure that each image is unique across documents
            String uid = documentName + original;

            // Prefixing the document name makes the same original id map to different values in
            // different documents; "a.pdf" with 7 hashes the string "a.pdf7". Distinct strings can
            // still share a hash code.
            return uid.hashCode();
        }
    }

    /**
     * Holds on to the filter handed to the custom decoder
     */
    public class FilterHolder implements ji.filter.FilterCallback {
        ji.filter.Filter filter = null;

        public ji.filter.Filter getFilter() {
            return this.filter;
        }

        @Override
        public void setFilter(ji.filter.Filter filter) {
            this.filter = filter;
        }
    }
}
