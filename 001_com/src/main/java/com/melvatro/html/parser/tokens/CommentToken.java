/*
 * Turns raw comment text into a token by trimming it and stripping the HTML comment delimiters;
 * the attribute list argument is not used.
 */
package com.melvatro.html.parser.tokens;

import com.melvatro.css.util.AttributeList;

public class CommentToken implements Token {
    public String text;

    public CommentToken(String value, AttributeList attributeList) {
        // A null value leaves the text null, so toString then returns null.
        if (null != value) {
            text = value.trim();

            if (text.length() == 0) {
                text = text.intern();
            } else {
                // The opening and closing delimiters are stripped separately. Example: "<!---->"
                // becomes "-->" after the first strip, then "" after the second.
                if (text.startsWith("<!--"))
                    text = text.substring(4).trim();

                if (text.endsWith("-->"))
                    text = text.substring(0, -3 + text.length()).trim();
            }
        }
    }

    public String toString() {
        return text;
    }
}
