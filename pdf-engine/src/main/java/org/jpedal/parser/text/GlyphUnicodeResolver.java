/*
 * Swaps the char code for the font's glyph code when the font maps the code to a glyph name it
 * knows. Returns true only when a standard glyph-name lookup replaced the code, glyph text and
 * Unicode text together.
 */
package org.jpedal.parser.text;

import org.jpedal.fonts.PdfFont;
import org.jpedal.fonts.StandardFonts;

class GlyphUnicodeResolver {

    static boolean resolveUnicode(PdfFont currentFontData,
                                  TextState textState) {
        boolean isMapped=false;

        //if glyph name known, use its code instead of char code

        String glyph=currentFontData.getMappedChar(textState.getCharCode(),false);
        if(glyph!=null) {
            int v = currentFontData.getGlyphCode(glyph);
            if(v!=-1) {
                textState.setCharCode(v);
                textState.setCharText(String.valueOf((char) v));
            } else if (!textState.getCharText().isEmpty() && (textState.getCharText().charAt(0)<32)) {
                int mapReplacementVal=StandardFonts.getCharForGlyph(glyph);

                if(mapReplacementVal>-1){
                    textState.setCharCode(mapReplacementVal);
                    textState.setTextAndUnicode(String.valueOf((char) mapReplacementVal));
                    isMapped=true;
                }
            }
        }

        return isMapped;
    }

}
