/*
 * A PDF real number held as a float and written in plain decimal form.
 */
package org.wellarel.melvatro.npdf.parser.obj;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;

import org.wellarel.melvatro.npdf.parser.Encryption;

public class PdfReal extends ReferencedObject {

    public float value;

    public PdfReal(float value) {
        super(null);
        this.value = value;
    }

    public int getType() {
        return REAL;
    }

    public void toPdf(OutputStream out, Encryption.Cipher cipher) throws IOException {
        out.write(ascii(toString()));
    }

    /** Plain decimal notation (PDF has no exponents), e.g. 0.502. */
    public String toString() {
        // PDF cannot express NaN or infinity, so these are written as 0.
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return "0";
        }
        // Float.toString gives the shortest decimal form, so 0.502f stays "0.502". The strip step
        // then turns "100.0" into "100".
        String s = new BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString();
        return s;
    }
}
