package org.wellarel.melvatro.npdf.parser;

/** Character classes of the PDF syntax. */
public class CharUtil {

    /** NUL, tab, line feed, form feed, carriage return and space. */
    public static boolean isWhitespace(int c) {
        return c == 0x20 || c == 0x0a || c == 0x0d || c == 0x09 || c == 0x0c || c == 0x00;
    }

    public static boolean isDelimiter(int c) {
        return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}'
                || c == '/' || c == '%';
    }

    public static boolean isRegular(int c) {
        return c >= 0 && !isWhitespace(c) && !isDelimiter(c);
    }
}
