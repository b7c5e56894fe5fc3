/*
 * Arranges the rows of one table section, and cells that may span several rows, then paints and
 * paginates them through a PageRenderer. addChild brings in rows and numbers them from baseIndex.
 * addCell records each cell in a grid of CellSlot objects, with one Column entry per row position,
 * so a spanning cell fills several slots. layout stacks the rows with the table's cell spacing,
 * then lets each cell spanning two or more rows enlarge the rows it covers through growColumns and
 * the three distribute stages. The paging methods push the section's border onto the page position
 * stack and pop it on every return path, which keeps that stack balanced.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssDefaults;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Dimension2;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlTagType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Expects its parent to be a TableBox. getTableBox casts the parent, and most methods reach cell
 * spacing, column entries and paging state through it.
 */
public class TableSection extends BlockBox {

    /**
     * Rows in display order. The list is null until the first addChild, which is why most methods
     * test it before iterating.
     */
    ArrayList<BlockBox2> rows;
    /**
     * One Column entry per row, indexed by row.index - baseIndex. Its cells list holds the
     * horizontal slots of that row and is padded on demand with empty CellSlot objects.
     */
    Vector<Column> columns = new Vector<Column>();

    /**
     * Index of the first row. addChild and layout number the following rows consecutively from it,
     * and slot lookups subtract it to reach a zero-based entry.
     */
    public int baseIndex;
    /**
     * When set, addCell ignores new cells, so the slot grid stays as it is.
     */
    private boolean widthFixed;
    HashSet<RenderBox2> cellSet;
    boolean needsLayout;
    boolean hasBorder;

    public TableSection() {
        this(null);
    }

    public TableSection(ElementNode element) {
        super(element);
    }

    public void setBaseIndex(int baseIndex) {
        this.baseIndex = baseIndex;
    }

    public boolean hasRow(BlockBox2 row) {
        if (rows == null) {
            return false;
        }
        return rows.contains(row);
    }

    /**
     * Stacks the rows top to bottom, then resolves cells that span several rows. For three rows of
     * heights 20, 30 and 10 with spacing 2, the rows sit at 0, 22 and 54, and offsetY ends at 64
     * once the trailing spacing is removed. Row indexes are renumbered from baseIndex on each
     * pass, and a Column entry is created for any row that lacks one.
     */
    @Override
    public RenderResult layout(RenderNode.LayoutPass pass) throws IOException {
        RenderContext context = getContext();
        int cellSpacing = getTableBox().getCellSpacing();
        offsetY = 0;
        if (rows != null) {
            int baseIndex = this.baseIndex;
            for (BlockBox2 row : rows) {
                row.index = baseIndex++;
                int columnIndex = row.index - this.baseIndex;
                if (columns.size() < columnIndex + 1) {
                    columns.add(new Column());
                }

                columns.get(columnIndex).row = row;
                row.border = new Dimension2(0, offsetY);
                // The row's offset is pushed while it lays out, so its children resolve positions
                // relative to the row; the pop keeps the context stack balanced.
                context.pushPosition(row.border);
                row.layout(pass);
                context.popPosition();
                offsetY += row.getHeight2() + cellSpacing;
            }

            // The loop adds spacing after every row, including the last, so one spacing is taken
            // back.
            offsetY -= cellSpacing;
            ArrayList list = new ArrayList();
            for (BlockBox2 row : rows) {
                list = row.collectRows(list);
            }

            // Slots without content sort first, then by span ascending, then by row index at equal
            // span. Cells covering fewer rows therefore grow their rows before cells covering more
            // rows measure them.
            Collections.sort(list, new Comparator<CellSlot>() {
                @Override
                public int compare(CellSlot slot1, CellSlot slot2) {
                    if (slot1 == null || slot1.getContent() == null) {
                        return slot2 == null || slot2.getContent() == null ? 0 : -1;
                    }
                    if (slot2 == null || slot2.getContent() == null) {
                        return 1;
                    }

                    int diff = slot1.getContent().getSpan() - slot2.getContent().getSpan();
                    if (diff == 0) {
                        diff = ((BlockBox2) slot1.getContent().getParent()).index - ((BlockBox2) slot2.getContent().getParent()).index;

                    }
                    return diff;
                }

            });
            for (Iterator i = list.iterator(); i.hasNext(); ) {
                layoutCell((CellSlot) i.next());
            }
            // Alignment runs only after all spanning cells have grown their rows, and every row is
            // aligned before any row is shifted.
            for (BlockBox2 row : rows) {
                row.alignRows();
            }
            for (BlockBox2 row : rows) {
                row.shiftRows();
            }
        }
        restoreContext(context);
        return RenderResult.OK;
    }

