package org.wellarel.html.doc;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;

import org.wellarel.html.util.LayoutArea;

/**
 * A table cell (TD, TH). It is laid out like a block; the table first measures it at full width
 * and at width 1 (its preferred and minimum widths), then lays it out in its column width, places
 * it in its row, stretches it to the row height and moves its content for vertical-align.
 * The table's border and cellpadding attributes give a cell its borders and paddings where no
 * style sets them; with collapsed borders the table hands the cell margins that replace the
 * styles' margins.
 */
public class TableCell extends BlockElement {

    private int rowSpan = 1;

    private int colSpan = 1;

    private int minWidth = -1;

    private int preferredWidth = 0;

    /**
     * Content height of the last layout, before the row stretched the cell.
     */
    private int minHeight = 0;

    private int extraHeight = 0;

    private int lastLayoutWidth = -1;

    private boolean keepLayout = false;

    private boolean initialized = false;

    /**
     * Margins set by the table for collapsed borders: top, right, bottom, left.
     */
    private int[] collapsedMargins;

    public TableCell(Element parent, HashMap attrs, ElementKind kind, Document doc, CssStyleMap style) {
        super(parent, attrs, kind, doc, style);
        rowSpan = Math.max(1, getStyle("rowspan", 1, false));
        colSpan = Math.max(1, getStyle("colspan", 1, false));
    }

    public TableCell(Element parent, HashMap attrs, int rowSpan, int colSpan, Document doc, CssStyleMap style) {
        super(parent, attrs, TD, doc, style);
        this.rowSpan = rowSpan;
        this.colSpan = colSpan;
    }

    public String toString() {
        return "TableCell(" + getKind() + ") ";
    }

    /**
     * The table this cell belongs to (the row's parent), or null outside a table.
     */
    public TableElement getTable() {
        for (Element e = getParent(); e != null; e = e.getParent()) {
            if (e instanceof TableElement) {
                return (TableElement) e;
            }
        }
        return null;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public int getColSpan() {
        return colSpan;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public int getPreferredWidth() {
        return preferredWidth;
    }

    /**
     * The width the cell's width style asks for, with the cell's insets; percentages are of the
     * given width. -1 when no width is set.
     */
    public int getFixedWidth(int available) {
        float width = getLength("width", available, -1.0F);
        if (width < 0.0F) {
            return -1;
        }
        return (int) width + getHorizontalInsets();
    }

    public int getMinHeight() {
        return minHeight;
    }

    public int getExtraHeight() {
        return extraHeight;
    }

    public boolean keepsLayout() {
        return keepLayout;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Forgets the widths measured before, so the next layoutCell measures again.
     */
    public void reset() {
        minWidth = -1;
        preferredWidth = 0;
        lastLayoutWidth = -1;
        keepLayout = false;
        yOffset = 0;
    }

    /**
     * Measures the cell: laid out at maxWidth it gives its preferred width, at width 1 the width
     * of its widest unbreakable content.
     */
    public void layoutCell(int mode, int maxWidth) {
        LayoutArea area = new LayoutArea(0, 0, maxWidth, Short.MAX_VALUE);
        area.setContainerWidth(maxWidth);
        layout(area, mode);
        preferredWidth = getTotalContentWidth();
        area = new LayoutArea(0, 0, 1, Short.MAX_VALUE);
        area.setContainerWidth(maxWidth);
        layout(area, mode);
        minWidth = getTotalContentWidth();
        preferredWidth = Math.max(preferredWidth, minWidth);
    }

    public void layout(LayoutArea area, int mode) {
        keepLayout = area.getWidth() == lastLayoutWidth;
        lastLayoutWidth = area.getWidth();
        yOffset = 0;
        super.layout(area, mode);
        minHeight = getInnerHeight();
        extraHeight = Math.max(0, getStyle("min-height", -1, false) - getHeight());
        initialized = true;
    }

    /**
     * Stretches the border box to the height of the rows the cell covers.
     */
    public void setHeightValue(int height) {
        setHeight(Math.max(0, height - getMarginTop() - getMarginBottom()));
    }

    /**
     * Places the cell at the top of its row.
     */
    public void setTopOffset(int top) {
        setY(top + getMarginTop() + getBorderTop() + getPaddingTop());
    }

    /**
     * Moves the content down inside the stretched cell: 1 middle, 2 bottom (contentHeight is the
     * content's height), 3 baseline (contentHeight is the row's baseline less 2).
     */
    public void setVerticalAlign(int mode, int contentHeight) {
        int free = getInnerHeight() - contentHeight;
        if (mode == 1) {
            yOffset = Math.max(0, free / 2);
        } else if (mode == 2) {
            yOffset = Math.max(0, free);
        } else if (mode == 3) {
            yOffset = Math.max(0, contentHeight - (getBaseline() - 2));
        }
    }

    public int getContentOffsetY() {
        return yOffset;
    }

    public void paintBorders(int x, int y, Rectangle clip, Graphics g) {
        if (isHidden()) {
            return;
        }
        paintBorder(x + getX(), y + getY(), g, getInnerWidth(), 0, 0);
    }

    /**
     * Margins the table sets for collapsed borders; they stay over the styles' margins.
     */
    public void setMargins(int top, int right, int bottom, int left) {
        collapsedMargins = new int[]{top, right, bottom, left};
        setPaddingAndMargin(getPaddingTop(), top, getPaddingLeft(), left);
        setPaddingAndOffset(getPaddingBottom(), bottom, getPaddingRight(), right);
    }

    public float getLength(String key, float base, float def) {
        if (collapsedMargins != null && key.startsWith("margin-")) {
            if (key.equals("margin-top")) {
                return collapsedMargins[0];
            } else if (key.equals("margin-right")) {
                return collapsedMargins[1];
            } else if (key.equals("margin-bottom")) {
                return collapsedMargins[2];
            } else if (key.equals("margin-left")) {
                return collapsedMargins[3];
            }
        }
        if (key.startsWith("padding-") && getStyleObject(key, false) == null) {
            TableElement table = getTable();
            int cellPadding = table == null ? -1 : table.getStyle("cellpadding", -1, false);
            if (cellPadding >= 0) {
                return cellPadding;
            }
        }
        return super.getLength(key, base, def);
    }

    /**
     * A table with a border attribute gives its cells a border of 1 where no style sets one.
     */
    public int borderWidth(String side) {
        if (getStyleObject("border-" + side + "-width", false) == null && getStyleObject("border-width", false) == null
                && getStyleObject("border-" + side + "-style", false) == null) {
            TableElement table = getTable();
            if (table != null && table.getStyle("border", 0, false) > 0) {
                return 1;
            }
        }
        return super.borderWidth(side);
    }
}
