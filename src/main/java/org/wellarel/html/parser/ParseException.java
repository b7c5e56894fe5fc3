package org.wellarel.html.parser;

/**
 * Thrown by TokenParser when the tokens do not fit the grammar, and to ask the caller to parse
 * again with another charset (message "ENCODING_CHANGE: " followed by the charset name).
 */
public class ParseException extends Exception {

    /** the last token consumed; its next token is the one that did not fit */
    public Token currentToken;

    /** the token sequences that would have fitted, as kinds */
    public int[][] expectedTokenSequences;

    /** descriptions of the kinds, ParserConstants.TOKEN_IMAGE */
    public String[] tokenImage;

    public ParseException() {
        super("parse error");
    }

    public ParseException(String message) {
        super(message);
    }

    public ParseException(Token currentToken, int[][] expectedTokenSequences, String[] tokenImage) {
        super(message(currentToken, expectedTokenSequences, tokenImage));
        this.currentToken = currentToken;
        this.expectedTokenSequences = expectedTokenSequences;
        this.tokenImage = tokenImage;
    }

    private static String message(Token currentToken, int[][] expected, String[] tokenImage) {
        StringBuffer exp = new StringBuffer();
        int maxSize = 0;
        for (int i = 0; i < expected.length; i++) {
            if (maxSize < expected[i].length) {
                maxSize = expected[i].length;
            }
            exp.append("    ");
            for (int j = 0; j < expected[i].length; j++) {
                exp.append(tokenImage[expected[i][j]]).append(' ');
            }
            exp.append('\n');
        }
        StringBuffer msg = new StringBuffer("Encountered \"");
        Token tok = currentToken == null ? null : currentToken.next;
        for (int i = 0; i < Math.max(maxSize, 1) && tok != null; i++) {
            if (i != 0) {
                msg.append(' ');
            }
            if (tok.kind == 0) {
                msg.append(tokenImage[0]);
                break;
            }
            msg.append(LexerException.escape(tok.image));
            tok = tok.next;
        }
        msg.append('"');
        if (currentToken != null && currentToken.next != null) {
            msg.append(" at line ").append(currentToken.next.beginLine).append(", column ").append(currentToken.next.beginColumn);
        }
        msg.append(".\n");
        msg.append(expected.length == 1 ? "Was expecting:\n" : "Was expecting one of:\n");
        msg.append(exp);
        return msg.toString();
    }
}
