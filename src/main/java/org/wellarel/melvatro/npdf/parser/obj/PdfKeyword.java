package org.wellarel.melvatro.npdf.parser.obj;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import org.wellarel.melvatro.npdf.parser.Encryption;

/**
 * A bare word or delimiter of the file (obj, R, xref, trailer, [, <<...). One instance per text,
 * so keywords compare with ==. {@link #EOF} marks the end of the data.
 */
public class PdfKeyword extends ReferencedObject {

    private static final HashMap KEYWORDS = new HashMap();

    public static final PdfKeyword EOF = new PdfKeyword("");

    public final String text;

    private PdfKeyword(String text) {
        super(null);
        this.text = text;
    }

    public static PdfKeyword get(String text) {
        synchronized (KEYWORDS) {
            PdfKeyword k = (PdfKeyword) KEYWORDS.get(text);
            if (k == null) {
                k = new PdfKeyword(text);
                KEYWORDS.put(text, k);
            }
            return k;
        }
    }

    public int getType() {
        return KEYWORD;
    }

    public void toPdf(OutputStream out, Encryption.Cipher cipher) throws IOException {
        out.write(ascii(text));
    }

    public String toString() {
        return this == EOF ? "<EOF>" : text;
    }
}
