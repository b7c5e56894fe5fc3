/*
 * Models a leaf block element that holds no children. Child operations are no-ops or report an
 * empty list, and measure does nothing, so its geometry comes only from the offsets, margins,
 * paddings and borders that other layout code pushes in through the setters and reads back through
 * the getters. Most of these box values are stored as short, while the top and bottom offsets stay
 * int. The two protected compute methods turn the left/right and top/bottom style values into a
 * coordinate. They use the parent and the ancestor chain when getPosition() is non-zero, and
 * absolute page values when it is zero.
 */
package org.wellarel.html.doc;

import java.util.HashMap;

import org.wellarel.html.util.LayoutArea;

public class EmptyBlockElement extends InlineElement {
    /**
     * Only changed through setMeasured; measure() here leaves it alone.
     */
    private boolean measured = false;
    /**
     * The setters cast these short fields with (short), which keeps only the low 16 bits, so a
     * value outside -32768..32767 wraps (40000 reads back as -25536); the int top and bottom
     * offsets are stored without a cast.
     */
    private short leftOffset = 0;
    private int topOffset = 0;
    private short rightOffset = 0;
    private int bottomOffset = 0;
    private short marginLeft = 0;
    private short marginTop = 0;
    private short marginRight = 0;
    private short marginBottom = 0;
    private short paddingLeft = 0;
    private short paddingRight = 0;
    private short paddingTop = 0;
    private short paddingBottom = 0;
    private short borderRight = 0;
    private short borderTop = 0;
    private short borderBottom = 0;
    private short borderLeft = 0;

    protected int indentLevel;

    public EmptyBlockElement(Element parent, HashMap attr, ElementKind kind, Document doc, CssStyleMap ssc) {
        super(parent, attr, kind, doc, ssc);
    }

    @Override
    public String toString() {
        return "EmptyBlockElement(" + getId() + ") " + attributes;
    }

