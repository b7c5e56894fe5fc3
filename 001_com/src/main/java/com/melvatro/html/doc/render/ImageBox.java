package com.melvatro.html.doc.render;

import com.melvatro.CustomTag;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.TaggedElement;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.BoxMetrics;
import com.melvatro.html.doc.util.Dimension2;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Size;

/**
 * An inline replaced box for an image-like element. Its intrinsic size comes from the element's
 * custom tag. computeMeasure gives the minimum width for table and shrink calculations. layout
 * resolves width, height and their min and max limits against the context width, and it returns a
 * wider-width request when the result does not fit and the context can stretch. Sizes set by CSS
 * are written back into the tag. finishLayout hands the tag to the page renderer at the position
 * set by the row, which also uses getBaselineOffset for vertical alignment.
 */
public final class ImageBox extends BlockBox implements RenderItem {
    /**
     * The box's horizontal position inside its row, stored through the RenderItem get/setMarginTop
     * pair and used as the x offset when painting.
     */
    private float marginTop;

    public ImageBox(ElementNode elementNode) {
        super(elementNode);
    }

    @Override
    public int measure(float available) {
        return computeMeasure(available) + getHorizontalSpace(available);
    }

    @Override
    public int computeMeasure(float available) {
        int min = 0;
        // Starts from the tag's intrinsic width at the given width. Width and min-width may only
        // raise the result above it.
        int tagWidth = ((TaggedElement)element).getTag().getWidth((int)available);

        // percentage widths do not contribute to the minimum width
        Length widthLength = getWidthLength();
        if (!widthLength.isUnset() && !widthLength.isPercent()) {
            // This resolves against the field availableWidth and not the parameter. A later
            // min-width that is set and not a percentage replaces this value.
            min = widthLength.resolve(availableWidth, element);
        }

        Length minWidthLength = getMinWidthLength();
        if (!minWidthLength.isUnset() && !minWidthLength.isPercent()) {
            min = minWidthLength.resolve(available, element);
        }

        if ( hasFixedWidth() && !(widthLength = getWidthLength()).isUnset()) {
            min = Math.max(min, widthLength.resolve(available, element));
        }

        return Math.max(tagWidth, min);
    }

    @Override
    public RenderResult layout(LayoutPass pass) {
        CustomTag tag;
        RenderContext context = getContext();
        availableWidth = (int) context.getWidth();
        // The two flags stay true while the tag's intrinsic size is kept. Only a size changed by
        // CSS clears them, and only then is the new size written back into the tag at the end.
        boolean width_fixed = true;
        boolean height_fixed = true;
        border = new Dimension2(getOffsetX(availableWidth), getOffsetY((float) availableWidth));
        int hspace = getHorizontalSpace(availableWidth);
        float width = ((TaggedElement)element).getTag().getWidth(availableWidth);
        float height = ((TaggedElement)element).getTag().getHeight(availableWidth);
        computedWidth = ((TaggedElement)element).getTag().getWidth(availableWidth);
        float maxWidth = -1.0f;
        Length widthLength = getWidthLength();
        if (!widthLength.isUnset()) {
            float calculatedWidth = widthLength.resolveValue(availableWidth, element);
            if (calculatedWidth > computedWidth) {
                if (context.cannotStretch) {
                    width = calculatedWidth;
                }
                else {
                    // Asks the caller to lay out again with enough room for the requested width
                    // plus horizontal space. The caller should try again, not clip the box.
                    return new RenderResult(calculatedWidth + hspace);
                }
            }
            else if (calculatedWidth > 0) {
                width = calculatedWidth;
            }
            if (calculatedWidth > 0) {
                width_fixed = false;
            }
            if (hasFixedWidth()) {
                maxWidth = calculatedWidth;
            }
        }
        Length maxWidthResolved = getMaxWidth();
        if (!maxWidthResolved.isUnset()) {
            maxWidth = maxWidthResolved.resolveValue(availableWidth, element);
            // A max-width limit does not clear width_fixed. Example: intrinsic 200x100 with
            // max-width 150 gives 150x100, the height is not scaled, and the tag keeps its own
            // width.
            if (maxWidth > 0 && width > maxWidth) {
                width = maxWidth;
            }
        }
        float minWidth = -1.0f;
        Length minWidthLength = getMinWidthLength();
        if (!minWidthLength.isUnset()) {
            minWidth = minWidthLength.resolveValue(availableWidth, element);
            if (minWidth > 0) {
                if (minWidth > computedWidth) {
                    if (context.cannotStretch) {
                        width = minWidth;
                    }
                    else {
                        return new RenderResult(minWidth + hspace);
                    }
                }
                if (width < minWidth) {
                    width = minWidth;
                }
                // When min-width is larger than max-width, min-width wins.
                if (maxWidth > 0 && minWidth > maxWidth) {
                    maxWidth = minWidth;
                }
                width_fixed = false;
            }
        }
        float maxHeight = -1.0f;
        Length heightLength = getHeightLength();
        // A height of auto keeps the intrinsic height.
        if (!heightLength.isUnset() && !heightLength.isAuto()) {
            float calculatedHeight = heightLength.resolveValue(availableWidth, element);
            if (calculatedHeight > 0) {
                height = calculatedHeight;
                height_fixed = false;
                if (hasFixedWidth()) {
                    maxHeight = calculatedHeight;
                }
            }
        }
        Length maxHeightLength = getMaxHeight();
        if (!maxHeightLength.isUnset()) {
            float calculatedMaxHeight = maxHeightLength.resolveValue(availableWidth, element);
            if (calculatedMaxHeight > 0) {
                if (height > calculatedMaxHeight) {
                    height = calculatedMaxHeight;
                    height_fixed = false;
                }
            }
        }
        Length minHeightLength = getMinHeight();
        if (!minHeightLength.isUnset()) {
            float calculatedMinHeight = minHeightLength.resolveValue(availableWidth, element);
            if (calculatedMinHeight > 0) {
                if (calculatedMinHeight > height) {
                    height = calculatedMinHeight;
                }
                height_fixed = false;
            }
        }
        computedWidth = width;
        // offsetY holds the image's height in this class; finishLayout and dump read it as the
        // height.
        offsetY = (int) height;
        // boxWidth includes horizontal space such as margins and borders, so getBoxWidth reports
        // the full outer width.
        boxWidth = (int) computedWidth + hspace;
        if (boxWidth > availableWidth && !context.cannotStretch) {
            return new RenderResult(boxWidth);
        }
        setupPosition(context);
        tag = ((TaggedElement)element).getTag();
        if (!width_fixed) { tag.setWidth((int)computedWidth); }
        if (!height_fixed) { tag.setHeight((int)offsetY); }
        return RenderResult.OK;
    }

