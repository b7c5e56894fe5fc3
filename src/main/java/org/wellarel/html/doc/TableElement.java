/*
 * Turns the table's row children into a rectangular grid of cell references, lays it out and
 * paints it either to an AWT Graphics or to the PDF devices. A spanning cell fills every grid slot
 * it covers with the same object, so spans are found by reference equality throughout. layout
 * builds the grid once through buildGrid, then lays out each cell, hands the cells to TableLayout
 * for column widths and to RowHeights for row heights, and writes the final offsets back to rows
 * and cells. paint draws in passes over the rows (rows, then cells, then cell borders, then the
 * table border), and a PdfGraphics target is sent to paintPdf, which emits the grid row by row as
 * spanned PDF table cells. layout(LayoutArea, int) must run before layout() or applyBorders,
 * because both read the stored containerBox.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.wellarel.html.doc.util.RowHeights;
import org.wellarel.html.doc.util.TableLayout;
import org.wellarel.html.doc.view.View;
import org.wellarel.html.util.LayoutArea;
import org.wellarel.html.util.CellInsets;
import org.wellarel.melvatro.pdf.PD4Device;
import org.wellarel.melvatro.pdf.PdfDeviceApi;
import org.wellarel.melvatro.pdf.PdfGraphics;

public class TableElement extends BranchElement {

    /**
     * Stays -1 until getColumnCount reads it from the first row; buildGrid lowers it for each
     * merged column, and an empty table keeps -1, which layout treats as "nothing to lay out".
     */
    private int columnCount = -1;

    /**
     * grid[row][col] holds the cell covering that slot, the same object repeated over its rowspan
     * and colspan; null until buildGrid runs.
     */
    private TableCell[][] grid = null;

    /**
     * -1 until the first layout reads the cellspacing attribute or border-spacing; forced to 0
     * when borders collapse.
     */
    private int cellSpacing = -1;

    /**
     * Copy of the area from the last layout call, reused by layout() and by applyBorders as the
     * base for percentage lengths.
     */
    private LayoutArea containerBox;

    /**
     * Mode exactly as passed to layout; the adjusted mode computed inside layout stays local and
     * is not stored here.
     */
    private int layoutMode = 0;

    /**
     * When positive, the 1-based row count after which the cell pass in paint stops; paint clears
     * it to -1 when a page break happens during a row.
     */
    private int pageRowLimit = -1;

    /**
     * Rows with an index below this are skipped by the cell and border passes of paint; -1, as set
     * by layout and paint, skips nothing.
     */
    private int pageStartRow = -1;

    /**
     * View handed back by getImageCache and passed to the next call.
     */
    private View cachedImage;

    /**
     * Set once getImageCache returns null and then passed to every later call.
     */
    private boolean pageBreakDone = false;

    /**
     * Cache for hasVisibleEmptyCells: -1 not yet computed, 1 shown, 0 hidden.
     */
    private int emptyCellsCache = -1;

    private boolean collapseBorders = false;

    /**
     * Set by a THEAD child so that the next TR added is marked as a header row.
     */
    private boolean headerPending = false;

    /**
     * COL children seen before any row; turned into columnWidths when the first row arrives.
     */
    private ArrayList pendingColumns;

    /**
     * The width attribute of each COL, one entry per column; null when no COL was given or any COL
     * has a colspan other than 1.
     */
    private Object[] columnWidths;

    /**
     * Content top of the table, set by paint before the rows are painted.
     */
    public int currentY;

    /**
     * Set by applyBorders for the table itself, so borders, paddings and margins are computed from
     * the styles only once.
     */
    private boolean initialized = false;

    /**
     * Spacing added to the top, right, bottom and left paddings, in that order.
     */
    private int[] borderSpacing = new int[4];

    /**
     * Set when the cell pass meets a cell that starts below the painted bounds.
     */
    private boolean paintIncomplete = false;

    private int availableWidth = -1;

    /**
     * Set to the content height and then to 0 by paint; the PDF background height is currentY +
     * contentOffset - contentYi.
     */
    public int contentOffset;

    /**
     * border-collapse is read only here, so the collapse mode is fixed for the element's lifetime.
     */
    public TableElement(Element parent, HashMap attr, ElementKind ek,
                        Document doc, CssStyleMap newElementParent) {
        super(parent, attr, ek, doc, newElementParent);
        String bc = getStyle("border-collapse", (String) null, false);
        collapseBorders = "collapse".equalsIgnoreCase(bc);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("TableElement(");
        sb.append(getKind());
        sb.append(") ");
        return sb.toString();
    }


    /**
     * Normalizes rows into the grid: drops children of the three dropped kinds, gives every row
     * the widest row's column count, fills each row, then removes rows and columns that repeat
     * their neighbour. Equality is by reference, since a spanning cell sits in each slot it
     * covers.
     */
    public void buildGrid() {
        if (children != null) {
            Iterator iterator = children.iterator();
            while (iterator.hasNext()) {
                Element child = (Element) iterator.next();
                if (child.getKind() == DROPPED_KIND_1 ||
                        child.getKind() == DROPPED_KIND_2 ||
                        child.getKind() == DROPPED_KIND_3) {
                    iterator.remove();
                }
            }
        }

        // All rows take the column count of the widest row (its colspans plus the columns that
        // rowspans from above take) before the grid is filled.
        int[] carryoverDepths = new int[getChildCount()];
        Arrays.fill(carryoverDepths, 0);
        int maxDepth = 0;
        for (int row = 0; row < getChildCount(); row++) // increasing rowIndex
        {
            int rowDepth = getRow(row).computeHeights(carryoverDepths);
            maxDepth = Math.max(rowDepth, maxDepth);
        }

        // set all rows to the widest row's column count
        for (int row = 0; row < getChildCount(); row++) {
            getRow(row).setColumnCount(maxDepth);
        }

        // FIllgrid
        for (int row = 0; row < getChildCount(); row++) // increasing rowIndex
        {
            // Filling starts only after every row has received the shared column count.
            getRow(row).fillGrid();
        }

        // remove duplicated rows
        TableCell[] lastRow = new TableCell[getColumnCount()];
        Iterator iterator = childIterator();
        while (iterator.hasNext()) {
            TableRowElement row = (TableRowElement) iterator.next();
            TableCell[] curRow = row.getCells();
            boolean cellsDiffer = false;
            boolean allSpacer = true;
            for (int i = 0; i < curRow.length; i++) {
                if (!(curRow[i] instanceof DummyCellElement)) {
                    allSpacer = false;
                    if (lastRow[i] != curRow[i]) {
                        cellsDiffer = true;
                        break;
                    }
                }
            }
            // A row goes when every non-spacer slot holds the same cell as the slot above (it only
            // continues rowspans) or when it has only spacer cells.
            if (!cellsDiffer || allSpacer) {
                iterator.remove();
            }
            // lastRow moves on even for a removed row; that row's non-spacer slots matched the one
            // above anyway.
            lastRow = curRow;
        }

        // Built after the row removal, so grid indices match the remaining children.
        grid = new TableCell[getChildCount()][];
        int rowIndex = 0;
        iterator = childIterator();
        while (iterator.hasNext()) {
            TableRowElement row = (TableRowElement) iterator.next();
            grid[rowIndex++] = row.getCells();
        }

        // remove duplicated columns
        for (int col = 0; col < getColumnCount() - 1; col++) {
            boolean cellsDiffer = false;
            boolean allSpacer = true;
            for (int row = 0; row < getChildCount(); row++) {
                if (!(grid[row][col + 1] instanceof DummyCellElement)) {
                    allSpacer = false;
                }
                if (grid[row][col] != grid[row][col + 1]) {
                    cellsDiffer = true;
                    allSpacer = false;
                    break;
                }
            }
            // Two columns merge when every row holds the same cell in both; allSpacer can only be
            // true in that case. Example: a cell with colspan 2 in every row makes column col+1
            // add nothing, so it is dropped.
            if (!cellsDiffer || allSpacer) {
                // When the right column is all spacers the copy skips index col+1 instead of col.
                if (allSpacer) {
                    col++;
                }
                columnCount--;
                for (int row = 0; row < getChildCount(); row++) {
                    TableRowElement tr = getRow(row);
                    TableCell[] newArray = new TableCell[columnCount];
                    System.arraycopy(grid[row], 0, newArray, 0, col);
                    if (col + 1 < grid[row].length) {
                        System.arraycopy(grid[row], col + 1, newArray, col,
                                newArray.length - col);
                    }
                    grid[row] = newArray;
                    tr.setCells(newArray);
                }
                // Together with the loop's increment, col returns to its starting value, so the
                // new pair at col is tested again.
                if (allSpacer) col--;
                col--;
            }
        }

    }


    /**
     * Linear scan by reference; -1 when the row is not among the children.
     */
    public int indexOfRow(TableRowElement row) {
        for (int i = 0; i < getChildCount(); i++) {
            if (row == getRow(i)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Gives null for an index past the end or for a child that is not a row.
     */
    public TableRowElement getRow(int index) {
        if (index >= getChildCount()) {
            return null;
        }
        BranchElement child = (BranchElement) getChild(index);
        if (child instanceof TableRowElement) {
            return (TableRowElement) child;
        } else {
            return null;
        }
    }


    /**
     * Taken lazily from the first child's cell count and cached; without children it returns 0 and
     * leaves the field at -1.
     */
    public int getColumnCount() {
        if (columnCount < 0) {
            if (getChildCount() <= 0) return 0;

            columnCount = ((TableRowElement) getChild(0)).getCellCount();
        }
        return columnCount;
    }


    /**
     * Only rows are passed on to the superclass here. A THEAD marks the next row as a header, and
     * COL elements that arrive before any child are collected until the first row turns them into
     * columnWidths.
     */
    public void onChildAdded(Element child) {
        if (child.getKind() == TR) {
            if (headerPending) {
                ((TableRowElement) child).setHeaderRow(true);
            }
            super.onChildAdded(child);
            headerPending = false;
            // Runs once, for the first row that follows COL elements. Example: two COLs with
            // widths "50" and "100" give columnWidths {"50", "100"}; one COL with colspan 2 leaves
            // it null.
            if (columnWidths == null && pendingColumns != null) {
                int index = 0;
                columnWidths = new Object[pendingColumns.size()];
                for (Element column : (ArrayList<Element>) pendingColumns) {
                    int value = column.getStyle("colspan", 1);
                    if (value != 1) {
                        columnWidths = null;
                        break;
                    }
                    Object width = column.getAttributes().get("width");
                    columnWidths[index++] = width;
                }
                // The pending list is dropped even when columnWidths was reset, so later rows
                // never retry.
                pendingColumns.clear();
                pendingColumns = null;
            }
        }

        // Only COLs added before any child are collected.
        if (child.getKind() == COL && getChildCount() < 1) {
            if (pendingColumns == null) {
                pendingColumns = new ArrayList();
            }
            pendingColumns.add(child);
        }

        if (child.getKind() == THEAD) {
            headerPending = true;
        }

    }


    /**
     * Repeats the last layout; needs an earlier call with an area, because containerBox is null
     * until then.
     */
    public void layout() {
        layout(containerBox, layoutMode);
    }

    /**
     * Sets up spacing, borders and width, lays out every cell once, gets column widths from
     * TableLayout and row heights from RowHeights, then places rows and cells and hides rows that
     * are fully covered by rowspans.
     */
    public void layout(LayoutArea container, int layoutMode) {
        // The parent's area leaves out the borders and paddings the table had when it was read.
        int seenInsets = getBorderLeft() + getBorderRight() + getPaddingLeft() + getPaddingRight();
        // Page slicing from an earlier paint is cleared, so a fresh layout paints from the first
        // row.
        pageStartRow = -1;
        pageRowLimit = -1;
        // The grid is built only once; rows added later are not regridded.
        if (grid == null) {
            buildGrid();
        }
        // The clone is taken before box, which is the caller's own area, gets its width
        // overwritten below, so containerBox keeps the caller's width.
        this.containerBox = (LayoutArea) container.clone();
        this.layoutMode = layoutMode;

        // Resolved on the first layout only. The cellspacing attribute defaults to 2 and negative
        // values become 0; a border-spacing of 0 or more wins. Example: cellspacing -3 gives 0,
        // and border-spacing 4 then makes it 4.
        if (cellSpacing < 0) {
            cellSpacing = getStyle("cellspacing", 2, false);
            cellSpacing = Math.max(0, cellSpacing);
            // border-spacing overrides this value 
            int borderSpacing = getStyle("border-spacing", -1);
            if (borderSpacing >= 0) {
                cellSpacing = borderSpacing;
            }
        }

        boolean collapse = false;
        if (collapseBorders) {
            cellSpacing = 0;
            collapse = true;
        }

        // Done once; applyBorders reads containerBox, which is already set above.
        if (!isInitialized()) {
            setBorderSpacing(cellSpacing, cellSpacing, cellSpacing, cellSpacing);
            applyBorders(this, collapse);
        }

        // The paddings already include the border spacing that applyBorders added.
        int paddingMargin = getLeftInset() + getRightInset();

        LayoutArea box = container;
        int w = container.getWidth() + seenInsets;

        int width = 0;
        boolean autoLayout = false;
        // With a width style in mode 1, the table fills the container minus its own insets.
        // Otherwise a length of 0 or less means auto width, a styled width is used as given, and
        // any other width gets the insets added. Example: width 300 found outside the styles with
        // 20 px of insets gives 320.
        if (getStyleObject("width", false) != null && layoutMode == 1) {
            autoLayout = true;

            width = w - paddingMargin;
        } else {
            int checkWidth = (int) getLength("width", w, -1f);
            if (checkWidth <= 0) {
                autoLayout = true;

                width = w - paddingMargin;
            } else if (getStyleObject("width", false) != null) {
                width = checkWidth;
            } else {
                width = checkWidth + paddingMargin;
            }
        }

        // in mobile optimized mode a table wider than the restriction falls back to the container width
        if (getDocument().isMobileOptimize() && getDocument().getMobileWidthRestriction() > 0
                && width > getDocument().getMobileWidthRestriction()) {
            autoLayout = false;
            width = w - paddingMargin;
        }

        // box is the caller's area, so the caller's width is changed here as well.
        box.setWidth(width);
        setX(-1);
        setWidth(-1);

        arrange(box);

        // No rows: the table ends up with zero height.
        if (columnCount < 0) {
            setInnerHeight(0);
            return;
        }

        // Mode 2 is kept. Otherwise the mode becomes 1 when the styles give no positive width and
        // either the mode was already 1 or the width length is not positive; in every other case
        // it becomes 0.
        if (layoutMode != 2) {
            if (getStyle("width", -1, false) <= 0
                    && (layoutMode == 1 || !(getLength("width", w, -1f) > 0f))) {
                layoutMode = 1;
            } else {
                layoutMode = 0;
            }
        }

        // -1 when the attribute is missing; alignCell then leaves the cell paddings alone.
        int cellPadding = getStyle("cellpadding", -1, false);

        // 1st step: layout each cell
        List[] trList = new List[grid.length];
        for (int row = 0; row < grid.length; row++) {
            trList[row] = new ArrayList();
            for (int col = 0; col < grid[row].length; col++) {
                TableCell cell = grid[row][col];

                // Under collapse, a slot continuing the cell above is skipped before any layout,
                // and alignCell trims the cell's margins so shared borders are not doubled, except
                // for RTF output.
                if (collapseBorders) {
                    if (row > 0 && cell == grid[row - 1][col]) continue;

                    if (!getDocument().isRtfGeneration()) {
                         alignCell(cell, grid, row, col, cellPadding); 
                    }
                }

                // last becomes the rightmost slot in this row that holds the same cell, so a
                // colspan is handled once. Example: a cell in columns 1 to 3 gives last 3, and the
                // scan goes on at column 4.
                int last = col;
                for (int i = grid[row].length - 1; i >= col; i--) {
                    if (grid[row][i] == cell) {
                        last = i;
                        break;
                    }
                }
                // The grid slot above is checked, so a cell continuing from any row above is not
                // reset or laid out a second time.
                if (row <= 0 || grid[row - 1][col] != cell) {
                    cell.reset();
                    cell.layoutCell(layoutMode, Short.MAX_VALUE);
                    trList[row].add(cell);
                    // Spans are recounted from the grid after every layout of the cell.
                    setCellSpans(cell, row, col);
                }
                col = last;
            }
        }

        // 2nd step evaluate each column width's
        int leftRight = getLeftBorder() + getRightBorder();
        // The inner width is passed with two spacings added, one for each table edge.
        TableLayout tl = new TableLayout(trList, grid, columnWidths, columnCount, getInnerWidth() + cellSpacing * 2, containerBox.getWidth(),
                paddingMargin, leftRight, cellSpacing, autoLayout, layoutMode);
        tl.computeColumns();
        // width is reevaluated after column computation
        int totalWidth = tl.getTotalWidth();

        // check for table height
        int mHeight = getStyle("height", 0, false);
        int mMinHeight = getStyle("min-height", -1, false);
        if (mMinHeight > 0 && mHeight < mMinHeight) mHeight = mMinHeight;
        RowHeights rowHeights = new RowHeights(getChildCount(),
                cellSpacing, mHeight);

        boolean rtl = isRightToLeft() && !getDocument().isLegacyRtl();

        // RTF output is always laid out left to right.
        if (getDocument().isRtfGeneration()) rtl = false;

        // Iterates the row's children, not the grid, so each cell is handled only in the row that
        // owns it.
        for (int row = 0; row < getChildCount(); row++) {
            Iterator iiter = ((TableRowElement) getChild(row)).childIterator();
            while (iiter.hasNext()) {
                Object next = iiter.next();

                if (!(next instanceof TableCell)) {
                    continue;
                }

                TableCell cell = (TableCell) next;


                int colWidth = tl.getSpanWidth(cell, row);
                int colOfs = tl.getCellX(cell, row);
                // Height comes from the cell's height style, then the table's height style, then
                // the table's content height.
                int cellHeight = cell.getStyle("height", -1, false);
                if (cellHeight < 0) {
                    cellHeight = getStyle("height", -1, false);
                }
                if (cellHeight < 0) {
                    cellHeight = getContentHeight();
                }
                // Mirrored for right to left. Example: total width 500, offset 0 and width 100
                // give offset 400.
                if (rtl) {
                    colOfs = totalWidth - colOfs - colWidth;
                }

                LayoutArea cellBox = new LayoutArea(colOfs, 0, colWidth, cellHeight);
                // A table in auto mode 1 lays its cells out in mode 2, otherwise in mode 0.
                cell.layout(cellBox, layoutMode == 1 ? 2 : 0);

                // The minimum width is raised to the column width when the column is narrower, or
                // when the cell shrank to width 1 inside a wider column.
                if (colWidth < cell.getMinWidth() ||
                        (colWidth > 1 && cell.getWidth() == 1)) {
                    cell.setMinWidth(colWidth);
                }

                // Only a positive span adds the cell's height and extra height to rows row to row
                // + rowSpan, before computeHeights shares them out.
                int rowSpan = rowHeights.getRowSpan(grid, row, cell);
                if (rowSpan > 0) {
                    rowHeights.addSpanHeight(row, row + rowSpan, cell.getHeight());

                    int extraHeight = cell.getExtraHeight();
                    if (extraHeight > 0) {
                        rowHeights.addSpanExtra(row, row + rowSpan, extraHeight);
                    }
                }
            }
        }

        rowHeights.computeHeights();

        // second pass: same row with same height & valign
        int topMargin = 0;
        int realTopMargin = 0;

        for (int row = 0; row < getChildCount(); row++) {
            TableRowElement trCurrent = (TableRowElement) getChild(row);

            Iterator iterator = trCurrent.childIterator();
            int rowHeight = 0;
            int rowHeightActual = 0;
            // Starts true when every slot of the row is held by a covering rowspan cell; any cell
            // with a minimum height, extra height or visible empty cells clears it.
            boolean minRowHeightApplied = isRowCovered(trCurrent.getCoveringRows(), row);
            int bLineCellHeight = -1;
            while (iterator.hasNext()) {
                Object next = iterator.next();
                if (!(next instanceof TableCell)) {
                    continue;
                }

                TableCell tc = (TableCell) next;
                int rowSpan = rowHeights.getRowSpan(grid, row, tc);
                if (rowSpan > 0) {
                    int cellHeight = rowHeights.getSpanHeight(grid, row, rowSpan, tc);
                    int topActual = rowHeights.getCellOffset(grid, row, rowSpan, tc);
                    int minHeight = tc.getMinHeight();
                    // A cell with no minimum height, no extra height and hidden empty cells gets
                    // height 0.
                    if (minHeight <= 0 && tc.getExtraHeight() <= 0 && !hasVisibleEmptyCells()) {
                        cellHeight = 0;
                    } else {
                        minRowHeightApplied = false;
                    }

                    rowHeight = Math.max(rowHeight, topActual);
                    rowHeightActual = Math.max(rowHeightActual, cellHeight);

                    // reevaluate cell height, keeping the cell width
                    if (tc.isRightToLeft() &&
                            !"left".equalsIgnoreCase(tc.getStyle("text-align", "left"))) {
                        // The cell is laid out again at its final height, and its width is saved
                        // so the re-layout cannot widen or narrow it.
                        int w2 = tc.getWidth();
                        LayoutArea c2Box = new LayoutArea(
                                tc.getX(), 0, tc.getWidth(), cellHeight + 1);
                        tc.layout(c2Box, layoutMode == 1 ? 2 : 0);
                        tc.setWidth(w2);
                    }
                    tc.setHeightValue(cellHeight);
                    // realTopMargin holds the heights of rows hidden above, which are subtracted
                    // so later rows close the gap.
                    tc.setTopOffset(topActual - realTopMargin);
                    trCurrent.setTopOffset(topActual - realTopMargin);

                    // The default is center. middle and center map to 1, bottom to 2, and baseline
                    // is collected for a second loop; top and other values leave the alignment
                    // unset here.
                    String align = tc.getStyle("vertical-align", "center", true);
                    if ("middle".equalsIgnoreCase(align) || "center".equalsIgnoreCase(align)) {
                        tc.setVerticalAlign(1, minHeight);
                    } else if ("bottom".equalsIgnoreCase(align)) {
                        tc.setVerticalAlign(2, minHeight);
                    } else if ("baseline".equalsIgnoreCase(align)) {
                        // The row's shared baseline is the largest cell baseline minus 2.
                        bLineCellHeight = Math.max(bLineCellHeight, tc.getBaseline() - 2);
                    }
                }
            }

            // Baseline cells can only be aligned once every cell in the row has been seen.
            if (bLineCellHeight > 0) {
                Iterator biter = trCurrent.childIterator();
                while (biter.hasNext()) {
                    Object bnext = biter.next();
                    if (!(bnext instanceof TableCell)) {
                        continue;
                    }
                    TableCell tc = (TableCell) bnext;
                    int rowSpan = rowHeights.getRowSpan(grid, row, tc);
                    if (rowSpan <= 0) continue;
                    String align = tc.getStyle("vertical-align", "center", true);
                    if ("baseline".equalsIgnoreCase(align)) {
                        tc.setVerticalAlign(3, bLineCellHeight);
                    }
                }
            }

            // topMargin is always 0 in this method.
            trCurrent.setX(topMargin);
            trCurrent.setY(rowHeight - realTopMargin);
            trCurrent.setWidth(totalWidth);
            trCurrent.setHeight(rowHeightActual);
            // A hidden row gives its height plus one spacing back to the rows below.
            if (minRowHeightApplied) {
                // adjust next offset
                realTopMargin += rowHeightActual + cellSpacing;
                trCurrent.setHidden(true);
            }
        }

        // The total minus the trailing spacing and the hidden rows. Example: total 200, spacing 2
        // and one hidden row of height 30 give 200 - 2 - 32 = 166.
        setInnerHeight(rowHeights.getTotalHeight() - cellSpacing - realTopMargin);
        setInnerWidth(tl.getTotalWidth());
    }


    /**
     * True only when every slot of the row holds a cell listed in rsList; a row with no slots
     * counts as covered.
     */
    private boolean isRowCovered(Vector rsList, int row) {
        for (int i = 0; i < grid[row].length; i++) {
            if (!rsList.contains(grid[row][i])) return false;
        }
        return true;
    }


    /**
     * Under collapsed borders, sets each cell margin to the part of that cell border that the
     * neighbour or table border does not already cover. Cell paddings and borders are set up once,
     * and cellpadding applies only when it is 0 or more.
     */
    private void alignCell(TableCell cell, TableCell[][] grid, int row, int col, int cellPadding) {
        if (!cell.isInitialized()) {
            if (cellPadding >= 0) {
                cell.setPaddingTop(cellPadding);
                cell.setPaddingLeft(cellPadding);
                cell.setPaddingRight(cellPadding);
                cell.setPaddingBottom(cellPadding);
            }
            applyBorders(cell, false);
        }
        // Right and bottom start at the cell's own borders; top and left start at 0 and only grow
        // where the cell's border is wider.
        CellInsets insets = new CellInsets(0, cell.getRightBorder(),
                cell.getBottomBorder(), 0);

        // Example: above cell bottom border 1 and this cell's top border 3 give a top margin of 2;
        // a first-row cell under a table top border of 0 keeps its full top border.
        if (row == 0) {
            if (getTopBorder() == 0) {
                insets.setTop(cell.getTopBorder());
            } else if (cell.getTopBorder() > getTopBorder()) {
                insets.setTop(cell.getTopBorder() - getTopBorder());
            }
        } else if (grid[row - 1][col] != cell) {
            if (grid[row - 1][col].getBottomBorder() < cell.getTopBorder()) {
                insets.setTop(cell.getTopBorder() -
                        grid[row - 1][col].getBottomBorder());
            }
        }

        // For a cell touching the bottom edge, the table's bottom border absorbs the cell's bottom
        // margin. Example: table 2, cell 1 gives 0; table 1, cell 3 gives 2.
        if (row == grid.length - 1 ||
                grid[row][col].getRowSpan() + row == grid.length) {
            if (getBottomBorder() >= insets.getBottom()) {
                insets.setBottom(0);
            } else {
                insets.setBottom(insets.getBottom() - getBottomBorder());
            }
        }

        if (col == 0) {
            if (getLeftBorder() == 0) {
                insets.setLeft(cell.getLeftBorder());
            } else if (cell.getLeftBorder() > getLeftBorder()) {
                insets.setLeft(cell.getLeftBorder() - getLeftBorder());
            }
        } else if (grid[row][col - 1] != cell) {
            if (grid[row][col - 1].getRightBorder() < cell.getLeftBorder()) {
                insets.setLeft(cell.getLeftBorder() -
                        grid[row][col - 1].getRightBorder());
            }
        }

        // The right edge works the same way against the table's right border.
        if (col == grid[0].length - 1 ||
                grid[row][col].getColSpan() + col == grid[0].length) {
            if (getRightBorder() >= insets.getRight()) {
                insets.setRight(0);
            } else {
                insets.setRight(insets.getRight() - getRightBorder());
            }
        }

        cell.setMargins(insets.getTop(), insets.getRight(),
                insets.getBottom(), insets.getLeft());
    }


    /**
     * Counts the consecutive slots below and to the right that hold the same cell object. Example:
     * a cell filling rows 0 to 1 and columns 0 to 2 gives rowSpan 2 and colSpan 3.
     */
    private void setCellSpans(TableCell cell, int row, int col) {
        int rowSpan = 1;
        int colSpan = 1;

        for (int i = row + 1; i < grid.length; i++)
            if (grid[i][col] == cell) {
                rowSpan++;
            } else {
                break;
            }
        for (int i = col + 1; i < grid[row].length; i++)
            if (grid[row][i] == cell) {
                colSpan++;
            } else {
                break;
            }

        cell.setRowSpan(rowSpan);
        cell.setColSpan(colSpan);
    }


    // offset of a row with spanning cells: smallest bottom border of the previous row plus spacing
    private int computeRowOffset(TableRowElement tre) {

        if (!tre.hasSpanningCells()) {
            return 0;
        }

        // No offset is needed when every cell in the row has a top border of at least 1.
        boolean leftOver = false;
        for (int i = 0; i < tre.getChildCount(); i++) {
            if (!(tre.getChild(i) instanceof TableCell)) {
                continue;
            }
            TableCell tc = (TableCell) tre.getChild(i);
            if (tc.getTopBorder() < 1) {
                leftOver = true;
            }
        }
        if (!leftOver) {
            return 0;
        }

        // -1 marks "no positive bottom border seen yet".
        int topMargin = -1;

        int preRowIndex = tre.getRowIndex() - 1;
        if (preRowIndex >= 0) {
            TableRowElement previousRow = getRow(preRowIndex);
            if (previousRow != null) {
                for (int i2 = 0; i2 < previousRow.getChildCount(); i2++) {
                    Element child = previousRow.getChild(i2);
                    if (child instanceof TableCell) {
                        int bottomBorder = ((TableCell) child).getBottomBorder();
                        if (bottomBorder > 0) {
                            if (topMargin < 0) {
                                topMargin = bottomBorder;
                            } else {
                                topMargin = Math.min(topMargin, bottomBorder);
                            }
                        }

                    }
                }
            }
        }

        if (topMargin < 0) topMargin = 0;
        // Example: previous row bottom borders 0, 2 and 1 with spacing 2 give 1 + 2 = 3; if none
        // is positive the offset stays 0.
        if (topMargin > 0) topMargin += cellSpacing;
        return topMargin;
    }


    /**
     * Skips hidden tables. A PdfGraphics target goes to paintPdf; other targets get page-break
     * checks on a PdfDeviceApi, an optional clip, the background, and then passes for rows, cells,
     * cell borders and finally the table border.
     */
    public void paint(int dx, int dy, java.awt.Rectangle bounds,
                      java.awt.Graphics g) {
        if (isHidden()) {
            return;
        }

        // Each paint starts with no page start row and no incomplete mark.
        pageStartRow = -1;
        paintIncomplete = false;

        // The table of contents is laid out again on every paint.
        if (getDocument().isTocDefined()) {
            if (this == getDocument().getTocTable()) {
                layout();
            }
        }

        preparePaint(dy, bounds, g, 0);

        if (g instanceof PdfGraphics) {
            paintPdf(dx, dy, bounds, g);
            return;
        }

        int contentXi = dx;
        int contentYi = dy;

        contentXi += getX();
        contentYi += getY();


        currentY = contentYi;
        contentOffset = getContentHeight();
        if (getPositioning() == 1) {
            contentXi = mirrorX(contentXi);
            contentYi = resolveAbsoluteY(contentYi);
        }

        if (g instanceof PdfDeviceApi) {
            // With page-break-inside avoid and a table that does not fit on the current page, the
            // device breaks the page before the table and nothing is painted. This happens only
            // when neither the table nor any ancestor has positioning 1, unless the legacy
            // absolute address space is on.
            if (!getDocument().isHeaderfooterGeneration() && getContentHeight() > 0 && ("avoid".equalsIgnoreCase(getStyle("page-break-inside", "auto", false)))) {
                boolean ok = ((PdfDeviceApi) g).fitsTheCurrentPage(contentYi - getCaptionOffset() - getTopBorder(), getHeight());
                if (!ok) {

                    boolean preFlight = false;
                    if (getPositioning() == 1) {
                        preFlight = true;
                    }
                    BranchElement pe = (BlockElement) getParent();
                    if (!preFlight && pe != null) {

                        do {
                            if (pe.getPositioning() == 1) preFlight = true;
                        } while (!preFlight && (pe = (BranchElement) pe.getParent()) != null);
                    }
                    if (!preFlight || getDocument().isLegacyAbsoluteAddressSpace()) {
                        ((PdfDeviceApi) g).pageBreak(contentYi - getCaptionOffset() - getTopBorder());
                        return;
                    }
                }

                // When the first row is a repeating header with page-break-after, the header and
                // the next row together must fit, or the page is broken before the table.
                TableRowElement tre1 = getRow(0);
                if (tre1 != null && tre1.isPageBreakAfter()) {
                    int probeHeight =  tre1.getHeight() + getCellSpacing();
                    tre1 = getRow(1);
                    if (tre1 != null) {
                        probeHeight += tre1.getHeight() + getCellSpacing();
                        if (!((PdfDeviceApi) g).fitsTheCurrentPage(contentYi, probeHeight)) {
                            ((PdfDeviceApi) g).pageBreak(contentYi);
                            return;
                        }
                    }
                }
            }
        }

        Shape previousClip = g.getClip();
        boolean clipped = false;
        String clip = getStyle("clip", (String) null, false);
        // A clip style applies only to a table with positioning 1, and the previous clip is put
        // back at the end.
        if (clip != null && getPositioning() == 1) {
            java.awt.Rectangle clipRect = parseClip(
                    contentXi - getLeftBorder() - getPaddingLeft() - getLeftInset(),
                    contentYi - getTopBorder() - getPaddingTop() - getCaptionOffset(), clip);
            if (clipRect != null) {
                g.setClip(clipRect);
                clipped = true;
            }

        }

        int placeholder = 0;

        // For PDF a placeholder is reserved, and the background is written into it after the rows,
        // once the painted height is known.
        if (getDocument().isPdfGeneration()) {
            placeholder = ((PD4Device) g).addPlaceholder();
        } else {
            cachedImage = getImageCache(contentXi, contentYi, g, getWidth(), cachedImage, pageBreakDone);
            if (cachedImage == null) {
                pageBreakDone = true;
            }
        }

        // Visible range relative to the content top, widened by 2 px on each side.
        double yStart = bounds.getY() - 2d - contentYi;
        double yEnd = bounds.getY() + bounds.getHeight() - contentYi + 2d;

        TableRowElement trLast = null;

        currentY = contentYi;
        contentOffset = 0;
        Iterator rows = childIterator();
        while (rows.hasNext()) {
            TableRowElement tre1 = (TableRowElement) rows.next();
            // Rows wholly above the range are skipped, and the loop stops at the first row that
            // starts below it.
            if (tre1.getY() + tre1.getHeight() < yStart) {
                continue;
            }
            if (tre1.getY() > yEnd) {
                break;
            }

            // shift the origin for rows with spanning cells
            int topMargin = computeRowOffset(tre1);

            if (topMargin > 0) {
                boolean addMargin = true;
                // No origin shift when table breaks are on and the first row is a repeating
                // header.
                if (getDocument().isEnableTableBreaks()) {
                    TableRowElement headerRow = getRow(0);
                    if (headerRow != null && headerRow.isPageBreakAfter()) {
                        addMargin = false;
                    }
                }
                if (addMargin && g instanceof PD4Device) ((PD4Device) g).shiftOrigin(topMargin);
            }
            tre1.paint(contentXi, contentYi, bounds, g);
        }

        if (!rows.hasNext()) {
            // all printed
        }

        // The background height is what has been painted so far, measured from the content top.
        if (placeholder > 0) {
            ((PD4Device) g).startPlaceholderWrite(placeholder);
            cachedImage = getImageCache(contentXi, contentYi, g, getWidth(),
                    currentY + contentOffset - contentYi, cachedImage, pageBreakDone);
            if (cachedImage == null) {
                pageBreakDone = true;
            }
            ((PD4Device) g).endPlaceholderWrite(placeholder);
        }

        int ri = 0;
        int probeCount = 0;
        Iterator rows2 = childIterator();
        while (rows2.hasNext()) {
            TableRowElement tre1 = (TableRowElement) rows2.next();

            // After a page break in an earlier row, break-before marks on later rows are cleared.
            if (probeCount > 0) {
                // pagebreaks happened ...
                tre1.setBreakBeforeApplied(false);
            }

            // ri counts rows from 1 after this test. Example: pageStartRow 3 skips rows 0 to 2;
            // pageRowLimit 5 then stops before row 5, so only rows 3 and 4 get painted.
            if (ri++ < getPageStartRow()) {
                continue;
            }
            if (pageRowLimit > 0 && ri > pageRowLimit) {
                break;
            }

            int preProbePageBreaks = 0;

            if (g != null && getDocument().isPdfGeneration()) {
                preProbePageBreaks = ((PD4Device) g).getPageBreaksNr();
            }

            // Rows hidden in layout are not painted in PDF output.
            if (getDocument().isPdfGeneration() && tre1.isHidden()) {
                continue;
            }

            boolean outOfView = false;
            Iterator cells = tre1.childIterator();
            while (cells.hasNext()) {
                Object cell = cells.next();
                if (!(cell instanceof TableCell)) {
                    continue;
                }
                TableCell tc = (TableCell) cell;
                if (g == null) {
                    System.out.println(tc.toString());
                    continue;
                }
                // Cells above the range are skipped, and the first cell that starts below the
                // range ends the row and marks the paint as incomplete.
                if (tc.getY() + tc.getHeight() < yStart) {
                    continue;
                }
                if (tc.getY() > yEnd) {
                    outOfView = true;
                    break;
                }
                tc.paint(contentXi, contentYi, bounds, g);
                // trLast is the last row with a painted cell, where the border pass stops.
                trLast = tre1;
            }


            // For rows with page-break-inside avoid in PDF output, a probe that holds and leaves
            // the device busy marks a break before the row.
            if (g != null && getDocument().pageBreakAvoidance && getDocument().isPdfGeneration() &&
                    !getDocument().isHeaderfooterGeneration()
                    && ("avoid".equals(tre1.getStyle("page-break-inside", "auto", false)))) {
                if (((PD4Device) g).probe(contentYi + tre1.getY(), tre1.getContentHeight())) {
                    if (!((PD4Device) g).isIdle()) {
                        tre1.setBreakBeforeApplied(true);
                    }
                }
            }

            // A change in the device's page break count during this row clears the row limit.
            if (g != null && getDocument().isPdfGeneration()) {
                if (preProbePageBreaks != ((PD4Device) g).getPageBreaksNr()) {
                    setPageRowLimit(-1);
                    probeCount++;
                }
            }

            if (outOfView) {
                setPaintIncomplete();
                break;
            }
        }

        // Cell borders go in their own pass after all cells, so later cell backgrounds cannot
        // paint over them.
        ri = 0;
        Iterator rows3 = childIterator();
        while (rows3.hasNext()) {
            TableRowElement tre1 = (TableRowElement) rows3.next();
            if (ri++ < getPageStartRow()) continue;

            boolean outOfView = false;
            Iterator cells = tre1.childIterator();
            while (cells.hasNext()) {
                Object cell = cells.next();
                if (!(cell instanceof TableCell)) continue;
                TableCell tc = (TableCell) cell;
                if (g == null) continue;
                if (tc.getY() + tc.getHeight() < yStart) {
                    continue;
                }
                // This pass uses a tighter bottom test than the cell pass, yEnd - 2 with >=.
                if (tc.getY() >= yEnd - 2d) {
                    outOfView = true;
                    break;
                }
                tc.paintBorders(contentXi, contentYi, bounds, g);
            }

            if (outOfView || tre1 == trLast) {
                break;
            }
        }

        // The table border is drawn last, over the cells.
        paintBorder(contentXi, contentYi, g, getWidth(), 0, 0);

        if (g != null) {
            if (clipped) {
                g.setClip(previousClip);
            }

        }
    }

    /**
     * Emits the table as a PDF block: one span description per grid slot, a beginTable per row,
     * painted cells, ends for rowspan continuations, and endTableRow, all between beginBlock and
     * endBlock.
     */
    public void paintPdf(int dx, int dy, java.awt.Rectangle bounds,
                         java.awt.Graphics g) {
        PdfGraphics pdfg = (PdfGraphics) g;
        boolean pageBreakAvoid = "avoid".equalsIgnoreCase(getStyle("page-break-inside", "auto", false));

        String align = getStyle("align", (String) null, true);
        if (align == null) {
            align = getStyle("text-align", (String) null, true);
        }

        // Walks the siblings before the table backwards: whitespace-only text is skipped, text
        // with content or a block sibling makes it false, and any other element stops the walk
        // with it still true.
        boolean previousIsEmpty = true;
        BlockElement ce = (BlockElement) getParent();
        if (ce != null) {
            int index;
            for (index = 0; index < ce.getChildCount() && this != ce.getChild(index); index++) {
            }
            for (int i = index - 1; i >= 0; i--) {
                Element vn = ce.getChild(i);
                if (vn instanceof TextElement) {
                    if (!"".equals(((TextElement) vn).getText().trim())) {
                        previousIsEmpty = false;
                        break;
                    }
                } else {
                    if (vn instanceof BlockElement) {
                        previousIsEmpty = false;
                    }
                    break;
                }
            }
        }

        int indent = 0;
        // Inside a BLOCK parent, the left padding and margin of every branch ancestor, parent
        // included, add to the left margin.
        if (getParent().getKind() == BLOCK) {

            for (Element ancestor = getParent(); ancestor instanceof BranchElement; ancestor = ancestor.getParent()) {
                indent += ancestor.getStyle("padding-left", 0, false) + ancestor.getStyle("margin-left", 0, false);
            }
        }

        int mTop = getStyle("margin-top", -1, false);
        int mBottom = getStyle("margin-bottom", -1, false);

        pdfg.beginBlock(getStyle("background-color", (Color) null, true), previousIsEmpty, getWidth(),
                getStyle("margin-left", -1, false) + indent,
                mTop,
                getStyle("margin-right", -1, false),
                mBottom);

        // With a table height every cell keeps its laid-out height; otherwise only cells with
        // their own height do, and the rest get Short.MAX_VALUE.
        boolean limit = ((getStyle("height", -1, false) > 0));

        Color defaultBordercolor = getStyle("bordercolor", new Color(0xEC, 0xE8, 0xD8), false);

        for (int row = 0; row < grid.length; row++) {
            org.wellarel.melvatro.pdf.TableCell[] spans = new org.wellarel.melvatro.pdf.TableCell[grid[row].length];

            TableRowElement tre1 = getRow(row);
            boolean rowPageBreakAvoid = "avoid".equalsIgnoreCase(tre1.getStyle("page-break-inside", "auto", false));
            for (int col = 0; col < grid[row].length; col++) {
                // The cell width drops the table borders and insets from the cell's laid-out width
                // plus its left padding offset.
                int cellWidth = grid[row][col].getWidth() + grid[row][col].getX()
                        - getRightBorder() - getLeftBorder() - getRightInset() - getLeftInset();

                spans[col] = new org.wellarel.melvatro.pdf.TableCell();
                spans[col].align = align;
                spans[col].rightEdge = cellWidth;
                // A span's height is its laid-out height when a height applies to it, otherwise
                // Short.MAX_VALUE.
                if (limit || grid[row][col].getStyle("height", -1, false) > 0) {
                    spans[col].height = grid[row][col].getHeight();
                } else {
                    spans[col].height = Short.MAX_VALUE;
                }
                spans[col].padding.left = grid[row][col].getPaddingLeft();
                spans[col].padding.right = grid[row][col].getPaddingRight();
                spans[col].padding.top = grid[row][col].getPaddingTop();
                spans[col].padding.bottom = grid[row][col].getPaddingBottom();
                spans[col].borderWidths.left = grid[row][col].getLeftBorder();
                spans[col].borderWidths.right = grid[row][col].getRightBorder();
                spans[col].borderWidths.top = grid[row][col].getTopBorder();
                spans[col].borderWidths.bottom = grid[row][col].getBottomBorder();

                boolean rtf = getDocument().isRtfGeneration();
                // RTF: take over the table border for cells on the table edge
                if (spans[col].borderWidths.left <= 0 && rtf) {
                    // Each of the four checks only fills a side that has no cell border and lies
                    // on the matching table edge.
                    if (isInFirstColumn(grid[row][col])) {
                        if (getLeftBorder() > 0) {
                            spans[col].borderWidths.left = getLeftBorder();
                        }
                    }
                }

                if (spans[col].borderWidths.right <= 0 && rtf) {
                    if (isInLastColumn(grid[row][col])) {
                        if (getRightBorder() > 0) {
                            spans[col].borderWidths.right = getRightBorder();
                        }
                    }
                }
                if (spans[col].borderWidths.top <= 0 && rtf) {
                    if (isInFirstRow(grid[row][col])) {
                        if (getTopBorder() > 0) {
                            spans[col].borderWidths.top = getTopBorder();
                        }
                    }
                }
                if (spans[col].borderWidths.bottom <= 0 && rtf) {
                    if (isInLastRow(grid[row][col])) {
                        if (getBottomBorder() > 0) {
                            spans[col].borderWidths.bottom = getBottomBorder();
                        }
                    }
                }

                // Each side color falls back to the table's bordercolor, or to the fixed default
                // when that is missing.
                spans[col].borderColors = new org.wellarel.melvatro.pdf.TableCell.BorderColors();
                Color cBorder = grid[row][col].getStyle("border-top-color", defaultBordercolor, false);
                if (cBorder != null)
                    spans[col].borderColors.topColor = cBorder;

                cBorder = grid[row][col].getStyle("border-left-color", defaultBordercolor, false);
                if (cBorder != null)
                    spans[col].borderColors.leftColor = cBorder;

                cBorder = grid[row][col].getStyle("border-bottom-color", defaultBordercolor, false);
                if (cBorder != null)
                    spans[col].borderColors.bottomColor = cBorder;

                cBorder = grid[row][col].getStyle("border-right-color", defaultBordercolor, false);
                if (cBorder != null)
                    spans[col].borderColors.rightColor = cBorder;

                spans[col].textAlign = grid[row][col].getStyle("text-align",
                        tre1.getStyle("text-align", (String) null, false), false);

                spans[col].verticalAlign = grid[row][col].getStyle("vertical-align",
                        tre1.getStyle("vertical-align", (String) null, false), false);

                spans[col].background = grid[row][col].getStyle("background-color",
                        (Color) null,
                        false);

                // A slot that repeats the cell to its left is skipped; a slot repeating the cell
                // above continues a merge, and a slot whose cell goes on below starts one.
                if (col > 0 && grid[row][col] == grid[row][col - 1]) {
                    spans[col].skipped = true;
                }
                if (row > 0 && grid[row][col] == grid[row - 1][col]) {
                    spans[col].mergeContinued = true;
                } else if (row < grid.length - 1 && grid[row][col] == grid[row + 1][col]) {
                    spans[col].mergeFirst = true;
                }

                pdfg.ensureColor(spans[col].background);
            }


            // Only row 0 can be a repeated header, and only when table breaks are on and that row
            // has page-break-after.
            boolean printHeader = false;
            if (row == 0 && getDocument().isEnableTableBreaks()) {
                TableRowElement headerRow = getRow(0);
                if (headerRow != null && headerRow.isPageBreakAfter()) {
                    printHeader = true;
                }
            }

            // Avoid-break is passed for every row except the last.
            pdfg.beginTable(spans, tre1.getStyle("background-color",
                    (Color) null, false), pageBreakAvoid && row < grid.length - 1, rowPageBreakAvoid, printHeader);

            for (int col = 0; col < grid[row].length; col++) {
                // A rowspan continuation is only closed on the device; its content was painted in
                // the row where the cell starts.
                if (row > 0 && grid[row][col] == grid[row - 1][col]) {
                    if (!spans[col].skipped) {
                        pdfg.endTableCell(true, grid[row][col].getContentOffsetY());
                        pdfg.closeBlockContent(true);
                    }
                } else if (!spans[col].skipped) {
                    grid[row][col].paint(dx, dy, bounds, g);
                }
            }

            pdfg.endTableRow();
        }

        pdfg.endBlock();

    }


    /**
     * Repaints the leading header rows, those with page-break-after, on a page other than the
     * table's start. Returns the summed header height, or 0 when nothing is repeated or any header
     * row or cell lies outside the bounds with 2 px slack.
     */
    public int paintHeaderRows(int contentXi, int contentYi, java.awt.Rectangle bounds,
                               java.awt.Graphics g, int ofs) {

        int headerOffset = 0;
        // ofs 0, or an ofs equal to the page start row, repeats nothing.
        if (ofs != 0 && getPageStartRow() != ofs) {
            // test headers first
            Iterator rows = childIterator();
            while (rows.hasNext()) {
                TableRowElement tre1 = (TableRowElement) rows.next();
                // Header rows are the unbroken run of page-break-after rows at the top.
                if (!tre1.isPageBreakAfter()) {
                    break;
                }
                if (contentYi + tre1.getY() + tre1.getHeight() + 2 < bounds.getY()) {
                    return 0;
                }
                if (contentYi + tre1.getY() - 2 > bounds.getY() + bounds.getHeight()) {
                    return 0;
                }
                tre1.paint(contentXi, contentYi, bounds, g);
            }

            // A second pass paints cells and borders and measures each header row.
            int min = 0;
            // now with borderz
            Iterator rows2 = childIterator();
            while (rows2.hasNext()) {
                TableRowElement tr1 = (TableRowElement) rows2.next();
                if (!tr1.isPageBreakAfter()) {
                    break;
                }
                int trMin = tr1.getContentHeight();
                Iterator cells = tr1.childIterator();
                while (cells.hasNext()) {
                    Object cell = cells.next();
                    if (!(cell instanceof TableCell)) {
                        continue;
                    }
                    TableCell tc = (TableCell) cell;
                    if (g == null) {
                        System.out.println(tc.toString());
                    } else {
                        if (contentYi + tc.getY() + tc.getHeight() + 2 < bounds.getY()) {
                            return 0;
                        }
                        if (contentYi + tc.getY() - 2 > bounds.getY() + bounds.getHeight()) {
                            return 0;
                        }
                        tc.paint(contentXi, contentYi, bounds, g);
                        tc.paintBorders(contentXi, contentYi, bounds, g);
                        // A row's height shrinks to the smallest cell height plus spacing among
                        // cells with content. Example: content height 30, cell height 24 and
                        // spacing 2 give 26.
                        if (tc.getContentHeight() > 0) {
                            trMin = Math.min(trMin, tc.getHeight() + getCellSpacing());
                        }
                    }
                }
                min += trMin;
            }
            return min;
        }
        return headerOffset;

    }


    /**
     * A cell counts as first-column when it holds slot 0 of any row; the other three edge tests
     * work the same way and need a grid with at least one row.
     */
    boolean isInFirstColumn(TableCell tc) {
        for (int row = 0; row < grid.length; row++) {
            if (grid[row][0] == tc) return true;
        }
        return false;
    }


    boolean isInLastColumn(TableCell tc) {
        for (int row = 0; row < grid.length; row++) {

            if (grid[row][grid[row].length - 1] == tc) {
                return true;
            }
        }
        return false;
    }


    boolean isInLastRow(TableCell tc) {
        for (int col = 0; col < grid[grid.length - 1].length; col++) {
            if (grid[grid.length - 1][col] == tc) return true;
        }
        return false;
    }


    boolean isInFirstRow(TableCell tc) {
        for (int col = 0; col < grid[0].length; col++) {
            if (grid[0][col] == tc) return true;
        }
        return false;
    }


    public int getPageRowLimit() {
        return pageRowLimit;
    }

    public void setPageRowLimit(int pageRowLimit) {
        this.pageRowLimit = pageRowLimit;
    }

    public int getCellSpacing() {
        return cellSpacing;
    }


    public int getPageStartRow() {
        return pageStartRow;
    }

    public void setPageStartRow(int pageStartRow) {
        this.pageStartRow = pageStartRow;
    }

    /**
     * Cached on first call: "show" or collapsed borders make empty cells visible, while the
     * default "inherit" hides them.
     */
    public boolean hasVisibleEmptyCells() {
        if (emptyCellsCache < 0) {
            if ("show".equalsIgnoreCase(getStyle("empty-cells", "inherit", false))) {
                emptyCellsCache = 1;
            } else if (collapseBorders) {
                emptyCellsCache = 1;
            } else {
                emptyCellsCache = 0;
            }
        }
        return emptyCellsCache > 0;
    }

    public boolean isCollapsed() {
        return collapseBorders;
    }


    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Order is top, right, bottom, left, matching the indices read by applyBorders.
     */
    private void setBorderSpacing(int top, int right, int bottom, int left) {
        borderSpacing = new int[]{top, right, bottom, left};
    }

    /**
     * Borders of the table or of a cell from its styles; for the table also its margins and
     * paddings, the border spacing added to the paddings.
     */
    void applyBorders(Element target, boolean collapse) {
        target.setBorders(target.borderWidth("top"), target.borderWidth("right"),
                target.borderWidth("bottom"), target.borderWidth("left"));
        // The table's paddings are clamped at 0 before the spacing is added, while margins may be
        // negative. Example: padding-left 5 with spacing 2 gives 7.
        if (target == this) {
            int cw = containerBox.getContainerWidth();
            setPaddingAndMargin(Math.max(0, (int) getLength("padding-top", cw, 0)) + borderSpacing[0],
                    (int) getLength("margin-top", cw, 0),
                    Math.max(0, (int) getLength("padding-left", cw, 0)) + borderSpacing[3],
                    (int) getLength("margin-left", cw, 0));
            setPaddingAndOffset(Math.max(0, (int) getLength("padding-bottom", cw, 0)) + borderSpacing[2],
                    (int) getLength("margin-bottom", cw, 0),
                    Math.max(0, (int) getLength("padding-right", cw, 0)) + borderSpacing[1],
                    (int) getLength("margin-right", cw, 0));
            initialized = true;
        }
    }

    /**
     * The table's border attribute gives the table that border where no style sets one.
     */
    public int borderWidth(String side) {
        // Example: border="1" with no width or style set in the styles gives 1 on that side; a
        // border-style alone already hands the decision to the superclass.
        if (getStyleObject("border-" + side + "-width", false) == null && getStyleObject("border-width", false) == null
                && getStyleObject("border-" + side + "-style", false) == null) {
            int border = getStyle("border", 0, false);
            if (border > 0) {
                return border;
            }
        }
        return super.borderWidth(side);
    }

    /**
     * Places the content box at the box's corner plus the insets, the box's width being the
     * content width.
     */
    private void arrange(LayoutArea box) {
        setContentTop(getTopInset());
        setX(box.getX() + getLeftInset());
        setY(box.getY() + getTopInset());
        // A negative width is stored as 0.
        setInnerWidth(Math.max(0, box.getWidth()));
    }

    /**
     * The padding includes the border spacing.
     */
    private int getLeftInset() {
        return getMarginLeft() + getBorderLeft() + getPaddingLeft();
    }

    private int getRightInset() {
        return getMarginRight() + getBorderRight() + getPaddingRight();
    }

    private int getTopInset() {
        return getMarginTop() + getBorderTop() + getPaddingTop();
    }

    private int getCaptionOffset() {
        return getMarginTop();
    }

    /**
     * How far a row continued on a new page moves down: the table's top border and spacing.
     */
    public int getPageShift() {
        return getBorderTop() + getCellSpacing();
    }

    /**
     * Returns what paintBackground gives; paint marks pageBreakDone when that is null.
     */
    private View getImageCache(int x, int y, Graphics g, int width, View pending, boolean pendingBreak) {
        return paintBackground(x, y, g, width, pending, pendingBreak);
    }

    /**
     * The background of the part of the table painted so far: height from the top of the border
     * box.
     */
    private View getImageCache(int x, int y, Graphics g, int width, int height, View pending, boolean pendingBreak) {
        Color bg = getStyle("background-color", (Color) null, false);
        // Fills only with a background color and a Graphics, with the height capped at the table
        // height, and puts the old color back; the pending view is returned unchanged.
        if (bg != null && g != null) {
            Color old = g.getColor();
            g.setColor(bg);
            g.fillRect(x - getPaddingLeft() - getBorderLeft(), y - getPaddingTop() - getBorderTop(), getWidth(),
                    Math.min(getHeight(), height + getPaddingTop() + getBorderTop()));
            g.setColor(old);
        }
        return pending;
    }

    /**
     * The width left between floats beside the table.
     */
    public void setAvailableWidth(int width) {
        availableWidth = width;
    }

    private void setPaintIncomplete() {
        paintIncomplete = true;
    }

    public boolean isPaintIncomplete() {
        return paintIncomplete;
    }

}
