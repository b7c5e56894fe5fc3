/*
 * A PDF string kept as its decrypted bytes. Raw bytes are stored as given. Text is stored as
 * Latin-1 when every char fits in a byte, and otherwise as UTF-16BE after the FE FF byte order
 * mark. getText reverses this by checking for that mark, toPdf always writes the hex form, and
 * equality and hashing compare the bytes' contents.
 */
package org.wellarel.melvatro.npdf.parser.obj;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.wellarel.melvatro.npdf.parser.Encryption;

/**
 * A string: its bytes as in the file (decrypted). Text with a UTF-16 byte order mark is read as
 * UTF-16BE, other text as Latin-1; text that Latin-1 cannot hold is stored as UTF-16BE.
 */
public class PdfString extends ReferencedObject {

    private byte[] bytes;

    public PdfString(byte[] bytes) {
        super(null);
        this.bytes = bytes;
    }

    public PdfString(String text) {
        super(null);
        boolean latin = true;
        for (int i = 0; i < text.length(); i++) {
            // A single char above 0xff switches the whole text to UTF-16BE: "Ab" gives 2 bytes,
            // while "A€" gives FE FF 00 41 20 AC.
            if (text.charAt(i) > 0xff) {
                latin = false;
                break;
            }
        }
        try {
            if (latin) {
                bytes = text.getBytes("ISO-8859-1");
            } else {
                byte[] utf = text.getBytes("UTF-16BE");
                bytes = new byte[utf.length + 2];
                bytes[0] = (byte) 0xfe;
                bytes[1] = (byte) 0xff;
                System.arraycopy(utf, 0, bytes, 2, utf.length);
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support ISO-8859-1 and UTF-16BE, so this fallback is not
            // expected to run.
            bytes = PdfObject.ascii(text);
        }
    }

    public int getType() {
        return STRING;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getText() {
        try {
            // The bytes are signed, so they are masked before being compared with 0xfe and 0xff.
            if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff) {
                return new String(bytes, 2, bytes.length - 2, "UTF-16BE");
            }
            return new String(bytes, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }

    /** Written as a hex string, encrypted first when a cipher is given. */
    public void toPdf(OutputStream out, Encryption.Cipher cipher) throws IOException {
        byte[] b = cipher != null ? cipher.encrypt(bytes) : bytes;
        StringBuffer sb = new StringBuffer(b.length * 2 + 2);
        sb.append('<');
        for (int i = 0; i < b.length; i++) {
            // Each byte becomes two lowercase hex digits, high nibble first, so 0xA5 gives "a5".
            // An empty string is written as <>.
            sb.append(Character.forDigit((b[i] >> 4) & 15, 16)).append(Character.forDigit(b[i] & 15, 16));
        }
        sb.append('>');
        out.write(ascii(sb.toString()));
    }

    public boolean equals(Object o) {
        return o instanceof PdfString && Arrays.equals(((PdfString) o).bytes, bytes);
    }

    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    public String toString() {
        return getText();
    }
}
