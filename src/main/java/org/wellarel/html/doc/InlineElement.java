package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;

import org.wellarel.font.FontFace;
import org.wellarel.html.util.LayoutArea;
import org.wellarel.melvatro.pdf.PD4Device;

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

	/** Resolves margins, borders and paddings of the element from its styles (no container). */
	public void computeSpacing(Element e, boolean withBorders) {
		LayoutArea area = new LayoutArea(0, 0, 0, 0);
		int w = e.getWidth();
		e.resolveBoxMetrics(area);
		if (!withBorders) {
			e.setBorders(0, 0, 0, 0);
		}
		e.setWidth(w);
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
