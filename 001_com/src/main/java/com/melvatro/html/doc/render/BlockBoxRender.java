/*
 * Render node for block boxes. It drops child nodes that are hidden with display none and passes
 * layout, finishing and width computation on to ElementNodeRender unchanged.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssDefaults;
import com.melvatro.html.doc.elements.HtmlElement;
import com.melvatro.html.doc.render.to.LayoutResult;

import java.io.IOException;

public final class BlockBoxRender extends ElementNodeRender {

    public BlockBoxRender(HtmlElement element) {
        super(element);
    }

    @Override
    public RenderNode filterChild(RenderNode node) {
        // Returning null excludes the child. A node without an element is dropped too, since its
        // display type cannot be read.
        if (node == null || node.element == null || node.element.getDisplayType() == CssDefaults.NONE) {
            return null;
        } else {
            return super.filterChild(node);
        }
    }

    @Override
    public LayoutResult layout(LayoutPass pass) throws IOException {
        return super.layout(pass);
    }

    @Override
    public LayoutResult finishLayout() throws IOException {
        return super.finishLayout();
    }

    @Override
    public int computeWidth(float maxWidth) throws ForcedTerminationException {
        return super.computeWidth(maxWidth);
    }

}
