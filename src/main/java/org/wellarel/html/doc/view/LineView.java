package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.wellarel.html.doc.BlockElement;
import org.wellarel.html.doc.BreakRules;
import org.wellarel.html.doc.Element;
import org.wellarel.html.doc.EmptyBlockElement;
import org.wellarel.html.doc.ImageElement;
import org.wellarel.html.doc.InputElement;
import org.wellarel.html.doc.TextElement;

/**
 * A line box: runs of text and inline boxes placed left to right on one baseline. Text is broken
 * at white space, with the widths the font gives; a word that does not fit is broken where
 * BreakRules allow (after a hyphen, between ideographs) or starts the next line (a word wider than
 * an empty line stays on it). finish() fixes the height and baseline and
 * applies text-align.
 */
public class LineView extends View {

	/** A run of text of one element, or one inline box. */
	public static class Run {
		public Element element;
		/** null for boxes */
		public String text;
		public int x;
		public int width;
		public int ascent;
		public int descent;
		/** how far the run's baseline is raised above the line's (vertical-align super/sub) */
		public int rise;

		public String toString() {
			return text != null ? "\"" + text + "\"@" + x : element + "@" + x;
		}
	}

	protected BlockElement block;
	protected List runs = new ArrayList();
	/** the x where the next run goes, relative to the line's start */
	protected int used = 0;
	protected boolean indented;
	private boolean startOfBlock;
	private boolean endsBlock;
	private boolean lineBreak;
	private boolean lastLine;
	private boolean finished;
	/** true while the line's place was not fixed by content: an empty line follows the floats */
	private boolean floating = true;

	public LineView(BlockElement block, View previous, int x, int y, int width, boolean indented) {
		super(previous);
		this.block = block;
		this.x = x;
		this.y = y;
		this.width = width;
		this.indented = indented;
		if (previous == null && block != null) {
			// the first line of a block starts after its text-indent
			used = Math.max(0, block.getStyle("text-indent", 0, true));
		}
	}

	public boolean isEmpty() {
		return runs.isEmpty();
	}

	public BlockElement getBlock() {
		return block;
	}

	public List getRuns() {
		return runs;
	}

	public int getLineWidth() {
		return width;
	}

	/** The room left on the line. */
	public int getAvailableWidth() {
		refreshBounds();
		return Math.max(0, width - used);
	}

	/** An empty line takes its left edge and width from the floats at its y, which may have changed. */
	private void refreshBounds() {
		if (floating && runs.isEmpty() && block != null) {
			int left = block.getLeftOffset(y);
			int right = block.getRightOffset(y);
			x = left;
			width = Math.max(0, block.getInnerWidth() - left - right);
		}
	}

	private void fix() {
		refreshBounds();
		floating = false;
	}

