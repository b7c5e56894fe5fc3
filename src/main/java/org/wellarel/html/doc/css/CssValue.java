package org.wellarel.html.doc.css;

import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.wellarel.cache.ResourceCache;
import org.wellarel.css.Colors;
import org.wellarel.css.CssParser;
import org.wellarel.css.ResolverContext;
import org.wellarel.css.StyleMatch;
import org.wellarel.css.StyleRule;
import org.wellarel.css.util.AttributeMap;
import org.wellarel.css.util.PairMap;
import org.wellarel.html.doc.ElementKind;
import org.wellarel.html.doc.HtmlElements;

/**
 * The style-sheet engine of the HTML parser. It keeps the rules of the default style sheet and
 * of every style sheet the document brings (style elements, linked and added sheets), follows
 * the document's elements as the parser enters and leaves them, and gives each element its
 * cascaded styles: rules ordered by origin, !important, specificity and source order, then the
 * style attribute. Values come out typed as the document model reads them: lengths as Integer
 * pixels, percentages as PercentValue, colours as java.awt.Color, keywords as lower case
 * String.
 */
public class CssValue {

	/**
	 * A percentage (isPercentage) or a plain number kept unresolved; resolve gives the value
	 * against a base. toString gives "50%" for a percentage.
	 */
	public static class PercentValue {
		private final float value;
		private final boolean percentage;

		public PercentValue(float value, boolean percentage) {
			this.value = value;
			this.percentage = percentage;
		}

		public PercentValue(float percent) {
			this(percent, true);
		}

		public boolean isPercentage() {
			return percentage;
		}

		public float getValue() {
			return value;
		}

		/** the value for a base of base (100%), rounded */
		public int resolve(int base) {
			return Math.round(resolve((float) base));
		}

		public float resolve(float base) {
			return percentage ? base * value / 100f : value;
		}

		public boolean equals(Object o) {
			return o instanceof PercentValue && ((PercentValue) o).value == value && ((PercentValue) o).percentage == percentage;
		}

		public int hashCode() {
			return Float.floatToIntBits(value) + (percentage ? 1 : 0);
		}

		public String toString() {
			String v = value == (int) value ? Integer.toString((int) value) : Float.toString(value);
			return percentage ? v + "%" : v;
		}
	}

	/** properties whose value an element passes to its content */
	private static final HashSet INHERITED = new HashSet();
	private static final HashSet LENGTHS = new HashSet();
	/** attributes that hold numbers */
	private static final HashSet NUMERIC_ATTRIBUTES = new HashSet();
	private static final HashMap FONT_SIZES = new HashMap();
	private static String defaultStyleSheet;

	static {
		String[] inherited = { "color", "font", "font-family", "font-size", "font-style", "font-variant", "font-weight",
				"line-height", "letter-spacing", "word-spacing", "text-align", "text-indent", "text-transform",
				"white-space", "list-style", "list-style-type", "list-style-image", "list-style-position", "visibility",
				"direction", "quotes", "border-collapse", "border-spacing", "empty-cells", "caption-side", "orphans",
				"widows", "word-wrap", "cursor",
				// what inline elements give to the text they hold, which carries it in this model (FORM: to its controls)
				"text-decoration", "text-decoration-u", "vertical-align", "display", "href", "melvatro-anchor-href",
				"melvatro-anchor-name", "target", "action", "method" };
		for (int i = 0; i < inherited.length; i++) INHERITED.add(inherited[i]);
		String[] lengths = { "margin-top", "margin-right", "margin-bottom", "margin-left", "padding-top", "padding-right",
				"padding-bottom", "padding-left", "width", "height", "min-width", "min-height", "max-width", "max-height",
				"top", "right", "bottom", "left", "text-indent", "letter-spacing", "word-spacing", "border-spacing",
				"outline-width" };
		for (int i = 0; i < lengths.length; i++) LENGTHS.add(lengths[i]);
		String[] numeric = { "width", "height", "border", "cellpadding", "cellspacing", "colspan", "rowspan", "cols", "rows",
				"size", "nr", "numlen", "pncorr", "hspace", "vspace", "maxlength", "start", "span", "tabindex" };
		for (int i = 0; i < numeric.length; i++) NUMERIC_ATTRIBUTES.add(numeric[i]);
		String[] sizes = { "xx-small", "9", "x-small", "10", "small", "13", "medium", "16", "large", "18", "x-large", "24",
				"xx-large", "32" };
		for (int i = 0; i < sizes.length; i += 2) FONT_SIZES.put(sizes[i], new Integer(sizes[i + 1]));
	}

