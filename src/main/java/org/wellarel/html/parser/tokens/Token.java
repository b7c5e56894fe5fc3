package org.wellarel.html.parser.tokens;

/**
 * One item of the token list TokenParser makes: a start or end tag, character data, a line
 * end, a comment or declaration, or a style, script or svg element with its body.
 */
public interface Token {
}
