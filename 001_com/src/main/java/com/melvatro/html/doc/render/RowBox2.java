/*
 * Builds one horizontal line of inline items inside a block and later paints it and finds page
 * breaks in it. addChild and layoutChild append items left to right while room remains. As they
 * go, they track the used width in computedWidth, the remaining room in availableHeight2, the
 * largest baseline offset in maxWidth2 and the line height in offsetY. arrangeChildren then fixes
 * the final order once. layoutLines and computeBreakHeight place page breaks, and finishLayout
 * emits the children with alignment or justification offsets. layoutLines, finishLayout and
 * isForcedBreak each set the renderer's output context and pop one renderer position before every
 * return.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssPropertyValue;
import com.melvatro.html.doc.StyleUtil.HorizontalAlign;
import com.melvatro.html.doc.StyleUtil.WhiteSpace;
import com.melvatro.html.doc.render.RenderNode.LayoutPass;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderContext.SortItem;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.BoxMetrics;
import com.melvatro.html.doc.util.Dimension2;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlTagType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RowBox2 extends BlockBox {

    /**
     * Supplies the initial available size, the x and y used by getOffsetX, getDepth and dump, and
     * the output context that the page-side methods select.
     */
    public final BoxMetrics metrics;

    /**
     * Items in display order. Each item's x offset is the sum of the layout widths of the items
     * before it.
     */
    protected ArrayList<RenderItem> children;

    /**
     * Remaining horizontal room on the line. It starts at the metrics' available size, shrinks by
     * each added item's layout width, and is the width passed to breakLine.
     */
    public int availableHeight2;
    /**
     * Holds the original available size and is never reduced. It clamps computedWidth for
     * fixed-width rows and is the fallback alignment width.
     */
    public int containerHeight;
    /**
     * Largest baseline offset seen among the children. Adding the largest part below the baseline
     * to it gives offsetY.
     */
    public int maxWidth2;
    /**
     * When true, an item wider than availableWidth can still be accepted into an empty row, and
     * computedWidth is clamped to containerHeight.
     */
    protected boolean fixedWidth;
    /**
     * Set when the constructor's indent is positive. It makes isBlankContent return false.
     */
    protected boolean hasIndent;
    /**
     * Guards arrangeChildren so its reordering runs at most once.
     */
    protected boolean closed;
    /**
     * Set by layoutChild after a text fragment is either rejected or accepted without being
     * suppressed.
     */
    protected boolean hasFloat;

    /**
     * Both width budgets start at the metrics' available size. This class never changes
     * availableWidth, but availableHeight2 shrinks as items are added.
     */
    public RowBox2(BlockBox parent, BoxMetrics m, boolean fixedWidth, int indent) {
        super(null);
        setParent(parent);
        this.metrics = m;
        this.fixedWidth = fixedWidth;

        // A computedWidth above zero is how addChild tells that the row already holds content.
        this.computedWidth = 0;
        this.maxWidth2 = 0;

        this.containerHeight = (int) m.getAvailableSize();
        this.availableHeight2 = (int) m.getAvailableSize();
        this.availableWidth = this.availableHeight2;

        this.hasIndent = indent > 0;
        this.children = new ArrayList<RenderItem>();
    }

    /**
     * Does nothing; the row's content is built incrementally through addChild and layoutChild
     * instead.
     */
    @Override
    public RenderResult layout(LayoutPass layoutPass) {
        return RenderResult.OK;
    }

    @Override
    public void collectAnchors(Map<String, RenderNode> anchors) {
        if (this.children != null) {
            // The double cast views the RenderItem list as RenderNode without copying. Each
            // element is checked at runtime when assigned to item.
            for (RenderNode item : (ArrayList<RenderNode>) (ArrayList) this.children) {
                registerAnchors(anchors, item);
                item.collectAnchors(anchors);
            }
        }
    }

    /**
     * A non-OK result carrying the item's layout width tells the caller the item did not fit. A
     * TextRenderer is passed to layoutChild to be broken, and any other node is ignored with OK.
     */
    public RenderResult addChild(RenderNode node, RenderContext rc) {

        if (node instanceof RenderItem) {
            RenderItem item = (RenderItem) node;
            float layoutWidth = item.getLayoutWidth();

            // Example: with availableWidth 300 and an item 320 wide, a non-fixed row rejects it at
            // once.
            if (layoutWidth > availableWidth && !fixedWidth)
                return new RenderResult(layoutWidth);

            // The first test rejects an item that fits the full width but not the remaining room.
            // For example, with availableWidth 300 and 200 already used, availableHeight2 is 100,
            // so an item 150 wide is rejected. The second test stops a full-width item from
            // joining a row that already has content. A fixed-width empty row therefore passes
            // both tests with a 320-wide item.
            if (layoutWidth < availableWidth && layoutWidth > availableHeight2 ||
                    (layoutWidth >= availableWidth && this.computedWidth > 0))
                return new RenderResult(layoutWidth);

            // Trims trailing whitespace on the latest TextBox already in the row, skipping
            // TextBox2 entries, before the new item is appended.
            trimTrailingSpace();

            if (item instanceof TableBox)
                ((TableBox) item).owner = this;

            // A list marker registers this row as a float with the context. It turns the context
            // visible when the marker carries a float box.
            if (item instanceof ListMarkerBox) {
                ((ListMarkerBox) item).owner = this;

                rc.addFloat(this);

                if (((ListMarkerBox) item).getFloatBox() != null)
                    rc.setVisible(true);
            }

            int height = item.getHeightInt();
            int baseOffset = item.getBaselineOffset(rc);

            // verticalDiff is the current descent: line height minus the largest baseline offset.
            // baseDiff is the new item's descent.
            float verticalDiff = this.offsetY - this.maxWidth2;
            float baseDiff = height - baseOffset;

            // Example: a row with maxWidth2 10 and offsetY 14 has a descent of 4. Adding an item
            // of height 20 with baseline 15 gives baseDiff 5. maxWidth2 becomes 15 and offsetY
            // becomes 15 + 5 = 20. verticalDiff is taken before maxWidth2 changes, so the old
            // descent is kept when it is the larger one.
            if ((baseOffset > this.maxWidth2 || height > this.offsetY || baseDiff > verticalDiff)) {

                this.maxWidth2 = Math.max(this.maxWidth2, baseOffset);

                if (verticalDiff > baseDiff)
                    this.offsetY = this.maxWidth2 + (int) (verticalDiff);
                else
                    this.offsetY = this.maxWidth2 + (int) (baseDiff);
            }

            // The item starts where the previous used width ends, so items are laid out left to
            // right.
            item.setOffsetX(this.computedWidth);

            // The int cast truncates, so fractional widths slowly lose precision in the remaining
            // room.
            this.availableHeight2 = (int) (this.availableHeight2 - layoutWidth);
            this.computedWidth += layoutWidth;
            if (fixedWidth && this.computedWidth > containerHeight)// clamp to the container width
                this.computedWidth = containerHeight;

            item.attachTo(this);

            this.children.add(item);
            return RenderResult.OK;
        } else if (node instanceof TextRenderer) {
            return layoutChild(node, 0, rc);
        }
        return RenderResult.OK;
    }

    /**
     * Walks back from the end past every TextBox2 and stops at the first other item, trimming it
     * only if it is a TextBox. An empty row does nothing.
     */
    public void trimTrailingSpace() {
        int index = this.children.size() - 1;
        while (index >= 0) {
            RenderItem text = children.get(index);
            if (text instanceof TextBox2) {
                --index;
            } else {
                if (text instanceof TextBox)
                    ((TextBox) text).trimTrailing();
                break;
            }
        }
    }

    /**
     * RenderItems go straight to addChild. A TextRenderer is cut into a TextBox no wider than the
     * remaining room, starting at startOffset, and the break call is also told whether the row is
     * still empty.
     */
    public RenderResult layoutChild(RenderNode node, int startOffset, RenderContext rc) {
        if (node instanceof RenderItem)
            return addChild(node, rc);

        if (node instanceof TextRenderer) {
            TextRenderer text = (TextRenderer) node;

            TextBox textBox = text.breakLine(this, startOffset, this.availableHeight2, this.children.isEmpty(), rc);
            RenderResult result = addChild(textBox, rc);

            // A rejected fragment's result is passed back unchanged. A suppressed fragment counts
            // as fully placed. Otherwise the result carries the fragment's flags2 with its second
            // argument set to true.
            if (result != RenderResult.OK) {
                hasFloat = true;
                return result;
            } else if (textBox.suppressed)
                return RenderResult.OK;
            else {
                hasFloat = true;
                return new RenderResult(textBox.flags2, true);
            }

        }
        return RenderResult.OK;
    }

    /**
     * Finalizes the row once: a row holding only a line break or only wrapped text gets its height set;
     * otherwise pinned items are moved to the front and, for right-to-left content, a leading checkbox or
     * wrapped text is moved to the end, after which the horizontal offsets are recomputed.
     */
    public void arrangeChildren(RenderNode child) {
        // Later calls return immediately, even if children were added after the first call.
        if (closed) return;
        closed = true;

        if (this.children == null || this.children.size() == 0) return;

        // A row holding only a BR container loses it and gets height 0, so it adds no vertical
        // space.
        if (this.children.size() == 1 &&
                (this.children.get(0) instanceof BoxContainer) && ((BlockBox) this.children.get(0)).getElement().getTagType() == HtmlTagType.BR) {
            this.children.remove(0);
            setOffsetY(0);
            return;
        }
        // For a lone TextBox2, the height comes from the given child's element value when there is
        // one. Otherwise it comes from the wrapped line height, and the box is marked wrapped.
        if (this.children.size() == 1 && (this.children.get(0) instanceof TextBox2)) {
            if (child != null && child.getElement() != null)
                setOffsetY((int) child.getElement().getNumericValue());
            else {
                setOffsetY(((TextBox2) this.children.get(0)).getWrappedLineHeight());
                ((TextBox2) this.children.get(0)).setWrapped();
            }
            return;
        }
        // When the parent's layout style is not right-to-left, the method returns here and the
        // children keep the order in which they were added.
        if (!getParent().getElement().getLayoutStyle().isRtl()) {
            if (children != null && children.size() > 0 && getParent().getElement().getLayoutStyle().isRtl()) {
                RenderItem checkbox = children.get(0);
                if (checkbox instanceof CheckboxBox || checkbox instanceof TextBox2) {
                    children.remove(0);
                    children.add(checkbox);
                    float width = 0f;
                    for (RenderItem child2 : children) {
                        child2.setOffsetX(width);
                        width += child2.getLayoutWidth();
                    }
                }
            }
            return;
        }

        // Each pinned item is inserted at the head. Each other item goes just before the first
        // pinned item already in the copy, or at the end if none is there. Example: A, P, B with
        // only P pinned gives A, then P A, then B P A. With no pinned items the order is
        // unchanged.
        ArrayList<RenderItem> copy = new ArrayList<RenderItem>(this.children.size());

        for (RenderItem item : this.children) {
            if (item.isPinned())
                copy.add(0, item);
            else {
                int index = 0;
                while (index < copy.size() && !copy.get(index).isPinned())
                    index++;
                copy.add(index, item);
            }
        }
        // A CheckboxBox or TextBox2 at the head of the copy is rotated to the end.
        if (getParent().getElement().getLayoutStyle().isRtl()) {
            RenderItem checkbox = copy.get(0);
            if (checkbox instanceof CheckboxBox || checkbox instanceof TextBox2) {
                copy.remove(0);
                copy.add(checkbox);
            }
        }
        // Offsets are recomputed because reordering invalidates the positions that addChild
        // assigned.
        float width = 0f;
        for (RenderItem item : copy) {
            item.setOffsetX(width);
            width += item.getLayoutWidth();
        }

        this.children = copy;
    }

    /**
     * Sums the metrics' y along the parent chain. Example: a row at y 12 under a parent reporting
     * 40 gives 52.
     */
    @Override
    public int getDepth() {
        int depth = 0;
        if (metrics != null) depth = (int) metrics.getY();
        if (getParent() != null) return depth + getParent().getDepth();
        return depth;
    }

    /**
     * Sums the metrics' x along the parent chain, in the same way as getDepth.
     */
    @Override
    public int getOffsetX() {
        int x = 0;
        if (metrics != null) x = (int) metrics.getX();
        if (getParent() != null) return x + getParent().getOffsetX();
        return x;
    }

    /**
     * Returns the root unchanged; a row adds no wrapper.
     */
    @Override
    public RenderNode wrapElement(RenderNode root) {
        return root;
    }

    public BlockBox getDefaultParent() {
        return null;
    }

    public boolean isInlineRoot() {
        return false;
    }

    @Override
    public int getChildCount() {
        return children.size();
    }

    /**
     * Returns the stored largest baseline offset, not a summed width.
     */
    public float getContentWidth() {
        return maxWidth2;
    }

    /**
     * Recomputes from the children: TextBox baselines and each BoxContainer's own
     * measureContentWidth, taking the maximum. Other child types are ignored, and an empty list
     * yields 0. maxWidth2 is returned only when the list is null.
     */
    @Override
    public float measureContentWidth(RenderContext rc) {
        if (children != null) {
            int maxBaseline = 0;

            for (RenderNode child : (ArrayList<RenderNode>) (ArrayList) children) {
                if (child instanceof TextBox)
                    maxBaseline = Math.max(maxBaseline, ((TextBox) child).getBaselineOffset(rc));

                else if (child instanceof BoxContainer)
                    maxBaseline = Math.max(maxBaseline, (int) ((BlockBox) child).measureContentWidth(rc));
            }
            return maxBaseline;
        }
        return maxWidth2;
    }

    /**
     * Delegates to the inherited getLayoutWidth.
     */
    public float getHeight() {
        return getLayoutWidth();
    }

    /**
     * Deducts size from the remaining room only if it fits, leaving it unchanged otherwise.
     * Example: with 50 left, 60 fails, while 30 succeeds and leaves 20. The int cast truncates
     * fractional results.
     */
    public boolean consumeHeight(float size) {
        if (this.availableHeight2 < size) return false;
        this.availableHeight2 = (int) (this.availableHeight2 - size);
        return true;
    }

    /**
     * Returns -1 as a sentinel unless the row holds exactly one BlockBox.
     */
    public float measureSingleChild(float height) {
        if (children.size() == 1 && children.get(0) instanceof BlockBox)
            return ((BlockBox) children.get(0)).measureSingle(height);
        return -1;
    }

    /**
     * Checks whether the row or any of its children crosses the end of the window from startY to
     * startY + length. Matching break items are added to breaks, and a non-OK result is returned
     * when a new one was added.
     */
    @Override
    public RenderResult layoutLines(List<SortItem> breaks, int startY, int length) throws IOException {
        RenderResult result = RenderResult.OK;
        PageRenderer ctx = (PageRenderer) getContext();

        ctx.setOutputContext(this.metrics.getOutputContext());

        float pageY = ctx.getCurrentY();
        // The row lies wholly above the window, or begins past its end, so there is nothing to
        // break.
        if (pageY + getHeight2() <= startY) {
            ctx.popPosition();
            return result;
        }
        if (pageY > startY + length) {
            ctx.popPosition();
            return result;
        }

        // a single wrapped text line adds its line height
        int addHeight = 0;
        if (children.size() == 1 && (children.get(0) instanceof TextBox2) && children.get(0).getHeight2() == 1)
            addHeight = ((TextBox2) children.get(0)).getWrappedLineHeight();

        // When isPageBreakInside holds, the row overruns the window and the row is shorter than
        // the renderer's height, one break is made for the whole row. It is made for the parent
        // instead when this row is the parent's first segment, and ctx.containsItem prevents
        // adding a duplicate.
        if (isPageBreakInside() && pageY + getHeight2() > startY + length && this.getHeight2() < ctx.getHeight()) {
            SortItem breakHere = (isLeadingInParent() ? getParent() : this).createBreakItem(true, 0);
            if (!ctx.containsItem(breakHere)) {
                breaks.add(breakHere);
                result = new RenderResult(1, ctx);
            }
            ctx.popPosition();
            return result;
        }

        if (this.children != null) {
            for (RenderItem item : this.children) {

                // These child types are measured directly against the window. Every other child is
                // asked to place its own breaks recursively.
                if (item instanceof StyleUtilBox || item instanceof InputBox || item instanceof TextAreaBox ||
                        item instanceof TextBox || item instanceof CheckboxBox ||
                        item instanceof TextBox2 ||
                        item instanceof RuleRenderNode) {
                    int offsetY = (int) pageY;
                    // An absolutely positioned row with a non-auto top is shifted down by its top
                    // property.
                    if (isAbsolutelyPositioned() && !element.getTop().isAuto()) {
                        offsetY += element.getStyle().getIntProperty("top", 0);
                    }
                    int addDepth = 0;

                    // For the parent's last segment, the border, padding and margin of enclosing
                    // root boxes without a background or border are summed. That sum counts only
                    // once an ancestor with a background or border is reached, and then its border
                    // and padding are added as well.
                    if (isTrailingInParent()) {
                        int add = 0;
                        BlockBox parent = getParent();
                        while (parent != null && parent.isRoot() && !parent.hasBackground() && !parent.hasBorder()) {
                            add += parent.getBorderHeight() + parent.getPaddingHeight() + parent.getMarginHeight();
                            parent = parent.getParent();
                        }
                        if (parent != null && (parent.hasBackground() || parent.hasBorder())) {
                            addDepth = parent.getBorderHeight() + parent.getPaddingHeight() + add;
                        }
                    }

                    // The item's bottom is the row top plus the row baseline, minus the item's
                    // baseline, plus the item's height. Example: pageY 700, maxWidth2 12, baseline
                    // 10 and height 14 give 716. That exceeds a window ending at 710, so a break
                    // is needed.
                    if (offsetY + this.maxWidth2 -
                            item.getBaselineOffset(ctx) + item.getHeightInt() + addHeight + addDepth > startY + length) {
                        int breakPosition = startY + length;

                        BlockBox refItem = isLeadingInParent() ? getParent() : (BlockBox) item;

                        SortItem breakHere;
                        // Only a reference item taller than the window gets a break position
                        // inside it, for example 710 - 700 + margin. Otherwise the break sits at
                        // its left margin.
                        if (refItem.getHeightInt() > length)
                            breakHere = refItem.createBreakItem(true, breakPosition - offsetY + refItem.getMarginLeft());
                        else
                            breakHere = refItem.createBreakItem(true, refItem.getMarginLeft());

                        if (!ctx.containsItem(breakHere)) {
                            breaks.add(breakHere);
                            result = new RenderResult(1, ctx);
                        }
                    }
                } else {
                    RenderResult r = ((RenderNode) item).layoutLines(breaks, startY, length);
                    // The last non-OK result from a child is the one returned.
                    if (r != RenderResult.OK)
                        result = r;
                }
            }
        }
        ctx.popPosition();
        return result;
    }

    @Override
    public int computeMeasure(float autoWidth) throws ForcedTerminationException {
        // Unless the parent uses pre or pre-wrap white space, the measure is the largest value
        // reported by any child. A preformatted line is measured as a whole, using the row's used
        // width.
        WhiteSpace whiteSpace = getParent().element.getWhiteSpace();
        if (whiteSpace != WhiteSpace.Pre && whiteSpace != WhiteSpace.PreWrap) {
            float max = 0;
            if (children != null) {
                for (RenderItem child : children) {
                    max = Math.max(max, ((RenderNode) child).computeMeasure(autoWidth));
                }
            }
            return (int) max;
        }
        return (int) this.computedWidth;
    }

    @Override
    public int computeBreakHeight(SortItem breakPoint) throws IOException {
        PageRenderer ctx = (PageRenderer) getContext();

        if (this.children != null) {
            ctx.setOutputContext(this.metrics.getOutputContext());

            float pageY = ctx.getCurrentY();

            int breakSize = breakPoint.getPosition();

            float remain = 0;
            // When the break point is an ancestor of this row, the scan is skipped and the row's
            // height is recomputed below.
            boolean replaceHeight = breakPoint.isAncestorOf(this);
            for (Iterator<RenderItem> i = children.iterator(); !replaceHeight && i.hasNext();) {
                RenderItem child = i.next();
                // Looks for the first direct-measure child whose span strictly contains the break
                // position. Example: pageY 500, break 510 and a child end of 14 give 510 < 514, so
                // remain is 10.
                if ((child instanceof StyleUtilBox || child instanceof InputBox || child instanceof TextAreaBox ||
                        child instanceof TextBox || child instanceof CheckboxBox ||
                        child instanceof TextBox2 ||
                        child instanceof RuleRenderNode) && breakSize > pageY && breakSize < (pageY + measureChildEnd(child, ctx))) {
                    remain = breakSize - pageY;
                    break;
                }
            }
            // A positive remainder on a row shorter than the renderer's height is stored in the
            // metrics, and the current position is popped and cleared.
            if (remain > 0 && offsetY < ctx.getHeight()) {
                this.metrics.setRemainder(remain);
                ctx.popPosition();
                ctx.clearCurrentPosition();
                return ctx.getItemCount();
            } else {
                // Otherwise the baseline and height are rebuilt from every child, letting nested
                // boxes recompute their own break heights first. The height never drops below the
                // previous offsetY.
                int offsetY0 = offsetY;

                for (RenderItem item : this.children) {
                    int baseline = item.getBaselineOffset(ctx);
                    if (baseline > maxWidth2)
                        maxWidth2 = baseline;
                    if (item instanceof StyleUtilBox || item instanceof InputBox || item instanceof TextAreaBox ||
                            item instanceof TextBox || item instanceof CheckboxBox ||
                            item instanceof TextBox2 ||
                            item instanceof RuleRenderNode) {
                        offsetY0 = Math.max(offsetY0, measureChildEnd(item, ctx));
                    } else {
                        ((BlockBox) item).computeBreakHeight(breakPoint);
                        offsetY0 = Math.max(offsetY0, measureChildEnd(item, ctx));
                    }
                }
                offsetY = offsetY0;
                ctx.popPosition();
            }
        }
        return ctx.getItemCount();
    }

    /**
     * Raises maxWidth2 to the child's baseline offset if that is larger, then returns maxWidth2
     * plus the child's descent. Example: maxWidth2 12 with a child of height 20 and baseline 15
     * raises maxWidth2 to 15 and returns 20.
     */
    protected int measureChildEnd(RenderItem child, RenderContext ctx) {
        int h = child.getHeightInt();
        int baseOffset = child.getBaselineOffset(ctx);
        float baseDiff = h - baseOffset;
        if (baseOffset > maxWidth2)
            maxWidth2 = baseOffset;
        return maxWidth2 + (int) (baseDiff);
    }

    @Override
    public RenderResult finishLayout() throws IOException {
        RenderResult result = RenderResult.OK;
        PageRenderer ctx = (PageRenderer) getContext();

        ctx.setOutputContext(this.metrics.getOutputContext());

        Dimension2 dim = ctx.getCurrentOffset();

        // When the renderer is not finished and the current offset's x has reached its height, a
        // result built from the context is returned without emitting anything.
        if (!ctx.isFinished() && dim.getX() >= ctx.getHeight()) {
            RenderResult r = new RenderResult(ctx);
            ctx.popPosition();
            return r;
        }

        // A row whose bottom, x plus offsetY, is still negative is skipped unless the parent has a
        // fixed width.
        if (dim.getX() + this.offsetY < 0 && !getParent().isFixedWidth()) {
            ctx.popPosition();
            return RenderResult.OK;
        }
        boolean rtl = getParent().getElement().isRtl();

        if (this.children != null) {
            HorizontalAlign ha = getParent().element.getTextAlign();
            // Justified text falls back to left alignment when the last TextBox was trimmed or
            // suppressed, or when the white space is pre or pre-wrap.
            if (ha == HorizontalAlign.Justify) {
                RenderItem last = getLastChild();
                if (last instanceof TextBox &&
                        (((TextBox) last).trailingTrimmed || ((TextBox) last).suppressed)) {
                    ha = HorizontalAlign.Left;
                } else {
                    WhiteSpace whiteSpace = getParent().element.getWhiteSpace();
                    if (whiteSpace == WhiteSpace.Pre || whiteSpace == WhiteSpace.PreWrap) {
                        ha = HorizontalAlign.Left;
                    }
                }
            }

            if (ha != HorizontalAlign.Justify) {

                int availWidth;
                // A parent with a display value or positioning supplies the alignment width: its
                // offsetY when it has a fixed width, otherwise its computedWidth.
                if (this.parent != null && (this.parent.getDisplay() != null || this.parent.isPositioned())) {
                    availWidth = parent.isFixedWidth() ? parent.offsetY : (int) parent.computedWidth;
                } else {
                    availWidth = containerHeight;
                }
                if (ha == HorizontalAlign.Center) {
                    // Example: an alignment width of 400 and a used width of 300 shift the row by
                    // 50.
                    float offset = (availWidth - computedWidth) / 2;
                    ctx.pushPosition(new Dimension2(offset, 0));
                } else if ((ha == HorizontalAlign.Right) || rtl) {
                    // Right-to-left rows subtract the parent's right-align offset. Example: right
                    // alignment with 400 available, 300 used and an offset of 0 shifts the row by
                    // 100. When there is no room left the shift is 0.
                    float offset = rtl ? parent.getRightAlignOffset(availWidth) : 0.0f;
                    if ((availWidth > (computedWidth - offset))) {
                        offset = availWidth - computedWidth - offset;
                    } else {
                        offset = 0.0f;
                    }
                    ctx.pushPosition(new Dimension2(offset, 0));
                }

                for (RenderItem item : this.children) {
                    if (((RenderNode) item).element == null) continue;

                    // Each child's custom anchor-name property becomes a named destination. If the
                    // context has an alternate page, it also opens a link, labelled with the
                    // element text or with the anchor name when the text is blank.
                    CssPropertyValue anchor = ((RenderNode) item).element.getStyle().getProperty("melvatro-anchor-name");
                    if (anchor != null) {
                        ctx.addNamedDest(dim.getX() - getBorderTop(availableWidth), anchor.toString());
                        if (ctx.hasAltPage()) {
                            String name = ((RenderNode) item).element.getText();
                            if (name.trim().length() == 0)
                                name = anchor.toString();
                            ctx.beginLink(1, name, "#" + anchor.toString(), this);
                        }
                    }
                    anchor = ((RenderNode) item).element.getStyle().getProperty("id");
                    if (anchor != null) {
                        ctx.addNamedDest(dim.getX() - getBorderTop(availableWidth), anchor.toString());
                    }
                    // Emission stops at the first child that does not return OK, and that result
                    // is kept.
                    RenderResult r = ((RenderNode) item).finishLayout();
                    if (r != RenderResult.OK) {
                        result = r;
                        break;
                    }
                }
                // This pop matches the single push made above for center, right or right-to-left
                // alignment.
                if ((ha == HorizontalAlign.Right) || (ha == HorizontalAlign.Center) || rtl)
                    ctx.popPosition();

            } else {// justify
                // The first pass counts spaces across TextBoxes, telling the last one that it is
                // last, and registers anchors for the other children.
                int cnt = 0;
                for (Iterator<RenderItem> it = this.children.iterator(); it.hasNext();) {
                    RenderItem item = it.next();

                    if (item instanceof TextBox) {
                        TextBox textBox = (TextBox) item;
                        cnt += textBox.countSpaces(!it.hasNext());
                    } else if (((RenderNode) item).element != null) {
                        CssPropertyValue anchor = ((RenderNode) item).element.getStyle().getProperty("melvatro-anchor-name");
                        if (anchor != null) {
                            ctx.addNamedDest(dim.getX() - getBorderTop(availableWidth), anchor.toString());
                            if (ctx.hasAltPage()) {
                                String name = ((RenderNode) item).element.getText();
                                if (name.trim().length() == 0)
                                    name = anchor.toString();
                                ctx.beginLink(1, name, "#" + anchor.toString(), this);
                            }
                        }
                        anchor = ((RenderNode) item).element.getStyle().getProperty("id");
                        if (anchor != null) {
                            ctx.addNamedDest(dim.getX() - getBorderTop(availableWidth), anchor.toString());
                        }
                    }
                }

                // Spreads the unused width evenly over the spaces. Example: 400 available, 370
                // used and 10 spaces give 3 per space. With no spaces the divisor is 1.
                float step = (availableWidth - computedWidth) / Math.max(1, cnt);
                cnt = 0;
                for (Iterator<RenderItem> it = children.iterator(); it.hasNext();) {
                    RenderItem item = it.next();
                    // Each item shifts right by the spaces counted before it multiplied by step.
                    ctx.pushPosition(new Dimension2(cnt * step, 0));
                    RenderResult r;

                    if (item instanceof TextBox) {
                        TextBox textBox = (TextBox) item;
                        r = textBox.renderText(ctx, step, !it.hasNext());
                        cnt += textBox.countSpaces(!it.hasNext());
                    } else {
                        r = ((RenderNode) item).finishLayout();
                    }

                    ctx.popPosition();

                    if (r != RenderResult.OK) {
                        // The extra pop also releases the row's own position before the early
                        // return.
                        ctx.popPosition();
                        return r;
                    }
                }
            }
        }
        ctx.popPosition();
        return result;
    }

    @Override
    public boolean isForcedBreak() throws IOException {
        boolean result = true;
        PageRenderer ctx = (PageRenderer) getContext();

        ctx.setOutputContext(this.metrics.getOutputContext());

        Dimension2 dim = ctx.getCurrentOffset();

        // Uses the same offset checks as finishLayout, but both of them report a forced break.
        if (!ctx.isFinished() && dim.getX() >= ctx.getHeight()) {
            ctx.popPosition();
            return true;
        }

        if (dim.getX() + this.offsetY < 0) {
            ctx.popPosition();
            return true;
        }

        boolean rtl = getParent().getElement().isRtl();
        if (this.children != null) {
            HorizontalAlign ha = getParent().element.getTextAlign();
            if (ha == HorizontalAlign.Justify) {
                RenderItem last = getLastChild();
                if (last instanceof TextBox &&
                        (((TextBox) last).trailingTrimmed || ((TextBox) last).suppressed)) {
                    ha = HorizontalAlign.Left;
                } else {
                    WhiteSpace whiteSpace = getParent().element.getWhiteSpace();
                    if (whiteSpace == WhiteSpace.Pre || whiteSpace == WhiteSpace.PreWrap) {
                        ha = HorizontalAlign.Left;
                    }
                }
            }

            if (ha != HorizontalAlign.Justify) {
                int availWidth;
                if (this.parent != null && (this.parent.getDisplay() != null || this.parent.isPositioned())) {
                    // Unlike finishLayout, the fixed-width parent's offsetY is not used here.
                    availWidth = (int) parent.computedWidth;
                } else {
                    availWidth = containerHeight;
                }
                if (ha == HorizontalAlign.Center) {
                    float offset = (availWidth - computedWidth) / 2;
                    ctx.pushPosition(new Dimension2(offset, 0));
                } else if ((ha == HorizontalAlign.Right) || rtl) {
                    float offset = rtl ? parent.getRightAlignOffset(availWidth) : 0.0f;
                    if ((availWidth > (computedWidth - offset))) {
                        offset = availWidth - computedWidth - offset;
                    } else {
                        offset = 0.0f;
                    }
                    ctx.pushPosition(new Dimension2(offset, 0));
                }

                // The row is a forced break only if every child with an element is one. A row with
                // no children stays true.
                for (RenderItem item : this.children) {
                    if (((RenderNode) item).element != null && !((RenderNode) item).isForcedBreak()) {
                        result = false;
                        break;
                    }
                }
                if ((ha == HorizontalAlign.Right) || (ha == HorizontalAlign.Center) || rtl)
                    ctx.popPosition();

            } else {// justify
                int cnt = 0;
                float step = 0;
                // In justify mode, any child that is not a forced break ends the check with false,
                // including children without an element.
                for (RenderItem item : this.children) {

                    ctx.pushPosition(new Dimension2(cnt * step, 0));

                    boolean b;
                    if (item instanceof TextBox) {
                        TextBox textBox = (TextBox) item;
                        b = textBox.isForcedBreak();
                    } else {
                        b = ((RenderNode) item).isForcedBreak();
                    }

                    ctx.popPosition();

                    if (!b) {
                        ctx.popPosition();
                        return b;
                    }
                }
            }
        }
        ctx.popPosition();
        return result;
    }

    /**
     * Returns the first non-null context found among the children, then falls back to the
     * parent's. It returns null when there is no parent.
     */
    @Override
    public RenderContext getContext() {
        if (this.children != null && !children.isEmpty()) {
            for (RenderItem item : this.children) {
                RenderContext rc = ((RenderNode) item).getContext();
                if (rc != null)
                    return rc;
            }
        }
        return getParent() == null ? null : getParent().getContext();
    }

    /**
     * For right, center or right-to-left alignment, a trailing space on the last TextBox is
     * measured with its parent element's font and added back. The compound += truncates to int.
     * Example: 400 available, 296 used and a space width of 4 give 108 for right and 54 for
     * center, before the box's top margin is added.
     */
    public int getAlignOffset(RenderNode box) {
        int offset = 0;

        float space_wh = 0;
        HorizontalAlign ha = getParent().element.getTextAlign();
        if (ha == HorizontalAlign.Right || (ha == HorizontalAlign.Center) || getParent().element.isRtl()) {
            RenderItem r = null;
            if (this.children != null && this.children.size() > 0) {
                r = this.children.get(this.children.size() - 1);
            }
            if (r != null && r instanceof TextBox && ((TextBox) r).endsWithSpace()) {
                RenderNode rr = ((RenderNode) r).getParent();
                if (rr != null)
                    space_wh = rr.element.getFont().measureText(" ", box.canSplit());
            }
        }

        int availWidth = parent != null ? (int) parent.computedWidth : containerHeight;
        if ((ha == HorizontalAlign.Right) || getParent().element.isRtl()) {
            offset += availWidth > computedWidth ? (availWidth - computedWidth + space_wh) : 0;
        } else if (ha == HorizontalAlign.Center) {
            offset += (availWidth - computedWidth + space_wh) / 2;
        }
        return offset + (int) box.getMarginTop();
    }

    /**
     * Asks the parent, which must be a BoxContainer, whether this row is its first segment.
     */
    protected boolean isLeadingInParent() {
        return ((BoxContainer) getParent()).isFirstSegment(this);
    }

    /**
     * Asks the parent, which must be a BoxContainer, whether this row is its last segment.
     */
    protected boolean isTrailingInParent() {
        return ((BoxContainer) this.getParent()).isLastSegment(this);
    }

    /**
     * Concatenates the children's strings in brackets. isBlankContent and shouldCollapseSpace rely
     * on an empty text box printing as "".
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("[");
        if (children != null)
            for (RenderItem item : children) {
                buf.append(item.toString());
            }
        buf.append("]");
        return buf.toString();
    }

    /**
     * Writes the row's position at the given indent, with each child one level deeper.
     */
    @Override
    public StringBuilder dump(int depth, int offset) {
        StringBuilder tab = indent(offset);
        StringBuilder buf = new StringBuilder(tab);
        buf.append("<row> ").append("(").append((int) metrics.getX()).append(", ").append((int) metrics.getY()).append(")\n");
        if (children != null)
            for (RenderItem child : children) {
                buf.append(child.dump(depth, offset + 1));
            }
        return buf;
    }

    /**
     * The first child is cast to BlockBox. The row counts as starting empty when that child has no
     * children and zero inner height and is not a rule.
     */
    public boolean startsEmpty() {
        if (children.size() == 0) return true;

        BlockBox child = (BlockBox) children.get(0);
        if (child.getChildCount() == 0 &&
                child.getInnerHeight(0) == 0 && !(child instanceof RuleRenderNode))
            return true;

        return false;
    }

    public boolean isSingleBlock() {
        if (children.size() != 1) return false;
        RenderNode child = (RenderNode) children.get(0);
        return child instanceof BoxContainer || child instanceof TableBox;
    }

    public boolean isEmpty() {
        return children.size() == 0;
    }

    // true if the row has no indent and holds nothing but empty text boxes
    public boolean isBlankContent() {
        if (hasIndent) return false;
        if (children.size() == 0) return true;

        for (RenderItem child : children) {
            if (child instanceof TextBox2 || !(child instanceof TextBox) || !"".equals(child.toString()))
                return false;
        }
        return true;
    }

    /**
     * True only for a one-child row whose child is a TextBox2 printing as "". It also needs a
     * given prev row that either is not a RowBox or has blank content.
     */
    public boolean shouldCollapseSpace(RowBox2 prev) {
        if (children.size() == 0) return false;
        if (children.size() == 1) {
            RenderItem child = getLastChild();
            if (prev != null && (!(prev instanceof RowBox) || prev.isBlankContent())) {
                if (child instanceof TextBox2 && "".equals(child.toString()))
                    return true;
            }
        }
        return false;
    }

    public RenderItem getLastChild() {
        if (children == null || children.size() == 0) return null;
        return children.get(children.size() - 1);
    }

    /**
     * Returns the item before node, or null when node is first or the list is empty. If node is
     * absent, the last item is returned. Example: for A B C, B gives A, A gives null, and an
     * absent node gives C.
     */
    public RenderItem getPreviousChild(RenderNode node) {
        if (children == null || children.size() == 0) return null;
        Iterator<RenderItem> iterator = children.iterator();
        RenderItem previous = iterator.next();
        if (previous == node) return null;
        while (iterator.hasNext()) {
            RenderItem next = iterator.next();
            if (next == node) return previous;
            previous = next;
        }
        return previous;
    }

    /**
     * A FlexRowBox reports its used width. Otherwise each child with a non-auto percentage length
     * may raise the result to its preferred size divided by the length resolved against a base of
     * 1. For example, a preferred size of 50 and a resolved value of 0.25 give 200.
     */
    public float getMaxChildHeight() {
        if (children == null || children.size() == 0) return 0;
        if (this instanceof FlexRowBox) {
            return this.computedWidth;
        } else {
            Iterator<RenderItem> iterator = children.iterator();
            float max = this.computedWidth;
            while (iterator.hasNext()) {
                RenderItem next = iterator.next();
                Length l = ((RenderNode) next).getLength();
                if (l.isPercent() && !l.isAuto()) {
                    float h = next.getPreferredSize();
                    float v = h / l.resolve(1, element);
                    max = Math.max(max, v);
                }
            }
            return max;
        }
    }

    /**
     * Returns a new list holding the ListMarkerBox children in order.
     */
    public ArrayList<ListMarkerBox> getListMarkers() {
        ArrayList<ListMarkerBox> params = new ArrayList<ListMarkerBox>();
        if (children != null)
            for (RenderItem renderItem : children) {
                if (renderItem instanceof ListMarkerBox)
                    params.add((ListMarkerBox) renderItem);
            }
        return params;
    }

    /**
     * Reassigns the x offsets cumulatively and sets computedWidth to the total of the children's
     * layout widths.
     */
    public void updateContentHeight() {
        if (children != null) {
            float dx = 0;
            for (RenderItem child : children) {
                child.setOffsetX(dx);
                dx += child.getLayoutWidth();
            }
            this.computedWidth = dx;
        }
    }
}
