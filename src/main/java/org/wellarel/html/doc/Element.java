package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.wellarel.font.FontFace;
import org.wellarel.html.doc.view.View;
import org.wellarel.html.util.LayoutArea;

/**
 * Root of the document tree (the files also call it Node, Tag, HtmlNode, LayoutElement and
 * ContainerElement). An element knows its parent, its kind, its document and the map of its
 * cascaded style values; it holds the box geometry the layout sets (content position relative to
 * the parent's content box, border-box size, margins, borders and paddings) and the hooks the
 * layout and paint passes call. The lookups come under the several names the callers use.
 *
 * Geometry: getX()/getY() is the top left corner of the content box in the coordinates of the
 * parent's content box; getWidth()/getHeight() is the border box; the full size adds the margins.
 */
public abstract class Element extends HtmlElements {

	protected Element parent;
	protected ElementKind kind;
	protected Document document;
	/** The cascaded style and attribute values of this element (Integer px, Double, Color, String, percentages). */
	protected HashMap attributes;
	protected CssStyleMap cssStyle;
	protected String id;
	protected String className;
	/** The font of this element, loaded by loadFont. */
	protected FontFace fontFace;
	protected boolean independentWidth = false;
	/** 0 = normal; BranchElement.markAncestorsPositioned sets 3 on ancestors of positioned elements. */
	public int keepMode = 0;

	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;
	private int marginLeft;
	private int marginTop;
	private int marginRight;
	private int marginBottom;
	private int paddingLeft;
	private int paddingTop;
	private int paddingRight;
	private int paddingBottom;
	private int borderLeft;
	private int borderTop;
	private int borderRight;
	private int borderBottom;
	private boolean privateFlag;
	private boolean layoutDone;
	private boolean outOfFlow;
	private int baseline = -1;
	private int contentTop;

	public Element(Element parent, HashMap attrs, ElementKind kind, Document doc, CssStyleMap style) {
		this.parent = parent;
		this.attributes = attrs == null ? new HashMap() : attrs;
		this.kind = kind;
		this.document = doc;
		this.cssStyle = style;
		if (parent != null) {
			parent.addChild(this);
		}
	}

	public String toString() {
		return getClass().getName() + "(" + kind + ") " + attributes;
	}

	// ------------------------------------------------------------------ tree

	public Element getParent() {
		return parent;
	}

	public void setParent(Element parent) {
		this.parent = parent;
	}

	/** Leaves have no children: the branch base overrides the child members. */
	public Element getChild(int index) {
		return null;
	}

	public Element getChildAt(int index) {
		return getChild(index);
	}

	public int getChildCount() {
		return 0;
	}

	public int childCount() {
		return getChildCount();
	}

	public void addChild(Element child) {
	}

	public boolean isLeaf() {
		return true;
	}

