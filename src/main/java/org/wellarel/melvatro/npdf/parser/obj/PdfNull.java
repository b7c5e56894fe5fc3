/*
 * The PDF null object. Unlike the other plain values it takes an owning table in its constructor,
 * and it both writes and prints as the keyword null.
 */
package org.wellarel.melvatro.npdf.parser.obj;

import java.io.IOException;
import java.io.OutputStream;

import org.wellarel.melvatro.npdf.parser.Encryption;
import org.wellarel.melvatro.npdf.parser.XrefTable;

public class PdfNull extends ReferencedObject {

    public PdfNull(XrefTable owner) {
        super(owner);
    }

    public int getType() {
        return NULL;
    }

    public void toPdf(OutputStream out, Encryption.Cipher cipher) throws IOException {
        out.write(ascii("null"));
    }

    public String toString() {
        return "null";
    }
}
