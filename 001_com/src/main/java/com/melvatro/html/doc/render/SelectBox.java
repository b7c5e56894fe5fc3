/*
 * Lays out and paints an HTML select control, either as a one-line box showing the selected option
 * or as a list box of several rows. computeMeasure builds the option labels and the selected
 * index, and caches the width. layout calls it, sizes the box to line height times the row count,
 * and records scrollbar width and border offsets. finishLayout paints from that state, or emits a
 * form field with the option list when the page renderer is splittable. applyWidth runs a Stretch
 * layout inside a temporary render context.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.Attribute;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.OptionElement;
import com.melvatro.html.doc.elements.SelectElement;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Dimension2;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Rectangle2;
import com.melvatro.html.parser.HtmlTagType;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public final class SelectBox
        extends BlockBox
        implements RenderItem {

    /**
     * Negative until computeMeasure first runs. Once set, later calls return it at once, so
     * options and selectedIndex are not rebuilt.
     */
    private int cachedWidth = -32768;

    /**
     * Context width, truncated to int, of the last full layout. It starts negative so the first
     * pass is not skipped for an ordinary width, and a MinWidth pass resets it.
     */
    float lastWidth = -163840.0F;
    RenderNode.LayoutPass lastMode = null;
    /**
     * Horizontal position set through setPosX. Used as an origin shift when painting and as where
     * bracket text is drawn.
     */
    private float posX;
    /**
     * Width kept for the scrollbar: the line height, or 0 when scrollbar or scrollbar-width is
     * none. Set by layout.
     */
    private int scrollbarWidth;
    /**
     * Index into options of the option shown, or the one the list scrolls to. Filled by
     * computeMeasure, and 0 when no option is marked selected.
     */
    private int selectedIndex;
    /**
     * Display labels in document order; options inside an optgroup get four leading spaces. Holds
     * one empty string when there are no options, so index 0 always exists.
     */
    private Vector<String> options;
    /**
     * Row count from the size attribute, at least 1; a value of 1 means a one-line box.
     */
    private int visibleSize;
    /**
     * Copied from the context's ready state in layout and passed to text width measurement.
     */
    private boolean forceWidth;

    public SelectBox(final ElementNode element) {
        super(element);
    }

    @Override
    public int measure(float available) {
        // The content width is cached after the first call, so only the added horizontal space can
        // change with available.
        return computeMeasure(available) + getHorizontalSpace(available);
    }

    @Override
    public int computeMeasure(float available) {
        if (cachedWidth >= 0) return cachedWidth;
        int w = 0;
        // Only a fixed specified width counts. Auto and percentage widths leave the minimum at 0,
        // so the labels decide.
        final Length length = getSpecifiedWidth();
        if (!length.isAuto() && !length.isPercent()) {
            w = length.resolve(available, element);
        }
        // max-width caps both the specified width and the widest label.
        int maxW = Integer.MAX_VALUE;
        if (hasMaxWidth()) {
            final Length maxLength = getMaxWidthSpec();
            if (!maxLength.isAuto()) {
                maxW = maxLength.resolve(available, element);
                w = Math.min(w, maxW);
            }
        }

        selectedIndex = -1;
        options = new Vector<>();
        float maxWidth = 0;
        float firstWidth = -1;
        float selectWidth = -1;
        final SelectElement s = (SelectElement) element;
        boolean multiple = s.isMultiple();
        final List children = s.getChildren();
        int i = 0;
        if (children != null) {
            // Entries come only from OPTION children and from OPTION children of an OPTGROUP;
            // other children are ignored. i counts entries, so it matches indices in options.
            for (final Object cObject : children) {
                final ElementNode child = (ElementNode) cObject;
                if (child.getTagType() == HtmlTagType.OPTGROUP) {
                    for (final Object ogObject : child.getChildren()) {
                        final ElementNode og = (ElementNode) ogObject;
                        if (og.getTagType() != HtmlTagType.OPTION) continue;
                        String label = "    " + og.getText();
                        float tw = element.getFont().measureTextWidth(label, forceWidth);
                        maxWidth = Math.max(maxWidth, tw);
                        if (firstWidth < 0) firstWidth = tw;
                        // In a single select each selected option overwrites selectedIndex, so the
                        // last one wins; a multiple select keeps only the first. selectWidth keeps
                        // the width of the first selected option met.
                        if (og.getAttributes().getAttribute("selected", null) != null && (!multiple || selectedIndex < 0)) {
                            selectedIndex = i;
                            if (selectWidth < 0) selectWidth = tw;
                        }
                        options.add(label);
                        i++;
                    }
                } else if (child.getTagType() == HtmlTagType.OPTION) {
                    String label = child.getText();
                    float tw = element.getFont().measureTextWidth(label, forceWidth);
                    maxWidth = Math.max(maxWidth, tw);
                    if (firstWidth < 0) firstWidth = tw;
                    if (child.getAttributes().getAttribute("selected", null) != null && (!multiple || selectedIndex < 0)) {
                        selectedIndex = i;
                        if (selectWidth < 0) selectWidth = tw;
                    }
                    options.add(label);
                    i++;
                }
            }
        }
        // A select with no options still gets one empty label, so later lookups by selectedIndex
        // find something.
        if (i == 0) options.add("");
        if (selectedIndex < 0) selectedIndex = 0;
        // Shrink-wrapped with no max-width: size to the selected option's label instead of the
        // widest, falling back to the first option's label, then to 0.
        if (isShrinkWrapped() && getMaxWidthSpec().isAuto()) {
            if (selectWidth < 0)
                selectWidth = Math.max(0, firstWidth);
            maxWidth = selectWidth;
        }
        // sb is 1 when the scrollbar is turned off. Otherwise sd keeps one line height of width
        // for it, matching scrollbarWidth in layout.
        int sb = (s.getAttributes().getProperty("scrollbar") == Attribute.NONE || s.getAttributes().getProperty("scrollbar-width") == Attribute.NONE) ? 1 : 0;
        int sd = sb > 0 ? 0 : (int) s.getLineHeight();
        // Rounds the widest label, raises it to the specified width, caps it at max-width, then
        // adds scrollbar room and extra width. Example: labels 40.3 and 55.6, no specified or max
        // width, line height 12, extra 4: max(56, 0) + 12 + 4 = 72.
        cachedWidth = Math.min(Math.max((int) (maxWidth + 0.5f), w), maxW) + sd + getExtraWidth(available);
        return cachedWidth;
    }

    @Override
    public void applyWidth(float width) throws ForcedTerminationException {
        float maxHeight = element.getOutput().getPageWidth();
        RenderContext current = getContext();
        // Lays out against a fresh context so the given width is applied without touching the
        // caller's. The previous context is restored in finally, even if layout throws.
        RenderContext context = new RenderContext(null, null, 32767.0F, maxHeight, true);
        getElement().getOutput().setRenderContext(context);
        context.pushWidth(width);
        RenderNode.LayoutPass pass = RenderNode.LayoutPass.Stretch;
        try {
            layout(pass);
        } finally {
            context.resetContext();
            getElement().getOutput().setRenderContext(current);
        }
    }

    @Override
    public RenderResult layout(final RenderNode.LayoutPass mode) {
        RenderContext context = getContext();
        float contextWidth = (int) context.getWidth();
        // Skips repeat work when the truncated width has not changed. The Special, ApplyComputed
        // and AlignPercentual passes always run again.
        if (contextWidth == lastWidth && mode != RenderNode.LayoutPass.Special && mode != RenderNode.LayoutPass.ApplyComputed && mode != RenderNode.LayoutPass.AlignPercentual)
            return RenderResult.OK;
        // A MinWidth pass must not count as a finished layout, so it resets the sentinel and the
        // next pass runs in full.
        if (mode != RenderNode.LayoutPass.MinWidth) lastWidth = contextWidth;
        else lastWidth = -163840.0F;
        lastMode = mode;
        // Only affects measuring while computeMeasure has not yet cached a width.
        forceWidth = context.isReady();
        SelectElement s = (SelectElement) element;
        scrollbarWidth = (s.getAttributes().getProperty("scrollbar") == Attribute.NONE ||
                s.getAttributes().getProperty("scrollbar-width") == Attribute.NONE) ? 0 :
                (int) s.getLineHeight();
        // A missing, zero or negative size attribute gives one row.
        visibleSize = Math.max(1, s.getAttributes().getInt("size", 1));
        availableWidth = (int) context.getWidth();
        // Height is one line per visible row. The width comes from computeMeasure, which also
        // fills the options and selectedIndex that finishLayout reads.
        RenderResult result = layoutBox(context, computeMeasure((float) availableWidth), element.getLineHeight() * visibleSize);
        // border keeps the offsets that finishLayout applies as an origin before painting.
        border = new Dimension2(getHorizontalOffset(availableWidth), getVerticalOffset((float) availableWidth));

        updatePosition(context);
        return result;
    }

    @Override
    public RenderResult finishLayout() {
        final PageRenderer pdf = (PageRenderer) this.getContext();
        SelectElement s = (SelectElement) element;
        final float w = this.width;
        // The origin is shifted by posX, then by the border offsets. The two popPosition calls at
        // the end of the method are matched to these.
        pdf.setOrigin(new Dimension2(posX, 0));
        pdf.setOrigin(border);
        boolean hasOutline = hasBorder(pdf);
        final Dimension2 r = pdf.getCurrentPosition();
        boolean multiple = s.isMultiple();
        float itemHeight = s.getLineHeight();
        RgbColor orig = pdf.getElementColor();
        RgbColor color = element.getAttributes().getColor("color", null);
        pdf.setTextRendering(getElement().getRendering(), false);
        // In bracket mode the control is framed by "[" here and " ]" after painting, both at posX.
        if (pdf.isDrawBrackets()) {
            pdf.setFont(element.getFont());
            pdf.setElement(color);
            pdf.drawTextAt("[", posX, 0);
        }
        finishPaint(pdf);
        if (!pdf.isSplittable()) {
            pdf.flushRow();
            // The frame covers the content plus padding across and plus borders down, placed left
            // of and above the current position by the left padding and top border.
            pdf.drawRect((int) r.getX() - getPaddingLeft(w), (int) r.getY() - getBorderTop(w), (int) this.width + getPaddingLeft(w) + getPaddingRight(w), this.height + getBorderTop(w) + getBorderBottom(w));
            if (color != null) pdf.setElement(color);
            int baseline = (int) s.getFont().getBaseline(pdf.isReady());

            pdf.setFont(element.getFont());
            if (visibleSize == 1) {
                String selectBoxText = applyBidi(options.get(selectedIndex));
                // Centres the single line in the box. Example: height 20, line height 14, baseline
                // 11 gives y = 11 + (20 - 14 - 1) / 2 = 13.
                int y = baseline + (height - (int) (s.getLineHeight() + 0.5f) - 1) / 2;
                pdf.drawString(selectBoxText, (int) r.getX(), (int) (r.getY() + y));
            } else {
                // List box: start at the selected option. If the rows from there to the end are
                // shorter than the box, back up so the list ends at the bottom, and shift y up for
                // a partial row.
                int y = 0;
                int start = selectedIndex;
                int size = visibleSize;
                int rem = (int) ((options.size() - selectedIndex) * itemHeight);
                if (rem < this.height) {
                    // Example: 10 options, selected 8, item height 12, height 50. rem is 24, added
                    // 2, remainder 2, y becomes -10 and start 5, so rows 5 to 9 sit at -10, 2, 14,
                    // 26 and 38 and the last ends at 50.
                    int added = (int) ((this.height - rem) / itemHeight);
                    int remainder = (this.height - rem) % (int) itemHeight;
                    if (remainder > 0)
                        y -= itemHeight - remainder;
                    start -= added + 1;
                    size += added + 1;
                    start = Math.max(0, start);
                }
                // When the box is taller than visibleSize rows, the row limit is lifted and only
                // the option count ends the loop.
                if (visibleSize * itemHeight < this.height) {
                    size = 32767;
                }
                for (int j = 0; j < size && start + j < options.size(); ++j) {
                    // A row whose option element is missing is skipped without moving y down.
                    OptionElement o = s.getOption(start + j);
                    if (o != null) {
                        // Multiple selects check every row for a background colour; single selects
                        // check only the selected row. The fill stops short of the scrollbar.
                        if (multiple || selectedIndex == start + j) {
                            RgbColor bgColor = o.getAttributes().getColor("background-color", null);
                            if (bgColor != null) {
                                pdf.setElement(bgColor);
                                pdf.fillRectangle((int) (r.getX() - getPaddingLeft(w)), (int) r.getY() + y, (int) this.width - scrollbarWidth + getPaddingLeft(w) + getPaddingRight(w), (int) itemHeight);
                            }
                            RgbColor fgColor = o.getAttributes().getColor("color", null);
                            if (fgColor != null) pdf.setElement(fgColor);
                        }
                        pdf.drawString(applyBidi(options.get(start + j)), (int) r.getX(), (int) r.getY() + baseline + y);
                        y += itemHeight;
                        // Restores the select's colour, or the original one, so one option's
                        // colour does not carry into the next row.
                        if (color != null) {
                            pdf.setElement(color);
                        } else {
                            pdf.setElement(orig);
                        }
                    }
                }
            }
            if (hasOutline)
                paintOutline(pdf);
            pdf.endGroup();
            // The outline flag is read again after endGroup, and this value decides the final
            // paintOutline call.
            hasOutline = hasBorder(pdf);
            if (scrollbarWidth > 0) {
                // The track defaults to white and the arrows to dark gray.
                RgbColor highlight = element.getAttributes().getColor("scrollbar-highlight-color", new RgbColor(WHITE));
                RgbColor arrow = element.getAttributes().getColor("scrollbar-arrow-color", new RgbColor(DARK_GRAY));
                // edge insets the arrows inside the scrollbar: a quarter of the item height, but
                // at least 2.
                int edge = Math.max(2, (int) itemHeight / 4);
                // draw scrollbar
                int baseX = (int) r.getX();
                int x = (int) this.width + getPaddingRight(w) - scrollbarWidth;
                int y = (int) r.getY() - getBorderTop(w);
                int width = scrollbarWidth;
                pdf.setElement(highlight);
                pdf.fillRectangle(baseX + x, y, width, this.height + getBorderTop(w) + getBorderBottom(w));
                // Antialiasing is switched on for the arrows, and the previous hint is restored
                // afterwards.
                Object aliasing = pdf.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                pdf.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                pdf.setElement(arrow);
                pdf.setElementStyle(arrow);
                pdf.setStroke(new BasicStroke(itemHeight / 12f));
                if (visibleSize == 1) {
                    int pt = height / 4 + getVerticalOffset(this.width);
                    int left = x + edge;
                    // Arrow size is rounded down to an even number so h / 2 is exact. Example:
                    // item height 15 gives edge 3 and h = 9, rounded down to 8.
                    int h = ((int) itemHeight - (edge * 2)) >> 1 << 1;
                    int[] xp = new int[]{left, left + h / 2, left + h};
                    // Dropdowns get an arrow whose apex is at pt, the top of the shape; other
                    // one-row selects get an apex at pt + h / 2, the bottom.
                    int[] yp = !s.isDropdown() ?
                            new int[]{pt, pt + h / 2, pt} :
                            new int[]{pt + h / 2, pt, pt + h / 2};

                    GeneralPath path = new GeneralPath(Path2D.WIND_EVEN_ODD, xp.length);
                    path.moveTo(baseX + xp[0], y + yp[0]);
                    for (int k = 1; k < xp.length; ++k) {
                        path.lineTo(baseX + xp[k], y + yp[k]);
                    }
                    pdf.drawShape(path);
                } else {
                    // List boxes get two arrows: one near the top with its apex upward, and one
                    // with its apex downward starting at y2 = height - h - 1.
                    int left = x + edge;
                    int h = ((int) itemHeight - (edge * 2)) >> 1 << 1;
                    int top = edge + getVerticalOffset(this.width);
                    int[] xp = new int[]{left, left + h / 2, left + h};
                    int[] yp = new int[]{top + h / 2, top, top + h / 2};
                    GeneralPath poly = new GeneralPath(Path2D.WIND_EVEN_ODD, xp.length);
                    poly.moveTo(baseX + xp[0], y + yp[0]);
                    for (int k = 1; k < xp.length; ++k) {
                        poly.lineTo(baseX + xp[k], y + yp[k]);
                    }
                    pdf.drawShape(poly);
                    int y2 = (height - h) - 1;
                    int[] yp2 = new int[]{y2, y2 + h / 2, y2};
                    poly = new GeneralPath(Path2D.WIND_EVEN_ODD, xp.length);
                    poly.moveTo(baseX + xp[0], y + yp2[0]);
                    for (int k = 1; k < xp.length; ++k) {
                        poly.lineTo(baseX + xp[k], y + yp2[k]);
                    }
                    pdf.drawShape(poly);
                }
                pdf.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aliasing);
            }

        } else {
            // Splittable output: the control becomes a form field covering content, padding and
            // border, with each option's label, value and selected state.
            Attribute disabled = element.getAttributes().getAttributeValue("readonly");
            Attribute name = element.getAttributes().getAttributeValue("name");
            Rectangle2 r2 = new Rectangle2(r.getX() - getPaddingLeft(w), r.getY() - getBorderTop(w), this.width + getPaddingLeft(w) + getPaddingRight(w), this.height + getBorderTop(w) + getBorderBottom(w));
            List<PageRenderer.TextItem> list = new ArrayList<>();
            for (int k = 0; k < options.size(); ++k) {
                OptionElement o = s.getOption(k);
                if (o != null) {
                    Attribute v = o.getAttributes().getAttributeValue("value");
                    // Options whose element is missing are left out of the list, so positions in
                    // it can differ from indices in options.
                    list.add(new PageRenderer.TextItem(options.get(k), (v == null ? null : v.toString()), o.isSelectedValue()));
                }
            }
            // Multiplicity comes from whether the multiple property is present, and the presence
            // of readonly is passed as the disabled flag.
            boolean mult = element.getAttributes().getProperty("multiple") != null;
            String nm = name != null ? name.toString() : null;
            // The first argument differs for list boxes and one-row selects. Font style and weight
            // come from the element's output, and the size from the element.
            pdf.renderTableCell((visibleSize > 1) ? 8 : 9, r2, null, nm, false, list, mult, disabled != null, visibleSize, 0, element.getOutput().getStyle(), element == null ? 0.0F : element.getFontSize(), element.getOutput().getWeight(), getTitle((RenderContext) pdf), getTooltip(), null);
        }
        if (pdf.isDrawBrackets()) pdf.drawTextAt(" ]", posX, 0);
        // Resets the stroke after the scrollbar arrows so the borders are drawn at width 1.
        pdf.setStroke(new BasicStroke(1));
        paintBorders(pdf);
        pdf.setElement(orig);
        if (hasOutline)
            paintOutline(pdf);
        pdf.popPosition();
        pdf.popPosition();
        return RenderResult.OK;
    }

    @Override
    public float getMarginTop() {
        return posX;
    }

    @Override
    public int getBaselineOffset(final RenderContext ctx) {
        // The baseline is the box's top offset at its current width plus getBaselineExtra.
        return this.getVerticalOffset(width) + getBaselineExtra();
    }

    @Override
    public float getPreferredSize() {
        return width;
    }

    @Override
    public float getBaseHeight() {
        return baseHeight;
    }

    @Override
    public RenderNode getChildRenderer(RenderNode child) {
        // Options are drawn straight from options, so the select has no child renderers.
        return null;
    }

    @Override
    public int getExtraSpacing() {
        return 0;
    }

    @Override
    public StringBuilder dump(int level, final int indent) {
        // Debug text that repeats finishLayout's row window, so keep the two window calculations
        // in step. Above level 4 it also adds position and size.
        SelectElement s = (SelectElement) element;
        float itemHeight = s.getLineHeight();
        boolean multiple = s.isMultiple();
        final StringBuilder spaces = indent(indent);
        StringBuilder buf = new StringBuilder(spaces);
        buf.append("<").append(this.element == null ? "anonymous" : element.getTagType());
        if (level > 4)
            buf.append("> ").append(border.getX() + posX).append(", ").append(border.getY() + owner.maxWidth2 - this.getBaselineOffset(null)).append(" <-").append((int) width).append("x").append(height).append("->\n");
        else
            buf.append(">\n");
        int baseline = (int) s.getFont().getBaseline(true);
        if (visibleSize == 1) {
            String selectBoxText = options.get(selectedIndex);
            int y = baseline + (height - baseline) / 2;
            buf.append(spaces).append("  <option> \"").append(selectBoxText).append("\" x=").append(posX).append(" y=0\n");
        } else {
            int y = 0;
            int start = selectedIndex;
            int size = visibleSize;
            int rem = (int) ((options.size() - selectedIndex) * itemHeight);
            if (rem < this.height) {
                int added = (int) ((this.height - rem) / itemHeight);
                int remainder = (this.height - rem) % (int) itemHeight;
                if (remainder > 0)
                    y -= itemHeight - remainder;
                start -= added + 1;
                size += added + 1;
                start = Math.max(0, start);
            }
            if (visibleSize * itemHeight < this.height) {
                size = 32767;
            }
            for (int j = 0; j < size && start + j < options.size(); ++j) {
                OptionElement o = s.getOption(start + j);
                if (o != null) {
                    String sel = options.get(start + j);
                    buf.append(spaces).append("  <option> \"").append(sel).append("\" x=").append(posX).append(" y=").append(y);
                    y += itemHeight;
                    if (multiple || selectedIndex == start + j) {
                        RgbColor c = o.getAttributes().getColor("background-color", null);
                        // SELECTED marks rows that would be painted with a background colour, not
                        // every option carrying the selected attribute.
                        if (c != null) buf.append("  SELECTED");
                    }
                    buf.append("\n");
                }
            }
        }
        return buf;
    }

    @Override
    public void setPosX(final float v) {
        this.posX = v;
    }

    @Override
    public void attachTo(final RowBox2 box) {
        // dump reads the owning row when it prints the vertical position.
        this.owner = box;
    }
}
