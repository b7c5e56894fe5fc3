package org.wellarel.melvatro.npdf.parser.stream;

/**
 * The whole input file as PdfDocument sees it. Besides the parser's {@code position} it keeps a
 * cursor of its own ({@code pos}, with {@code mark}/{@code reset}) for the document-level scans
 * for the header and the startxref offset.
 */
public class InputBuffer extends ByteStream {

    public int size;
    public int pos;
    private int markPos;

    public InputBuffer(byte[] data) {
        super(data);
        this.size = data.length;
        this.pos = 0;
        this.markPos = 0;
    }

    /** The byte at pos, moving on; -1 at the end. */
    public int read() {
        return pos < end ? data[pos++] & 0xff : -1;
    }

    public void skip(int n) {
        pos = Math.max(0, Math.min(end, pos + n));
    }

    public void mark() {
        markPos = pos;
    }

    /** Back to the mark (the start until mark() is called). */
    public void reset() {
        pos = markPos;
    }
}
