/*
 * Lays out and paints an image box, raster or SVG, whose picture comes from the document's image
 * cache via the element's src attribute. computeMeasure gives a width for measuring: the image's
 * width, overridden or raised by absolute CSS width and min-width. layout turns natural size,
 * aspect ratio and the width, height, min and max rules into computedWidth, resolvedLength,
 * offsetY and border; when the context can stretch it may instead return a RenderResult asking for
 * more width. finishLayout then places the box on the PageRenderer at baseline and border, emits
 * an optional link and draws the SVG tag or raster image. svgTag is shared and cached by
 * computeMeasure and finishLayout, while layout builds its own each call.
 */
package com.melvatro.html.doc.render;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.img.ImageLoader;
import com.melvatro.css.CssPropertyValue;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.BoxMetrics;
import com.melvatro.html.doc.util.BoxSize;
import com.melvatro.html.doc.util.Dimension2;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Placement;

import java.io.IOException;

public final class ImageRenderBox extends BlockBox implements RenderItem {
    /**
     * Set through setBaseline; it becomes the x of the drawing bounds in isForcedBreak and
     * finishLayout and is what getMarginTop reports.
     */
    private float baseline;
    /**
     * Null when there is no src; finishLayout reloads it if null and releases it again when the
     * context is not finished.
     */
    private ImageLoader image;
    private CustomTag svgTag;
    /**
     * -1 means no id assigned yet; getPageNumber fills it lazily and finishLayout resets it.
     */
    protected int pageIndex = -1;

    /**
     * Without a src attribute image stays null, so layout uses a natural size of 0x0.
     */
    public ImageRenderBox(final ElementNode element) throws ForcedTerminationException {
        super(element);
        final String src = element.getAttributes().getString("src", null);
        if (src != null) {
            image = element.getDocument().getImageCache().getImage(src);
        }
    }

    @Override
    public final int measure(final float availableWidth) {
        // Adds the box's horizontal space to the content width from computeMeasure.
        return computeMeasure(availableWidth) + getHorizontalSpace(availableWidth);
    }


    @Override
    public final int computeMeasure(final float availableWidth) {
        // Starts at 0, so a missing image or failed SVG build leaves the width to the CSS rules
        // below.
        int width = 0;
        if (image != null) {
            // The first call for an SVG builds and caches svgTag; every call takes the SVG's width.
            // If the tag cannot be built, width stays 0 and the CSS lengths below decide.
            try {
                if (image.getFormat() == ImageLoader.ImageFormat.SVG) {
                    if (svgTag == null) {
                        svgTag = image.getSource().tagLibrary.getTagHandler("svg").getInstance(new String(image.getRawData()), getElement().getDocument().getTagContext());
                    }
                    width = svgTag.getWidth((int) availableWidth);
                } else {
                    width = image.getWidth();
                }
            } catch (ForcedTerminationException e) {
            }
        }

        int borderAndPadding = 0;
        // In border-box mode the border space is subtracted at the end, so a CSS width of 100 with
        // border space 4 returns 96.
        if (isBorderBox()) {
            borderAndPadding = getBorderSpace((int) availableWidth);
        }

        final Length minWidth;
        Length length = getWidth();
        // A relative width sets the measured width to 1 before the min-width and width-rule steps,
        // so the image's own width is dropped.
        if (length.isRelative()) {
            width = 1;
        } else if (length.isUndefined() || length.isRelative()) {
        } else {
            width = length.evaluate(availableWidth, element);
        }
        // Min-width can only raise the width, and only when it is absolute.
        if (!(minWidth = getMinWidth()).isUndefined() && !minWidth.isRelative()) {
            width = Math.max(width, minWidth.evaluate(availableWidth, element));
        }

        // With a width rule the width length is applied again as a lower bound, this time also
        // when it is relative.
        if (hasWidthRule()) {
            length = getWidth();
            if (!length.isUndefined() ) {
                width = Math.max (width, length.evaluate(availableWidth, element));
            }
        }
        return width - borderAndPadding;
    }

