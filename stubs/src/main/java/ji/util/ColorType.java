// Stands in for the document-viewer host's API.
package ji.util;

/**
 * The colour model of raw image samples.
 */
public enum ColorType {
    GRAY, RGB, CMYK
}