    /**
     * Enlarges the rows under a cell spanning at least two rows until the cell's content fits,
     * then sets the cell's row height and vertical offset. Continuation slots are skipped, so each
     * spanning cell is handled once, from its originating slot.
     */
    public void layoutCell(CellSlot slot) {
        RenderBox2 child = slot.getContent();
        if (child == null || slot.continuation || slot.rowContinuation || child.getSpan() < 2) {
            return;
        }

        int index = ((BlockBox2) child.getParent()).index;
        int first = index - baseIndex;
        // The span is clipped to the last row: a cell with span 5 that starts at row 3 of 5 rows
        // ends at row 4.
        int last = Math.min(rows.size() - 1, index - baseIndex + child.getSpan() - 1);
        BlockBox2 firstRow = rows.get(first);
        BlockBox2 lastRow = rows.get(last);
        int top = firstRow.getDepth();
        int depth = lastRow.getDepth() + lastRow.getHeight2();
        // Measured from the first row's top to the last row's bottom, so the spacing between rows
        // is included.
        int height = depth - top;

        int minHeight = child.getContentHeight();
        // Example: top 0 and a last row at depth 40 with height 20 give 60. Content of 75 then
        // grows the rows by 16, one more than the shortfall.
        if (height < minHeight) {
            growColumns(first, last, minHeight - height + 1);
            // Depth is read again here because growColumns has moved the rows.
            child.setRowHeight(lastRow.getDepth() + lastRow.getHeight2() - top);
        } else {
            child.setRowHeight(depth - top);
        }

        // Middle alignment splits the free space evenly above and below the content; end alignment
        // puts all of it above.
        if (child.isVerticalAlignMiddle()) {
            child.verticalOffset = (int) (child.offsetY - child.innerHeight) / 2;
        } else if (child.isVerticalAlignEnd()) {
            child.verticalOffset = (int) (child.offsetY - child.innerHeight);
        }
    }

    @Override
    public void collectAnchors(Map<String, RenderNode> anchors) {
        if (rows != null) {
            for (BlockBox2 row : rows) {
                registerAnchors(anchors, row);
                row.collectAnchors(anchors);
            }
        }
    }

    /**
     * Re-places the section, or individual rows, when a page break item falls inside it, and
     * returns the page's item count afterwards.
     */
    @Override
    public int layoutAt(RenderContext.SortItem item) throws IOException {
        PageRenderer page = (PageRenderer) getContext();
        page.pushPosition(border);
        int itemPos = item.getPosition();
        // A section that avoids breaking inside, and does not contain the item, is moved as a
        // whole when the item lies within its height below the content bottom. Example: bottom
        // 800, height 120 and an item at 850 set the section's Y to 50.
        if(isPageBreakInside() &&!item.isAncestorOf(this) ){
            float bottom = page.getContentBottom();
            if (itemPos > bottom && itemPos < bottom+getHeight2()) {
                border.setY(itemPos - bottom );
                page.popPosition();
                // This path returns early, so the position is popped here before the current
                // position is cleared.
                page.clearCurrentPosition();
                return page.getItemCount();
            }
        }

        float y = page.getOffsetY();
        if (rows != null) {
            int shift = 0;
            // Each row's Y is reset to the height change accumulated by rows moved before it.
            for (BlockBox2 row : rows) {
                row.border.setY(shift);

                // If the item's box is the row's previous sibling, or the item position lies within the row,
                // then layout at row.
                boolean moveRow = item.box == row.getPreviousSibling() && !item.atStart
                        || itemPos > y + row.border.getY() && itemPos < y + row.border.getY() + row.getHeightFloat() - 1 ;

                if (moveRow) {
                    int oldHeight = row.getHeight2();
                    float oldY = row.border.getY();
                    row.placeAt(item);
                    // delta counts both the row's growth and how far placeAt moved it. A row
                    // growing from 30 to 45 and moving down 10 gives 25, which is carried to later
                    // rows and to offsetY.
                    int delta = row.getHeight2() - oldHeight + (int) (row.border.getY() - oldY);
                    shift += delta;
                    offsetY += delta;
                }
            }

            // Rows are rebalanced only when something grew.
            if (shift > 0) {
                for (BlockBox2 row : rows) {
                    row.balanceRows(true);
                }
            }

        }
        page.popPosition();
        return page.getItemCount();
    }

    /**
     * Returns the sort item for a position in this section. At the section start, the lookup goes
     * to the table's previous section, or to the table itself for the first section. Other
     * requests use the inherited lookup with first cleared.
     */
    @Override
    public RenderContext.SortItem getCell(boolean first, int index) {
        if (first && index <= 0) {
            TableSection parent = findParentTable();
            if (parent != null) {
                return parent.getCell(false, index);
            }
            return getTableBox().getCell(first, index);
        }

        return super.getCell(false, index);
    }