	private final ResourceCache cache;
	private final boolean debug;
	private final double resScale;
	private final boolean printMediaDefault;
	private final boolean printMediaAdded;
	private URL baseUrl;

	private final ResolverContext context = new ResolverContext();
	private List errors = new ArrayList();
	private final CssParser parser = new CssParser(context, errors);
	private final int[] order = { 0 };
	/** rules without combinators, filed by id, class or element name */
	private final PairMap index = new PairMap();
	/** rules tried on every element: those with combinators (which keep state) or a universal selector */
	private final List everyElement = new ArrayList();

	/** what the engine keeps per element */
	private static class ElementData {
		/** Object[] {StyleRule, pseudo-element or null} in match order */
		final List matches = new ArrayList();
		/** properties the element's presentational attributes gave (resolveStyles) */
		HashSet hints;
	}

	/**
	 * @param cache loads imported style sheets
	 * @param resScale points a pixel takes on the page, for lengths in physical units (see length);
	 *                 0 or less counts 96 pixels per inch
	 * @param printMediaDefault rules for screen (and for no particular medium) apply
	 * @param printMediaAdded rules for print apply
	 */
	public CssValue(ResourceCache cache, boolean debug, double resScale, boolean printMediaDefault, boolean printMediaAdded) {
		this.cache = cache;
		this.debug = debug;
		this.resScale = resScale;
		this.printMediaDefault = printMediaDefault;
		this.printMediaAdded = printMediaAdded;
		addRules(parser.parseStyleSheet(getDefaultStyleSheet(), StyleRule.USER_AGENT, null, order, null));
		errors.clear();
	}

