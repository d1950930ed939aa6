package org.jpedal.external;

/**
 * Told of rendering events.
 */
public interface RenderListener {
}
