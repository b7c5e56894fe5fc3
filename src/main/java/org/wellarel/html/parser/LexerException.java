package org.wellarel.html.parser;

/**
 * Thrown by the lexer when no token matches at the current position or when it is asked for a
 * lexical state it does not have.
 */
public class LexerException extends Error {

    /** no token matches at the current position */
    public static final int LEXICAL_ERROR = 0;
    /** an invalid lexical state was asked for */
    public static final int INVALID_LEXICAL_STATE = 2;

    private final int reason;

    public LexerException(String message, int reason) {
        super(message);
        this.reason = reason;
    }

    public LexerException(boolean eofSeen, int lexState, int errorLine, int errorColumn, String errorAfter, char curChar, int reason) {
        this(message(eofSeen, lexState, errorLine, errorColumn, errorAfter, curChar), reason);
    }

    public int getReason() {
        return reason;
    }

    private static String message(boolean eofSeen, int lexState, int errorLine, int errorColumn, String errorAfter, char curChar) {
        String state = lexState >= 0 && lexState < HtmlLexer.lexStateNames.length ? HtmlLexer.lexStateNames[lexState] : "" + lexState;
        return "Lexical error in state " + state + " at line " + errorLine + ", column " + errorColumn + ".  Encountered: "
                + (eofSeen ? "<EOF> " : ("\"" + escape(String.valueOf(curChar)) + "\"") + " (" + (int) curChar + "), ")
                + "after : \"" + escape(errorAfter) + "\"";
    }

    /** the text with control characters, quotes and backslashes written as escapes */
    public static String escape(String str) {
        if (str == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            switch (ch) {
                case 0: break;
                case '\b': sb.append("\\b"); break;
                case '\t': sb.append("\\t"); break;
                case '\n': sb.append("\\n"); break;
                case '\f': sb.append("\\f"); break;
                case '\r': sb.append("\\r"); break;
                case '\"': sb.append("\\\""); break;
                case '\'': sb.append("\\\'"); break;
                case '\\': sb.append("\\\\"); break;
                default:
                    if (ch < 0x20 || ch > 0x7e) {
                        String s = "0000" + Integer.toString(ch, 16);
                        sb.append("\\u" + s.substring(s.length() - 4));
                    } else {
                        sb.append(ch);
                    }
            }
        }
        return sb.toString();
    }
}
