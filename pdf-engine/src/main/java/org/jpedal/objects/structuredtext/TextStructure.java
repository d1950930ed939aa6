package org.jpedal.objects.structuredtext;

/**
 * The structure of a page's marked text.
 */
public class TextStructure {
}
