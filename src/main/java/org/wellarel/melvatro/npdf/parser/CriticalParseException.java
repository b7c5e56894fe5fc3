package org.wellarel.melvatro.npdf.parser;

/**
 * A parse failure that a retry cannot mend (wrong password, unsupported encryption); PdfDocument
 * passes it on instead of leaving the document unparsed.
 */
public class CriticalParseException extends PdfParseException {

    public CriticalParseException(String message) {
        super(message);
    }
}
