package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * A piece of a block's layout: a line box, a child block, a float, a positioned box or a footnote.
 * Its place (x, y) is relative to the content box of the block that holds it; the paint calls get
 * that content box's origin. The files also call this class BaseView.
 */
public abstract class View {

	/** The view laid out before this one in the same block, or null. */
	protected View rootView;
	protected int x;
	protected int y;
	protected int width;
	protected int height;
	protected int baseline = -1;

	protected View() {
	}

	protected View(View previous) {
		this.rootView = previous;
	}

	public abstract void paint(int x, int y, Rectangle clip, Graphics g);

	/**
	 * Paints what lies under the floats of the block (a view's own backgrounds); called before the
	 * floats paint. Views without such a layer paint nothing here.
	 */
	public void paintUnderlay(int y, Rectangle clip, Graphics g) {
	}

	public View getPreviousView() {
		return rootView;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	/** The top edge given the y of the block's content box. */
	public int getTopEdge(int refOffsetY) {
		return refOffsetY + y;
	}

	public int getBottomEdge(int refOffsetY) {
		return getTopEdge(refOffsetY) + getHeight();
	}

	public int getTop(int refOffsetY) {
		return getTopEdge(refOffsetY);
	}

	public int getBottom(int refOffsetY) {
		return getBottomEdge(refOffsetY);
	}

	public int getHeight() {
		return height;
	}

	public int getViewHeight() {
		return getHeight();
	}

	/** The right edge of the view's content, in the block's content coordinates. */
	public int getViewWidth() {
		return x + width;
	}

	/** The space the view takes below it (its height, for views in the flow). */
	public int getBottomMargin() {
		return getHeight();
	}

	/** The baseline from the view's top, -1 when the view has none. */
	public int getBaseline() {
		return baseline;
	}

	/** 0 in the flow, 1 absolutely positioned, 2 relatively positioned, 3 painted whatever the clip. */
	public int getPlacement() {
		return 0;
	}

	public short getZIndex() {
		return 0;
	}

	/** The offset of a view out of the flow; -1 for views without one. */
	public int getNoneOffset() {
		return 0;
	}

	/** Moves the view right by dx. */
	public void shift(int dx) {
		x += dx;
	}
}
