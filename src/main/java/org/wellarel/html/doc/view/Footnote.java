package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * A footnote of a page, as the converter paints it at the bottom of the page (Document.getFootnotes).
 */
public class Footnote {

	private FootnoteView view;

	public Footnote(FootnoteView view) {
		this.view = view;
	}

	public FootnoteView getView() {
		return view;
	}

	public int getPageIndex() {
		return view.getPageIndex();
	}

	public int getHeight() {
		return view.getNoteHeight();
	}

	/** Paints the footnote body with its top at y. */
	public void paint(int x, int y, Rectangle clip, Graphics g) {
		view.paintNote(x, y, clip, g);
	}
}
