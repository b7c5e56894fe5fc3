package org.wellarel.html.parser.tokens;

import org.wellarel.html.doc.ElementKind;

public class EndTagToken implements Token {
    public ElementKind tagType;

    /**
     * The name is lowercased before lookup, so case does not matter. A null name throws
     * NullPointerException.
     */
    public EndTagToken(String tagName) {
        tagType = ElementKind.of(tagName.toLowerCase());
    }

    public EndTagToken(ElementKind tagType) {
        this.tagType = tagType;
    }

    public String toString() {
        return "</" + tagType.toString() + ">";
    }
}
