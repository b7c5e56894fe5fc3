package org.wellarel.melvatro.npdf.parser.stream;

import org.wellarel.melvatro.npdf.parser.Encryption;
import org.wellarel.melvatro.npdf.parser.obj.PdfDictionary;

/**
 * Bytes of a PDF file, or the decoded data of one of its streams, read by the object parser.
 * Positions are absolute indices into the underlying array; {@code dataOffset} is where the
 * data starts and {@code end} where it stops. A decoded stream also carries its dictionary.
 */
public class ByteStream {

    protected byte[] data;
    public int dataOffset;
    public int end;
    public int position;
    public PdfDictionary dictionary;

    public ByteStream(byte[] data) {
        this(data, 0, data.length);
    }

    public ByteStream(byte[] data, int start, int length) {
        this.data = data;
        this.dataOffset = start;
        this.end = Math.min(data.length, start + length);
        this.position = start;
    }

    public byte[] getData() {
        return data;
    }

    /** A copy of the bytes from dataOffset to end. */
    public byte[] getBytes() {
        byte[] copy = new byte[end - dataOffset];
        System.arraycopy(data, dataOffset, copy, 0, copy.length);
        return copy;
    }

    public int length() {
        return end - dataOffset;
    }

    /** The next byte (0..255), or -1 at the end of the data. */
    public int readByte() {
        return position < end ? data[position++] & 0xff : -1;
    }

    /** The byte at the position without moving on, or -1 at the end. */
    public int peekByte() {
        return position < end ? data[position] & 0xff : -1;
    }

    public int byteAt(int index) {
        return index >= dataOffset && index < end ? data[index] & 0xff : -1;
    }

    /**
     * A stream over the same bytes from offset to offset + length (to the end when length is
     * negative). With a cipher the part is decrypted into a new array.
     */
    public ByteStream subStream(int offset, int length, Encryption.Cipher cipher) {
        int stop = length < 0 ? end : Math.min(end, offset + length);
        if (cipher == null) {
            return new ByteStream(data, offset, stop - offset);
        }
        byte[] part = new byte[stop - offset];
        System.arraycopy(data, offset, part, 0, part.length);
        return new ByteStream(cipher.decrypt(part));
    }
}
