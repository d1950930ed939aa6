/*
 * Reads character codes written as hex digits between < and >. emitChar sets the TextState code,
 * current char, glyph text and, when visible, Unicode text, and the readers return the index of
 * the code's last byte. readHexChar uses the byte count held in TextState, widening the window for
 * white space and shrinking it to two digits at an early >. readHexGlyph reads two digits first,
 * then switches to four when the font's code range or embedded glyphs accept the wider code.
 * parseHexDigits reads digits from right to left and skips any non-hex byte.
 */
package org.jpedal.parser.text;

import org.jpedal.fonts.PdfFont;
import org.jpedal.fonts.StandardFonts;
import org.jpedal.fonts.glyph.GlyphContext;
import org.jpedal.parser.RenderState;

/**
 * Handles <> chars in PDF
 */
class HexStringReader {

    /**
     * start is on the first digit and the window covers byteCount bytes, so the default of 2 reads
     * two digits and returns start+1.
     */
    static int readHexChar(byte[] data,
                           int start,
                           TextState textState, PdfFont currentFontData, RenderState state) {

        int j;

        //get rest of byte
        int hexCount = 0,
                charCount = textState.getByteCount();

        for (j = 1; j < charCount; j++) {
            // An early > ends the code: j = 4 stops the loop whatever the count, and the byte
            // count is reset to 2 for later codes.
            if (data[start+j] == '>') {
                j = 4;
                charCount = 2;
                textState.setByteCount(2);
            } else if ((data[start+j] == 10) || (data[start+j] == 13) || (data[start+j] == 32) || (data[start+j] == 9)) {
                // white space widens the code's window; parseHexDigits skips it
                hexCount++;
                // Example: the bytes '4', space, '1' with count 2 give hexCount 2 and charCount 3;
                // digits 4 and 1 are read and the return value is the '1'.
                charCount++;
            } else {
                hexCount++;
            }
        }

        int charNum = parseHexDigits(hexCount, data, start);

        return emitChar(textState, charNum, start, charCount, currentFontData, state);
    }

    static int readHexGlyph(byte[] data, int start, final TextState textState, final PdfFont currentFontData, final RenderState state) {

        int charCount=2;
        // The two-digit code is emitted first so that charCode is set for the F0 test; an accepted
        // four-digit code is emitted again and overwrites it.
        int charNum = parseHexDigits(charCount-1, data, start);

        emitChar(textState, charNum, start, charCount, currentFontData, state);

        if(StandardFonts.glyphNames==null)
            StandardFonts.loadGlyphNames();

        boolean isFO=false;

        boolean usesFourDigits =false;

        //check for F0 and implied
        if(textState.getCharCode()>0 && currentFontData.cmapName!=null &&
                currentFontData.getFontType() == -1684566726 &&
                currentFontData.getGlyphData().getCharStrings().containsKey(String.valueOf(textState.getCharCode())))
            isFO=true;

        // OneByteIdentityH cmaps, a > at start and F0 fonts keep the two-digit result.
        if ((currentFontData.cmapName != null &&
                currentFontData.cmapName.equals("OneByteIdentityH")) ||
                data[start]=='>' || isFO){
            //2 chars used;
        }else{
            char char1=(char) parseHexDigits(3, data, start);


            // The range check gets the two-digit code as the first byte and the low byte of the
            // four-digit code as the second.
            if(currentFontData.checkCodeRange(charNum,char1&255,false)==1){
                usesFourDigits =true;
                charCount=4;
                charNum=char1;
            }else if(currentFontData.glyphs.getEmbeddedGlyph(
                    new GlyphContext(false),
                    null, (float[][]) null, char1, "",
                    -1.0F,null)!=null){
                charCount=4;
                charNum=char1;
                usesFourDigits =true;
            }
        }

        if (usesFourDigits) {

            return emitChar(textState, charNum, start, charCount, currentFontData, state);
        } else {
            // Two-digit codes end one byte after start; four-digit codes end at start+3 via
            // emitChar.
            return start+1;
        }
    }

    /**
     * For CID fonts with a Unicode map but no entry for the code, the first char of the glyph text
     * replaces both the current char and the char code.
     */
    private static int emitChar(final TextState textState, int charNum, int start, int charCount, final PdfFont currentFontData, final RenderState state) {
        textState.setCharCode(charNum);
        start = start + charCount-1;
        textState.setCurrentChar((char) charNum); //char we work with

        textState.setCharText(currentFontData.getGlyphValue(charNum));

        if (currentFontData.isCIDFont()) {
            if (currentFontData.getUnicodeMap() != null) {
                if (currentFontData.getUnicodeEntry(charNum) == null) {
                    textState.setCurrentChar(textState.getCharText().charAt(0));
                    textState.setCharCode(textState.getCurrentChar());
                }
            }
        }
        if(state.isVisible()) {
            textState.setUnicodeText(currentFontData.getUnicodeValue(textState.getCharText(), textState.getCharCode()));
        }
        return start;
    }

    /**
     * Reads hexCount+1 bytes, from data[start+hexCount] back to data[start]; each hex digit is
     * added at NumberParser.shifts[mult], so the rightmost digit is lowest. A-F and a-f give 10 to
     * 15.
     */
    private static int parseHexDigits(int hexCount, byte[] data, int start) {
        int charNum=0;
        int base,mult=0;
        //read digits from last to first
        for (int jj = 0; jj < hexCount + 1; jj++) {

            base = data[start+hexCount - jj];
            if(base >= 65 && base <= 70)
                base -= 55;
            else if(base >= 97 && base <= 102)
                base -= 87;
            else if(base >= 48 && base <= 57)
                base -= 48;
            else// skip value if not in range 0-9 a-f
                continue;

            charNum += base << NumberParser.shifts[mult];
            mult++;
        }
        return charNum;
    }
}
