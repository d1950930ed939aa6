/*
 * Decodes the escape sequence after a backslash in a literal string and returns the index of the
 * escape's last byte. It updates TextState's last char, current char, char code, glyph text and,
 * when visible, Unicode text. Octal escapes of up to three digits, backslash-u with four hex
 * digits, and the letters n, b, t, r and f are decoded; any other byte stands for itself. For one
 * font type in text mode, the font's own single-char mapping replaces the text when it matches the
 * Unicode text ignoring case.
 */
package org.jpedal.parser.text;

import org.jpedal.fonts.PdfFont;
import org.jpedal.fonts.StandardFonts;
import org.jpedal.parser.RenderState;
import org.jpedal.render.RenderUtils;
import org.jpedal.render.Renderer;

/**
 * Handles escape sequences 
 */
class StringEscapeReader {

    /**
     * start is on the backslash, and the first increment moves it to the escaped byte.
     */
    static int decodeEscape(int start, final byte[] data, TextState textState, PdfFont currentFontData, int dataLength, RenderState state, Renderer current) {

        start++;

        textState.setLastChar(textState.getCurrentChar());// last char code

        int charNum;

        // An octal escape uses up to three digits, and only when more than two bytes remain before
        // dataLength.
        if ((dataLength > start + 2) && (Character.isDigit((char) data[start]))) {
            int j = start;

            int charEnd = 1;
            if (Character.isDigit((char) data[j + 1])) {
                charEnd = 2;
                if (Character.isDigit((char) data[j + 2]))
                    charEnd = 3;
            }
            charNum = NumberParser.parseNumber(j, charEnd, 8, data);

            start = start + charEnd - 1;
            // Three octal digits can exceed 255, and such values wrap by subtracting 256.
            if (charNum > 255)
                charNum = charNum - 256;

            //decode as char and byte
            textState.setCurrentChar((char) charNum); //char we work with

            textState.setCharCode(charNum);  //value we print

            textState.setCharText(currentFontData.getGlyphValue(charNum));

            if (state.isVisible()) {
                textState.setUnicodeText(currentFontData.getUnicodeValue(textState.getCharText(), charNum));

                // A multi-char Unicode result is treated as a glyph name and, when a standard char
                // exists for it, reduced to that single char.
                if (textState.getUnicodeText().length() > 1) {
                    int ss = StandardFonts.getCharForGlyph(textState.getUnicodeText());
                    if (ss != -1)
                        textState.setUnicodeText(String.valueOf((char) ss));
                }
            }

            // A decoded backslash becomes 'x' so that later checks for a preceding backslash do
            // not match it.
            if (textState.getCurrentChar() == '\\')
                textState.setCurrentChar('x');

        } else {
            int j = start;

            charNum = data[j] & 255;

            textState.setCurrentChar((char) charNum);

            if (textState.getCurrentChar() == 'u') {
                j = start + 1;
                // Start ends on the last of the four hex digits; the current char stays 'u' while
                // the char code takes the parsed value.
                charNum = NumberParser.parseNumber(j, 4, 16, data);
                start = start + 4;
                textState.setCharText(currentFontData.getGlyphValue(charNum));


                if (state.isVisible()) {
                    textState.setUnicodeText(currentFontData.getUnicodeValue(textState.getCharText(), charNum));
                }
            } else {

                char ch = textState.getCurrentChar();

                if (ch == 'n') {//decode char

                    charNum = '\n';
                    textState.setCurrentChar('\n');
                } else if (ch == 'b') {
                    charNum = 8;
                    textState.setCurrentChar((char) 8);
                } else if (ch == 't') {
                    charNum = 9;
                    textState.setCurrentChar((char) 9);
                } else if (ch == 'r') {
                    charNum = 13;
                    textState.setCurrentChar((char) 13);
                } else if (ch=='f') {
                    charNum =12;
                    textState.setCurrentChar((char) 12);
                }

                textState.setCharText(currentFontData.getGlyphValue(charNum));

                if(state.isVisible())
                    textState.setUnicodeText(currentFontData.getUnicodeValue(textState.getCharText(), charNum));

                // When the font gives glyph text, its first char replaces the current char.
                if (!textState.getCharText().isEmpty()) {
                    textState.setCurrentChar(textState.getCharText().charAt(0));
                }

            }
            textState.setCharCode(charNum);
        }

        //use the font's own single character if it matches
        if ((currentFontData.getFontType() == 1228944677) && (RenderUtils.isTextMode(current))) {
            String tiaStr = currentFontData.getMappedChar(textState.getCharCode(), true);
            if (tiaStr != null && tiaStr.length() == 1) {
                // Example: Unicode text "A" and mapped char "a" compare equal, so both texts
                // become "a".
                if (tiaStr.equalsIgnoreCase(textState.getUnicodeText().toLowerCase()))
                    textState.setTextAndUnicode(tiaStr);
            }
        }
        return start;
    }

}
