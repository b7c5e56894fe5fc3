/*
 * An end tag that holds only an element definition, taken either directly or looked up by its
 * lowercased name.
 */
package com.melvatro.html.parser.tokens;

import com.melvatro.html.parser.ElementDefinition;
import com.melvatro.html.parser.HtmlTagType;

public class EndTagToken implements Token {
    public ElementDefinition definition;

    public EndTagToken(String tagName) {
        // The name is lowercased before lookup, and null is passed as the second argument.
        definition = HtmlTagType.lookup(tagName.toLowerCase(), null);
    }

    public EndTagToken(ElementDefinition elementDefinition) {
        definition = elementDefinition;
    }

    public String toString() {
        return "</" + definition.toString() + ">";
    }
}
