/*
 * Feeds HTML strings and a file through MELVATROHtmlParser.buildDocument and walks the resulting
 * Element tree to check element kinds, decoded text, the end tags the parser supplies and the
 * styles the cascade gives each element. The parser and parse helpers build a document from a
 * string. The elements and text helpers split an element's direct children into element nodes and
 * text nodes, and byId searches the whole tree. The charset test instead sets an encoding before
 * building and reads back the one the parser ended with.
 */
package org.wellarel.html.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * HTML through the parser into the element tree: kinds, text, implied end tags, and the styles
 * the cascade gives each element.
 */
public class MELVATROHtmlParserTest {

	/**
	 * Only the markup and an empty Properties are given; every other argument is null, false or
	 * -1, the same for each string test.
	 */
	private static MELVATROHtmlParser parser(String html) {
		return new MELVATROHtmlParser(html, null, null, null, null, null, false, null, null, false, null, null, -1, false,
				new Properties());
	}

	private static Document parse(String html) throws Exception {
		// A null document fails the test at once, so callers can walk the tree without null
		// checks.
		Document doc = parser(html).buildDocument();
		assertNotNull(doc);
		return doc;
	}

	/** the children of e that are no text nodes */
	private static List elements(Element e) {
		List list = new ArrayList();
		for (int i = 0; i < e.getChildCount(); i++) {
			if (!(e.getChild(i) instanceof TextElement)) {
				list.add(e.getChild(i));
			}
		}
		return list;
	}

