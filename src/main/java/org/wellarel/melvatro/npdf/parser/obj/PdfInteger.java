/*
 * A PDF integer held as a Java int, with equals and hashCode based on the number, so two instances
 * holding the same value match as map keys.
 */
package org.wellarel.melvatro.npdf.parser.obj;

import java.io.IOException;
import java.io.OutputStream;

import org.wellarel.melvatro.npdf.parser.Encryption;

/** An integer; equal integers are equal keys (offsets are kept in maps). */
public class PdfInteger extends ReferencedObject {

    public int value;

    public PdfInteger(int value) {
        super(null);
        this.value = value;
    }

    public int getType() {
        return INTEGER;
    }

    public void toPdf(OutputStream out, Encryption.Cipher cipher) throws IOException {
        out.write(ascii(toString()));
    }

    public boolean equals(Object o) {
        return o instanceof PdfInteger && ((PdfInteger) o).value == value;
    }

    public int hashCode() {
        // The value itself serves as the hash, which agrees with equals.
        return value;
    }

    public String toString() {
        return String.valueOf(value);
    }
}
