package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

import org.wellarel.html.doc.BlockElement;
import org.wellarel.html.doc.BranchElement;
import org.wellarel.html.doc.Element;
import org.wellarel.html.util.LayoutArea;

/**
 * A child block (or table, or rule) in the flow of a block: the view is the child's margin box.
 */
public class BlockView extends View {

	protected BlockElement block;
	protected Element element;

	public BlockView(BlockElement block, View previous) {
		super(previous);
		this.block = block;
	}

	/** Lays the child out in the area and takes its box. */
	public void layout(BranchElement child, LayoutArea area, int mode) {
		child.layout(area, mode);
		place(child);
	}

	/** Takes the box of a child already laid out. */
	public void place(Element child) {
		element = child;
		x = child.getLeft();
		y = child.getTop();
		width = child.getFullWidth();
		height = child.getFullHeight();
		if (child.isDisplayNone()) {
			// display: none takes no room
			width = 0;
			height = 0;
		}
		baseline = -1;
		if (child instanceof BlockElement) {
			int b = ((BlockElement) child).getFirstBaseline();
			if (b > 0) {
				baseline = child.getContentTop() + b;
			}
		}
	}

	public Element getElement() {
		return element;
	}

	public void shift(int dx) {
		super.shift(dx);
		if (element != null) {
			element.setX(element.getX() + dx);
		}
	}

	public int getPlacement() {
		return element != null && element.getPositioning() == 2 ? 2 : 0;
	}

	public short getZIndex() {
		return element == null ? 0 : element.getZIndex();
	}

	public void paint(int x, int y, Rectangle clip, Graphics g) {
		if (element != null) {
			element.paint(x, y, clip, g);
		}
	}

	public String toString() {
		return "BlockView[" + x + "," + y + " " + width + "x" + height + "] " + element;
	}
}
