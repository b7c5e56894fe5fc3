/*
 * Wraps either a BranchElement or another Element as a view with a z-index, which is read from the
 * element's z-index property when the element is attached and laid out. Painting delegates to
 * whichever elements are set, and each size and edge query uses htmlElement first, then
 * contentElement, and 0 when neither is attached.
 */
package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

import org.wellarel.html.doc.BlockElement;
import org.wellarel.html.doc.BranchElement;
import org.wellarel.html.doc.Element;
import org.wellarel.html.util.LayoutArea;

/**
 * View wrapping an element or content box together with its z-index.
 */
public class LayeredView extends View {
	public BranchElement htmlElement = null;
	public Element contentElement = null;
	public short zIndex = 0;

	public short getZIndex() {
		return zIndex;
	}

	public LayeredView(BlockElement block, View rootView) {
		this.rootView = rootView;
	}

	/**
	 * The z-index is read before layout, and the property value is narrowed to short.
	 */
	public void attachHtml(BranchElement be, LayoutArea area, int mode) {
		htmlElement = be;
		zIndex = (short) be.getIntProperty("z-index", 0, false);
		be.layout(area, mode);
	}

	public void attachContent(Element be, LayoutArea area, int mode) {
		contentElement = be;
		zIndex = (short) be.getIntProperty("z-index", 0, false);
		be.layout(area, mode);
	}

	@Override
	public void paint(int posX, int posY, Rectangle clip, Graphics g) {
		if (htmlElement != null) {
			htmlElement.paint(posX, posY, clip, g);
		}
		if (contentElement != null) {
			contentElement.paint(posX, posY, clip, g);
		}
	}

	/**
	 * Needs an attached htmlElement; the element's own vertical offset is added to the given
	 * offset.
	 */
	public void paintChild(int offset, Rectangle clip, Graphics g) {
		htmlElement.paintAt(offset + htmlElement.getOffsetY(), clip, g, 0);
	}

	@Override
	public int getBottomMargin() {
		if (htmlElement != null)
			return htmlElement.getFullHeight();
		else return contentElement != null ? contentElement.getFullHeight() : 0;
	}

	@Override
	public int getHeight() {
		if (htmlElement != null)
			return htmlElement.getHeight();
		else return contentElement != null ? contentElement.getHeight() : 0;
	}

	/**
	 * Edges are relative to refOffsetY: the top edge is the element's top, and the bottom edge
	 * adds its full height.
	 */
	@Override
	public int getBottomEdge(int refOffsetY) {
		if (htmlElement != null)
			return refOffsetY + htmlElement.getTop() + htmlElement.getFullHeight();
		else return contentElement != null ? refOffsetY + contentElement.getTop() + contentElement.getFullHeight() : 0;
	}

	@Override
	public int getTopEdge(int refOffsetY) {
		if (htmlElement != null)
			return refOffsetY + htmlElement.getTop();
		else return contentElement != null ? refOffsetY + contentElement.getTop() : 0;
	}

	@Override
	public int getNoneOffset() {
		return -1;
	}

	public short getLayer() {
		if (htmlElement != null)
			return htmlElement.getLayer();
		else return contentElement != null ? contentElement.getLayer() : 0;
	}
}
