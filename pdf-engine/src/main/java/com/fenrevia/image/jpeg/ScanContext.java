package com.fenrevia.image.jpeg;

/**
 * The scan a decoder state belongs to.
 */
public class ScanContext {
}
