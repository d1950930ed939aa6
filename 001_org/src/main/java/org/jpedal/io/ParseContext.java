package org.jpedal.io;

import org.jpedal.objects.raw.PdfDictionary;

/**
 * Parses PDF objects (numbers, strings, names, arrays, dictionaries, references) from bytes.
 */
public class ParseContext {

    private final ObjectSource source;

    private int offset;

    public ParseContext(ObjectSource source) {
        this.source = source;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Reads the dictionary that starts at pos in data into dictionary; returns the index after it.
     */
    public int readDictionary(PdfDictionary dictionary, int pos, byte[] data) {
        return pos;
    }

    /**
     * Parses the data set on the dictionary by setUnresolvedData, storing its value under the key
     * given with it.
     */
    public void parseDictionary(PdfDictionary dictionary) {
    }
}
