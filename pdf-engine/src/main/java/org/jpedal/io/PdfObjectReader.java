/*
 * Loads the whole file into memory, then builds an index from object number to location by
 * following the startxref chain. When that chain is damaged or has no Root, it scans the bytes for
 * "n g obj" headers instead. getObject parses objects on demand through ParseContext, caches them
 * by number, and decrypts them with StandardSecurity when the trailer has an Encrypt entry. Until
 * a password is accepted, only the Encrypt dictionary can be read; openPdfFile tries the empty
 * password and setPassword tries others. Public methods synchronise on the reader because the
 * caches and the page list are shared.
 */
package org.jpedal.io;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jpedal.exception.PdfException;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.utils.LogWriter;

/**
 * Reads a PDF file: header, cross-reference tables and streams, objects, streams through their
 * filters, and the standard security handler.
 */
public class PdfObjectReader implements ObjectSource {

    /**
     * Integer keys of the trailer, cross-reference and page-tree entries read below.
     */
    private static final int ROOT = PdfDictionary.getKey("Root"), ENCRYPT = PdfDictionary.getKey("Encrypt"),
            INFO = PdfDictionary.getKey("Info"), ID = PdfDictionary.getKey("ID"), PREV = PdfDictionary.getKey("Prev"),
            XREF_STM = PdfDictionary.getKey("XRefStm"), SIZE = PdfDictionary.getKey("Size"), W = PdfDictionary.getKey("W"),
            INDEX = PdfDictionary.getKey("Index"), FIRST = PdfDictionary.getKey("First"), N = PdfDictionary.getKey("N"),
            TYPE = PdfDictionary.getKey("Type"), LENGTH = PdfDictionary.getKey("Length"), PAGES = PdfDictionary.getKey("Pages"),
            KIDS = PdfDictionary.getKey("Kids");

    /** what a page takes from its parents when it has none of its own */
    private static final int[] INHERITED = {PdfDictionary.getKey("Resources"), PdfDictionary.getKey("MediaBox"),
            PdfDictionary.getKey("CropBox"), PdfDictionary.getKey("Rotate")};

    /** the decoded objects of an object stream */
    private record ObjectStream(byte[] data, int first, int[] nums, int[] offsets) {
    }

    /**
     * Kept only so it can be closed; every read goes through data.
     */
    private RandomAccessInput file;

    /**
     * The whole file. Every offset in xref indexes into it, and null means no file is open.
     */
    private byte[] data;

    /** object number -> {1, offset, generation} or {2, object stream number, index} */
    private final Map<Integer, int[]> xref = new HashMap<>();

    /**
     * Parsed objects, keyed by number only, so the generation is not checked on lookup. A null
     * value marks an object still being read, or one that was not found.
     */
    private final Map<Integer, Object> objects = new HashMap<>();

    /**
     * Decoded object streams, keyed by their own object number, so each stream is decompressed
     * only once.
     */
    private final Map<Integer, ObjectStream> objectStreams = new HashMap<>();

    /** object streams found by the scan whose objects are not yet in xref */
    private final List<Integer> unindexedStreams = new ArrayList<>();

    private PdfDictionary trailer;

    private StandardSecurity security;

    /**
     * The Encrypt dictionary's number. That object is readable before a password is accepted and
     * is never decrypted.
     */
    private int encryptNum = -1;

    /**
     * scanned makes the fallback scan run at most once per open file.
     */
    private boolean viewable, scanned;

    /**
     * Built on first use, and reset when a password is accepted.
     */
    private List<PdfDictionary> pages;

