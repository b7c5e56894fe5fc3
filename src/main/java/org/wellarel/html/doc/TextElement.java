package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;

import org.wellarel.font.FontFace;
import org.wellarel.melvatro.pdf.PD4Device;
import org.wellarel.melvatro.pdf.PD4ImageDevice;
import org.wellarel.melvatro.pdf.PdfGraphics;

/**
 * A run of text (the parser calls it TextNode). It measures its words in its font; the line boxes
 * of its block break it at white space (LineView.addText) and paint the pieces through paintText.
 */
public class TextElement extends InlineElement {

	protected String text;
	/** the text with its $[name] place holders, kept once a substitution replaced them */
	private String template;
	/** the width of the word the following text elements glue to the end of this text */
	private int trailingWordWidth;

	public TextElement(Element parent, HashMap attrs, ElementKind kind, String text, Document doc, CssStyleMap style) {
		super(parent, attrs, kind, doc, style);
		this.text = text == null ? "" : text;
	}

	public String toString() {
		return "TextElement \"" + text + "\"";
	}

	public String getText() {
		return text;
	}

	public String getTextValue() {
		return text;
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
	}

	public void appendText(String more) {
		if (more != null) {
			text = text + more;
		}
	}

	/** Removes trailing white space. */
	public void trimEnd() {
		int n = text.length();
		while (n > 0 && Character.isWhitespace(text.charAt(n - 1))) {
			n--;
		}
		text = text.substring(0, n);
	}

	/** A text of white space only separates the words around it. */
	public boolean isSeparator() {
		return isWhitespaceOnly();
	}

	public boolean isWhitespaceOnly() {
		return text.trim().length() == 0;
	}

	/** Whether a line may break right after this text (it ends with white space or a soft hyphen). */
	public boolean endsWithBreakOpportunity() {
		if (text.length() == 0) {
			return true;
		}
		char c = text.charAt(text.length() - 1);
		return Character.isWhitespace(c) || c == SOFT_HYPHEN;
	}

	/** A soft hyphen (&amp;shy;): a break opportunity shown as '-' only at the end of a line. */
	public static final char SOFT_HYPHEN = '\u00ad';

	/**
	 * The width of the first word, when a break opportunity follows it inside this text; else the
	 * negative width of the whole text, one unbroken word.
	 */
	public int getLeadingWordWidth() {
		int i = 0;
		int n = text.length();
		if (n > 0 && Character.isWhitespace(text.charAt(0))) {
			return 0;
		}
		while (i < n && !Character.isWhitespace(text.charAt(i))) {
			i++;
		}
		int w = measure(text.substring(0, i));
		return i < n ? w : -w;
	}

	public int getTrailingWordWidth() {
		return trailingWordWidth;
	}

	public void setTrailingWordWidth(int w) {
		trailingWordWidth = w;
	}

	/**
	 * Splits the text into runs of one script each (Latin, Arabic, Han, ...; spaces, digits and
	 * punctuation join the run they stand in), so each run gets a font that has its glyphs. Null
	 * when the text is of one script.
	 */
	public ArrayList split() {
		ArrayList parts = new ArrayList();
		Character.UnicodeScript current = null;
		int from = 0;
		for (int i = 0; i < text.length(); ) {
			int cp = text.codePointAt(i);
			Character.UnicodeScript script = Character.UnicodeScript.of(cp);
			if (script != Character.UnicodeScript.COMMON && script != Character.UnicodeScript.INHERITED
					&& script != Character.UnicodeScript.UNKNOWN) {
				if (current != null && script != current) {
					parts.add(text.substring(from, i));
					from = i;
				}
				current = script;
			}
			i += Character.charCount(cp);
		}
		if (parts.isEmpty()) {
			return null;
		}
		parts.add(text.substring(from));
		ArrayList list = new ArrayList();
		for (int i = 0; i < parts.size(); i++) {
			TextElement t = new TextElement(null, attributes, kind, (String) parts.get(i), document, cssStyle);
			t.setParent(parent);
			list.add(t);
		}
		return list;
	}