	public void setBaseUrl(URL baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * The media names of a media attribute or list ("screen, print"); null stands for all media.
	 */
	public HashSet mediaTypes(String mediaExpr) {
		return CssParser.mediaList(mediaExpr);
	}

	/**
	 * Adds the rules of a style sheet. Rules for media this engine does not render are left out.
	 *
	 * @param url where the sheet comes from; relative @import URLs resolve against it
	 * @param media media the whole sheet is for (null: all)
	 * @param section names the style element the sheet comes from (":2"), null for a file
	 */
	public void parseStyleSheet(String css, final String url, HashSet media, final String section) throws IOException {
		errors.clear();
		if (css == null) {
			return;
		}
		if (!applies(media)) {
			return;
		}
		CssParser.Importer importer = new CssParser.Importer() {
			public String load(String href) {
				return loadImport(url, href);
			}
		};
		List rules = parser.parseStyleSheet(css, StyleRule.AUTHOR, media, order, importer);
		addRules(rules);
		if (debug) {
			System.out.println("CSS: " + rules.size() + " rules from " + (section == null ? url : url + section));
		}
	}

	/** the problems (org.wellarel.css.CssError) found by the last parseStyleSheet */
	public Iterator getErrors() {
		return errors.iterator();
	}

	/**
	 * The parser enters an element (or, with TEXT_CONTAINER, a text run). All rules are matched
	 * here, so the element's styles are known until the next enterTag.
	 */
	public void enterTag(ElementKind kind, Attributes attributes) {
		if (kind == HtmlElements.TEXT_CONTAINER) {
			context.enter("#text", null, true);
			return;
		}
		AttributeMap am = toAttributeMap(attributes);
		String name = kind.toString();
		ResolverContext.Node node = context.enter(name, am, false);
		ElementData data = new ElementData();
		node.data = data;
		node.fontSize = node.parent == null ? 16 : node.parent.fontSize;
		String state = HtmlElements.A == kind && am.getValue("href") != null ? "link" : null;
		context.activate();
		try {
			List candidates = new ArrayList(everyElement);
			addIndexed(candidates, null, name);
			String id = am.getValue("id");
			if (id != null) {
				addIndexed(candidates, "id", id.toLowerCase());
			}
			String classes = am.getValue("class");
			if (classes != null) {
				for (StringTokenizer st = new StringTokenizer(classes.toLowerCase()); st.hasMoreTokens();) {
					addIndexed(candidates, "class", st.nextToken());
				}
			}
			for (Iterator i = candidates.iterator(); i.hasNext();) {
				StyleRule rule = (StyleRule) i.next();
				rule.selector.prepare();
				StyleMatch m = rule.selector.resolve(name, state, am);
				if (m != null) {
					data.matches.add(new Object[] { rule, m.getPseudoElement() });
				}
			}
		} finally {
			context.deactivate();
		}
	}

	/** the parser leaves the element entered last */
	public void leaveTag() {
		context.leave();
	}

	/**
	 * The cascaded styles of the element entered last, with its style attribute (may be null).
	 */
	public HashMap currentStyles(String inlineStyle) {
		ResolverContext.Node node = context.current();
		ElementData data = node.data instanceof ElementData ? (ElementData) node.data : null;
		List decls = collect(data, null);
		if (inlineStyle != null && inlineStyle.trim().length() > 0) {
			List inline = parser.parseStyleAttribute(inlineStyle);
			for (Iterator i = inline.iterator(); i.hasNext();) {
				StyleRule.Declaration d = (StyleRule.Declaration) i.next();
				// the style attribute weighs like an author rule that beats every selector
				decls.add(new Object[] { d, new Integer(d.isImportant() ? 2 : 1), new Integer(Integer.MAX_VALUE), new Integer(Integer.MAX_VALUE) });
			}
		}
		return cascade(node, decls, data == null ? null : data.hints, true);
	}

	/**
	 * The styles of a pseudo-element ("before", "after") of the element entered last; null when
	 * no rule is for it.
	 */
	public HashMap getPseudoStyle(String pseudo) {
		ResolverContext.Node node = context.current();
		if (!(node.data instanceof ElementData)) {
			return null;
		}
		List decls = collect((ElementData) node.data, pseudo);
		if (decls.isEmpty()) {
			return null;
		}
		return cascade(node, decls, null, false);
	}

	/**
	 * The element's attributes made styles: each attribute with its value (numbers as Integer,
	 * percentages as PercentValue), and the presentational ones (bgcolor, color, align, valign,
	 * face and size of font, nowrap ...) also under the property they stand for. These count
	 * less than any rule of the document's style sheets. The name (or id) of an anchor is also
	 * given as "melvatro-anchor-name", which the anchor's content inherits.
	 *
	 * @param attributes attribute name to value (String), may be null
	 */
	public HashMap resolveStyles(ElementKind kind, HashMap attributes) {
		HashMap result = new HashMap();
		HashSet hints = new HashSet();
		if (attributes != null) {
			for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				String name = ((String) e.getKey()).toLowerCase();
				Object v = e.getValue();
				if (!(v instanceof String)) {
					result.put(name, v);
					continue;
				}
				String value = ((String) v).trim();
				if (("width".equals(name) || "height".equals(name)) && value.endsWith("%")) {
					Object len = length(value, 16);
					result.put(name, len == null ? value : len);
				} else if (NUMERIC_ATTRIBUTES.contains(name) && isInteger(value)) {
					result.put(name, new Integer(Integer.parseInt(value.startsWith("+") ? value.substring(1) : value)));
				} else {
					result.put(name, v);
				}
				hint(result, hints, kind, name, value);
			}
			// an anchor's name goes with the text it holds, which makes the link destination
			if (kind == HtmlElements.A) {
				Object anchor = attributes.get("name");
				if (anchor == null) {
					anchor = attributes.get("id");
				}
				if (anchor instanceof String && ((String) anchor).length() > 0 && !"undefined".equals(anchor)) {
					result.put("melvatro-anchor-name", anchor);
				}
			}
		}
		ResolverContext.Node node = context.current();
		if (node.data instanceof ElementData) {
			((ElementData) node.data).hints = hints;
		}
		return result;
	}

