package org.jpedal.utils;

/**
 * Holds the sink that the engine's log lines go to.
 */
public class d {

    public static c a;
}
