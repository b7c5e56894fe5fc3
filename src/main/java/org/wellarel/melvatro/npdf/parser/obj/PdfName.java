/*
 * A PDF name stored without its leading slash. Equality and hashing use that stripped text, so
 * names built from "/Type" and "Type" are equal.
 */
package org.wellarel.melvatro.npdf.parser.obj;

import java.io.IOException;
import java.io.OutputStream;

import org.wellarel.melvatro.npdf.parser.Encryption;

/** A name; {@code getName()} is without and {@code toString()} with the leading slash. */
public class PdfName extends ReferencedObject {

    private final String name;

    public PdfName(String name) {
        super(null);
        // Only one slash is stripped: "//A" keeps the name "/A".
        this.name = name.startsWith("/") ? name.substring(1) : name;
    }

    public int getType() {
        return NAME;
    }

    public String getName() {
        return name;
    }

    public void toPdf(OutputStream out, Encryption.Cipher cipher) throws IOException {
        StringBuffer sb = new StringBuffer("/");
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            // Characters outside 0x21..0x7e, and the delimiters including '#', become '#' plus two
            // lowercase hex digits: a space gives #20 and '/' gives #2f. Only the low eight bits
            // of the char are written.
            if (ch < 0x21 || ch > 0x7e || "()<>[]{}/%#".indexOf(ch) >= 0) {
                String hex = Integer.toHexString(ch & 0xff);
                sb.append('#').append(hex.length() < 2 ? "0" + hex : hex);
            } else {
                sb.append(ch);
            }
        }
        out.write(ascii(sb.toString()));
    }

    public boolean equals(Object o) {
        return o instanceof PdfName && ((PdfName) o).name.equals(name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return "/" + name;
    }
}
