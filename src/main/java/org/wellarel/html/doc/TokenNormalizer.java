package org.wellarel.html.doc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.wellarel.html.parser.TextUtil;
import org.wellarel.html.parser.tokens.CharsToken;
import org.wellarel.html.parser.tokens.EndOfInputToken;
import org.wellarel.html.parser.tokens.EndTagToken;
import org.wellarel.html.parser.tokens.ScriptElementToken;
import org.wellarel.html.parser.tokens.StartTagToken;
import org.wellarel.html.parser.tokens.StyleElementToken;
import org.wellarel.html.parser.tokens.Token;
import org.wellarel.html.parser.tokens.TokenList;

/**
 * Turns the flat token list of TokenParser into a balanced one, the list MELVATROHtmlParser
 * walks: every start tag gets exactly one end tag, in nesting order.
 * <ul>
 * <li>An html root and a body are added when the source has none (an empty source gets both
 * too), so content always ends up in
 * html/body and head content (title, meta, link, base, style, script) before the body stays in
 * the head.</li>
 * <li>Empty elements (br, img, input, hr, meta ...) and self-closing tags are closed at once.</li>
 * <li>End tags that are left out are implied as HTML does: a block closes an open p, li closes
 * li, dt/dd close dt/dd, tr closes the open row and cell, td/th close the open cell, option
 * closes option; at the end of the input every open element is closed.</li>
 * <li>An end tag closes the elements opened after its start tag; an end tag without an open
 * start tag (within the current table cell) is dropped.</li>
 * <li>Character references in text are decoded; comments, declarations and a byte order mark
 * at the start are dropped.</li>
 * </ul>
 */
public class TokenNormalizer {

	/** start tags that close an open p */
	private static final HashSet CLOSES_P = new HashSet();
	/** tags that may stand in the head */
	private static final HashSet HEAD_CONTENT = new HashSet();
	/** elements an end tag does not look beyond */
	private static final HashSet SCOPES = new HashSet();

	static {
		ElementKind[] closesP = { HtmlElements.P, HtmlElements.DIV, HtmlElements.H1, HtmlElements.H2, HtmlElements.H3,
				HtmlElements.H4, HtmlElements.H5, HtmlElements.H6, HtmlElements.UL, HtmlElements.OL, HtmlElements.DL,
				HtmlElements.DIR, HtmlElements.MENU, HtmlElements.PRE, HtmlElements.XMP, HtmlElements.BLOCKQUOTE,
				HtmlElements.TABLE, HtmlElements.HR, HtmlElements.ADDRESS, HtmlElements.CENTER, HtmlElements.FIELDSET,
				HtmlElements.SECTION, HtmlElements.ARTICLE, HtmlElements.ASIDE, HtmlElements.HGROUP, HtmlElements.HEADER,
				HtmlElements.FOOTER, HtmlElements.NAV, HtmlElements.FIGURE, HtmlElements.DETAILS, HtmlElements.FORM, HtmlElements.LI,
				HtmlElements.DT, HtmlElements.DD };
		for (int i = 0; i < closesP.length; i++) CLOSES_P.add(closesP[i]);
		ElementKind[] head = { HtmlElements.TITLE, HtmlElements.META, HtmlElements.LINK, HtmlElements.BASE, HtmlElements.SCRIPT,
				HtmlElements.STYLE, HtmlElements.ISINDEX, HtmlElements.HEAD, HtmlElements.HTML, HtmlElements.MELVATRO_TITLE,
				HtmlElements.NOSCRIPT };
		for (int i = 0; i < head.length; i++) HEAD_CONTENT.add(head[i]);
		ElementKind[] scopes = { HtmlElements.TABLE, HtmlElements.TD, HtmlElements.TH, HtmlElements.CAPTION, HtmlElements.HTML };
		for (int i = 0; i < scopes.length; i++) SCOPES.add(scopes[i]);
	}

	private final List out = new ArrayList();
	/** the open elements, innermost last */
	private final List open = new ArrayList();
	private boolean body = false;
	private final boolean debug;

	private TokenNormalizer(boolean debug) {
		this.debug = debug;
	}

	public static List normalize(TextUtil tokens, boolean debug) {
		TokenNormalizer n = new TokenNormalizer(debug);
		TokenList list = tokens.getTokens();
		for (Iterator i = list.iterator(); i.hasNext();) {
			n.add((Token) i.next());
		}
		// even an empty source gives a root and a body
		n.ensureBody();
		n.closeTo(0);
		return n.out;
	}

	private void add(Token tk) {
		if (tk instanceof StartTagToken) {
			startTag((StartTagToken) tk);
		} else if (tk instanceof EndTagToken) {
			endTag(((EndTagToken) tk).tagType);
		} else if (tk instanceof CharsToken) {
			CharsToken ctk = (CharsToken) tk;
			if (out.isEmpty() && ctk.text != null && ctk.text.startsWith("\uFEFF")) {
				// the byte order mark of a source read in its Unicode charset is no content
				ctk.text = ctk.text.substring(1);
			}
			if (ctk.text == null || ctk.text.length() == 0) {
				return;
			}
			if (ctk.text.trim().length() == 0) {
				// white space outside the body adds nothing
				if (!body || open.isEmpty()) {
					return;
				}
			} else if (!body && (open.isEmpty() || innermost() == HtmlElements.HTML || innermost() == HtmlElements.HEAD)) {
				// text in the head proper (not in a title) starts the body
				ensureBody();
			}
			ctk.text = TextUtil.decodeEntities(ctk.text);
			out.add(ctk);
		} else if (tk instanceof EndOfInputToken) {
			if (body && !open.isEmpty()) {
				out.add(tk);
			}
		} else if (tk instanceof ScriptElementToken || tk instanceof StyleElementToken) {
			ensureRoot();
			out.add(tk);
		}
		// comments and declarations add nothing
	}

