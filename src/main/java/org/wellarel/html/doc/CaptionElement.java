package org.wellarel.html.doc;

import java.util.HashMap;

/**
 * A caption block. Captions are numbered in the order they stand under their parent.
 */
public class CaptionElement extends BlockElement {

    public CaptionElement(Element parent, HashMap attrs, ElementKind kind, Document doc, CssStyleMap style) {
        super(parent, attrs, kind, doc, style);
    }

    /**
     * The caption's number counted from base: base for the first caption of the parent, base + 1
     * for the next one, and so on.
     */
    public int getFootnoteNumber(int base) {
        int number = base;
        Element parent = getParent();
        if (parent != null) {
            for (int i = 0; i < parent.getChildCount() && parent.getChild(i) != this; i++) {
                if (parent.getChild(i) instanceof CaptionElement) {
                    number++;
                }
            }
        }
        return number;
    }
}