    public synchronized void openPdfFile(RandomAccessInput source) throws PdfException {
        // Clears every trace of a previous file before reading.
        closePdfFile();
        try {
            // Rewinds the input so readToEnd returns the whole file.
            source.seek(0);
            data = source.readToEnd();
        } catch (IOException e) {
            throw new PdfException("Unable to read the file: " + e.getMessage());
        }
        if (data == null || data.length == 0) {
            data = null;
            throw new PdfException("The file is empty");
        }
        file = source;
        // Only the first 1024 bytes are searched for the header, and a missing one is only logged.
        if (indexOf("%PDF-", 0, Math.min(data.length, 1024)) < 0) {
            LogWriter.writeLog("No PDF header found");
        }
        try {
            readCrossReferences();
        } catch (RuntimeException e) {
            LogWriter.writeLog("Cross-reference data damaged (" + e.getMessage() + "), scanning the file");
            // xref is emptied, but any trailer already read is kept. If that trailer has a Root,
            // no scan runs here, and the first object that cannot be found triggers one in
            // getObject.
            xref.clear();
        }
        if (trailer == null || trailer.getValues().get(ROOT) == null) {
            scan();
        }
        if (trailer == null) {
            throw new PdfException("No PDF objects found");
        }
        Object encrypt = trailer.getValues().get(ENCRYPT);
        if (encrypt != null) {
            // encryptNum is set before getObject, because that is the only object getObject
            // returns while viewable is still false.
            if (encrypt instanceof PdfDictionary.Ref r) {
                encryptNum = r.num();
                encrypt = getObject(r.num(), r.gen());
            }
            if (!(encrypt instanceof PdfDictionary dictionary)) {
                throw new PdfException("The encryption dictionary is missing");
            }
            Object[] ids = trailer.getArray(ID);
            // Passes the first ID string to the security handler, or null when ID is missing or
            // its first entry is not a string.
            security = new StandardSecurity(dictionary, ids != null && ids.length > 0 && ids[0] instanceof byte[] b ? b : null);
            // Tries the empty password; if it is refused, viewable stays false until setPassword
            // succeeds.
            viewable = security.authenticate("");
        } else {
            viewable = true;
        }
        // If the Root does not lead to a dictionary, one scan is run, unless a scan has already
        // run.
        if (viewable && getCatalog() == null && !scanned) {
            scan();
        }
        if (viewable && getCatalog() == null) {
            throw new PdfException("No document catalog found");
        }
    }

