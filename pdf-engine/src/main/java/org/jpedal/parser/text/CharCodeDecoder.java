/*
 * Decodes one character code from a text string's bytes, starting at start. The result is written
 * into the shared TextState as the char code, current char, space width, glyph text and, when the
 * state is visible, Unicode text. The return value is the index of the last byte consumed. A
 * leading backslash is resolved as an octal, backslash-u hex or single-letter escape through
 * NumberParser and unescapeChar. Unless the cmap is OneByteIdentityH, one more byte (possibly
 * escaped) may be read and joined to the first to make a 16-bit code; when the font's code range,
 * glyph names or CID status reject that pair, start rewinds to the single byte. The first byte's
 * code is read from TextState, so it must be set there before the call.
 */
package org.jpedal.parser.text;

import org.jpedal.fonts.PdfFont;
import org.jpedal.fonts.StandardFonts;
import org.jpedal.parser.RenderState;

/**
 * Decodes the next character of a string, allowing for escapes and two-byte codes.
 */
public class CharCodeDecoder {

    /**
     * The caller steps one past the returned index for the next code. Example: for the bytes
     * backslash, 1, 0, 1 with start on the backslash, start moves to the first '1' and three octal
     * digits give 65. Start then ends on the final '1', and the char code and current char both
     * become 65 ('A').
     */
    static int decodeChar(
            int start,
            final byte[] data,
            final int dataLength,
            final TextState textState,
            final PdfFont currentFontData,
            final RenderState state) {

        int glyphNum=0;

        float spaceWidth=0;

        // The glyph name table is loaded lazily on first use; both the single-char lookup and the
        // pair lookup below index into it.
        if(StandardFonts.glyphNames == null)  StandardFonts.loadGlyphNames();

        int charCode=textState.getCharCode();

        String pairName=null;

        //if we have escape char, we now decode
        int charNum;

        if(charCode == '\\'){

            start++;

            int escapedChar = data[start]&0xff;

            // An octal escape uses up to three digits, and only when more than two bytes remain
            // before dataLength. start ends on the last digit.
            if((dataLength>start+2)&&(Character.isDigit((char) data[start]))){

                int charEnd=1;
                if(Character.isDigit((char) data[start+1])){
                    charEnd=2;
                    if(Character.isDigit((char) data[start+2])){
                        charEnd=3;
                    }
                }

                charNum= NumberParser.parseNumber(start,charEnd,8,data);
                start=start+charEnd-1;
                // Three octal digits can reach 511, so values above 255 wrap by subtracting 256;
                // octal 400 (256) becomes 0.
                if(charNum>255)
                    charNum=charNum-256;
            }else if(escapedChar=='u'){
                // Backslash-u takes four hex digits, and start is left on the last of them.
                charNum = NumberParser.parseNumber(start+1,4,16,data);
                start=start+4;
            }else{
                // Any escaped byte that is not a digit or 'u' goes through unescapeChar, so an
                // escaped paren or backslash stands for itself.
                charNum=unescapeChar(escapedChar);
            }

            textState.setCharCodeAndChar(charNum);
        }else{
            // Without an escape, the char already held in TextState is the first byte.
            charNum=textState.getCurrentChar();
        }

        // Single-byte glyph name; null here favours the two-byte path below and is also tested in
        // the rejection branches.
        String tiaStr= StandardFonts.glyphNames[textState.getCurrentChar()];

        //for tj get correct char using encoding
        boolean isCID=currentFontData.isDoubleByte;

        //check for F0 and implied
        boolean isFO=textState.getCharCode()>0 && currentFontData.cmapName!=null &&
                currentFontData.getFontType() == -1684566726 &&
                currentFontData.getGlyphData().getCharStrings().containsKey(String.valueOf(textState.getCharCode()));

        /*
         * roll on character by character and do any remapping
         */
        if (currentFontData.cmapName == null || !currentFontData.cmapName.equals("OneByteIdentityH")) {

            // A two-byte code is tried when the font is not F0 and is embedded, has no single-byte
            // name, has a non-zero encoding, or has a code above 128 other than 233 (the last two
            // tests are joined by && before the ||).
            if (!isFO && (currentFontData.isFontEmbedded || tiaStr == null ||
                    currentFontData.getFontEncoding() != 0 || textState.getCharCode() > 128 && textState.getCharCode() != 233)) {

                //try reading a second byte to make a two-byte code
                int lastPos = start;
                // lastPos lets each rejecting branch below rewind so that only the first byte is
                // used.
                start++;
                int secondByte = data[start] & 0xff;
                boolean isEscaped = false;

                if (data[start] == '\\') {
                    start++;
                    isEscaped = true;

                    // When the first code is 0, carriage returns and backslashes right after a
                    // carriage return are skipped before the second byte is read.
                    if (textState.getCharCode() == 0) {
                        while (data[start] == '\r' || data[start] == '\\' && data[start - 1] == '\r') {
                            start++;
                        }
                    }

                    int escapedChar = data[start] & 0xff;
                    if ((dataLength > start + 2) && (Character.isDigit((char) data[start]))) {
                        int charEnd = 1;
                        if (Character.isDigit((char) data[start + 1])) {
                            charEnd = 2;
                            if (Character.isDigit((char) data[start + 2])) {
                                charEnd = 3;
                            }
                        }
                        secondByte = NumberParser.parseNumber(start, charEnd, 8, data);
                        start = start + charEnd - 1;
                        if (secondByte > 255)
                            secondByte = secondByte - 256;
                    } else if (escapedChar == 'u') {
                        secondByte = NumberParser.parseNumber(start + 1, 4, 16, data);
                        start = start + 4;
                    } else {
                        secondByte = unescapeChar(escapedChar);
                    }
                }

                // Example: current char 0x01 and second byte 0x41 give pairChar 0x0141 (321).
                char pairChar = (char) ((textState.getCurrentChar() << 8) + secondByte);
                pairName = StandardFonts.glyphNames[pairChar];
                int inRange = currentFontData.checkCodeRange(charNum, secondByte, isEscaped);

                // CID fonts keep the pair when it is in range, below 256, or has a glyph name.
                if (isCID && (inRange == 1 || pairChar < 256 || pairName != null)) {
                    textState.setCharCode(pairChar);
                    textState.setCurrentChar(pairChar);
                } else if (!isCID && inRange == 1 && (pairName != null || pairChar < 256 || !isEscaped && secondByte != ')')) {
                    textState.setCharCode(pairChar);
                    textState.setCurrentChar(pairChar);
                } else if (inRange == 0 && !isCID && charNum > 128 && pairName != null && tiaStr == null) {
                    textState.setCharCode(pairChar);
                    textState.setCurrentChar(pairChar);
                } else if (inRange == 0 && !isCID && charNum > 128 && pairName == null && tiaStr != null) {
                    //single byte after all
                    start = lastPos;
                    pairName = tiaStr;
                } else {
                    start = lastPos;
                }

                // A width of -1 means the code has none, so the font's default from getWidth(-1)
                // is used instead.
                if (!isCID) {
                    spaceWidth = currentFontData.getWidth(textState.getCharCode());
                    if (spaceWidth == -1)
                        spaceWidth = currentFontData.getWidth(-1);
                }
            } else {

                spaceWidth = -1;

                // For these two font types a missing width falls back to half the default width;
                // for other types the width stays -1.
                if (!isCID && (currentFontData.getFontType() == -1684566726 || currentFontData.getFontType() == -1684566724)) {
                    spaceWidth = currentFontData.getWidth(textState.getCharCode());
                    if ((spaceWidth == -1))
                        spaceWidth = currentFontData.getWidth(-1) / 2;     // else use SpaceWidth
                }
            }
        }

        // Under OneByteIdentityH neither branch runs, so the stored space width is 0.
        textState.setSpaceWidth(spaceWidth);

        // A name from the pair or single-byte lookup wins; otherwise the current char itself
        // becomes the glyph text.
        if(pairName != null) {
            textState.setCharText(pairName);
        }else {
            textState.setCharText(String.valueOf(textState.getCurrentChar()));
        }

        if (state.isVisible()) {
            textState.setUnicodeText(currentFontData.getUnicodeValue(textState.getCharText(),
                    textState.getCurrentChar()));
        }

        if(textState.getCurrentChar() =='\\'){//add escape back in
            textState.setEscapeCode('\\');

            textState.setCurrentChar('x'); //just needs to be non-zero number
        }

        return start;
    }

    /**
     * Maps the letter after a backslash to its control code: n to 10, b to 8, t to 9, r to 13 and
     * f to 12. Any other value is returned unchanged.
     */
    static int unescapeChar(int charNum) {
        if(charNum ==110)
            charNum =10;
        else if(charNum ==98)
            charNum =8;
        else if(charNum ==116)
            charNum =9;
        else if(charNum ==114)
            charNum =13;
        else if(charNum ==102)
            charNum =12;
        return charNum;
    }

}
