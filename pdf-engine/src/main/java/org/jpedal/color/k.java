package org.jpedal.color;

/**
 * The plug-in's name for a colour space.
 */
public interface k {
}