	/**
	 * Places text of the element from offset on. Returns the offset where the next line has to
	 * go on, or -1 once all the text is placed.
	 */
	public int addText(int offset, TextElement text, boolean noWrap, String whiteSpace) {
		String s = text.getText();
		if (s == null || text.isDisplayNone()) {
			return -1;
		}
		int len = s.length();
		boolean pre = "pre".equalsIgnoreCase(whiteSpace) || "pre-wrap".equalsIgnoreCase(whiteSpace);
		// pre-line keeps the line feeds but collapses the spaces
		boolean lineFeeds = pre || "pre-line".equalsIgnoreCase(whiteSpace);
		boolean wrap = !noWrap;
		int i = offset;
		if (!pre) {
			// collapsed white space: none at the start of a line or after a space
			if (runs.isEmpty() || endsWithSpace()) {
				while (i < len && isSpace(s.charAt(i)) && !(lineFeeds && s.charAt(i) == '\n')) {
					i++;
				}
			}
		}
		if (i >= len) {
			if (text.getStyle("melvatro-anchor-name", (String) null, false) != null) {
				// an empty named anchor still marks its place (its destination)
				fix();
				Run mark = new Run();
				mark.element = text;
				mark.text = "";
				mark.x = used;
				runs.add(mark);
			}
			return -1;
		}
		fix();
		Run run = null;
		StringBuffer buf = new StringBuffer();
		int start = used;
		boolean lineFeed = false;
		while (i < len) {
			char c = s.charAt(i);
			if (lineFeeds && c == '\n') {
				i++;
				lineFeed = true;
				break;
			}
			int j = i;
			if (isSpace(c)) {
				// a run of white space: one space unless preformatted
				while (j < len && isSpace(s.charAt(j)) && !(lineFeeds && s.charAt(j) == '\n')) {
					j++;
				}
				String sp = pre ? s.substring(i, j) : " ";
				buf.append(sp);
				// the run is measured as a whole, so its width is rounded once
				used = start + text.measure(buf.toString());
				i = j;
				continue;
			}
			while (j < len && !isSpace(s.charAt(j))) {
				j++;
			}
			String word = s.substring(i, j);
			// where the run would end with the word: the run is measured as a whole
			int candidate = start + text.measure(buf.toString() + word);
			// the last word of the text continues in the next text elements
			int glued = j >= len ? text.getTrailingWordWidth() : 0;
			boolean hasContent = !runs.isEmpty() || buf.toString().trim().length() > 0;
			if (wrap && candidate + glued > width) {
				// the word does not fit: break inside it where the break rules allow (after a
				// hyphen, between ideographs), else before it
				int k = fittingPrefix(text, s, i, j, width - used);
				if (k > i) {
					String part = s.substring(i, k);
					buf.append(part);
					used = start + text.measure(buf.toString());
					i = k;
					break;
				}
				if (hasContent) {
					break;
				}
			}
			buf.append(word);
			used = candidate;
			i = j;
		}
		if (buf.length() > 0) {
			run = new Run();
			run.element = text;
			run.text = buf.toString();
			run.x = start;
			run.width = used - start;
			run.ascent = text.getRunAscent();
			run.descent = text.getRunDescent();
			String valign = text.getStyle("vertical-align", (String) null, false);
			if ("super".equalsIgnoreCase(valign)) {
				run.rise = text.getFontSize() / 2;
			} else if ("sub".equalsIgnoreCase(valign)) {
				run.rise = -(text.getFontSize() / 4);
			}
			run.ascent += run.rise;
			run.descent = Math.max(0, run.descent - run.rise);
			runs.add(run);
		}
		return i >= len && !lineFeed ? -1 : i;
	}

	/** The end of the longest start of s[i..j) that fits the room and ends at a break opportunity. */
	private static int fittingPrefix(TextElement text, String s, int i, int j, int room) {
		int best = -1;
		for (int k = i + 1; k < j; k++) {
			if (BreakRules.canBreakBetween(s.charAt(k - 1), s.charAt(k))) {
				if (text.measure(s.substring(i, k)) > room) {
					break;
				}
				best = k;
			}
		}
		return best;
	}

	private boolean endsWithSpace() {
		if (runs.isEmpty()) {
			return true;
		}
		Run last = (Run) runs.get(runs.size() - 1);
		return last.text != null && last.text.length() > 0 && isSpace(last.text.charAt(last.text.length() - 1));
	}

	private static boolean isSpace(char c) {
		return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f';
	}

	/** Places an inline box; false when it does not fit on a line that already holds something. */
	public boolean addElement(Element e, boolean noWrap) {
		if (e.isDisplayNone()) {
			return true;
		}
		int w = e.getFullWidth();
		fix();
		if (!noWrap && !runs.isEmpty() && used + w > width) {
			return false;
		}
		Run run = new Run();
		run.element = e;
		run.x = used;
		run.width = w;
		run.ascent = e.getFullHeight();
		run.descent = 0;
		runs.add(run);
		used += w;
		return true;
	}

	public boolean addImage(ImageElement image, boolean noWrap, int mode) {
		return addElement(image, noWrap);
	}

