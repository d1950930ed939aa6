/*
 * Holds the state shared by the text readers, per character and per run: the current code and
 * char, glyph and Unicode text, widths and x position, escape and byte-count settings, and paren
 * depth in literals. Decoders write the code and char, and later steps read them. reset restores
 * the starting values, but inLiteral, pending, kerning, fontSize, position and byteCount are left
 * as they are.
 */
package org.jpedal.parser.text;

import org.jpedal.fonts.PdfFont;

/**
 * Holds the state used while parsing text
 */
public class TextState {

    private int charCode;

    public int getCharCode() {
        return charCode;
    }

    public void setCharCode(int charCode) {
        this.charCode = charCode;
    }


    /**
     * Both fields take one value; the char keeps only its low 16 bits.
     */
    public void setCharCodeAndChar(int charNum) {
        this.charCode = charNum;
        this.currentChar = (char) charNum;
    }

    private float totalWidth;
    private float cumulativeWidth;
    private float xPosition;
    private boolean initial=true;
    private char currentChar;
    private String unicodeText;
    private String charText;
    private boolean kerning=true;
    private int glyphCount;
    private float fontSize;

    public float getXPosition() {
        return xPosition;
    }

    public void setXPosition(float xPosition) {
        this.xPosition = xPosition;
    }

    public float getCumulativeWidth() {
        return cumulativeWidth;
    }

    public float getTotalWidth() {
        return totalWidth;
    }

    public void setTotalWidth(float totalWidth) {
        this.totalWidth = totalWidth;
    }

    public String getCharText() {
        return charText;
    }

    public void setCharText(String charText) {
        this.charText = charText;
    }

    public String getUnicodeText() {
        return unicodeText;
    }

    public void setUnicodeText(String unicodeText) {
        this.unicodeText = unicodeText;
    }

    void reset() {
        this.initial=true;
        glyphCount = 0;
        currentChar=' ';
        charText="";
        unicodeText="";
        totalWidth=0;
        xPosition=0;
        cumulativeWidth=0;
        charCode=0;
        spaceWidth=0;
        escapeCode=-1;
        lastChar=' ';
        nextChar=' ';
        parenDepth=0;
    }

    void setTextAndUnicode(String tiaStr) {
        this.charText=tiaStr;
        this.unicodeText=tiaStr;
    }

    // --- Literal String Parsing State ---
    private boolean inLiteral;
    
    boolean isInLiteral() {
        return inLiteral;
    }
    
    void setInLiteral(boolean inLiteral) {
        this.inLiteral = inLiteral;
    }

    private boolean pending;
    
    boolean isPending() {
        return pending;
    }
    
    void setPending(boolean pending) {
        this.pending = pending;
    }

    
    void setKerning(boolean kerning) {
        this.kerning = kerning;
    }
    boolean isKerning() {
        return kerning;
    }

    /**
     * totalWidth adds the new x position rather than w. Example: widths 2 then 3 give xPosition 2
     * then 5, and totalWidth 2 then 7.
     */
    void advanceChar(float w, char currentChar) {
        cumulativeWidth+=w;
        
        xPosition +=w; 
        totalWidth +=xPosition;
        this.currentChar=currentChar;
    }

    /**
     * Only xPosition moves back; cumulative and total widths keep the earlier step.
     */
    void moveBack(float w) {
        xPosition -= w;
    }

    /**
     * Counts a glyph and adds its width without moving xPosition.
     */
    void addGlyph(float w) {
        glyphCount++;
        cumulativeWidth+=w;
    }

    char getCurrentChar() {
        return currentChar;
    }

    void setCurrentChar(char currentChar) {
        this.currentChar = currentChar;
    }

    
    public float getFontSize() {
        return fontSize;
    }

    
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    private float spaceWidth;

    void setSpaceWidth(float spaceWidth) {
        this.spaceWidth = spaceWidth;
    }
    float getSpaceWidth() {
        return spaceWidth;
    }
    
    /**
     * -1 means no escape has been recorded.
     */
    private int escapeCode =-1;
    
    public int getEscapeCode() {
        return escapeCode;
    }
    
    public void setEscapeCode(int escapeCode) {
        this.escapeCode = escapeCode;
    }

    /**
     * Two hex digits for simple fonts, four for CID fonts that are not single-byte;
     * HexStringReader reads this count.
     */
    void setByteCountForFont(PdfFont currentFontData) {
        setByteCount(2);
        if(currentFontData.isCIDFont() && !currentFontData.isSingleByte()) {
            setByteCount(2*2);
        }
    }

    /**
     * HexStringReader uses this as the number of hex digits in a code and resets it to 2 at an
     * early '>'.
     */
    private int byteCount =2;
    public int getByteCount() {
        return byteCount;
    }

    public void setByteCount(int byteCount) {
        this.byteCount = byteCount;
    }

    private int position;
    int getPosition() {
        return position;
    }
    void setPosition(int position) {
        this.position=position;
    }

    private char lastChar;
    void setLastChar(char lastChar) {
        this.lastChar=lastChar;
    }
    char getLastChar() {
        return lastChar;
    }
    private char nextChar;
    char getNextChar() {
        return nextChar;
    }

    void setNextChar(char nextChar) {
        this.nextChar=nextChar;
    }


    // --- Bracket Tracking State ---
    private int parenDepth;

    /**
     * '(' raises the depth and ')' lowers it; a ')' at depth 0 or below ends literal mode.
     */
    void trackParen(char currentChar) {

        if ((currentChar=='(')) {
            parenDepth++;
        } else if (currentChar=='(' || currentChar==')') {
            if (parenDepth<=0) {
                inLiteral=false;
            } else
                parenDepth--;
        }
    }
    /**
     * A doubled backslash sets lastChar to 'x', so the paren after it is not treated as escaped.
     */
    void updateLastChar() {
        //track last value to make sure 2 \\ not seen as escape \)
        if((lastChar=='\\')&&(currentChar=='\\')) {
            lastChar='x';
        }
        else {
            lastChar = currentChar;
        }
    }
    int getGlyphCount() {
        return glyphCount;
    }
    boolean isInitial() {
        return initial;
    }
    void setInitial(boolean initial) {
        this.initial = initial;
    }
}
