package org.jpedal.objects;

/**
 * The plug-in's name for the graphics state handed to its image hooks.
 */
public interface a {
}
