package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

import org.wellarel.html.doc.Document;
import org.wellarel.html.doc.Element;
import org.wellarel.html.doc.FootnoteElement;
import org.wellarel.html.util.LayoutArea;
import org.wellarel.melvatro.pdf.PD4Device;

/**
 * The body of a footnote, laid out at the width of the page body where its reference stands. It
 * takes no room in the flow: the document paints the footnotes of a page at its bottom (see
 * Document.addFootnote). The files also call it Footnote.
 */
public class FootnoteView extends View {

	protected FootnoteElement element;
	private int pageIndex = -1;
	/** the page and device the body's room was reserved on */
	private int allocatedPage = -1;
	private PD4Device allocatedOn;

	public FootnoteView(View line) {
		super(line);
		if (line != null) {
			this.y = line.getY();
		}
	}

	public void layout(FootnoteElement note, LayoutArea area, int mode) {
		element = note;
		note.layout(area, mode);
		width = note.getFullWidth();
	}

	public FootnoteElement getElement() {
		return element;
	}

	/** The height the footnote takes at the bottom of its page. */
	public int getNoteHeight() {
		return element == null ? 0 : element.getFullHeight();
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public int getPlacement() {
		return 3;
	}

	public int getViewWidth() {
		return 0;
	}

	/**
	 * The footnote body is not painted in the flow: painted there on a PDF device, the view
	 * reserves the body's height at the bottom of the page its reference is on (once a page); the
	 * converter paints the bodies there (Document.getFootnotes).
	 */
	public void paint(int x, int y, Rectangle clip, Graphics g) {
		if (!(g instanceof PD4Device) || element == null) {
			return;
		}
		Document doc = element.getDocument();
		if (doc == null || !doc.isPdfGeneration() || doc.isFootnoteGeneration() || doc.isHeaderfooterGeneration()) {
			return;
		}
		PD4Device device = (PD4Device) g;
		int page = device.getCurrentPageNumber();
		// once a page of a device: a trial pass (the TOC's) paints on a device of its own
		if (page != allocatedPage || device != allocatedOn) {
			allocatedPage = page;
			allocatedOn = device;
			device.allocateFoonoteSpace(y + this.y, getNoteHeight(), false, false);
		}
	}

	/** Paints the footnote body with its top at y. */
	public void paintNote(int x, int y, Rectangle clip, Graphics g) {
		if (element != null) {
			Element e = element;
			e.paint(x, y - e.getTop(), clip, g);
		}
	}
}