	public boolean addInlineBlock(InputElement input, boolean noWrap, int mode) {
		return addElement(input, noWrap);
	}

	public boolean addBlock(BlockElement child, boolean noWrap, int mode) {
		if (!addElement(child, noWrap)) {
			return false;
		}
		// an inline block sits on the baseline of its last line
		int b = child.getLastBaseline();
		if (b > 0) {
			Run run = (Run) runs.get(runs.size() - 1);
			run.ascent = child.getContentTop() + b;
			run.descent = child.getFullHeight() - run.ascent;
		}
		return true;
	}

	/** A marker without width (an anchor or a place holder). */
	public void addInline(EmptyBlockElement marker, boolean noWrap) {
		fix();
		Run run = new Run();
		run.element = marker;
		run.x = used;
		run.width = marker.getFullWidth();
		run.ascent = marker.getFullHeight();
		runs.add(run);
		used += run.width;
	}

	/**
	 * Fixes height and baseline from the runs and applies text-align; moves the inline boxes to
	 * their places.
	 */
	public void finish() {
		if (finished) {
			return;
		}
		finished = true;
		int ascent = 0;
		int descent = 0;
		for (int i = 0; i < runs.size(); i++) {
			Run r = (Run) runs.get(i);
			ascent = Math.max(ascent, r.ascent);
			descent = Math.max(descent, r.descent);
		}
		height = runs.isEmpty() ? 0 : ascent + descent;
		// a soft hyphen where the line breaks shows as a hyphen
		Run last = runs.isEmpty() ? null : (Run) runs.get(runs.size() - 1);
		if (last != null && last.text != null && last.text.endsWith(String.valueOf(TextElement.SOFT_HYPHEN)) && !lastLine) {
			last.text = last.text.substring(0, last.text.length() - 1) + "-";
			int w = ((TextElement) last.element).measure("-");
			last.width += w;
			used += w;
		}
		baseline = runs.isEmpty() ? -1 : ascent;
		align();
		placeBoxes();
	}

	/** Moves the inline boxes to the places of their runs. */
	private void placeBoxes() {
		for (int i = 0; i < runs.size(); i++) {
			Run r = (Run) runs.get(i);
			if (r.text == null) {
				Element e = r.element;
				e.setX(e.getX() - e.getLeft() + x + r.x);
				e.setY(e.getY() - e.getTop() + y + baseline - r.ascent);
			}
		}
	}

	/** The width of the content without trailing white space. */
	private int trimmedWidth() {
		int w = used;
		if (!runs.isEmpty()) {
			Run last = (Run) runs.get(runs.size() - 1);
			if (last.text != null) {
				String t = last.text;
				int n = t.length();
				while (n > 0 && isSpace(t.charAt(n - 1))) {
					n--;
				}
				if (n < t.length()) {
					// the run's place before text-align moved it
					w = last.x + alignShift + ((TextElement) last.element).measure(t.substring(0, n));
				}
			}
		}
		return w;
	}

	private int alignShift = 0;

	private void align() {
		for (int i = 0; i < runs.size(); i++) {
			((Run) runs.get(i)).x += alignShift;
		}
		alignShift = 0;
		if (block == null || runs.isEmpty()) {
			return;
		}
		String align = block.getStyle("text-align", block.isRightToLeft() ? "right" : "left", true);
		int extra = width - trimmedWidth();
		if (extra <= 0) {
			return;
		}
		if ("right".equalsIgnoreCase(align)) {
			alignShift = -extra;
		} else if ("center".equalsIgnoreCase(align)) {
			alignShift = -(extra / 2);
		}
		for (int i = 0; i < runs.size(); i++) {
			((Run) runs.get(i)).x -= alignShift;
		}
	}

	/** Changes the width of the line (a block shrunk to its content) and aligns again. */
	public void setBlockWidth(int blockWidth) {
		width = Math.max(0, blockWidth - x);
		if (finished) {
			align();
			placeBoxes();
		}
	}

