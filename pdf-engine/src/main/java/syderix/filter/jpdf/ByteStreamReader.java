/*
 * Adapts a SeekableStream to JPedal's RandomAccessInput, passing position, seek, length, close and
 * bulk reads straight to the wrapped stream. Line reading is built from single-byte reads and
 * takes a two-character line end in one call. A read-to-end helper buffers everything from the
 * current position.
 */
package syderix.filter.jpdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ji.io.SeekableStream;

import org.jpedal.io.RandomAccessInput;

public class ByteStreamReader implements RandomAccessInput {

    private final SeekableStream source;

    public ByteStreamReader(SeekableStream source){
        this.source = source;
    }

    @Override
    public long getFilePointer() throws IOException {
        return source.getPosition();
    }

    @Override
    public void seek(long pos) throws IOException {
        source.seek(pos);
    }

    public int readByte() throws IOException {
        return source.read();
    }

    @Override
    public String readLine() throws IOException {

        StringBuilder line = new StringBuilder();
        int c;

        boolean endOfLine = false;

        c = this.readByte();
        // Null comes back only when the stream is already at its end, while an empty line gives an
        // empty string.
        if(c < 0) {
            return null;
        }

        while (!endOfLine && c >= 0) {

            // Example: for bytes "ab\r\ncd" the call returns "ab" and leaves the pointer at 'c';
            // for "ab\n\ncd" it seeks back, so the second '\n' starts an empty line.
            if(c == '\n' || c == '\r') {
                //end of line
                endOfLine = true;
                //peek at next character; a different eol character belongs to this line end
                long offset = getFilePointer();
                int next = this.readByte();
                if ((next != '\n' && next != '\r') || next == c) {
                    seek(offset);
                }
            } else {
                // Each byte becomes the char with the same code, so no charset decoding happens.
                line.append((char) c);
                c = this.readByte();
            }
        }

        return line.toString();
    }

    @Override
    public long length() throws IOException {
        return source.length();
    }


    @Override
    public void close() throws IOException {
        source.close();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return source.read(buffer, 0, buffer.length);
    }

    @Override
    public byte[] readToEnd() {
        // Reads from the current pointer, not from the start, in 10240-byte chunks until read
        // reports -1; an IOException is printed and yields null rather than partial data.
        byte[] dataBytes = null;
        try{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int r;
            byte[] buf = new byte[10240];
            while ((r=this.read(buf)) > -1 ) {
                baos.write(buf, 0, r);
            }
            dataBytes = baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return dataBytes;
    }
}
