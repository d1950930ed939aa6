/*
 * Holds one PDF object's entries in an insertion-ordered map keyed by the int form of each name,
 * along with its raw and decoded stream and the object number and generation parsed from its
 * reference text. Readers call get or a typed getter. get swaps a stored Ref for the object the
 * ObjectSource returns and writes it back, so each reference in an entry is fetched once. getKey
 * turns names into keys and records the first name seen for each key in a static table shared by
 * all instances, which getName and getOtherDictionaries read back. A colour space stored as a name
 * or array is presented through getDictionary as a small built dictionary.
 */
package org.jpedal.objects.raw;

import java.awt.geom.Area;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jpedal.io.ObjectSource;

/**
 * A PDF object as read from a file: its entries by key, with the stream it may carry. Keys are
 * the int values of PDF names (see getKey). Values are Integer/Long/Float numbers, Boolean, String
 * names, byte[] strings, Object[] arrays, PdfDictionary objects and Ref references, which are
 * resolved through the ObjectSource on first use.
 */
public class PdfDictionary {

    /** an indirect reference */
    public record Ref(int num, int gen) {
        @Override
        public String toString() {
            // Gives the form used in PDF files, e.g. Ref(12, 0) prints "12 0 R", which getKeyArray
            // turns into bytes.
            return num + " " + gen + " R";
        }
    }

    /**
     * Static and concurrent, so every dictionary on every thread shares one key-to-name table;
     * putIfAbsent keeps the first name registered for a key and ignores later ones.
     */
    private static final Map<Integer, String> NAMES = new ConcurrentHashMap<>();

    /**
     * LinkedHashMap keeps the order entries were put, which getOtherDictionaries returns them in;
     * it is not synchronized.
     */
    protected final Map<Integer, Object> values = new LinkedHashMap<>();

    /**
     * Set by setSource or copied into views made by colorSpaceView; while it is null, get and
     * resolve hand back Ref values unresolved and getDecodedStream cannot decode.
     */
    protected ObjectSource source;

    private String ref;

    /**
     * objNum stays -1 unless setRef parsed a number; getCacheName and getObjectRef test it against
     * 0.
     */
    private int objNum = -1, gen;

    private int objectType = -1;

    /**
     * stream holds the raw bytes; decodedStream caches the first successful result of
     * getDecodedStream.
     */
    private byte[] stream, decodedStream, unresolvedData;

    /**
     * unresolvedKey is -1 until setUnresolvedData is called.
     */
    private int unresolvedKey = -1, valueType;

    private boolean loaded = true;

    private Area area;

    public PdfDictionary() {
    }

    public PdfDictionary(String ref) {
        setRef(ref);
    }

    /**
     * The key of a name: each character's code minus 48 is one byte; the bytes are split into
     * 4-byte groups counted from the end, each read big-endian, and the groups are added.
     */
    public static int getKey(byte[] name, int start, int len) {
        // For "AB", 'A' gives 17 and 'B' gives 18, one group 17*256+18 = 4370; a 6-character name
        // gives a 4-byte group for its last four characters plus a 2-byte group for its first two.
        int key = 0;
        int end = start + len;
        while (end > start) {
            int groupStart = Math.max(start, end - 4);
            int group = 0;
            for (int p = groupStart; p < end; p++) {
                // The & 255 keeps characters below '0' in one byte, e.g. '-' gives -3 & 255 = 253;
                // four bytes shifted in can set the sign bit, and the int sum wraps without error.
                group = (group << 8) + ((name[p] - 48) & 255);
            }
            key += group;
            // Steps back one group, so the loop ends once the first character has been used.
            end = groupStart;
        }
        return key;
    }

    public static int getKey(String name) {
        // Latin-1 maps each char below 256 to one byte; String.getBytes replaces other chars with
        // '?'.
        byte[] bytes = name.getBytes(StandardCharsets.ISO_8859_1);
        int key = getKey(bytes, 0, bytes.length);
        // Registering here is what lets getName(int, String) name a key later; keys from the byte
        // overload alone are not registered.
        NAMES.putIfAbsent(key, name);
        return key;
    }

    /**
     * The name a key was computed from, or the default when no such name has been read.
     */
    public static String getName(int key, String def) {
        return NAMES.getOrDefault(key, def);
    }

    public void setSource(ObjectSource source) {
        this.source = source;
    }

    public ObjectSource getSource() {
        return source;
    }

    public final void setRef(String ref) {
        this.ref = ref;
        if (ref != null) {
            // e.g. " 12 0 R" trims and splits into "12", "0", "R", setting objNum 12 and gen 0;
            // fewer than two parts leaves both unchanged.
            String[] parts = ref.trim().split("\\s+");
            if (parts.length >= 2) {
                try {
                    objNum = Integer.parseInt(parts[0]);
                    gen = Integer.parseInt(parts[1]);
                } catch (NumberFormatException e) {
                    // A non-numeric number or generation marks the object as having no number,
                    // while the ref text itself is still kept for getObjectRef.
                    objNum = -1;
                }
            }
        }
    }

    public void put(String name, Object value) {
        // Goes through getKey(String), so the name is also registered for getName.
        values.put(getKey(name), value);
    }

