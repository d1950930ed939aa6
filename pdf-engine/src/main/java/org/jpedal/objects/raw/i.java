package org.jpedal.objects.raw;

/**
 * The plug-in's view of an annotation or form object.
 */
public interface i extends aa {
}