	private void hint(HashMap result, HashSet hints, ElementKind kind, String name, String value) {
		String property = null;
		Object typed = null;
		String lower = value.toLowerCase();
		if ("bgcolor".equals(name)) {
			property = "background-color";
			typed = Colors.parse(lower);
		} else if ("color".equals(name) || ("text".equals(name) && kind == HtmlElements.BODY)) {
			property = "color";
			typed = Colors.parse(lower);
		} else if ("bordercolor".equals(name)) {
			result.put(name, Colors.parse(lower) == null ? (Object) value : Colors.parse(lower));
		} else if ("align".equals(name) && kind != HtmlElements.TABLE && kind != HtmlElements.IMG && kind != HtmlElements.CAPTION
				&& kind != HtmlElements.INPUT && kind != HtmlElements.OBJECT && kind != HtmlElements.APPLET) {
			property = "text-align";
			typed = lower;
		} else if ("valign".equals(name)) {
			property = "vertical-align";
			typed = lower;
		} else if ("face".equals(name) && (kind == HtmlElements.FONT || kind == HtmlElements.BASEFONT)) {
			property = "font-family";
			typed = value;
		} else if ("size".equals(name) && (kind == HtmlElements.FONT || kind == HtmlElements.BASEFONT)) {
			property = "font-size";
			typed = fontSizeAttribute(lower);
		} else if ("nowrap".equals(name)) {
			property = "white-space";
			typed = "nowrap";
		} else if ("background".equals(name)) {
			property = "background-image";
			typed = "url(" + value + ")";
		}
		if (property != null && typed != null) {
			result.put(property, typed);
			hints.add(property);
		}
	}

