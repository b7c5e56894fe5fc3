package org.wellarel.html.parser.tokens;

import org.wellarel.css.util.AttributeMap;

/**
 * A script element with its body, kept as one token: startTag holds the element's
 * attributes and text its body.
 */
public class StyleElementToken implements Token {
    public StartTagToken startTag;
    public String text;

    public StyleElementToken(AttributeMap attributes, TokenList body) {
        startTag = new StartTagToken("script", attributes);
        text = body == null ? "" : body.toString();
    }

    public String toString() {
        return startTag + text + "</" + startTag.tagType + ">";
    }
}
