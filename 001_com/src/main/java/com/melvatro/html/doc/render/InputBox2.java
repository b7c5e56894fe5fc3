/*
 * A box container for an input element that filters which children it accepts; layout, finishing
 * and measuring pass through unchanged to BoxContainer.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssDefaults;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.RenderResult;

import java.io.IOException;

public final class InputBox2 extends BoxContainer {

    public InputBox2(ElementNode element) {
        super(element);
    }

    @Override
    public RenderNode addChild(RenderNode box) {
        // A child is kept only when it is non-null, has an element, and that element's display is
        // not none. Anonymous children, which have no element, are dropped as well. Null is
        // returned whenever nothing is added.
        if (box != null && box.element != null && box.element.getDisplay() != CssDefaults.NONE)
            return super.addChild(box);
        return null;
    }

    @Override
    public RenderResult layout(LayoutPass pass) throws IOException {
        return super.layout(pass);
    }

    @Override
    public RenderResult finishLayout() throws IOException {
        return super.finishLayout();
    }

    @Override
    public int computeMeasure(float availableWidth) throws ForcedTerminationException {
        return super.computeMeasure(availableWidth);
    }
}