	/** Replaces each $[name] of the text with the value of name in the map (unknown names stay). */
	public void applyVariables(java.util.Map variables, int hash) {
		if (template == null) {
			if (text.indexOf("$[") < 0) {
				return;
			}
			template = text;
		}
		StringBuffer sb = new StringBuffer();
		int from = 0;
		while (true) {
			int start = template.indexOf("$[", from);
			int end = start < 0 ? -1 : template.indexOf(']', start);
			if (end < 0) {
				sb.append(template.substring(from));
				break;
			}
			Object value = variables.get(template.substring(start + 2, end));
			sb.append(template.substring(from, start));
			sb.append(value == null ? template.substring(start, end + 1) : value.toString());
			from = end + 1;
		}
		text = sb.toString();
	}

	public void setFontMetrics(FontFace fm) {
		fontMetrics = fm;
		fontFace = fm;
	}

	public FontFace getFontFace() {
		if (fontFace == null) {
			loadFont(text);
			fontMetrics = fontFace;
		}
		return fontFace;
	}

	/** The width of a piece of this text in its font (letter-spacing included). */
	public int measure(String s) {
		if (s.indexOf(SOFT_HYPHEN) >= 0) {
			s = s.replace(String.valueOf(SOFT_HYPHEN), "");
		}
		if (s.length() == 0) {
			return 0;
		}
		FontFace ff = getFontFace();
		double w = ff == null ? s.length() * getFontSize() * 0.5 : ff.measure(s);
		int spacing = getStyle("letter-spacing", 0, true);
		return (int) Math.ceil(w + spacing * s.length());
	}

	/** The part of a line above the baseline this text needs: half the leading plus the ascent. */
	public int getRunAscent() {
		FontFace ff = getFontFace();
		if (ff == null) {
			return getFontSize();
		}
		int lh = getLineHeight();
		int h = ff.getAscent() + ff.getDescent();
		return ff.getAscent() + (lh - h) / 2;
	}

	public int getRunDescent() {
		return getLineHeight() - getRunAscent();
	}

	/** The baseline of a line in the font: its ascent plus half the leading. */
	public static int defaultBaseline(FontFace ff, float fontSize, int lineHeight) {
		if (ff == null) {
			return (int) fontSize;
		}
		int h = ff.getAscent() + ff.getDescent();
		return ff.getAscent() + (lineHeight - h) / 2;
	}

	/** How many times " ." fits in the width. */
	public static int countFitting(FontFace ff, float lineWidth, int fontSize) {
		int w = ff == null ? Math.max(1, fontSize / 2) : ff.stringWidth(" .");
		if (w <= 0) {
			return 0;
		}
		return Math.max(0, (int) (lineWidth / w));
	}

