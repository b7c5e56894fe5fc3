/*
 * Lays out and measures one table cell that sits in a BlockBox2 row, whose parent's parent is the
 * owning TableBox reached through getParent casts. Layout reruns only when the context width
 * changes or for the ApplyComputed and AlignPercentual passes, and the intrinsic, preferred and
 * maximum widths are kept after their first computation. When the table reports isFlexContainer,
 * border widths are split between neighbouring cells, and cells on the table's outer edges take
 * the table's wider border width and colour. The padding getters add running maxima recorded by
 * the add methods, and setTopPosition and setOffsetYFromBottom turn outer sizes into content sizes
 * by removing insets.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.TableCellElement;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Length;

import java.io.IOException;
import java.util.HashSet;

public class RenderBox2 extends BoxContainer {

    /**
     * Running maxima from addBottomPadding and addTopPadding. Because they start at 0 and only
     * grow through Math.max, negative values never reduce them. getPaddingRight adds
     * maxBottomPadding and getPaddingLeft adds maxTopPadding.
     */
    public int maxBottomPadding, maxTopPadding;
    /**
     * maxLeftMargin is added by getPaddingTop and maxRightMargin by getPaddingBottom, so these
     * values also count as padding in every inset sum.
     */
    public int maxLeftMargin, maxRightMargin;
    /**
     * Stays 0 until getColumnSpan fills it in from the element. Any value below 1 makes the next
     * call read it again.
     */
    private int columnSpan;

    /**
     * Set together by setColumns. getWidthLength uses the end column to look up the column's
     * specified width.
     */
    private int startColumn, endColumn;

    // -32768 marks a value that is not computed yet
    float
            cachedPrefWidth = -32768.0F,
            cachedMaxWidth3 = -32768.0F;

    /**
     * Holds the result of getIntrinsicWidth. It is stored only when the call had a positive
     * viewport width.
     */
    int
            cachedWidth = -32768;


    public RenderBox2() {
        super(null);
    }

    public RenderBox2(ElementNode e) {
        super(e);
    }

    public int getStartColumn() {
        return startColumn;
    }

    public int getEndColumn() {
        return endColumn;
    }

    public void setColumns(int startColumn, int endColumn) {
        this.startColumn = startColumn;
        this.endColumn = endColumn;
    }

    /**
     * Context width of the last layout that returned OK. It starts at the sentinel, so the first
     * layout always runs.
     */
    float lastLayoutWidth = -32768.0F;

    @Override
    public RenderResult layout(LayoutPass pass) throws IOException {
        RenderContext pr = getContext();
        // The cell is skipped only when the width is unchanged and the pass is neither
        // ApplyComputed nor AlignPercentual. For example, a second MaxWidth pass at width 400
        // returns OK without work.
        if (lastLayoutWidth == pr.getWidth()
                && pass != LayoutPass.ApplyComputed
                && pass != LayoutPass.AlignPercentual) {
            return RenderResult.OK;
        }
        // Saved before super.layout so that an AlignPercentual pass can restore them afterwards.
        // The restore goes through the overridden setters, which recompute computedWidth and
        // computedHeight from these outer values, truncated to int.
        float oldTop = getTopPosition();
        float oldOffsetYFromBottom = getOffsetYFromBottom();

        RenderResult r = super.layout(pass);
        // The width is recorded only on OK, so a layout that did not finish is retried even at the
        // same width.
        if (r == RenderResult.OK) {
            lastLayoutWidth = pr.getWidth();
        }

        if (pass == LayoutPass.AlignPercentual) {
            setTopPosition((int) oldTop);
            setOffsetYFromBottom((int) oldOffsetYFromBottom);
        }

        return r;
    }

    public boolean laidOut;

    @Override
    public RenderContext.SortItem getCell(boolean isBottom, int index) {
        // Bottom queries with an index of 0 or less are answered by the row box when the cell is
        // attached. Every other query gets a fresh SortItem for this cell.
        if (isBottom && index <= 0 && getParent() != null && getRowBox() != null) {
            return getRowBox().getCell(true, index);
        } else
            return new RenderContext.SortItem(this, isBottom, index);
    }

    @Override
    public int getAbsoluteLeft() {
        // Sums left margin, left border, this cell's offset within its row, the parent's absolute
        // left and extraWidth, each truncated to int. Without a parent only the left border is
        // used, and border must then be non-null.
        return
                (getParent() != null) ?
                        ((marginBox != null ? (int) marginBox.insets.getLeft() : 0) +
                                (border != null ? (int) border.getLeft() : 0) +
                                (getRowBox().getRowOffset(this)) +
                                getParent().getAbsoluteLeft()) + (int) extraWidth

                        : (int) border.getLeft();
    }

    @Override
    public int getDepth() {
        // Top border plus the parent's depth plus offsetY. Without a parent the top border must be
        // non-null.
        return (getParent() != null) ?
                ((border != null ? (int) border.getTop() : 0) +
                        getParent().getDepth()) + offsetY : (int) border.getTop() + offsetY;
    }

    public Length getWidthLength(float viewportWidth) {
        // An explicit cell width wins. An auto width falls back to the column at the end column.
        // An auto column keeps the auto cell width, and a non-absolute column width such as a
        // percentage is returned unchanged.
        if (element == null) return Length.NONE;
        Length cellWidth = (element instanceof TableCellElement) ? ((TableCellElement) element).getWidth() : Length.createAuto();
        if (cellWidth.isAuto()) {
            SpacerRenderer column = getTable().getColumnAt(getEndColumn());
            if (column != null) {
                Length columnWidth = column.getSpecifiedWidth();

                if (columnWidth.isAuto()) return cellWidth;
                // A fixed column width is reduced by this cell's padding and border and clamped at
                // 0. For example, a column of 100 with 12 of padding and border gives a fixed 88,
                // and a column of 8 gives 0.
                if (columnWidth.isSpecified() && columnWidth.isAbsolute()) {
                    return Length.of(Length.LengthUnit.Fixed,
                            Math.max(0,
                                    columnWidth.resolve(1, element)
                                            - getPaddingAndBorder(viewportWidth)
                            )
                    );
                }
                return columnWidth;
            }
        }
        return cellWidth;
    }


    /**
     * Same hierarchy as getTable: the row's grandparent must be the TableBox, or the cast throws.
     */
    private TableBox getTableBox() {
        return (TableBox) getParent().getParent().getParent();
    }


    private BlockBox2 getRowBox() {
        return (BlockBox2) getParent();
    }

    @Override
    protected boolean isInlineBlock() {
        return true;
    }

    public boolean isFirstInRow() {
        // Compares the row box's rowIndex, not this cell's position within the row.
        return getRowBox().rowIndex == 0;
    }

    public boolean isLastInRow() {
        return getRowBox().rowIndex + 1 == getTable().getCellCount();
    }

    /**
     * isFirstCell, isLastCell and isStartColumn are column tests: they delegate to isFirstColumn
     * and isLastColumn, not to the row checks above.
     */
    public boolean isFirstCell() {
        return isFirstColumn();
    }

    public boolean isLastCell() {
        return isLastColumn();
    }

    public boolean isLastColumn() {
        // A spanning cell counts as last when its index plus its column span reaches the column
        // count. For example, with 4 columns, index 2 and span 2 give 4, so the result is true.
        return getTable().getColumnCount() == getRowBox().getIndexOf(this) + getColumnSpan();
    }

    public boolean isFirstColumn() {
        return getRowBox().getIndexOf(this) == 0;
    }

    public RenderBox2 getPreviousSibling() {
        int i = getRowBox().getIndexOf(this);
        if (i > 0) {
            return getRowBox().getCellAt(i - 1);

        }
        return null;
    }

    public RenderBox2 getNextSibling() {
        int i = getRowBox().getIndexOf(this);

        // Returns null when this cell is not found in its row (index -1), when there is no table,
        // or when it already sits at the last column index.
        if (i < 0 || getTable() == null || i >= getTable().getColumnCount() - 1) return null;

        return getRowBox().getCellAt(i + 1);

    }

    public HashSet<RenderBox2> getSpannedCells() {
        // Collects the cells of the previous row box at this cell's index through index plus span
        // minus 1. It returns null for the first row or when this cell is missing from its row,
        // and getTopBorderWidth relies on that null to detect the top edge.
        int i = getRowBox().getIndexOf(this);
        BlockBox2 cell = null;
        if (getRowBox().rowIndex > 0) {
            cell = getRowBox().getPreviousSibling();
        }
        if (cell == null || i < 0) return null;

        HashSet<RenderBox2> spanned = new HashSet<RenderBox2>();
        for (int i0 = 0; i0 < getColumnSpan(); i0++) {
            RenderBox2 rb = cell.getCellAt(i + i0);
            spanned.add(rb);
        }

        return spanned;
    }


    @Override
    public int getOffsetYFromBottom() {
        return super.getOffsetYFromBottom();
    }


    // with collapsed borders each cell takes half of a shared border
    @Override
    public int getHorizontalInsets(float viewportWidth) {
        // In the flex case an odd left border rounds up and an odd right border rounds down.
        // Neighbours sharing a 3 pixel border therefore count 2 and 1, and the shared border is
        // counted once.
        if (isFlexContainer())
            return ((getLeftBorderWidth(viewportWidth) + 1) / 2 + getRightBorderWidth(viewportWidth) / 2 + getPaddingLeft(viewportWidth) + getPaddingRight(viewportWidth));
        else
            return (getLeftBorderWidth(viewportWidth) + getRightBorderWidth(viewportWidth) + getPaddingLeft(viewportWidth) + getPaddingRight(viewportWidth));
    }

    @Override
    protected int getVerticalInsets(float viewportWidth) {

        // Here the top half rounds down and the bottom half rounds up, the reverse of
        // getOuterVerticalInsets. For 3 and 3 this gives 1 + 2, and the outer form gives 2 + 1,
        // the same total.
        if (isFlexContainer())
            return (getTopBorderWidth(viewportWidth) / 2 + (getBottomBorderWidth(viewportWidth) + 1) / 2 + getPaddingTop(viewportWidth) + getPaddingBottom(viewportWidth));
        else
            return (getTopBorderWidth(viewportWidth) + getBottomBorderWidth(viewportWidth) + getPaddingTop(viewportWidth) + getPaddingBottom(viewportWidth));

    }

    @Override
    protected int getLeftInsets(float viewportWidth) {
        // The left and top insets only halve, rounding down. A 3 pixel border contributes 1.
        if (isFlexContainer())
            return (getLeftBorderWidth(viewportWidth) / 2 + getPaddingLeft(viewportWidth));
        else
            return (getLeftBorderWidth(viewportWidth) + getPaddingLeft(viewportWidth));
    }

    @Override
    protected int getTopInsets(float viewportWidth) {
        if (isFlexContainer())
            return (getTopBorderWidth(viewportWidth) / 2 + getPaddingTop(viewportWidth));
        else
            return (getTopBorderWidth(viewportWidth) + getPaddingTop(viewportWidth));
    }

    @Override
    protected int getOuterVerticalInsets(float viewportWidth) {
        if (isFlexContainer())
            return ((getTopBorderWidth(viewportWidth) + 1) / 2 + getBottomBorderWidth(viewportWidth) / 2 + getPaddingTop(viewportWidth) + getPaddingBottom(viewportWidth));
        else
            return (getTopBorderWidth(viewportWidth) + getBottomBorderWidth(viewportWidth) + getPaddingTop(viewportWidth) + getPaddingBottom(viewportWidth));

    }


    @Override
    public void setOffsetYFromBottom(int top) {
        // Treats the given value as an outer height. For example, 50 with vertical insets of 10
        // stores a computedHeight of 40, with percentages resolved against the table's
        // availableWidth.
        computedHeight = top - getVerticalInsets(getTableBox().availableWidth);
    }

    @Override
    public void setTopPosition(int y) {
        float oldWidth = computedWidth;
        float availableWidth = getTableBox().availableWidth;
        assignedSize = y;
        // y is the outer width: assignedSize keeps it, and computedWidth drops the horizontal
        // insets. For example, 120 with insets of 20 gives 100.
        computedWidth = (float) y - getHorizontalInsets(availableWidth);
        if (rightFloats != null) {
            // Right floats are moved by the change in content width so they stay on the right
            // edge. Growing from 80 to 100 shifts each of them by 20.
            for (WrapperBox wrapper : rightFloats) {
                wrapper.position.translate(computedWidth - oldWidth);
            }
        }
    }

    protected float getOuterExtent(float containerWidth) {
        // Depends only on borders and padding, not on content or the containerWidth beyond
        // resolving those insets.
        return getOuterVerticalInsets(containerWidth);
    }

    @Override
    public boolean isFlexContainer() {
        return getTableBox().isFlexContainer();
    }

    protected float getPaddingAndBorder(float viewportWidth) {
        return computePaddingAndBorder(viewportWidth);
    }

    protected float getInnerWidth(float containerWidth) {
        // Matches getLeftInsets but returns a float: the left border, halved in the flex case,
        // plus the left padding.
        if (isFlexContainer())
            return (getLeftBorderWidth(containerWidth) / 2 + getPaddingLeft(containerWidth));
        else
            return (getLeftBorderWidth(containerWidth) + getPaddingLeft(containerWidth));
    }

    @Override
    protected RgbColor getBottomBorderColor(RgbColor exclude) {
        // The comparison uses the inherited width, not the overridden one that already includes
        // the table border. The table's colour is taken only when the table's bottom border is
        // wider and the row box is the owner table's last cell.
        int x = super.getBottomBorderWidth(computedWidth);
        if (isFlexContainer()) {
            BlockBox2 box = getRowBox();
            if (getTable().getBottomBorderWidth(computedWidth) > x && box.getOwnerTable().indexOfCell(box) + 1 == box.getOwnerTable().getCellCount()) {
                return getTable().getBottomBorderColor(exclude);

            }
        }
        return super.getBottomBorderColor(exclude);
    }

    @Override
    protected RgbColor getTopBorderColor(RgbColor exclude) {
        int width = super.getTopBorderWidth(computedWidth);

        if (isFlexContainer()) {
            int x = getTable().getTopBorderWidth(computedWidth);
            // The top edge is detected by the row box having no previous sibling, so only
            // first-row cells take the table's top colour.
            if (x > width && getRowBox().getPreviousSibling() == null)
                return getTable().getTopBorderColor(exclude);
        }
        return super.getTopBorderColor(exclude);
    }

    @Override
    protected RgbColor getRightBorderColor(RgbColor exclude) {
        int width = super.getRightBorderWidth(computedWidth);
        if (isFlexContainer()) {
            int x = getTable().getRightBorderWidth(computedWidth);
            // Only the last column takes the table's right border colour, and only when that
            // border is wider than the cell's own.
            if (x > width && isLastColumn())
                return getTable().getRightBorderColor(exclude);
        }
        return super.getRightBorderColor(exclude);
    }


    @Override
    protected RgbColor getLeftBorderColor(RgbColor exclude) {
        int width = super.getLeftBorderWidth(computedWidth);
        if (isFlexContainer()) {
            int x = getTable().getLeftBorderWidth(computedWidth);
            if (x > width && isFirstColumn())
                return getTable().getLeftBorderColor(exclude);
        }
        return super.getLeftBorderColor(exclude);
    }


    @Override
    protected int getLeftBorderWidth(float x) {
        int w = super.getLeftBorderWidth(x);
        // In the flex case, edge cells use the wider of their own border and the table's matching
        // border, measured at the table's computedWidth. For example, own 1 and table 3 give 3.
        if (isFlexContainer() && isFirstColumn())
            return Math.max(w, getTable().getLeftBorderWidth(getTable().computedWidth));

        return w;
    }

    @Override
    protected int getRightBorderWidth(float x) {
        int w = super.getRightBorderWidth(x);
        if (isFlexContainer() && isLastColumn())
            return Math.max(w, getTable().getRightBorderWidth(getTable().computedWidth));
        return w;
    }

    @Override
    protected int getTopBorderWidth(float x) {
        int w = super.getTopBorderWidth(x);
        // A null from getSpannedCells marks a cell in the first row, or one not found in its row,
        // so it takes the table's top border.
        if (isFlexContainer() && getSpannedCells() == null)
            return Math.max(w, getTable().getTopBorderWidth(getTable().computedWidth));
        return w;
    }

    @Override
    protected int getBottomBorderWidth(float x) {
        int w = super.getBottomBorderWidth(x);
        if (isFlexContainer()) {
            BlockBox2 box = getRowBox();
            // The row counts as last when its rowIndex plus 1 equals the owner table's countCells.
            if (box.rowIndex + 1 == box.getOwnerTable().countCells())
                return Math.max(w, getTable().getBottomBorderWidth(getTable().computedWidth));
        }
        return w;
    }


    public void addTopPadding(int value, float availableWidth) {
        // Only the largest value is kept: adding 4 and then 2 leaves 4.
        maxTopPadding = Math.max(maxTopPadding, value);
    }

    @Override
    public int getPaddingLeft(float availableWidth) {
        return super.getPaddingLeft(availableWidth) + maxTopPadding;
    }

    public void addBottomPadding(int value, float availableWidth) {
        maxBottomPadding = Math.max(maxBottomPadding, value);
    }

    @Override
    public int getPaddingRight(float availableWidth) {
        return super.getPaddingRight(availableWidth) + maxBottomPadding;
    }

    public void addLeftMargin(int value, float availableWidth) {
        maxLeftMargin = Math.max(maxLeftMargin, value);
    }


    @Override
    public int getPaddingTop(float availableWidth) {
        return super.getPaddingTop(availableWidth) + maxLeftMargin;
    }


    public void addRightMargin(int value, float availableWidth) {
        maxRightMargin = Math.max(maxRightMargin, value);
    }

    @Override
    public int getPaddingBottom(float availableWidth) {
        return super.getPaddingBottom(availableWidth) + maxRightMargin;
    }


    @Override
    public Length getHeightConstraint() {
        return (element != null && element instanceof TableCellElement) ?
                ((TableCellElement) element).getHeight() : Length.NONE;
    }

    public int getColumnSpan() {
        // Computed lazily and cached. Elements that are not TableCellElement, including null, give
        // 1.
        if (columnSpan < 1)
            columnSpan = (element != null && element instanceof TableCellElement) ? ((TableCellElement) element).getColSpan() : 1;
        return columnSpan;
    }

    public int getSpan() {
        // Unlike the column span, the row span is not cached and is read from the element on every
        // call.
        return (element != null && element instanceof TableCellElement) ? ((TableCellElement) element).getRowSpan() : 1;
    }

    public void setSpanAttribute(int newValue) {
        if (element instanceof TableCellElement) ((TableCellElement) element).setRowSpan(newValue);
    }

    public float resolveWidth(Length l, float containerWidth) {
        // The length is resolved against the container width, and this cell's padding and border
        // are added on top.
        return l.resolve(containerWidth, element) + getPaddingAndBorder(containerWidth);
    }

    // measures the content with a practically unlimited width
    @Override
    public int getIntrinsicWidth(float viewportWidth) {
        // Lays the cell out once in a MaxWidth pass inside a temporary context 32767 wide and as
        // tall as the document. It swaps that context into the document and restores the previous
        // one before reading the preferred size.
        if (cachedWidth == -32768) {

            float height = element.getDocument().getHeight();
            RenderContext pctx = getContext();

            RenderContext ctx1 = new RenderContext(null, null, 32767, height, inlineFlag);

            getElement().getDocument().setContext(ctx1);

            RenderNode.LayoutPass lp = RenderNode.LayoutPass.MaxWidth;
            try {
                // An IOException from this measuring layout is swallowed, and the width is then
                // taken from whatever preferred size is left.
                layout(lp);
            } catch (IOException ignored) {
            }

            getElement().getDocument().setContext(pctx);
            int width = (int) Math.ceil(getPreferredSize());

            // With a viewport of 0 or less the width is returned but not cached, so a later call
            // with a real viewport measures again.
            if (viewportWidth <= 0) return width;
            cachedWidth = width;

        }

        return cachedWidth;
    }

    public float getCachedMaxWidth(float viewportWidth) throws ForcedTerminationException {
        if (cachedMaxWidth3 == -32768.0F) {
            // Content is measured at the viewport minus horizontal insets, and padding and border
            // are added back. The value is cached whatever the viewport, unless computeMeasure
            // throws ForcedTerminationException, which leaves the sentinel in place.
            cachedMaxWidth3 = computeMeasure(viewportWidth - getHorizontalInsets(viewportWidth)) + getPaddingAndBorder(viewportWidth);
        }
        return cachedMaxWidth3;
    }

    public float getPreferredWidth(float viewportWidth) {
        if (cachedPrefWidth == -32768.0F) {
            // Intrinsic width plus padding and border, cached only for a positive viewport, like
            // getIntrinsicWidth.
            float pw = getIntrinsicWidth(viewportWidth) + getPaddingAndBorder(viewportWidth);
            if (viewportWidth <= 0) return pw;
            cachedPrefWidth = pw;
        }
        return cachedPrefWidth;
    }


    public TableBox getTable() {
        return (TableBox) getParent().getParent().getParent();
    }


    public boolean isStartColumn() {
        return isFirstColumn();
    }

    public boolean hasContent() {
        // Counts any child node of the element, including whitespace-only ones.
        return element != null && (element.getChildCount() > 0);
    }

    @Override
    public StringBuilder dump(int level, int offset) {
        final StringBuilder d = indent(offset);
        final StringBuilder ret = new StringBuilder(d);

        ret.append("<").append(element == null ? "anonymous" : (Object) element.getTagType()).append("> ");
        ret.append("h=").append(getOffsetYFromBottom()).append("\n");

        return ret;
    }

}
