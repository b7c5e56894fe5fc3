/*
 * Renders a table to a PageRenderer row by row. It builds a rectangular grid of cell boxes, fills
 * gaps with invisible placeholder cells, and turns each grid row into RtfCell descriptors carrying
 * width, height, spacing, borders, colours, alignment and span flags. One onBlockBox precedes the
 * rows and one onBlockStart follows them. For each row it calls beginCell and onElementStart per
 * slot, onRtfRun once, then renders cell content and calls onFlushRows. A cell spanning several
 * slots is the same object in each slot, and identity checks on neighbouring slots decide which
 * slot renders the content.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssDefaults;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.StyleUtil;
import com.melvatro.html.doc.StyleUtil.HorizontalAlign;
import com.melvatro.html.doc.elements.BlockElement;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.Page;
import com.melvatro.html.doc.elements.PlaceholderElement;
import com.melvatro.html.doc.elements.ReplacedElement;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderContext.StructTag;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.parser.HtmlTagType;
import com.melvatro.rtf.RtfCell;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class TableRenderer extends TableBox {

    /** TableBox renderer
     * @param page page
     */
    public TableRenderer(Page page) {
        super(page);
    }

    /** Renders the table rows and their cells
     * @return rendering result
     * @throws IOException
     */
    @Override
    public RenderResult finishLayout() throws IOException {
        PageRenderer pdf = (PageRenderer)getContext();
        
        // A table whose visibility is hidden produces no output and still reports OK.
        if ("hidden".equals(element.getElement().getStyle("visibility", "visible"))) {
            return RenderResult.OK;
        } else {
            ArrayList rows = this.getAllCells();
            // Each grid row gets getColumnCount() slots. A slot the row leaves null gets a
            // placeholder, so every later slot access finds a box.
            RenderBox2[][] cells = new RenderBox2[rows.size()][];
            Iterator i = rows.iterator();
    
            for (int row = 0, cols = this.getColumnCount();
                    i.hasNext(); ++row) {
                BlockBox2 rrow = (BlockBox2) i.next();
                cells[row] = new RenderBox2[cols];
    
                for (int col = 0; col < cols;
                        ++col) {
                    cells[row][col] = rrow.getCellAt(col);
                    if (cells[row][col] == null) {
                        cells[row][col] = this.createPlaceholder(rrow);
                    }
                }
            }
    
            // page-break-inside avoid on the table itself is passed to onRtfRun as true for every
            // row except the last.
            boolean isInlineTable = 
                "avoid".equalsIgnoreCase(
                        this.element.getElement().getStyle("page-break-inside", "auto"));
    
            HorizontalAlign talign = this.element.getAlign();
    
            // Stays true unless a block element, or a replaced element with non-blank text,
            // precedes the table among its siblings.
            boolean isFirstNonEmpty = true;

            ContainerElement p = this.element.getParentElement();
            if (p != null) {
                int i2;
                // Finds the table's index among its parent's children. If the table is not found,
                // the index ends at the child count, so the backward scan covers every child.
                for (i2 = 0; i2 < p.getChildCount(); ++i2) {
                    ElementNode el = p.getChild(i2);
                    if (this.element == el) {
                        break;
                    }
                }

                --i2;

                // Scans earlier siblings from nearest to farthest. Blank replaced elements are
                // skipped, non-blank ones and block elements clear the flag, and any other element
                // ends the scan with the flag unchanged. A table that is its parent's first child
                // keeps true.
                for (; i2 >= 0; --i2) {
                    ElementNode el = p.getChild(i2);
                    if (!(el instanceof ReplacedElement)) {
                        if(el instanceof BlockElement) {
                            isFirstNonEmpty = false;
                            break;
                        }
                        break;
                    }

                    if (!"".equals(((ReplacedElement) el).getText().trim())) {
                        isFirstNonEmpty = false;
                        break;
                    }
                }
            }
            float width = this.availableWidth;
            int rmod = 0;
            // inside a TR, add the insets of all enclosing boxes
            if(getParent().getElement().getTagType()==HtmlTagType.TR){
                boolean collapsed=this.element.isCollapsed();
                // Starting at the TR parent and walking up until the parent is null, each box adds
                // its left plus right padding for a collapsed table, or otherwise its top padding
                // plus its resolved min width. The sum is added to the width passed to onBlockBox.
                BlockBox b=getParent();
                while(b instanceof BlockBox){
                    if(collapsed) rmod+=b.getPaddingRight(width)+b.getPaddingLeft(width);
                    else rmod+= b.getPaddingTop(width)+b.getResolvedMinWidth(width);
                    b=b.getParent();
                }
            }
            int marginTop = this.getMarginTop(width);
            int marginBottom = this.getMarginBottom(width);

            pdf.onBlockBox(element.getElement().getColorStyle("background-color", null), isFirstNonEmpty, 
                    (int) this.getItemHeight(), 0.0F, this.getResolvedMinWidth(width)+rmod, marginTop, this.getPaddingLeft(width),
                    marginBottom, null, this.getLanguage(), null);

            // A height style above zero on the table makes every cell use its laid-out height.
            boolean isFixedHeight = this.element.getElement().getIntStyle("height", -1) > 0;
            RgbColor defaultBorderColor = new RgbColor(15526360);
            // Table side colours fall back to the fixed default, and each then serves as the
            // fallback colour for the same side of every cell.
            RgbColor defaultLeft = this.getStyles().getColor("border-left-color", defaultBorderColor);
            RgbColor defaultRight = this.getStyles().getColor("border-right-color", defaultBorderColor);
            RgbColor defaultTop = this.getStyles().getColor("border-top-color", defaultBorderColor);
            RgbColor defaultBottom = this.getStyles().getColor("border-bottom-color", defaultBorderColor);

            for (int i1 = 0; i1 < cells.length; ++i1) {
                RtfCell[] cells2 = new RtfCell[cells[i1].length];
                BlockBox2 row = (BlockBox2) rows.get(i1);
                // page-break-inside avoid on a row is passed to onRtfRun, and it is also required
                // for the header copy below.
                boolean isBlockTable = 
                        "avoid".equalsIgnoreCase(row.getStyles().getStyle("page-break-inside", 
                                "auto"));

                RgbColor c1Top = null;
                RgbColor c1Left = null;
                RgbColor c1Bottom = null;
                RgbColor c1Right = null;
                StyleUtil styles=getStyles();
                // Table border styles default to none. A cell side ends up with zero width only
                // when both the cell and the table use none on that side.
                String rl=styles.getStyle("border-left-style","none");
                String rr=styles.getStyle("border-right-style","none");
                String rt=styles.getStyle("border-top-style","none");
                String rb=styles.getStyle("border-bottom-style","none");

                int i3;
                for (i3 = 0; i3 < cells[i1].length; ++i3) {
                    pdf.beginCell();
                    // The width comes from columnWidths at the column index plus span, clamped to
                    // the last entry. For example, with four widths, column 2 and span 3 read
                    // columnWidths[3].
                    int l = Math.min(this.columnWidths.length - 1,
                            i3 + cells[i1][i3].getSpan());
                    int limit = this.columnWidths[l];
                    cells2[i3] = new RtfCell();
                    cells2[i3].tableAlign = talign;
                    cells2[i3].width = limit;
                    // Cells with no fixed height, from either the table or the cell, get height
                    // 32767.
                    if (isFixedHeight || cells[i1][i3].element.getElement().getIntStyle("height", -1) > 0) {
                        cells2[i3].height = (int) cells[i1][i3].getItemHeight();
                    } else {
                        cells2[i3].height = 32767;
                    }

                    // Left and top widths are resolved against availableHeight, and right and
                    // bottom widths against the table's available width.
                    float height = this.availableHeight;
                    float leftBorderWidth = cells[i1][i3]
                        .getBorderLeft(height);
                    float topBorderWidth = cells[i1][i3].
                        getBorderTop(height);
                    float rightBorderWidth = cells[i1][i3]
                        .getBorderRight(width);
                    float bottomBorderWidth = cells[i1][i3]
                        .getBorderBottom(width);
                    String sl= cells[i1][i3].getStyles().getStyle("border-left-style","none");
                    String sr= cells[i1][i3].getStyles().getStyle("border-right-style","none");
                    String st= cells[i1][i3].getStyles().getStyle("border-top-style","none");
                    String sb= cells[i1][i3].getStyles().getStyle("border-bottom-style","none");
                    // A side that is set on the element and has an explicit style property is
                    // forced to width 1. The none checks run afterwards, so none on both cell and
                    // table still zeroes that side.
                    if(cells[i1][i3].element.getBorders().left.isSet() && cells[i1][i3].getStyles().getProperty("border-left-style")!=null) leftBorderWidth=1.0F;
                    if(cells[i1][i3].element.getBorders().top.isSet() && cells[i1][i3].getStyles().getProperty("border-top-style")!=null) topBorderWidth=1.0F;
                    if(cells[i1][i3].element.getBorders().right.isSet() && cells[i1][i3].getStyles().getProperty("border-right-style")!=null) rightBorderWidth=1.0F;
                    if(cells[i1][i3].element.getBorders().bottom.isSet() && cells[i1][i3].getStyles().getProperty("border-bottom-style")!=null) bottomBorderWidth=1.0F;
                    if("none".equals(sl) && (rl==null || "none".equals(rl))) leftBorderWidth=0;
                    if("none".equals(st) && (rt==null || "none".equals(rt))) topBorderWidth=0;
                    if("none".equals(sr) && (rr==null || "none".equals(rr))) rightBorderWidth=0;
                    if("none".equals(sb) && (rb==null || "none".equals(rb))) bottomBorderWidth=0;

                    // Placeholders, whose display is none, get no borders.
                    if(cells[i1][i3].getDisplay()==CssDefaults.NONE) bottomBorderWidth=topBorderWidth=rightBorderWidth=leftBorderWidth=0;
                    cells2[i3].spacing.left = cells[i1][i3].getPaddingLeft(width);
                    cells2[i3].spacing.right = cells[i1][i3].getPaddingRight(width);
                    cells2[i3].spacing.top = cells[i1][i3].getSpacingTop(width);
                    cells2[i3].spacing.bottom = cells[i1][i3].getSpacingBottom(width);
                    cells2[i3].border.left = leftBorderWidth;
                    cells2[i3].border.right = rightBorderWidth;
                    cells2[i3].border.top = topBorderWidth;
                    cells2[i3].border.bottom = bottomBorderWidth;
                    cells2[i3].colors = new RtfCell.BorderColors();
                    // Each colour comes from the cell's element, falling back to the table's
                    // colour for that side. It is stored only when non-null.
                    RgbColor color=cells[i1][i3].element.getElement().getColorStyle("border-top-color",defaultTop);
                    if(color!=null) {
                        cells2[i3].colors.top=color;
                    }
                    color=cells[i1][i3].element.getElement().getColorStyle("border-left-color",defaultLeft);
                    if(color!=null) {
                        cells2[i3].colors.left=color;
                    }
                    color=cells[i1][i3].element.getElement().getColorStyle("border-bottom-color",defaultBottom);
                    if(color!=null) {
                        cells2[i3].colors.bottom=color;
                    }
                    color=cells[i1][i3].element.getElement().getColorStyle("border-right-color",defaultRight);
                    if(color!=null) {
                        cells2[i3].colors.right=color;
                    }
                    // A collapsed table right-aligns every cell; otherwise the cell's alignment
                    // falls back to the row's. vertical-align likewise falls back to the row's
                    // style.
                    cells2[i3].align = this.element.isCollapsed() ? HorizontalAlign.Right: cells[i1][i3].element
                            .getAlignOrDefault(row.element.getAlignOrDefault((HorizontalAlign) null));
                    cells2[i3].verticalAlign = cells[i1][i3].element.getElement().getStyle("vertical-align",
                            row.element.getElement().getStyle("vertical-align", null));
                    cells2[i3].background = cells[i1][i3].element.getElement().getColorStyle("background-color", null);
                    // The same box in the slot to the left marks a column-spanned slot.
                    if (i3 > 0 && cells[i1][i3] == cells[i1][i3 - 1]) {
                        cells2[i3].spanned = true;
                    }

                    // The same box in the slot above marks a continuation. Only when that is not
                    // the case does the same box below mark the start of a span. In a cell
                    // spanning three rows, the first slot gets continuedBelow and the other two
                    // get continuedAbove.
                    if (i1 > 0 && cells[i1][i3] == cells[i1 - 1][i3]) {
                        cells2[i3].continuedAbove = true;
                    } else if (i1 < cells.length - 1
                            && cells[i1][i3] == cells[i1 + 1][i3]) {
                        cells2[i3].continuedBelow = true;
                    }

                    pdf.onElementStart(cells2[i3].background);
                }

                boolean isRepeatedHeader = false;
                // A header copy is requested only for row 0, and only when that row avoids page
                // breaks, the table has a header section with a header, and the
                // melvatro-new-page-table-header-copy property is not NULL.
                isRepeatedHeader = isBlockTable && i1==0 && this.headerSection!=null && this.headerSection.header!=null && element.getElement().getProperty("melvatro-new-page-table-header-copy")!=CssDefaults.NULL;
                pdf.onRtfRun(cells2,
                        row.element.getElement().getColorStyle("background-color", null),
                        isInlineTable && i1 < cells.length-1, isBlockTable,
                        isRepeatedHeader,
                        null, 0.0F, 0.0F, this.getLanguage(), null);

                // Content is rendered once per cell. Spanned slots are skipped, slots continuing
                // from above emit only a TD tag start and whitespace, and the remaining slots run
                // the cell's finishLayout.
                for (i3 = 0; i3 < cells[i1].length; ++i3) {
                    if (i1 > 0 && cells[i1][i3] == cells[i1 - 1][i3]) {
                        if (!cells2[i3].spanned) {
                            pdf.onTagStart(StructTag.TD, true, cells[i1][i3].element.getStructId(), null,0.0F, 0.0F, this.getLanguage(), null);
                            pdf.onWhitespace(true);
                        }
                    } else if (!cells2[i3].spanned) {
                        cells[i1][i3].finishLayout();
                    }
                }

                pdf.onFlushRows();
            }

            pdf.onBlockStart();
            return RenderResult.OK;
        }
    }

    /**
     * Builds an invisible cell for an empty slot: a TableCell over a PlaceholderElement of the
     * row's element with empty styles. It uses TH in header rows and TD otherwise, and display
     * none so that it gets zero borders. setRow links the cell back to its row.
     */
    private RenderBox2 createPlaceholder(BlockBox2 rrow) {
        StyleUtil su=new StyleUtil();
        TableCell c=new TableCell(new PlaceholderElement((ContainerElement)rrow.element, su,
            rrow.isHeader() ? HtmlTagType.TH : HtmlTagType.TD, 
            CssDefaults.NONE, this.getPage(), true));
        c.setRow(rrow);
        return c;
    }
}