	public int indexOfChild(Element child) {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChild(i) == child) {
				return i;
			}
		}
		return -1;
	}

	public Document getDocument() {
		return document;
	}

	public Document getSettings() {
		return document;
	}

	public Document getContext() {
		return document;
	}

	public Document getRenderContext() {
		return document;
	}

	// ------------------------------------------------------------------ kind, id and class

	public ElementKind getKind() {
		return kind;
	}

	public ElementKind getType() {
		return kind;
	}

	public ElementKind getTagType() {
		return kind;
	}

	public ElementKind getElementType() {
		return kind;
	}

	public void setKind(ElementKind kind) {
		this.kind = kind;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getElementId() {
		return id;
	}

	public void setElementId(String id) {
		this.id = id;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public boolean isPrivateFlag() {
		return privateFlag;
	}

	public void setPrivateFlag(boolean b) {
		privateFlag = b;
	}

	public CssStyleMap getStyleMap() {
		return cssStyle;
	}

	// ------------------------------------------------------------------ style lookup

	public HashMap getStyles() {
		return attributes;
	}

	public HashMap getAttributes() {
		return attributes;
	}

	public void setStyle(String key, Object value) {
		attributes.put(key, value);
	}

	public void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	/**
	 * The raw value of a style; with inherit set, the nearest ancestor that has one gives it.
	 */
	public Object getStyleObject(String key, boolean inherit) {
		Object value = attributes == null ? null : attributes.get(key);
		if (value == null && inherit && parent != null) {
			return parent.getStyleObject(key, true);
		}
		if (value != null && "inherit".equals(value) && parent != null) {
			return parent.getStyleObject(key, true);
		}
		return value;
	}

	public String getStyle(String key, String def, boolean inherit) {
		Object value = getStyleObject(key, inherit);
		return value == null ? def : value.toString();
	}

	public String getStyle(String key, String def) {
		return getStyle(key, def, false);
	}

	public int getStyle(String key, int def, boolean inherit) {
		return toInt(getStyleObject(key, inherit), def);
	}

	public int getStyle(String key, int def) {
		return getStyle(key, def, false);
	}

	public Color getStyle(String key, Color def, boolean inherit) {
		Object value = getStyleObject(key, inherit);
		if (value == null) {
			return def;
		}
		if (value instanceof Color) {
			return (Color) value;
		}
		String s = value.toString().trim();
		if ("transparent".equalsIgnoreCase(s) || "inherit".equalsIgnoreCase(s)) {
			return null;
		}
		Color c = parseColor(s);
		return c == null ? def : c;
	}

	public String getAttribute(String key, String def, boolean inherit) {
		return getStyle(key, def, inherit);
	}

	public String getAttribute(String key, String def) {
		return getStyle(key, def, false);
	}

	public int getAttribute(String key, int def, boolean inherit) {
		return getStyle(key, def, inherit);
	}

	public Color getAttribute(String key, Color def, boolean inherit) {
		return getStyle(key, def, inherit);
	}

	public int getAttributeInt(String key, int def, boolean inherit) {
		return getStyle(key, def, inherit);
	}

	public String getAttributeValue(String key, String def, boolean inherit) {
		return getStyle(key, def, inherit);
	}

	public int getIntAttribute(String key, int def, boolean inherit) {
		return getStyle(key, def, inherit);
	}

	public String getStyleValue(String key, String def, boolean inherit) {
		return getStyle(key, def, inherit);
	}

	public int getStyleValue(String key, int def, boolean inherit) {
		return getStyle(key, def, inherit);
	}

	/** A length resolved against base (percentages), def when the style is missing or unusable. */
	public float getStyleValue(String key, int base, float def) {
		return getLength(key, base, def);
	}

	public String getProperty(String key, String def, boolean inherit) {
		return getStyle(key, def, inherit);
	}

	public int getIntProperty(String key, int def, boolean inherit) {
		return getStyle(key, def, inherit);
	}

	public int getIntStyle(String key, int def, boolean inherit) {
		return getStyle(key, def, inherit);
	}

	public Color getColorStyle(String key, Color def, boolean inherit) {
		return getStyle(key, def, inherit);
	}

	public int getStyleInt(String key, int def) {
		return getStyle(key, def, false);
	}

	public Color getStyleColor(String key, Color def, boolean inherit) {
		return getStyle(key, def, inherit);
	}

	/** The number in a style value; for values such as "rotate(90deg)" the first number in it. */
	public double getNumericStyle(String key, double def) {
		Object value = getStyleObject(key, false);
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value == null) {
			return def;
		}
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("-?[0-9]*\\.?[0-9]+").matcher(value.toString());
		if (!m.find()) {
			return def;
		}
		try {
			return Double.parseDouble(m.group());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * A length style in pixels: percentages resolve against base, "auto" and missing values give
	 * def.
	 */
	public float getLength(String key, float base, float def) {
		Object value = attributes == null ? null : attributes.get(key);
		return toLength(value, base, def);
	}

	public float getStyleLength(String key, int def, boolean inherit) {
		Object value = getStyleObject(key, inherit);
		// a percentage needs a base: the caller resolves it
		return percentOf(value) != null ? def : toLength(value, 0, def);
	}

	public float resolveLength(String key, int base, float def) {
		return getLength(key, base, def);
	}

	public float getLengthAttribute(String key, float base, float def) {
		return getLength(key, base, def);
	}

	public float getFloatAttribute(String key, float base, float def) {
		return getLength(key, base, def);
	}

	/** Whether the style value is a percentage. */
	public boolean isPercentage(String key) {
		Object value = attributes == null ? null : attributes.get(key);
		return percentOf(value) != null;
	}

	static float toLength(Object value, float base, float def) {
		if (value == null) {
			return def;
		}
		if (value instanceof Number) {
			return ((Number) value).floatValue();
		}
		Float percent = percentOf(value);
		if (percent != null) {
			return base * percent.floatValue() / 100f;
		}
		String s = value.toString().trim().toLowerCase();
		if (s.length() == 0 || "auto".equals(s) || "none".equals(s) || "inherit".equals(s)) {
			return def;
		}
		float factor = 1f;
		int end = s.length();
		if (s.endsWith("px")) {
			end -= 2;
		} else if (s.endsWith("pt")) {
			end -= 2;
			factor = 4f / 3f;
		} else if (s.endsWith("in")) {
			end -= 2;
			factor = 96f;
		} else if (s.endsWith("cm")) {
			end -= 2;
			factor = 96f / 2.54f;
		} else if (s.endsWith("mm")) {
			end -= 2;
			factor = 96f / 25.4f;
		} else if (s.endsWith("pc")) {
			end -= 2;
			factor = 16f;
		}
		try {
			return Float.parseFloat(s.substring(0, end).trim()) * factor;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * The percentage in a value: a "50%" string or a percentage value of the style-sheet engine
	 * (whose toString ends with '%'). Null when the value is no percentage.
	 */
	static Float percentOf(Object value) {
		if (value == null || value instanceof Number) {
			return null;
		}
		String s = value.toString().trim();
		if (s.endsWith("%")) {
			try {
				return Float.valueOf(s.substring(0, s.length() - 1).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	static int toInt(Object value, int def) {
		if (value == null) {
			return def;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (percentOf(value) != null) {
			return def;
		}
		String s = value.toString().trim();
		if (s.endsWith("px")) {
			s = s.substring(0, s.length() - 2).trim();
		}
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(s);
			} catch (NumberFormatException e2) {
				return def;
			}
		}
	}

	/** #rgb, #rrggbb, rgb(r,g,b) and the basic colour names. */
	public static Color parseColor(String s) {
		if (s == null) {
			return null;
		}
		s = s.trim().toLowerCase();
		try {
			if (s.startsWith("#")) {
				String hex = s.substring(1);
				if (hex.length() == 3) {
					hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
				}
				return new Color(Integer.parseInt(hex, 16));
			}
			if (s.startsWith("rgb")) {
				StringTokenizer st = new StringTokenizer(s.substring(s.indexOf('(') + 1, s.indexOf(')')), ", ");
				int r = Integer.parseInt(st.nextToken().trim());
				int g = Integer.parseInt(st.nextToken().trim());
				int b = Integer.parseInt(st.nextToken().trim());
				return new Color(r, g, b);
			}
		} catch (RuntimeException e) {
			return null;
		}
		String[] names = {"black", "white", "red", "green", "blue", "yellow", "gray", "grey", "silver", "maroon",
				"navy", "purple", "olive", "teal", "aqua", "fuchsia", "lime", "orange"};
		int[] rgb = {0x000000, 0xffffff, 0xff0000, 0x008000, 0x0000ff, 0xffff00, 0x808080, 0x808080, 0xc0c0c0,
				0x800000, 0x000080, 0x800080, 0x808000, 0x008080, 0x00ffff, 0xff00ff, 0x00ff00, 0xffa500};
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(s)) {
				return new Color(rgb[i]);
			}
		}
		return null;
	}

	public String getWhiteSpace() {
		String ws = getStyle("white-space", (String) null, true);
		if (ws == null && kind != null && kind.isPreformatted()) {
			ws = "pre";
		}
		return ws == null ? "normal" : ws;
	}

	public boolean isHidden() {
		return "none".equalsIgnoreCase(getStyle("display", (String) null, false))
				|| "hidden".equalsIgnoreCase(getStyle("visibility", (String) null, true));
	}

	/** display: none - the element takes no room in the layout. */
	public boolean isDisplayNone() {
		return "none".equalsIgnoreCase(getStyle("display", (String) null, false));
	}

	public boolean isSkipped() {
		return isHidden();
	}

	public boolean isRightToLeft() {
		String dir = getStyle("direction", (String) null, true);
		if (dir != null) {
			return "rtl".equalsIgnoreCase(dir);
		}
		return document != null && document.isRtl();
	}

	/** Centred by margin-left and margin-right auto, or by align=center. */
	public boolean isCentered() {
		return ("auto".equalsIgnoreCase(getStyle("margin-left", (String) null, false))
				&& "auto".equalsIgnoreCase(getStyle("margin-right", (String) null, false)))
				|| "center".equalsIgnoreCase(getStyle("align", (String) null, false));
	}

	/** Floats, inline blocks and absolutely positioned boxes take the width of their content. */
	public boolean isShrinkToFit() {
		String f = getStyle("float", (String) null, false);
		if ("left".equalsIgnoreCase(f) || "right".equalsIgnoreCase(f)) {
			return true;
		}
		if ("inline-block".equalsIgnoreCase(getStyle("display", (String) null, false))) {
			return true;
		}
		return getPositioning() == 1;
	}

	public boolean isWidthConstrained() {
		return getLength("width", 100, -1) >= 0;
	}

	public boolean isRotated() {
		String t = getStyle("transform", (String) null, false);
		return t != null && t.toLowerCase().indexOf("rotate") >= 0;
	}

	/** 0 border-box, 1 content-box (the default), 2 padding-box. */
	public int getBoxSizing() {
		String bs = getStyle("box-sizing", "content-box", false);
		if ("border-box".equalsIgnoreCase(bs)) {
			return 0;
		}
		if ("padding-box".equalsIgnoreCase(bs)) {
			return 2;
		}
		return 1;
	}

	/** The destination name of a heading or anchor. */
	public String getAnchorName() {
		String name = getStyle("melvatro-destination-name", (String) null, false);
		if (name == null) {
			name = getStyle("name", (String) null, false);
		}
		return name;
	}

	// ------------------------------------------------------------------ positioning

	/** 1 absolute (or fixed), 2 relative, 0 static. */
	public int getPositioning() {
		String p = getStyle("position", (String) null, false);
		if (p == null) {
			return 0;
		}
		if ("absolute".equalsIgnoreCase(p) || "fixed".equalsIgnoreCase(p)) {
			return 1;
		}
		if ("relative".equalsIgnoreCase(p)) {
			return 2;
		}
		return 0;
	}

	public int getPositionType() {
		return getPositioning();
	}

	public int getPositionMode() {
		return getPositioning();
	}

	public int getPosition() {
		return getPositioning();
	}

	public int getFloatType() {
		return getPositioning();
	}

	public int getRelativeOffsetX() {
		if (getPositioning() != 2) {
			return 0;
		}
		if (getStyleObject("left", false) != null) {
			return (int) getLength("left", 0, 0);
		}
		return -(int) getLength("right", 0, 0);
	}

	public int getRelativeOffsetY() {
		if (getPositioning() != 2) {
			return 0;
		}
		if (getStyleObject("top", false) != null) {
			return (int) getLength("top", 0, 0);
		}
		return -(int) getLength("bottom", 0, 0);
	}

	/** The X of the content box (the ancestor walks of the positioned leaves take it off). */
	public int getLeftOffset() {
		return getX();
	}

	public int getTopOffset() {
		return getY();
	}

	/** The relative offset of the box. */
	public int getInsetLeft() {
		return getOffsetX();
	}

	public int getInsetTop() {
		return getOffsetY();
	}

	public int getOffsetX() {
		return getRelativeOffsetX();
	}

	public int getOffsetY() {
		return getRelativeOffsetY();
	}

	public short getZIndex() {
		return (short) getStyle("z-index", 0, false);
	}

	public short getLayer() {
		return getZIndex();
	}

	/** The X of an absolutely positioned box, from its left or right style. */
	protected int computeLeftPosition(int x) {
		return x;
	}

	/** The Y of an absolutely positioned box, from its top or bottom style. */
	protected int computeTopPosition(int y) {
		return y;
	}

	public int resolveAbsoluteX(int x) {
		return computeLeftPosition(x);
	}

	public int resolveAbsoluteY(int y) {
		return computeTopPosition(y);
	}

	public int mirrorX(int x) {
		return computeLeftPosition(x);
	}

	public int toAbsoluteX(int x) {
		return computeLeftPosition(x);
	}

	public void markOutOfFlow() {
		outOfFlow = true;
	}

	public boolean isOutOfFlow() {
		return outOfFlow;
	}

	// ------------------------------------------------------------------ geometry

	public void setBounds(int x, int y, int width, int height) {
		setX(x);
		setY(y);
		setWidth(width);
		setHeight(height);
	}

	public int getX() {
		return boxX;
	}

	public void setX(int i) {
		boxX = i;
	}

	public int getY() {
		return boxY;
	}

	public void setY(int i) {
		boxY = i;
	}

	public int getWidth() {
		return boxWidth;
	}

	public void setWidth(int i) {
		boxWidth = i;
	}

	public int getHeight() {
		return boxHeight;
	}

	public void setHeight(int i) {
		boxHeight = i;
	}

	/** The stored width and height, whatever getWidth/getHeight are overridden to answer. */
	protected final int storedWidth() {
		return boxWidth;
	}

	protected final int storedHeight() {
		return boxHeight;
	}

	public void setPaddingAndMargin(int pt, int mt, int pl, int ml) {
		setPaddingTop(pt);
		setMarginTop(mt);
		setPaddingLeft(pl);
		setMarginLeft(ml);
	}

	public void setPaddingAndOffset(int pb, int ob, int pr, int or) {
		setPaddingBottom(pb);
		setOffsetBottom(ob);
		setPaddingRight(pr);
		setOffsetRight(or);
	}

	public void setBorders(int bt, int br, int bb, int bl) {
		setBorderTop(bt);
		setBorderRight(br);
		setBorderBottom(bb);
		setBorderLeft(bl);
	}

	public void resetPaddingAndMargin() {
		setPaddingAndMargin(0, 0, 0, 0);
	}

	public void resetPaddingAndOffset() {
		setPaddingAndOffset(0, 0, 0, 0);
	}

	public int getMarginLeft() {
		return marginLeft;
	}

	public void setMarginLeft(int i) {
		marginLeft = i;
	}

	public int getMarginTop() {
		return marginTop;
	}

	public void setMarginTop(int i) {
		marginTop = i;
	}

	/** The right margin (the branch base calls it the right offset). */
	public int getOffsetRight() {
		return marginRight;
	}

	public void setOffsetRight(int i) {
		marginRight = i;
	}

	/** The bottom margin (the branch base calls it the bottom offset). */
	public int getOffsetBottom() {
		return marginBottom;
	}

	public void setOffsetBottom(int i) {
		marginBottom = i;
	}

	public int getMarginRight() {
		return getOffsetRight();
	}

	public void setMarginRight(int i) {
		setOffsetRight(i);
	}

	public int getMarginBottom() {
		return getOffsetBottom();
	}

	public void setMarginBottom(int i) {
		setOffsetBottom(i);
	}

	public int getLeftMargin() {
		return getMarginLeft();
	}

	public int getRightMargin() {
		return getMarginRight();
	}

	public int getTopMargin() {
		return getMarginTop();
	}

	public int getBottomMargin() {
		return getMarginBottom();
	}

	public int getPaddingLeft() {
		return paddingLeft;
	}

	public void setPaddingLeft(int i) {
		paddingLeft = i;
	}

	public int getPaddingTop() {
		return paddingTop;
	}

	public void setPaddingTop(int i) {
		paddingTop = i;
	}

	public int getPaddingRight() {
		return paddingRight;
	}

	public void setPaddingRight(int i) {
		paddingRight = i;
	}

	public int getPaddingBottom() {
		return paddingBottom;
	}

	public void setPaddingBottom(int i) {
		paddingBottom = i;
	}

	public int getLeftPadding() {
		return getPaddingLeft();
	}

	public int getRightPadding() {
		return getPaddingRight();
	}

	public int getTopPadding() {
		return getPaddingTop();
	}

	public int getBottomPadding() {
		return getPaddingBottom();
	}

	public int getBorderLeft() {
		return borderLeft;
	}

	public void setBorderLeft(int i) {
		borderLeft = i;
	}

	public int getBorderTop() {
		return borderTop;
	}

	public void setBorderTop(int i) {
		borderTop = i;
	}

	public int getBorderRight() {
		return borderRight;
	}

	public void setBorderRight(int i) {
		borderRight = i;
	}

	public int getBorderBottom() {
		return borderBottom;
	}

	public void setBorderBottom(int i) {
		borderBottom = i;
	}

	public int getLeftBorder() {
		return getBorderLeft();
	}

	public int getRightBorder() {
		return getBorderRight();
	}

	public int getTopBorder() {
		return getBorderTop();
	}

	public int getBottomBorder() {
		return getBorderBottom();
	}

	public void setLeftBorder(int i) {
		setBorderLeft(i);
	}

	public void setRightBorder(int i) {
		setBorderRight(i);
	}

	public void setTopBorder(int i) {
		setBorderTop(i);
	}

	public void setBottomBorder(int i) {
		setBorderBottom(i);
	}

	/** Margins, borders and paddings of both sides. */
	public int getHorizontalInsets() {
		return getMarginLeft() + getBorderLeft() + getPaddingLeft() + getPaddingRight() + getBorderRight() + getMarginRight();
	}

	public int getVerticalInsets() {
		return getMarginTop() + getBorderTop() + getPaddingTop() + getPaddingBottom() + getBorderBottom() + getMarginBottom();
	}

	/** The width of the content box. */
	public int getInnerWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight() - getBorderLeft() - getBorderRight();
	}

	public void setInnerWidth(int w) {
		setWidth(w + getPaddingLeft() + getPaddingRight() + getBorderLeft() + getBorderRight());
	}

	public int getInnerHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom() - getBorderTop() - getBorderBottom();
	}

	public void setInnerHeight(int h) {
		setHeight(h + getPaddingTop() + getPaddingBottom() + getBorderTop() + getBorderBottom());
	}

	/** A cell's content height; table cells keep it apart from the row height they are stretched to. */
	public void setCellHeight(int h) {
		setInnerHeight(h);
	}

	public int getContentWidth() {
		return getInnerWidth();
	}

	public int getContentHeight() {
		return getInnerHeight();
	}

	public int getBoxWidth() {
		return getInnerWidth();
	}

	public int getLayoutWidth() {
		return getInnerWidth();
	}

	/** The right edge of the element's margin box, the element starting at x. */
	public int measureWidth(int x) {
		return x + getLeft() + getFullWidth();
	}

	/** The margin box width. */
	public int getFullWidth() {
		return getWidth() + getMarginLeft() + getMarginRight();
	}

	public int getFullHeight() {
		return getHeight() + getMarginTop() + getMarginBottom();
	}

	public int getOuterWidth() {
		return getFullWidth();
	}

	public int getOuterHeight() {
		return getFullHeight();
	}

	/** The top of the margin box in the parent's content coordinates. */
	public int getTop() {
		return getY() - getContentTop();
	}

	/** Where the element starts: the left edge of its margin box. */
	public int getStartPosition() {
		return getLeft();
	}

	public int getLeft() {
		return getX() - getMarginLeft() - getBorderLeft() - getPaddingLeft();
	}

	/** Distance from the top of the margin box to the content box. */
	public int getContentTop() {
		return contentTop;
	}

	public void setContentTop(int contentTop) {
		this.contentTop = contentTop;
	}

	public int getBaseline() {
		return baseline;
	}

	public void setBaseline(int baseline) {
		this.baseline = baseline;
	}

	public boolean isLayoutDone() {
		return layoutDone;
	}

	public void setLayoutDone(boolean done) {
		layoutDone = done;
	}

	/**
	 * Resolves margins, borders and paddings from the styles against the area's container width
	 * and sets the content box: its width from the area (an explicit width style is the area width
	 * itself), its position from the area's corner plus the left and top insets.
	 */
	public void resolveBoxMetrics(LayoutArea area) {
		resolveInsets(area.getContainerWidth());
		collapseTopMargin();
		int inner;
		if (independentWidth && getLength("width", area.getContainerWidth(), -1) >= 0) {
			inner = area.getWidth();
			if (getBoxSizing() != 1) {
				inner -= getPaddingLeft() + getPaddingRight() + getBorderLeft() + getBorderRight();
			}
		} else {
			inner = area.getWidth() - getHorizontalInsets();
		}
		setInnerWidth(Math.max(0, inner));
		setContentTop(getMarginTop() + getBorderTop() + getPaddingTop());
		setX(area.getX() + getMarginLeft() + getBorderLeft() + getPaddingLeft());
		setY(area.getY() + getContentTop());
	}

	/**
	 * Vertical margins of blocks that follow each other in the flow collapse: the gap between them
	 * is the larger of the two margins, not their sum. The top margin of a block is cut by the
	 * bottom margin of the block just before it.
	 */
	private void collapseTopMargin() {
		if (!(this instanceof BlockElement) || this instanceof TableCell || !(parent instanceof BlockElement)
				|| isFloating() || getPositioning() == 1 || getMarginTop() <= 0) {
			return;
		}
		Element previous = null;
		for (int i = parent.indexOfChild(this) - 1; i >= 0; i--) {
			Element e = parent.getChild(i);
			if (e.isDisplayNone() || (e instanceof TextElement && ((TextElement) e).isWhitespaceOnly())) {
				continue;
			}
			previous = e;
			break;
		}
		if (!(previous instanceof BlockElement || previous instanceof TableElement) || previous.isFloating()
				|| previous.getPositioning() == 1
				|| "inline-block".equalsIgnoreCase(previous.getStyle("display", (String) null, false))) {
			return;
		}
		int below = previous.getMarginBottom();
		if (below > 0) {
			setMarginTop(getMarginTop() - Math.min(below, getMarginTop()));
		}
	}

	/** Floated left or right. */
	public boolean isFloating() {
		String f = getStyle("float", (String) null, false);
		return "left".equalsIgnoreCase(f) || "right".equalsIgnoreCase(f);
	}

	/** Sets margins, borders and paddings from the styles; place and size stay. */
	public void resolveInsets() {
		Element p = getParent();
		resolveInsets(p == null ? 0 : p.getInnerWidth());
	}

	/** Sets margins, borders and paddings from the styles, percentages of the container width. */
	protected void resolveInsets(int cw) {
		int ml = (int) getLength("margin-left", cw, 0);
		int mr = (int) getLength("margin-right", cw, 0);
		int mt = (int) getLength("margin-top", cw, 0);
		int mb = (int) getLength("margin-bottom", cw, 0);
		int pl = (int) getLength("padding-left", cw, 0);
		int pr = (int) getLength("padding-right", cw, 0);
		int pt = (int) getLength("padding-top", cw, 0);
		int pb = (int) getLength("padding-bottom", cw, 0);
		setMargins(mt, mr, mb, ml);
		setPaddings(Math.max(0, pt), Math.max(0, pr), Math.max(0, pb), Math.max(0, pl));
		setBorders(borderWidth("top"), borderWidth("right"), borderWidth("bottom"), borderWidth("left"));
	}

	public void setMargins(int top, int right, int bottom, int left) {
		setMarginTop(top);
		setOffsetRight(right);
		setOffsetBottom(bottom);
		setMarginLeft(left);
	}

	public void setPaddings(int top, int right, int bottom, int left) {
		setPaddingTop(top);
		setPaddingRight(right);
		setPaddingBottom(bottom);
		setPaddingLeft(left);
	}

	public void resetMargins() {
		setMargins(0, 0, 0, 0);
	}

	public void resetBorders() {
		setBorders(0, 0, 0, 0);
	}

	/** The width of one border side, 0 when its style is none or hidden. */
	public int borderWidth(String side) {
		String style = getStyle("border-" + side + "-style", (String) null, false);
		if (style != null && ("none".equalsIgnoreCase(style) || "hidden".equalsIgnoreCase(style))) {
			return 0;
		}
		int w = (int) getLength("border-" + side + "-width", 0, -1);
		if (w < 0) {
			w = (int) getLength("border-width", 0, -1);
		}
		if (w < 0) {
			w = style == null ? 0 : 3;
		}
		return w;
	}

	// ------------------------------------------------------------------ font

	public FontFace getFontFace() {
		if (fontFace == null) {
			loadFont((String) null);
		}
		return fontFace;
	}

	/** Loads the font the styles name (font-family, font-size, font-weight, font-style). */
	public void loadFont(String text) {
		if (document == null) {
			return;
		}
		// measured with the fonts the PDF is written with when it makes a PDF
		fontFace = document.getFont(getFontFamilies(), getFontStyle(), getFontSize(), document.isPdfGeneration(), text);
	}

	public String[] getFontFamilies() {
		String family = getStyle("font-family", "serif", true);
		StringTokenizer st = new StringTokenizer(family, ",");
		String[] names = new String[st.countTokens()];
		for (int i = 0; i < names.length; i++) {
			String n = st.nextToken().trim();
			if (n.length() > 1 && (n.charAt(0) == '"' || n.charAt(0) == '\'')) {
				n = n.substring(1, n.length() - 1);
			}
			names[i] = n;
		}
		return names;
	}

	/** java.awt.Font style bits: 1 bold, 2 italic. */
	public int getFontStyle() {
		int style = isBold() ? 1 : 0;
		String fs = getStyle("font-style", "normal", true);
		if ("italic".equalsIgnoreCase(fs) || "oblique".equalsIgnoreCase(fs)) {
			style |= 2;
		}
		return style;
	}

	public boolean isBold() {
		Object w = getStyleObject("font-weight", true);
		if (w == null) {
			return kind == H1 || kind == H2 || kind == H3 || kind == H4 || kind == H5 || kind == H6 || kind == TH
					|| kind == B || kind == STRONG;
		}
		String s = w.toString();
		if ("bold".equalsIgnoreCase(s) || "bolder".equalsIgnoreCase(s)) {
			return true;
		}
		return toInt(w, 400) >= 600;
	}

	/** The font size in pixels (16 when no style gives one). */
	public int getFontSize() {
		Object value = attributes == null ? null : attributes.get("font-size");
		if (value == null || "inherit".equals(value)) {
			return parent == null ? 16 : parent.getFontSize();
		}
		float size;
		Float percent = percentOf(value);
		if (percent != null) {
			int base = parent == null ? 16 : parent.getFontSize();
			size = base * percent.floatValue() / 100f;
		} else {
			String s = value.toString().trim().toLowerCase();
			if (s.endsWith("em")) {
				int base = parent == null ? 16 : parent.getFontSize();
				try {
					size = base * Float.parseFloat(s.substring(0, s.length() - 2));
				} catch (NumberFormatException e) {
					size = base;
				}
			} else {
				size = toLength(value, 16, 16);
			}
		}
		return Math.max(1, Math.round(size));
	}

	/** The line height in pixels: the line-height style (a length or a factor) or the font's. */
	public int getLineHeight() {
		Object value = getStyleObject("line-height", true);
		int fontSize = getFontSize();
		if (value != null && !"normal".equalsIgnoreCase(value.toString())) {
			if (value instanceof Double || value instanceof Float) {
				return Math.round(((Number) value).floatValue() * fontSize);
			}
			Float percent = percentOf(value);
			if (percent != null) {
				return Math.round(fontSize * percent.floatValue() / 100f);
			}
			String s = value.toString().trim();
			boolean unit = s.length() > 0 && Character.isLetter(s.charAt(s.length() - 1));
			float f = toLength(value, fontSize, -1);
			if (f >= 0) {
				if (!unit && !(value instanceof Integer) && f < 5) {
					return Math.round(f * fontSize);
				}
				return Math.round(f);
			}
		}
		FontFace ff = getFontFace();
		if (ff != null) {
			return ff.getAscent() + ff.getDescent() + ff.getLeading();
		}
		return Math.round(fontSize * 1.2f);
	}

	// ------------------------------------------------------------------ layout and paint hooks

	/** Lays the element out in the area; the default measures it. */
	public void layout(LayoutArea area, int mode) {
		measure(area, mode);
	}

	/** Leaves size themselves here. */
	public void measure(LayoutArea area, int mode) {
	}

	public abstract void paint(int x, int y, Rectangle clip, Graphics g);

	/** Paints the element at its place in its parent: the parent's content origin is (0, y). */
	public void paintAt(int y, Rectangle clip, Graphics g, int mode) {
		paint(0, y, clip, g);
	}

	/** Prepares the device before the element paints (sets the element's colour). */
	public void preparePaint(int y, Rectangle clip, Graphics g, int mode) {
		if (g != null) {
			Color c = getStyle("color", Color.black, true);
			if (c != null) {
				g.setColor(c);
			}
		}
	}

	/** Substitutes the variables ($[page], $[total], $[title], ...) in the text below the element. */
	public void applyVariables(Map variables, int hash) {
		for (int i = 0; i < getChildCount(); i++) {
			Element child = getChild(i);
			if (child != null) {
				child.applyVariables(variables, hash);
			}
		}
	}

	public void applyDefaults(Map attrs, int level) {
	}

	/**
	 * The border-box width painted. The layout gives the blocks in BODY the width of their content;
	 * their background and borders still span the width the body gives them.
	 */
	protected int getPaintWidth() {
		int w = getWidth();
		if (this instanceof BlockElement && !(this instanceof TableCell) && !(this instanceof Box) && !independentWidth
				&& !isShrinkToFit() && parent != null && parent.getKind() == BODY) {
			w = Math.max(w, parent.getInnerWidth() - getMarginLeft() - getMarginRight());
		}
		return w;
	}

	/** Paints the background of the border box; returns the view to continue from. */
	public View paintBackground(int x, int y, Graphics g, int contentWidth, View pending, boolean pendingBreak) {
		Color bg = getStyle("background-color", (Color) null, false);
		if (bg != null && g != null) {
			Color old = g.getColor();
			g.setColor(bg);
			g.fillRect(x - getPaddingLeft() - getBorderLeft(), y - getPaddingTop() - getBorderTop(), getPaintWidth(), getHeight());
			g.setColor(old);
		}
		return pending;
	}

	/** Paints the four borders around the padding box; a legend leaves a gap in the top border. */
	public void paintBorder(int x, int y, Graphics g, int contentWidth, int legendWidth, int legendIndent) {
		if (g == null) {
			return;
		}
		int left = x - getPaddingLeft() - getBorderLeft();
		int top = y - getPaddingTop() - getBorderTop();
		int w = getPaintWidth();
		int h = getHeight();
		Color old = g.getColor();
		Color def = getStyle("border-color", getStyle("color", Color.black, true), false);
		if (getBorderTop() > 0) {
			g.setColor(getStyle("border-top-color", def, false));
			if (legendWidth > 0) {
				g.fillRect(left, top, legendIndent, getBorderTop());
				g.fillRect(left + legendIndent + legendWidth, top, w - legendIndent - legendWidth, getBorderTop());
			} else {
				g.fillRect(left, top, w, getBorderTop());
			}
		}
		if (getBorderBottom() > 0) {
			g.setColor(getStyle("border-bottom-color", def, false));
			g.fillRect(left, top + h - getBorderBottom(), w, getBorderBottom());
		}
		if (getBorderLeft() > 0) {
			g.setColor(getStyle("border-left-color", def, false));
			g.fillRect(left, top, getBorderLeft(), h);
		}
		if (getBorderRight() > 0) {
			g.setColor(getStyle("border-right-color", def, false));
			g.fillRect(left + w - getBorderRight(), top, getBorderRight(), h);
		}
		if (old != null) {
			g.setColor(old);
		}
	}

	/** The rectangle of a clip: rect(top, right, bottom, left) style, shifted by x and y. */
	protected Rectangle parseClip(int x, int y, String str) {
		return BranchElement.parseRectangle(x, y, str);
	}

	public boolean isEmptyBlock() {
		return false;
	}

	/** The href of the link the element stands in, or null. */
	public String getHyperlink() {
		for (Element e = this; e != null; e = e.getParent()) {
			if (e.getKind() == A) {
				return e.getStyle("href", (String) null, false);
			}
		}
		return getStyle("href", (String) null, false);
	}

	public String getHyperlinkTitle() {
		for (Element e = this; e != null; e = e.getParent()) {
			if (e.getKind() == A) {
				return e.getStyle("title", (String) null, false);
			}
		}
		return null;
	}

	/**
	 * Paints the box of a leaf at (x, y), its content corner: the background (the given colour, or
	 * the background-color style) and, with borders, the borders.
	 */
	protected void drawBox(int x, int y, Graphics g, int width, Color background, boolean borders) {
		if (g == null) {
			return;
		}
		Color bg = background != null ? background : getStyle("background-color", (Color) null, false);
		if (bg != null) {
			Color old = g.getColor();
			g.setColor(bg);
			g.fillRect(x - getPaddingLeft(), y - getPaddingTop(), width + getPaddingLeft() + getPaddingRight(),
					getInnerHeight() + getPaddingTop() + getPaddingBottom());
			g.setColor(old);
		}
		if (borders) {
			paintBorder(x, y, g, width, 0, 0);
		}
	}

	/** Paints the outline (outline-width, outline-color) around the border box. */
	protected void drawDecorations(int x, int y, Graphics g, int width) {
		int w = (int) getLength("outline-width", 0, 0);
		String style = getStyle("outline-style", (String) null, false);
		if (g == null || w <= 0 || style == null || "none".equalsIgnoreCase(style)) {
			return;
		}
		Color old = g.getColor();
		g.setColor(getStyle("outline-color", getStyle("color", Color.black, true), false));
		int left = x - getPaddingLeft() - getBorderLeft() - w;
		int top = y - getPaddingTop() - getBorderTop() - w;
		int ow = getWidth() + 2 * w;
		int oh = getHeight() + 2 * w;
		g.fillRect(left, top, ow, w);
		g.fillRect(left, top + oh - w, ow, w);
		g.fillRect(left, top, w, oh);
		g.fillRect(left + ow - w, top, w, oh);
		if (old != null) {
			g.setColor(old);
		}
	}

	/** Called by the branch base after a child was added (tables keep their sections). */
	public void onChildAdded(Element child) {
	}

	private int verticalOffset;

	/** Shifts the content down within the box (vertical alignment, paging). */
	public void setVerticalOffset(int offset) {
		verticalOffset = offset;
	}

	public int getVerticalOffset() {
		return verticalOffset;
	}

	/** Logs a problem of this element to the error stream when the document debugs. */
	public void logError(String message) {
		if (document == null || document.isDebugOn()) {
			System.err.println(message);
		}
	}
}