	/** the text of the text nodes directly under e */
	private static String text(Element e) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < e.getChildCount(); i++) {
			if (e.getChild(i) instanceof TextElement) {
				sb.append(((TextElement) e.getChild(i)).getText());
			}
		}
		return sb.toString();
	}

	/**
	 * Searches depth-first, parents before children, and returns the first match; the searched id
	 * must be non-null because equals is called on it, while elements without an id simply never
	 * match.
	 */
	private static Element byId(Element e, String id) {
		if (id.equals(e.getId())) {
			return e;
		}
		for (int i = 0; i < e.getChildCount(); i++) {
			Element found = byId(e.getChild(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void buildsTreeWithKindsTextAndImpliedEndTags() throws Exception {
		Document doc = parse("<html><head><title>Fish &amp; Chips</title></head><body>"
				+ "<p>caf&eacute; &lt;b&gt; &#65;&#x42;&#xFFFFFFFF;<p>second<ul><li>one<li>two</ul><b>bold</b></body></html>");
		assertEquals("Fish & Chips", doc.getTitle());
		Element html = doc.getRoot();
		assertEquals(HtmlElements.HTML, html.getKind());
		List top = elements(html);
		// Only body is expected among the root's element children, so the head and its title leave
		// no element there.
		assertEquals(1, top.size());
		Element body = (Element) top.get(0);
		assertEquals(HtmlElements.BODY, body.getKind());
		// the unclosed first p ends where the second begins, and ul closes the second
		List blocks = elements(body);
		assertEquals(3, blocks.size());
		Element p1 = (Element) blocks.get(0);
		assertEquals(HtmlElements.P, p1.getKind());
		// Named, decimal and hex references all decode: &#65; gives A and &#x42; gives B, while
		// &#xFFFFFFFF;, beyond the Unicode range, is expected as U+FFFD.
		assertEquals("caf\u00e9 <b> AB\uFFFD", text(p1));
		// With no element under the first p, the escaped &lt;b&gt; was kept as text and not read
		// as a tag.
		assertEquals(0, elements(p1).size());
		assertEquals("second", text((Element) blocks.get(1)));
		Element ul = (Element) blocks.get(2);
		assertEquals(HtmlElements.UL, ul.getKind());
		List items = elements(ul);
		assertEquals(2, items.size());
		assertEquals(HtmlElements.LI, ((Element) items.get(0)).getKind());
		assertEquals("one", text((Element) items.get(0)));
		assertEquals("two", text((Element) items.get(1)));
		// b only styles its text: the text joins the body, bold
		assertEquals("bold", text(body));
		// The cast throws unless the last child is a TextElement, which carries the bold from b as
		// its own style.
		TextElement bold = (TextElement) body.getChild(body.getChildCount() - 1);
		assertEquals(HtmlElements.TEXT, bold.getKind());
		assertEquals("bold", bold.getStyle("font-weight", (String) null, false));
	}

	@Test
	public void endTagRightAfterATagNameKeepsTheRestOfThePage() throws Exception {
		// The broken "<b</b>" yields no text, leaving "ac" in the first paragraph, and the
		// following p is still found, so the rest of the page is not consumed.
		Document doc = parse("<html><body><p>a<b</b>c</p><p>after</p></body></html>");
		List blocks = elements((Element) elements(doc.getRoot()).get(0));
		assertEquals(2, blocks.size());
		assertEquals("ac", text((Element) blocks.get(0)));
		assertEquals("after", text((Element) blocks.get(1)));
	}

	@Test
	public void cascadeGivesClassIdDescendantImportantAndStyleAttribute() throws Exception {
		// Each p probes one rule: a gets only the element rules, b and main add a class and an id,
		// d pits !important against a style attribute, e has a plain style attribute, and f sits
		// outside the div.
		Document doc = parse("<html><head><style type=\"text/css\">\n"
				+ "p { /* comments */ color: red; margin-left: 10px /* are skipped */ }\n"
				+ ".note { color: green }\n"
				+ "#main { color: blue }\n"
				+ "div p { font-style: italic }\n"
				+ "p.imp { color: navy !important }\n"
				+ "</style></head><body><div><p id=a>a</p><p id=b class=\"note\">b</p><p id=\"main\" class=note>c</p>"
				+ "<p id=d class=imp style=\"color: #ff0000\">d</p><p id=e style=\"margin-left: 5px\">e</p></div>"
				+ "<p id=f>f</p></body></html>");
		Element root = doc.getRoot();
		Element a = byId(root, "a");
		assertEquals(Color.red, a.getStyle("color", (Color) null, false));
		// margin-left is read as 10 even though a CSS comment follows it before the brace, so
		// comments inside a declaration block are skipped.
		assertEquals(10, a.getStyle("margin-left", -1, false));
		assertEquals("italic", a.getStyle("font-style", (String) null, false));
		// a class beats the element name, an id beats the class
		assertEquals(new Color(0, 128, 0), byId(root, "b").getStyle("color", (Color) null, false));
		assertEquals(Color.blue, byId(root, "main").getStyle("color", (Color) null, false));
		// !important beats the style attribute, the style attribute beats every rule
		assertEquals(new Color(0, 0, 128), byId(root, "d").getStyle("color", (Color) null, false));
		Element e = byId(root, "e");
		assertEquals(5, e.getStyle("margin-left", -1, false));
		// e's style attribute sets only margin-left, so its color still comes from the p rule.
		assertEquals(Color.red, e.getStyle("color", (Color) null, false));
		// outside the div the descendant rule does not hold
		assertNull(byId(root, "f").getStyle("font-style", (String) null, false));
	}

	@Test
	public void charsetInMarkupOrByteOrderMarkRestartsWithThatEncoding() throws Exception {
		// The parser starts as UTF-8, but the meta Content-Type names windows-1252, and
		// getEncoding reports that charset once the document is built.
		MELVATROHtmlParser p = parser("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1252\">"
				+ "</head><body><p>x</p></body></html>");
		p.setEncoding("UTF-8");
		Document doc = p.buildDocument();
		assertNotNull(doc);
		assertTrue(Document.charsetsEqual("windows-1252", p.getEncoding()));
		assertEquals("x", text((Element) elements((Element) elements(doc.getRoot()).get(0)).get(0)));

		// a UTF-16 file read as ISO-8859-1 first: its byte order mark makes the parser read it again
		File f = File.createTempFile("bom", ".html");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		// FF FE is the UTF-16 little-endian byte order mark, written before the UTF-16LE encoded
		// paragraph.
		out.write(new byte[] { (byte) 0xff, (byte) 0xfe });
		out.write("<p>h\u00e9llo</p>".getBytes("UTF-16LE"));
		out.close();
		MELVATROHtmlParser fp = new MELVATROHtmlParser(f.toURI().toURL(), null, null, null, null, false, null, null, false,
				null, null, -1, false, new Properties());
		fp.setEncoding("ISO-8859-1");
		doc = fp.buildDocument();
		assertTrue(Document.charsetsEqual("UTF-16LE", fp.getEncoding()));
		Element para = (Element) elements((Element) elements(doc.getRoot()).get(0)).get(0);
		assertEquals("h\u00e9llo", text(para));
		// The root's first child is expected to hold exactly one child, the paragraph, so the byte
		// order mark adds no text node of its own.
		assertEquals(1, doc.getRoot().getChild(0).getChildCount());
	}
}
