/*
 * Renders an empty box that spans a number of columns and can carry a width and height. It reports
 * no content, no children, no breaks before or after and no previous spacer, and reset does
 * nothing. It can be built from a spacer element, or without one from a span and an optional
 * width.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.SpacerElement;
import com.melvatro.html.doc.util.Length;

public final class SpacerRenderer
       extends BlockBox {

    private int span = 1;
    private Length specifiedWidth;
    public boolean pendingBreak;

    public SpacerRenderer(final SpacerElement element) {
        super(element);
        span = element.getSpan();
    }

    public SpacerRenderer(int span) {
        super(null);
        this.span = span;
    }

    public SpacerRenderer(int span, Length length) {
        super(null);
        this.span = span;
        specifiedWidth = length;
    }

    @Override
    public RenderNode getChildRenderer(RenderNode child) {
        return null;
    }

    @Override
    public int getExtraSpacing() {
        return 0;
    }

    public int getColumnSpan() {
        return span;
    }

    public void reset() {
        return;
    }

    public boolean hasContent() {
        return false;
    }

    /**
     * An explicit width given to the constructor wins. Otherwise a spacer without an element is
     * auto, and one with an element uses that element's specified width.
     */
    public Length getColumnWidth() {
        if (specifiedWidth != null) {
            return specifiedWidth;
        }
        if (element == null) {
            return Length.create(Length.LengthUnit.Auto, 0);
        }
        return ((SpacerElement)element).getSpecifiedWidth();
    }

    /**
     * Without an element the height is auto; otherwise it is the element's height spec.
     */
    @Override
    public Length getHeightConstraint() {
        if (element == null) {
            return Length.create(Length.LengthUnit.Auto, 0);
        }
        return ((SpacerElement)element).getHeightSpec();
    }

    public boolean isBreakBefore() {
        return false;
    }

    public boolean isBreakAfter() {
        return false;
    }

    public SpacerRenderer getPrevious() {
        return null;
    }
}
