/*
 * Lays out and paints a list marker as a single string, which starts as "???" and becomes a
 * counter number through renderCounter. layout sizes the box from the marker text width and the
 * CSS width and max-width. finishLayout stacks translations on the page renderer for absolute
 * position, vertical-align, border and baseline, draws the text and any decoration lines, and
 * paints children. It then pops each translation in reverse order. The offset given to
 * setOffsetYFromBottom serves as both the horizontal shift of text and children and the top
 * margin. attachTo supplies the row box that finishLayout and the detailed dump read.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssDefaults;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Dimension2;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.RgbColor;

public final class ListMarkerBox extends BlockBox implements RenderItem {
    /**
     * Set by setOffsetYFromBottom; returned as the top margin and added to every x position used
     * when painting.
     */
    private float height2;
    /**
     * Copied from the render context in layout, before measuring, and passed to the font's
     * string-width call.
     */
    private boolean rightToLeft;
    /**
     * Placeholder until renderCounter replaces it with a number.
     */
    private String markerText = "???";

    public ListMarkerBox(final ElementNode element) {
        super(element);
    }

    @Override
    public int measure(float availableWidth) {
        // The content measure plus the horizontal space around the box.
        return computeMeasure(availableWidth) + getHorizontalSpace(availableWidth);
    }

    @Override
    public int computeMeasure(float availableWidth) {
        // A fixed (non-auto, non-percent) width is resolved first, and a non-auto max-length can
        // only raise it. The result is never narrower than the marker text, and the inset width is
        // added last. Example: width 10, text width 14 and inset 4 give max(10, 14) + 4 = 18.
        int result = 0;
        Length length = getWidthLength();
        if (!length.isAuto() && !length.isPercent()) {
            result = length.resolve(availableWidth, element);
        }
        if (hasMaxLength()) {
            length = getMaxLength();
            if (!length.isAuto()) {
                result = Math.max(result, length.resolve(availableWidth, element));
            }
        }
        return Math.max(result, (int) element.getFont().getStringWidth(markerText, rightToLeft)) + getInsetWidth(availableWidth);
    }

    @Override
    public RenderResult layout(LayoutPass pass) {
        final RenderContext rc = getContext();
        // Must be set before computeMeasure below, which reads it when measuring the marker text.
        rightToLeft = rc.isReady();
        availableWidth = (int) rc.getWidth();
        // The measure is computed from computedWidth, not from the context width just stored in
        // availableWidth.
        RenderResult ret = layoutBox(rc, computeMeasure(computedWidth), element.getLineHeight());
        border = new Dimension2(computeLeft(availableWidth), computeTop((float) availableWidth));
        adjustHeight(rc);
        return ret;
    }

    @Override
    public RenderResult finishLayout() {
        PageRenderer prenderer = (PageRenderer) getContext();
        boolean abspos = false;
        // The absolute offset applies only when the box is positioned and the element box is
        // non-empty. The same condition decides whether the early return pops it.
        if (isAbsolutelyPositioned() && !element.getBox().isEmpty()) {
            int left = element.getStyle().getLength("left").resolve(availableWidth, element);
            int top = element.getStyle().getLength("top").resolve(availableWidth, element);
            prenderer.translate(new Dimension2(left, top));
            abspos = true;
        }
        boolean translated = false;
        CssDefaults css2 = element.getStyle().getStyleProperty("vertical-align");
        // Superscript raises the marker by 2/5 of the ascent and subscript lowers it by 1/3. With
        // an ascent of 15, that is -6 or +5.
        if (css2 == CssDefaults.SUPER) {
            prenderer.translate(new Dimension2(0f, -getAscent() * 2f / 5f));
            translated = true;
        }
        if (css2 == CssDefaults.SUB) {
            prenderer.translate(new Dimension2(0f, getAscent() / 3f));
            translated = true;
        }
        // check the availability... and abort in case
        border = new Dimension2(computeLeft(availableWidth), 0f);
        prenderer.translate(border);
        // The deferral check runs only while the renderer is unfinished and the text fits within
        // one page limit. Text taller than a page is therefore drawn here rather than pushed to
        // another page.
        if (!prenderer.isFinished() && getTextHeight() < prenderer.getPageLimit()) {
            if (prenderer.getCurrentPosition().getY() + getTextHeight() > prenderer.getPageLimit()) {
                // The early return pops the border translation and, when applied, the
                // absolute-position and vertical-align ones.
                RenderResult ret = new RenderResult(1, prenderer, 0);
                prenderer.restore();
                if (isAbsolutelyPositioned() && !element.getBox().isEmpty())
                    prenderer.restore();
                if (translated)
                    prenderer.restore();
                return ret;
            }
        }
        prenderer.translate(new Dimension2(0f, lineBox.getContentWidth() - getBaselineOffset(prenderer)));
        Dimension2 childOffset = new Dimension2(height2, 0f);
        // process border of the element, if any
        if (element != null && element.getBox() != null && element.getBox().getChildCount() == null) {
            prenderer.translate(childOffset);
            paintBorder(prenderer);
            prenderer.restore();
        }
        // When a color is set, the renderer's previous color is kept in beforeColor and restored
        // after the text is drawn.
        RgbColor renderColor = element.getStyle().getColor("color", null), beforeColor = null;
        if (renderColor != null) {
            beforeColor = prenderer.getElement();
            prenderer.setElement(renderColor);
        }
        prenderer.setFont(element.getFont());
        prenderer.translate(new Dimension2(0f, getBaselineOffset(prenderer)));
        Dimension2 p = prenderer.getCurrentPosition();

        int right = (int) (p.getX() + height2 + getPreferredSize());
        final int left = (int) (p.getX() + height2);
        prenderer.drawString(markerText, left, (int) p.getY());
        final int len = (int) (p.getX() + height2 + getPreferredSize() - 1f);
        // Each set bit draws a horizontal line from left to len: bit 1 at 2px below the baseline,
        // bit 2 at 1/3 of the ascent above it, and bit 4 at 5/6 of the ascent plus 1 above it.
        int tl = getDecorationFlags();
        if ((tl & 1) > 0) {
            final int y = (int) (p.getY() + 2f);
            prenderer.fillRect(left, y, len, y);
        }
        if ((tl & 2) > 0) {
            final int y = (int) (p.getY() - getAscent() / 3f);
            prenderer.fillRect(left, y, len, y);
        }
        if ((tl & 4) > 0) {
            final int y = (int) (p.getY() - getAscent() * 5f / 6 - 1);
            prenderer.fillRect(left, y, len, y);
        }
        if (beforeColor != null)
            prenderer.setElement(beforeColor);
        // Pops the baseline translation pushed just before the text was drawn.
        prenderer.restore();
        prenderer.translate(childOffset);
        paintChildren(prenderer);
        // These three restores pop the childOffset, the row-baseline and the border translations,
        // in that order. The conditional ones that follow undo the positioning and vertical-align
        // shifts.
        prenderer.restore();
        prenderer.restore();
        prenderer.restore();
        if (abspos)
            prenderer.restore();
        if (translated) {
            prenderer.restore();
        }
        return RenderResult.OK;
    }

    @Override
    public float getMarginTop() {
        return height2;
    }

    @Override
    public int getBaselineOffset(RenderContext context) {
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
    public RenderNode addChild(RenderNode node) {
        return null;
    }

    @Override
    public int getNestingLevel() {
        return 0;
    }

    @Override
    public StringBuilder dump(int calledFrom, int offset) {
        StringBuilder space = indent(offset);
        StringBuilder str = new StringBuilder(space);
        str.append("<").append(element == null ? "anonymous" : (Object) element.getTagName());
        // A calledFrom above 4 selects the detailed dump with position and size. Otherwise only
        // the tag and marker text are written.
        if (calledFrom > 4)
            str.append("> ").append(this.border.getX() + height2).append(", ").append(this.border.getY() + lineBox.maxWidth2 - getBaselineOffset(null)).append(" <-").append((int) computedWidth).append("x").append(offsetY).append("-> ");
        else
            str.append("> ");
        final int height2 = (int) element.getFont().getFontHeight(true);
        int baseline = (offsetY - height2) / 2 + height2;
        str.append(space).append(markerText).append('\n');
        return str;
    }

    @Override
    public void setOffsetYFromBottom(float offset) {
        this.height2 = offset;
    }

    @Override
    public void attachTo(RowBox2 lineBox) {
        this.lineBox = lineBox;
    }

    public String getOfValue() {
        // Null when the "of" property is not set.
        CssDefaults cd = element.getStyle().getStyleProperty("of");
        return cd != null ? cd.toString() : null;
    }

    public void renderCounter(RenderContext rc, int counterValue) {
        // The counter is written in decimal, so 12 becomes "12". Layout is rerun so the box width
        // follows the new string.
        markerText = "" + counterValue;
        layoutBox(rc, computeMeasure(computedWidth), element.getLineHeight());
    }
}
