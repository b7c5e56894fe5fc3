package org.wellarel.html.parser;

/**
 * A token read by the lexer: its kind, its text and where it stands in the input. Tokens the
 * lexer does not return (special tokens) hang off the next returned token through specialToken.
 */
public class Token {

    /** the kind, an index into HtmlLexer.tokenImages and ParserConstants.TOKEN_IMAGE */
    public int kind;

    public int beginLine, beginColumn, endLine, endColumn;

    /** the text of the token as it stands in the input */
    public String image;

    /** the next token, once the parser has read it */
    public Token next;

    /** the special token read just before this one, or null */
    public Token specialToken;

    public Token() {
    }

    public Token(int kind, String image) {
        this.kind = kind;
        this.image = image;
    }

    public static Token newToken(int kind, String image) {
        return new Token(kind, image);
    }

    public String toString() {
        return image;
    }
}