    @Override
    public RenderResult layout(RenderNode.LayoutPass pass) throws ForcedTerminationException {
        final RenderContext context = getContext();

        // In the AlignPercentual pass the height and context height from the earlier pass are
        // kept.
        availableWidth = (int) context.getWidth();
        if (pass != RenderNode.LayoutPass.AlignPercentual) {
            availableHeight = (int) context.getHeight();
            applyContextHeight(context);
        }
        // Starts as full horizontal space; in border-box mode it is narrowed to padding only.
        int paddingHorizontal = getHorizontalSpace((float) availableWidth);
        int verticalBorder = getVerticalBorder(availableWidth);

        int nw, nh;
        if (image == null) {
            nw = 0;
            nh = 0;
        } else if (image.getFormat() == ImageLoader.ImageFormat.SVG) {
            final CustomTag svg = image.getSource().tagLibrary.getTagHandler("svg").getInstance(new String(image.getRawData()), getElement().getDocument().getTagContext());
            nw = svg.getWidth(availableWidth - paddingHorizontal);
            nh = svg.getHeight(availableWidth - verticalBorder);
        } else {
            nw = image.getWidth();
            nh = image.getHeight();
        }

        // Height-to-width ratio, 1 when the natural width is 0; a 200x100 image gives 0.5.
        float ratio = 1;
        if (nw > 0) ratio = nh / (float) nw;
        float w = nw;
        float h = nh;
        boolean autoWidth = true;
        boolean autoHeight = true;

        int paddingBorder = getBorderSpace(availableWidth);
        int paddingVertical = getVerticalSpace(availableHeight);
        if (isBorderBox()) {
            paddingHorizontal = getPaddingSpace(availableWidth);
        } else {
            // Outside border-box these offsets are zero, so CSS lengths are taken as content
            // lengths.
            paddingBorder = 0;
            paddingVertical = 0;
        }

        // Starts at the larger of the natural width and the room left after horizontal space.
        computedWidth = Math.max(nw, availableWidth - paddingHorizontal);
        float borderMax = -1;

        Length length = getWidth();
        if (!length.isUndefined()) {
            float xw = length.resolve(availableWidth, element);
            // Example: available 300, horizontal space 10, natural width 100 gives computedWidth
            // 290; width 350 makes 360 > 290, so a stretchable context gets RenderResult(360) and
            // lays out again, otherwise w keeps 360.
            if (xw + paddingHorizontal > computedWidth) {
                if (!context.cannotStretch) {
                    return new RenderResult(xw + paddingHorizontal);
                }
                w = xw + paddingHorizontal;
            } else if (xw > 0) {
                w = xw - paddingBorder;
            }
            if (xw > 0) {
                autoWidth = false;
            }
            if (hasWidthRule()) {
                borderMax = xw - paddingBorder;
            }
        }
        length = getMaxWidth();

        // Max-width caps w and also replaces the cap set by a width rule.
        if (!length.isUndefined()) {
            borderMax = length.resolve(availableWidth, element);
            if (borderMax > 0 && w > borderMax) {
                w = borderMax - paddingBorder;
            }
        }

        float minWidth = -1;

        length = getMinWidth();
        if (!length.isUndefined()) {
            minWidth = length.resolve(availableWidth, element);
            if (minWidth > 0) {
                // A min-width wider than the room behaves like an oversized width: ask for more
                // width, or keep it when the context cannot stretch.
                if (minWidth > computedWidth) {
                    if (context.cannotStretch) {
                        w = minWidth + paddingHorizontal;
                    } else {
                        return new RenderResult(minWidth + paddingHorizontal);
                    }
                }
                if (w < minWidth) {
                    w = minWidth - paddingBorder;
                }
                if (borderMax > 0) {
                    if (minWidth > borderMax) {
                        minWidth = borderMax - paddingBorder;
                    }
                }
                autoWidth = false;
            }
        }
        // Height follows a changed width through the ratio: ratio 0.5 and w 300 give h 150.
        if (w != nw) {
            h = ratio * w;
        }

        float maxHeight = -1f;

        length = getHeight3();

        if (!length.isUndefined()) {
            float xh = length.resolve(availableWidth, element);

            if (xh > 0) {
                h = xh - paddingVertical;
                if (hasWidthRule()) {
                    borderMax = xh - paddingVertical;
                }
                autoHeight = false;
            }
        }

        length = getMaxHeight();
        if (!length.isUndefined()) {
            maxHeight = length.resolve(availableWidth, element);
            if (maxHeight - paddingVertical > 0) {
                if (h > maxHeight - paddingVertical) {
                    h = maxHeight - paddingVertical;
                    autoHeight = false;
                }
            }
        }

        // The minWidth variable is reused here to hold the resolved min-height.
        minWidth = -1;
        length = getMinHeight();
        if (!length.isUndefined()) {
            minWidth = length.resolve(availableWidth, element);
            if (minWidth - paddingVertical > 0) {
                if (minWidth - paddingVertical > h) {
                    h = minWidth - paddingVertical;
                }
                autoHeight = false;
            }
        }

        // Only height set: width comes from h / ratio, so h 50 at ratio 0.5 gives 100. Only width
        // set: height follows w. Neither: a w wider than computedWidth is shrunk with its height
        // scaled; otherwise w is kept. Both: w is used as is.
        if (!autoHeight && autoWidth) {
            computedWidth = h / ratio;
        } else if (autoHeight && !autoWidth) {
            computedWidth = w;
            h = ratio * w;
        } else if (autoHeight && autoWidth) {
            if (computedWidth < w) {
                h = ratio * computedWidth ;
            } else {
                computedWidth = w;
            }
        } else {
            computedWidth = w;
        }
        // resolvedLength is the outer width; offsetY carries the content height.
        resolvedLength = (int) computedWidth + paddingHorizontal;
        offsetY = (int) h;
        setLeftOffset(0);
        setTopOffset(0);
        final Placement placement = computePlacement(getParentContainer(), availableWidth, getPreferredSize());
        setLeftOffset(placement.left);
        setTopOffset(placement.top);

        // border stores content width and height; isForcedBreak and finishLayout use it as bounds,
        // and getOuterHeight and dump read its coordinates.
        border = new Dimension2 (getContentWidth(availableWidth), getContentHeight((float) availableWidth));

        // A last request for more width if the outer width still overflows a stretchable context;
        // the context is only updated on success.
        if (resolvedLength > availableWidth && !context.cannotStretch) {
            return new RenderResult (resolvedLength);
        }
        updateContext(context);
        return RenderResult.OK;
    }

