package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

import org.wellarel.html.doc.BlockElement;
import org.wellarel.html.doc.BranchElement;
import org.wellarel.html.doc.Element;
import org.wellarel.html.doc.ImageElement;
import org.wellarel.html.util.LayoutArea;

/**
 * An absolutely positioned box. It takes no room in the flow; its static place is the line it was
 * met on, and the element resolves its left/top styles when it paints.
 */
public class PositionedView extends View {

	protected BlockElement block;
	protected Element element;

	public PositionedView(BlockElement block, View line) {
		super(line);
		this.block = block;
		if (line != null) {
			this.y = line.getY();
		}
	}

	public void layoutBlock(BranchElement child, LayoutArea area, int mode) {
		layoutReplaced(child, area, mode);
	}

	public void layoutImage(ImageElement child, LayoutArea area, int mode) {
		layoutReplaced(child, area, mode);
	}

	public void layoutReplaced(Element child, LayoutArea area, int mode) {
		element = child;
		area.setY(y);
		child.layout(area, mode);
		width = child.getFullWidth();
		height = child.getFullHeight();
	}

	public Element getElement() {
		return element;
	}

	public int getPlacement() {
		return 1;
	}

	public short getZIndex() {
		return element == null ? 0 : element.getZIndex();
	}

	public int getNoneOffset() {
		return -1;
	}

	public void paint(int x, int y, Rectangle clip, Graphics g) {
		if (element != null) {
			element.paint(x, y, clip, g);
		}
	}
}
