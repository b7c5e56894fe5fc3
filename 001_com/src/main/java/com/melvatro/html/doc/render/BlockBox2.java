/*
 * Lays out, paginates and draws one table row whose cells live in the parent section's slot grid,
 * which is addressed by this row's absolute `index` minus the section's `baseIndex`. `layout`
 * gives each cell owned by this row a width summed from the table's column boundaries and sets the
 * row height `offsetY` from the tallest single-row cell. `alignChildren` and `balanceRows` then
 * stretch the cells to the row height or to the rows they span. During pagination, `placeAt` and
 * `layoutLines` decide whether the row moves down or queues a break item before it.
 * `isForcedBreak`, `finishLayout` and `paint` visit the cells at their column x positions,
 * mirrored for right-to-left rows. `cachedHeight` is cleared by `layout` and `placeAt`, while the
 * width, neighbour and foreign-cell caches are never cleared in this class once filled.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssDefaults;
import com.melvatro.css.CssPropertyValue;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.TableSection.CellSlot;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Dimension2;
import com.melvatro.html.parser.HtmlTagType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class BlockBox2 extends BlockBox {
    /**
     * Cells of this row in insertion order; a nested table is stored as the anonymous cell that
     * wraps it.
     */
    ArrayList<RenderBox2> children;
    /**
     * Largest row span seen by `balanceRows` among cells owned by this row; values above 1 make
     * the visibility checks use the tallest cell instead of only the row height.
     */
    int maxSpan;
    /**
     * Absolute row number across the table; the section-relative grid row is `index -
     * getParentNode().baseIndex`.
     */
    int index;
    /**
     * Set to -1 when `placeAt` pushes the row down, and shifted by the height change of cells
     * placed in `placeAt`.
     */
    int breakOffset;

    public BlockBox2() {
        super(null);
    }

    public BlockBox2(ElementNode the_node) {
        super(the_node);
    }

    @Override
    public RenderResult layout(RenderNode.LayoutPass pass)
            throws IOException {
        // Cell heights change below, so the combined height with spanned rows must be recomputed
        // on next use.
        cachedHeight = -1;
        RenderContext context = getContext();

        float spacing = getTable().getBorderSpacing();

        // Row height is built as a running maximum over single-row cells, so it starts at zero.
        offsetY = 0;

        layoutContent(context, 0.0F, 0.0F);

        // Number of items queued before the cells are laid out; if cells add items, the table is
        // flagged `fitContent` afterwards.
        int i1 = context.items == null ? 0 : context.items.size();

        for (int i2 = 0; i2 < getTable().getCellCount(); i2++) {
            TableSection.CellSlot slot = getParentNode().getSlot(index - getParentNode().baseIndex, i2);

            RenderBox2 cell = slot.getContent();

            // Skips empty slots, cells owned by an earlier row through a row span, and slots that
            // only continue a column or row span, so each cell is laid out once by its own row.
            if (cell == null || cell.getParent() != this || slot.continuation || slot.rowContinuation) {
                continue;
            }

            // Cell width is the sum of the column widths it spans. With boundaries
            // {0,100,250,400}, a cell at column 0 spanning 2 gets 100+150=250, minus the border
            // spacing because 0+2 < 3; a last-column cell gets 150, plus 1 in a flex container.
            int i3 = 0;

            for (int i4 = 0; i4 < cell.getColumnSpan(); i4++) {
                i3 += getTable().columnWidths[i2 + i4 + 1] - getTable().columnWidths[i2 + i4];
            }

            if (i2 + cell.getColumnSpan() < getTable().columnWidths.length - 1) {
                i3 -= spacing;
            } else if (isFlexContainer()) {
                i3++;
            }

            // Moves past the spanned columns; the loop's own increment then lands on the next
            // column after the span.
            i2 = i2 + cell.getColumnSpan() - 1;

            // The cell is laid out with stretching disabled and a pushed width; both are restored
            // right after, so the pop must stay paired with the push.
            boolean cannotStretch = context.cannotStretch;

            context.cannotStretch = true;
            context.pushWidth(i3);

            cell.layout(pass);

            context.popWidth();
            context.cannotStretch = cannotStretch;
            cell.setComputedWidth(i3);

            // only cells of a single row define the row height here
            if (cell.getSpan() != 1) {
                continue;
            }

            offsetY = Math.max(offsetY, cell.getHeight());
        }

        int i2 = context.items == null ? 0 : context.items.size();

        if (i2 > i1) {
            getTable().fitContent = true;
        }

        // Stretches single-row cells to the final `offsetY` and sets their vertical-align offsets,
        // then queues the optional margin item.
        alignChildren();
        addBackgroundBox(context);
        return RenderResult.OK;
    }

    @Override
    public void collectAnchors(Map<String, RenderNode> anchors) {
        if (children == null) {
            return;
        }

        // Each cell's own anchors are registered first, then its descendants collect theirs.
        for (RenderBox2 child : children) {
            registerAnchors(anchors, child);
            child.collectAnchors(anchors);
        }
    }

    @Override
    protected RenderResult addBackgroundBox(RenderContext context) {
        if (element == null) {
            return RenderResult.OK;
        }

        RenderContext.SortItem sortItem = null;
        BlockBox2 previous = getPreviousSibling();

        // Only in a flex container: half the previous row's minimum width, rounded down (9 gives
        // 4), else 0; `i2` does the same for this row.
        int i1 = (getTable().isFlexContainer()) ? (previous != null && previous.getMinimumWidth() > 0) ? previous.getMinimumWidth() / 2 : 0 : 0;
        int i2 = (getTable().isFlexContainer()) ? (getMinimumWidth() > 0) ? getMinimumWidth() / 2 : 0 : 0;
        CssPropertyValue value = element.getMarginLeft();

        // Any of ALWAYS, AUTO or CENTER on the left margin requests an item at the row start,
        // which `getCell(true, …)` resolves to the previous row's end.
        if (value == CssDefaults.ALWAYS) {
            sortItem = getCell(true, i1);
        } else if (value == CssDefaults.AUTO) {
            sortItem = getCell(true, i1);
        } else if (value == CssDefaults.CENTER) {
            sortItem = getCell(true, i1);
        }

        // Right margin is checked second, so when both sides match, the right-side item replaces
        // the left one and at most one item is queued.
        value = element.getMarginRight();

        if (value == CssDefaults.ALWAYS) {
            sortItem = getCell(false, i2);
        } else if (value == CssDefaults.AUTO) {
            sortItem = getCell(false, i2);
        } else if (value == CssDefaults.CENTER) {
            sortItem = getCell(false, i2);
        }

        if (sortItem != null) {
            context.addItem(sortItem);
        }

        return RenderResult.OK;
    }

    @Override
    public int placeAt(RenderContext.SortItem item)
            throws IOException {
        // Requires the context to be a `PageRenderer`; every return path below ends with
        // `renderer.popPosition()`.
        PageRenderer renderer = (PageRenderer) getContext();

        renderer.setElementStyle(border);

        // Row height before placement, compared at the end to decide whether cells must be
        // restretched.
        int i1 = offsetY;

        float f1 = renderer.getCurrentY();
        int i2 = item.getPosition();
        int i3 = getCachedOffset();

        // Row bottom, including rows covered by its spanning cells, lies more than 20 units above
        // the item, so the item is not inside this row. Example: y 100, height 50, item at 200
        // gives 150 < 180, and the method returns.
        if (f1 + i3 < i2 - 20) {
            renderer.popPosition();
            return renderer.getItemCount();
        }

        // Break handling applies only to rows that allow breaking inside, rows with
        // `page-break-before: always`, or body rows.
        if (isPageBreakInside() || element.getStyle().getProperty("page-break-before") == CssDefaults.ALWAYS || this instanceof BodyRenderNode) {
            // Extra break space from the table is added only when the row can break inside and
            // every column is occupied by its own cell.
            int i4 = (isPageBreakInside() && !hasForeignChildren()) ? getTable().getBreakSpace(true) : 0;

            // When the item belongs to this row and marks its start, a non-first row with break
            // space is reset so it restarts on the next pass.
            if (item.isAncestorOf(this)) {
                if (item.atStart && i4 > 0 && this != getTable().getFirstCell()) {
                    breakOffset = -1;
                    renderer.popPosition();
                    renderer.clearCurrentPosition();
                    item.resetPosition();
                    return renderer.getItemCount();
                }
            } else {
                // Item is the end of the previous row: this row is pushed down by the gap from its
                // y to the item plus break space and spacing.
                if (!item.atStart && item.box == getPreviousSibling()) {
                    border.addMarginTop(i2 - f1 + i4 + computeSpacing(item));
                    breakOffset = -1;
                    renderer.popPosition();
                    renderer.clearCurrentPosition();
                    return renderer.getItemCount();
                }

                int i6;

                // The item falls inside the row (between y minus spacing and its bottom) and the
                // row plus break space fits on a page. `i6` is assigned only when the first two
                // tests pass, and it is read only when the whole condition holds.
                if (i2 < f1 + i3 && i3 + i4 < renderer.getHeight() && i2 >= f1 - (i6 = computeSpacing(item))) {
                    border.addMarginTop(i2 - f1 + i4 + i6);
                    breakOffset = -1;
                    renderer.popPosition();
                    renderer.clearCurrentPosition();
                    return renderer.getItemCount();
                }
            }
        }

        // Otherwise each owned cell is placed, and the row height is rebuilt from single-row
        // cells.
        for (int i5 = 0; i5 < getTable().getCellCount(); i5++) {
            TableSection.CellSlot slot = getParentNode().getSlot(index - getParentNode().baseIndex, i5);

            RenderBox2 cell = slot.getContent();

            if (cell == null || cell.getParent() != this || slot.continuation || slot.rowContinuation) {
                continue;
            }

            int i6 = cell.getHeight();

            cell.placeAt(item);

            int i7 = cell.getHeight();

            // Carries the cell's growth into `breakOffset`: old height 80, breakOffset 0, new
            // height 120 gives 120-(80-0)=40.
            if (i7 != i6) {
                breakOffset = i7 - (i6 - breakOffset);
            }

            if (cell.getSpan() != 1) {
                continue;
            }

            offsetY = Math.max(offsetY, i7);
        }

        // A changed row height invalidates the cached total and restretches single-row cells
        // without recomputing vertical alignment.
        if (i1 != offsetY) {
            cachedHeight = -1;
            applyRowHeights(true);
        }

        renderer.popPosition();
        return renderer.getItemCount();
    }

    public int computeSpacing(RenderContext.SortItem item) {
        int i1 = 0;
        int i2 = getPreferredWidth();

        if (isFlexContainer()) {
            // Half the preferred width rounded up: width 7 gives 6/2+1=4, width 3 gives 2. Widths
            // below 3 are reduced and clamped: 2 gives 1-1=0, 1 gives 1-2 clamped to 0, 0 gives
            // 1-3 clamped to 0.
            i1 = (i2 - 1) / 2 + 1;

            if (i2 < 3) {
                i1 -= 3 - i2;

                if (i1 < 0) {
                    i1 = 0;
                }
            }

            // A zero gap becomes the whole preferred width when the item ends the previous row and
            // this row has columns not filled by its own cells.
            if (i1 == 0 && item.box == getPreviousSibling() && !item.atStart && hasForeignChildren()) {
                i1 = i2;
            }
        } else {
            // Outside flex containers the gap is simply the table's cell spacing.
            i1 = getTable().getCellSpacing();
        }

        return i1;
    }

    /**
     * Tri-state cache: -1 not computed, 0 false, 1 true.
     */
    private byte cachedHasForeignChildren = -1;

    // true when some column of this row is not occupied by a cell of its own
    private boolean hasForeignChildren() {
        if (cachedHasForeignChildren >= 0) {
            return cachedHasForeignChildren > 0;
        }

        for (int i1 = 0; i1 < getTable().getCellCount(); i1++) {
            TableSection.CellSlot slot = getParentNode().getSlot(index - getParentNode().baseIndex, i1);
            RenderBox2 cell = slot.getContent();

            // Unlike other slot loops, a column-span continuation is not skipped here; it counts
            // as foreign only if its content is null or owned by another row.
            if (cell == null || cell.getParent() != this || slot.rowContinuation) {
                cachedHasForeignChildren = 1;
                return true;
            }
        }

        cachedHasForeignChildren = 0;
        return false;
    }

    public boolean isInHeader() {
        return getTable().isInHeader(this);
    }

    @Override
    public RenderContext.SortItem getCell(boolean before, int offset) {
        if (!before) {
            return super.getCell(before, offset);
        }

        BlockBox2 previous = getPreviousSibling();

        if (previous != null) {
            return previous.getCell(false, offset);
        }

        return getParentNode().getCell(before, offset);
    }

    private int cachedHeight = -1;

    // height of this row including the rows covered by its row-spanning cells
    int getCachedOffset() {
        if (cachedHeight >= 0) {
            return cachedHeight;
        }

        // Starts from this row's own height and adds the heights of the rows reached by its
        // tallest row span.
        cachedHeight = getHeight2();

        int colCount = getTable().getCellCount();
        int slotStart = index - getParentNode().baseIndex;
        int maxRow = index;

        for (int i = 0; i < colCount; i++) {
            CellSlot slot = getParentNode().getSlot(slotStart, i);

            if (slot == null || slot.getContent() == null || slot.getContent().getParent() != this) {
                continue;
            }

            // Last row covered by a cell: at index 3, a cell spanning 3 rows reaches row 5.
            maxRow = Math.max(maxRow, index + slot.getContent().getSpan() - 1);
        }

        if (index != maxRow) {
            for (int row = index + 1; row <= maxRow; row++) {
                // Rows are looked up by absolute index through the table; rows that are not found
                // add nothing.
                BlockBox2 partnerRow = getTable().getCellAt(row);

                if (partnerRow == null) {
                    continue;
                }

                cachedHeight += partnerRow.getHeight2();
            }
        }

        return cachedHeight;
    }

    @Override
    public RenderResult layoutLines(List<RenderContext.SortItem> items, int top, int height)
            throws IOException {
        RenderResult result = RenderResult.OK;

        PageRenderer renderer = (PageRenderer) getContext();

        renderer.setElementStyle(border);

        int i1 = getCachedOffset();
        float f2 = renderer.getCurrentY();

        // Rows ending more than 20 units above the window or starting below one page height past
        // its top are skipped.
        if (f2 + i1 < top - 20 || f2 > top + renderer.getHeight()) {
            renderer.popPosition();
            return result;
        }

        if (isPageBreakInside()) {
            BlockBox2 previous = getPreviousSibling();
            int i3 = getTable().getBreakSpace(false);

            // Cell spacing is added only when the table reports positive break space.
            if (i3 > 0) {
                i3 += getTable().getCellSpacing();
            }

            int i5 = previous != null ? previous.getMinimumWidth() : 0;
            int i6 = previous != null ? previous.getHeight2() : 0;
            // Flex containers reserve half the previous row's minimum width, rounded up, plus 1: 9
            // gives 5+1=6.
            int i7 = (getTable().isFlexContainer() ? (i5 > 0) ? (i5 + 1) / 2 + 1 : 0 : 0);
            // Height the row needs on one page: only its own height if some column is foreign,
            // else its full spanned height plus break space.
            int i8 = (hasForeignChildren()) ? getHeight2() : i1 + i3;

            // A break is requested when the row crosses `top + height`, or when the previous row
            // starts above `top` and this row's needed height crosses the limit. It is not
            // requested for a first row too tall for any page, or for a row with foreign columns
            // at least a page tall.
            if ((!(i8 >= renderer.getHeight()) || this != getTable().getFirstCell()) && (f2 + i1 > top + height || f2 - i6 < top && f2 + i8 > top + height) && (!hasForeignChildren() || i8 < renderer.getHeight())) {
                boolean found = false;
                RenderContext.SortItem item;

                // The first row breaks before the whole table; an item already at position 0 is
                // treated as present, so no break is queued there.
                if (this == getTable().getFirstCell()) {
                    item = getTable().getCell(true, 0);

                    if (item.getPosition() == 0) {
                        found = true;
                    }
                } else {
                    item = getCell(true, i7);
                }

                // The break item is queued only if neither the pending list nor the renderer
                // already holds the same box and side.
                for (RenderContext.SortItem queued : items) {
                    if (queued.box == item.box && queued.atStart == item.atStart) {
                        found = true;
                    }
                }

                if (!found) {
                    for (RenderContext.SortItem queued : renderer.items) {
                        if (queued.box == item.box && queued.atStart == item.atStart) {
                            found = true;
                        }
                    }
                }

                // Queues the break, marks the table's `sameRowSpan` and returns result 1 without
                // laying out the cells.
                if (!found) {
                    items.add(item);
                    renderer.popPosition();
                    getTable().sameRowSpan = true;
                    return new RenderResult(1, renderer);
                }
            }
        }

        int i2 = items.size();

        for (int i3 = 0; i3 < getTable().getCellCount(); i3++) {
            CellSlot slot = getParentNode().getSlot(index - getParentNode().baseIndex, i3);
            RenderBox2 cell = slot.getContent();

            if (cell == null || slot.continuation || slot.rowContinuation) {
                continue;
            }

            RenderResult cellResult = cell.layoutLines(items, top, height);

            if (cellResult != RenderResult.OK) {
                result = cellResult;
            }
        }

        // Same rule as in `layout`: new items from cells flag the table `fitContent`.
        if (items.size() > i2) {
            getTable().fitContent = true;
        }

        renderer.popPosition();
        return result;
    }

    @Override
    protected int getCenterOffset(float width) {
        return getPreferredWidth() / 2 + getOuterWidth(width) + getBorderOffset(width);
    }

    @Override
    public int getDepth() {
        // This row's top margin added to the section's depth; `balanceRows` uses the difference of
        // depths to measure the height spanned by a cell.
        return ((border != null) ? (int) border.getMarginTop() : 0) + getParentNode().getDepth();
    }

    @Override
    public int getBottomDepth() {
        return ((border != null) ? (int) border.getMarginBottom() : 0) + getParentNode().getBottomDepth();
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void alignChildren() {
        applyRowHeights(false);
    }

    /**
     * Sets every single-row cell owned by this row to the row height; with `skipAlign` the
     * vertical offsets are left unchanged.
     */
    public void applyRowHeights(boolean skipAlign) {
        for (int i1 = 0; i1 < getTable().getCellCount(); i1++) {
            CellSlot slot = getParentNode().getSlot(index - getParentNode().baseIndex, i1);

            RenderBox2 cell = slot.getContent();

            if (cell == null || cell.getParent() != this || slot.continuation || slot.rowContinuation) {
                continue;
            }

            if (cell.getSpan() != 1) {
                continue;
            }

            cell.setHeight(offsetY);

            if (skipAlign) {
                continue;
            }

            if (cell.isVerticalAlignMiddle()) {
                // Middle alignment centres the content: cell offsetY 100 and innerHeight 40 give
                // 30. End alignment gives 60.
                cell.verticalOffset = (int) (cell.offsetY - cell.innerHeight) / 2;
            } else if (cell.isVerticalAlignEnd()) {
                cell.verticalOffset = (int) (cell.offsetY - cell.innerHeight);
            }
        }
    }

    public void alignRows() {
        balanceRows(false);
    }

    public void balanceRows(boolean skipAlign) {
        // First pass: tallest height of multi-row cells, keyed by row span.
        HashMap<Integer, Integer> heights = null;
        int colCount = getTable().getCellCount();

        for (int i = 0; i < colCount; i++) {
            CellSlot slot = getParentNode().getSlot(index - getParentNode().baseIndex, i);
            RenderBox2 cell = slot.getContent();

            if (cell == null || cell.getParent() != this || slot.continuation || slot.rowContinuation) {
                continue;
            }

            if (cell.getSpan() < 2) {
                continue;
            }

            maxSpan = Math.max(maxSpan, cell.getSpan());

            if (heights == null) {
                heights = new HashMap<>();
            }

            int i4 = cell.getHeight();
            Integer i5 = heights.get(cell.getSpan());

            if (i5 == null) {
                i5 = 0;
            }

            int i6 = Math.max(i5, i4);
            heights.put(cell.getSpan(), i6);
        }

        for (int i4 = 0; i4 < colCount; i4++) {
            CellSlot slot = getParentNode().getSlot(index - getParentNode().baseIndex, i4);
            RenderBox2 cell = slot.getContent();

            if (cell == null || cell.getParent() != this || slot.continuation || slot.rowContinuation) {
                continue;
            }

            if (cell.getSpan() < 2) {
                continue;
            }

            maxSpan = Math.max(maxSpan, cell.getSpan());

            // Last covered row, clamped to the section's last row so a span past the section end
            // stops there.
            int i6 = Math.min(getParentNode().rows.size() - 1, index - getParentNode().baseIndex + cell.getSpan() - 1);
            BlockBox2 lastRow = getParentNode().rows.get(i6);

            int i7 = getDepth();
            // Spanned extent runs from this row's depth to the bottom of the last covered row.
            int i8 = lastRow.getDepth() + lastRow.getHeight2();

            int i9 = i8 - i7;
            // Never null here, because only cells with span of at least 2 reach this point and the
            // first pass stored a height for each such span.
            int i10 = heights == null ? 0 : heights.get(cell.getSpan());

            // spanned rows are too short for the cell: stretch them
            if (i9 < i10) {
                getParentNode().growColumns(index - getParentNode().baseIndex, i6, i10 - i9 + 1);
                cell.setHeight(lastRow.getDepth() + lastRow.getHeight2() - i7);
            } else {
                cell.setHeight(i8 - i7);
            }

            if (skipAlign) {
                continue;
            }

            if (cell.isVerticalAlignMiddle()) {
                cell.verticalOffset = (int) (cell.offsetY - cell.innerHeight) / 2;
            } else if (cell.isVerticalAlignEnd()) {
                cell.verticalOffset = (int) (cell.offsetY - cell.innerHeight);
            }
        }
    }

    /**
     * Appends the start slots of this row's multi-row cells to the given list and returns that
     * same list.
     */
    public ArrayList<CellSlot> collectRows(ArrayList<CellSlot> slots) {
        for (int i = 0; i < getTable().getCellCount(); i++) {
            CellSlot slot = getParentNode().getSlot(index - getParentNode().baseIndex, i);
            RenderBox2 cell = slot.getContent();

            if (cell == null || cell.getParent() != this || slot.continuation || slot.rowContinuation) {
                continue;
            }

            if (cell.getSpan() < 2) {
                continue;
            }

            slots.add(slot);
        }

        return slots;
    }

    /**
     * Resets multi-row cells to the current spanned extent, without growing rows or realigning,
     * unlike `balanceRows`.
     */
    public void shiftRows() {
        for (int i1 = 0; i1 < getTable().getCellCount(); i1++) {
            CellSlot slot = getParentNode().getSlot(index - getParentNode().baseIndex, i1);
            RenderBox2 cell = slot.getContent();

            if (cell == null || cell.getParent() != this || slot.continuation || slot.rowContinuation) {
                continue;
            }

            if (cell.getSpan() < 2) {
                continue;
            }

            int i3 = Math.min(getParentNode().rows.size() - 1, index - getParentNode().baseIndex + cell.getSpan() - 1);
            BlockBox2 lastRow = getParentNode().rows.get(i3);
            int i2 = getDepth();

            cell.setHeight(lastRow.getDepth() + lastRow.getHeight2() - i2);
        }
    }

    @Override
    public void addOffsetY(int delta) {
        offsetY += delta;
        alignChildren();
    }

    private int cachedPreferredWidth = -1;

    /**
     * Cached value holds only the widest cell outer width; the row's own outer width is compared
     * on every call. With no cells the cache stays -1, and the loop runs again each time.
     */
    public int getPreferredWidth() {
        if (cachedPreferredWidth >= 0) {
            return cachedPreferredWidth;
        }

        for (int i = 0; i < getTable().getCellCount(); i++) {
            CellSlot slot = getParentNode().getSlot(index - getParentNode().baseIndex, i);

            if (slot.getContent() == null || slot.continuation) {
                continue;
            }

            for (RenderBox2 cell : slot.contents) {
                cachedPreferredWidth = Math.max(cachedPreferredWidth, cell.getOuterWidth(computedWidth));
            }
        }

        return Math.max(cachedPreferredWidth, getOuterWidth(computedWidth));
    }

    private int cachedMinWidth3 = -1;

    /**
     * Same scheme as `getPreferredWidth`, using minimum outer widths.
     */
    public int getMinimumWidth() {
        if (cachedMinWidth3 >= 0) {
            return cachedMinWidth3;
        }

        for (int i = 0; i < getTable().getCellCount(); i++) {
            CellSlot slot = getParentNode().getSlot(index - getParentNode().baseIndex, i);

            if (slot.getContent() == null || slot.continuation) {
                continue;
            }

            for (RenderBox2 c : slot.contents) {
                cachedMinWidth3 = Math.max(cachedMinWidth3, c.getMinOuterWidth(computedWidth));
            }
        }

        return Math.max(cachedMinWidth3, getMinOuterWidth(computedWidth));
    }

    @Override
    public boolean isForcedBreak()
            throws IOException {
        // Defaults to true. The result becomes false only when the row or one of its visible cells
        // has a border or a painted background.
        boolean result = true;

        PageRenderer renderer = (PageRenderer) getContext();

        renderer.setElementStyle(border);
        Dimension2 position = renderer.getPosition();

        int i8 = 0;

        // When cells span rows, the tallest owned cell decides whether the row still reaches into
        // view.
        if (maxSpan > 1) {
            for (int i1 = 0; i1 < getTable().getCellCount(); i1++) {
                CellSlot slot = getParentNode().getSlot(index - getParentNode().baseIndex, i1);
                RenderBox2 cell = slot.getContent();

                if (cell == null || cell.getParent() != this || slot.continuation || slot.rowContinuation) {
                    continue;
                }

                i8 = Math.max(i8, cell.getHeight2());
            }
        }

        // Row and its spanning cells end at or above the top of the view.
        if (position.getY() + Math.max(i8, getHeight2()) <= 0.0F) {
            renderer.popPosition();
            return result;
        }

        // Before the renderer is finished, a row starting at least a page height down, using the
        // preferred width as the measure, is past the view.
        if (!renderer.isFinished() && position.getY() + getPreferredWidth() >= renderer.getHeight()) {
            renderer.popPosition();
            return result;
        }

        // Row starts above the view and has no multi-row cell to extend it.
        if (position.getY() + offsetY < 0.0F && maxSpan < 2) {
            renderer.popPosition();
            return result;
        }

        if (hasBorder()) {
            renderer.popPosition();
            return false;
        }

        // A background colour with alpha above zero counts as painted, and so does any background
        // image.
        RgbColor background = element.getStyle().getValue("background-color", (RgbColor) null);

        if (background != null && background.alpha > 0) {
            renderer.popPosition();
            return false;
        }

        if (element.getStyle().getProperty("background-image") != null) {
            renderer.popPosition();
            return false;
        }

        boolean rtl = getElement().isRtl();

        for (int i1 = 0; i1 < getTable().getCellCount(); i1++) {
            CellSlot slot = getParentNode().getSlot(index - getParentNode().baseIndex, i1);
            RenderBox2 cell = slot.getContent();

            if (cell == null || cell.getParent() != this || slot.continuation || slot.rowContinuation) {
                continue;
            }

            if (position.getY() + cell.getHeight2() < 0.0F) {
                continue;
            }

            // Left-to-right uses the column's left boundary. Right-to-left mirrors it: inner 500,
            // boundary 100 and cell size 150 give x 250.
            float f7 = (rtl) ? getTable().getInnerHeight() - getTable().columnWidths[i1] - cell.getPreferredSize() : getTable().columnWidths[i1];

            renderer.pushPosition(new Dimension2(f7, 0.0F));

            boolean cellResult = cell.isForcedBreak();

            renderer.popPosition();

            // Stops at the first cell that reports false.
            if (!cellResult) {
                result = cellResult;
                break;
            }
        }

        renderer.popPosition();
        return result;
    }

    @Override
    public RenderResult finishLayout()
            throws IOException {
        RenderResult result = RenderResult.OK;

        PageRenderer renderer = (PageRenderer) getContext();

        // Width is set before `getPreferredWidth` reads `computedWidth` below.
        setComputedWidth((int) getTable().getBaseWidth());
        renderer.setElementStyle(border);

        Dimension2 position = renderer.getPosition();

        int i8 = 0;

        if (maxSpan > 1) {
            for (int i1 = 0; i1 < getTable().getCellCount(); i1++) {
                CellSlot slot = getParentNode().getSlot(index - getParentNode().baseIndex, i1);
                RenderBox2 cell = slot.getContent();

                if (cell == null || cell.getParent() != this || slot.continuation || slot.rowContinuation) {
                    continue;
                }

                i8 = Math.max(i8, cell.getHeight2());
            }
        }

        if (position.getY() + Math.max(i8, getHeight2()) <= 0.0F) {
            renderer.popPosition();
            return result;
        }

        // Opacity defaults to 1. A lower value is handed to the renderer, and `resetOpacity` is
        // called on each exit after this point.
        float opacity = element.getStyle().getValue("opacity", 1.0F);

        if (opacity < 1.0F) {
            renderer.setWordSpacing(opacity);
        }

        // A fresh result instance is not identical to `RenderResult.OK`, so identity checks treat
        // it as not OK.
        if (!renderer.isFinished() && position.getY() + getPreferredWidth() >= renderer.getHeight()) {
            result = new RenderResult(renderer);
            if (opacity < 1.0F) {
                renderer.resetOpacity();
            }
            renderer.popPosition();
            return result;
        }

        if (position.getY() + offsetY < 0.0F && maxSpan < 2) {
            if (opacity < 1.0F) {
                renderer.resetOpacity();
            }
            renderer.popPosition();
            return result;
        }

        // A row-start event is emitted only for rows with cells, when rendering is allowed and
        // there is no float offset; TOC tables use the image-box call marked "TOC" instead.
        if (children != null && !children.isEmpty() && canRender((RenderContext) renderer) && renderer.floatOffset <= 0.0F) {
            boolean notToc = getTable().getElement().getTagType() != HtmlTagType.TOC;

            if (notToc) {
                renderer.onRtfRun(null, null, false, false, isInHeader(), getOffsetHeight((RenderContext) renderer), getDisplayHeight(), getHeight(), getLanguage(), null);
            } else {
                renderer.onImageBox(-3, false, "", -1, getOffsetHeight((RenderContext) renderer), getDisplayHeight(), getHeight(), getLanguage(), "TOC");
            }
        }

        boolean rtl = getElement().isRtl();

        for (int i1 = 0; i1 < getTable().getCellCount(); i1++) {
            CellSlot slot = getParentNode().getSlot(index - getParentNode().baseIndex, i1);
            RenderBox2 cell = slot.getContent();

            if (cell == null || cell.getParent() != this || slot.continuation || slot.rowContinuation) {
                continue;
            }

            if (position.getY() + cell.getHeight2() < 0.0F) {
                continue;
            }

            float f7 = (rtl) ? getTable().getInnerHeight() - getTable().columnWidths[i1] - cell.getPreferredSize() : getTable().columnWidths[i1];

            renderer.pushPosition(new Dimension2(f7, 0.0F));

            RenderResult cellResult = cell.finishLayout();

            renderer.popPosition();

            if (cellResult == RenderResult.OK) {
                continue;
            }

            // Keeps the first non-OK cell result; later cells are still finished.
            if (result == RenderResult.OK) {
                result = cellResult;
            }
        }

        // Matching row-end event under the same conditions as the start event.
        if (children != null && !children.isEmpty() && canRender((RenderContext) renderer) && renderer.floatOffset <= 0.0F) {
            if (getTable().getElement().getTagType() != HtmlTagType.TOC) {
                renderer.onFlushRows();
            } else {
                renderer.onRowBox(null, false);
            }
        }

        // Borders are painted after the cells have been finished.
        if (children != null) {
            paintBorders(renderer);
        }
        if (opacity < 1.0F) {
            renderer.resetOpacity();
        }

        renderer.popPosition();
        return result;
    }

    public RenderResult paint(PageRenderer renderer)
            throws IOException {
        RenderResult result = RenderResult.OK;

        setComputedWidth((int) getTable().getBaseWidth());
        renderer.setElementStyle(border);

        Dimension2 position = renderer.getPosition();

        int i8 = 0;

        if (maxSpan > 1) {
            for (int i1 = 0; i1 < getTable().getCellCount(); i1++) {
                CellSlot slot = getParentNode().getSlot(index - getParentNode().baseIndex, i1);
                RenderBox2 cell = slot.getContent();

                if (cell == null || cell.getParent() != this || slot.continuation || slot.rowContinuation) {
                    continue;
                }

                i8 = Math.max(i8, cell.getHeight2());
            }
        }

        if (position.getY() + Math.max(i8, getHeight2()) <= 0.0F) {
            renderer.popPosition();
            return result;
        }

        // Unlike `finishLayout`, the cut-off uses the renderer's descent rather than the row
        // position.
        if (!renderer.isFinished() && renderer.getDescent() + 1.0F > renderer.getHeight()) {
            renderer.popPosition();
            return result;
        }

        float opacity = element.getStyle().getValue("opacity", 1.0F);

        if (opacity < 1.0F) {
            renderer.setWordSpacing(opacity);
        }

        if (children != null) {
            paintChildren(renderer);
        }
        if (opacity < 1.0F) {
            renderer.resetOpacity();
        }

        renderer.popPosition();
        return result;
    }

    @Override
    public RenderNode addChild(RenderNode node) {
        RenderBox2 cell;

        // Null nodes and nodes with `display: none` are rejected with null.
        if (node == null || node.element.getDisplay() == CssDefaults.NONE) {
            return null;
        }

        if (children == null) {
            children = new ArrayList<>();
        }

        // Cells are appended, reparented and registered in the section's slot grid for this row.
        if (node instanceof RenderBox2) {
            cell = (RenderBox2) node;
            children.add(cell);
            node.setParent(this);

            TableSection section = getParentNode();

            if (section != null) {
                section.addCell((RenderBox2) node, this);
            }
        } else if (node instanceof TableBox) {
            // a nested table gets wrapped into an anonymous cell
            cell = new RenderBox2(node.element);
            cell.setParent(this);
            children.add(cell);
            node.setParent(cell);
            node = cell.addChild(node);

            TableSection section = getParentNode();

            if (section != null) {
                section.addCell(cell, this);
            }
        }
        else if (node instanceof PageBreakRenderNode) {
            getParentNode().addChild(node);
            getParentNode().updateFloats();
            return node;
        } else {
            return null;
        }

        // In flex containers, gaps between neighbours are equalised by splitting the difference
        // and rounding up: top space 3 against the table's 8 adds padding (8-3+1)/2=3.
        if (isFlexContainer()) {
            float f1 = referenceWidth;
            RenderBox2 previous = cell.getPreviousSibling();
            RenderBox2 next = cell.getNextSibling();
            HashSet spannedCells = cell.getSpannedCells();

            // The first cell is balanced against the table top; a larger cell space expands the
            // table's left space instead.
            if (previous == null) {
                int i1 = cell.getTopSpace(f1);
                int i2 = getTable().getTopSpace(f1);

                if (i2 > i1) {
                    cell.addTopPadding((i2 - i1 + 1) / 2, f1);
                } else if (i1 > i2) {
                    i1 = (i1 - i2 + 1) / 2;
                    getTable().expandLeftSpace((float) i1, f1);
                }
            } else {
                int i1 = cell.getTopSpace(f1);
                int i1t = previous.getBottomSpace(f1);

                if (i1t > i1) {
                    cell.addTopPadding((i1t - i1 + 1) / 2, f1);
                } else if (i1 > i1t) {
                    previous.addBottomPadding((i1 - i1t + 1) / 2, f1);
                }
            }

            if (next != null) {
                int i3 = cell.getBottomSpace(f1);
                int i3t = next.getTopSpace(f1);

                if (i3t > i3) {
                    cell.addBottomPadding((i3t - i3 + 1) / 2, f1);
                } else if (i3 > i3t) {
                    next.addTopPadding((i3 - i3t + 1) / 2, f1);
                }
            }

            // Cells that span others are balanced against each spanned cell's minimum outer width;
            // otherwise the cell is balanced against the table's outer width.
            if (spannedCells != null) {
                int i2 = cell.getOuterWidth(f1);

                if (spannedCells != null && spannedCells.size() > 0) {
                    for (RenderBox2 spanned : (HashSet<RenderBox2>) spannedCells) {
                        if (spanned == null) {
                            continue;
                        }

                        int i5t = spanned.getMinOuterWidth(f1);

                        if (i5t > i2) {
                            cell.addLeftMargin((i5t - i2 + 1) / 2, f1);
                        } else if (i2 > i5t) {
                            spanned.addRightMargin((i2 - i5t + 1) / 2, f1);
                        }
                    }
                }
            } else {
                int i4 = cell.getOuterWidth(f1);
                int i4t = getTable().getOuterWidth(f1);

                if (i4t > i4) {
                    cell.addLeftMargin((i4t - i4 + 1) / 2, f1);
                } else if (i4 > i4t) {
                    i4 = (i4 - i4t + 1) / 2;
                    getTable().expandTopSpace(i4, f1);
                }
            }
        }

        return node;
    }

    /**
     * Balances the last cell's bottom space against the table's bottom space, rounding the half
     * difference up.
     */
    public void alignLastChild() {
        if (children == null || children.size() == 0 || !isFlexContainer()) {
            return;
        }

        float f1 = referenceWidth;

        RenderBox2 lastChild = children.get(children.size() - 1);
        int i1 = lastChild.getBottomSpace(f1);
        int i1t = getTable().getBottomSpace(f1);

        if (i1t > i1) {
            lastChild.addBottomPadding((i1t - i1 + 1) / 2, f1);
        } else if (i1 > i1t) {
            i1 = (i1 - i1t + 1) / 2;
            getTable().expandBottomGap(i1, f1);
        }
    }

    public void alignAllChildren() {
        if (children == null || children.size() == 0 || !isFlexContainer()) {
            return;
        }

        alignLastChild();

        for (int i = 0; i < getTable().getCellCount(); i++) {
            CellSlot slot = getParentNode().getSlot(index - getParentNode().baseIndex, i);
            RenderBox2 b = slot.getContent();

            if (b == null || slot.continuation) {
                continue;
            }

            // Here the half difference rounds down: a difference of 7 adds 3.
            float f2 = containerWidth;
            int i3 = b.getMinOuterWidth(f2);
            int i3t = getTable().getMinOuterWidth(f2);

            if (i3t > i3) {
                b.addRightMargin((i3t - i3) / 2, f2);
            } else if (i3 > i3t) {
                i3 = (i3 - i3t) / 2;
                getTable().expandBottomSpace(i3, f2);
            }
        }
    }

    @Override
    public boolean isFlexContainer() {
        // Without a table the row counts as a flex container.
        return (getTable() == null) ? true : getTable().isFlexContainer();
    }

    @Override
    public int getChildCount5() {
        return children == null ? 0 : children.size();
    }

    public TableBox getTable() {
        // Normally the parent is a section and the grandparent the table; without a grandparent
        // the parent itself is cast to `TableBox`.
        return (getParent() == null || getParent().getParent() == null) ? (TableBox) getParent() : (TableBox) getParent().getParent();
    }

    public TableSection getParentNode() {
        return (TableSection) getParent();
    }

    private BlockBox2 cachedPrevious;

    public BlockBox2 getPreviousSibling() {
        if (index <= 0) {
            return null;
        }

        if (cachedPrevious == null && index > 0) {
            // A previous row in an earlier section has a negative relative index, so it is fetched
            // from the table by absolute index.
            if (index - 1 - getParentNode().baseIndex < 0) {
                cachedPrevious = getTable().getCellAt(index - 1);
            } else {
                cachedPrevious = getParentNode().rows.get(index - 1 - getParentNode().baseIndex);
            }
        }

        // body rows are skipped
        if (cachedPrevious instanceof BodyRenderNode) {
            cachedPrevious = cachedPrevious.getPreviousSibling();
        }

        return cachedPrevious;
    }

    public int getEntryCount() {
        return children == null ? 0 : children.size();
    }

    /**
     * Sum of the cells' column spans: spans 1, 2 and 1 give 4.
     */
    public int getTotalLength() {
        if (children == null) {
            return 0;
        }

        int i1 = 0;

        for (RenderBox2 child : children) {
            i1 += child.getColumnSpan();
        }

        return i1;
    }

    public RenderBox2 getChild(int position) {
        return children == null ? null : children.get(position);
    }

    public RenderBox2 getCellInColumn(int column) {
        if (children == null) {
            return null;
        }

        CellSlot slot = getParentNode().getSlot(index - getParentNode().baseIndex, column);

        return slot.getContent();
    }

    /**
     * Maps a column to a child position by accumulating spans, without the slot grid: with spans
     * 1, 2 and 1, column 2 gives child 1, and columns past the end give -1.
     */
    public int indexOfChildAt(int column) {
        if (children == null) {
            return -1;
        }

        int i1 = 0;
        int i3 = 0;

        for (RenderBox2 child : children) {
            if (column >= i3 && column < i3 + child.getColumnSpan()) {
                return i1;
            }

            i1++;
            i3 += child.getColumnSpan();
        }

        return -1;
    }

    /**
     * Inverse of `indexOfChildAt`: child position 2 with spans 1, 2 and 1 starts at column 3.
     */
    public int getChildStart(int position) {
        if (children == null) {
            return -1;
        }

        int i1 = 0;
        int i2 = 0;

        for (RenderBox2 child : children) {
            if (position == i1) {
                return i2;
            }

            i1++;
            i2 += child.getColumnSpan();
        }

        return -1;
    }

    public int getIndexOf(RenderBox2 cell) {
        return cell.getEndColumn();
    }

    /**
     * Column boundary at the cell's end column, taken from the table's `columnWidths`.
     */
    public int getRowOffset(RenderBox2 cell) {
        return getTable().columnWidths[cell.getEndColumn()];
    }

    @Override
    public StringBuilder dump(int flags, int level) {
        // Writes the tag type or "anonymous", then each cell one indent level deeper.
        StringBuilder prefix = indent(level);
        StringBuilder sb = new StringBuilder(prefix);

        sb.append("<").append((element == null) ? "anonymous" : element.getTagType()).append(">\n");

        if (children != null) {
            for (RenderBox2 c : children) {
                sb.append(c.dump(flags, level + 1));
            }
        }

        return sb;
    }

    public boolean hasHeaderCell() {
        if (element == null || element.getChildElements() == null) {
            return false;
        }

        // Only the element's direct children are checked for a TH tag.
        for (ElementNode node : element.getChildElements()) {
            if (node.getTagType() == HtmlTagType.TH) {
                return true;
            }
        }

        return false;
    }
}
