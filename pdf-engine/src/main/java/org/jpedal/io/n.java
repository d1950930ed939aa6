package org.jpedal.io;

import org.jpedal.objects.raw.aa;

/**
 * The plug-in's view of the object reader.
 */
public interface n {

    byte[] o(aa obj, boolean a, boolean b, boolean c, boolean d, boolean e, String cacheName, Object errorTracker);

    ObjectSource c();
}
