/*
 * Holds one process-wide, thread-safe map from document font names to substitute Java font names,
 * which PdfFont.substitute consults before choosing a family itself.
 */
package org.jpedal.fonts;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Font aliases: a font the document names but the system lacks is drawn with the alias.
 */
public class FontAliases {

    /** the Java font to use, by the lower-case font name of the document */
    private static final Map<String, String> aliases = new ConcurrentHashMap<>();

    /** clears the aliases */
    public static void clear() {
        aliases.clear();
    }

    /** registers alias as the font to use for each of the names */
    public static void add(String alias, String[] names) {
        for (String name : names) {
            // Keys are trimmed and lower-cased; a later add for the same name replaces the earlier
            // alias.
            aliases.put(name.trim().toLowerCase(), alias.trim());
        }
    }

    /** the alias registered for a font name, or null */
    static String alias(String name) {
        // The name is lower-cased but not trimmed, so a name with surrounding spaces finds
        // nothing.
        return aliases.get(name.toLowerCase());
    }
}
