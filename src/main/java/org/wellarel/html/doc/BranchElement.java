/*
 * Models a document-tree node that owns an ordered list of child elements and the box geometry
 * used in layout. The child Vector stays null until addChild or childIterator creates it, so
 * readers either check for null or go through getChildCount and getChild. Tree-wide operations
 * such as expandTextNodes, applyFont, countLeaves and findById recurse into BranchElement children
 * and act on TextElement leaves. Bounds, margins, paddings, borders and offsets are set by bulk
 * setters. They are read by computeMaxPosition, computeLeftPosition and computeTopPosition, which
 * also resolve CSS left, right, top and bottom values against ancestors.
 */
package org.wellarel.html.doc;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import org.wellarel.font.FontFace;

public abstract class BranchElement extends Element
{
  public boolean        flag             = false;
  protected String      className;
  private boolean       privateFlag      = false;
  /**
   * Null until the first addChild or childIterator call, so a BranchElement with no children may
   * return null from getChildren.
   */
  protected Vector      children;
  private String        elementId;
  /**
   * Most geometry fields are shorts, so setters cast int arguments and keep only the low 16 bits:
   * 40000 is stored as -25536. boundsY, boundsWidth and boundsHeight are ints and keep the full
   * value.
   */
  private short         boundsX          = 0;
  private int           boundsY          = 0;
  private int           boundsWidth      = 0;
  private int           boundsHeight     = 0;
  private short         marginLeft       = 0;
  private short         marginTop        = 0;
  private short         paddingTop       = 0;
  private short         paddingLeft      = 0;
  private short         borderLeft       = 0;
  private short         paddingRight     = 0;
  private short         borderTop        = 0;
  private short         borderBottom     = 0;
  private short         offsetRight      = 0;
  private short         offsetBottom     = 0;
  private short         paddingBottom    = 0;
  private short         borderRight      = 0;

  public BranchElement(Element parent, HashMap attrs, ElementKind style,
    Document document, CssStyleMap cssStyle)
  {
    super(parent, attrs, style, document, cssStyle);
  }

  @Override
  public String toString()
  {
    return "BranchElement(" + getType() + ") " + attributes;
  }

  /**
   * Returns the child at the given index.
   *
   * @param index the index of the wanted child
   * @return the child at <code>index</code>, or null if there is none
   */
  @Override
  public Element getChild(int index) {
    if (children == null) return null;
    // The index must be non-negative, because a negative index is not checked here and
    // Vector.elementAt throws for it. Indexes at or past the size give null.
    if (index < children.size()) {
      return (Element) children.elementAt(index);
    }
    return null;
  }

  /**
   * Returns the number of children.
   *
   * @return the number of children
   */
  @Override
  public int getChildCount() {
    if (children == null) return 0;
    return children.size();
  }

  /**
   * Creates the empty Vector if needed so callers always get an iterator; after this call
   * getChildren no longer returns null.
   */
  public Iterator childIterator()
  {
    if (children == null) children = new Vector();
    return children.iterator();
  }

  public Vector getChildren()
  {
    return children;
  }

  /**
   * Always returns false.
   *
   * @return false
   */
  @Override
  public boolean isLeaf() {
    return false;
  }

  @Override
  public void addChild(Element e)
  {
    if (children == null)
    {
      children = new Vector();
    }
    children.addElement(e);
    onChildAdded(e);
  }

