/*
 * Implements a text-box element of the DOTS style that measures one dot as the width of " ." in
 * its font. Its full width and height come from the width and height styles plus the spacing
 * loaded by loadDimensions. paint places it at default offsets before drawing its content.
 * getDotCount asks TextElement how many dots fit the line width.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;
import org.wellarel.font.FontFace;

public class DotsElement extends InlineElement
{
  private boolean initialized = false;
  private int dotWidth = 4;

  public DotsElement(Element parent, HashMap attrs, Document document, CssStyleMap cssStyle)
  {
    super(parent, attrs, DOTS, document, cssStyle);

    if (parent != null && parent.getType() == TYPE_CELL)
    {
      // Under a cell, the attributes are copied and background-color is removed from the copy, so
      // the map passed in stays unchanged.
      attributes = (HashMap) attrs.clone();
      attributes.remove("background-color");
    }
    setContent(null);
    dotWidth = fontMetrics.stringWidth(" .");
  }

  public int getDotWidth()
  {
    return dotWidth;
  }

  @Override
  public String toString()
  {
    return "DotsElement(" + getType() + ") " + attributes;
  }

  public Font getFont()
  {
    return fontMetrics.getFont();
  }

  public Color getColor()
  {
    return getStyleColor("color", Color.black, true);
  }

  public Color getBackgroundColor()
  {
    return getStyleColor("background-color", null, false);
  }

  public FontFace getFontMetrics()
  {
    return fontMetrics;
  }

  @Override
  public int getFullHeight()
  {
    if (!initialized)
      loadDimensions();
    return getHeight() + getPaddingBottom() + getPaddingTop();
  }

  @Override
  public int getFullWidth()
  {
    if (!initialized)
      loadDimensions();
    return getWidth() + getOffsetRight() + getMarginLeft();
  }

  private void loadDimensions()
  {
    // The width style defaults to one dot width and the height style to 4; a negative result
    // leaves the current size in place.
    int width = getStyleInt("width", dotWidth);
    if (width >= 0)
    {
      setWidth(width);
    }
    int height = getStyleInt("height", 4);
    if (height >= 0)
    {
      setHeight(height);
    }
    computeSpacing(this, true);
  }

  @Override
  public void paint(int startX, int startY, Rectangle drawingRect, Graphics g)
  {
    if (isHidden())
    {
      return;
    }

    // Zero or negative coordinates are replaced with offsets built from spacing values before
    // drawing.
    if (getX() <= 0)
    {
      setX(getMarginLeft());
    }

    if (getY() <= 0)
    {
      setY(getPaddingBottom() + getPaddingTop());
    }

    paintContent(startX + getX(), startY + getY(), g, getWidth());
  }

  /**
   * The dots painted: " ." as often as it fits the width.
   */
  @Override
  protected String getContentText()
  {
    StringBuffer dots = new StringBuffer();
    for (int i = getDotCount(); i > 0; i--)
      dots.append(" .");
    return dots.toString();
  }

  public int getDotCount()
  {
    float lineWidth = getLineWidth();
    int fontSize = getFontSize();
    return TextElement.countFitting(getFontMetrics(), lineWidth, fontSize);
  }

  @Override
  public void applyDefaults(Map attrs, int level)
  {
  }
}
