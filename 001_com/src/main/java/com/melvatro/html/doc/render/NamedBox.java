/*
 * A container box that also serves as a RenderNode2. setProperty stores numeric properties as
 * string attributes on the element, and the measured height is the inherited box height.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;

public class NamedBox extends BoxContainer implements RenderNode2 {
    public String text;

    @Override
    public void setProperty(int prop, int v) {
        // Key and value are both turned into text, so prop 3 with v 12 becomes the attribute "3" =
        // "12".
        this.element.setAttribute("" + prop, "" + v);
    }

    @Override
    public int getSpacing() {
        return 0;
    }

    @Override
    public void setOrder(int cnt) {

    }

    public NamedBox(ElementNode elementNode) {
        super(elementNode);
    }

    @Override
    public int getMeasuredHeight() {
        return super.getBoxHeight();
    }
}
