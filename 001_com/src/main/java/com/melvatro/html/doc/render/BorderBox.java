/*
 * Draws a bordered box whose optional legend child sits over the top border line. addChild keeps
 * one legend element apart from the other children. layout sizes the legend first and grows
 * borderTop and borderBottom from half of its height, which getTopMargin and getMarginTop then add
 * to the normal margins. finishLayout paints the box through the superclass and then paints the
 * legend on top. drawBorder leaves a gap in the top edge that is as wide as the legend.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssDefaults;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Dimension2;
import com.melvatro.html.parser.HtmlTagType;

import java.io.IOException;

public final class BorderBox extends BoxContainer {
    /**
     * The legend block. Each LEGEND element passed to addChild replaces the one kept before.
     */
    private BlockBox child;
    public int borderTop;
    public int borderBottom;
    /**
     * The horizontal distance, in pixels, from the content edge to the start of the legend when it
     * is painted.
     */
    public static final int LEGEND_INDENT = 5;

    public BorderBox(final ElementNode elementNode) {
        super(elementNode);
    }

    @Override
    public RenderNode addChild(RenderNode child) {
        // Children with no element, or with display OBJECT, are refused: the method returns null
        // and the child is not attached.
        if (child == null || child.element == null || child.element.getDisplay() == CssDefaults.OBJECT) {
            return null;
        }
        else if (child.element.getTagType() == HtmlTagType.LEGEND) {
            child.setParent(this);
            // The cast means a LEGEND element must arrive here as a BlockBox.
            this.child = (BlockBox)child;
            return (BlockBox)child;
        }
        return super.addChild(child);
    }

    /**
     * Lays out the legend first and shifts the top edge down by half of its height.
     */
    @Override
    public RenderResult layout(final LayoutPass pass) throws IOException {
        RenderContext context = getContext();
        float width = context.getWidth();
        float childExtra = 0.0f;
        if (child != null) {
            this.border = new Dimension2(getOffsetX(availableWidth), getOffsetY((float)availableWidth));
            // The legend gets the context width minus this box's horizontal space and 10 more
            // pixels. The 10 matches the padding added in computeMeasure and to childExtra.
            int hspace = 10 + getHorizontalSpace(width);
            context.pushWidth(context.getWidth() - hspace);
            context.pushPosition(this.border);
            RenderResult childResult = child.layout(pass);
            context.popPosition();
            context.popWidth();

            // A non-OK result is passed up, for example a request for a wider pass, unless the
            // context cannot stretch. In that case layout goes on with what it has.
            if (childResult != RenderResult.OK && !context.cannotStretch) { return childResult; }
            int childHeight = child.getBoxHeight();
            childExtra = 10 + child.getBoxWidth();
            // Uses integer division. For a legend 20 high and a content width of 3, bottom is 10 -
            // 1 = 9 and top is 10 - 4/2 = 8.
            setBorderBottom(childHeight / 2 - getContentWidth(width) / 2, width);
            setBorderTop(childHeight / 2 - (getContentWidth(width) + 1) / 2, width);
        }
        RenderResult result = super.layout(pass);
        // Keeps the box at least as wide as the legend plus 10 pixels.
        this.computedWidth = Math.max(this.computedWidth, childExtra);
        return result;
    }

    @Override
    public RenderResult finishLayout() throws IOException {
        PageRenderer context = (PageRenderer)getContext();
        float pageWidth = this.computedWidth;
        // The superclass paints the box itself first, so the legend painted after it ends up on
        // top of the border.
        RenderResult result = super.finishLayout();
        if (this.child != null) {
            int childHeight = this.child.getBoxHeight();
            float opacity = this.element.getAttributes().getFloatAttribute("opacity", 1.0f);
            if (opacity < 1.0f) {
                context.setWordSpacing(opacity);
            }

            context.pushPosition(border);
            boolean needsStack = beginFloatPaint(context);

            // Places the legend LEGEND_INDENT pixels right of the content edge. Vertically it is
            // centred on the top border: up by the baseline, the top margin (which includes
            // borderTop), half the content width and half the legend's height.
            context.pushPosition(new Dimension2(extraWidth + LEGEND_INDENT, row.maxWidth2 - getBaselineOffset(context)
                    - getTopMargin(pageWidth) - getContentWidth(pageWidth) / 2
                    - childHeight / 2
            ));

            result = this.child.finishLayout();
            if (needsStack) {
                restorePaint(context);
            }
            if (opacity < 1.0f) {
                context.clearOpacity();
            }
            context.popPosition();
            // Two pops match the two pushes above: the border offset and the legend offset.
            context.popPosition();
        }
        return result;
    }

    @Override
    public int computeMeasure(final float available) throws ForcedTerminationException {
        // Legend example: a legend measuring 80 against a content measure of 60 gives 90.
        return Math.round(Math.max(super.computeMeasure(available), (this.child == null) ? 0 : (this.child.measure(available) + 10)));
    }

    // draws the top border in two parts, leaving a gap for the legend
    @Override
    protected void drawBorder(int[] segX, int[] segY, PageRenderer context, RgbColor elementColor, float availableWidth) {
        if (this.child == null) {
            super.drawBorder(segX, segY, context, elementColor, availableWidth);
            return;
        }

        int topWidth = getBorderStyleWidth(this.element.getAttributes().getAttribute("border-top-style", null));
        if (elementColor != null) {
            context.setElement(elementColor);
        }
        int childWidth = (int)this.child.getBoxWidth();

        // The gap begins 3 pixels past segX[1] plus the right margin and reaches the legend width
        // plus 4 pixels further. Example: segX[1] 10 and a margin of 2 give 15; a legend 40 wide
        // puts rightEdge at 59.
        int leftEdge = segX[1] + 5 - 2 + getRightMargin(availableWidth);

        int rightEdge = leftEdge + childWidth + 4;

        int x4 = segX[3];
        int x5 = segX[2];
        int[] rh = new int[4];
        int[] th = new int[4];
        th[0] = segY[0];
        th[1] = segY[0];
        th[2] = segY[1];
        th[3] = segY[1];

        rh[0] = segX[0];
        rh[1] = leftEdge;
        rh[2] = leftEdge;
        rh[3] = segX[1];

        // A top edge one pixel thick is drawn as a single filled line. Thicker edges with a top
        // style width of zero are drawn as a four-point shape, and other thicker edges as two
        // filled rectangles.
        if (segY[0] + 1 == segY[1]) {
            context.fillRect(rh[0], th[0], rh[2], th[0]);
        }
        else {
            if (topWidth == 0) {
                context.drawPoints(rh, th, 4);
            }
            else {
                context.fillRect(rh[0], th[0], rh[1], th[1]);
                context.fillRect(rh[2], th[2], rh[3], th[3]);
            }
        }

        // The second piece runs from the right side of the gap to the box's right-hand corners.
        rh[0] = rightEdge;
        rh[1] = x4;
        rh[2] = x5;
        rh[3] = rightEdge;
        if (segY[0] + 1 == segY[1]) {
            context.fillRect(rh[0], th[0], rh[2], th[0]);
        }
        else {
            if (topWidth == 0) {
                context.drawPoints(rh, th, 4);
            }
            else {
                context.fillRect(rh[0], th[0], rh[1], th[1]);
                context.fillRect(rh[2], th[2], rh[3], th[3]);
            }
        }
    }

    public void setBorderTop(final int segY, final float availableWidth) {
        // Keeps the largest value seen so far, so later layout passes never shrink the space made
        // for the legend.
        borderTop = Math.max(borderTop, segY);
    }

    @Override
    public int getTopMargin(final float availableWidth) {
        return super.getTopMargin(availableWidth) + borderTop;
    }

    public void setBorderBottom(final int segY, final float availableWidth) {
        borderBottom = Math.max(borderBottom, segY);
    }

    @Override
    public int getMarginTop(final float availableWidth) {
        return super.getMarginTop(availableWidth) + borderBottom;
    }
}
