/*
 * A PDF stream that pairs its dictionary with the bytes as stored and an optional decoded
 * ByteStream, to which the constructor attaches the dictionary. getDecoded returns the
 * ByteStream's copy when there is one and raw otherwise. When written, the stored bytes are
 * encrypted if a cipher is given, Length is set to the number of bytes actually written, and then
 * the dictionary, the stream keyword and the bytes follow.
 */
package org.wellarel.melvatro.npdf.parser.obj;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import org.wellarel.melvatro.npdf.parser.Encryption;
import org.wellarel.melvatro.npdf.parser.PdfParseException;
import org.wellarel.melvatro.npdf.parser.XrefTable;
import org.wellarel.melvatro.npdf.parser.stream.ByteStream;

/**
 * A stream: its dictionary, its bytes as in the file ({@code raw}, decrypted, still filtered) and
 * {@code stream}, the decoded data to read (with the dictionary attached).
 */
public class PdfStreamObject extends ReferencedObject {

    public PdfDictionary dictionary;
    public byte[] raw;
    public ByteStream stream;

    public PdfStreamObject(PdfDictionary dictionary, byte[] raw, ByteStream stream, XrefTable owner) {
        super(owner);
        this.dictionary = dictionary;
        this.raw = raw;
        this.stream = stream;
        if (stream != null) {
            stream.dictionary = dictionary;
        }
    }

    public int getType() {
        return STREAM;
    }

    public ReferencedObject get(String key) {
        return dictionary.get(key);
    }

    /** The decoded data. */
    public byte[] getDecoded() {
        return stream != null ? stream.getBytes() : raw;
    }

    protected void walkChildren(HashMap reached, boolean mark) throws PdfParseException {
        // Only the dictionary can hold references to other objects, so it is the only part walked.
        dictionary.walk(reached, mark);
    }

    public void toPdf(OutputStream out, Encryption.Cipher cipher) throws IOException {
        writeStream(out, cipher, raw);
    }

    protected void writeStream(OutputStream out, Encryption.Cipher cipher, byte[] bytes) throws IOException {
        if (cipher != null) {
            // Encrypting before Length is set makes Length count the written bytes. For example,
            // 10 bytes that the cipher turns into 32 give a Length of 32.
            bytes = cipher.encrypt(bytes);
        }
        // This changes the dictionary in place and replaces any Length read from the file,
        // including an indirect one.
        dictionary.set("Length", new PdfInteger(bytes.length));
        dictionary.toPdf(out, cipher);
        out.write(ascii("\nstream\n"));
        out.write(bytes);
        out.write(ascii("\nendstream"));
    }

    public String toString() {
        return dictionary + " stream";
    }
}