    /**
     * Splits the section across a band of page lines. Otherwise, rows are asked in order, and the
     * first result that is not OK ends the loop and is returned.
     */
    @Override
    public RenderResult layoutLines(List<RenderContext.SortItem> list, int top, int height) throws IOException {

        if (isPageBreakInside()) {
            PageRenderer page = (PageRenderer) getContext();
            page.pushPosition(border);
            float y = page.getOffsetY();
            int lastRowOffset = getTableBox().getLastRowOffset(computedWidth);
            // When page-break-inside is avoided, a section that would overflow the band but fits
            // on one page is pushed whole, and the table is marked sameRowSpan. Example: y 700,
            // height 150, last row offset 20 and a band end of 800 give 870, which exceeds 800,
            // while 170 fits a page of 1000, so the section moves.
            if (y + getHeight2() + lastRowOffset > top + height && getHeight2() + lastRowOffset < page.getHeight()) {
                list.add(getCell(true, 0));
                page.popPosition();
                getTableBox().sameRowSpan = true;
                return new RenderResult(1, page);
            }
            page.popPosition();
        }

        RenderResult result = RenderResult.OK;
        if (rows != null) {
            PageRenderer page = (PageRenderer) getContext();
            page.pushPosition(border);
            for (BlockBox2 row : rows) {

                RenderResult r = row.layoutLines(list, top, height);
                if (r != RenderResult.OK) {
                    result = r;
                    break;
                }
            }

            page.popPosition();
        }
        return result;
    }

    private TableSection findParentTable() {
        return getTableBox().getPreviousSection(this);
    }

    /**
     * Reports whether a page break may fall in this section. A section that is off the page, or a
     * page with no room left, answers true. A painted background color or background image answers
     * false.
     */
    @Override
    public boolean isForcedBreak() throws IOException {
        boolean result = true; // assume we can break here
        if (rows != null) {
            PageRenderer page = (PageRenderer) getContext();
            if (!page.isFinished() && page.getDescent() + 1f > page.getHeight()) {
                return result;
            }
            page.pushPosition(border);
            Dimension2 position = page.getCurrentPosition();
            if ((position.getY() + getHeight2()) <= 0) {
                // nothing to draw yet
                page.popPosition();
                return result;
            }
            if (position.getY() > page.getHeight()) {
                // nothing to draw
                page.popPosition();
                return result;
            }
            RgbColor background = element == null ? null : element.getStyle().getColor("background-color", (RgbColor) null);
            // A color whose value is 0 counts as no background.
            if (background != null && background.value > 0) {
                page.popPosition();
                return false;
            }

            if (element != null && element.getStyle().getValue("background-image") != null) {
                page.popPosition();
                return false;
            }


            // Once the first row that is not a forced break sets result to false, it never becomes
            // true again. The loop stops at that row if it spans fewer than two rows, and
            // otherwise keeps asking later rows.
            for (BlockBox2 row : rows) {
                if (row.isForcedBreak()) {
                    continue;
                } else if (!result && row.maxSpan <= 1) {
                    continue;
                }
                result = false;
                if (row.maxSpan < 2) {
                    break;
                }
            }

            page.popPosition();
        }
        return result;
    }