  /**
   * Returns true only when elem is the first child that is not whitespace-only text; any other
   * such first child ends the search with false. For children [" ", a, b] it is true for a and
   * false for b.
   */
  public boolean containsChild(Element elem)
  {
    Element child;
    for (int i = 0; i < getChildCount(); i++)
    {
      child = getChild(i);
      if (child instanceof TextElement)
      {
        String text = ((TextElement) child).getText();
        if (text.trim().length() == 0)
        {
          continue;
        }
      }
      if (elem == child)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    return false;
  }

  /**
   * Mirrors containsChild from the end: true only when elem is the last child once trailing
   * whitespace-only text is skipped.
   */
  public boolean isLastChild(Element elem)
  {
    Element child;
    for (int i = getChildCount() - 1; i >= 0; i--)
    {
      child = getChild(i);
      if (child instanceof TextElement)
      {
        String text = ((TextElement) child).getText();
        if (text.trim().length() == 0)
        {
          continue;
        }
      }
      if (elem == child)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    return false;
  }

  /**
   * Counts TextElement descendants as a weight; branch children add their own counts and other
   * leaves add nothing.
   */
  public int countLeaves()
  {
    int nLeaves = 0;
    for (int i = 0; i < getChildCount(); i++)
    {
      Element child = getChild(i);
      if (child instanceof BranchElement)
      {
        double sub = ((BranchElement) child).countLeaves();
        if (child instanceof TableElement)
        {
          // Table subtrees weigh 2.5 times their text count.
          sub *= 2.5;
        }
        // The compound assignment casts the double sum back to int, truncating it: with nLeaves at
        // 1 and a table holding 3 text leaves, 1 + 7.5 = 8.5 becomes 8.
        nLeaves += sub;
      }
      else if (child instanceof TextElement)
      {
        nLeaves++;
      }
    }
    return nLeaves;
  }

  /**
   * Returns the largest position reached by this element or, for block and
   * cell elements, by its descendants.
   *
   * @param startY the starting position
   * @return the maximum position
   */
  public int computeMaxPosition(int startY)
  {
    // Elements other than blocks and cells return at once from their own box. Under a cell the
    // result is startY plus the full width. Elsewhere it is startY plus the X position less right
    // offset, left margin and left border, plus the full width.
    if (getType() != TYPE_BLOCK && getType() != TYPE_CELL)
    {
      if (getParent() != null && getParent().getType() == TYPE_CELL)
      {
        return startY + getFullWidth();
      }
      return startY + (getX() - getOffsetRight() - getMarginLeft() - getBorderLeft()) + getFullWidth();
    }
    // A cell replaces the passed start with its own start position, so its children are measured
    // from there.
    if(getType() == TYPE_CELL)
      startY = getStartPosition();

    // With no children the full width is returned alone, without startY added.
    if (children == null)
      return getFullWidth();
    int maxY = 0;
    for(Iterator i = children.iterator(); i.hasNext(); )
    {
      Element kid = (Element)i.next();
      if (kid instanceof BranchElement)
      {
        // Out-of-flow branch children are skipped so they do not widen the result; other branch
        // children recurse with the same start.
        if (kid instanceof FootnoteElement)
          continue;
        maxY = Math.max(maxY, ((BranchElement)kid).computeMaxPosition(startY));
        continue;
      }
      // Leaf children of box type are cast to InlineElement. Each contributes startY plus its X less
      // right offset, left margin and left border, plus its full width; other leaves contribute
      // nothing, and with none contributing the result stays 0.
      if(kid.getType() == TYPE_BOX)
      {
        int y = ((InlineElement)kid).getX()
          - ((InlineElement)kid).getOffsetRight()
          - ((InlineElement)kid).getMarginLeft()
          - ((InlineElement)kid).getBorderLeft();
        y += ((InlineElement)kid).getFullWidth();
        maxY = Math.max(maxY, startY + y);
      }
    }
    return maxY;
  }

  /**
   * Tries to find the element with given id.
   *
   * @param id the element id to find
   * @return the element with the given id
   */
  public Element findById(String id)
  {
    // Matches id against the class name, not the element id field. This element is checked first,
    // then its children in order, depth-first, and the first match is returned.
    if (getClassName() != null)
    {
      if (getClassName().equals(id))
      {
        return this;
      }
    }
    if (children != null)
    {
      for(Iterator i = children.iterator(); i.hasNext(); )
      {
        Element kid = (Element)i.next();
        // Leaves are compared directly; non-leaf children are cast to BranchElement and searched
        // recursively.
        if (kid.isLeaf())
        {
          if (kid.getClassName() != null && kid.getClassName().equals(id))
          {
            return kid;
          }
        }
        else
        {
          Element result = ((BranchElement)kid).findById(id);
          if (result != null)
          {
            return result;
          }
        }
      }
    }
    return null;
  }

  /**
   * Indicates whether this element ends with a TextElement or a
   * LineBreakElement
   */
  public boolean endsWithTextOrBreak()
  {
    if (children == null || children.isEmpty())
    {
      return false;
    }

    // A trailing TextElement has its trailing whitespace trimmed in place before true is returned,
    // so this check also changes the tree.
    Element lastChild = (Element)children.lastElement();
    if (lastChild == null)
    {
      return false;
    }
    else if (lastChild instanceof TextElement)
    {
      ((TextElement)lastChild).trimEnd();
      return true;
    }
    else if (lastChild instanceof LineBreakElement)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Replaces, down the tree, each TextElement child by the elements it
   * splits into.
   */
  public void expandTextNodes()
  {
    // getChildCount is read on every pass because children changes size as text nodes are
    // replaced.
    for (int i = 0; i < getChildCount(); i++)
    {
      Element child = getChild(i);
      if (child instanceof TextElement)
      {
        // A null list leaves the text child in place.
        ArrayList list = ((TextElement)child).split();
        if (list != null)
        {
          children.remove(i);
          children.addAll(i, list);
          // Moves i to the last inserted element so the loop resumes after the split parts: a list
          // of 3 inserted at 2 fills positions 2 to 4, and the next pass looks at 5. An empty list
          // moves i back by one, so the child that slid into position i is checked next.
          i += list.size() - 1;
        }
      }
      else if (child instanceof BranchElement)
      {
        ((BranchElement)child).expandTextNodes();
      }
    }
  }

  /**
   * Applies the given font to all TextElement children down the tree.
   */
  public void applyFont(FontFace fm)
  {
    for (int i = 0; i < getChildCount(); i++)
    {
      Element child = getChild(i);
      // Only TextElement children receive the font metrics; other leaves are left untouched.
      if (child instanceof TextElement)
      {
        ((TextElement)child).setFontMetrics(fm);
      }
      else if (child instanceof BranchElement)
      {
        ((BranchElement)child).applyFont(fm);
      }
    }
  }

  /**
   * Indicates whether this element ends with a BranchElement or a
   * LineBreakElement
   */
  public boolean endsWithBranchOrBreak()
  {
    if (children == null || children.isEmpty())
    {
      return false;
    }

    Element lastChild = (Element)children.lastElement();

    if (lastChild == null)
    {
      return false;
    }
    else if (lastChild instanceof BranchElement)
    {
      return true;
    }
    else if (lastChild instanceof LineBreakElement)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * True only when the last child is a LineBreakElement; empty or absent children give false.
   */
  public boolean endsWithBreak()
  {
    if (children == null || children.isEmpty())
    {
      return false;
    }

    Element lastChild = (Element)children.lastElement();

    if (lastChild == null)
    {
      return false;
    }
    else if (lastChild instanceof LineBreakElement)
    {
      return true;
    }

    return false;
  }

  /**
   * Parses four lengths inside parentheses, taken as top, right, bottom and left, into a Rectangle
   * shifted by x and y. Returns null when the parentheses are missing or misordered or any length
   * fails to parse; values not given stay 0.
   */
  protected static final Rectangle parseRectangle(int x, int y, String str)
  {
    final int[] dim = new int[4];

    // Only the text between the first '(' and the last ')' is used; anything before or after is
    // ignored.
    int from = str.indexOf('(');
    int to = str.lastIndexOf(')');

    if (from < 0 || to < 0 || from >= to)
    {
      return null;
    }

    str = str.substring(from + 1, to);
    StringTokenizer tokenizer = new StringTokenizer(str, ",");
    int nTokens = 0;
    while (tokenizer.hasMoreTokens())
    {
      str = tokenizer.nextToken().trim();
      if (str == null)
      {
        return null;
      }
      try
      {
        // scan first non-number character
        int iPos = 0;
        boolean isDouble = false;
        // The leading digits and dots form the number and the trimmed rest is the unit. A token
        // starting with a sign or letter has an empty number part, whose parse throws and
        // makes the whole result null.
        while (iPos < str.length() &&
          (Character.isDigit(str.charAt(iPos)) || str.charAt(iPos) == '.'))
        {
          if (str.charAt(iPos) == '.')
          {
            isDouble = true;
          }
          iPos++;
        }
        String suffix = str.substring(iPos).trim();
        // The suffixes pt, in, mm, cm and pc each select a fixed factor; any other suffix,
        // including none or px, keeps 1.
        double pxSize = 1.0; // unit factor
        if ("pt".equalsIgnoreCase(suffix))
        {
          pxSize = 1.35;
        }
        else if ("in".equalsIgnoreCase(suffix))
        {
          pxSize = 97.2;
        }
        else if ("mm".equalsIgnoreCase(suffix))
        {
          pxSize = 3.8272500000000003D;
        }
        else if ("cm".equalsIgnoreCase(suffix))
        {
          pxSize = 38.27250000000001D;
        }
        else if ("pc".equalsIgnoreCase(suffix))
        {
          pxSize = 16.200000000000003D;
        }

        if (isDouble)
        {
          float value = Float.parseFloat(str.substring(0, iPos));
          // Rounds half up: "2.5pt" gives 2.5 * 1.35 + 0.5 = 3.875, stored as 3.
          dim[nTokens] = (int)(value * pxSize + 0.5);
          if (value != 0f && dim[nTokens] == 0) // keep nonzero values from rounding to 0
          {
            dim[nTokens] = 1;
          }
        }
        else
        {
          int value = Integer.parseInt(str.substring(0, iPos));
          // "10pt" gives 10 * 1.35 + 0.5 = 14.0, stored as 14, while "7" with no unit stays 7.
          dim[nTokens] = (int)(value * pxSize + 0.5);
          if (value != 0 && dim[nTokens] == 0) // keep nonzero values from rounding to 0
          {
            dim[nTokens] = 1;
          }
        }
      }
      catch (NumberFormatException nfe)
      {
        return null;
      }
      nTokens++;
    }

    // Index 3 becomes the left edge and index 0 the top. Width is right minus left and height is
    // bottom minus top, so (10,50,40,20) gives x+20, y+10 and a 30 by 30 size.
    return new Rectangle(dim[3] + x, dim[0] + y, dim[1] - dim[3], dim[2] - dim[0]);
  }

  /**
   * Sets the mark of every ancestor whose mark is still 0 to 3.
   */
  protected void markAncestorsPositioned()
  {
    // Each ancestor is cast to BranchElement, so every parent up to the root must be one; the walk
    // ends when getParent returns null.
    BranchElement parent = this;
    while((parent = (BranchElement)parent.getParent()) != null)
    {
      if(parent.keepMode == 0)
        parent.keepMode = 3;
    }
  }

  public Element findPreviousSibling(int index) {
    // Scans backwards from index itself, skipping TextElement children that are not separators.
    // Returns the first non-text child, or null at a separator, at an index past the end, or when
    // index is negative.
    for(int i = index; i >= 0; i--) {
      Element sibling = getChild(i);
      if (sibling == null) {
        return null;
      }
      if (!(sibling instanceof TextElement)) {
        return sibling;
      }
      if (((TextElement) sibling).isSeparator())
      {
        return null;
      }
    }
    return null;
  }

  public int getLastPosition() {
    return getY();
  }

  /**
   * Offsets position of the element.
   *
   */
  public void offsetPosition(int dx)
  {
    setX(dx + getX());
  }

  public boolean hasWidth()
  {
    // Resolves the width style against a base of 100 with -1 as fallback; only a positive result
    // counts as having a width.
    float width = resolveLength("width", 100, -1);
    return  width > 0;
  }

  @Override
  public String getClassName() {
    return className;
  }

  @Override
  public void setElementId(String id) {
    elementId = id;
  }

  @Override
  public void setClassName(String className) {
    this.className = className;
  }

  /**
   * Computes the X coordinate of a positioned element.
   */
  protected int computeLeftPosition(int startX)
  {
    // The direct parent's width is the base for resolving left and right values that are not plain
    // lengths.
    int absolute = getPositioning();
    BranchElement parent = (BranchElement)getParent();
    int parentWidth = parent.getWidth();
    if(getStyleValue("left", null, false) != null)
    {
      // Results below -32767, such as the -32768 default, are passed on to resolveLength with the
      // parent width as base.
      float left = getStyleLength("left", -32768, false);
      if(left < -32767.0F)
        left = resolveLength("left", parentWidth, left);
      // For absolute placement, startX is shifted by the left value less the parent's left border.
      // Each ancestor's X and X offset is then subtracted until a BlockElement with position type 1
      // or 2 is reached, and the value is returned there. Otherwise startX is discarded, and the
      // result is left plus this element's left margin, left border and right offset.
      if(absolute != 0)
      {
        startX = (int)(startX - parent.getBorderLeft() + left);
        BranchElement container = (BranchElement)getParent();
        while(container != null)
        {
          if((container instanceof BlockElement) && (container.getPositionType() == 1 || container.getPositionType() == 2))
            return startX;
          startX = startX - container.getX() - container.getOffsetX();
          container = (BranchElement)container.getParent();
        }
      }
      else
        startX = (int)(left + getMarginLeft() + getBorderLeft() + getOffsetRight());
    }
    else if(getStyleValue("right", null, false) != null)
    {
      float right = getStyleLength("right", -32768, false);
      if(right < -32767.0F)
        right = resolveLength("right", parentWidth, right);
      if(absolute != 0)
      {
        // Absolute right placement measures from the nearest ancestor whose position type is 1 or
        // 2, cast to BranchElement; if none has that type, the direct parent is used.
        Element container = this;
        while((container = container.getParent()) != null)
        {
          if(container.getPositionType() == 1 || container.getPositionType() == 2)
          {
            parent = (BranchElement)container;
            break;
          }
        }
        startX += parent.getContentWidth() + parent.getBorderRight();
      }
      else
        startX = getDocument().getInitialUserSpaceWidth();
      // Subtracts the right distance and the full width from the reference edge: with an initial
      // user-space width of 800, right 20 and full width 100, the result is 680.
      startX = (int)(startX - (right + getFullWidth()));
    }
    return startX;
  }
  
  /**
   * Computes the Y coordinate of a positioned element.
   */
  protected int computeTopPosition(int startY)
  {
    // Mirrors computeLeftPosition vertically, with the parent's content height as the base for
    // values that need resolving.
    int absolute = getPositioning();
    BranchElement parent = (BranchElement)getParent();
    int parentHeight = parent.getContentHeight();
    if(getStyleValue("top", null, false) != null)
    {
      float top = getStyleLength("top", -32768, false);
      if(top < -32767.0F)
        top = resolveLength("top", parentHeight, top);
      if(top < -32767.0F)
        return startY;
      // Absolute top shifts startY by the top value less the parent's top border. It then
      // subtracts each ancestor's Y and Y offset until a BlockElement with position type 1 or 2 is
      // reached.
      if(absolute != 0)
      {
        startY = (int)(startY - parent.getBorderTop() + top);
        BranchElement container = (BranchElement)getParent();
        while(container != null)
        {
          if((container instanceof BlockElement) && (container.getPositionType() == 1 || container.getPositionType() == 2))
            return startY;
          startY = startY - container.getY() - container.getOffsetY();
          container = (BranchElement)container.getParent();
        }
      }
      else
      {
        // A positive startY is replaced by top plus the top padding, top border and bottom
        // padding. A zero or negative startY is only shifted by top, so startY -5 with top 10
        // gives 5.
        if(startY > 0)
          startY = (int)(top + getPaddingTop() + getBorderTop() + getPaddingBottom());
        else
          startY =(int)(startY + top);
      }
    }
    else if(getStyleValue("bottom", null, false) != null)
    {
      float bottom = getStyleLength("bottom", -32768, false);
      if(bottom < -32767.0F)
        bottom = resolveLength("bottom", parentHeight, bottom);
      if(bottom < -32767.0F)
        return startY;
      // Absolute bottom uses the nearest ancestor with position type 1 or 2, falling back to the
      // direct parent, and measures from its content height plus bottom border.
      if(absolute != 0)
      {
        Element container = this;
        while((container = container.getParent()) != null)
        {
          if(container.getPositionType() == 1 || container.getPositionType() == 2)
          {
            parent = (BranchElement)container;
            break;
          }
        }
        startY += parent.getContentHeight() + parent.getBorderBottom();
      }
      else
        startY = getDocument().getUserSpaceHeight();
      // Subtracts the bottom distance and full height from the reference edge: a user-space height
      // of 1000, bottom 50 and full height 200 give 750.
      startY = (int)(startY - (bottom + getFullHeight()));
    }
    return startY;
  }

  @Override
  public void setBounds(int x, int y, int width, int height) {
    // Only x is narrowed to short; y, width and height keep the full int range.
    boundsX = (short) x;
    boundsY = y;
    boundsWidth = width;
    boundsHeight = height;
  }

  @Override
  public void setPaddingAndMargin(int pt, int mt, int pl, int ml) {
    // All four values are narrowed to short by the casts.
    paddingTop = (short) pt;
    marginTop = (short) mt;
    paddingLeft = (short) pl;
    marginLeft = (short) ml;
  }

  @Override
  public void setBorders(int bt, int br, int bb, int bl) {
    borderTop = (short) bt;
    borderRight = (short) br;
    borderBottom = (short) bb;
    borderLeft = (short) bl;
  }

  @Override
  public void setPaddingAndOffset(int pb, int ob, int pr, int or) {
    paddingBottom = (short) pb;
    offsetBottom = (short) ob;
    paddingRight = (short) pr;
    offsetRight = (short) or;
  }

  @Override
  public int getPaddingLeft() {
    return paddingLeft;
  }

  @Override
  public void setPaddingLeft(int i) {
    paddingLeft = (short) i;
  }

  @Override
  public int getMarginLeft() {
    return marginLeft;
  }

  @Override
  public void setMarginLeft(int i) {
    marginLeft = (short) i;
  }

  @Override
  public int getMarginTop() {
    return marginTop;
  }

  @Override
  public void setMarginTop(int i) {
    marginTop = (short) i;
  }

  @Override
  public int getPaddingTop() {
    return paddingTop;
  }

  @Override
  public void setPaddingTop(int i) {
    paddingTop = (short) i;
  }

  @Override
  public void resetPaddingAndMargin() {
    paddingTop = 0;
    marginTop = 0;
    paddingLeft = 0;
    marginLeft = 0;
  }

  @Override
  public int getPaddingRight() {
    return paddingRight;
  }

  @Override
  public void setPaddingRight(int i) {
    paddingRight = (short) i;
  }

  @Override
  public int getOffsetRight() {
    return offsetRight;
  }

  @Override
  public void setOffsetRight(int i) {
    offsetRight = (short) i;
  }

  @Override
  public int getOffsetBottom() {
    return offsetBottom;
  }

  @Override
  public void setOffsetBottom(int i) {
    offsetBottom = (short) i;
  }

  @Override
  public int getPaddingBottom() {
    return paddingBottom;
  }

  @Override
  public void setPaddingBottom(int i) {
    paddingBottom = (short) i;
  }

  @Override
  public void resetPaddingAndOffset() {
    paddingBottom = 0;
    offsetBottom = 0;
    paddingRight = 0;
    offsetRight = 0;
  }

  @Override
  public int getBorderBottom() {
    return borderBottom;
  }

  @Override
  public void setBorderBottom(int i) {
    borderBottom = (short) i;
  }

  @Override
  public int getBorderLeft() {
    return borderLeft;
  }

  @Override
  public void setBorderLeft(int i) {
    borderLeft = (short) i;
  }

  @Override
  public int getBorderRight() {
    return borderRight;
  }

  @Override
  public void setBorderRight(int i) {
    borderRight = (short) i;
  }

  @Override
  public int getBorderTop() {
    return borderTop;
  }

  @Override
  public void setBorderTop(int i) {
    borderTop = (short) i;
  }

  public void resetBorders() {
    borderTop = 0;
    borderRight = 0;
    borderBottom = 0;
    borderLeft = 0;
  }

  @Override
  public int getHeight() {
    return boundsHeight;
  }

  @Override
  public void setHeight(int i) {
    boundsHeight = i;
  }

  @Override
  public int getWidth() {
    return boundsWidth;
  }

  @Override
  public void setWidth(int i) {
    boundsWidth = i;
  }

  @Override
  public int getX() {
    return boundsX;
  }

  @Override
  public void setX(int i) {
    boundsX = (short) i;
  }

  @Override
  public int getY() {
    return boundsY;
  }

  @Override
  public void setY(int i) {
    boundsY = i;
  }

  @Override
  public boolean isPrivateFlag() {
    return privateFlag;
  }

  @Override
  public void setPrivateFlag(boolean b) {
    privateFlag = b;
  }

  /**
   * Returns the child just before kid, or null when kid is first or there are no children. If kid
   * is not a child at all, the last child is returned.
   */
  public Element getPreviousChild(Element kid) {
    if(children == null)
      return null;
    Element prev = null;
    for(Iterator i = children.iterator(); i.hasNext(); )
    {
      Element child = (Element)i.next();
      if(child == kid)
        return prev;
      prev = child;
    }
    return prev;
  }

}
