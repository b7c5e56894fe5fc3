package org.wellarel.html.parser.tokens;

/**
 * Character data between tags.
 */
public class CharsToken implements Token {
    public String text;
    /** true when the text stands inside an svg element */
    public boolean foreign;

    public CharsToken(String text, boolean foreign) {
        this.text = text;
        this.foreign = foreign;
    }

    public String toString() {
        return text;
    }
}
