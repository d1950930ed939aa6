// Stands in for the document-viewer host's API.
package ji.filter;

/**
 * What a filter tells the host's image decoder about an image.
 */
public interface DecodeSource {

    float[] getDecodeArray();
}
