/*
 * Supplies two shared, childless element instances; toString tells them apart by identity, and
 * every structural or layout call is a no-op.
 */
package org.wellarel.html.doc;

import org.wellarel.html.util.LayoutArea;

// Shared placeholder elements for unknown tags and inline tag substitutes.
public class SpecialTagElement extends InlineElement {
    public final static SpecialTagElement hidden = new SpecialTagElement();
    public final static SpecialTagElement unknownTag = new SpecialTagElement();

    /**
     * Passes null for tag, attributes, context, document and style context, so these instances
     * carry no context of their own.
     */
    public SpecialTagElement() {
        super(null, null, null, null, null);
    }

    @Override
    public String toString() {
        if (this == unknownTag) {
            return "UNKNOWN TAG";
        } else if (this == hidden) {
            return "INLINE TAG SUBST " + attributes;
        } else
            return super.toString();
    }

    @Override
    public void addChild(Element child) {
    }

    @Override
    public Element getChild(int idx) {
        return null;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    /**
     * Unlike EmptyBlockElement, these are not treated as empty blocks.
     */
    @Override
    public boolean isEmptyBlock() {
        return false;
    }

    @Override
    public void measure(LayoutArea lc, int mode) {
    }
}
