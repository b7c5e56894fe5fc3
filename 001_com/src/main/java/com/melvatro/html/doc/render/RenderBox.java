/*
 * Box container that defers its own rendering: finishLayout emits block callbacks and finishes its
 * content only when the context is already finished or the element is a table cell or header cell.
 * Its depth comes from the placeholder box when one is set, or else from the header, content
 * offset and parent depth added together. It reports no border spacing and exposes the base
 * spacing as inner padding instead.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.HtmlElement;
import com.melvatro.html.doc.render.to.BaseRenderContext;
import com.melvatro.html.doc.render.to.LayoutResult;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.parser.TagTypes;

import java.io.IOException;
import java.util.List;

public class RenderBox extends BoxContainer implements RenderNode2 {

    public String title;
    /**
     * Placeholder box, read and written through getPlaceholder and setPlaceholder.
     */
    public AbsoluteBox2 header;
    private int rowIndex;

    public RenderBox(HtmlElement element) {
        super(element);
    }

    @Override
    public void writeEntry(int x, int y) {
        element.setAttribute("" + x, "" + y);
    }

    @Override
    public int getSpan() {
        if (element != null) {
            return super.getSpan();
        } else {
            return 0;
        }
    }

    @Override
    public int getBorderSpacing() {
        return 0;
    }

    @Override
    public int getBaselineOffset(BaseRenderContext context) {
        return 0;
    }

    @Override
    public int getInnerPadding() {
        return super.getBorderSpacing();
    }

    @Override
    public LayoutResult layout(LayoutPass pass) throws IOException {
        return super.layout(pass);
    }

    @Override
    public LayoutResult finishLayout() throws IOException {
        LayoutResult result = LayoutResult.OK;
        RenderContext context = (RenderContext) getContext();

        // In any other case the base finishLayout is not run and OK is returned. onBlockEnd and
        // onFlush surround the base finishing only when the box can render.
        if (context.isFinished() ||
                element.getTagType() == TagTypes.CELL || element.getTagType() == TagTypes.HEADER_CELL) {
            boolean doRender = canRender(context);
            if (doRender) {
                context.onBlockEnd(getTitle(context), getLeftOffset(), getBorderSpacing(), getLanguage(), null);
            }

            result = super.finishLayout();

            if (doRender) {
                context.onFlush();
            }
        }
        return result;
    }

    @Override
    public LayoutResult layoutLines(List<BaseRenderContext.LineBox> contentBox, int top, int bottom) {
        return LayoutResult.OK;
    }

    @Override
    public int getTextBaseline(BaseRenderContext.LineBox item) {
        return getContext().getDescent();
    }

    @Override
    public int getDepth() {
        if (getPlaceholder() != null) {
            return getPlaceholder().getDepth();
        } else if (getParent() != null) {
            return (headerBox != null ? (int) headerBox.box.getHeight() : 0) +
                    (contentBox != null ? (int) contentBox.getY() : 0) +
                    getParent().getDepth() + extraDepth;
        } else if (contentBox == null) {
            return computeHeight((float) maxWidth) + extraDepth;
        } else {
            return (int) contentBox.getY() + extraDepth;
        }
    }

    @Override
    public AbsoluteBox2 getPlaceholder() {
        return header;
    }

    @Override
    public void setPlaceholder(AbsoluteBox2 placeholder) {
        header = placeholder;
    }

    @Override
    public void setRowIndex(int indexWithinParent) {
        rowIndex = indexWithinParent;
    }

    @Override
    public int getRowIndex() {
        return rowIndex;
    }
}
