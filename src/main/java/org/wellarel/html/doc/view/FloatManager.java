package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.wellarel.html.doc.BlockElement;

/**
 * The floats of one block. A float covers the band from its top to its bottom (margin box); lines
 * in that band are shortened by the floats' widths on each side.
 */
public class FloatManager {

	protected BlockElement block;
	protected int width;
	protected List floats = new ArrayList();
	/** The width the floats need when they are wider than the block. */
	public int requiredWidth = 0;
	/** The bottom of the last line registered: floats met later do not start above it. */
	private int flowY = 0;

	public FloatManager(BlockElement block, int width) {
		this.block = block;
		this.width = width;
	}

	public boolean isEmpty() {
		return floats.isEmpty();
	}

	/** Places a laid-out float at the first y from its line down where it fits beside the others. */
	public void add(FloatView view) {
		int w = view.getElement().getFullWidth();
		int h = view.getElement().getFullHeight();
		int y = Math.max(view.getY(), flowY);
		while (true) {
			int l = getLeftWidth(y, y + Math.max(1, h));
			int r = getRightWidth(y, y + Math.max(1, h));
			if (l + r + w <= width || (l == 0 && r == 0)) {
				break;
			}
			int next = nextBottom(y);
			if (next <= y) {
				break;
			}
			y = next;
		}
		int x;
		if (view.isLeft()) {
			x = getLeftWidth(y, y + Math.max(1, h));
		} else {
			x = width - getRightWidth(y, y + Math.max(1, h)) - w;
			if (x < 0) {
				x = 0;
			}
		}
		view.moveTo(x, y);
		floats.add(view);
		requiredWidth = Math.max(requiredWidth, x + w);
	}

	/** Records a line of the flow: floats met later do not start above it. */
	public void register(LineView line) {
		if (line != null) {
			flowY = Math.max(flowY, line.getY());
		}
	}

	public boolean intersects(LineView line) {
		int y1 = line.getY();
		int y2 = y1 + Math.max(1, line.getHeight());
		for (int i = 0; i < floats.size(); i++) {
			FloatView f = (FloatView) floats.get(i);
			if (f.getY() < y2 && f.getY() + f.getHeight() > y1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first y from y1 down where the floats leave some room for a line of the height y2 - y1:
	 * y1 itself when they do there.
	 */
	public int findSpace(int y1, int y2) {
		int h = Math.max(1, y2 - y1);
		int y = y1;
		while (width - getLeftWidth(y, y + h) - getRightWidth(y, y + h) <= 0) {
			int next = nextBottom(y);
			if (next <= y) {
				break;
			}
			y = next;
		}
		return y;
	}

	/** The first y from y1 down where a box of the given width fits beside the floats. */
	public int findSpace(int y1, int y2, int boxWidth) {
		int h = Math.max(1, y2 - y1);
		int y = y1;
		while (true) {
			if (width - getLeftWidth(y, y + h) - getRightWidth(y, y + h) >= boxWidth) {
				return y;
			}
			int next = nextBottom(y);
			if (next <= y) {
				return y;
			}
			y = next;
		}
	}

	private int nextBottom(int y) {
		int next = Integer.MAX_VALUE;
		for (int i = 0; i < floats.size(); i++) {
			FloatView f = (FloatView) floats.get(i);
			int bottom = f.getY() + f.getHeight();
			if (bottom > y) {
				next = Math.min(next, bottom);
			}
		}
		return next == Integer.MAX_VALUE ? y : next;
	}

	private int getLeftWidth(int y1, int y2) {
		int w = 0;
		for (int i = 0; i < floats.size(); i++) {
			FloatView f = (FloatView) floats.get(i);
			if (f.isLeft() && f.getY() < y2 && f.getY() + f.getHeight() > y1) {
				w = Math.max(w, f.getX() + f.width);
			}
		}
		return w;
	}

	private int getRightWidth(int y1, int y2) {
		int w = 0;
		for (int i = 0; i < floats.size(); i++) {
			FloatView f = (FloatView) floats.get(i);
			if (!f.isLeft() && f.getY() < y2 && f.getY() + f.getHeight() > y1) {
				w = Math.max(w, width - f.getX());
			}
		}
		return w;
	}

	/** The width the left floats take at y. */
	public int getLeftWidth(int y) {
		return getLeftWidth(y, y + 1);
	}

	public int getRightWidth(int y) {
		return getRightWidth(y, y + 1);
	}

	/** The bottom of the left float that covers y, or y. */
	public int getLeftFloatEnd(int y) {
		return floatEnd(y, true);
	}

	public int getRightFloatEnd(int y) {
		return floatEnd(y, false);
	}

	private int floatEnd(int y, boolean left) {
		int end = y;
		for (int i = 0; i < floats.size(); i++) {
			FloatView f = (FloatView) floats.get(i);
			if (f.isLeft() == left && f.getY() <= y && f.getY() + f.getHeight() > y) {
				end = Math.max(end, f.getY() + f.getHeight());
			}
		}
		return end;
	}

	/** The lowest bottom of the left floats, at least y. */
	public int getLeftFloatBottom(int y) {
		return clear(y, true, false);
	}

	public int getRightFloatBottom(int y) {
		return clear(y, false, true);
	}

	public int clearLeft(int y) {
		return clear(y, true, false);
	}

	public int clearRight(int y) {
		return clear(y, false, true);
	}

	public int clearBoth(int y) {
		return clear(y, true, true);
	}

	private int clear(int y, boolean left, boolean right) {
		for (int i = 0; i < floats.size(); i++) {
			FloatView f = (FloatView) floats.get(i);
			if (f.isLeft() ? left : right) {
				y = Math.max(y, f.getY() + f.getHeight());
			}
		}
		return y;
	}

	/** The width the floats need side by side. */
	public int getMaxWidth() {
		int l = 0;
		int r = 0;
		for (int i = 0; i < floats.size(); i++) {
			FloatView f = (FloatView) floats.get(i);
			if (f.isLeft()) {
				l = Math.max(l, f.getX() + f.width);
			} else {
				r = Math.max(r, width - f.getX());
			}
		}
		return l + r;
	}

	public List getFloats() {
		return floats;
	}

	public void paint(int x, int y, Rectangle clip, Graphics g) {
		for (int i = 0; i < floats.size(); i++) {
			((FloatView) floats.get(i)).paint(x, y, clip, g);
		}
	}
}
