/*
 * Lays out a row that keeps a reference to the last render item added as `floated`, widening the
 * row to fit it and stacking its height, and hands text children to the inherited line layout.
 * Most layout, measuring and paging queries are passed to that item, with a row-level answer used
 * when there is none. The page-output methods set the PageRenderer transform from rowState before
 * touching the item and call popPosition on their normal return paths. addChild has to run before
 * the other methods, because it is what sets `floated`.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssDefaults;
import com.melvatro.css.CssPropertyValue;
import com.melvatro.html.doc.util.BoxMetrics;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderContext.SortItem;
import com.melvatro.html.doc.render.to.RenderResult;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class RowBox extends RowBox2 {
    /**
     * Set by addChild. Null means the row has no item, and most queries then fall back to row
     * defaults or to the parent.
     */
    public RenderItem floated;

    public RowBox(BlockBox parent, BoxMetrics margins, boolean expanding, int rowWidth) {
        super(parent, margins, expanding, rowWidth);
    }

    @Override
    public RenderResult addChild(RenderNode child, RenderContext ctx) {
        if (child instanceof RenderItem) {
            RenderItem item = (RenderItem)child;
            float h = item.getItemHeight();
            int w = item.getItemWidth();
            int itemMinWidth = item.getBaselineOffset(ctx);
            // spaceLeft is taken before maxWidth2 changes, so the widened row keeps the old free
            // space. Example: rowWidth 100, maxWidth2 60, item width 90 and minimum 70 give
            // spaceLeft 40 and spaceNeeded 20. Since 70 > 60 the branch runs, maxWidth2 becomes 70
            // and rowWidth becomes 70 + 40 = 110.
            float spaceLeft = this.rowWidth - this.maxWidth2;
            float spaceNeeded = w - itemMinWidth;
            if (itemMinWidth > this.maxWidth2 || w > this.rowWidth || spaceNeeded > spaceLeft) {
                this.maxWidth2 = Math.max(this.maxWidth2, itemMinWidth);
                if (spaceLeft > spaceNeeded) {
                    this.rowWidth = this.maxWidth2 + (int)spaceLeft;
                } else {
                    this.rowWidth = this.maxWidth2 + (int)spaceNeeded;
                }
            }
            // The item starts at the height already used, and the row then grows by the item's
            // height.
            item.setYOffset(this.currentHeight);
            // A pinned item taller than the remaining height shrinks rowState's width by the
            // overflow; for example, h 50 with 30 left subtracts 20. The cast needs each
            // RenderItem added here to be a BlockBox.
            if (((BlockBox)child).isPinned() && h > this.availableHeight2) {
                this.rowState.setWidth(this.rowState.getWidth() - (h - (float)this.availableHeight2));
            }
            // availableHeight2 may go negative here. currentHeight is clamped to containerHeight
            // only when the row has a fixed height.
            this.availableHeight2 = (int)((float)this.availableHeight2 - h);
            this.currentHeight += h;
            if (this.hasFixedHeight && (float)this.currentHeight > this.containerHeight) {
                this.currentHeight = (int)this.containerHeight;
            }
            item.attachTo(this);
            // A later item replaces the earlier one as `floated`.
            this.floated = item;
            return RenderResult.OK;
        } else {
            // Text is laid out at offset 0 by the inherited layoutChild. Any other node is
            // accepted with OK and nothing else happens.
            return child instanceof TextRenderer ? this.layoutChild(child, 0, ctx) : RenderResult.OK;
        }
    }

    @Override
    public void collectAnchors(Map<String, RenderNode> anchors) {
        // The item's own anchors are registered before those of its descendants.
        if (this.floated != null) {
            registerAnchors(anchors, (RenderNode)this.floated);
            ((RenderNode)this.floated).collectAnchors(anchors);
        }

    }

    @Override
    public RenderResult finishLayout() throws IOException {
        RenderResult res = RenderResult.OK;
        PageRenderer rctx = (PageRenderer)this.getContext();
        rctx.setTransform(this.rowState.getTransform());
        rctx.setY((float)this.currentHeight);
        if (this.floated != null) {
            CssPropertyValue anchor = ((RenderNode)this.floated).element.getElement().getAttribute("id");
            // A named destination is added only for an item with an id attribute and only when the
            // current offset lies in [0, pageHeight). It is placed at that offset minus the row's
            // top spacing.
            if (anchor != null) {
                float y = rctx.getCurrentPosition().getOffset();
                if (y >= 0.0F && y < rctx.getPageHeight()) {
                    rctx.addNamedDest(y - this.getSpacingTop((float)this.availableWidth), anchor.toString());
                }
            }

            res = ((RenderNode)this.floated).finishLayout();
        }

        // endRow and popPosition run whether or not the row has an item.
        rctx.endRow();
        rctx.popPosition();
        return res;
    }

    @Override
    public boolean isForcedBreak() throws IOException {
        // A row with no item reports a forced break.
        boolean res = true;
        PageRenderer rctx = (PageRenderer)this.getContext();
        rctx.setTransform(this.rowState.getTransform());
        if (this.floated != null) {
            res = ((RenderNode)this.floated).isForcedBreak();
        }

        rctx.popPosition();
        return res;
    }

    @Override
    public int computeBreakHeight(SortItem item) throws IOException {
        int res;
        PageRenderer pr = (PageRenderer)this.getContext();
        pr.setTransform(this.rowState.getTransform());
        // `floated` has to be non-null here. The item's outer width (border total plus item width)
        // is taken before and after the break so that rowWidth moves by the difference; for
        // example, 120 before and 150 after adds 30.
        int oldW = (int)((BlockBox)this.floated).border.getTotal() + ((BlockBox)this.floated).getItemWidth();
        // For a page-break node the row is shifted down by the gap between the break position and
        // the current y, and the result is the renderer's item count. The current position is
        // cleared only when that gap is non-zero.
        if (this.floated instanceof PageBreakRenderNode) {
            float offsetY = pr.getCurrentY();
            int oldH = item.getPosition() - (int)offsetY;
            this.rowState.addOffsetY(oldH);
            res = pr.getItemCount();
            if (oldH != 0) {
                pr.clearCurrentPosition();
            }
        } else {
            res = ((BlockBox)this.floated).computeBreakHeight(item);
        }

        int newW = (int)((BlockBox)this.floated).border.getTotal() + ((BlockBox)this.floated).getItemWidth();
        pr.popPosition();
        this.rowWidth += newW - oldW;
        return res;
    }

    @Override
    public RenderResult layoutLines(List<SortItem> items, int offsetY, int height) throws IOException {
        RenderResult res = RenderResult.OK;
        if (this.floated == null) {
            return res;
        } else {
            // Delegation only happens under a PageRenderer; any other context returns OK.
            if (this.getContext() instanceof PageRenderer) {
                PageRenderer pr = (PageRenderer)this.getContext();
                pr.setTransform(this.rowState.getTransform());
                float y = pr.getCurrentY();
                // Rows outside the window from offsetY to offsetY + height are skipped: those that
                // end at or above offsetY, or that start below the window's end.
                if (y + (float)this.getHeight2() <= (float)offsetY || y > (float)(offsetY + height)) {
                    pr.popPosition();
                    return res;
                }

                // An item that allows breaking inside, crosses the window end and is shorter than
                // a page gets a break item at this row instead of being laid out. For example,
                // offsetY 0, height 800, y 790 and row height 30 reach 820 > 800. The break is
                // added only if the renderer does not already hold it.
                if (((BlockBox)this.floated).isPageBreakInside() && y + (float)this.getHeight2() > (float)(offsetY + height) && (float)this.getHeight2() < pr.getPageHeight()) {
                    BlockBox pb = this.isLeadingInParent() ? this.getParent() : (BlockBox)this.floated;
                    SortItem breakPos = this.createItem(true, 0);
                    if (!pr.containsItem(breakPos)) {
                        items.add(breakPos);
                        res = new RenderResult(1, pr);
                    }

                    pr.popPosition();
                    return res;
                }

                res = ((RenderNode)this.floated).layoutLines(items, offsetY, height);
                pr.popPosition();
            }

            return res;
        }
    }

    @Override
    public RenderContext getContext() {
        // The context comes from the item, then from the parent, and otherwise is null.
        return this.floated == null ? (this.getParent() == null ? null : this.getParent().getContext()) : ((RenderNode)this.floated).getContext();
    }

    @Override
    public boolean canBreakAt(int breakWidth) {
        boolean res = true;
        if (this.floated != null) {
            // A row with no item can break at any width.
            res &= ((RenderNode)this.floated).canBreakAt(breakWidth);
        }

        return res;
    }

    @Override
    public BlockBox getDefaultParent() {
        return (BlockBox)this.floated;
    }

    @Override
    public boolean isBlankContent() {
        if (this.hasIndent) {
            return false;
        } else {
            // An indented row is never blank. Otherwise a row is blank when it has no item or when
            // its item displays inline.
            return this.floated == null ? true : ((RenderNode)this.floated).element.getDisplay() == CssDefaults.INLINE;
        }
    }

    /**
     * Rows never collapse space with the previous row, and trimTrailingSpace below does nothing.
     */
    @Override
    public boolean shouldCollapseSpace(RowBox2 previous) {
        return false;
    }

    @Override
    public void trimTrailingSpace() {
    }

    @Override
    public StringBuilder dump(int maxLevel, int level) {
        StringBuilder indent = this.indent(level);
        StringBuilder rc = new StringBuilder(indent);
        // Prints the row's width and height truncated to ints, then the item one level deeper.
        rc.append("<row> (").append((int)this.rowState.getWidth()).append(", ").append((int)this.rowState.getHeight()).append(")\n");
        if (this.floated != null) {
            rc.append(this.floated.dump(maxLevel, level + 1));
        }

        return rc;
    }

    @Override
    public float measureSingleChild(float containerWidth) {
        if (this.floated == null) {
            // -1 stands for "no item". Otherwise the result is the item's bottom margin against
            // containerWidth.
            return -1.0F;
        } else {
            BlockBox child = (BlockBox)this.floated;
            float cBefore = child.getMarginBottom(containerWidth);
            return cBefore;
        }
    }

    @Override
    public float measureContentWidth(RenderContext ctx) {
        if (this.floated != null) {
            // A table reports its baseline offset as its content width. An empty row falls back to
            // maxWidth2, the widest minimum width recorded by addChild.
            return this.floated instanceof TableBox ? (float)this.floated.getBaselineOffset(ctx) : ((BlockBox)this.floated).measureContentWidth(ctx);
        } else {
            return (float)this.maxWidth2;
        }
    }

    @Override
    public boolean startsEmpty() {
        if (this.floated == null) {
            return true;
        } else {
            BlockBox b = (BlockBox)this.floated;
            // Rules and page-break nodes count as content even when they have no children.
            return b.getChildCount2() == 0 && !(b instanceof RuleRenderNode) && !(b instanceof PageBreakRenderNode);
        }
    }

    @Override
    public float getScaledHeight() {
        if (this.floated == null) {
            return 0.0F;
        } else {
            Length h = ((RenderNode)this.floated).getHeightLength();
            if (h.isPercent()) {
                // For a percentage height, the result is currentHeight divided by the percentage
                // resolved against 1; currentHeight is left as it is.
                float scale = h.resolve(1.0F, this.element);
                // For example, if the percentage resolves to 0.5, a currentHeight of 100 yields
                // 200.
                return (float)this.currentHeight / scale;
            } else {
                return (float)this.currentHeight;
            }
        }
    }

    @Override
    public boolean hasFloated() {
        return this.floated != null;
    }

    public boolean hasTable() {
        // True only when the item is a PageBreakRenderNode.
        return this.floated == null ? false : this.floated instanceof PageBreakRenderNode;
    }

    @Override
    public boolean isEmpty() {
        return this.floated == null;
    }

    @Override
    public boolean isInlineRoot() {
        // True only for a BoxContainer item whose placeholder is set.
        return this.floated != null && this.floated instanceof BoxContainer && ((BoxContainer)this.floated).placeholder != null;
    }
}