    @Override
    public RenderResult finishLayout() {
        PageRenderer context = (PageRenderer) getContext();
        context.pushPosition(border);
        // Places the image at its row position, shifted up by its baseline offset from the row's
        // line position. Outside a row, only the border offset is used.
        context.pushPosition(new Dimension2(marginTop, row != null ? row.maxWidth2 - getBaselineOffset(context) : 0f));
        Dimension2 savePos = context.getCurrentPosition();
        BoxMetrics metrics = new BoxMetrics(savePos, new Size(context.getWidth(), context.getRoundedHeight()));
        paintBackground(context);
        boolean trackAnchors = false;
        // The alt text, falling back to title, is passed to the renderer with the box size. The
        // returned flag is given back to onSkipPage after the image is drawn.
        String art = element.getAttributes().getAttribute("alt", element.getAttributes().getAttribute("title", null));
        if (isVisibleIn(context)) {
            trackAnchors = context.canSplitRun(art, getBoxWidth(), getBoxHeight(), getLanguage(), null);
        }
        CustomTag imageTag = ((TaggedElement)element).getTag();
        // The current colour is saved before the image is drawn and restored afterwards, so text
        // painted later keeps its colour.
        RgbColor saved = context.getElement();
        context.flushRow();
        context.onCustomTag(metrics, imageTag, computedWidth, offsetY);
        context.endObject();
        context.setElement(saved);
        if (isVisibleIn(context)) {
            context.onSkipPage(trackAnchors);
        }
        restoreState(context);
        context.popPosition();
        context.popPosition();
        return RenderResult.OK;
    }

    @Override
    public float getMarginTop() {
        return this.marginTop;
    }

    @Override
    public void setMarginTop(float v) {
        this.marginTop = v;
    }

    @Override
    public int getBaselineOffset(RenderContext context) {
        // Outside a row, the image's bottom edge sits on the baseline.
        if (row == null) {
            return getBoxHeight();
        }
        String align = element.getAttributes().getAttribute("vertical-align", null);
        float ascent = 0.0f;
        RenderNode prevBox;
        if (row != null && (prevBox = (RenderNode)row.getPreviousChild(this)) != null) {
            // Uses the ascent of the previous item in the row when there is one, so alignment
            // follows the surrounding text and not the image's own font.
            ascent = prevBox.element.getFontMetrics().getAscent(context.isReady());
        }
        else {
            ascent = element.getFontMetrics().getAscent(context.isReady());
        }
        if ("middle".equalsIgnoreCase(align) || "absmiddle".equalsIgnoreCase(align)) {
            if (getBoxHeight() > ascent) {
                // Example: height 40 with an ascent of 10 gives a baseline offset of 25. An image
                // no taller than the ascent uses half the ascent.
                return (int) ((getBoxHeight() + ascent) / 2f);
            }
            else {
                return (int) (ascent / 2f);
            }
        }
        if ("bottom".equalsIgnoreCase(align)) {
            return getBoxHeight();
        }
        if ("text-bottom".equalsIgnoreCase(align)) {
            return getBoxHeight();
        }
        if ("top".equalsIgnoreCase(align)) {
            return (int) ascent;
        }
        if ("text-top".equalsIgnoreCase(align)) {
            return (int) ascent;
        }
        else {
            // An unrecognised or missing vertical-align is treated like bottom.
            return getBoxHeight();
        }
    }

    @Override
    public float getPreferredSize() {
        return computedWidth;
    }

    @Override
    public float getBoxWidth() {
        return boxWidth;
    }

    @Override
    public void attachTo(RowBox2 nwRow) {
        this.row = nwRow;
    }

    @Override
    public RenderNode addChild(RenderNode child) {
        return null;
    }

    @Override
    public int getChildCount3() {
        return 0;
    }

    @Override
    public StringBuilder dump(int linesCount, int level) {
        StringBuilder offs = indent(level);
        StringBuilder result = new StringBuilder(offs);
        result.append("<").append(element == null ? "anonymous" : element.getTagType());

        if (linesCount > 4) {
            result.append("> ").append(border.getX() + marginTop).append(", ").append(border.getY())
                    .append(" <-").append((int) computedWidth).append("x")
                    .append(offsetY).append("->\n");
        }
        else {
            result.append(">\n");
        }
        return result;
    }
}
