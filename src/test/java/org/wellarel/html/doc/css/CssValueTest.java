/*
 * Drives CssValue the way the parser does. parseStyleSheet loads the rules, each element is opened
 * with enterTag and closed with leaveTag, and currentStyles or getPseudoStyle read what matched at
 * the current position. Sibling and child combinators depend on that sequence, so the order of the
 * enterTag and leaveTag calls is part of what the tests check. Media filtering and the errors
 * getErrors reports are covered too.
 */
package org.wellarel.html.doc.css;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;

import org.junit.Test;
import org.wellarel.css.CssError;
import org.wellarel.css.util.AttributeMap;
import org.wellarel.html.doc.ElementKind;
import org.wellarel.html.doc.HtmlElements;

/**
 * The style-sheet engine as the parser drives it: media, combinators that look at siblings,
 * pseudo-elements and the errors it reports.
 */
public class CssValueTest {

	private static AttributeMap attrs(String name, String value) {
		AttributeMap m = new AttributeMap();
		if (name != null) {
			m.put(name, value);
		}
		return m;
	}

	/**
	 * Leaves the element open for the caller to close with leaveTag and returns the styles that
	 * matched it.
	 */
	private static HashMap enter(CssValue css, ElementKind kind, AttributeMap attributes) {
		css.enterTag(kind, attributes);
		return css.currentStyles(null);
	}

	@Test
	public void printRulesApplyOnlyWhenPrintMediaIsAdded() throws Exception {
		String sheet = "div { color: red } @media print { div { color: blue } } @media screen { div { margin-top: 3px } }";
		// The two engines differ only in the last two constructor flags: this one is expected to
		// take screen rules and skip print ones, the second does the reverse.
		CssValue screen = new CssValue(null, false, -1, true, false);
		screen.parseStyleSheet(sheet, "file:/a.css", null, null);
		HashMap s = enter(screen, HtmlElements.DIV, attrs(null, null));
		assertEquals(Color.red, s.get("color"));
		assertEquals(new Integer(3), s.get("margin-top"));

		CssValue print = new CssValue(null, false, -1, false, true);
		print.parseStyleSheet(sheet, "file:/a.css", null, null);
		// This sheet is given the media list for screen, so under print its italic is expected not
		// to apply.
		print.parseStyleSheet("div { font-style: italic }", "file:/b.css", print.mediaTypes("screen"), null);
		HashMap p = enter(print, HtmlElements.DIV, attrs(null, null));
		assertEquals(Color.blue, p.get("color"));
		assertNull(p.get("margin-top"));
		assertNull(p.get("font-style"));
	}

	@Test
	public void siblingAndChildCombinatorsFollowTheTagSequence() throws Exception {
		CssValue css = new CssValue(null, false, -1, true, false);
		css.parseStyleSheet("h1 + p { color: red } h1 ~ p { font-style: italic } div > p { margin-left: 7px } "
				+ "li:first-child { font-weight: bold } a[href]::before { content: \"[\" attr(href) \"] \" }",
				"file:/a.css", null, null);
		// The div stays open for the whole sibling sequence, and the h1 is closed at once so that
		// the p which follows is its sibling.
		enter(css, HtmlElements.DIV, attrs(null, null));
		enter(css, HtmlElements.H1, attrs(null, null));
		css.leaveTag();
		// text between the elements does not break the sibling chain
		css.enterTag(HtmlElements.TEXT_CONTAINER, null);
		css.leaveTag();
		HashMap first = enter(css, HtmlElements.P, attrs(null, null));
		HashMap a = enter(css, HtmlElements.A, attrs("href", "x.html"));
		assertEquals("[x.html] ", css.getPseudoStyle("before").get("content"));
		css.leaveTag();
		css.leaveTag();
		// This p follows a p rather than the h1, so h1 + p no longer matches, while h1 ~ p and div
		// > p still do.
		HashMap second = enter(css, HtmlElements.P, attrs(null, null));
		css.leaveTag();
		css.leaveTag();
		// Opened after the div is closed, this p is neither inside the div nor after the h1.
		HashMap outside = enter(css, HtmlElements.P, attrs(null, null));

		assertEquals(Color.red, first.get("color"));
		assertEquals("italic", first.get("font-style"));
		assertEquals(new Integer(7), first.get("margin-left"));
		assertNull(a.get("margin-left"));
		assertNull(second.get("color"));
		assertEquals("italic", second.get("font-style"));
		assertEquals(new Integer(7), second.get("margin-left"));
		assertNull(outside.get("font-style"));
		assertNull(outside.get("margin-left"));

		// Closes the outside p so the ul opens at that level; only the first li opened in it
		// matches :first-child.
		css.leaveTag();
		enter(css, HtmlElements.UL, attrs(null, null));
		assertEquals("bold", enter(css, HtmlElements.LI, attrs(null, null)).get("font-weight"));
		css.leaveTag();
		assertFalse(enter(css, HtmlElements.LI, attrs(null, null)).containsKey("font-weight"));
	}

	@Test
	public void badRulesAreSkippedAndReported() throws Exception {
		CssValue css = new CssValue(null, false, -1, true, false);
		String sheet = "div { color: green }\ndiv[ { color: red }\ndiv { margin-top 4px; margin-left: 2em }\np { color: blue";
		css.parseStyleSheet(sheet, "file:/a.css", null, null);
		int errors = 0;
		boolean line2 = false;
		for (Iterator i = css.getErrors(); i.hasNext();) {
			CssError e = (CssError) i.next();
			errors++;
			line2 |= e.getLine() == 2 && e.describe(sheet).indexOf("div[") >= 0;
		}
		assertEquals(3, errors);
		assertTrue(line2);
		HashMap p = enter(css, HtmlElements.DIV, attrs(null, null));
		assertEquals(new Color(0, 128, 0), p.get("color"));
		// The bad margin-top does not cost the margin-left after it, and 2em is expected as 32.
		assertEquals(new Integer(32), p.get("margin-left"));
		assertNull(p.get("margin-top"));
	}
}
