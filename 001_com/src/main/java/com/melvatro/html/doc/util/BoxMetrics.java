/*
 * Holds a rectangle as a mutable top-left origin point plus a mutable size, and derives its edges,
 * corners and center from those two objects on each call. The getters hand out the stored origin
 * and size objects themselves, so changing them through a caller also changes this box. The edge
 * setters move one side while the opposite side stays put, and they clamp the size at zero. copy()
 * is the way to get a box that shares no state with this one.
 */
package com.melvatro.html.doc.util;

public class BoxMetrics {
    Dimension2 origin;
    Dimension size;

    public BoxMetrics() {
        // Defaults to a zero-size box at the origin (0, 0).
        this(0.0f, 0.0f, 0.0f, 0.0f);
    }

    /**
     * The arguments are left, top, width and height, in that order.
     */
    public BoxMetrics(float f, float f2, float f3, float f4) {
        origin = new Dimension2(f, f2);
        size = new Dimension(f3, f4);
    }

    /**
     * Keeps the given objects by reference, so later setX or setWidth calls here also change the
     * caller's objects.
     */
    public BoxMetrics(Dimension2 dimension2, Dimension dimension) {
        origin = dimension2;
        size = dimension;
    }

    public String toString() {
        return (new StringBuilder()).append(origin.toString()).append(", ").append(size.toString()).toString();
    }

    public Dimension2 getOrigin() {
        return origin;
    }

    public Dimension getSize() {
        return size;
    }

    public void setOrigin(Dimension2 dimension2) {
        origin = dimension2;
    }

    public void setSize(Dimension dimension) {
        size = dimension;
    }

    public float getLeft() {
        return origin.getX();
    }

    public float getTop() {
        return origin.getY();
    }

    /**
     * Right and bottom are derived as left + width and top + height; contains() treats them as
     * exclusive.
     */
    public float getRight() {
        return getLeft() + getWidth();
    }

    public float getBottom() {
        return getTop() + getHeight();
    }

    public float getWidth() {
        return size.getWidth();
    }

    public float getHeight() {
        return size.getHeight();
    }

    public void setX(float f) {
        origin.setX(f);
    }

    public void setY(float f) {
        origin.setY(f);
    }

    public void setWidth(float f) {
        size.setWidth(f);
    }

    public void setHeight(float f) {
        size.setHeight(f);
    }

    public boolean hasNoArea() {
        return size.hasNoArea();
    }

    /**
     * Example: a box at (10, 20) of size 40 x 30 has its center at (30, 35).
     */
    Dimension2 getCenter() {
        return new Dimension2(getLeft() + getWidth() / 2.0f, getTop() + getHeight() / 2.0f);
    }

    /**
     * The dimension's width and height are used as the x and y offsets.
     */
    public void shiftOriginBy(Dimension dimension) {
        origin.setX(getLeft() + dimension.getWidth());
        origin.setY(getTop() + dimension.getHeight());
    }

    public void moveTo(Dimension2 dimension2) {
        origin.setLocation(dimension2.getX(), dimension2.getY());
    }

    public void moveTo(float f, float f2) {
        origin.setLocation(f, f2);
    }

    /**
     * This changes the argument, not this box: this box's width and height are added into it.
     */
    public void addSizeTo(Dimension dimension) {
        dimension.setWidth(getWidth() + dimension.getWidth());
        dimension.setHeight(getHeight() + dimension.getHeight());
    }

    public void subtractSizeFrom(Dimension dimension) {
        dimension.setWidth(dimension.getWidth() - getWidth());
        dimension.setHeight(dimension.getHeight() - getHeight());
    }

    public void growBy(float f, float f2) {
        size.grow(f, f2);
    }

    /**
     * Unlike the edge setters, this does not clamp, so the width or height can go negative.
     */
    public void shrinkBy(float f, float f2) {
        size.setWidth(getWidth() - f);
        size.setHeight(getHeight() - f2);
    }

    /**
     * The delta is taken before setX changes the left edge, which keeps the right edge fixed.
     * Example: left 10 and width 40 (right 50), then setLeftEdge(20) gives left 20 and width 30,
     * still right 50. If the new left passes the right edge, the width clamps to 0.
     */
    public void setLeftEdge(float f) {
        float f2 = f - getLeft();
        setX(f);
        setWidth(Math.max(0.0f, getWidth() - f2));
    }

    /**
     * Only the width changes, because the origin already fixes the left edge.
     */
    public void setRightEdge(float f) {
        float f2 = f - getRight();
        setWidth(Math.max(0.0f, getWidth() + f2));
    }

    public void translateX(float f) {
        setX(getLeft() + f);
    }

    public void translateY(float f) {
        setY(getTop() + f);
    }

    /**
     * Same as setLeftEdge, applied vertically: the bottom stays fixed unless the height clamps to
     * 0.
     */
    public void setTopEdge(float f) {
        float f2 = f - getTop();
        setY(f);
        setHeight(Math.max(0.0f, getHeight() - f2));
    }

    public void setBottomEdge(float f) {
        float f2 = f - getBottom();
        setHeight(Math.max(0.0f, getHeight() + f2));
    }

    public Dimension2 getOriginRef() {
        return origin;
    }

    public Dimension2 getTopRight() {
        return new Dimension2(origin.getX() + size.getWidth(), origin.getY());
    }

    public Dimension2 getBottomLeft() {
        return new Dimension2(origin.getX(), origin.getY() + size.getHeight());
    }

    public Dimension2 getBottomRight() {
        return new Dimension2(origin.getX() + size.getWidth(), origin.getY() + size.getHeight());
    }

    /**
     * The left and top edges count as inside and the right and bottom edges do not, so a
     * zero-width or zero-height box contains no point.
     */
    public boolean contains(float f, float f2) {
        return f >= getLeft() && f < getRight() && f2 >= getTop() && f2 < getBottom();
    }

    public boolean contains(Dimension2 dimension2) {
        return contains(dimension2.getX(), dimension2.getY());
    }

    /**
     * Grows the box by f on both sides. Example: x 10 and width 40 with f = 5 give x 5 and width
     * 50. A negative f shrinks it.
     */
    public void inflateX(float f) {
        origin.setX(origin.getX() - f);
        size.setWidth(size.getWidth() + f + f);
    }

    public void inflateY(float f) {
        origin.setY(origin.getY() - f);
        size.setHeight(size.getHeight() + f + f);
    }

    public void inflate(float f) {
        inflateX(f);
        inflateY(f);
    }

    /**
     * Builds a new origin and a new size from the current values, so the copy and this box change
     * independently.
     */
    public BoxMetrics copy() {
        return new BoxMetrics(getLeft(), getTop(), getWidth(), getHeight());
    }

    public void assign(BoxMetrics boxMetrics) {
    }

    /**
     * Compares the two arguments, not this box, using exact float equality on all four values.
     */
    public boolean areEqual(BoxMetrics boxMetrics, BoxMetrics boxMetrics2) {
        return boxMetrics.getLeft() == boxMetrics2.getLeft() && boxMetrics.getTop() == boxMetrics2.getTop()
                && boxMetrics.getWidth() == boxMetrics2.getWidth() && boxMetrics.getHeight() == boxMetrics2.getHeight();
    }

    public BoxMetrics(BoxMetrics boxMetrics) {
    }

}
