package org.wellarel.melvatro.npdf.parser;

/** The bytes of the file do not hold what the PDF syntax needs at that place. */
public class PdfParseException extends PdfException {

    public PdfParseException(String message) {
        super(message);
    }
}
