package org.jpedal.objects.raw;

import org.jpedal.io.ObjectSource;

/**
 * The plug-in's view of a PDF object (see PdfDictionary for the members it forwards to).
 */
public interface aa {

    int j(int key);

    aa e(int key);

    int g(int key);

    float[] o(int key);

    boolean c(int key);

    int[] ___2(int key);

    byte[] c0();

    String cb(ObjectSource reader);

    String w(int key);

    String c3();

    y k(int key);

    /** object number */
    int c4();

    /** generation number */
    int c5();

    /** raw value: [0] holds its bytes */
    Object[] aj(int key);

    /** raw bytes of the reference this object was read from */
    byte[] cf();
}
