/*
 * Render node that produces no layout result. When finished, it tells the render context that a
 * new section starts, then runs the base finishing.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.HtmlElement;
import com.melvatro.html.doc.render.to.LayoutResult;
import com.melvatro.html.doc.render.to.RenderContext;

import java.io.IOException;

public final class EmptyBlockRender extends RenderNode {

    public EmptyBlockRender(HtmlElement styles) {
        super(styles);
    }

    @Override
    public LayoutResult layout(LayoutPass pass) {
        return null;
    }

    @Override
    public LayoutResult finishLayout() throws IOException {
        ((RenderContext) getContext()).onSectionStart();
        return super.finishLayout();
    }
}