    /**
     * Paints the section and its rows for the current page, then finishes each row. Returns OK
     * when the page is full or the section lies entirely above the page, and CONTINUE_RESULT when
     * the section starts below the page bottom.
     */
    @Override
    public RenderResult finishLayout() throws IOException {
        RenderResult result = RenderResult.OK;
        PageRenderer page = (PageRenderer) getContext();

        if (rows != null) {
            if (!page.isFinished() && page.getDescent() + 1f > page.getHeight()) {
                return result;
            }

            page.pushPosition(border);
            Dimension2 position = page.getCurrentPosition();
            if ((position.getY() + getHeight2()) <= 0) {
                // nothing to draw yet
                if(canRender(page) && page.floatHeight<=0f && getTableBox().getElement().getTagType() != HtmlTagType.NONE){
                    page.onBlockEnd(getTableBox().addChild(this), getTitle(page), getContentWidth(),
                        getContentHeight(), getLanguage(), null);
                    page.onPageBreakNone();
                }
                page.popPosition();
                return result;
            }
            if (position.getY() > page.getHeight()) {
                // nothing to draw
                page.popPosition();
                return RenderResult.CONTINUE_RESULT;
            }

            // An opacity below 1 is handed to the page through setWordSpacing and undone by
            // resetOpacity before the method returns. At 1, or without an element, nothing
            // changes.
            float opacity = element == null ? 1f : element.getStyle().getFloat("opacity", 1f);
            if (opacity < 1f) {
                page.setWordSpacing(opacity);
            }

            if (element != null) {
                // The box width comes from the table, so the borders span the whole table width.
                setBoxWidth((int) getTableBox().getTableWidth());
                paintBorders(page);
            }
            if(canRender(page) && page.floatHeight<=0f && getTableBox().getElement().getTagType() != HtmlTagType.NONE){
                page.onBlockEnd(getTableBox().addChild(this), getTitle(page), getContentWidth(),
                    getContentHeight(), getLanguage(), null);
            }
            // Every row is painted before any row finishes its layout.
            for (BlockBox2 row : rows) {
                row.paint(page);
            }


            for (BlockBox2 row : rows) {
                RenderResult r = row.finishLayout();
                // The first result that is not OK is kept. A later one replaces it only when it
                // comes from a row spanning more than one row, and such a result from a row
                // spanning fewer than two rows ends the loop.
                if (r != RenderResult.OK && (result == RenderResult.OK || row.maxSpan > 1)) {
                    result = r;
                    if (row.maxSpan < 2) {
                        break;
                    }
                }
            }
            // Same condition as the onBlockEnd call above, so each reported block is closed with
            // onPageBreakNone.
            if (canRender(page) && page.floatHeight<=0f && getTableBox().getElement().getTagType() != HtmlTagType.NONE) {
                page.onPageBreakNone();
            }

            if (opacity < 1f) {
                page.resetOpacity();
            }
            page.popPosition();
        }
        return result;
    }

    /**
     * Absolute vertical position: the parent's depth plus this section's Y offset. Without a
     * parent, border must already be set.
     */
    @Override
    public int getDepth() {
        if (getParent() != null) {
            return getParent().getDepth() + (this.border != null ? (int) this.border.getY() : 0);
        }
        return (int) border.getY();
    }

    /**
     * Horizontal counterpart of getDepth, built from the parent's left plus border X.
     */
    @Override
    public int getLeft() {
        if (getParent() != null) {
            return getParent().getLeft() + (this.border != null ? (int) this.border.getX() : 0);
        }
        return (int) border.getX();
    }

    /**
     * Exchanges the last two rows along with their indexes, so rows A(5) and B(6) become B(5) and
     * A(6). Column entries are left as they are.
     */
    public void swapLastRows() {
        if (rows == null || rows.size() < 2) {
            return;
        }
        BlockBox2 row = rows.remove(rows.size() - 1);
        row.index--;
        rows.add(rows.size() - 1, row);
        rows.get(rows.size() - 1).index++;
    }

    /**
     * One grid position within a row's entry. contents can hold several cells when spans overlap,
     * and the last one added is the one reported.
     */
    public static class CellSlot {
        public Vector<RenderBox2> contents;
        /**
         * Set for the positions after the first of a cell that spans several slots within a row.
         */
        public boolean continuation;
        /**
         * Set in the row entries after the first that a multi-row cell covers.
         */
        public boolean rowContinuation;

        public void addContent(RenderBox2 content) {
            if (contents == null) {
                contents = new Vector<RenderBox2>();
            }
            contents.add(content);
        }

        public boolean containsContent(RenderBox2 content) {
            return contents != null && contents.contains(content);
        }

        /**
         * Returns the most recently added cell, or null when the slot is empty.
         */
        public RenderBox2 getContent() {
            return hasContent() ? contents.get(contents.size() -1) : null;
        }

        boolean hasContent() {
            return contents != null && contents.size() > 0;
        }

        public int getContentCount(){
            return contents==null? 0:contents.size();
        }

        /**
         * Renders four characters per slot for the dump grid. A bar marks the start of a cell and
         * a space marks a continuation. Inside, R marks a row continuation, a number tells how
         * many cells share the slot, and X marks an empty slot.
         */
        @Override
        public String toString() {
            String s = rowContinuation ? (contents.size() > 1 ? " " + contents.size() + " " : " R ") : "   ";
            if (!hasContent()) {
                s = " X ";
            }
            return (continuation ? " " : "|") + s;
        }
    }

    /**
     * Per-row entry of slots. row and widthSpec are filled in by addCell, layout and
     * updateColumnWidth.
     */
    public static class Column {
        ArrayList<CellSlot> cells = new ArrayList<CellSlot>();
        BlockBox2 row;
        float extent;
        Length widthSpec;

        /**
         * Pads the list with empty slots up to index, so any non-negative index is valid and the
         * list only grows.
         */
        public CellSlot getSlot(int index) {
            for (int i = cells.size(); i < index + 1; i += 1) {
                cells.add(new CellSlot());
            }
            return cells.get(index);
        }

