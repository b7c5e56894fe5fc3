/*
 * Holds a whole TIFF file in memory and reads unsigned values at a movable position. Multi-byte
 * values are assembled in the byte order the constructor takes from the first two bytes. Callers
 * seek to an offset, then read.
 */
package org.wellarel.html.doc.view.tiff;

import java.io.EOFException;
import java.io.IOException;

/**
 * Random access reader over the bytes of a TIFF file. The byte order comes from the header
 * ("II" little endian, "MM" big endian).
 */
public class TiffInputStream {
    private final byte[] data;
    private int pos;
    private boolean bigEndian;

    public TiffInputStream(byte[] data) throws IOException {
        this.data = data;
        if (data.length < 8) {
            throw new IOException("not a TIFF file");
        }
        if (data[0] == 'I' && data[1] == 'I') {
            bigEndian = false;
        } else if (data[0] == 'M' && data[1] == 'M') {
            bigEndian = true;
        } else {
            throw new IOException("not a TIFF file");
        }
    }

    public long length() {
        return data.length;
    }

    public long getFilePointer() {
        return pos;
    }

    /**
     * The position may equal the length, which leaves the next read at the end of the data.
     */
    public void seek(long position) throws IOException {
        if (position < 0 || position > data.length) {
            throw new EOFException("seek " + position + " outside the file");
        }
        pos = (int) position;
    }

    public int read() {
        // Returns -1 at the end instead of throwing; the readUnsigned methods turn that into an
        // EOFException.
        return pos < data.length ? (data[pos++] & 0xff) : -1;
    }

    public int readUnsignedByte() throws IOException {
        int b = read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    public void readFully(byte[] buf) throws IOException {
        if (pos + buf.length > data.length) {
            throw new EOFException();
        }
        System.arraycopy(data, pos, buf, 0, buf.length);
        pos += buf.length;
    }

    public int readUnsignedShort() throws IOException {
        int a = readUnsignedByte();
        int b = readUnsignedByte();
        // The bytes 0x12 then 0x34 give 0x1234 in big-endian order and 0x3412 in little-endian
        // order.
        return bigEndian ? (a << 8) | b : (b << 8) | a;
    }

    public long readUnsignedInt() throws IOException {
        long a = readUnsignedShort();
        long b = readUnsignedShort();
        // The halves are held in longs, so a value of 0x80000000 or more stays positive.
        return bigEndian ? (a << 16) | b : (b << 16) | a;
    }

    public boolean isBigEndian() {
        return bigEndian;
    }
}
