package org.jpedal.io;

import org.jpedal.objects.raw.PdfDictionary;

/**
 * Where the objects of a document are read from.
 */
public interface ObjectSource {

    /** the value of object num (a PdfDictionary, array, number, name or string), or null */
    Object getObject(int num, int gen);

    /** fills the dictionary from the object its reference names */
    void readObject(PdfDictionary dictionary);

    /** the value held by an object whose data was set with setUnresolvedData */
    Object resolveValue(PdfDictionary dictionary, boolean a, boolean b, boolean c, boolean d, boolean e, String cacheName);

    /** the stream of the object, decoded through its filters */
    byte[] readStream(PdfDictionary dictionary, boolean a, boolean b, boolean c, boolean d, boolean e, String cacheName);
}