    public void put(int key, Object value) {
        values.put(key, value);
    }

    public Map<Integer, Object> getValues() {
        return values;
    }

    /** the value under key, with a reference resolved */
    public Object get(int key) {
        Object value = values.get(key);
        // Resolves only when a source is set; the fetched object replaces the Ref in values, so
        // later reads and getValues see the object rather than the reference.
        if (value instanceof Ref r && source != null) {
            value = source.getObject(r.num(), r.gen());
            values.put(key, value);
        }
        return value;
    }

    public Object resolve(Object value) {
        // Unlike get, nothing is written back, so resolving the same array item again fetches it
        // again.
        if (value instanceof Ref r && source != null) {
            return source.getObject(r.num(), r.gen());
        }
        return value;
    }

    public int getParameterConstant(int key) {
        // Returns the key of a name value or of a name first in an array, so /X and [/X] both give
        // getKey("X"); anything else gives -1.
        Object value = get(key);
        if (value instanceof String s) {
            return getKey(s);
        }
        if (value instanceof Object[] a && a.length > 0 && resolve(a[0]) instanceof String s) {
            return getKey(s);
        }
        return -1;
    }

    public PdfDictionary getDictionary(int key) {
        Object value = get(key);
        if (value instanceof PdfDictionary d) {
            return d;
        }
        // A ColorSpace entry held as a name or array, not a dictionary, is wrapped by
        // colorSpaceView so callers read it like a dictionary; for other keys a non-dictionary
        // value gives null.
        if (key == 2087749783 && value != null) {
            return colorSpaceView(value);
        }
        return null;
    }

    /**
     * A colour space given by name or array, as an object whose ColorSpace entry is its family,
     * with its base (Indexed) or alternate (ICCBased, Separation, DeviceN) under those names.
     */
    private PdfDictionary colorSpaceView(Object value) {
        // The view gets this object's source so its own get can resolve references.
        PdfDictionary view = new PdfDictionary();
        view.source = source;
        if (value instanceof String) {
            view.put(2087749783, value);
        } else if (value instanceof Object[] a && a.length > 0) {
            // The family is the first element, resolved in case it is a reference.
            Object family = resolve(a[0]);
            view.put(2087749783, family);
            if ("Indexed".equals(family) && a.length > 1) {
                // The base is viewed recursively, e.g. [/Indexed /DeviceRGB 255 <...>] gives
                // family "Indexed" and a nested view whose family is "DeviceRGB".
                view.put(895578984, colorSpaceView(resolve(a[1])));
            } else if ("ICCBased".equals(family) && a.length > 1 && resolve(a[1]) instanceof PdfDictionary icc) {
                Object alt = icc.get(2054519176);
                // Without an alternate in the stream dictionary, the int under key 30 picks from
                // the table after clamping to 0..4: 1, 3 and 4 give DeviceGray, DeviceRGB and
                // DeviceCMYK; a missing entry reads -1, clamps to 0 and yields null, as do 0 and
                // 2.
                view.put(2054519176, alt != null ? alt : new String[]{null, "DeviceGray", null, "DeviceRGB", "DeviceCMYK"}[Math.min(4, Math.max(0, icc.getInt(30)))]);
            } else if (a.length > 2) {
                // Any other array of three or more, e.g. [/Separation /Spot /DeviceCMYK fn], takes
                // its third element as alternate; if that is itself an array, only its first
                // element is kept.
                view.put(2054519176, resolve(a[2]) instanceof Object[] alt && alt.length > 0 ? resolve(alt[0]) : resolve(a[2]));
            }
        }
        return view;
    }

    public int getInt(int key) {
        Object value = get(key);
        // A missing or non-number value gives -1, the same as a stored -1.
        return value instanceof Number n ? n.intValue() : -1;
    }

    public float getFloatNumber(int key) {
        Object value = get(key);
        // A missing or non-number value gives 0.
        return value instanceof Number n ? n.floatValue() : 0;
    }

    public void setInt(int key, int value) {
        values.put(key, value);
    }

    public boolean getBoolean(int key) {
        return Boolean.TRUE.equals(get(key));
    }

    public Object[] getArray(int key) {
        Object value = get(key);
        return value instanceof Object[] a ? a : null;
    }

    public float[] getFloatArray(int key) {
        Object[] a = getArray(key);
        if (a == null) {
            return null;
        }
        float[] f = new float[a.length];
        for (int n = 0; n < a.length; n++) {
            Object v = resolve(a[n]);
            // Items that are not numbers after resolving become 0, so the result always has the
            // array's length.
            f[n] = v instanceof Number num ? num.floatValue() : 0;
        }
        return f;
    }

    public int[] getIntArray(int key) {
        float[] f = getFloatArray(key);
        if (f == null) {
            return null;
        }
        int[] ints = new int[f.length];
        for (int n = 0; n < f.length; n++) {
            // The cast truncates toward zero: 2.7 gives 2, -1.5 gives -1.
            ints[n] = (int) f[n];
        }
        return ints;
    }

