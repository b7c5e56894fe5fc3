/*
 * A text run inside a row that keeps its own string. Finishing an empty string at a page break
 * starts a new section instead of painting anything. The reported height is the full line height
 * once setWrapped has been called, and 1 before that.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;

public class TextBox2 extends TextBox {

    public String text;
    private boolean wrapped;

    public TextBox2(ElementNode element, BlockBox parent, RowBox2 row, String text, float ascent) {
        super(element, parent, row, ascent);
        this.text = text;
    }

    @Override
    public RenderResult finishLayout() {
        // we must exclude empty box rendering here
        PageRenderer prenderer = (PageRenderer) getContext();
        // Null text is not treated as empty and goes on to the inherited painting.
        if (prenderer.isPageBreak() && "".equals(text)) {
            prenderer.onSectionStart();
            return RenderResult.OK;
        }
        return super.finishLayout();
    }

    @Override
    public int getBaselineOffset(RenderContext context) {
        // The baseline offset is fixed at 1 whatever the context.
        return 1;
    }

    @Override
    public int getHeight2() {
        if (wrapped)
            return getWrappedLineHeight();
        else
            return 1;
    }

    public int getWrappedLineHeight() {
        // The element's line height, truncated to an int.
        return (int) getElement().getLineHeight();
    }

    public void setWrapped() {
        wrapped = true;
    }

    @Override
    public String toString() {
        return text;
    }

}
