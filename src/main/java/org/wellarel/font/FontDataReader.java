package org.wellarel.font;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Sequential big-endian reader over a byte array. Each read advances position, and only seek and
 * reset move it back.
 */
public class FontDataReader {

	private byte[] data;
    private int position = 0;
    
    public FontDataReader(byte[] data) {
        // The array is kept, not copied, so later changes to it are seen by reads.
        this.data = data;
    }
    
    public String readString(int len) {
		// Zero or negative length returns null rather than an empty string and leaves position
		// unchanged.
		if (len <= 0) {
			return null;
		}
    	byte[] bytes = new byte[len];
    	System.arraycopy(data, position, bytes, 0, len);
    	position += len;
    	try {
			// Cp1252 is single-byte, so the string has exactly len characters.
			return new String(bytes, "Cp1252");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
    }

	/**
	 * Reads a string of big-endian two-byte characters.
	 * 
	 * @param len
	 *            number of bytes to read. The actual number of characters
	 *            returned in the String will be this value divided by 2.
	 * @return the read String.
	 * @throws java.io.IOException
	 *             for problems reading the data.
	 */
	protected String readUnicodeString(final int len) throws IOException {
		final StringBuffer buf = new StringBuffer();
		// An odd length drops its last byte, e.g. len 5 reads 2 characters and advances position
		// by 4.
		final int numberOfChars = len / 2;
		for (int i = 0; i < numberOfChars; i++) {
			buf.append(readChar());
		}
		return buf.toString();
	}
	
	  /**
     * @return a single big-endian two-byte char.
     * @throws java.io.IOException
     *             for problems reading the data.
     */
    public char readChar() throws IOException {
    	// Masking with 0xff undoes sign extension of the byte, giving 0..255.
    	int ch1 = 0xff & data[position++];
    	int ch2 = 0xff & data[position++];
    	if ((ch1 | ch2) < 0)
    		throw new IOException();
    	return (char) ((ch1 << 8) + ch2);
    }
    
    /**
     * Reads a signed big-endian 32-bit integer at the current position.
     * @return  the next four bytes, interpreted as an int.
     * @throws IOException if an I/O error occurs.
     */
    public int readInt() throws IOException {
    	int ch1 = 0xff & data[position++];
    	int ch2 = 0xff & data[position++];
    	int ch3 = 0xff & data[position++];
    	int ch4 = 0xff & data[position++];
    	if ((ch1 | ch2 | ch3 | ch4) < 0)
    		throw new IOException();
    	// Example: bytes 00 01 00 02 give 65538. A first byte of 0x80 or more gives a negative
    	// result.
    	return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4;
    }
    
    /**
     * @return an unsigned 16-bit integer.
     * @throws IOException if an I/O error occurs.
     */
    public int readUnsignedShort() throws IOException {
    	int ch1 = 0xff & data[position++];
    	int ch2 = 0xff & data[position++];
    	if ((ch1 | ch2) < 0)
    		throw new IOException();
    	// Example: bytes FF FE give 65534.
    	return (ch1 << 8) + ch2;
    }
    
    /**
     * @return an unsigned 32-bit integer.
     * @throws IOException if an I/O error occurs.
     */
    public long readUnsignedInt() throws IOException {
    	int ch1 = 0xff & data[position++];
    	int ch2 = 0xff & data[position++];
    	int ch3 = 0xff & data[position++];
    	int ch4 = 0xff & data[position++];
    	if ((ch1 | ch2 | ch3 | ch4) < 0)
    		throw new IOException();
    	return (((long) ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4);
    }
    
    /**
     * @return a signed 16-bit integer
     * @throws IOException if an I/O error occurs.
     */
    public short readShort() throws IOException {
    	int ch1 = 0xff & data[position++];
    	int ch2 = 0xff & data[position++];
    	if ((ch1 | ch2) < 0)
    		throw new IOException();
    	// The cast restores the sign, e.g. bytes FF FE give -2.
    	return (short) ((ch1 << 8) + ch2);
    }
    
    public int readUnsignedByte() throws IOException {
    	int ch = 0xff & data[position++];
       	if (ch < 0)
    		throw new IOException();
       	return ch;	
    }
    
    /**
     * @param b an array of bytes to be filled. uses all of the array.
     * @throws IOException if an I/O error occurs.
     */
    public void readFully(byte b[]) throws IOException {
       	int len = b.length;
    	System.arraycopy(data, position, b, 0, len);
    	position += len;
    }
    
    /**
     * @param b destination byte array
     * @param off offset in destination
     * @param len length of bytes to read
     * @throws IOException if an I/O error occurs.
     */
    public void readFully(byte b[], int off, int len) throws IOException {
    	System.arraycopy(data, position, b, off, len);
    	position += len;
    }
    
    public void skip(int delta) {
    	// Zero or negative deltas are ignored, so skip never moves backwards.
    	if (delta > 0) {
    		position += delta;
    	}
    }
    
    public void seek(int pos) {
    	// Negative positions are ignored. There is no upper bound, so reading after a seek past
    	// the end fails.
    	if (pos >= 0) {
    		position = pos;
    	}
    }
    
    public void reset() {
    	position = 0;
    }
    
    public int getPosition() {
    	return position;
    }

    public int position() {
    	return position;
    }

	/**
	 * Reads a string of len bytes holding big-endian two-byte characters, as the name table
	 * stores them for the Unicode and Windows platforms.
	 */
	public String readUtf16String(int len) throws IOException {
		return readUnicodeString(len);
	}

	/**
	 * Nothing to release: the data is an in-memory array, and kerning sub-tables keep reading it
	 * after the font is parsed.
	 */
	public void close() {
		position = 0;
	}
}