    @Override
    public boolean isForcedBreak() throws IOException {
        final PageRenderer c = (PageRenderer)getContext();
        c.setBounds(border);
        if (!c.isFinished()) {
            if (c.getDescent() + 1f > c.getHeight()) {
                c.popPosition();
                return true;
            }
        }

        // Bounds x is the baseline; y is the row's maxWidth2 minus the baseline offset, or 0
        // outside a row.
        c.setBounds(new Dimension2(baseline, (marginBox != null) ? marginBox.maxWidth2 - getBaselineOffset(c): 0));
        if (c.getBounds().getY() + getHeight2() <= 0) {
            c.popPosition();
            c.popPosition();
            return true;
        }

        final RgbColor bg = element.getAttributes().getColor("background-color", (RgbColor)null);
        if (bg != null && bg.alpha > 0) {
            c.popPosition();
            c.popPosition();
            return false;
        }
        if (element.getAttributes().getValue("background-image") != null) {
            c.popPosition();
            c.popPosition();
            return false;
        }

        if (hasBorder()) {
            c.popPosition();
            c.popPosition();
            return false;
        }
        if (image != null) {
            c.popPosition();
            c.popPosition();
            return false;
        }
        c.popPosition();
        c.popPosition();
        return true;
    }

    /**
     * examines container parameters and prints the image
     */
    @Override
    public RenderResult finishLayout() throws ForcedTerminationException {
        // Uses the same fit and visibility checks as isForcedBreak before painting.
        final PageRenderer c = (PageRenderer)getContext();
        c.setBounds(border);
        if (!c.isFinished()) {
            if (c.getDescent() + 1f > c.getHeight()) {
                c.popPosition();
                return RenderResult.OK;
            }
        }
        c.setBounds(new Dimension2(baseline, (marginBox != null) ? marginBox.maxWidth2 - getBaselineOffset(c): 0));
        // Every exit after this point restores the transform when applyTransform reported a
        // change.
        boolean needRestore = applyTransform(c);
        final Dimension2 dx = c.getBounds();
        if (dx.getY() + getHeight2() <= 0) {
            if (needRestore) {
                restoreTransform(c);
            }
            c.popPosition();
            c.popPosition();
            return RenderResult.OK;
        }

        // An opacity below 1 is handed to the renderer through setWordSpacing and reset after
        // painting.
        final float op = element.getAttributes().getFloat("opacity", 1f);
        if (op < 1f) {
            c.setWordSpacing(op);
        }

        applyStyle (c);

        // Reloads the image when a previous finishLayout released it.
        if (image == null) {
            final String src = element.getAttributes().getString("src", null);
            if (src != null) {
                image = element.getDocument().getImageCache().getImage(src);
            }
        }
        if (image != null) {
            boolean hasLink = false;
            final String alt = element.getAttributes().getString("alt", element.getAttributes().getString("title", null));
            // A link opens only when the renderer can render and an href exists;
            // onEnterPage(false, -1) after drawing closes it.
            if (canRender(c)) {
                CssPropertyValue href = element.getAttributes().getValue("href");
                if (href != null) {
                    final String title = getTitle(c);
                    c.onListItem(href.toString(), true, (title == null) ? alt : title, getResolvedLength(), getLineHeight(), -1, getLanguage(), null);
                    hasLink = true;
                }
            }
            if (image.getFormat() == ImageLoader.ImageFormat.SVG) {

                if (svgTag == null) {
                    svgTag = image.getSource().tagLibrary.getTagHandler("svg").getInstance(new String(image.getRawData()), getElement().getDocument().getTagContext());
                }
                // The SVG tag is drawn inside a box of availableWidth in both directions at the
                // resolved width and height.
                c.onCustomTag(new BoxMetrics(dx, new BoxSize(availableWidth, availableWidth)), svgTag, getPreferredSize(), getHeight2());
            } else {
                String rtfConvert = null;
                // data-rtf-convert is read only when the renderer reports a page break.
                if (c.isPageBreak()) {
                    CssPropertyValue dataValue = element.getAttributes().getValue("data-rtf-convert");
                    if (dataValue != null) {
                        rtfConvert = dataValue.toString();
                    }
                }
                c.drawImageLink(image, (int)dx.getX(), (int) dx.getY(), (int)getPreferredSize(), getHeight2(), getPageNumber(c), getTitle(c), alt, getLanguage(), rtfConvert, canRender(c));
            }
            if (hasLink) {
                c.onEnterPage(false, -1);
            }
        }
        c.pendingOffset = -1f;
        paintOverlay(c);
        if (op < 1f) {
            c.resetWordSpacing();
        }

        if (needRestore) {
            restoreTransform(c);
        }
        c.popPosition();
        c.popPosition();
        // When the context is not finished the image data is flushed and dropped, to be reloaded
        // on the next call.
        if (!c.isFinished()) {
            if (image != null) {
                image.flushImage();
            }
            image = null;
        }
        // Clearing pageIndex makes the next getPageNumber take a fresh id.
        pageIndex = -1;
        return RenderResult.OK;
    }


