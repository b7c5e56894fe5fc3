package org.wellarel.melvatro.npdf.parser.obj;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

import org.wellarel.melvatro.npdf.parser.Encryption;
import org.wellarel.melvatro.npdf.parser.XrefTable;
import org.wellarel.melvatro.npdf.parser.stream.ByteStream;

/**
 * A stream as the document writer uses it: a new one gets its content in {@code data} (plain
 * bytes), written Flate-compressed when {@code compress} is set. A stream read from a file keeps
 * its own bytes until {@code data} is set.
 */
public class PdfStream extends PdfStreamObject {

    public byte[] data;
    public boolean compress;

    public PdfStream(XrefTable owner, boolean compress) {
        super(new PdfDict(owner), new byte[0], null, owner);
        this.compress = compress;
    }

    public PdfStream(PdfDictionary dictionary, byte[] raw, ByteStream stream, XrefTable owner) {
        super(dictionary, raw, stream, owner);
    }

    public byte[] getDecoded() {
        return data != null ? data : super.getDecoded();
    }

    public void toPdf(OutputStream out, Encryption.Cipher cipher) throws IOException {
        if (data == null) {
            super.toPdf(out, cipher);
            return;
        }
        byte[] bytes = data;
        dictionary.remove("DecodeParms");
        if (compress) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(packed);
            deflater.write(data);
            deflater.close();
            bytes = packed.toByteArray();
            dictionary.set("Filter", new PdfName("FlateDecode"));
        } else {
            dictionary.remove("Filter");
        }
        writeStream(out, cipher, bytes);
    }
}