    /**
     * Children are discarded, which matches the zero count, null child and -1 index answers below.
     */
    @Override
    public void addChild(Element child) {
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public Element getChild(int idx) {
        return null;
    }

    @Override
    public int indexOfChild(Element child) {
        return -1;
    }

    @Override
    public boolean isEmptyBlock() {
        return true;
    }

    @Override
    public void measure(LayoutArea lc, int mode) {
    }

    /**
     * Returns y unchanged when neither left nor right is set, and left wins when both are. Example
     * with getPosition() non-zero, left 5, parent left padding 4 and y 100: 100 - 4 + (5 + 1) =
     * 102, before ancestor offsets are taken off.
     */
    protected int computeHorizontalPosition(int y) {
        int pos = getPosition();
        BlockElement parent = (BlockElement) getParent();
        int result = y;
        if (getStyleValue("left", (String) null, false) != null) {
            int left = getStyleValue("left", 0, false);
            if (pos != 0) {
                result = result - parent.getPaddingLeft() + (left + 1);
                // subtract the offsets of the ancestors up to the first one
                //   whose float type is 1 or 2
                BlockElement el = (BlockElement) getParent();
                // Each visited ancestor is cast to BlockElement; the loop removes its left offset
                // and left inset, and stops either at the root or at the first ancestor with float
                // type 1 or 2, whose own values are left in.
                while (el != null) {
                    if (el instanceof BlockElement) {
                        if (el.getPositionType() == 1 || el.getPositionType() == 2) {
                            break;
                        }
                    }
                    result -= el.getX() + el.getOffsetX();
                    el = (BlockElement) el.getParent();
                }
            } else {
                // With position 0 the y argument is ignored: left 10, margin 2, padding 3 and
                // border 1 give 16.
                result = left + getMarginLeft() + getPaddingLeft() + getBorderLeft();
            }
        } else if (getStyleValue("right", (String) null, false) != null) {
            int right = getStyleValue("right", 0, false);
            int base;
            if (pos != 0) {
                Element el = this;
                // walk up the element tree to the first ancestor
                //   whose float type is 1 or 2
                while ((el = el.getParent()) != null) {
                    if (el.getPositionType() == 1 ||
                            el.getPositionType() == 2) {
                        parent = (BlockElement) el;
                        break;
                    }
                }
                // parent is now the first ancestor with float type 1 or 2, or still the direct
                // parent when there is none; the base is that box's right content edge plus one,
                // counted from y.
                base = y + (parent.getContentWidth() + parent.getPaddingRight() + 1);
            } else {
                base = getRenderContext().getInitialUserSpaceWidth();
            }
            // The element's own extent from getOuterHeight is taken off together with right: base
            // 600, right 10 and extent 50 give 540.
            result = base - (right + getFullWidth());
        }
        return result;
    }

    /**
     * Follows computeHorizontalPosition for top and bottom, with x as the start value. The
     * ancestor walk stops only at a TableElement whose float type is 1 or 2, and in the bottom
     * case the +1 is subtracted rather than added to the base.
     */
    protected int computeVerticalPosition(int x) {
        int pos = getPosition();
        BlockElement parent = (BlockElement) getParent();
        int result = x;
        if (getStyleValue("top", (String) null, false) != null) {
            int top = getStyleValue("top", 0, false);
            if (pos != 0) {
                // Example: x 50, parent top padding 6 and top 8 give 50 - 6 + 9 = 53 before
                // ancestor offsets.
                result = x - parent.getPaddingTop() + (top + 1);
                // subtract the offsets of the ancestors up to the first table
                //   whose float type is 1 or 2
                BlockElement el = (BlockElement) getParent();
                while (el != null) {
                    if (el instanceof BlockElement) {
                        if (el.getPositionType() == 1 || el.getPositionType() == 2) {
                            break;
                        }
                    }
                    result -= el.getY() + el.getOffsetY();
                    el = (BlockElement) el.getParent();
                }
            } else {
                // With position 0 the x argument is ignored; the result is top plus this element's
                // own top margin, padding and border.
                result = top + getMarginTop() + getPaddingTop() + getBorderTop();
            }
        } else if (getStyleValue("bottom", (String) null, false) != null) {
            int bottom = getStyleValue("bottom", 0, false);
            int base;
            if (pos != 0) {
                Element el = this;
                // walk up the element tree to the first ancestor
                //   whose float type is 1 or 2
                while ((el = el.getParent()) != null) {
                    if (el.getPositionType() == 1 ||
                            el.getPositionType() == 2) {
                        parent = (BlockElement) el;
                        break;
                    }
                }
                base = x + (parent.getContentHeight() + parent.getPaddingBottom());
            } else {
                // Without positioning, bottom is measured from the render context's user-space
                // height.
                base = getRenderContext().getUserSpaceHeight();
            }
            // Example: base 800, bottom 20 and getOuterWidth 100 give 800 - 121 = 679.
            result = base - (bottom + getFullHeight() + 1);
        }
        return result;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        leftOffset = (short) left;
        topOffset = top;
        rightOffset = (short) right;
        bottomOffset = bottom;
    }

    @Override
    public void setMargins(int top, int right, int bottom, int left) {
        marginTop = (short) top;
        marginRight = (short) right;
        marginBottom = (short) bottom;
        marginLeft = (short) left;
    }

    @Override
    public void setPaddings(int top, int right, int bottom, int left) {
        paddingTop = (short) top;
        paddingRight = (short) right;
        paddingBottom = (short) bottom;
        paddingLeft = (short) left;
    }

    @Override
    public void setBorders(int top, int right, int bottom, int left) {
        borderTop = (short) top;
        borderRight = (short) right;
        borderBottom = (short) bottom;
        borderLeft = (short) left;
    }

    @Override
    public int getMarginBottom() {
        return marginBottom;
    }

    @Override
    public void setMarginBottom(int marginBottom) {
        this.marginBottom = (short) marginBottom;
    }

    @Override
    public int getMarginLeft() {
        return marginLeft;
    }

    @Override
    public void setMarginLeft(int marginLeft) {
        this.marginLeft = (short) marginLeft;
    }

    @Override
    public int getMarginRight() {
        return marginRight;
    }

    @Override
    public void setMarginRight(int marginRight) {
        this.marginRight = (short) marginRight;
    }

    @Override
    public int getMarginTop() {
        return marginTop;
    }

    @Override
    public void setMarginTop(int marginTop) {
        this.marginTop = (short) marginTop;
    }

    /**
     * Sets all four margins to zero; resetBorders and resetPaddings do the same for their groups,
     * and there is no reset method here for the offsets.
     */
    @Override
    public void resetMargins() {
        this.marginTop = 0;
        this.marginRight = 0;
        this.marginBottom = 0;
        this.marginLeft = 0;
    }

    @Override
    public int getBorderBottom() {
        return borderBottom;
    }

    @Override
    public void setBorderBottom(int borderBottom) {
        this.borderBottom = (short) borderBottom;
    }

    @Override
    public int getBorderLeft() {
        return borderLeft;
    }

    @Override
    public void setBorderLeft(int borderLeft) {
        this.borderLeft = (short) borderLeft;
    }

    @Override
    public int getBorderRight() {
        return borderRight;
    }

    @Override
    public void setBorderRight(int borderRight) {
        this.borderRight = (short) borderRight;
    }

    @Override
    public int getBorderTop() {
        return borderTop;
    }

    @Override
    public void setBorderTop(int borderTop) {
        this.borderTop = (short) borderTop;
    }

    @Override
    public void resetBorders() {
        this.borderTop = 0;
        this.borderRight = 0;
        this.borderBottom = 0;
        this.borderLeft = 0;
    }

    @Override
    public int getPaddingBottom() {
        return paddingBottom;
    }

    @Override
    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = (short) paddingBottom;
    }

    @Override
    public int getPaddingLeft() {
        return paddingLeft;
    }

    @Override
    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = (short) paddingLeft;
    }

    @Override
    public int getPaddingRight() {
        return paddingRight;
    }

    @Override
    public void setPaddingRight(int paddingRight) {
        this.paddingRight = (short) paddingRight;
    }

    @Override
    public int getPaddingTop() {
        return paddingTop;
    }

    @Override
    public void setPaddingTop(int paddingTop) {
        this.paddingTop = (short) paddingTop;
    }

    public void resetPaddings() {
        this.paddingTop = 0;
        this.paddingRight = 0;
        this.paddingBottom = 0;
        this.paddingLeft = 0;
    }

    @Override
    public int getHeight() {
        return bottomOffset;
    }

    @Override
    public void setHeight(int bottomOffset) {
        this.bottomOffset = bottomOffset;
    }

    @Override
    public int getWidth() {
        return rightOffset;
    }

    @Override
    public void setWidth(int rightOffset) {
        this.rightOffset = (short) rightOffset;
    }

    @Override
    public int getX() {
        return leftOffset;
    }

    @Override
    public void setX(int leftOffset) {
        this.leftOffset = (short) leftOffset;
    }

    @Override
    public int getY() {
        return topOffset;
    }

    @Override
    public void setY(int topOffset) {
        this.topOffset = topOffset;
    }

    @Override
    public boolean isLayoutDone() {
        return measured;
    }

    @Override
    public void setLayoutDone(boolean measured) {
        this.measured = measured;
    }

    public void setIndentLevel(int level) {
        indentLevel = level;
    }
}
