package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

import org.wellarel.html.doc.BranchElement;
import org.wellarel.html.doc.Element;
import org.wellarel.html.doc.ImageElement;
import org.wellarel.html.util.LayoutArea;

/**
 * A left or right float. The view is the float's margin box; FloatManager.add places it.
 */
public class FloatView extends View {

	protected Element element;
	protected boolean left;
	/** The line the float was met on: the float starts at its top, or below it when it holds content. */
	protected View line;

	public FloatView(View line, boolean left) {
		super(line);
		this.line = line;
		this.left = left;
		if (line != null) {
			y = line.getY();
			if (line instanceof LineView && !((LineView) line).isEmpty()) {
				y += line.getHeight();
			}
		}
	}

	public void layoutBlock(BranchElement child, LayoutArea area, int mode) {
		element = child;
		child.layout(area, mode);
	}

	public void placeImage(ImageElement image) {
		element = image;
		int room = line instanceof LineView ? ((LineView) line).getBlock().getInnerWidth() : Integer.MAX_VALUE / 4;
		image.layout(new LayoutArea(0, y, room, 0), 0);
	}

	public Element getElement() {
		return element;
	}

	public boolean isLeft() {
		return left;
	}

	/** Moves the float and its element to (x, y) of the block's content box. */
	public void moveTo(int nx, int ny) {
		width = element.getFullWidth();
		height = element.getFullHeight();
		element.setX(element.getX() - element.getLeft() + nx);
		element.setY(element.getY() - element.getTop() + ny);
		x = nx;
		y = ny;
	}

	public int getPlacement() {
		return 3;
	}

	public void paint(int x, int y, Rectangle clip, Graphics g) {
		if (element != null) {
			element.paint(x, y, clip, g);
		}
	}

	public String toString() {
		return "FloatView[" + (left ? "left " : "right ") + x + "," + y + " " + width + "x" + height + "]";
	}
}
