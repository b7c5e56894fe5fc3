/*
 * A PDF boolean held as a plain direct value with no owning table; toPdf writes the same bare
 * keyword, true or false, that toString returns.
 */
package org.wellarel.melvatro.npdf.parser.obj;

import java.io.IOException;
import java.io.OutputStream;

import org.wellarel.melvatro.npdf.parser.Encryption;

public class PdfBoolean extends ReferencedObject {

    public boolean value;

    public PdfBoolean(boolean value) {
        super(null);
        this.value = value;
    }

    public int getType() {
        return BOOLEAN;
    }

    public void toPdf(OutputStream out, Encryption.Cipher cipher) throws IOException {
        out.write(ascii(toString()));
    }

    public String toString() {
        return value ? "true" : "false";
    }
}