	/**
	 * Paints a piece of this text with its baseline at baseY; top and height are the line box's,
	 * for the background.
	 */
	public void paintText(int x, int baseY, String s, int width, int top, int height, Graphics g) {
		if (g == null || isHidden()) {
			return;
		}
		Color bg = getStyle("background-color", (Color) null, false);
		if (bg != null) {
			g.setColor(bg);
			g.fillRect(x, top, width, height);
		}
		Color color = getStyle("color", Color.black, true);
		g.setColor(color == null ? Color.black : color);
		FontFace ff = getFontFace();
		if (ff != null) {
			if (g instanceof PD4Device) {
				((PD4Device) g).setFont(ff);
			} else if (g instanceof PD4ImageDevice) {
				// the picture device fits each run to the width the face measured
				((PD4ImageDevice) g).setFont(ff);
			} else {
				g.setFont(ff.getFont());
			}
		}
		String out = s.indexOf(SOFT_HYPHEN) >= 0 ? s.replace(String.valueOf(SOFT_HYPHEN), "") : s;
		if ("uppercase".equalsIgnoreCase(getStyle("text-transform", (String) null, true))) {
			out = out.toUpperCase();
		}
		g.drawString(out, x, baseY);
		// the text of a named anchor (its map carries the anchor's name) is the anchor's destination,
		// and its bookmark when bookmarks are made from anchors; called on each pass, the stream keeps
		// the entry of the page the text lands on
		String anchor = getStyle("melvatro-anchor-name", (String) null, false);
		if (anchor != null && g instanceof PD4Device && document != null && document.isPdfGeneration()) {
			// one below the line's top, as forced breaks stand one below a block's top: an anchor
			// just after a break lands on the new page
			((PD4Device) g).addDestination(top + 1, anchor);
			if (document.isGenerateBookmarksFromAnchors()) {
				((PD4Device) g).addBookmark(top, 1, s.trim().length() > 0 ? s.trim() : anchor, anchor.hashCode());
			}
		}
		// text in a link (its map carries the href) gets a link annotation over its piece
		if (g instanceof PD4Device && document != null && !document.isDisableHyperlinks()) {
			String href = getStyle("href", (String) null, false);
			if (href != null) {
				String title = getStyle("title", (String) null, false);
				((PD4Device) g).addHyperlink(new Rectangle(x, top, width, height), href, document.getBase(),
						title != null ? title : href);
			}
		}
		String deco = getStyle("text-decoration", (String) null, true);
		if (deco == null && getStyle("text-decoration-u", (String) null, true) != null) {
			deco = "underline";
		}
		if (deco != null) {
			int size = getFontSize();
			int thickness = Math.max(1, size / 14);
			if (deco.indexOf("underline") >= 0) {
				g.fillRect(x, baseY + Math.max(1, size / 10), width, thickness);
			}
			if (deco.indexOf("line-through") >= 0) {
				g.fillRect(x, baseY - size / 3, width, thickness);
			}
			if (deco.indexOf("overline") >= 0) {
				g.fillRect(x, baseY - (ff == null ? size : ff.getAscent()), width, thickness);
			}
		}
	}

	/**
	 * A text is painted by the line boxes of its block. Painted on its own (the structure devices
	 * walk the tree), it hands its whole text on at (x, y).
	 */
	public void paint(int x, int y, Rectangle clip, Graphics g) {
		if (g == null || isHidden() || text.length() == 0) {
			return;
		}
		if (g instanceof PdfGraphics) {
			PdfGraphics pg = (PdfGraphics) g;
			pg.setFontFromDescriptor(getFontFace());
			pg.ensureColor(getStyle("color", Color.black, true));
			// links, named anchors and decorations become the structure device's own groups
			String href = document == null || document.isDisableHyperlinks() ? null : getStyle("href", (String) null, false);
			String anchor = getStyle("melvatro-anchor-name", (String) null, false);
			String deco = getStyle("text-decoration", (String) null, true);
			boolean underline = deco != null && deco.indexOf("underline") >= 0
					|| getStyle("text-decoration-u", (String) null, true) != null;
			boolean strike = deco != null && deco.indexOf("line-through") >= 0;
			if (anchor != null) {
				pg.beginBookmark(anchor);
			}
			if (href != null) {
				pg.beginLink(href, underline);
			} else if (underline) {
				pg.beginTextStyle(1);
			}
			if (strike) {
				pg.beginTextStyle(2);
			}
			g.drawString(text.indexOf(SOFT_HYPHEN) >= 0 ? text.replace(String.valueOf(SOFT_HYPHEN), "") : text, x, y);
			if (strike) {
				pg.endTextStyle(2);
			}
			if (href != null) {
				pg.endLink(underline);
			} else if (underline) {
				pg.endTextStyle(1);
			}
			if (anchor != null) {
				pg.endBookmark(anchor);
			}
			return;
		}
		paintText(x + getX(), y + getY() + getRunAscent(), text, measure(text), y + getY(), getLineHeight(), g);
	}
}
