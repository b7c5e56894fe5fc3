package org.wellarel.html.util;

/**
 * The area an element is laid out in: position and size in the coordinates of the parent's content
 * box, plus the width of the containing block that percentages resolve against. The files also call
 * it Box, LayoutBounds, ElementVisitor, LayoutContext and AttributeSet.
 */
public class LayoutArea implements Cloneable {

	private int x;
	private int y;
	private int width;
	private int height;
	/** -1 until set: the container width is then the area's own width. */
	private int containerWidth = -1;

	public LayoutArea(int x, int y, int width, int height) {
		setBounds(x, y, width, height);
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.containerWidth = -1;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getContainerWidth() {
		return containerWidth < 0 ? width : containerWidth;
	}

	public void setContainerWidth(int containerWidth) {
		this.containerWidth = containerWidth;
	}

	/** The width percentages resolve against. */
	public int getReferenceWidth() {
		return getContainerWidth();
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public String toString() {
		return "LayoutArea[" + x + "," + y + " " + width + "x" + height + "]";
	}
}
