package org.wellarel.html.doc.util;

import java.util.Iterator;
import java.util.List;

import org.wellarel.html.doc.TableCell;

/**
 * Column widths of a table. Each cell reports the width it needs at least (its longest
 * unbreakable content) and the width it would take on one line; a width style or a COL width
 * fixes a column. The columns then share the space: all at their preferred widths when that
 * fits, else between minimum and preferred in proportion to the difference, never below the
 * minimum. A table without a width of its own shrinks to its columns' preferred widths, unless a
 * column has a percentage width. Columns are separated by the cell spacing; the first column
 * starts at x 0.
 */
public class TableLayout {

    private List[] rowCells;

    private TableCell[][] grid;

    private Object[] columnWidths;

    private int columnCount;

    /**
     * Space for the columns and every spacing around them.
     */
    private int tableWidth;

    private int spacing;

    private boolean autoLayout;

    private int[] widths;

    private int[] offsets;

    private int totalWidth;

    /**
     * @param rowCells   per row, the cells that start in it
     * @param grid       the cell of every row and column
     * @param columnWidths width attributes of the COL elements, or null
     * @param autoLayout the table has no width of its own and shrinks to its content
     */
    public TableLayout(List[] rowCells, TableCell[][] grid, Object[] columnWidths, int columnCount,
                       int tableWidth, int containerWidth, int insets, int borders, int spacing,
                       boolean autoLayout, int layoutMode) {
        this.rowCells = rowCells;
        this.grid = grid;
        this.columnWidths = columnWidths;
        this.columnCount = grid.length > 0 ? grid[0].length : Math.max(0, columnCount);
        this.tableWidth = tableWidth;
        this.spacing = spacing;
        this.autoLayout = autoLayout;
    }

    public void computeColumns() {
        int n = columnCount;
        widths = new int[n];
        offsets = new int[n];
        if (n == 0) {
            totalWidth = 0;
            return;
        }
        int available = Math.max(0, tableWidth - (n + 1) * spacing);
        int[] min = new int[n];
        int[] max = new int[n];
        int[] fixed = new int[n];
        // a percentage width is of the table's width: such a table takes all the width it has
        boolean percent = false;
        for (int c = 0; c < n; c++) {
            fixed[c] = -1;
            if (columnWidths != null && c < columnWidths.length && columnWidths[c] != null) {
                fixed[c] = parseWidth(columnWidths[c].toString(), available);
                percent = percent || (fixed[c] > 0 && columnWidths[c].toString().trim().endsWith("%"));
            }
        }

        // single column cells first, spanning cells then widen the columns they cover
        for (int pass = 0; pass < 2; pass++) {
            for (int row = 0; row < rowCells.length; row++) {
                Iterator it = rowCells[row].iterator();
                while (it.hasNext()) {
                    TableCell cell = (TableCell) it.next();
                    int first = firstColumn(cell, row);
                    if (first < 0) {
                        continue;
                    }
                    int span = spanOf(cell, row, first);
                    if ((span == 1) != (pass == 0)) {
                        continue;
                    }
                    int cellMin = cell.getMinWidth();
                    int cellMax = Math.max(cellMin, cell.getPreferredWidth());
                    int cellFixed = cell.getFixedWidth(available);
                    if (span == 1) {
                        min[first] = Math.max(min[first], cellMin);
                        max[first] = Math.max(max[first], cellMax);
                        if (cellFixed > 0) {
                            fixed[first] = Math.max(fixed[first], cellFixed);
                            percent = percent || cell.isPercentage("width");
                        }
                    } else {
                        widen(min, first, span, cellMin);
                        widen(max, first, span, cellMax);
                    }
                }
            }
        }

        boolean anyFree = false;
        for (int c = 0; c < n; c++) {
            if (fixed[c] > 0) {
                max[c] = Math.max(fixed[c], min[c]);
            } else {
                anyFree = true;
            }
            max[c] = Math.max(max[c], min[c]);
        }
        int sumMin = 0;
        int sumMax = 0;
        for (int c = 0; c < n; c++) {
            sumMin += min[c];
            sumMax += max[c];
        }

        int target = autoLayout && !percent ? Math.min(sumMax, available) : available;
        target = Math.max(target, sumMin);

        if (target >= sumMax) {
            // all columns at their preferred width, the rest goes to the free columns
            int extra = target - sumMax;
            int weight = 0;
            for (int c = 0; c < n; c++) {
                widths[c] = max[c];
                if (fixed[c] <= 0 || !anyFree) {
                    weight += max[c];
                }
            }
            int given = 0;
            int last = -1;
            for (int c = 0; c < n; c++) {
                if (fixed[c] > 0 && anyFree) {
                    continue;
                }
                int share;
                if (weight > 0) {
                    share = (int) ((long) extra * max[c] / weight);
                } else {
                    share = extra / n;
                }
                widths[c] += share;
                given += share;
                last = c;
            }
            if (last >= 0) {
                widths[last] += extra - given;
            }
        } else {
            // between minimum and preferred, in proportion to what each column could still take
            int range = sumMax - sumMin;
            int extra = target - sumMin;
            int given = 0;
            int last = -1;
            for (int c = 0; c < n; c++) {
                int share = range > 0 ? (int) ((long) extra * (max[c] - min[c]) / range) : 0;
                widths[c] = min[c] + share;
                given += share;
                if (max[c] > min[c]) {
                    last = c;
                }
            }
            if (last >= 0) {
                widths[last] += extra - given;
            }
        }

        int x = 0;
        for (int c = 0; c < n; c++) {
            offsets[c] = x;
            x += widths[c] + spacing;
        }
        totalWidth = x - spacing;
    }

    /**
     * Adds what a spanning cell needs beyond the columns it covers, in equal parts, the
     * remainder to the last column.
     */
    private void widen(int[] values, int first, int span, int needed) {
        int have = (span - 1) * spacing;
        for (int c = first; c < first + span; c++) {
            have += values[c];
        }
        if (needed <= have) {
            return;
        }
        int diff = needed - have;
        for (int c = first; c < first + span; c++) {
            values[c] += diff / span;
        }
        values[first + span - 1] += diff % span;
    }

    private static int parseWidth(String value, int available) {
        value = value.trim();
        try {
            if (value.endsWith("%")) {
                return (int) (Double.parseDouble(value.substring(0, value.length() - 1)) * available / 100d);
            }
            if (value.endsWith("px")) {
                value = value.substring(0, value.length() - 2);
            }
            return (int) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private int firstColumn(TableCell cell, int row) {
        if (row >= grid.length) {
            return -1;
        }
        for (int c = 0; c < grid[row].length; c++) {
            if (grid[row][c] == cell) {
                return c;
            }
        }
        return -1;
    }

    private int spanOf(TableCell cell, int row, int first) {
        int span = 1;
        while (first + span < grid[row].length && grid[row][first + span] == cell) {
            span++;
        }
        return span;
    }

    /**
     * Width of the columns the cell covers in the row, with the spacing between them.
     */
    public int getSpanWidth(TableCell cell, int row) {
        int first = firstColumn(cell, row);
        if (first < 0) {
            return 0;
        }
        int span = spanOf(cell, row, first);
        int width = (span - 1) * spacing;
        for (int c = first; c < first + span; c++) {
            width += widths[c];
        }
        return width;
    }

    public int getCellX(TableCell cell, int row) {
        int first = firstColumn(cell, row);
        return first < 0 ? 0 : offsets[first];
    }

    public int getTotalWidth() {
        return totalWidth;
    }
}
