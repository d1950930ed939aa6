/*
 * Reads the next byte of a literal string into TextState as the current char and char code,
 * skipping line breaks, and tracks paren nesting while inside a literal. Returns the index of the
 * byte it took.
 */
package org.jpedal.parser.text;

/**
 * Handles () char to end in PDF
 */
class LiteralStringReader {

    static int readLiteralString(
            int start,
            final byte[] data,
            TextState textState, boolean isArray) {

        // skip line breaks
        do{

            // lastChar is set before the current char changes, so it holds the previous byte, or
            // 'x' after a doubled backslash.
            textState.updateLastChar();
            int p = data[start];
            // Bytes are signed; adding 256 maps negative values into 128 to 255.
            if(p<0)
                p=256+p;

            textState.setCurrentChar((char) p);

            // handle splitting \ \n or \ /r
            if((textState.getCurrentChar()=='\\') && (data[start+1] == '\r'||data[start+1] == '\n')){
                start++;
                p = data[start];
                if(p<0)
                    p=256+p;

                textState.setCurrentChar((char) p);
            }

            // convert to int
            textState.setCharCode(p);// next char code

            // Newlines are skipped outside arrays, or inside arrays when the next char is '<';
            // carriage returns are always skipped.
            if((textState.getCurrentChar()=='\n')&&(!isArray || (textState.getNextChar()=='<')))
                start++;
            else if(textState.getCurrentChar()=='\r')
                start++;
            else
                break;

        }while(true);

        if(textState.isInLiteral()) {
            char currentChar = textState.getCurrentChar();
            // A paren after a backslash leaves the nesting unchanged, and '>' followed by '<' ends
            // literal mode.
            if ((currentChar == '(' || currentChar == ')') && (textState.getLastChar() != '\\'))
                textState.trackParen(currentChar);
            else if ((currentChar == '>') && (textState.getNextChar() == '<'))
                textState.setInLiteral(false);
        }

        return start;
    }
}