        public void setSlot(int index, CellSlot cell) {
            for (int i = cells.size(); i < index + 1; i += 1) {
                cells.add(new CellSlot());
            }
            cells.set(index, cell);
        }

        /**
         * Cached on the first call. The value starts as AUTO and adopts the getHeight3 value of
         * slot contents that have one, stopping at the first value that is not auto. Later changes
         * to cells do not refresh it.
         */
        public Length getWidthSpec() {
            if (widthSpec == null) {
                widthSpec = Length.AUTO;
                for (CellSlot slot : cells) {
                    if ((widthSpec == null || widthSpec.isAuto())
                            && slot.getContent() != null
                            && slot.getContent().getHeight3() != null) {
                        widthSpec = slot.getContent().getHeight3();
                        if (!widthSpec.isAuto()) {
                            break;
                        }
                    }
                }
            }
            return widthSpec;
        }

        /**
         * An entry is blank when no slot has content; dump skips blank entries.
         */
        public boolean isBlank() {
            if (cells == null || cells.isEmpty()) {
                return true;
            }
            for(CellSlot slot:cells){
                if(slot.hasContent()){
                    return false;
                }
            }
            return true;
        }
    }

    public int getRowCount() {
        if (rows == null) {
            return 0;
        }
        return rows.size();
    }

    public int indexOfRow(BlockBox2 row) {
        return rows.indexOf(row);
    }

    public BlockBox2 getFirstRow() {
        if (rows == null || rows.size() == 0) {
            return null;
        }
        return rows.get(0);
    }

    /**
     * Distributes growth over rows startRow to endRow, then restacks all rows from the top with
     * cell spacing, because the distribute stages set each Y only to the growth accumulated so
     * far. A range outside the rows does nothing.
     */
    public void growColumns(int startRow, int endRow, int growth) {
        if (startRow < 0 || endRow >= rows.size()) {
            return;
        }
        distributeWidth(startRow, endRow, growth);
        int y = 0;
        int cellSpacing = getTableBox().getCellSpacing();
        for (BlockBox2 row : rows) {
            row.border = new Dimension2(0, y);
            y += row.getHeight2() + cellSpacing;
        }
        offsetY = y - cellSpacing;
    }

    /**
     * Spreads extra width over all entries and returns the amount taken. Special or negative
     * widths come back unchanged. If distribution leaves 2 of a width of 30, offsetY becomes the
     * old height plus 28, and 28 is returned.
     */
    float fitWidth(int width) {
        if (Length.isSpecialValue(width) || width < 0) {
            return width;
        }
        int size = columns.size();
        if (size == 0) {
            return width;
        }
        int total = getHeight2() + width;
        int delta = distributeWidth(0, size - 1, width);
        setOffsetY(total - delta);
        for (BlockBox2 row : rows) {
            row.alignRows();
        }
        return width - delta;
    }

    /**
     * Counts auto entries and sums percentages in the range, which is clipped to the existing
     * entries. It then runs the percent, auto and proportional stages in that order, each
     * receiving what the previous one left, and returns the amount still unplaced. Calling
     * getWidthSpec here also caches each entry's widthSpec, which distributePercent reads
     * directly.
     */
    int distributeWidth(int first, int last, int delta) {
        if (Length.isSpecialValue(delta) || delta < 0) {
            return delta;
        }
        last = Math.min(columns.size() - 1, last);
        int autoWidth = 0;
        int percent = 0;
        for (int i = first; i <= last; i += 1) {
            Length spec = columns.get(i).getWidthSpec();
            if (spec != null) {
                if (spec.isAuto()) {
                    autoWidth += 1;
                } else if (spec.isPercent()) {
                    percent += spec.getValue();
                }
            }
        }
        delta = distributePercent(first, last, delta, percent);
        delta = distributeFixed(first, last, delta, autoWidth);
        delta = distributeProportional(first, last, delta);
        return delta;
    }

    /*
     * fits percentual columns, grow
     */
    int distributePercent(int first, int last, int delta, int percent) {
        // Grows rows under percent entries toward their share of the enlarged section height, with
        // percentages capped at 100. Example: offsetY 170 and delta 30 give a total of 200, so a
        // 25% row of height 40 targets 50 and grows by 10. Growth never exceeds the delta left and
        // never goes below 0.
        if (percent == 0) {
            return delta;
        }
        int yShift = 0;
        if (rows != null) {
            if (Length.isSpecialValue(delta) || rows.size() == 0) {
                return delta;
            }
            int total = offsetY + delta;
            percent = Math.min(percent, 100);
            int rowIndex = 0;

            for (BlockBox2 row : rows) {
                if (rowIndex >= first && rowIndex <= last) {
                    row.border.setY(yShift);
                    if (percent > 0 && columns.get(rowIndex).widthSpec.isPercent()) {
                        float growth = Math.max(0, Math.min(delta, total * columns.get(rowIndex).widthSpec.getValue() / 100 - row.getHeight2()));

                        row.addOffsetY((int) growth);
                        yShift += growth;
                        delta -= growth;
                        percent -= columns.get(rowIndex).widthSpec.getValue();

                    }
                    rowIndex += 1;
                    // offsetY tracks the bottom of the last row handled.
                    offsetY = (int) row.border.getY() + row.getHeight2();
                } else {
                    rowIndex += 1;
                }

            }
        }
        return delta;
    }

