package org.wellarel.html.parser.tokens;

import org.wellarel.css.util.AttributeMap;

/**
 * A style element with its body, kept as one token: startTag holds the element's
 * attributes and text its body.
 */
public class ScriptElementToken implements Token {
    public StartTagToken startTag;
    public String text;

    public ScriptElementToken(AttributeMap attributes, TokenList body) {
        startTag = new StartTagToken("style", attributes);
        text = body == null ? "" : body.toString();
    }

    public String toString() {
        return startTag + text + "</" + startTag.tagType + ">";
    }
}
