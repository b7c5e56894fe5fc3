/*
 * Lays out and paints a multi-line text input. The width is cols (default 20) times the width of
 * "W", plus the scrollbar and horizontal space; the height is rows (default 2) times the line
 * height. When the renderer is splittable, finishLayout hands the field's bounds, name, read-only
 * flag, alignment and font data to renderTableCell, then pops its translations and returns.
 * Otherwise, when the scrollbar width is positive, it first draws a scrollbar strip with two arrow
 * outlines, and then runs the inherited finish. scrollbarWidth is shared by computeMeasure, layout
 * and getZeroIndent; -1 means it has not been computed yet.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssDefaults;
import com.melvatro.html.doc.StyleUtil;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Dimension2;
import com.melvatro.html.doc.util.Rectangle2;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.io.IOException;

public final class TextAreaBox extends BoxContainer implements RenderItem {

    /**
     * -1 until computed; then 0 when the scrollbar is turned off, otherwise the line height
     * truncated to an int.
     */
    public int scrollbarWidth = -1;

    public TextAreaBox(final ElementNode element) {
        super(element);
    }

    @Override
    public int getZeroIndent() {
        return scrollbarWidth >= 0 ? scrollbarWidth : 0;
    }

    @Override
    public int measure(float availableWidth3) throws ForcedTerminationException {
        return computeMeasure(availableWidth3) + getHorizontalSpace(availableWidth3);
    }

    @Override
    public int computeMeasure(float availableWidth) throws ForcedTerminationException {
        // The local holds the inherited measure. The field is filled only on the first call.
        // Example: an inherited 200 and a line height of 16 give 216, and later calls reuse the
        // stored 16.
        int scrollbarWidth = super.computeMeasure(availableWidth);
        if (this.scrollbarWidth < 0) {
            Element el = (Element) element;
            // the scrollbar is hidden when either property is set to none
            boolean hasScrollbar = el.getStyle().getProperty("scrollbar") != CssDefaults.NONE
                    && el.getStyle().getProperty("scrollbar-width") != CssDefaults.NONE;
            this.scrollbarWidth = hasScrollbar ? (int) el.getLineHeight() : 0;
        }
        return scrollbarWidth + this.scrollbarWidth;
    }

    @Override
    public RenderResult layout(LayoutPass pass) throws IOException {
        RenderContext rc = getContext();
        Element el = (Element) element;
        boolean hasScrollbar = el.getStyle().getProperty("scrollbar") != CssDefaults.NONE
                && el.getStyle().getProperty("scrollbar-width") != CssDefaults.NONE;
        // Layout always recomputes the scrollbar width, replacing any value cached by
        // computeMeasure.
        scrollbarWidth = hasScrollbar ? (int) el.getLineHeight() : 0;
        // The "W" width is truncated before multiplying. Example: 20 cols, a "W" width of 9.6
        // (used as 9), a scrollbar of 16 and 6 of horizontal space give 180 + 16 + 6 = 202.
        float width = el.getStyle().getIntProperty("cols", 20) * (int) element.getFont().getStringWidth("W", rc.isReady())
                + scrollbarWidth + getHorizontalSpace((float) availableWidth);
        computedWidth = width;
        // Children are laid out with stretching disabled and this width pushed. Both settings are
        // put back before the result is checked, so an error result still leaves the context as it
        // was.
        boolean cannotStretch = rc.cannotStretch;
        rc.cannotStretch = true;
        rc.pushWidth(width);
        RenderResult res = super.layout(pass);
        rc.restoreState();
        rc.cannotStretch = cannotStretch;
        // A non-OK child result is returned before the box is sized.
        if (res != RenderResult.OK)
            return res;
        // The height is rows times the line height, for example 2 × 18 = 36.
        return layoutBox(rc, width, el.getStyle().getIntProperty("rows", 2) * element.getLineHeight());
    }

    @Override
    public RenderResult finishLayout() throws IOException {
        PageRenderer prenderer = (PageRenderer) getContext();
        prenderer.setTextRendering(getElement().isAntiAliased(), false);
        // The "rtl" class is passed when the box is pinned or the element is right-to-left.
        String cls = isPinned() || element.isRightToLeft() ? "rtl" : null;
        if (prenderer.isSplittable()) {
            CssDefaults ro = element.getStyle().getStyleProperty("readonly");
            CssDefaults name_p = element.getStyle().getStyleProperty("name");
            // The horizontal shift is the offset stored by setOffsetYFromBottom.
            prenderer.translate(new Dimension2(extraWidth, getBottomOffset()));
            boolean abspos = false;
            if (isAbsolutelyPositioned()) {
                int left = element.getStyle().getLength("left").resolve(availableWidth, element);
                int top = element.getStyle().getLength("top").resolve(availableWidth, element);
                prenderer.translate(new Dimension2(left, top));
                abspos = true;
            }
            prenderer.translate(border);
            paintBorder(prenderer);
            paintChildren(prenderer);
            Dimension2 offset = prenderer.getCurrentPosition();
            // The bounds sit 1.5 inside the outer border edge on the left and top, and the size is
            // reduced by 2.5. With a left border of 1, x becomes offset.x + 0.5.
            Rectangle2 boundsRect = new Rectangle2(offset.getX() - getBorderLeft(computedWidth) + 1.5f, offset.getY() - getBorderTop(computedWidth) + 1.5f, this.computedWidth + getBorderLeft(computedWidth) + getBorderRight(computedWidth) - 2.5f, this.offsetY + getBorderTop(computedWidth) + getBorderBottom(computedWidth) - 2.5f);
            // Alignment code: 0 for default or left, 1 for centered text, 2 for right-aligned or
            // right-to-left text.
            int align = 0;
            if (element.getTextAlign() == StyleUtil.HorizontalAlign.Center)
                align = 1;
            else if (element.getTextAlign() == StyleUtil.HorizontalAlign.Right || element.isRightToLeft())
                align = 2;
            prenderer.renderTableCell(7, boundsRect, element.getName(), name_p != null ? name_p.toString() : null, false, null, false, ro != null, 0, align, element.getFontDescriptor().getFontFamily(), element == null ? 0f : element.getFontSize(), element.getFontDescriptor().getFontStyle(), getTitle(prenderer), getLanguage(), cls);
            // Pops the border translation, then the extraWidth translation, then the absolute
            // offset when one was pushed.
            prenderer.restore();
            prenderer.restore();
            if (abspos)
                prenderer.restore();
            return RenderResult.OK;
        }
        // With no scrollbar, only the inherited finish runs.
        if (scrollbarWidth > 0) {
            prenderer.translate(border);
            boolean hasSelection = paintsText(prenderer);
            prenderer.translate(new Dimension2(extraWidth, lineBox == null ? 0f : lineBox.maxWidth2 - getBaselineOffset(prenderer)));
            Dimension2 offset = prenderer.getCurrentPosition();
            Element el = (Element) element;
            RgbColor renderColor1 = element.getStyle().getColor("color", null), beforeColor = prenderer.getElement();
            if (renderColor1 != null)
                prenderer.setElement(renderColor1);
            int x = (int) offset.getX();
            int y = (int) offset.getY(), h = (int) el.getLineHeight();
            // m is a margin of at least 2px, a quarter of the line height. h2 is the arrow size, h
            // - 2m rounded down to an even number. A height of 16 gives m = 4 and h2 = 8; a height
            // of 7 gives m = 2 and h2 = 2.
            int m = Math.max(2, h / 4), h2 = ((h - 2 * m) >> 1) << 1;
            // Arrows start at the left edge for right-to-left text; otherwise they start inside
            // the right-hand strip. vstart is m/2 + h2/4, which is 4 for a line height of 16.
            int hstart = element.isRightToLeft() ? 0 : (int) this.computedWidth - h2 - m - 1 + getBorderRight(computedWidth), vstart = m / 2 + h2 / 4;
            RgbColor rect_color = element.getStyle().getColor("scrollbar-highlight-color", new RgbColor(LIGHT_GRAY)),
                    arrow_color = element.getStyle().getColor("scrollbar-arrow-color", new RgbColor(DARK_GRAY));
            prenderer.setElement(rect_color);
            // The strip is one scrollbar width wide and covers the content height plus the top and
            // bottom borders.
            prenderer.fillRectangle(x + (element.getStyle().isRtl() ? -getBorderLeft(computedWidth) : (int) this.computedWidth - (int) el.getLineHeight() + getBorderRight(computedWidth)), y - getBorderTop(computedWidth), scrollbarWidth, offsetY + getBorderTop(computedWidth) + getBorderBottom(
                    computedWidth));
            // The previous antialiasing hint is saved so it can be restored after the arrows are
            // drawn.
            final Object oldHint = prenderer.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            prenderer.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            prenderer.setElement(arrow_color);
            prenderer.setFillColor(arrow_color);
            prenderer.setStroke(new BasicStroke(h2 / 12f));
            // These points form the top arrow, an open outline pointing up. With h2 = 8 and vstart
            // = 4, the points are (hstart, 8), (hstart+4, 4) and (hstart+8, 8).
            int[] pointsx = new int[]{hstart, h2 / 2 + hstart, h2 + hstart};
            int[] pointsy = new int[]{h2 / 2 + vstart, vstart, h2 / 2 + vstart};
            float strokewidth = getBorderWidth(computedWidth);
            prenderer.setStroke(new BasicStroke(strokewidth));
            GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD, pointsx.length);
            gp.moveTo(x + pointsx[0], y + pointsy[0]);
            for (int i = 1; i < pointsx.length; i++)
                gp.lineTo(x + pointsx[i], y + pointsy[i]);
            prenderer.drawShape(gp);
            // The bottom arrow reuses the same x points with the apex pointing down. With offsetY
            // 36, m 4 and h2 8, vend is 36 - 2 - 6 - 1 = 27, so the y points are 27, 31 and 27.
            int vend = this.offsetY - m / 2 - h2 * 3 / 4 - 1;
            int[] pointsy2 = new int[]{vend, h2 / 2 + vend, vend};
            gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD, pointsx.length);
            gp.moveTo(x + pointsx[0], y + pointsy2[0]);
            for (int i = 1; i < pointsx.length; i++)
                gp.lineTo(x + pointsx[i], y + pointsy2[i]);
            prenderer.drawShape(gp);
            prenderer.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
            prenderer.setStroke(new BasicStroke(1f));
            prenderer.setElement(beforeColor);
            // Pops the extraWidth/baseline translation before the selection is painted. The
            // restore after it pops the border translation.
            prenderer.restore();
            if (hasSelection)
                paintSelection(prenderer);
            prenderer.restore();
        }
        super.finishLayout();
        return RenderResult.OK;
    }

    @Override
    public int getBaselineOffset(RenderContext context) {
        // The top offset computed from computedWidth plus the inherited height.
        return computeTop(computedWidth) + getHeight2();
    }

    @Override
    public float getPreferredSize() {
        return computedWidth;
    }

    @Override
    public float getMinWidth() {
        return minWidth;
    }

    @Override
    public StringBuilder dump(int calledFrom, int offset) {
        StringBuilder space = indent(offset);
        StringBuilder str = new StringBuilder(space);
        str.append("<").append(element == null ? "anonymous" : (Object) element.getTagName());
        if (calledFrom > 4)
            str.append("> ").append(this.border.getX() + extraWidth).append(", ").append(this.border.getY() + (lineBox == null ? 0 : lineBox.maxWidth2) - getBaselineOffset(null)).append(" <-").append((int) computedWidth).append("x").append(offsetY).append("->\n");
        else
            str.append(">\n");
        return str;
    }

    @Override
    public void setOffsetYFromBottom(float offset) {
        // The value is stored as extraWidth, the horizontal shift applied in finishLayout and in
        // the dump.
        this.extraWidth = offset;
    }

    @Override
    public void attachTo(RowBox2 lineBox) {
        // lineBox is read in finishLayout and in the detailed dump, each with a null check.
        this.lineBox = lineBox;
    }
}
