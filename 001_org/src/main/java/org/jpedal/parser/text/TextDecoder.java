package org.jpedal.parser.text;

import org.jpedal.parser.ContentStreamDecoder;

/**
 * Runs the text operators of a content stream.
 */
public class TextDecoder {

    private final ContentStreamDecoder owner;

    public TextDecoder(ContentStreamDecoder owner) {
        this.owner = owner;
    }

    public void handle(String op, float[] nums, int numCount, String name, byte[] stream, int start, int end) {
    }
}