	/** font size="1" to "7", or relative "+1"/"-2" to the normal 3 */
	private static Integer fontSizeAttribute(String v) {
		int[] px = { 10, 13, 16, 18, 24, 32, 48 };
		try {
			int n;
			if (v.startsWith("+") || v.startsWith("-")) {
				n = 3 + Integer.parseInt(v.startsWith("+") ? v.substring(1) : v);
			} else {
				n = Integer.parseInt(v);
			}
			n = Math.max(1, Math.min(7, n));
			return new Integer(px[n - 1]);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** whether an element passes the property on to its content */
	public static boolean isInherited(String property) {
		return INHERITED.contains(property);
	}

	// ---------------------------------------------------------------- internals

	private boolean applies(HashSet media) {
		if (media == null || media.contains("all")) {
			return true;
		}
		return (printMediaDefault && media.contains("screen")) || (printMediaAdded && media.contains("print"));
	}

	private void addRules(List rules) {
		for (Iterator i = rules.iterator(); i.hasNext();) {
			StyleRule rule = (StyleRule) i.next();
			if (!applies(rule.media)) {
				continue;
			}
			if (rule.indexKey == null) {
				everyElement.add(rule);
			} else {
				List list = (List) index.get(rule.indexKey[0], rule.indexKey[1]);
				if (list == null) {
					list = new ArrayList();
					index.put(rule.indexKey[0], rule.indexKey[1], list);
				}
				list.add(rule);
			}
		}
	}

	private void addIndexed(List candidates, String name, String value) {
		List list = (List) index.get(name, value);
		if (list != null) {
			candidates.addAll(list);
		}
	}

	/** Object[] {Declaration, level, specificity, order} of the matches for the pseudo-element */
	private List collect(ElementData data, String pseudo) {
		List decls = new ArrayList();
		if (data == null) {
			return decls;
		}
		for (Iterator i = data.matches.iterator(); i.hasNext();) {
			Object[] m = (Object[]) i.next();
			String p = (String) m[1];
			if (pseudo == null ? p != null : !pseudo.equals(p)) {
				continue;
			}
			StyleRule rule = (StyleRule) m[0];
			for (Iterator j = rule.declarations.iterator(); j.hasNext();) {
				StyleRule.Declaration d = (StyleRule.Declaration) j.next();
				int level = rule.origin == StyleRule.USER_AGENT ? 0 : (d.isImportant() ? 2 : 1);
				decls.add(new Object[] { d, new Integer(level), new Integer(rule.specificity), new Integer(rule.order) });
			}
		}
		return decls;
	}

	/**
	 * Orders the declarations (user agent, author, author !important; then specificity, then
	 * source order) so the last one of each property wins, and types the winners.
	 */
	private HashMap cascade(ResolverContext.Node node, List decls, HashSet hints, boolean element) {
		Collections.sort(decls, new Comparator() {
			public int compare(Object a, Object b) {
				Object[] x = (Object[]) a;
				Object[] y = (Object[]) b;
				for (int k = 1; k < 4; k++) {
					int c = ((Integer) x[k]).compareTo((Integer) y[k]);
					if (c != 0) return c;
				}
				return 0;
			}
		});
		LinkedHashMap winners = new LinkedHashMap();
		for (Iterator i = decls.iterator(); i.hasNext();) {
			Object[] e = (Object[]) i.next();
			StyleRule.Declaration d = (StyleRule.Declaration) e[0];
			// presentational attributes beat the default style sheet
			if (((Integer) e[1]).intValue() == 0 && hints != null && hints.contains(d.property)) {
				continue;
			}
			winners.remove(d.property);
			winners.put(d.property, d.getText());
		}
		double parentSize = node.parent == null ? 16 : node.parent.fontSize;
		double fontSize = parentSize;
		HashMap result = new HashMap();
		String fs = (String) winners.get("font-size");
		if (fs != null) {
			Object size = fontSize(fs);
			if (size instanceof Integer) {
				fontSize = ((Integer) size).intValue();
			} else if (size instanceof PercentValue) {
				fontSize = ((PercentValue) size).resolve((float) parentSize);
			}
			if (size != null) {
				result.put("font-size", size);
			}
		}
		if (element) {
			node.fontSize = fontSize;
		}
		for (Iterator i = winners.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			String property = (String) e.getKey();
			if ("font-size".equals(property)) {
				continue;
			}
			Object value = typed(property, (String) e.getValue(), fontSize, node);
			if (value != null) {
				result.put(property, value);
			}
		}
		return result;
	}

	/** the value of a property as the document model reads it; null to leave it out */
	private Object typed(String property, String text, double fontSize, ResolverContext.Node node) {
		String lower = text.toLowerCase();
		if ("inherit".equals(lower)) {
			return "inherit";
		}
		if (property.endsWith("color")) {
			if ("transparent".equals(lower)) {
				return "transparent";
			}
			return Colors.parse(lower);
		}
		if ("content".equals(property)) {
			return content(text, node);
		}
		if ("line-height".equals(property)) {
			if (isNumber(lower)) {
				return new Double(Double.parseDouble(lower));
			}
			Object len = length(lower, fontSize);
			return len == null ? lower : len;
		}
		if (LENGTHS.contains(property) || (property.startsWith("border") && property.endsWith("width"))) {
			if ("thin".equals(lower)) return new Integer(1);
			if ("medium".equals(lower)) return new Integer(3);
			if ("thick".equals(lower)) return new Integer(5);
			Object len = length(lower, fontSize);
			return len == null ? lower : len;
		}
		if ("font-family".equals(property) || "background-image".equals(property) || "list-style-image".equals(property)
				|| "quotes".equals(property)) {
			return text;
		}
		return lower;
	}

	/** a CSS font-size: keywords and absolute lengths as Integer pixels, relative ones as PercentValue */
	private Object fontSize(String text) {
		String v = text.trim().toLowerCase();
		if ("inherit".equals(v)) {
			return null;
		}
		Integer keyword = (Integer) FONT_SIZES.get(v);
		if (keyword != null) return keyword;
		if ("smaller".equals(v)) return new PercentValue(83.333f);
		if ("larger".equals(v)) return new PercentValue(120f);
		if (v.endsWith("%")) {
			try {
				return new PercentValue(Float.parseFloat(v.substring(0, v.length() - 1)));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		try {
			if (v.endsWith("rem")) {
				return new Integer((int) Math.round(16 * Double.parseDouble(v.substring(0, v.length() - 3))));
			}
			if (v.endsWith("em")) {
				return new PercentValue(100f * Float.parseFloat(v.substring(0, v.length() - 2)));
			}
			if (v.endsWith("ex")) {
				return new PercentValue(50f * Float.parseFloat(v.substring(0, v.length() - 2)));
			}
		} catch (NumberFormatException e) {
			return null;
		}
		Object len = length(v, 16);
		return len instanceof Integer ? len : null;
	}

	/**
	 * A length: "50%" as PercentValue, units (px, pt, pc, in, cm, mm, em, ex, rem) as Integer
	 * pixels, a plain number as Integer pixels; null when it is none. Physical units (pt, pc, in,
	 * cm, mm) count 96 pixels per inch, or, with a resScale above 0 (the points a pixel takes on
	 * the page, which MELVATRO.protectPhysicalUnitDimensions passes), the pixels that give that
	 * size on paper: 24pt at 0.65 points per pixel is 37 pixels.
	 */
	private Object length(String text, double fontSize) {
		return length(text, fontSize, resScale);
	}

	static Object length(String text, double fontSize, double resScale) {
		String v = text.trim().toLowerCase();
		if (v.length() == 0) return null;
		try {
			if (v.endsWith("%")) {
				return new PercentValue(Float.parseFloat(v.substring(0, v.length() - 1)));
			}
			int end = 0;
			while (end < v.length() && "+-.0123456789eE".indexOf(v.charAt(end)) >= 0) {
				// an exponent only when a digit follows; "2em" is 2 em
				if ((v.charAt(end) == 'e' || v.charAt(end) == 'E') && (end + 1 >= v.length() || !Character.isDigit(v.charAt(end + 1)))) break;
				end++;
			}
			if (end == 0) return null;
			double n = Double.parseDouble(v.substring(0, end));
			String unit = v.substring(end).trim();
			double px;
			double points = Double.NaN;
			if ("pt".equals(unit)) points = n;
			else if ("pc".equals(unit)) points = n * 12;
			else if ("in".equals(unit)) points = n * 72;
			else if ("cm".equals(unit)) points = n * 72 / 2.54;
			else if ("mm".equals(unit)) points = n * 72 / 25.4;
			if (!Double.isNaN(points)) px = resScale > 0 ? points / resScale : points * 96 / 72;
			else if (unit.length() == 0 || "px".equals(unit)) px = n;
			else if ("em".equals(unit)) px = n * fontSize;
			else if ("ex".equals(unit)) px = n * fontSize / 2;
			else if ("rem".equals(unit)) px = n * 16;
			else return null;
			return new Integer((int) Math.round(px));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** the text of a content value: strings and attr() joined; null for none, normal or nothing */
	private static String content(String text, ResolverContext.Node node) {
		StringBuffer sb = new StringBuffer();
		boolean any = false;
		int i = 0;
		int n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			if (c == '"' || c == '\'') {
				int j = i + 1;
				while (j < n && text.charAt(j) != c) {
					if (text.charAt(j) == '\\' && j + 1 < n) {
						// escapes stay for the parser, which decodes them
						sb.append(text.charAt(j));
						j++;
					}
					sb.append(text.charAt(j));
					j++;
				}
				any = true;
				i = j + 1;
			} else if (text.regionMatches(true, i, "attr(", 0, 5)) {
				int close = text.indexOf(')', i);
				if (close < 0) break;
				String attr = node.getAttribute(text.substring(i + 5, close).trim());
				if (attr != null) sb.append(attr);
				any = true;
				i = close + 1;
			} else {
				i++;
			}
		}
		return any ? sb.toString() : null;
	}

	private static boolean isNumber(String v) {
		try {
			Double.parseDouble(v);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static boolean isInteger(String v) {
		if (v.length() == 0 || v.length() > 9) return false;
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if (!(Character.isDigit(c) || (i == 0 && (c == '+' || c == '-') && v.length() > 1))) return false;
		}
		return true;
	}

	private static AttributeMap toAttributeMap(Attributes attributes) {
		if (attributes instanceof AttributeMap) {
			return (AttributeMap) attributes;
		}
		AttributeMap am = new AttributeMap();
		if (attributes != null) {
			for (int i = 0; i < attributes.getLength(); i++) {
				am.addAttribute(attributes.getQName(i), attributes.getValue(i));
			}
		}
		return am;
	}

	private String loadImport(String sheetUrl, String href) {
		try {
			URL base = baseUrl;
			if (sheetUrl != null) {
				try {
					base = new URL(baseUrl, sheetUrl);
				} catch (MalformedURLException e) {
					// keep the base
				}
			}
			String url = base == null ? href : new URL(base, href).toString();
			if (cache == null) {
				return null;
			}
			byte[] data = cache.getObject(url);
			return data == null ? null : new String(data);
		} catch (Exception e) {
			if (debug) {
				System.out.println("CSS: cannot import " + href + ": " + e.getMessage());
			}
			return null;
		}
	}

	private static synchronized String getDefaultStyleSheet() {
		if (defaultStyleSheet == null) {
			defaultStyleSheet = "";
			InputStream in = CssValue.class.getResourceAsStream("default.css");
			if (in != null) {
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0;) {
						bytes.write(buf, 0, n);
					}
					in.close();
					defaultStyleSheet = bytes.toString("UTF-8");
				} catch (IOException e) {
					// no default styles
				}
			}
		}
		return defaultStyleSheet;
	}
}
