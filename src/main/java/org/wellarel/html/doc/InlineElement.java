package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;

import org.wellarel.font.FontFace;
import org.wellarel.html.util.LayoutArea;
import org.wellarel.melvatro.pdf.PD4Device;
import org.wellarel.melvatro.pdf.PD4ImageDevice;

/**
 * Base of the leaf elements (no children): line and page breaks, dots, images and text. A leaf has
 * an optional content string painted in its font; its size is set by its layout (setWidth and
 * setHeight give the content size). The files also call it HtmlElement, CellElement and
 * TextBoxElement.
 */
public class InlineElement extends Element {

	/** The font of the leaf's content (loaded with the element's font). */
	protected FontFace fontMetrics;
	protected String content;

	public InlineElement(Element parent, HashMap attrs, ElementKind kind, Document doc, CssStyleMap style) {
		super(parent, attrs, kind, doc, style);
	}

	/** Sets the content text and loads the font for it. */
	public void setContent(String content) {
		this.content = content;
		loadFont(content);
		fontMetrics = fontFace;
	}

	public String getContent() {
		return content;
	}

	/** The text paintContent draws. */
	protected String getContentText() {
		return content;
	}

	public int getContentWidth() {
		return storedWidth() - getPaddingLeft() - getPaddingRight() - getBorderLeft() - getBorderRight();
	}

	public int getContentHeight() {
		return storedHeight() - getPaddingTop() - getPaddingBottom() - getBorderTop() - getBorderBottom();
	}

	/** The width a leaf's line content may take: its own width. */
	public float getLineWidth() {
		return getContentWidth();
	}

	/**
	 * Sets the margins, paddings and (with withBorders) borders of the element from its styles;
	 * its place and size stay.
	 */
	public void computeSpacing(Element e, boolean withBorders) {
		int w = e.getWidth();
		int h = e.getHeight();
		e.setPaddingAndMargin((int) e.getLength("padding-top", 0, 0), (int) e.getLength("margin-top", 0, 0),
				(int) e.getLength("padding-left", 0, 0), (int) e.getLength("margin-left", 0, 0));
		e.setPaddingAndOffset((int) e.getLength("padding-bottom", 0, 0), (int) e.getLength("margin-bottom", 0, 0),
				(int) e.getLength("padding-right", 0, 0), (int) e.getLength("margin-right", 0, 0));
		if (withBorders) {
			e.setBorders(e.borderWidth("top"), e.borderWidth("right"), e.borderWidth("bottom"), e.borderWidth("left"));
		}
		e.setWidth(w);
		e.setHeight(h);
	}

	/** Leaves take the size they were given, plus their margins, borders and paddings. */
	public void measure(LayoutArea area, int mode) {
		int w = getWidth();
		int h = getHeight();
		int ml = (int) getLength("margin-left", area.getContainerWidth(), 0);
		int mt = (int) getLength("margin-top", area.getContainerWidth(), 0);
		setMarginLeft(ml);
		setMarginTop(mt);
		setMarginRight((int) getLength("margin-right", area.getContainerWidth(), 0));
		setMarginBottom((int) getLength("margin-bottom", area.getContainerWidth(), 0));
		setContentTop(mt + getBorderTop() + getPaddingTop());
		setX(area.getX() + ml + getBorderLeft() + getPaddingLeft());
		setY(area.getY() + getContentTop());
		setWidth(w);
		setHeight(h);
	}

	/** Draws the content text in the leaf's font and colour with its top left corner at (x, y). */
	public void paintContent(int x, int y, Graphics g, int width) {
		String text = getContentText();
		if (g == null || text == null || text.length() == 0) {
			return;
		}
		if (fontMetrics == null) {
			fontMetrics = getFontFace();
		}
		Color bg = getStyle("background-color", (Color) null, false);
		if (bg != null) {
			g.setColor(bg);
			g.fillRect(x, y, width, getContentHeight());
		}
		g.setColor(getStyle("color", Color.black, true));
		if (fontMetrics != null) {
			if (g instanceof PD4Device) {
				((PD4Device) g).setFont(fontMetrics);
			} else if (g instanceof PD4ImageDevice) {
				((PD4ImageDevice) g).setFont(fontMetrics);
			} else {
				g.setFont(fontMetrics.getFont());
			}
			g.drawString(text, x, y + fontMetrics.getAscent());
		} else {
			g.drawString(text, x, y + getFontSize());
		}
	}

	public void paint(int x, int y, Rectangle clip, Graphics g) {
		if (isHidden()) {
			return;
		}
		paintContent(x + getX(), y + getY(), g, getContentWidth());
	}
}
