/*
 * Holds one mode string shared by all callers; any value except "none", including null, means
 * downsampling is on.
 */
package org.jpedal.images;

/**
 * The image downsampling mode: "none" turns it off.
 */
public class ImageDownsampling {

    private static String mode = "default";

    public static void setMode(String newMode) {
        mode = newMode;
    }

    public static boolean isDownsampling() {
        return !"none".equals(mode);
    }
}
