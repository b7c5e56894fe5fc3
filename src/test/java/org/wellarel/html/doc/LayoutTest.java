/*
 * Parses HTML with MELVATROHtmlParser, lays the document out at a given width with PDF generation
 * off, and then checks the geometry of the element tree and of each block's line views. Elements
 * are found by id with a depth-first search. A block's lines are its non-empty LineView views.
 * absY adds up the y offsets of an element and its ancestors, so blocks in different parents can
 * be compared. Most tests share the PAGE markup, whose paragraphs repeat one sentence, so their
 * line count grows as the width shrinks.
 */
package org.wellarel.html.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.wellarel.html.doc.view.LineView;
import org.wellarel.html.doc.view.View;

/**
 * Parses a page and lays it out at a width: line breaks, block heights, floats, lists and table
 * cells follow from the widths.
 */
public class LayoutTest {

	private static final String WORDS = "The quick brown fox jumps over the lazy dog and keeps running far away. ";

	/**
	 * Repeats WORDS the given number of times. Each copy ends with a space, so the copies join as
	 * separate words.
	 */
	static String longText(int times) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < times; i++) {
			sb.append(WORDS);
		}
		return sb.toString();
	}

	private static final String PAGE = "<html><body>"
			+ "<h1 id='head'>A heading</h1>"
			+ "<p id='long'>" + longText(6) + "</p>"
			+ "<p id='short'>Short text.</p>"
			+ "<ol start='5'><li>first</li><li>second</li><li>third</li></ol>"
			+ "<table><tr><td id='c1'>one</td><td id='c2'>" + longText(4) + "</td></tr></table>"
			+ "<div id='box'><div id='float' style='float: left; width: 100px; min-height: 120px'></div>"
			+ "<p id='beside'>" + longText(5) + "</p></div>"
			+ "<div id='box2'><div id='right' style='float: right; width: 80px; min-height: 60px'></div>"
			+ longText(3) + "</div>"
			+ "</body></html>";

	static Document layout(String html, int width) throws Exception {
		// Only the HTML and an empty Properties are given, with 1.0 in the one numeric slot; the
		// other arguments are null or false.
		MELVATROHtmlParser parser = new MELVATROHtmlParser(html, null, null, null, null, null, false, null, null,
				false, null, null, 1.0, false, new Properties());
		Document doc = parser.buildDocument();
		assertNotNull(doc);
		doc.setPdfGeneration(false);
		doc.layout(width);
		return doc;
	}

	static Element find(Element e, String id) {
		// Depth-first with children in order, so with duplicate ids the first in document order
		// wins; returns null if nothing matches.
		if (id.equals(e.getId())) {
			return e;
		}
		for (int i = 0; i < e.getChildCount(); i++) {
			Element found = find(e.getChild(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static BlockElement get(Document doc, String id) {
		Element e = find(doc.getRoot(), id);
		assertNotNull(id, e);
		// The cast throws ClassCastException if the id belongs to an element that is not a block.
		return (BlockElement) e;
	}

	private static List lines(BlockElement block) {
		List result = new ArrayList();
		for (Iterator it = block.views.iterator(); it.hasNext();) {
			View v = (View) it.next();
			// Empty line views are skipped, so the counts and y checks see only lines that hold
			// something.
			if (v instanceof LineView && !((LineView) v).isEmpty()) {
				result.add(v);
			}
		}
		return result;
	}

	/** The absolute y of the top of the element's content box. */
	private static int absY(Element e) {
		int y = 0;
		// Each getY is relative to the parent, so adding them up the parent chain gives a page
		// coordinate.
		for (; e != null; e = e.getParent()) {
			y += e.getY();
		}
		return y;
	}

	@Test
	public void paragraphWrapsIntoMoreLinesAtANarrowerWidth() throws Exception {
		BlockElement wide = get(layout(PAGE, 800), "long");
		BlockElement narrow = get(layout(PAGE, 300), "long");
		List wideLines = lines(wide);
		List narrowLines = lines(narrow);
		// Six copies of the sentence need more than one line even at 800.
		assertTrue(wideLines.size() > 1);
		assertTrue(narrowLines.size() > wideLines.size());
		assertTrue(narrow.getInnerHeight() > wide.getInnerHeight());
		// the lines stack without gaps and fill the block's height
		int y = 0;
		for (Iterator it = narrowLines.iterator(); it.hasNext();) {
			LineView line = (LineView) it.next();
			// Each line must start where the previous one ended: the first at 0, then at the sum
			// of the heights before it.
			assertEquals(y, line.getY());
			assertTrue(line.getViewWidth() <= narrow.getInnerWidth());
			y += line.getViewHeight();
		}
		assertEquals(y, narrow.getInnerHeight());
	}

	@Test
	public void blocksStackInDocumentOrder() throws Exception {
		Document doc = layout(PAGE, 500);
		BlockElement head = get(doc, "head");
		BlockElement p1 = get(doc, "long");
		BlockElement p2 = get(doc, "short");
		// The paragraph starts no higher than the heading's bottom.
		assertTrue(absY(p1) >= absY(head) + head.getInnerHeight());
		// the margins between two paragraphs collapse into the larger one
		assertTrue(p1.getMarginBottom() > 0);
		assertEquals(p1.getMarginBottom(), absY(p2) - (absY(p1) + p1.getInnerHeight()));
		assertEquals(1, lines(p2).size());
		// The document is taller than this paragraph's bottom because the list, the table and the
		// boxes follow it.
		assertTrue(doc.getHeight() > absY(p2) + p2.getInnerHeight());
	}

	@Test
	public void listItemsAreNumberedFromStartAndStack() throws Exception {
		Document doc = layout(PAGE, 500);
		List items = new ArrayList();
		// Depth-first collection keeps the items in document order, which the stacking check
		// needs.
		collect(doc.getRoot(), HtmlElements.LI, items);
		assertEquals(3, items.size());
		for (int i = 0; i < items.size(); i++) {
			BlockElement item = (BlockElement) items.get(i);
			assertEquals(4 + i, item.getOrdinal());
			assertEquals(1, lines(item).size());
			if (i > 0) {
				BlockElement prev = (BlockElement) items.get(i - 1);
				assertTrue(absY(item) >= absY(prev) + prev.getInnerHeight());
			}
		}
	}

	private static void collect(Element e, ElementKind kind, List into) {
		if (e.getKind() == kind) {
			into.add(e);
		}
		for (int i = 0; i < e.getChildCount(); i++) {
			collect(e.getChild(i), kind, into);
		}
	}

	@Test
	public void tableCellsShareTheRowHeightSideBySide() throws Exception {
		Document doc = layout(PAGE, 500);
		BlockElement c1 = get(doc, "c1");
		BlockElement c2 = get(doc, "c2");
		// c2 holds four sentences and c1 a single word, so c2 wraps into more lines; the row must
		// still give both cells the same height.
		assertTrue(lines(c2).size() > lines(c1).size());
		assertEquals(c2.getHeight(), c1.getHeight());
		assertEquals(absY(c1), absY(c2));
		// The second cell starts at or to the right of where the first one ends.
		assertTrue(c2.getLeft() >= c1.getLeft() + c1.getWidth());
	}

	@Test
	public void textFlowsBesideALeftFloatThenBelowIt() throws Exception {
		Document doc = layout(PAGE, 500);
		BlockElement box = get(doc, "box");
		BlockElement beside = get(doc, "beside");
		BlockElement floated = get(doc, "float");
		assertEquals(100, floated.getInnerWidth());
		// The float's top plus its full height, in the coordinates of box.
		int floatBottom = floated.getTop() + floated.getFullHeight();
		boolean below = false;
		for (Iterator it = lines(beside).iterator(); it.hasNext();) {
			LineView line = (LineView) it.next();
			// line y in the coordinates of the box that holds the float
			int y = beside.getY() + line.getY();
			if (y < floatBottom) {
				// While beside the 100-wide float, a line must start at or to the right of the
				// float's edge; once below it, a line must start at 0.
				assertTrue(line.getX() >= 100);
			} else {
				below = true;
				assertEquals(0, line.getX());
			}
		}
		// The text must reach below the float, so both branches are exercised.
		assertTrue(below);
		// box must extend at least to the float's bottom.
		assertTrue(box.getInnerHeight() >= floatBottom);
		// text in the block of a right float keeps out of the float's band
		BlockElement box2 = get(doc, "box2");
		BlockElement right = get(doc, "right");
		// A right float sits away from the left edge of box2.
		assertTrue(right.getLeft() > 0);
		List lines = lines(box2);
		assertTrue(lines.size() > 3);
		LineView first = (LineView) lines.get(0);
		assertEquals(0, first.getY());
		// The first line must fit in the band left of the float.
		assertTrue(first.getViewWidth() <= right.getLeft());
		// The last line, below the float, must be wider than that band.
		assertTrue(((LineView) lines.get(lines.size() - 1)).getLineWidth() > right.getLeft());
	}

	private static String lineText(LineView line) {
		StringBuffer sb = new StringBuffer();
		for (Iterator it = line.getRuns().iterator(); it.hasNext();) {
			LineView.Run run = (LineView.Run) it.next();
			// Runs without text add nothing.
			if (run.text != null) {
				sb.append(run.text);
			}
		}
		return sb.toString();
	}

	@Test
	public void lineBreakRules() throws Exception {
		Document doc = layout("<html><body>"
				+ "<p id='nowrap' style='white-space: nowrap'>" + longText(2) + "</p>"
				+ "<p id='hyphen'>aaaaaaaaaaaa-bbbbbbbbbbbb-cccccccccccc</p>"
				+ "<p id='center' style='text-align: center'>Short</p>"
				+ "<p id='br'>one<br>two</p>"
				+ "<pre id='pre'>a  b\nc</pre>"
				+ "</body></html>", 150);
		List nowrap = lines(get(doc, "nowrap"));
		assertEquals(1, nowrap.size());
		// nowrap keeps both sentences on one line, which runs past the width of 150.
		assertTrue(((LineView) nowrap.get(0)).getViewWidth() > 150);
		// a word wider than the line breaks after its hyphens
		List hyphen = lines(get(doc, "hyphen"));
		assertTrue(hyphen.size() > 1);
		assertTrue(lineText((LineView) hyphen.get(0)).endsWith("-"));
		// a centred line has equal room on both sides
		LineView centred = (LineView) lines(get(doc, "center")).get(0);
		LineView.Run run = (LineView.Run) centred.getRuns().get(0);
		assertTrue(run.x > 0);
		// The left gap run.x and the right gap must match within 2. For example, a 150 wide line
		// holding a 50 wide run at x = 50 gives 2 × 50 + 50 = 150.
		assertTrue(Math.abs(centred.getLineWidth() - (2 * run.x + run.width)) <= 2);
		List br = lines(get(doc, "br"));
		assertEquals(2, br.size());
		// trim drops any space left around the break.
		assertEquals("one", lineText((LineView) br.get(0)).trim());
		assertEquals("two", lineText((LineView) br.get(1)).trim());
		// preformatted text keeps its spaces and line feeds
		List pre = lines(get(doc, "pre"));
		assertEquals(2, pre.size());
		// Both spaces between a and b survive, and the line feed ends the first line.
		assertEquals("a  b", lineText((LineView) pre.get(0)));
	}
	@Test
	public void centredBlocksShowTheirLinesCentredOnce() throws Exception {
		Document doc = layout("<html><body id='body'>"
				+ "<div id='alpha' align='center'>Alpha centred division<br>short</div>"
				+ "<div id='hotel' style='text-align: center; margin-left: auto; margin-right: auto'>Hotel</div>"
				+ "<div id='delta' style='text-align: center'>Delta css centred</div>"
				+ "<div id='echo' align='right'>Echo right</div>"
				+ "</body></html>", 500);
		BlockElement body = get(doc, "body");
		// the blocks are children of BODY: x in its content box
		int centre = body.getInnerWidth() / 2;
		String[] ids = { "alpha", "hotel", "delta", "echo" };
		for (int i = 0; i < ids.length; i++) {
			BlockElement block = get(doc, ids[i]);
			for (Iterator it = lines(block).iterator(); it.hasNext();) {
				LineView line = (LineView) it.next();
				LineView.Run run = (LineView.Run) line.getRuns().get(0);
				int left = block.getX() + line.getX() + run.x;
				// right is left plus the line's view width minus the line's own offset. With BODY
				// 500 wide the centre is 250, so a line from 200 to 300 gives 200 + 300 − 500 = 0.
				int right = left + line.getViewWidth() - line.getX();
				if (ids[i].equals("echo")) {
					// Right-aligned lines must end within 2 of BODY's right content edge.
					assertTrue(Math.abs(body.getInnerWidth() - right) <= 2);
				} else {
					// left + right − 2 × centre is twice the midpoint's offset, so the tolerance
					// of 3 allows about 1.5 off centre.
					assertTrue(ids[i] + " " + left + ".." + right, Math.abs(left + right - 2 * centre) <= 3);
				}
			}
		}
	}
}
