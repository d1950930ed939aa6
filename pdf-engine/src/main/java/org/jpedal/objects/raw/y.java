package org.jpedal.objects.raw;

/**
 * The plug-in's view of an array iterator.
 */
public interface y {

    boolean a();

    int h(boolean asKey);
}
