package org.wellarel.melvatro.pdf.parser;

import java.io.IOException;
import java.io.Reader;

/**
 * The character source of PdfTokenManager: reads a Reader (bytes are read as ISO-8859-1, one
 * char a byte) into a growing buffer, remembers where the current token began, and can step
 * back over characters already read.
 */
public class PdfCharStream {

    private Reader in;
    private char[] buffer = new char[8192];
    /** Characters read from the input so far. */
    private int count;
    /** Index of the next character to hand out. */
    private int pos;
    private int tokenBegin;
    private int line = 1;
    private int column;

    public PdfCharStream(Reader in) {
        this.in = in;
    }

    public char readChar() throws IOException {
        if (pos == count) {
            if (count == buffer.length) {
                char[] bigger = new char[buffer.length * 2];
                System.arraycopy(buffer, 0, bigger, 0, count);
                buffer = bigger;
            }
            int n = in.read(buffer, count, buffer.length - count);
            if (n <= 0) {
                throw new IOException("end of input");
            }
            count += n;
        }
        char c = buffer[pos++];
        if (c == '\n') {
            line++;
            column = 0;
        } else {
            column++;
        }
        return c;
    }

    public char beginToken() throws IOException {
        tokenBegin = pos;
        return readChar();
    }

    /** Gives the last amount characters back to the stream. */
    public void backup(int amount) {
        pos -= amount;
        for (int i = pos; i < pos + amount; i++) {
            if (buffer[i] == '\n') {
                line--;
            }
        }
        column -= amount;
        if (column < 0) {
            int start = pos;
            while (start > 0 && buffer[start - 1] != '\n') {
                start--;
            }
            column = pos - start;
        }
    }

    /** The text of the current token, from its first character to the last one read. */
    public String getImage() {
        return new String(buffer, tokenBegin, pos - tokenBegin);
    }

    /** The last len characters read. */
    public char[] getSuffix(int len) {
        char[] suffix = new char[len];
        System.arraycopy(buffer, pos - len, suffix, 0, len);
        return suffix;
    }

    public int getEndLine() {
        return line;
    }

    public int getEndColumn() {
        return column;
    }

    /** Index of the next character in the input. */
    public int getPosition() {
        return pos;
    }
}
