package org.jpedal.images;

/**
 * The image downsampling mode: "none" turns it off.
 */
public class d {

    private static String mode = "default";

    public static void a(String newMode) {
        mode = newMode;
    }

    public static boolean isDownsampling() {
        return !"none".equals(mode);
    }
}
