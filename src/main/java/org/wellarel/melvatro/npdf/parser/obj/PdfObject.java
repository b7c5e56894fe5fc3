package org.wellarel.melvatro.npdf.parser.obj;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import org.wellarel.melvatro.npdf.parser.CountingOutputStream;
import org.wellarel.melvatro.npdf.parser.Encryption;
import org.wellarel.melvatro.npdf.parser.PdfDocument;
import org.wellarel.melvatro.npdf.parser.PdfParseException;
import org.wellarel.melvatro.npdf.parser.XrefTable;

/**
 * A value of a PDF file: the root of the object model the parser builds. {@code getType()} tells
 * the kind (the numbers the readers test: 2 reference, 7 integer, 9 array, 10 dictionary,
 * 11 stream, 13 keyword). An indirect object has an {@code entry} once its document reader knows
 * it; {@link #write} writes it as "n g obj ... endobj" under that entry's (new) number.
 */
public abstract class PdfObject {

    public static final int NULL = 0;
    public static final int BOOLEAN = 1;
    public static final int REFERENCE = 2;
    public static final int NAME = 3;
    public static final int STRING = 4;
    public static final int REAL = 6;
    public static final int INTEGER = 7;
    public static final int ARRAY = 9;
    public static final int DICTIONARY = 10;
    public static final int STREAM = 11;
    public static final int KEYWORD = 13;

    /** The reader (cross-reference table) the value belongs to; null for plain values. */
    public XrefTable owner;
    /** The entry of the indirect object in its document reader; null for direct values. */
    public XrefEntry entry;

    protected PdfObject(XrefTable owner) {
        this.owner = owner;
    }

    public abstract int getType();

    /** Writes the value in PDF syntax; strings and stream data go through the cipher if any. */
    public abstract void toPdf(OutputStream out, Encryption.Cipher cipher) throws IOException;

    /**
     * Writes an indirect object under its entry's number and records its offset in refs (number
     * to offset); an object already recorded there is not written again. Without a cipher given,
     * the one of the document's encryption is used (never for the encryption dictionary itself).
     * A direct value is written as it is.
     */
    public void write(CountingOutputStream out, PdfDocument doc, HashMap refs, Encryption.Cipher c) throws IOException {
        if (entry == null) {
            toPdf(out, c);
            return;
        }
        Integer key = new Integer(entry.number);
        if (refs.containsKey(key)) {
            return;
        }
        Encryption.Cipher cipher = c;
        if (cipher == null && doc != null && doc.reader.encryption != null && doc.reader.encryption.dictionary != this) {
            cipher = doc.reader.encryption.forObject(entry.number, entry.generation);
        }
        refs.put(key, new Long(out.getCount()));
        out.write(ascii(entry.number + " " + entry.generation + " obj\n"));
        toPdf(out, cipher);
        out.write(ascii("\nendobj\n"));
    }

    /** Marks every indirect object reached from this value as used and adds it to map. */
    public void collectInto(HashMap map) throws PdfParseException {
        walk(map, true);
    }

    /**
     * Adds this value (when indirect) and all it reaches to reached (entry to object); stops at
     * objects already there. With mark set the entries are marked used.
     */
    public void walk(HashMap reached, boolean mark) throws PdfParseException {
        if (entry != null) {
            if (reached.containsKey(entry)) {
                return;
            }
            reached.put(entry, this);
            if (mark) {
                entry.used = true;
            }
        }
        walkChildren(reached, mark);
    }

    protected void walkChildren(HashMap reached, boolean mark) throws PdfParseException {
    }

    public static byte[] ascii(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }
}