    /*
     * expand auto columns
     */
    int distributeFixed(int first, int last, int delta, int autoColumns) {
        // Shares the remaining delta among auto entries in the range. Each takes an equal integer
        // part of what is left, so the rounding remainder lands on the last: delta 10 over three
        // auto rows gives 3, 3 and 4.
        if (autoColumns == 0) {
            return delta;
        }
        int yShift = 0;
        if (rows != null) {
            if (Length.isSpecialValue(delta) || rows.size() == 0) {
                return delta;
            }
            int rowIndex = 0;

            for (BlockBox2 row : rows) {
                if (rowIndex >= first && rowIndex <= last) {
                    row.border.setY(yShift);
                    if (autoColumns > 0 && columns.get(rowIndex++).getWidthSpec().isAuto()) {
                        int growth = delta / autoColumns;

                        row.addOffsetY(growth);

                        yShift += growth;
                        delta -= growth;
                        autoColumns -= 1;
                    }
                    offsetY = (int) row.border.getY() + row.getHeight2();
                } else {
                    rowIndex += 1;
                }

            }
        }
        return delta;
    }

    /*
     * spread the remaining pixels over the rows in proportion to their heights
     */
    int distributeProportional(int first, int last, int delta) {
        // Spreads what is left over the rows in range in proportion to their heights and returns
        // the part not placed. Subtracting the spacings from offsetY gives the summed row height.
        // Example: delta 10 over rows of 30 and 70, with a total of 100, gives 3 and 7. Integer
        // division rounds each share down, and that loss is returned.
        int yShift = 0;
        if (rows != null) {
            if (Length.isSpecialValue(delta) || rows.size() == 0) {
                return delta;
            }
            int spacing = getTableBox().getCellSpacing();
            int total = offsetY - (rows.size() - 1) * spacing;
            // Without any row height, nothing is spread and all of delta is returned.
            if (total > 0) {

                int rowIndex = 0;
                for (BlockBox2 row : rows) {
                    if (rowIndex >= first && rowIndex <= last) {
                        rowIndex += 1;
                        row.border.setY(yShift);
                        float growth = delta * row.getHeight2() / total;

                        row.addOffsetY((int) growth);
                        yShift += growth;
                        offsetY = (int) row.border.getY() + row.getHeight2();
                    }else{
                        rowIndex += 1;
                    }
                }
            }

        }
        return delta - yShift;
    }


    /**
     * Records a cell in the slot grid. span is the number of row entries the cell covers, and
     * getColumnSpan is the number of slots it takes per entry. The cell starts at the first empty
     * slot of its row's entry, skipping slots already filled by cells from earlier rows. Example:
     * slots holding A, an A continuation and an empty slot give firstSlot 2 and originSlot 1,
     * because continuation slots are not counted in originSlot.
     */
    void addCell(RenderBox2 cell, BlockBox2 row) {
        if(isWidthFixed()){
            return;
        }
        int span = cell.getSpan();
        int columnSpan = cell.getColumnSpan();
        int columnIndex = row.index - baseIndex;


        for (int i = columns.size(); i < columnIndex + 1; i += 1) {
            columns.add(new Column());
        }

        updateColumnWidth(columns.get(columnIndex),cell);
        // first free column slot
        Column c = columns.get(columnIndex);
        c.row = row;
        int firstSlot = 0;
        int originSlot = 0;
        while (firstSlot < c.cells.size()) {
            CellSlot slot = c.cells.get(firstSlot);
            if (!slot.hasContent()) {
                break;
            } else if (!slot.continuation) {
                originSlot += 1;
            }
            firstSlot += 1;
        }

        // Each covered slot receives the cell. rowContinuation marks entries after the first,
        // continuation marks slots after the first, and any spacer column at that position is
        // hidden. A slot that already holds a cell keeps it in contents, and the newer cell
        // becomes its content.
        for (int i = 0; i < span; i += 1) {
            for (int j = columns.size(); j < columnIndex + i + 1; j += 1) {
                columns.add(new Column());
            }
            c = columns.get(columnIndex + i);
            for (int j = 0; j < columnSpan; j += 1) {
                CellSlot slot = c.getSlot(firstSlot + j);
                slot.addContent(cell);

                if (i > 0) {
                    slot.rowContinuation = true;
                }
                if (j > 0) {
                    slot.continuation = true;
                }
                SpacerRenderer col = getTableBox().getColumnAt(firstSlot+j);
                if(col != null){
                    col.hidden = true;
                }
            }

        }
        // The table's column count grows by columnSpan when the cell reaches past it.
        if(getTableBox().getColumnCount() < firstSlot+columnSpan){
            getTableBox().addColumn(columnSpan);
        }
        // originSlot counts the cells before this one, while firstSlot counts grid positions.
        cell.setCellPosition(originSlot, firstSlot);
    }

