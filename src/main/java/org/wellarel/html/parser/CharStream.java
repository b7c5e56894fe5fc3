package org.wellarel.html.parser;

import java.io.IOException;
import java.io.Reader;

/**
 * The characters the lexer reads, with the line and column of each. Everything read stays in
 * the buffer, so the lexer can back up any number of characters and take the image of the
 * current token. The end of the input is signalled by an IOException from beginToken and
 * readChar.
 */
public class CharStream {

    private final Reader reader;
    private char[] buffer = new char[4096];
    private int[] lines = new int[4096];
    private int[] columns = new int[4096];
    /** number of characters in the buffer */
    private int filled = 0;
    /** index of the character read last, -1 before the first */
    private int pos = -1;
    /** index of the first character of the current token */
    private int tokenBegin = 0;
    private boolean eof = false;

    private int line;
    private int column;
    private boolean prevCharIsCR = false;
    private boolean prevCharIsLF = false;
    private int tabSize = 8;

    public CharStream(Reader reader, int startLine, int startColumn) {
        this.reader = reader;
        this.line = startLine;
        this.column = startColumn - 1;
    }

    public CharStream(Reader reader) {
        this(reader, 1, 1);
    }

    /** starts a new token with the next character and returns it */
    public char beginToken() throws IOException {
        char c = readChar();
        tokenBegin = pos;
        return c;
    }

    /** the next character */
    public char readChar() throws IOException {
        if (pos + 1 >= filled) {
            fill();
        }
        return buffer[++pos];
    }

    /** steps back over the last amount characters read */
    public void backup(int amount) {
        pos -= amount;
        if (pos < -1) {
            pos = -1;
        }
    }

    /** the text of the current token: from its first character to the one read last */
    public String getImage() {
        if (pos < tokenBegin) {
            return "";
        }
        return new String(buffer, tokenBegin, pos - tokenBegin + 1);
    }

    /** the last len characters read */
    public char[] getSuffix(int len) {
        if (len > pos + 1) {
            len = pos + 1;
        }
        char[] ret = new char[len];
        System.arraycopy(buffer, pos + 1 - len, ret, 0, len);
        return ret;
    }

    public int getBeginLine() {
        return lines[tokenBegin];
    }

    public int getBeginColumn() {
        return columns[tokenBegin];
    }

    public int getEndLine() {
        return pos < 0 ? line : lines[pos];
    }

    public int getEndColumn() {
        return pos < 0 ? column : columns[pos];
    }

    public void setTabSize(int tabSize) {
        this.tabSize = tabSize;
    }

    /** reads more characters; an IOException when there are none */
    private void fill() throws IOException {
        if (eof) {
            throw new IOException("end of input");
        }
        if (filled + 1024 > buffer.length) {
            int size = buffer.length * 2;
            char[] nb = new char[size];
            int[] nl = new int[size];
            int[] nc = new int[size];
            System.arraycopy(buffer, 0, nb, 0, filled);
            System.arraycopy(lines, 0, nl, 0, filled);
            System.arraycopy(columns, 0, nc, 0, filled);
            buffer = nb;
            lines = nl;
            columns = nc;
        }
        int n = reader.read(buffer, filled, buffer.length - filled);
        if (n <= 0) {
            eof = true;
            throw new IOException("end of input");
        }
        for (int i = filled; i < filled + n; i++) {
            updateLineColumn(buffer[i]);
            lines[i] = line;
            columns[i] = column;
        }
        filled += n;
    }

    private void updateLineColumn(char c) {
        column++;
        if (prevCharIsLF) {
            prevCharIsLF = false;
            line += (column = 1);
        } else if (prevCharIsCR) {
            prevCharIsCR = false;
            if (c == '\n') {
                prevCharIsLF = true;
            } else {
                line += (column = 1);
            }
        }
        switch (c) {
            case '\r':
                prevCharIsCR = true;
                break;
            case '\n':
                prevCharIsLF = true;
                break;
            case '\t':
                column--;
                column += (tabSize - (column % tabSize));
                break;
            default:
                break;
        }
    }
}