    @Override
    public float getMarginTop() {
        return baseline;
    }


    @Override
    public int getBaselineOffset (final RenderContext context) {
        if (marginBox == null) {
            return getLineHeight();
        }

        final String valign = element.getAttributes().getString("vertical-align", null);
        RenderNode neighbourBox;
        float baseline;
        if (marginBox != null && (neighbourBox = (RenderNode) marginBox.getPreviousChild(this)) != null) {
            baseline = neighbourBox.element.getFont().getAscent(context.isReady());
        } else {
            baseline = element.getFont().getAscent(context.isReady());
        }

        if ("middle".equalsIgnoreCase(valign)
                || "absmiddle".equalsIgnoreCase(valign)) {
            if (getLineHeight() > baseline) {
                return (int) ((getLineHeight() + baseline) / 2f);
            }
            return (int) (baseline / 2f);
        } else if ("bottom".equalsIgnoreCase(valign)) {
            return getLineHeight();
        } else if ("text-bottom".equalsIgnoreCase(valign)) {
            return getLineHeight();
        } else if ("top".equalsIgnoreCase(valign)) {
            return (int) baseline;
        } else if ("text-top".equalsIgnoreCase(valign)) {
            return (int) baseline;
        }
        return getLineHeight();
    }

    @Override
    public int getOuterHeight() {
        final PageRenderer ctx = (PageRenderer)getContext();
        final AbsoluteBox f;
        if (isFloated()) {
            f = ctx.findAbsoluteBox(this);
        } else {
            f = null;
        }
        return (marginBox != null  ? (int) marginBox.contentMetrics.getX() : 0)
                + (border != null ?  (int) border.getX() : 0)
                + (f == null ? 0 : f.getOuterHeight())
                + getParent().getOuterHeight();
    }

    @Override
    public float getPreferredSize() {
        return computedWidth;
    }

    @Override
    public float getResolvedLength() {
        return resolvedLength;
    }

    @Override
    public RenderNode findAncestor(final RenderNode k) {
        return null;
    }

    @Override
    public int getBorderWidth() {
        return 0;
    }

    @Override
    public java.lang.StringBuilder dump(final int limit, final int level) {
        final StringBuilder s = indent(level);
        final StringBuilder b = new StringBuilder(s);
        b.append('<').append(element == null ? "anonymous" : (Object) element.getTagType());
        if (limit > 4) {
            b.append("> ").append(border.getX() + baseline).append(", ").append(border.getY()).append(" <-")
                    .append ((int) computedWidth)
                    .append ('x')
                    .append(offsetY).append("->\n");
        } else {
            b.append(">\n");
        }

        return b;

    }

    @Override
    public void setBaseline (final float baseline) {
        this.baseline = baseline;
    }

    @Override
    public void attachTo(final RowBox2 marginBox) {
        this.marginBox = marginBox;
    }

    /**
     * Continuous contexts get -1; otherwise the first call takes context.nextId() and later calls
     * reuse it until finishLayout clears it.
     */
    public int getPageNumber(final RenderContext context) {
        if (context.isContinuous()) {
            return -1;
        }
        if (pageIndex < 0) {
            pageIndex = context.nextId();
        }
        return pageIndex;
    }
}
