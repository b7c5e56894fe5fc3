package org.wellarel.html.doc.util;

import java.util.ArrayList;
import java.util.Iterator;

import org.wellarel.html.doc.TableCell;

/**
 * Row heights of a table. A cell in one row makes that row at least as high as the cell; a cell
 * spanning rows makes the rows it covers, with the spacing between them, at least as high as
 * the cell, the shortfall shared in equal parts. A table height above the rows' sum is shared
 * out over the rows in proportion to their heights. Rows are separated by the cell spacing; the
 * first row starts at y 0.
 */
public class RowHeights {

    private int[] heights;

    private int[] offsets;

    private int spacing;

    private int tableHeight;

    /**
     * Requirements of spanning cells: {from, to, height}.
     */
    private ArrayList spans = new ArrayList();

    private int lastHeight;

    public RowHeights(int rowCount, int spacing, int tableHeight) {
        this.heights = new int[rowCount];
        this.offsets = new int[rowCount];
        this.spacing = spacing;
        this.tableHeight = tableHeight;
    }

    /**
     * Number of rows the cell covers from this row down, or 0 when the cell is not in the row or
     * continues there from the row above.
     */
    public int getRowSpan(TableCell[][] grid, int row, TableCell cell) {
        if (row >= grid.length) {
            return 0;
        }
        for (int col = 0; col < grid[row].length; col++) {
            if (grid[row][col] != cell) {
                continue;
            }
            if (row > 0 && grid[row - 1][col] == cell) {
                return 0;
            }
            int span = 1;
            while (row + span < grid.length && grid[row + span][col] == cell) {
                span++;
            }
            return span;
        }
        return 0;
    }

    /**
     * The rows from (inclusive) to (exclusive) must be at least this high together.
     */
    public void addSpanHeight(int from, int to, int height) {
        lastHeight = height;
        to = Math.min(to, heights.length);
        if (from >= to) {
            return;
        }
        if (to - from == 1) {
            heights[from] = Math.max(heights[from], height);
        } else {
            spans.add(new int[]{from, to, height});
        }
    }

    /**
     * Height the cell last given to addSpanHeight needs beyond its own height.
     */
    public void addSpanExtra(int from, int to, int extra) {
        addSpanHeight(from, to, lastHeight + extra);
    }

    private int sumOf(int from, int to) {
        int sum = (to - from - 1) * spacing;
        for (int r = from; r < to; r++) {
            sum += heights[r];
        }
        return sum;
    }

    public void computeHeights() {
        // shorter spans first, so the longer ones see the rows they already widened
        for (int length = 2; length <= heights.length; length++) {
            Iterator it = spans.iterator();
            while (it.hasNext()) {
                int[] span = (int[]) it.next();
                if (span[1] - span[0] != length) {
                    continue;
                }
                int have = sumOf(span[0], span[1]);
                if (span[2] > have) {
                    int diff = span[2] - have;
                    for (int r = span[0]; r < span[1]; r++) {
                        heights[r] += diff / length;
                    }
                    heights[span[1] - 1] += diff % length;
                }
            }
        }

        int n = heights.length;
        if (n > 0 && tableHeight > 0) {
            int content = sumOf(0, n);
            if (content < tableHeight) {
                int extra = tableHeight - content;
                int weight = content - (n - 1) * spacing;
                int given = 0;
                for (int r = 0; r < n; r++) {
                    int share = weight > 0 ? (int) ((long) extra * heights[r] / weight) : extra / n;
                    heights[r] += share;
                    given += share;
                }
                heights[n - 1] += extra - given;
            }
        }

        int y = 0;
        for (int r = 0; r < n; r++) {
            offsets[r] = y;
            y += heights[r] + spacing;
        }
    }

    /**
     * Height of the rows the cell covers from this row, with the spacing between them.
     */
    public int getSpanHeight(TableCell[][] grid, int row, int rowSpan, TableCell cell) {
        return sumOf(row, Math.min(heights.length, row + rowSpan));
    }

    public int getCellOffset(TableCell[][] grid, int row, int rowSpan, TableCell cell) {
        return offsets[row];
    }

    /**
     * All rows, each followed by the spacing.
     */
    public int getTotalHeight() {
        int total = 0;
        for (int r = 0; r < heights.length; r++) {
            total += heights[r] + spacing;
        }
        return total;
    }
}