    public String getName(int key) {
        Object value = get(key);
        return value instanceof String s ? s : null;
    }

    public String getNameValue(int key) {
        return getName(key);
    }

    public byte[] getByteArray(int key) {
        Object value = get(key);
        return value instanceof byte[] b ? b : null;
    }

    /** a text string: UTF-16BE with its byte order mark, else one char a byte */
    public String getTextStreamValue(int key) {
        byte[] b = getByteArray(key);
        if (b == null) {
            return null;
        }
        // The byte order mark is compared as unsigned bytes; e.g. FE FF 00 41 decodes to "A",
        // while bytes without it map one to one through Latin-1.
        if (b.length >= 2 && (b[0] & 255) == 0xFE && (b[1] & 255) == 0xFF) {
            return new String(b, 2, b.length - 2, StandardCharsets.UTF_16BE);
        }
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    public String getTextValue(int key) {
        String text = getTextStreamValue(key);
        // Falls back to the value as a name when it is not stored as bytes.
        return text != null ? text : getName(key);
    }

    public String getStringValue(int key) {
        return getTextValue(key);
    }

    public PdfArrayIterator getArrayIterator(int key) {
        Object value = get(key);
        if (value == null) {
            return null;
        }
        // A single non-array value is wrapped in a one-element array so the iterator handles both;
        // a missing key gives null.
        Object[] a = value instanceof Object[] arr ? arr : new Object[]{value};
        return new PdfArrayIterator(this, a);
    }

    /**
     * The references held in an array, as their "n g R" bytes
     */
    public byte[][] getKeyArray(int key) {
        Object[] a = getArray(key);
        if (a == null) {
            return null;
        }
        List<byte[]> refs = new ArrayList<>();
        for (Object v : a) {
            // Only Ref entries are collected, e.g. [Ref(5,0), 7] gives one entry "5 0 R"; an array
            // without references gives an empty result, not null.
            if (v instanceof Ref r) {
                refs.add(r.toString().getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return refs.toArray(new byte[0][]);
    }

    /**
     * The dictionary entries by name, resolved
     */
    public Map<String, Object> getOtherDictionaries() {
        Map<String, Object> map = new LinkedHashMap<>();
        // Iterates over a copy of the keys because get writes resolved objects back into values
        // during the loop.
        for (Integer key : new ArrayList<>(values.keySet())) {
            Object value = get(key);
            if (value instanceof PdfDictionary) {
                // Each entry is named by its registered name, or by its key as a decimal string
                // when none was registered.
                map.put(getName(key, String.valueOf(key)), value);
            }
        }
        return map;
    }

    public byte[] getStream() {
        return stream;
    }

    public void setStream(byte[] stream) {
        this.stream = stream;
    }

    public byte[] getDecodedStream() {
        // Decodes lazily once; later calls return the cached bytes, and a later setStream does not
        // clear them, only setDecodedStream or reset does.
        if (decodedStream == null && stream != null && source != null) {
            decodedStream = source.readStream(this, true, true, false, false, false, null);
        }
        return decodedStream;
    }

    public void setDecodedStream(byte[] decodedStream) {
        this.decodedStream = decodedStream;
    }

    public String getCacheName(ObjectSource reader) {
        // Object 12 generation 0 gives "12_0"; an object without a number is named from its
        // identity hash code.
        return objNum >= 0 ? getObjectRefID() : "obj" + System.identityHashCode(this);
    }

    private String getObjectRefID() {
        return objNum + "_" + gen;
    }

    public String getObjectRef() {
        // The ref text as given wins; otherwise "n g R" is built from the numbers, or null when
        // there is no number.
        return ref != null ? ref : (objNum >= 0 ? objNum + " " + gen + " R" : null);
    }

    public int getObjectRefNum() {
        return objNum;
    }

    public int getObjectRefGeneration() {
        return gen;
    }

    public int getObjectType() {
        return objectType;
    }

    public void setObjectType(int objectType) {
        this.objectType = objectType;
    }

    public void setArea(Area area) {
        this.area = area;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void reset() {
        // Clears only the entries and both streams; ref, numbers, source, object type and
        // unresolved data stay.
        values.clear();
        stream = null;
        decodedStream = null;
    }

    public void setValueType(int valueType) {
        this.valueType = valueType;
    }

    /** raw bytes to be parsed as the value of key */
    public void setUnresolvedData(byte[] data, int key) {
        this.unresolvedData = data;
        this.unresolvedKey = key;
    }

    public byte[] getUnresolvedData() {
        return unresolvedData;
    }

    public int getUnresolvedKey() {
        return unresolvedKey;
    }

    /** the raw value: [0] holds its bytes */
    public Object[] getRawValue(int key) {
        // Reads values directly, so a stored Ref is converted as a Ref, not fetched.
        Object value = values.get(key);
        return value == null ? null : new Object[]{PdfArrayIterator.toText(value).getBytes(StandardCharsets.ISO_8859_1)};
    }

    /** the bytes of the reference this object was read from */
    public byte[] getObjectRefBytes() {
        String r = getObjectRef();
        return r == null ? null : r.getBytes(StandardCharsets.ISO_8859_1);
    }
}
