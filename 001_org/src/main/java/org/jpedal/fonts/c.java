package org.jpedal.fonts;

/**
 * Font aliases: a font the document names but the system lacks is drawn with the alias.
 */
public class c {

    /** clears the aliases */
    public static void e() {
    }

    /** registers alias as the font to use for each of the names */
    public static void b(String alias, String[] names) {
    }
}