    /**
     * Only single-span cells change an entry's widthSpec, and only after getWidthSpec has cached
     * one. A percent replaces a non-percent spec or a smaller percent. A fixed value replaces an
     * auto or fixed spec, so the latest fixed value wins, and it also replaces a relative spec
     * that resolves smaller against 1. Other units leave the spec unchanged.
     */
    private void updateColumnWidth(Column column, RenderBox2 cell) {
        if (cell.getSpan() != 1) {
            return;
        }
        Length width = cell.getHeightConstraint();
        // && binds tighter than ||, so the width must be absolute, or fixed and resolving to a
        // non-negative value.
        if(width.isAbsolute() || width.isFixed() && width.resolveAgainst(1f,element)>=0) {
            Length existing = column.widthSpec;
            if (existing == null) {
                return;
            }
            switch (width.getUnit()) {
                case Percent:
                    if (!existing.isPercent() || existing.getValue() < width.getValue()){
                        column.widthSpec = width;
                    }
                    break;
                case Fixed:
                    if (existing.isAuto() || existing.isFixed()
                            || (existing.isRelative() && existing.resolveAgainst(1f,element)< width.resolveAgainst(1f,element))) {
                        column.widthSpec = width;
                    }
            }
        }
    }

    @Override
    public int getChildCount2() {
        if(rows==null){
            return 0;
        }
        return rows.size();

    }

    /**
     * Finds the slot position whose current content is the cell, compared by identity, and returns
     * -1 if none matches. Missing entries are created first.
     */
    public int indexOfCellInColumn(int columnIndex, RenderBox2 cell) {
        for (int i = columns.size(); i < columnIndex + 1; i += 1) {
            columns.add(new Column());
        }

        Column col = columns.get(columnIndex);
        for (int i = 0; i < col.cells.size(); i += 1) {
            if (col.cells.get(i).getContent() == cell) {
                return i;
            }
        }
        return -1;
    }

    public RenderBox2 getCell(int row, int column) {
        CellSlot slot = getSlot(row, column);
        return slot.getContent();
    }

    public TableBox getTableBox() {
        return (TableBox) getParent();
    }

    /**
     * Takes a row position and a slot position. Both lists are padded as needed, so the row entry
     * and its slot exist before the lookup.
     */
    public CellSlot getSlot(int row, int column) {
        for (int i = columns.size(); i < row + 1; i += 1) {
            columns.add(new Column());
        }
        Column p = columns.get(row);
        return p.getSlot(column);
    }

    /**
     * Writes the rows, then a text grid of slots framed by border lines, with each entry's line
     * clipped to the table's column count.
     */
    @Override
    public StringBuilder dump(int what, int indent) {
        StringBuilder in = indent(indent);
        StringBuilder result = new StringBuilder(in);
        result.append("<").append(element == null ? "anonymous" : element.getTagType()).append(">\n");
        if (rows != null) {
            for (BlockBox2 row : rows) {
                result.append(row.dump(what, indent + 1));
            }

            appendBorderLine(result);
            for (Column col : columns) {
                if (col.isBlank()) {
                    continue;
                }
                int length = Math.min(col.cells.size(), getTableBox().getColumnCount());
                for (int j = 0; j < length; j += 1) {
                    result.append(col.cells.get(j).toString());
                }
                result.append("|\n");
                appendBorderLine(result);
            }
        }
        return result;
    }

    /**
     * Draws one segment per table column, four characters for each column it spans: spans 1 and 2
     * give +---+-------+.
     */
    private void appendBorderLine(StringBuilder result) {
        if(getTableBox().columnEntries ==null){
            return;
        }
        for(TableBox.ColumnSlot col:getTableBox().columnEntries){
            result.append("+---");
            for(int i =1;i <col.span;i+=1){
                result.append("----");
            }
        }
        result.append("+\n");
    }

    /**
     * Pads the column entries so that every row has one.
     */
    public void ensureColumnSlots() {
        for (int i = columns.size(); i < rows.size(); i += 1) {
            columns.add(new Column());
        }
    }

