/*
 * Caption element created with the FOOTNOTE_CAPTION type; its footnote number is always 0,
 * whatever base is passed.
 */
package org.wellarel.html.doc;

import java.util.HashMap;

public class FootnoteCaption extends CaptionElement {

    public FootnoteCaption(Element parent, HashMap attr, Document doc, CssStyleMap ssc) {
        super(parent, attr, FOOTNOTE_CAPTION, doc, ssc);
    }

    @Override
    public String toString() {
        return "FootnoteCaption(" + getId() + ") " + attributes;
    }

    @Override
    public int getFootnoteNumber(int base) {
        return 0;
    }

}
