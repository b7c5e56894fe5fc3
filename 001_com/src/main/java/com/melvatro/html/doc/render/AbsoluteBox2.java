/*
 * Positions an absolutely placed inner block without giving it any space in the normal flow. Every
 * size method returns zero, so the surrounding row reserves nothing for this box. finishLayout,
 * layoutLines and getTextBaseline each push the offset from computeOffset onto the render context,
 * pass the call to the inner block and then pop the offset again. The offset comes from the inner
 * element's right, bottom, left and top lengths.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Dimension2;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.elements.ElementNode;

import java.io.IOException;
import java.util.List;

public final class AbsoluteBox2 extends BoxContainer {

    /**
     * The block that is actually laid out and painted. When it is null, the delegating methods
     * return OK or the context's item count instead.
     */
    private BlockBox inner;

    public AbsoluteBox2(ElementNode node) {
        super(node);
    }

    @Override
    public RenderResult layout(LayoutPass pass) {
        return RenderResult.OK;
    }


    @Override
    public RenderNode addChild(RenderNode child) {
        return null;
    }

    @Override
    public int getEffectiveOffset() {
        // Adds this box's own contribution to the parent's accumulated offset, taken from the row
        // it sits in. Without a row, only the parent's offset is used.
        int result = 0 + getParent().getEffectiveOffset();
        if (row != null) { result += row.canRender(this); }
        return result;
    }

    @Override
    public RenderResult finishLayout() throws IOException {
        if (this.inner == null) { return RenderResult.OK; }

        Dimension2 d = computeOffset();

        RenderContext back = getContext();
        // The push and the pop must stay paired around the delegated call so that the context's
        // position stack is the same afterwards.
        back.pushPosition(d);
        RenderResult result = this.inner.finishLayout();
        back.popPosition();
        return result;
    }

    @Override
    public RenderResult layoutLines(List<RenderContext.SortItem> items, int startY, int pageIndex) throws IOException {
        if (this.inner == null) { return RenderResult.OK; }
        Dimension2 d = computeOffset();
        RenderContext context = getContext();
        context.pushPosition(d);
        RenderResult result = this.inner.layoutLines(items, startY, pageIndex);
        context.popPosition();
        return result;
    }

    @Override
    public int getTextBaseline(RenderContext.SortItem limits) throws IOException {
        RenderContext context = getContext();
        // With no inner block there is no baseline to ask for, so the context's current item count
        // is returned instead.
        if (this.inner == null) { return context.getItemCount(); }
        context.pushPosition(computeOffset());
        int result = this.inner.getTextBaseline(limits);
        context.popPosition();
        return result;
    }

    /**
     * Expects inner to be set, because it reads inner's element and parent directly. All four
     * lengths, the vertical ones too, are resolved against inner's available width.
     */
    public Dimension2 computeOffset() {
        float availableWidth = inner.availableWidth;
        float x = 0f;
        float y = 0f;
        Length rightProp = inner.element.getAttributes().getLength("right");
        if (!rightProp.isUnset()) {
            float available = inner.getParent().computedWidth + inner.getParent().getRightMargin(availableWidth)
                    + inner.getParent().getMarginLeft(availableWidth);
            int w = rightProp.resolve(availableWidth, inner.element);
            // Aligns the right edge of inner inside the parent's width plus its side margins.
            // Example: width 200 with margins 10 and 10 gives 220; a box width of 50 and right of
            // 20 give x = 150.
            x = available - inner.getBoxWidth() - w;
        }
        Length bottomProp = inner.element.getAttributes().getLength("bottom");
        if (!bottomProp.isUnset()) {
            float available = inner.getParent().offsetY + inner.getParent().getTopMargin(availableWidth)
                    + inner.getParent().getBottomMargin(availableWidth);
            int h = bottomProp.resolve(availableWidth, this.inner.element);
            y = available - inner.getBoxHeight() - h;
        }
        // Left is checked after right, so when both are set, left decides x.
        Length leftProp = inner.element.getAttributes().getLength("left");
        if (!leftProp.isUnset()) {
            int w = leftProp.resolve(availableWidth, this.inner.element);
            x = -extraWidth + w;
        }
        Length topProp = this.inner.element.getAttributes().getLength("top");
        // Top overrides bottom, but only when the row has line metrics. The offset is measured up
        // from one line height, so y = -lineHeight + top.
        if (!topProp.isUnset() && row != null && row.lineMetrics != null) {
            int h = topProp.resolve(availableWidth, this.inner.element);
            y = -row.lineMetrics.getLineHeight() + h;
        }
        return new Dimension2(x, y);
    }

    @Override
    public int computeMeasure(final float available) {
        return 0;
    }


    @Override
    public float getPreferredSize() {
        return 0f;
    }

    @Override
    public float getBoxWidth() {
        return 0f;
    }

    @Override
    public int getHeight2() { return 0; }

    @Override
    public int getBaselineOffset(RenderContext context) {
        return 0;
    }

    @Override
    public int getBoxHeight() {
        return 0;
    }

    @Override
    public boolean isFloated() {
        return false;
    }

    /**
     * The linesCount argument is ignored here; this box always prints a single marker line at the
     * given indent.
     */
    @Override
    public StringBuilder dump(int linesCount, int level) {
        StringBuilder offs = indent(level);
        StringBuilder result = new StringBuilder(offs);
        result.append("<markup-anchor>\n");
        return result;
    }

    public BlockBox getInner() {
        return inner;
    }

    public void setInner(BlockBox inner) {
        this.inner = inner;
    }
}
