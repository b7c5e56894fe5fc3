package org.wellarel.melvatro.pdf.parser;

/**
 * Token kinds and lexical states of PdfTokenManager, the lexer of the PDF reader that merges
 * existing documents (ParsedPages).
 */
public interface PdfConstants {

    /** End of input. */
    int EOF = 0;

    // lexical states, the indexes of PdfTokenManager.lexStateNames
    int STARTXREF_BODY = 0;
    int XREF_BODY = 1;
    int STREAM_BODY = 2;
    int NAME_BODY = 3;
    int HSTRING_BODY = 4;
    int LSTRING_BODY = 5;
    int DEFAULT = 6;
}
