/*
 * A mutable width/height pair. grow, shrink, scale, clampNonNegative and expandTo change it in
 * place, while maxWith, minWith, transposed and fitAspectRatio return new instances and leave this
 * one unchanged.
 */
package com.melvatro.html.doc.util;

public final class Dimension {
    private float width;
    private float height;

    public Dimension() {
        width = 0.0f;
        height = 0.0f;
    }

    public Dimension(float f, float f2) {
        width = f;
        height = f2;
    }

    public String toString() {
        return (new StringBuilder()).append(width).append(", ").append(height).toString();
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void setWidth(float f) {
        width = f;
    }

    public void setHeight(float f) {
        height = f;
    }

    /**
     * True when either side is zero or negative, so inverted sizes count as empty. isZero, by
     * contrast, needs both sides to be exactly 0.
     */
    public boolean hasNoArea() {
        return width <= 0.0f || height <= 0.0f;
    }

    public boolean isZero() {
        return width == 0.0F && height == 0.0F;
    }

    /**
     * Plain float division: a zero height yields infinity, or NaN if the width is also 0.
     */
    public float getAspectRatio() {
        return width / height;
    }

    public void grow(float f, float f2) {
        width += f;
        height += f2;
    }

    public void shrink(float f, float f2) {
        width -= f;
        height -= f2;
    }

    public void scale(float f) {
        width *= f;
        height *= f;
    }

    public void scaleXY(float f, float f2) {
        width *= f;
        height *= f2;
    }

    /**
     * Each side is chosen independently. Example: (10, 5) with (4, 8) gives (10, 8).
     */
    public Dimension maxWith(Dimension dimension) {
        return new Dimension(width > dimension.width ? width : dimension.width, height > dimension.height ? height : dimension.height);
    }

    public Dimension minWith(Dimension dimension) {
        return new Dimension(width < dimension.width ? width : dimension.width, height < dimension.height ? height : dimension.height);
    }

    public void clampNonNegative() {
        width = width > 0.0f ? width : 0.0f;
        height = height > 0.0f ? height : 0.0f;
    }

    /**
     * The in-place counterpart of maxWith.
     */
    public void expandTo(Dimension dimension) {
        if (width < dimension.getWidth())
            width = dimension.getWidth();
        if (height < dimension.getHeight())
            height = dimension.getHeight();
    }

    public Dimension transposed() {
        return new Dimension(height, width);
    }

    // Keeps one side of this size and derives the other from the given aspect ratio; the mode selects the shrinking or growing fit.
    public Dimension fitAspectRatio(Dimension dimension, ScaleMode scaleMode) {
        float f = getHeight() / dimension.getHeight();
        // f is the height ratio to the target ratio. Example: this is 200 x 100 with ratio 4 x 3,
        // giving width ratio 50 and height ratio 33.3. Shrink mode keeps the height and returns
        // 133.3 x 100, which fits inside. Grow mode keeps the width and returns 200 x 150, which
        // covers it.
        if (getWidth() / dimension.getWidth() > f != (scaleMode == ScaleMode.AspectRatioFitGrow))
            return new Dimension(getHeight() * dimension.getWidth() / dimension.getHeight(), getHeight());
        else
            return new Dimension(getWidth(), getWidth() * dimension.getHeight() / dimension.getWidth());
    }

    public static enum ScaleMode {
        AspectRatioFitShrink,
        AspectRatioFitGrow;
    }
}
