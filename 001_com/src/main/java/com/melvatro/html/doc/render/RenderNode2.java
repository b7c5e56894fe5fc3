/*
 * Declares what a layout node offers its callers: its element, origin and depth, layout per pass
 * plus finishLayout, size, offset and spacing setters and getters, and a link to an AbsoluteBox2
 * placeholder.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.RenderResult;

import java.io.IOException;

public interface RenderNode2 {
    int getOriginX();

    ElementNode getElement();

    int getDepth();

    /**
     * The pass selects which layout stage runs, and an IOException propagates to the caller.
     */
    RenderResult layout(RenderNode.LayoutPass pass) throws IOException;

    RenderResult finishLayout() throws IOException;

    void setSize(int width, int height);

    void setPlaceholder(AbsoluteBox2 placehoder);

    AbsoluteBox2 getPlaceholder();

    void setOffset(int offsetY);

    int getSpacing();
}
