package org.wellarel.html.parser;

/**
 * Where a parser takes its tokens from.
 */
public interface TokenSource {

    /** the next token; at the end of the input a token of kind 0 (ParserConstants.EOF) */
    Token getNextToken();

    /** switches the lexical state (an index into HtmlLexer.lexStateNames) */
    void setLexicalState(int state);
}
