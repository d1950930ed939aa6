/*
 * Holds one ObjectSource, fixed at construction, and hands that same instance to every caller of
 * getObjectReader.
 */
package org.jpedal.io;

/**
 * Gives the parser the reader that resolves the objects a page's resources name.
 */
public class ResourceFactory {

    private final ObjectSource objectReader;

    public ResourceFactory(ObjectSource objectReader) {
        this.objectReader = objectReader;
    }

    public ObjectSource getObjectReader() {
        return objectReader;
    }
}
