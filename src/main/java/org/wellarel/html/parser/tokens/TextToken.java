package org.wellarel.html.parser.tokens;

/**
 * A comment or a markup declaration (such as the document type); it adds nothing to the
 * document.
 */
public class TextToken implements Token {
    public String text;

    /**
     * A null value leaves text null. The comment markers are stripped one at a time and the text
     * is trimmed after each, so "  <!-- note -->" becomes "note".
     */
    public TextToken(String value) {
        if (null != value) {
            text = value.trim();
            if (text.startsWith("<!--"))
                text = text.substring(4).trim();
            if (text.endsWith("-->"))
                text = text.substring(0, -3 + text.length()).trim();
        }
    }

    public String toString() {
        return text;
    }
}