    public BlockBox2 getLastRow() {
        if(rows == null|| rows.size() == 0){
            return null;
        }
        return rows.get(rows.size() - 1);
    }

    /**
     * Runs the layout again in the AlignPercentual pass for each originating, laid-out cell within
     * the table's column count, with the cell's content width pushed as the available width.
     */
    public void renderCellAlignment(RenderContext context) throws IOException {
        if (rows == null) {
            return;
        }
        for (Column col : columns) {
            int length = Math.min(col.cells.size(), getTableBox().getColumnCount());
            for (int j = 0; j < length; j += 1) {
                CellSlot slot = col.cells.get(j);
                if (slot.continuation || slot.rowContinuation) {
                    continue;
                }
                RenderBox2 cell = slot.getContent();
                if (cell == null) {
                    continue;
                }
                if (cell.laidOut) {
                    context.pushWidth(cell.getContentWidth());
                    cell.layout(RenderNode.LayoutPass.AlignPercentual);
                    context.popWidth();
                }
            }
        }
    }

    /**
     * An anonymous section follows the table's decision.
     */
    @Override
    public boolean canRender(RenderContext context) {
        if (element == null) {
            return getTableBox().canRender(context);
        }
        return element.getRenderStyle().isRenderable();
    }

    /**
     * Resets the cell in each slot from the first up to the row's child count, reaching the cells
     * through the slot grid.
     */
    @Override
    public void resetLayout() {
        if (rows != null) {
            for (int row = 0; row < rows.size(); row += 1) {
                for (int column = 0; column < rows.get(row).getChildCount2(); column += 1) {
                    CellSlot slot = getSlot(row, column);
                    RenderBox2 cell = slot.getContent();
                    cell.resetLayout();
                }
            }
        }
    }

    /**
     * Largest child count among those cells, or 0 when there are no rows.
     */
    @Override
    public int getChildCount() {
        int result = 0;
        if (rows != null) {
            for (int row = 0; row < rows.size(); row += 1) {
                for (int column = 0; column < rows.get(row).getChildCount2(); column += 1) {
                    CellSlot slot = getSlot(row, column);
                    RenderBox2 cell = slot.getContent();
                    result = Math.max(result, cell.getChildCount());
                }
            }
        }
        return result;
    }

    /**
     * Accepts a node and returns the node that ended up in the tree, or null when rejected. Rows
     * are appended with the next index. A cell goes into the last row, or into a new row built
     * from the cell's element when there is none. A nested table gets a new row of its own, and a
     * page break adds a BodyRenderNode row. Branches are tried in order, so the first matching
     * type decides.
     */
    @Override
    public RenderNode addChild(RenderNode node) {
        if (node == null || node.element.getChildCount() == CssDefaults.EXCLUDED) {
            return null;
        }
        if(rows == null){
            rows = new ArrayList<BlockBox2>();
        }
        if(node instanceof BlockBox2){
            // Before a new row is appended, the previous row aligns its last child. A childless
            // previous row first makes sure every row has a column entry.
            if(rows.size()>0){
                BlockBox2 row = rows.get(rows.size()-1);
                if(row.children==null|| row.children.size() == 0){
                    // handle a row without children
                    ensureColumnSlots();
                    row = rows.size()>0?rows.get(rows.size()-1):null;
                }
                if(row!=null){
                    row.alignLastChild();
                }
            }
            ((BlockBox2)node).setIndex(nextRowIndex());
            rows.add((BlockBox2)node);
            node.setParent(this);
        }else if(node instanceof RenderBox2){
            BlockBox2 row = null; ;
            if(rows.size()>0){
                row = rows.get(rows.size()-1);
            }else {
                row = new BlockBox2(node.element);
                row.setParent(this);
                row.setIndex(nextRowIndex());
                rows.add(row);
            }
            node = row.addChild(node);
        }else if(node instanceof TableBox){
            BlockBox2 row = new BlockBox2(node.element);
            row.setParent(this);
            row.setIndex(nextRowIndex());
            rows.add(row);
            node = row.addChild(node);
        }else if(node instanceof PageBreakRenderNode){
            BodyRenderNode row = new BodyRenderNode(node.element);
            row.setParent(this);
            row.setIndex(nextRowIndex());
            rows.add(row);
        }else if(node instanceof BoxContainer || node instanceof TextRenderer){
            return null;
        }
        return node;
    }

    /**
     * Rows are numbered consecutively from baseIndex: with baseIndex 4 and two rows, the next row
     * gets 6.
     */
    private int nextRowIndex() {
        return baseIndex+rows.size();

    }

    public boolean isWidthFixed() {
        return widthFixed;
    }

    public void setWidthFixed(boolean widthFixed) {
        this.widthFixed = widthFixed;
    }
}
