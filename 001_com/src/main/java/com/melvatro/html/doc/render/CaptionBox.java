/*
 * A block container for a caption element that writes a one-line debug dump of its tag and reports
 * whether the element's caption-side style is bottom.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssDefaults;
import com.melvatro.html.doc.elements.ElementNode;

public final class CaptionBox extends BoxContainer {

    public CaptionBox(ElementNode element) {
        super(element);
    }

    @Override
    public StringBuilder dump(int calledFrom, int offset) {
        StringBuilder space = indent(offset);
        StringBuilder str = new StringBuilder(space);
        str.append("<").append(element == null ? "anonymous" : (Object) element.getTagName());
        str.append(">\n");
        return str;
    }

    public boolean isCaptionBottom() {
        // The test is an identity comparison with the BOTTOM constant, so any other value, or no
        // value at all, gives false.
        return element.getStyle().getStyleProperty("caption-side") == CssDefaults.BOTTOM;
    }
}
