/*
 * Renders a page-number item whose text is produced by PAGE and NUMPAGES field codes written into
 * the element. It takes no line space: height, line height, baseline offset and header height are
 * all 0, and line layout does nothing. layout runs the parent's layout at the context's base
 * width, and finishLayout paints only once the renderer is finished, first filling the whole page
 * with the background colour of a GRID element.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.parser.HtmlTagType;

import java.io.IOException;
import java.util.List;

public class PageNumberBox extends ListItemRenderer implements RenderNode2 {

    public String pageFieldText;

    public PageNumberBox (ElementNode node) {
        super(node);
    }

    @Override
    public void insertPageField(int startingPageNumber, int totalPages) {
        String fldinst = "PAGE";
        // A non-negative start adds a pgnstart prefix, so 5 yields a PAGE field starting at 5;
        // otherwise a plain PAGE field is used.
        if (startingPageNumber >= 0) {
            fldinst = "$[<]$[/]pgnstart" + startingPageNumber + " PAGE$[>]";
        }
        element.setFieldCodes("$[<]$[/]field $[<]$[/]*$[/]fldinst " + fldinst + " $[/]$[/]*MERGEFORMAT$[>]$[>]",
                "$[<]$[/]field $[<]$[/]*$[/]fldinst NUMPAGES $[/]$[/]*MERGEFORMAT$[>]$[>]");
    }

    @Override
    public int getHeight2 () {
        return 0;
    }

    @Override
    public int getLineHeight() {
        return 0;
    }

    @Override
    public int getBaselineOffset(RenderContext context) {
        return 0;
    }

    @Override
    public void setPageNumber(int pageNumber) {
    }


    @Override
    public int getInnerLineHeight() {
        // Exposes the parent's real line height, since getLineHeight reports 0.
        return super.getLineHeight();
    }

    @Override
    public RenderResult finishLayout() throws IOException {
        final PageRenderer c = (PageRenderer)getContext();
        // Nothing is painted before the renderer is finished.
        if (c.isFinished()) {
            if (element.getTagType() == HtmlTagType.GRID) {
                RgbColor bgColor = element.getAttributes().getColor("background-color", (RgbColor)null);

                if (bgColor != null) {
                    // fill the whole page with the background color
                    RgbColor oldColor = c.getElement();
                    c.setElement(bgColor);
                    // Page size is divided by scale so the fill covers the page in unscaled units;
                    // the old colour is restored afterwards.
                    c.fillRectangle(0, 0, (int)(c.pageSize.width / c.scale), (int)(c.pageSize.height / c.scale));
                    c.setElement(oldColor);
                }
            }
            return super.finishLayout();
        }
        return RenderResult.OK;
    }

    @Override
    protected void applyStyle(PageRenderer c) {
    }

    @Override
    public RenderResult layout (final RenderNode.LayoutPass pass) throws IOException {
        RenderContext context = getContext();
        // The base width is pushed for the parent's layout and popped afterwards, so the context
        // width is restored.
        context.pushWidth (context.getBaseWidth());
        final RenderResult r = super.layout(pass);
        context.popWidth();
        return r;
    }

    @Override
    public RenderResult layoutLines(final List<RenderContext.SortItem> elements, final int bidiLevelCount, final int bidiLevel) {
        return RenderResult.OK;
    }

    @Override
    public int getTextBaseline(final RenderContext.SortItem sortItem) {
        // Reports the context's item count as the baseline.
        return getContext().getItemCount();
    }

    @Override
    public int getHeaderHeight() {
        return 0;
    }
}