    public synchronized void closePdfFile() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                LogWriter.writeLog("Unable to close the file: " + e.getMessage());
            }
        }
        file = null;
        data = null;
        xref.clear();
        objects.clear();
        objectStreams.clear();
        unindexedStreams.clear();
        trailer = null;
        security = null;
        encryptNum = -1;
        viewable = false;
        scanned = false;
        pages = null;
    }

    public boolean isEncrypted() {
        return security != null;
    }

    /** true when not encrypted or a password has been accepted */
    public boolean isFileViewable() {
        return viewable;
    }

    /** tries a user (or owner) password */
    public synchronized void setPassword(String password) {
        if (security == null || viewable) {
            return;
        }
        // A null password is tried as the empty one.
        if (security.authenticate(password == null ? "" : password)) {
            viewable = true;
            // Clears the caches so objects are read again now that access is granted.
            objects.clear();
            objectStreams.clear();
            pages = null;
        } else {
            LogWriter.writeLog("Password not accepted");
        }
    }

    public synchronized PdfDictionary getCatalog() {
        if (trailer == null || !viewable) {
            return null;
        }
        Object root = trailer.getValues().get(ROOT);
        if (root instanceof PdfDictionary.Ref r) {
            root = getObject(r.num(), r.gen());
        }
        // Null when the Root is missing or does not resolve to a dictionary.
        return root instanceof PdfDictionary d ? d : null;
    }

    public synchronized int getPageCount() {
        return pages().size();
    }

    /** the page dictionary (pages count from 1), with Resources, MediaBox, CropBox and Rotate inherited from its parents */
    public synchronized PdfDictionary getPage(int page) {
        List<PdfDictionary> list = pages();
        // Page numbers out of range, including 0, give null.
        return page >= 1 && page <= list.size() ? list.get(page - 1) : null;
    }

    private List<PdfDictionary> pages() {
        if (pages == null) {
            List<PdfDictionary> list = new ArrayList<>();
            PdfDictionary catalog = getCatalog();
            if (catalog != null && catalog.getDictionary(PAGES) != null) {
                // Each build uses a fresh map and seen set; the walk adds leaf pages in tree
                // order.
                collectPages(catalog.getDictionary(PAGES), new HashMap<>(), new HashSet<>(), list);
            }
            // While the file is locked, the empty list is not cached, so pages are collected again
            // after a password is accepted.
            if (!viewable) {
                return list;
            }
            pages = list;
        }
        return pages;
    }

    private static void collectPages(PdfDictionary node, Map<Integer, Object> inherited, Set<PdfDictionary> seen, List<PdfDictionary> list) {
        // A node already visited is logged and skipped, which ends any loop in the page tree.
        if (!seen.add(node)) {
            LogWriter.writeLog("Page tree loops at " + node.getObjectRef());
            return;
        }
        // Copies the parent's inherited values so siblings never see each other's entries; the
        // node's own values then replace them.
        Map<Integer, Object> values = new HashMap<>(inherited);
        for (int key : INHERITED) {
            Object value = node.get(key);
            if (value != null) {
                values.put(key, value);
            }
        }
        Object[] kids = node.getArray(KIDS);
        // A node with no Kids, or with Type Page, is a leaf. Inherited values fill only the keys
        // the page lacks, so a page without MediaBox takes the nearest ancestor's.
        if (kids == null || "Page".equals(node.getName(TYPE))) {
            for (Map.Entry<Integer, Object> entry : values.entrySet()) {
                node.getValues().putIfAbsent(entry.getKey(), entry.getValue());
            }
            list.add(node);
            return;
        }
        for (Object kid : kids) {
            // Kids that do not resolve to a dictionary are ignored.
            if (node.resolve(kid) instanceof PdfDictionary child) {
                collectPages(child, values, seen, list);
            }
        }
    }

    @Override
    public synchronized Object getObject(int num, int gen) {
        // Before a password is accepted, only the Encrypt dictionary can be read.
        if (data == null || (!viewable && num != encryptNum)) {
            return null;
        }
        if (objects.containsKey(num)) {
            return objects.get(num);
        }
        // a placeholder stops an object that refers to itself while it is read
        objects.put(num, null);
        Object value = load(num);
        // A missing object triggers one full scan. After that, a miss just returns null and is
        // cached as null.
        if (value == null && !scanned) {
            LogWriter.writeLog("Object " + num + " not found where the cross-reference says, scanning the file");
            scan();
            value = load(num);
        }
        objects.put(num, value);
        return value;
    }

    private Object load(int num) {
        // Object streams found by the scan are opened only when a number is missing from xref, and
        // only once objects can be read.
        if (!xref.containsKey(num) && !unindexedStreams.isEmpty() && viewable) {
            indexObjectStreams();
        }
        int[] entry = xref.get(num);
        if (entry == null) {
            return null;
        }
        try {
            // A type 1 entry holds a file offset; a type 2 entry holds an object stream number and
            // an index in that stream.
            return entry[0] == 1 ? readIndirect(entry[1], num) : readCompressed(entry[1], entry[2], num);
        } catch (RuntimeException e) {
            LogWriter.writeLog("Unable to read object " + num + ": " + e);
            return null;
        }
    }

    /** the object "num gen obj" at offset, with its stream, decrypted; null when another object is there */
    private Object readIndirect(int offset, int num) {
        if (offset < 0 || offset >= data.length) {
            return null;
        }
        ParseContext parser = new ParseContext(this, data, offset);
        Object n = parser.readValue(), g = parser.readValue(), keyword = parser.readValue();
        // A num of -1 accepts any object number. Otherwise the header must name num, so a stale
        // offset yields null and can trigger the scan.
        if (!(n instanceof Integer objNum) || (num >= 0 && objNum != num) || !(g instanceof Integer gen)
                || !(keyword instanceof ParseContext.Keyword k) || !k.word().equals("obj")) {
            return null;
        }
        Object value = parser.readValue();
        if (value instanceof PdfDictionary dictionary) {
            // Reference strings take the form "num gen R".
            dictionary.setRef(objNum + " " + gen + " R");
            parser.skipSpace();
            // The stream keyword is looked for right after the dictionary; pos+6 steps over the
            // word.
            if (startsWith("stream", parser.pos)) {
                dictionary.setStream(readStreamData(dictionary, parser.pos + 6));
            }
        }
        // Strings inside the Encrypt dictionary stay exactly as written.
        if (security != null && objNum != encryptNum) {
            value = decrypt(value, objNum, gen);
            // Streams are decrypted too, except cross-reference streams, and except Metadata
            // streams when the handler reports that metadata is not encrypted.
            if (value instanceof PdfDictionary dictionary && dictionary.getStream() != null
                    && !"XRef".equals(dictionary.getName(TYPE))
                    && (security.encryptsMetadata() || !"Metadata".equals(dictionary.getName(TYPE)))) {
                dictionary.setStream(security.decrypt(dictionary.getStream(), objNum, gen, true));
            }
        }
        return value;
    }

    private Object decrypt(Object value, int num, int gen) {
        if (value instanceof byte[] string) {
            return security.decrypt(string, num, gen, false);
        }
        if (value instanceof Object[] array) {
            for (int i = 0; i < array.length; i++) {
                array[i] = decrypt(array[i], num, gen);
            }
        } else if (value instanceof PdfDictionary dictionary) {
            // Values are decrypted in place, recursing into nested arrays and dictionaries with
            // the owning object's number and generation.
            dictionary.getValues().replaceAll((key, v) -> decrypt(v, num, gen));
        }
        return value;
    }

    /** the raw stream data starting at pos (just after "stream"), /Length long or up to endstream */
    private byte[] readStreamData(PdfDictionary dictionary, int pos) {
        // Skips the end of line after "stream", whether CRLF or LF; a lone CR is skipped as well.
        if (pos < data.length && data[pos] == '\r') {
            pos++;
        }
        if (pos < data.length && data[pos] == '\n') {
            pos++;
        }
        Object length = dictionary.get(LENGTH);
        int len = length instanceof Number number ? number.intValue() : -1;
        // Length is trusted only when it stays inside the file and endstream follows it after
        // white space. Otherwise the data runs up to endstream, less one trailing end of line, and
        // the corrected Length is stored on the dictionary. For data at 100 and endstream at 151
        // after a CRLF, end becomes 149 and len 49.
        if (len < 0 || pos + len > data.length || !endstreamAt(pos + len)) {
            int end = indexOf("endstream", pos, data.length);
            if (end < 0) {
                end = data.length;
            }
            if (end > pos && data[end - 1] == '\n') {
                end--;
            }
            if (end > pos && data[end - 1] == '\r') {
                end--;
            }
            len = end - pos;
            dictionary.put(LENGTH, len);
        }
        return Arrays.copyOfRange(data, pos, pos + len);
    }

    private boolean endstreamAt(int pos) {
        while (pos < data.length && ParseContext.isWhite(data[pos])) {
            pos++;
        }
        return startsWith("endstream", pos);
    }

    private Object readCompressed(int streamNum, int index, int num) {
        ObjectStream stream = objectStreams.get(streamNum);
        if (stream == null) {
            // An object stream may not hold itself, and it is looked up with generation 0.
            if (!(streamNum != num && getObject(streamNum, 0) instanceof PdfDictionary dictionary)) {
                return null;
            }
            byte[] bytes = readStream(dictionary, true, true, false, false, false, null);
            // The stream begins with N pairs of object number and offset; each offset counts from
            // First.
            int count = Math.max(0, dictionary.getInt(N));
            if (bytes == null) {
                return null;
            }
            ParseContext parser = new ParseContext(this, bytes, 0);
            int[] nums = new int[count], offsets = new int[count];
            for (int i = 0; i < count; i++) {
                // Header entries that are not numbers become -1.
                nums[i] = parser.readValue() instanceof Number v ? v.intValue() : -1;
                offsets[i] = parser.readValue() instanceof Number v ? v.intValue() : -1;
            }
            stream = new ObjectStream(bytes, dictionary.getInt(FIRST), nums, offsets);
            objectStreams.put(streamNum, stream);
        }
        // The index from xref is used when it names num; otherwise the whole header is searched
        // for num.
        int i = index >= 0 && index < stream.nums.length && stream.nums[index] == num ? index : -1;
        for (int j = 0; i < 0 && j < stream.nums.length; j++) {
            i = stream.nums[j] == num ? j : -1;
        }
        if (i < 0) {
            return null;
        }
        Object value = new ParseContext(this, stream.data, stream.first + stream.offsets[i]).readValue();
        if (value instanceof PdfDictionary dictionary) {
            // Objects inside object streams always get generation 0 in their reference.
            dictionary.setRef(num + " 0 R");
        }
        return value;
    }

    private void readCrossReferences() {
        // The last startxref in the file points to the newest section.
        int start = lastIndexOf("startxref");
        if (start < 0) {
            throw new IllegalStateException("no startxref");
        }
        Object offset = new ParseContext(this, data, start + 9).readValue();
        int next = offset instanceof Number number ? number.intValue() : -1;
        Set<Integer> visited = new HashSet<>();
        // The visited set stops a /Prev chain that loops back on itself.
        while (next >= 0 && visited.add(next)) {
            next = readSection(next);
        }
    }

    /** reads the table or stream at offset into xref (newer entries win); returns its /Prev or -1 */
    private int readSection(int offset) {
        if (offset >= data.length) {
            throw new IllegalStateException("cross-reference offset " + offset + " outside the file");
        }
        ParseContext parser = new ParseContext(this, data, offset);
        parser.skipSpace();
        PdfDictionary section;
        if (startsWith("xref", parser.pos)) {
            parser.pos += 4;
            readTable(parser);
            // The trailer dictionary follows the table.
            if (!(parser.readValue() instanceof PdfDictionary dictionary)) {
                throw new IllegalStateException("no trailer");
            }
            section = dictionary;
            // Reads a hybrid file's XRefStm at once; putIfAbsent keeps the table's entries over
            // the stream's. On the first section, the stream's dictionary becomes trailer, and
            // this one only adds the Root, Encrypt, Info and ID it lacks.
            if (section.getValues().get(XREF_STM) instanceof Number stm) {
                readSection(stm.intValue());
            }
        } else {
            // Otherwise expects an "n g obj" header, a dictionary and then a stream.
            Object n = parser.readValue(), g = parser.readValue(), keyword = parser.readValue();
            Object value = parser.readValue();
            if (!(n instanceof Integer) || !(g instanceof Integer) || !(keyword instanceof ParseContext.Keyword)
                    || !(value instanceof PdfDictionary dictionary)) {
                throw new IllegalStateException("no cross-reference at " + offset);
            }
            parser.skipSpace();
            if (!startsWith("stream", parser.pos)) {
                throw new IllegalStateException("no cross-reference stream at " + offset);
            }
            section = dictionary;
            readXrefStream(section, StreamFilters.decode(section, readStreamData(section, parser.pos + 6)));
        }
        // The first section read, which is the newest, supplies the trailer. Older sections only
        // add the document entries it lacks.
        if (trailer == null) {
            trailer = section;
        } else {
            for (int key : new int[]{ROOT, ENCRYPT, INFO, ID}) {
                if (section.getValues().containsKey(key)) {
                    trailer.getValues().putIfAbsent(key, section.getValues().get(key));
                }
            }
        }
        return section.getValues().get(PREV) instanceof Number prev ? prev.intValue() : -1;
    }

    private void readTable(ParseContext parser) {
        while (true) {
            parser.skipSpace();
            if (parser.pos >= data.length || startsWith("trailer", parser.pos)) {
                break;
            }
            if (!(parser.readValue() instanceof Integer first) || !(parser.readValue() instanceof Integer count)) {
                throw new IllegalStateException("bad cross-reference table");
            }
            int start = first;
            for (int j = 0; j < count; j++) {
                Object offset = parser.readValue(), gen = parser.readValue(), type = parser.readValue();
                if (!(offset instanceof Number off) || !(gen instanceof Number g) || !(type instanceof ParseContext.Keyword k)) {
                    throw new IllegalStateException("bad cross-reference entry");
                }
                if (j == 0 && start == 1 && off.intValue() == 0 && g.intValue() == 65535) {
                    // a table that numbers its free head 1 instead of 0
                    start = 0;
                }
                // Only in-use entries with a positive offset are indexed, and free entries are
                // skipped. putIfAbsent lets entries from newer sections win.
                if (k.word().equals("n") && off.intValue() > 0) {
                    xref.putIfAbsent(start + j, new int[]{1, off.intValue(), g.intValue()});
                }
            }
        }
        // Steps over the word trailer.
        parser.pos += 7;
    }

    private void readXrefStream(PdfDictionary dictionary, byte[] bytes) {
        int[] w = dictionary.getIntArray(W);
        int[] index = dictionary.getIntArray(INDEX);
        if (index == null) {
            // Without Index, the stream covers objects 0 to Size-1.
            index = new int[]{0, dictionary.getInt(SIZE)};
        }
        if (w == null || w.length < 3 || bytes == null) {
            throw new IllegalStateException("bad cross-reference stream");
        }
        int row = w[0] + w[1] + w[2];
        int pos = 0;
        for (int i = 0; i + 1 < index.length; i += 2) {
            // Rows that would run past the end of the data are dropped.
            for (int j = 0; j < index[i + 1] && pos + row <= bytes.length; j++) {
                // A zero-width type field means type 1. With W [1 2 1], the row 02 00 05 03 gives
                // {2, 5, 3}: an object in stream 5 at index 3.
                int type = w[0] == 0 ? 1 : field(bytes, pos, w[0]);
                int f2 = field(bytes, pos + w[0], w[1]);
                int f3 = field(bytes, pos + w[0] + w[1], w[2]);
                pos += row;
                // Free entries (type 0) and unknown types are ignored.
                if (type == 1 || type == 2) {
                    xref.putIfAbsent(index[i] + j, new int[]{type, f2, f3});
                }
            }
        }
    }

    private static int field(byte[] bytes, int pos, int width) {
        int value = 0;
        for (int n = 0; n < width; n++) {
            // Fields are big-endian, so bytes 01 2C give 300.
            value = (value << 8) | (bytes[pos + n] & 255);
        }
        return value;
    }

    /**
     * Rebuilds the cross-reference from the "n g obj" headers in the file (the last one of a
     * number wins), the trailers and cross-reference streams it holds, and its object streams.
     */
    private void scan() {
        scanned = true;
        PdfDictionary found = new PdfDictionary();
        int catalog = -1;
        for (int i = indexOf("obj", 0, data.length); i >= 0; i = indexOf("obj", i + 3, data.length)) {
            // Skips words that only begin with obj, such as objects.
            if (i + 3 < data.length && !ParseContext.isWhite(data[i + 3]) && !ParseContext.isDelimiter(data[i + 3])) {
                continue;
            }
            int p = i - 1;
            while (p >= 0 && ParseContext.isWhite(data[p])) {
                p--;
            }
            int genEnd = p + 1;
            while (p >= 0 && data[p] >= '0' && data[p] <= '9') {
                p--;
            }
            int genStart = p + 1;
            while (p >= 0 && ParseContext.isWhite(data[p])) {
                p--;
            }
            int numEnd = p + 1;
            while (p >= 0 && data[p] >= '0' && data[p] <= '9') {
                p--;
            }
            int numStart = p + 1;
            // Requires digits, white space, digits and white space before obj, with at most 9 and
            // 5 digits and a boundary before the number. This rejects endobj and text such as x12
            // 0 obj, while "12 0 obj" gives num 12 and gen 0.
            if (genStart == genEnd || numStart == numEnd || numEnd == genStart || numEnd - numStart > 9 || genEnd - genStart > 5
                    || (p >= 0 && !ParseContext.isWhite(data[p]) && !ParseContext.isDelimiter(data[p]))) {
                continue;
            }
            int num = Integer.parseInt(new String(data, numStart, numEnd - numStart, StandardCharsets.ISO_8859_1));
            int gen = Integer.parseInt(new String(data, genStart, genEnd - genStart, StandardCharsets.ISO_8859_1));
            // Later headers overwrite earlier ones, so the last copy of a number in the file wins.
            // The stored offset is where the number starts, which is where readIndirect begins.
            xref.put(num, new int[]{1, numStart, gen});
            // Parses the value after obj to pick out cross-reference streams, object streams and
            // the catalog.
            if (new ParseContext(this, data, i + 3).readValue() instanceof PdfDictionary dictionary) {
                String type = dictionary.getName(TYPE);
                if ("XRef".equals(type)) {
                    mergeTrailer(found, dictionary);
                } else if ("ObjStm".equals(type)) {
                    unindexedStreams.add(num);
                } else if ("Catalog".equals(type)) {
                    catalog = num;
                }
            }
        }
        // Trailer keywords are merged after the XRef stream dictionaries, so the last trailer
        // found wins over them.
        for (int i = indexOf("trailer", 0, data.length); i >= 0; i = indexOf("trailer", i + 7, data.length)) {
            if (new ParseContext(this, data, i + 7).readValue() instanceof PdfDictionary dictionary) {
                mergeTrailer(found, dictionary);
            }
        }
        // Drops cached misses so those objects are looked up again in the rebuilt index, and drops
        // decoded object streams too.
        objects.values().removeIf(Objects::isNull);
        objectStreams.clear();
        if (trailer == null) {
            trailer = found;
        } else {
            // Entries already in the trailer are kept over the ones found.
            found.getValues().forEach(trailer.getValues()::putIfAbsent);
        }
        // Without a Root, the last object typed Catalog is used, with generation 0.
        if (trailer.getValues().get(ROOT) == null && catalog >= 0) {
            trailer.put(ROOT, new PdfDictionary.Ref(catalog, 0));
        }
        trailer.setSource(this);
    }

    /** adds the objects of the object streams found by the scan (once the objects can be read) */
    private void indexObjectStreams() {
        for (int stream : unindexedStreams) {
            ObjectStream contents = null;
            try {
                // Called only to decode and cache the stream and its header; the returned value is
                // ignored.
                readCompressed(stream, -1, -1);
                contents = objectStreams.get(stream);
            } catch (RuntimeException e) {
                LogWriter.writeLog("Object stream " + stream + " damaged: " + e);
            }
            for (int i = 0; contents != null && i < contents.nums.length; i++) {
                // putIfAbsent keeps locations from headers and cross-reference sections over those
                // taken from the stream.
                xref.putIfAbsent(contents.nums[i], new int[]{2, stream, i});
            }
        }
        unindexedStreams.clear();
    }

    /** keeps the document entries of a trailer found by the scan (later trailers win) */
    private static void mergeTrailer(PdfDictionary found, PdfDictionary dictionary) {
        for (int key : new int[]{ROOT, ENCRYPT, INFO, ID}) {
            if (dictionary.getValues().get(key) != null) {
                found.put(key, dictionary.getValues().get(key));
            }
        }
    }

    /** fills the dictionary from the object its reference names */
    @Override
    public void readObject(PdfDictionary dictionary) {
        int num = dictionary.getObjectRefNum();
        if (num < 0) {
            return;
        }
        Object value = getObject(num, dictionary.getObjectRefGeneration());
        dictionary.setSource(this);
        // A dictionary that is the cached object itself is not copied onto itself. Otherwise the
        // loaded object's entries are added over the reference's.
        if (value instanceof PdfDictionary object && object != dictionary) {
            dictionary.getValues().putAll(object.getValues());
            dictionary.setStream(object.getStream());
        }
        // Marked loaded even when nothing was found, so checkResolved does not try again.
        dictionary.setLoaded(true);
    }

    @Override
    public Object resolveValue(PdfDictionary dictionary, boolean a, boolean b, boolean c, boolean d, boolean e, String cacheName) {
        // A fresh parser runs each time, but parseDictionary returns at once when the key already
        // holds a value.
        new ParseContext(this).parseDictionary(dictionary);
        return dictionary.get(dictionary.getUnresolvedKey());
    }

    /** the stream decoded through its filters (image codecs excepted: that data comes back still encoded) */
    @Override
    public byte[] readStream(PdfDictionary dictionary, boolean a, boolean b, boolean c, boolean d, boolean e, String cacheName) {
        byte[] raw = dictionary.getStream();
        return raw == null ? null : StreamFilters.decode(dictionary, raw);
    }

    /** loads the entries of a dictionary read only as a reference */
    public void checkResolved(PdfDictionary dictionary) {
        if (!dictionary.isLoaded()) {
            readObject(dictionary);
        }
    }

    private boolean startsWith(String word, int pos) {
        if (pos < 0 || pos + word.length() > data.length) {
            return false;
        }
        for (int i = 0; i < word.length(); i++) {
            // Compares bytes with chars directly, so only ASCII words match.
            if (data[pos + i] != word.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private int indexOf(String word, int from, int to) {
        for (int i = Math.max(0, from); i + word.length() <= to; i++) {
            if (data[i] == word.charAt(0) && startsWith(word, i)) {
                return i;
            }
        }
        return -1;
    }

    private int lastIndexOf(String word) {
        for (int i = data.length - word.length(); i >= 0; i--) {
            if (data[i] == word.charAt(0) && startsWith(word, i)) {
                return i;
            }
        }
        return -1;
    }

    public ObjectSource getObjectReader() {
        return this;
    }
}
