package org.jpedal.external;

/**
 * The plug-in's name for the image handler (handler type 1).
 */
public interface k extends ImageHandler {
}
