/*
 * A fixed-size placeholder item with no element. Its width and baseline are set by the
 * constructor, and because every margin, border and content size is zero, its box width is exactly
 * that width. Layout and painting do nothing. The row sets its horizontal position through
 * setMarginTop, which stores it in posX.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;

public class CheckboxBox extends BlockBox implements RenderItem {
    public float posX;
    public int spanCount;

    public CheckboxBox(RowBox2 parent, float width, int baseline) {
        // There is no element to style, which is why every size method below is overridden with a
        // fixed value instead of reading attributes.
        super(null);
        this.row = parent;
        this.computedWidth = width;
        // offsetY is used here for the baseline, which getBaselineOffset then returns unchanged.
        this.offsetY = baseline;
    }

    @Override
    public RenderResult layout(LayoutPass pass) {
        return RenderResult.OK;
    }

    @Override
    public int getBaselineOffset(RenderContext context) {
        return offsetY;
    }

    @Override
    public float getPreferredSize() {
        return computedWidth;
    }

    @Override
    public float getBoxWidth() {
        return computedWidth;
    }

    @Override
    protected int getMarginLeft(float available) {
        return 0;
    }

    @Override
    protected int getRightMargin(float available) {
        return 0;
    }

    @Override
    protected int getTopMargin(float available) {
        return 0;
    }

    @Override
    protected int getBottomMargin(float available) {
        return 0;
    }

    @Override
    protected int getBorderTop(float available) {
        return 0;
    }

    @Override
    protected int getBorderLeft(float available) {
        return 0;
    }

    @Override
    protected int getMarginTop(float available) {
        return 0;
    }

    @Override
    protected int getResolvedMinWidth(float available) {
        return 0;
    }

    @Override
    protected int getResolvedMaxWidth(float available) {
        return 0;
    }

    @Override
    protected int getBorderRight(float available) {
        return 0;
    }

    @Override
    protected int getContentWidth(float availableWidth) {
        return 0;
    }

    @Override
    protected int getContentHeight(float availableHeight) {
        return 0;
    }

    @Override
    public RenderResult finishLayout() {
        return RenderResult.OK;
    }

    @Override
    public float getMarginTop() {
        return this.posX;
    }

    /**
     * The RenderItem position setter. The value is a horizontal position, stored in posX and shown
     * as x in dump.
     */
    @Override
    public void setMarginTop(float v) {
        this.posX = v;
    }

    @Override
    public void attachTo(RowBox2 nwRow) {
        this.row = nwRow;
    }

    @Override
    public String toString() {
        return "[ ]";
    }

    @Override
    public RenderNode addChild(RenderNode child) {
        return null;
    }

    @Override
    public StringBuilder dump(int linesCount, int level) {
        // With fewer than 5 lines requested, the checkbox adds nothing to the dump.
        if (linesCount < 5) { return new StringBuilder(); }
        StringBuilder offs = indent(level);
        return new StringBuilder(offs).append("\"").append(toString()).append("\" x=").append(posX)
                .append(", w=").append(computedWidth).append("\n");
    }

    @Override
    public int getChildCount3() {
        return 0;
    }
}
