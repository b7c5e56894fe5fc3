/*
 * Puts a box inside a line box by splicing itself between the box and its parent. The render calls
 * measureWrapped, layoutLines, finishLayout and isForcedBreak each push a translation built from
 * metrics onto the page renderer, delegate to the wrapped box and pop it again, so the wrapped box
 * works in offset coordinates. Size queries go straight to the wrapped box, while spacing, bottom
 * offset and sibling lookup report nothing.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.BoxMetrics;
import com.melvatro.html.doc.util.Length;

import java.io.IOException;
import java.util.List;

/**
 * Wraps a box within a line box and passes the layout calls
 * to the wrapped box, translated by the wrapper's own offset.
 */
class WrapperBox
        extends BlockBox {
    public BlockBox wrapped;
    /**
     * Source of the translation that is pushed around each delegated render call.
     */
    public BoxMetrics metrics;
    /**
     * Row box given at construction; it may be null.
     */
    public RowBox2 parentStyle;
    /**
     * The row's tail box bottom space plus the row height, or 0 when there is no row.
     */
    public float contentOffset;

    /**
     * If the box already sits in a WrapperBox, the new wrapper attaches to that wrapper's parent,
     * which keeps wrappers from nesting. The box is then reparented to this wrapper. The cast
     * requires the box to be a BlockBox.
     */
    public WrapperBox(RenderNode elementRenderer, RowBox2 summary) {
        super(elementRenderer.element);
        if (elementRenderer.getParent() instanceof WrapperBox) {
            this.setParent(elementRenderer.getParent().getParent());
        } else {
            this.setParent(elementRenderer.getParent());
        }
        elementRenderer.setParent(this);
        wrapped = (BlockBox) elementRenderer;
        parentStyle = summary;
        metrics = new BoxMetrics();
        border = metrics.createDimension();
        contentOffset = (summary != null ? (summary.tailBox.getBottomSpace() + summary.getHeight2()) : 0F);
    }

    /**
     * Depth is the border's y plus the parent's depth. Without a parent, it is the border's y, or
     * the height computed from availableWidth when there is no border.
     */
    @Override
    public int getDepth() {
        if (this.parentStyle == null || (this.parentStyle instanceof RowBox2)) {
            if (getParent() != null) {
                return (border != null ? (int) border.getY() : 0) + getParent().getDepth();
            } else {
                if (border == null) {
                    return this.computeHeight((float) availableWidth);
                }
                return (int) border.getY();
            }
        }
        return (border != null ? (int) border.getY() : 0) + this.parentStyle.getDepth();
    }

    @Override
    protected boolean isInFlexContainer() {
        return wrapped.isInFlexContainer();
    }

    @Override
    protected boolean isReplaced() {
        return wrapped.isReplaced();
    }

    @Override
    public int measureWrapped(RenderContext.SortItem next) throws IOException {
        PageRenderer pr = (PageRenderer) getContext();
        // With no target, or a target at offset 0 of the wrapped box itself, the current page
        // index is returned without translating.
        if (next == null || next.box == wrapped && next.offset == 0) {
            return pr.getPageIndex();
        }
        pr.translate(metrics.createDimension());
        int result = wrapped.measureWrapped(next);
        pr.popState();
        return result;
    }

    @Override
    public RenderResult layoutLines(List<RenderContext.SortItem> it, int floatOffset, int floatNumber) throws IOException {
        PageRenderer pr = (PageRenderer) getContext();
        RenderResult ft = RenderResult.OK;
        // A wrapper with no box lays out nothing, and isForcedBreak treats that case as a break.
        if (wrapped == null) return RenderResult.OK;
        pr.translate(metrics.createDimension());
        ft = wrapped.layoutLines(it, floatOffset, floatNumber);
        pr.popState();
        return ft;
    }

    @Override
    public RenderResult finishLayout() throws IOException {
        PageRenderer pr = (PageRenderer) getContext();
        RenderResult ft = RenderResult.OK;
        if (wrapped == null) return RenderResult.OK;
        pr.translate(metrics.createDimension());
        ft = wrapped.finishLayout();
        pr.popState();
        return ft;
    }

    @Override
    public boolean isForcedBreak() throws IOException {
        if (wrapped == null) return true;
        PageRenderer pr = (PageRenderer) getContext();
        pr.translate(metrics.createDimension());
        boolean result = wrapped.isForcedBreak();
        pr.popState();
        return result;
    }


    @Override
    public RenderResult layout(LayoutPass layoutPass) {
        return null;
    }

    /** get outer width of the wrapping box, taking into
     * account possible over width of the contents */
    @Override
    public float getAdjustedWidth() {
        float correction = 0;
        float minOver = wrapped.getResolvedMinWidth((float) wrapped.availableWidth);
        float maxOver = wrapped.getResolvedMaxWidth((float) wrapped.availableWidth);
        if (minOver < 0) {
            correction -= minOver;
        }
        if (maxOver < 0) {
            correction -= maxOver;
        }
        return wrapped.getOuterWidth() + correction;
    }

    @Override
    public float getOuterWidth() {
        // Width, measure, heights and length value are taken from the wrapped box unchanged.
        return wrapped.getOuterWidth();
    }

    @Override
    public int computeMeasure(float percentage) throws ForcedTerminationException {
        return wrapped.computeMeasure(percentage);
    }

    @Override
    public int getHeight() {
        return wrapped.getHeight();
    }

    @Override
    public int getHeight2() {
        return wrapped.getHeight2();
    }

    @Override
    public RenderNode getSibling(RenderNode next) {
        return null;
    }

    @Override
    public int getSpacingBefore() {
        return 0;
    }

    @Override
    public int getBottomOffset() {
        return 0;
    }

    @Override
    public Length getLengthValue() {
        return wrapped.getLengthValue();
    }

}