	/** The height of the line so far: where an element met now stands below the line's top. */
	public int getLineOffset() {
		int ascent = 0;
		int descent = 0;
		for (int i = 0; i < runs.size(); i++) {
			Run r = (Run) runs.get(i);
			ascent = Math.max(ascent, r.ascent);
			descent = Math.max(descent, r.descent);
		}
		return ascent + descent;
	}

	/** The line's height; a line its block did not close yet has the height of what it holds. */
	public int getHeight() {
		return finished ? height : getLineOffset();
	}

	public int getBaseline() {
		if (finished) {
			return baseline;
		}
		int ascent = -1;
		for (int i = 0; i < runs.size(); i++) {
			ascent = Math.max(ascent, ((Run) runs.get(i)).ascent);
		}
		return ascent;
	}

	public int getViewWidth() {
		return runs.isEmpty() ? 0 : x + trimmedWidth();
	}

	public void markLastLine() {
		lastLine = true;
	}

	public boolean isLastLine() {
		return lastLine;
	}

	public boolean isStartOfBlock() {
		return startOfBlock;
	}

	public void setStartOfBlock(boolean b) {
		startOfBlock = b;
	}

	public boolean endsBlock() {
		return endsBlock;
	}

	public void setEndsBlock(boolean b) {
		endsBlock = b;
	}

	public boolean hasLineBreak() {
		return lineBreak;
	}

	public void setLineBreak(boolean b) {
		lineBreak = b;
	}

	public boolean isIndented() {
		return indented;
	}

	public void paint(int px, int py, Rectangle clip, Graphics g) {
		// lines the block moved past without closing them (a box that did not fit) are finished here
		finish();
		int top = py + y;
		// justified lines (not the last of a block or before a break) spread the room left over
		// their spaces
		double perSpace = 0;
		if (!lastLine && !endsBlock && block != null
				&& "justify".equalsIgnoreCase(block.getStyle("text-align", "left", true))) {
			int spaces = countSpaces();
			if (spaces > 0) {
				perSpace = (width - trimmedWidth()) / (double) spaces;
			}
		}
		double shift = 0;
		for (int i = 0; i < runs.size(); i++) {
			Run r = (Run) runs.get(i);
			if (r.text == null) {
				r.element.paint(px + (int) shift, py, clip, g);
				continue;
			}
			TextElement text = (TextElement) r.element;
			int rx = px + x + r.x;
			if (perSpace <= 0) {
				text.paintText(rx, top + baseline - r.rise, r.text, r.width, top, height, g);
				continue;
			}
			// word by word, each space widened
			double cursor = rx + shift;
			int from = 0;
			while (from < r.text.length()) {
				int sp = r.text.indexOf(' ', from);
				String word = sp < 0 ? r.text.substring(from) : r.text.substring(from, sp + 1);
				int w = text.measure(word);
				text.paintText((int) cursor, top + baseline - r.rise, word, w, top, height, g);
				cursor += w;
				if (sp >= 0) {
					cursor += perSpace;
					shift += perSpace;
				}
				from = sp < 0 ? r.text.length() : sp + 1;
			}
		}
	}

	/** The spaces of the line's text, trailing ones left out. */
	private int countSpaces() {
		int n = 0;
		for (int i = 0; i < runs.size(); i++) {
			Run r = (Run) runs.get(i);
			if (r.text == null) {
				continue;
			}
			String t = r.text;
			if (i == runs.size() - 1) {
				int end = t.length();
				while (end > 0 && isSpace(t.charAt(end - 1))) {
					end--;
				}
				t = t.substring(0, end);
			}
			for (int k = 0; k < t.length(); k++) {
				if (t.charAt(k) == ' ') {
					n++;
				}
			}
		}
		return n;
	}

	public String toString() {
		return "LineView[" + x + "," + y + " " + width + "x" + height + "] " + runs;
	}
}
