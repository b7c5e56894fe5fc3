package org.wellarel.melvatro.npdf.parser;

import java.io.IOException;

/** A document that cannot be read or changed as asked. */
public class PdfException extends IOException {

    public PdfException(String message) {
        super(message);
    }
}
