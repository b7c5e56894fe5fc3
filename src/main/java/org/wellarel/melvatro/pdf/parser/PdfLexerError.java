package org.wellarel.melvatro.pdf.parser;

/**
 * Thrown by PdfTokenManager when the input matches no token, or on an invalid lexical state.
 */
public class PdfLexerError extends Error {

    /** The kind of error: 2 for an invalid lexical state, 0 for a lexical error. */
    int errorCode;

    public PdfLexerError(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public PdfLexerError(boolean eofSeen, int lexState, int errorLine, int errorColumn, String errorAfter, char curChar, int errorCode) {
        this("Lexical error at line " + errorLine + ", column " + errorColumn + ".  Encountered: "
                + (eofSeen ? "<EOF> " : "\"" + curChar + "\" (" + (int) curChar + "), ")
                + "after : \"" + (errorAfter == null ? "" : errorAfter) + "\" in state " + lexState, errorCode);
    }
}