	private void startTag(StartTagToken stk) {
		ElementKind kind = stk.tagType;
		if (kind == HtmlElements.HTML) {
			if (open.isEmpty() && out.isEmpty()) {
				push(stk);
			} else if (debug) {
				System.out.println("normalizer: extra <html> ignored");
			}
			return;
		}
		ensureRoot();
		if (kind == HtmlElements.HEAD) {
			if (body || indexOf(HtmlElements.HEAD) >= 0) {
				return;
			}
			push(stk);
			return;
		}
		if (kind == HtmlElements.BODY) {
			if (body) {
				return;
			}
			closeHead();
			body = true;
			push(stk);
			return;
		}
		if (!HEAD_CONTENT.contains(kind)) {
			ensureBody();
		}
		// end tags HTML lets out
		if (CLOSES_P.contains(kind)) {
			closeInScope(HtmlElements.P, null);
		}
		if (kind == HtmlElements.LI) {
			closeInScope(HtmlElements.LI, new ElementKind[] { HtmlElements.UL, HtmlElements.OL, HtmlElements.MENU, HtmlElements.DIR });
		} else if (kind == HtmlElements.DT || kind == HtmlElements.DD) {
			closeInScope(HtmlElements.DT, new ElementKind[] { HtmlElements.DL });
			closeInScope(HtmlElements.DD, new ElementKind[] { HtmlElements.DL });
		} else if (kind == HtmlElements.TR) {
			closeCell();
			closeInScope(HtmlElements.TR, new ElementKind[] { HtmlElements.TABLE });
		} else if (kind == HtmlElements.TD || kind == HtmlElements.TH) {
			closeCell();
		} else if (kind == HtmlElements.TBODY || kind == HtmlElements.THEAD || kind.toString().equals("tfoot")) {
			closeCell();
			closeInScope(HtmlElements.TR, new ElementKind[] { HtmlElements.TABLE });
			closeInScope(HtmlElements.TBODY, new ElementKind[] { HtmlElements.TABLE });
			closeInScope(HtmlElements.THEAD, new ElementKind[] { HtmlElements.TABLE });
			for (int i = open.size() - 1; i >= 0; i--) {
				ElementKind k = ((StartTagToken) open.get(i)).tagType;
				if (k.toString().equals("tfoot")) {
					closeInScope(k, new ElementKind[] { HtmlElements.TABLE });
					break;
				}
			}
		} else if (kind == HtmlElements.OPTION) {
			closeInScope(HtmlElements.OPTION, new ElementKind[] { HtmlElements.SELECT });
		}
		if (kind.isEmpty() || stk.selfClosing) {
			out.add(stk);
			out.add(new EndTagToken(kind));
		} else {
			push(stk);
		}
	}

	private void endTag(ElementKind kind) {
		if (kind == HtmlElements.HTML || kind == HtmlElements.BODY) {
			// closed at the end of the input, so text after them still has a parent
			return;
		}
		if (kind.isEmpty()) {
			return;
		}
		int at = -1;
		for (int i = open.size() - 1; i >= 0; i--) {
			ElementKind k = ((StartTagToken) open.get(i)).tagType;
			if (k == kind) {
				at = i;
				break;
			}
			if (SCOPES.contains(k) && !SCOPES.contains(kind) && kind != HtmlElements.TR) {
				break;
			}
		}
		if (at < 0) {
			if (debug) System.out.println("normalizer: </" + kind + "> without start tag ignored");
			return;
		}
		closeTo(at);
	}

	/**
	 * Closes the innermost open element of kind, with the elements inside it, unless one of stops
	 * (or a table cell or table) stands between.
	 */
	private void closeInScope(ElementKind kind, ElementKind[] stops) {
		for (int i = open.size() - 1; i >= 0; i--) {
			ElementKind k = ((StartTagToken) open.get(i)).tagType;
			if (k == kind) {
				closeTo(i);
				return;
			}
			if (SCOPES.contains(k)) {
				return;
			}
			if (stops != null) {
				for (int j = 0; j < stops.length; j++) {
					if (stops[j] == k) return;
				}
			}
		}
	}

	/** closes the open table cell of the current row */
	private void closeCell() {
		closeInScope(HtmlElements.TD, new ElementKind[] { HtmlElements.TR, HtmlElements.TABLE });
		closeInScope(HtmlElements.TH, new ElementKind[] { HtmlElements.TR, HtmlElements.TABLE });
	}

	private ElementKind innermost() {
		return ((StartTagToken) open.get(open.size() - 1)).tagType;
	}

	private void ensureRoot() {
		if (open.isEmpty()) {
			push(new StartTagToken(HtmlElements.HTML, null));
		}
	}

	private void ensureBody() {
		ensureRoot();
		if (!body) {
			closeHead();
			body = true;
			push(new StartTagToken(HtmlElements.BODY, null));
		}
	}

	private void closeHead() {
		int at = indexOf(HtmlElements.HEAD);
		if (at >= 0) {
			closeTo(at);
		}
	}

	private int indexOf(ElementKind kind) {
		for (int i = open.size() - 1; i >= 0; i--) {
			if (((StartTagToken) open.get(i)).tagType == kind) {
				return i;
			}
		}
		return -1;
	}

	private void push(StartTagToken stk) {
		open.add(stk);
		out.add(stk);
	}

	/** closes the open elements from the innermost down to index at */
	private void closeTo(int at) {
		while (open.size() > at) {
			StartTagToken stk = (StartTagToken) open.remove(open.size() - 1);
			out.add(new EndTagToken(stk.tagType));
		}
	}
}
