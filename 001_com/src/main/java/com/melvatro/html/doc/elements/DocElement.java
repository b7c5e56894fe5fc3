/*
 * Base class for nodes of a styled HTML document tree. Each node holds its parent container, a
 * StyleUtil style object, its parsed tag and a DocumentState, and adds itself to the parent's
 * child list when it is constructed. Style-derived properties (font, font size, line height,
 * position, white-space, alignment, float, visibility, word break, text transform) are read
 * through getDocument() on first use and cached, either in fields or in separate bit ranges of
 * cachedFlags. Tree walks such as flattening, anchor pruning, dumping and the search for the last
 * text treat a null from getChildren() as a leaf, so only subclasses that return children take
 * part in them.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssDefaults;
import com.melvatro.css.CssPropertyValue;
import com.melvatro.fonts.FontMetricsData;
import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.StyleUtil;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.util.Display;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlTag;
import com.melvatro.html.parser.HtmlTagType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class DocElement implements ElementNode {
  public
  static final int POSITION_STATIC = 0;
  public
  static final int POSITION_RELATIVE = 1;
  public
  static final int POSITION_ABSOLUTE = 2;
  /**
   * Follows POSITION_ABSOLUTE, giving 3.
   */
  public
  static final int POSITION_FIXED = POSITION_ABSOLUTE + 1;
  public
  static final String LEFT_VALUE = "left";
  public
  static final String BOTTOM_VALUE = "bottom";

  protected static final short TYPE_TEXT = 0;
  protected static final short TYPE_BLOCK = 1;
  protected static final short TYPE_INLINE = 2;
  protected static final short TYPE_TABLE = 3;
  protected static final short TYPE_LIST = 4;
  protected static final short TYPE_OTHER = 5;

  /**
   * Sentinel integer value shared with subclasses.
   */
  protected static final int UNSET_VALUE = -10000;

  private ContainerElement parent;
  protected StyleUtil document;
  public HtmlTag tag;
  private DocumentState context;
  protected FontMetricsData font;
  /**
   * Negative means not yet computed; getFontSize() fills it in and clamps it to at least 0.
   */
  protected float fontSize = -1;
  /**
   * Values of 0 or less mean not yet computed, so a line height that resolves to 0 is recomputed
   * on every call.
   */
  protected float cachedLineHeight = -1;
  /**
   * Packed lazy caches read from the style: bits 0-3 vertical align, 4-7 text transform, 8-9
   * visibility, 10-12 word break, 13-15 position, 16-18 white-space, 19-22 text align, 23-25
   * float, 26-28 breakability. A field of all zeros means not computed, so each getter stores its
   * value together with a set marker bit (or as a code starting at 1), which lets a real result of
   * 0 be cached too.
   */
  protected int cachedFlags = 0;

  protected Length lineHeight;

  /**
   * The node joins the parent's child list from inside this constructor, so the parent sees it
   * before any subclass constructor body has run.
   */
  public DocElement(
    final ContainerElement parent, final StyleUtil document, final HtmlTag tag, final DocumentState context) {
    super();
    this.parent = parent;
    this.tag = tag;
    this.document = document;
    this.context = context;
    if (parent != null) {
      parent.addChild(this);
    }
  }

  @Override
  public RenderContext getRenderer() {
    return context == null ? null : context.getRenderer();
  }

  @Override
  public boolean isImpl() {
    return false;
  }

  @Override
  public CssDefaults getPublicStyle() {
    return getDocument().getDefaults();
  }

  @Override
  public String getText() {
    return "";
  }

  @Override
  public DocumentState getContext() {
    return context;
  }

  @Override
  public ContainerElement getParent() {
    return parent;
  }

  /**
   * Returns this node if it is a block; otherwise it climbs parent links until it reaches the
   * nearest BlockElement ancestor.
   */
  @Override
  public BlockElement getParentBlock() {
    if (this instanceof BlockElement) {
      return (BlockElement) this;
    }
    ContainerElement parent = getParent();
    while (!(parent instanceof BlockElement)) {
      parent = parent.getParent();
    }
    return (BlockElement) parent;
  }

  @Override
  public void setParent(final ContainerElement parent) {
    this.parent = parent;
  }

  /**
   * Scans the parent's children by identity and keeps the previously visited entry. It returns
   * null when there is no parent, when this node is the first child, or when this node is not in
   * the list.
   */
  @Override
  public ElementNode getPreviousSibling() {
    final ContainerElement parent = getParent();
    if (parent == null) {
      return null;
    }
    ElementNode ret = null;
    final Vector global = parent.getChildren();
    for (int i = 0, size = global.size(); i < size; i++) {
      final ElementNode el = (ElementNode) global.get(i);
      if (el == this) {
        return ret;
      }
      ret = el;
    }
    return null;
  }

  @Override
  public StyleUtil getDocument() {
    // Every access points the style's owner at this node's parent before handing the style out, so
    // lookups that depend on the owner resolve against the parent.
    document.setOwner(parent);
    return document;
  }

  public StyleUtil createStyledDocument(final DocumentState doc) {
    // Anchors select with false and all other nodes with true; the selected style is interned in
    // the given DocumentState.
    return doc.intern(document.selectFor(!(this instanceof AnchorElement)));
  }

  @Override
  public FontMetricsData getFont() {
    if (font == null) {
      final String[] families = getDocument().getStrings("font-family");
      final String style = getDocument().getString("font-style", "normal");
      final String weight = getDocument().getString("font-weight", "normal");
      // Bit 1 marks bold and bit 2 marks italic, the same flags passed to the font cache.
      int fontStyle = 0;
      if (weight.equals("bold") || weight.equals("bolder")) {
        fontStyle |= 1; // bold
      }
      else {
        try {
          final Integer iWeight = Integer.parseInt(weight);
          // Numeric weights count as bold only when they are a multiple of 100 above 500: "600"
          // and "900" are bold, while "500" and "650" are not.
          if (iWeight % 100 == 0 && iWeight > 500) {
            fontStyle |= 1; // bold
          }
        }
        catch (final NumberFormatException ignored) {
        }
      }
      if (style.equals("italic") || style.equals("oblique")) {
        fontStyle |= 2; // italic
      }
      // If the font cache throws ForcedTerminationException, font stays null and the lookup is
      // tried again on the next call.
      final float size = getFontSize();
      try {
        font = context.getFontCache().getFontMetrics(families, fontStyle, size, null);
      }
      catch (ForcedTerminationException e) {
      }
    }
    return font;
  }

  @Override
  public float getFontSize() {
    if (fontSize < 0) {
      fontSize = Math.max(0, getDocument().getFontSize());
    }
    return fontSize;
  }

  @Override
  public float getDefaultFontSize() {
    return getContext().getDefaultFontSize();
  }

  @Override
  public float getLineHeight() {
    if (cachedLineHeight <= 0) {
      // These two calls fill the lineHeight and fontSize fields, which the branches below read
      // directly.
      getLineHeightLength();
      getFontSize();
      if (lineHeight != null && lineHeight != Length.UNSET) {
        if (lineHeight == Length.NORMAL) {
          // "normal" uses 1.2 times the font size, so a 10px font gives 12.
          cachedLineHeight = 1.2f * fontSize;
        }
        else if (lineHeight.isEm()) {
          cachedLineHeight = lineHeight.getNumber() * fontSize;
        }
        else if (lineHeight.isEx()) {
          // ex values are scaled by the full font size, the same way as em.
          cachedLineHeight = lineHeight.getNumber() * fontSize;
        }
        else {
          cachedLineHeight = lineHeight.resolve(1, this);
        }
      }
      else {
        // With no line-height set, the font's max ascent plus max descent is used; without metrics
        // the fallback is 1.2 times the font size.
        final FontMetricsData fd = getFont();
        if (fd != null && fd.getMetrics() != null) {
          cachedLineHeight = fd.getMetrics().getMaxAscent() + fd.getMetrics().getMaxDescent();
        }
        else {
          cachedLineHeight = getFontSize() * 1.2f;
        }
      }
      cachedLineHeight = Math.max(0, cachedLineHeight);
    }
    return cachedLineHeight;
  }

  public Length getLineHeightLength() {
    if (lineHeight == null) {
      lineHeight = getDocument().getLineHeight();
    }
    return lineHeight;
  }

  @Override
  public Length getWidth() {
    return getDocument().getLength("width");
  }

  @Override
  public HtmlTag getTag() {
    return tag;
  }

  @Override
  public String getTagString() {
    return tag.toString();
  }

  @Override
  public java.util.List<ElementNode> getChildren() {
    return null;
  }

  @Override
  public ElementNode findChild(final ElementNode seeked) {
    return null;
  }

  @Override
  public abstract boolean isBlockLevel();

  @Override
  public void removeUnusedAnchors() {
    if (getTag() == HtmlTagType.HIDDEN) {
      return;
    }
    final java.util.List children = getChildren();
    if (children == null) {
      return;
    }
    // The list is walked backwards so that removing entry i does not shift entries not yet
    // visited. An anchor is removed only when it has no children and has both a name and an id
    // attribute.
    for (int i = children.size() - 1; i >= 0; i--) {
      final ElementNode child = (ElementNode) children.get(i);
      if (child instanceof AnchorElement &&
          child.getChildCount() < 1 &&
          child.getDocument().getAttributeValue("name") != null &&
          child.getDocument().getAttributeValue("id") != null) {
        children.remove(i);
      }
    }
  }

  @Override
  public java.util.List<ElementNode>
  collectFlattenedChildren(java.util.List<ElementNode> result, final PageRenderer report) {
    // A null result starts a new list, and the same list is then passed down through the recursion
    // and returned.
    if (result == null) {
      result = new ArrayList<ElementNode>();
    }
    final java.util.List children = getChildren();
    if (children == null) {
      return result;
    }
    for (final Object child1 : children) {
      final ElementNode child = (ElementNode) child1;
      // Before placement, each child's href is reported as an annotation, and its id and name as
      // keywords, when a PageRenderer is given.
      final CssPropertyValue val = child.getDocument().getValue("href");
      if (val != null && report != null) {
        report.onAnnotation(val.toString());
      }
      // registers all anchor names / ids of the document
      CssPropertyValue id = child.getDocument().getValue("id");
      if (id != null && report != null) {
        report.onKeyword(id.toString());
      }
      id = child.getDocument().getValue("name");
      if (id != null && report != null) {
        report.onKeyword(id.toString());
      }
      // Visible anchors are replaced in the result by whatever their own collectFlattenedChildren
      // appends. For example, children [text, a[b, c]] flatten to [text, b, c], while a hidden
      // anchor is added as one element.
      if (child instanceof AnchorElement &&
          !child.getDocument().isHidden() ) {
        ((AnchorElement) child).collectFlattenedChildren(result, report);
      }
      else {
        result.add(child);
      }
    }
    return result;
  }

  @Override
  public int indexOfChild(final ElementNode child) {
    // Searches from the last child to the first by identity and returns -1 when the child is
    // absent.
    for (int i = getChildCount() - 1; i >= 0; i--) {
      if (getChild(i) == child) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public void setAttributeOnChildren(final String attrname, final String attrvalue) {
    final java.util.List v = getChildren();
    if (v == null) {
      return;
    }
    final int size = v.size();
    for (int i = 0; i < size; i++) {
      final ElementNode current = (ElementNode) v.get(i);
      current.setAttributeOnChildren(attrname, attrvalue);
    }
  }

  @Override
  public void renderChildren(final RenderContext generator, final Map<String, String> expander) {
    final java.util.List v = getChildren();
    if (v == null) {
      return;
    }
    final int vsize = v.size();
    for (int i = 0; i < vsize; i++) {
      final ElementNode child = (ElementNode) v.get(i);
      child.renderChildren(generator, expander);
    }
  }

  @Override
  public String toString() {
    // Produces for example <p style="..."/> for a childless node with a non-empty style; the "/"
    // appears only when there are no children, and " IMPL" is appended when isImpl() is true.
    return "<" + tag +
           ((document != null && document.toString().length() > 0) ? " style=\"" + document.toString() + "\"" : "") +
           (getChildCount() == 0 ? "/" : "") + ">" + (isImpl() ? " IMPL" : "");
  }

  @Override
  public String dump(final int depth) {
    final StringBuilder b = new StringBuilder();
    b.append(toString());
    if (getChildCount() > 0) {
      ElementNode prev = null;
      for (int i = 0; i < getChildCount(); i++) {
        final ElementNode el = getChild(i);
        // A newline goes before every block or break child, and before an inline child that
        // directly follows a block.
        if (el instanceof BlockElement || el instanceof BreakElement || !(el instanceof BlockElement) && (prev instanceof BlockElement)) {
          b.append('\n');
        }
        b.append(el.dump(depth));
        // A newline also follows a break child, and follows a block when it is the last child.
        if (el instanceof BlockElement && i == getChildCount() - 1 || el instanceof BreakElement) {
          b.append('\n');
        }
        prev = el;
      }
      b.append("</").append(getTag()).append(">");
    }
    if (getTag() == HtmlTagType.NEWLINE) {
      b.append('\n');
    }
    return b.toString();
  }

  @Override
  public ReplacedElement findLastTextBlock() {
    // Climbs to the nearest enclosing BlockElement and searches its content; returns null if no
    // ancestor is a block.
    ElementNode textBlock = this;
    while (!(textBlock instanceof BlockElement)) {
      if (textBlock.getParent() == null) {
        return null;
      }
      textBlock = textBlock.getParent();
    }
    return ((DocElement) textBlock).findLastText();
  }

  /**
   * Searches children from the end for the last ReplacedElement with non-empty text. Floating and
   * hidden children are skipped. Anchors, and children whose public style text contains "inline",
   * are searched recursively. Any other visible, non-floating child ends the search with null, so
   * text before a block-like child is never returned.
   */
  public ReplacedElement findLastText() {
    if (!(this instanceof ContainerElement)) {
      return null;
    }

    final Vector children = ((ContainerElement) this).getChildren();
    if (children != null) {
      for (int i = children.size() - 1; i >= 0; i--) {
        final ElementNode el = (ElementNode) children.get(i);

        if (el instanceof ReplacedElement) {
          final ReplacedElement textBlock = (ReplacedElement) el;
          if (textBlock.getText().length() == 0) {
            continue;
          }
          return textBlock;
        }

        if (!el.isFloating() && !el.getDocument().isHidden()) {
          if (!(el instanceof AnchorElement) && (el.getPublicStyle() == null || el.getPublicStyle().toString().indexOf("inline") < 0)) {
            return null;
          }
          final ReplacedElement textBlock = ((DocElement) el).findLastText();
          if (textBlock != null) {
            return textBlock;
          }
        }
      }
    }
    return null;
  }

  @Override
  public boolean isReplaced() {
    return false;
  }

  @Override
  public Display getDisplay() {
    return Display.DEFAULT;
  }

  @Override
  public boolean isReplacedBlock() {
    return false;
  }

  /**
   * Integer and Double become fixed lengths, a Length is returned as is, CssDefaults.AUTO becomes
   * an auto length of 0, and anything else, including null, becomes a fixed length of 0.
   */
  public static Length parseLength(final Object object, final boolean relative) {
    if (object instanceof Integer) {
      return Length.of(Length.LengthUnit.Fixed, ((Integer) object).intValue());
    }
    else if (object instanceof Double) {
      return Length.of(Length.LengthUnit.Fixed, ((Double) object).floatValue());
    }
    else if (object instanceof Length) {
      return (Length) object;
    }
    else if (object == CssDefaults.AUTO) {
      return Length.of(Length.LengthUnit.Auto, 0.0f);
    }
    else {
      return Length.of(Length.LengthUnit.Fixed, 0.0f);
    }
  }

  @Override
  public boolean isAbsolute() {
    // Compares against the value 1, which getPositionType() returns for position "absolute".
    return getPositionType() == POSITION_RELATIVE;
  }

  @Override
  public boolean isFixed() {
    // Compares against the value 2, which getPositionType() returns for "fixed", "sticky" and
    // "running".
    return getPositionType() == POSITION_ABSOLUTE;
  }

  /**
   * Result is 0 for any other position value, 1 for ABSOLUTE and 2 for FIXED, STICKY or RUNNING.
   * The code plus 4 is stored in bits 13-15, so bit 15 marks the cache as filled and the low two
   * bits give the value back.
   */
  public int getPositionType() {
    int ret = POSITION_STATIC;
    if ((cachedFlags >> 13 & 7) == 0) {
      final Object val = getDocument().getRawValue("position");
      if (val == CssDefaults.ABSOLUTE) {
        ret++;
      }
      else if (val == CssDefaults.FIXED || val == CssDefaults.STICKY || val == CssDefaults.RUNNING) {
        ret += 2;
      }
      cachedFlags |= (ret + 4) << 13;
    }
    else {
      ret = cachedFlags >> 13 & 3;
    }
    return ret;
  }

  /**
   * Stores 4 or 5 in bits 26-28; bit 28 marks the cache as filled and bit 26 holds whether the
   * style reports the node as breakable.
   */
  public boolean canBreakInside() {
    int ret = 0;
    if ((cachedFlags >> 26 & 7) == 0) {
      if (getDocument().isBreakable()) {
        ret++;
      }
      cachedFlags |= (ret + 4) << 26;
    }
    else {
      ret = cachedFlags >> 26 & 1;
    }
    return ret > 0;
  }

  @Override
  public CssPropertyValue getPageBreakBefore() {
    return getDocument().getValue("page-break-before");
  }

  @Override
  public CssPropertyValue getPageBreakAfter() {
    return getDocument().getValue("page-break-after");
  }

  @Override
  public boolean hasAutoOffsets() {
    final Length left = getDocument().getLength("left");
    final Length right = getDocument().getLength("right");
    final Length top = getDocument().getLength("top");
    final Length bottom = getDocument().getLength("bottom");
    // False when left and right are both auto, or when top and bottom are both auto. For example,
    // left 10px with right, top and bottom all auto gives false, because the vertical pair is
    // entirely auto.
    return !(left.isAuto() && right.isAuto() || top.isAuto() && bottom.isAuto());
  }

  @Override
  public boolean isVisible() {
    int vis;
    // Stores 2 or 3 in bits 8-9; bit 9 marks the cache as filled and bit 8 holds visibility.
    if ((cachedFlags >> 8 & 3) == 0) {
      vis = getDocument().isVisible() ? 1 : 0;
      cachedFlags |= (vis + 2) << 8;
    }
    else {
      vis = cachedFlags >> 8 & 1;
    }
    return vis != 0;
  }

  @Override
  public boolean isReplacedElement() {
    return false;
  }

  @Override
  public StyleUtil.WhiteSpace getWhiteSpace() {
    // White-space is cached as codes 1 to 6 in bits 16-18; since no code is 0, a zero field means
    // not yet read.
    if ((cachedFlags >> 16 & 7) == 0) {
      int code = 0;
      final StyleUtil.WhiteSpace replace = getDocument().getWhiteSpace();
      switch (replace) {
        case Normal: {
          code = 1;
          break;
        }
        case Pre: {
          code = 2;
          break;
        }
        case Nowrap: {
          code = 3;
          break;
        }
        case PreWrap: {
          code = 4;
          break;
        }
        case PreLine: {
          code = 5;
          break;
        }
        case BreakSpaces: {
          code = 6;
          break;
        }
      }
      cachedFlags |= code << 16;
      return replace;
    }
    else {
      switch (cachedFlags >> 16 & 7) {
        case 1:
          return StyleUtil.WhiteSpace.Normal;
        case 2:
          return StyleUtil.WhiteSpace.Pre;
        case 3:
          return StyleUtil.WhiteSpace.Nowrap;
        case 4:
          return StyleUtil.WhiteSpace.PreWrap;
        case 5:
          return StyleUtil.WhiteSpace.PreLine;
        case 6:
          return StyleUtil.WhiteSpace.BreakSpaces;
        default:
          return StyleUtil.WhiteSpace.Normal;
      }
    }
  }

  @Override
  public StyleUtil.HorizontalAlign getTextAlign() {
    // Text-align uses codes 1 to 8 in bits 19-22, which needs four bits because 8 does not fit in
    // three.
    if ((cachedFlags >> 19 & 15) == 0) {
      int code = 0;
      final StyleUtil.HorizontalAlign replace = getDocument().getTextAlign();
      switch (replace) {
        case Unset: {
          code = 1;
          break;
        }
        case Start: {
          code = 2;
          break;
        }
        case End: {
          code = 3;
          break;
        }
        case Left: {
          code = 4;
          break;
        }
        case Right: {
          code = 5;
          break;
        }
        case Center: {
          code = 6;
          break;
        }
        case Justify: {
          code = 7;
          break;
        }
        case MatchParent: {
          code = 8;
          break;
        }
      }
      cachedFlags |= code << 19;
      return replace;
    }
    else {
      switch (cachedFlags >> 19 & 15) {
        case 1:
          return StyleUtil.HorizontalAlign.Unset;
        case 2:
          return StyleUtil.HorizontalAlign.Start;
        case 3:
          return StyleUtil.HorizontalAlign.End;
        case 4:
          return StyleUtil.HorizontalAlign.Left;
        case 5:
          return StyleUtil.HorizontalAlign.Right;
        case 6:
          return StyleUtil.HorizontalAlign.Center;
        case 7:
          return StyleUtil.HorizontalAlign.Justify;
        case 8:
          return StyleUtil.HorizontalAlign.MatchParent;
        default:
          return StyleUtil.HorizontalAlign.Unset;
      }
    }
  }

  @Override
  public StyleUtil.HorizontalAlign resolveTextAlign(final StyleUtil.HorizontalAlign parentVal) {
    final StyleUtil.HorizontalAlign align = getTextAlign();
    if (align == StyleUtil.HorizontalAlign.Unset) {
      return parentVal;
    }
    else {
      return align;
    }
  }

  @Override
  public StyleUtil.FloatSide getFloat() {
    // Float side is cached as codes 1 to 5 in bits 23-25.
    if ((cachedFlags >> 23 & 7) == 0) {
      int code = 0;
      final StyleUtil.FloatSide replace = getDocument().getFloat();
      switch (replace) {
        case None -> {
          code = 1;
        }
        case Left -> {
          code = 2;
        }
        case Right -> {
          code = 3;
        }
        case InlineStart -> {
          code = 4;
        }
        case InlineEnd -> {
          code = 5;
        }
      }
      cachedFlags |= code << 23;
      return replace;
    }
    else {
      switch (cachedFlags >> 23 & 7) {
        case 1:
          return StyleUtil.FloatSide.None;
        case 2:
          return StyleUtil.FloatSide.Left;
        case 3:
          return StyleUtil.FloatSide.Right;
        case 4:
          return StyleUtil.FloatSide.InlineStart;
        case 5:
          return StyleUtil.FloatSide.InlineEnd;
        default:
          return StyleUtil.FloatSide.None;
      }
    }
  }

  @Override
  public boolean isFloating() {
    final StyleUtil.FloatSide val = getFloat();
    if (val == StyleUtil.FloatSide.Left || val == StyleUtil.FloatSide.Right) {
      return true;
    }
    if (val == StyleUtil.FloatSide.InlineStart) {
      return true;
    }
    if (val == StyleUtil.FloatSide.InlineEnd) {
      return true;
    }
    return false;
  }

  public int getVerticalAlign() {
    // The style value plus 8 is stored in the low four bits; bit 3 marks the cache as filled and
    // the low three bits are returned, so values from 0 to 7 round-trip.
    if ((cachedFlags & 0xf) == 0) {
      final int value = getDocument().getVerticalAlign();
      cachedFlags |= value + 8;
    }
    return cachedFlags & 7;
  }

  /**
   * Returns 0 for normal or null, 1 for "break-all" and 2 for "keep-all", matched
   * case-insensitively. The code plus 4 is cached in bits 10-12.
   */
  public int getWordBreakMode() {
    int ret = 0;
    if ((cachedFlags >> 10 & 7) == 0) {
      final String str = getDocument().getWordBreak();
      if (str != null) {
        if ("break-all".equalsIgnoreCase(str)) {
          ret++;
        }
        else if ("keep-all".equalsIgnoreCase(str)) {
          ret += 2;
        }
      }
      cachedFlags |= (ret + 4) << 10;
    }
    else {
      ret = cachedFlags >> 10 & 3;
    }
    return ret;
  }

  public String getWordBreak() {
    String ret = "normal";
    final int mode = getWordBreakMode();
    if (mode > 0) {
      if ((mode & 1) != 0) {
        ret = "break-all";
      }
      else if ((mode & 2) != 0) {
        ret = "keep-all";
      }
    }
    return ret;
  }

  /**
   * Returns 0 for none, 1 for uppercase, 2 for lowercase and 4 for capitalize, matched
   * case-insensitively. The code plus 8 is cached in bits 4-7.
   */
  public int getTextTransformMode() {
    int ret = 0;
    if ((cachedFlags >> 4 & 15) == 0) {
      final String str = getDocument().getTextTransform();
      if (str != null) {
        if ("uppercase".equalsIgnoreCase(str)) {
          ret++;
        }
        else if ("lowercase".equalsIgnoreCase(str)) {
          ret += 2;
        }
        else if ("capitalize".equalsIgnoreCase(str)) {
          ret += 4;
        }
      }
      cachedFlags |= (ret + 8) << 4;
    }
    else {
      ret = cachedFlags >> 4 & 7;
    }
    return ret;
  }

  public String getTextTransform() {
    if ((cachedFlags >> 4 & 15) == 0) {// lazy evaluation
      getTextTransformMode();
    }
    // Reads the cached bits directly, so the call above must have filled them first.
    final int val = cachedFlags >> 4 & 7;

    if (val > 0) {
      if ((val & 1) != 0) {
        return "uppercase";
      }
      if ((val & 2) != 0) {
        return "lowercase";
      }
      if ((val & 4) != 0) {
        return "capitalize";
      }
    }
    return "normal";
  }

}
