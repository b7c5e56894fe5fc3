package org.wellarel.html.parser.tokens;

/**
 * A line end in the input. The document builder turns it into a space, a line break or
 * nothing, depending on where it stands.
 */
public class EndOfInputToken implements Token {

    public String toString() {
        return "\n";
    }
}
