package org.wellarel.melvatro.pdf;

import java.awt.Color;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Produces PDF output from drawn objects.
 */

public class PD4OutputStream extends PD4PdfBase {

  private double fontSize = 12.0;
  protected int pageHeight = 842;
  private int pageBottom = 842;
  private int defaultPageWidth = 595;
  protected int unprintedTextAreaStart = 842;
  protected int alreadyPrintedTextOffset = 0;
  private int unprintedAreaStart = 0;
  private StringBuffer contentStream = new StringBuffer();
  private StringBuffer auxiliaryContent = new StringBuffer();
  private float strokeWidth = 1.0F;
  private boolean outputPending;
  private int pageColumn;
  private boolean clipCheckDisabled;
  private boolean streamFlag;
  private int opacity = 255;

  public void addOutlineEntry(int drawPoint, String text, String dest) {
    if (dest == null && text == null) {
      return;
    }
    drawPoint = toScaledY(drawPoint);
    if (drawPoint < 0 || drawPoint < alreadyPrintedTextOffset) {
      return;
    }
    // A point whose line of text would reach the page bottom adds nothing now; its position goes
    // to the three area-start updates instead.
    if (drawPoint + fontSize >= pageBottom) {
      updateUnprintedAreaStart(drawPoint);
      updateUnprintedTextAreaStart(drawPoint);
      updatePrintableAreaStart(drawPoint);
      return;
    }
    OutlineEntry last = null;
    if (outlines == null) {
      outlines = new ArrayList();
    } else {
      // The new entry is chained after the last entry in the list, whatever that entry's level.
      last = (OutlineEntry) outlines.get(outlines.size() - 1);
    }
    // An empty or null dest falls back to the text, which is null when only an empty dest was
    // given.
    if (dest == null || dest.length() == 0) {
      dest = text;
    }
    int y = toPdfY(drawPoint);
    // Duplicates are found by hash code alone, so an earlier entry with the same text hash blocks
    // this one; every null text shares key 0.
    int key = text == null ? 0 : text.hashCode();
    for (Iterator i = outlines.iterator(); i.hasNext();) {
      OutlineEntry p = (OutlineEntry) i.next();
      if (p.key == key) {
        return;
      }
    }
    OutlineEntry out = new OutlineEntry(text, dest, key, pageCounter, y, 1);
    outlines.add(out);
    if (last != null) {
      last.next = out.ref.number;
      out.prev = last.ref.number;
    }
  }

  /**
   * Adds an entry with y 0, no position check and no duplicate check. Level 1 entries are chained
   * after the last level-1 entry; deeper ones are also attached as children of the entry
   * ensureLevel returns.
   */
  public void addOutlineLevel(String text, int level, String dest) {
    if (dest == null && text == null) {
      return;
    }
    OutlineEntry last1 = null;
    if (outlines == null) {
      outlines = new ArrayList();
    }
    int key = text == null ? 0 : text.hashCode();
    for (Iterator i = outlines.iterator(); i.hasNext();) {
      OutlineEntry p = (OutlineEntry) i.next();
      if (p.level == 1) {
        last1 = p;
      }
    }
    OutlineEntry out = new OutlineEntry(text, dest, key, pageCounter, 0, level);
    if (level == 1) {
      outlines.add(out);
      if (last1 != null) {
        last1.next = out.ref.number;
        out.prev = last1.ref.number;
      }
    } else {
      OutlineEntry parent = out.ensureLevel(level);
      outlines.add(out);
      parent.addChild(out);
    }
  }

  public void addOutlineAtLevel(int drawPoint, int level, String text, int key) {
    // Returns early only when text is null and level is negative together; either alone still goes
    // on.
    if (text == null && level < 0) {
      return;
    }
    drawPoint = toScaledY(drawPoint);
    if (drawPoint < 0 || drawPoint < alreadyPrintedTextOffset) {
      return;
    }
    if (drawPoint + fontSize >= pageBottom) {
      updateUnprintedAreaStart(drawPoint);
      updateUnprintedTextAreaStart(drawPoint);
      updatePrintableAreaStart(drawPoint);
      return;
    }
    OutlineEntry last1 = null;

    if (outlines == null) {
      outlines = new ArrayList();
    }
    int y = toPdfY(drawPoint);
    for (Iterator i = outlines.iterator(); i.hasNext();) {
      OutlineEntry p = (OutlineEntry) i.next();
      // Duplicates are judged by the caller's key; the same scan tracks the last level-1 entry for
      // chaining.
      if (p.key == key) {
        return;
      }

      if (p.level == 1) {
        last1 = p;
      }

    }
    // The text goes where the other methods pass dest, and null where they pass the title.
    OutlineEntry out = new OutlineEntry(null, text, key, pageCounter, y, level);
    if (level == 1) {
      outlines.add(out);
      if (last1 != null) {
        last1.next = out.ref.number;
        out.prev = last1.ref.number;
      }
    } else {
      OutlineEntry parent = out.ensureLevel(level);
      outlines.add(out);
      parent.addChild(out);
    }
  }

  public void addDestination(int drawPoint, String key) {
    drawPoint = toScaledY(drawPoint);
    if (drawPoint < 0 || drawPoint < alreadyPrintedTextOffset) {
      return;
    }
    // Unlike outlines, links and annotations, a destination is held back only when its own point
    // reaches the page bottom; the font size is not added.
    if (drawPoint >= pageBottom) {
      updateUnprintedAreaStart(drawPoint);
      updateUnprintedTextAreaStart(drawPoint);
      updatePrintableAreaStart(drawPoint);
      return;
    }
    if (destinations == null) {
      destinations = new HashMap();
    }
    int y = toPdfY(drawPoint);
    // The first destination registered under a key wins; later ones are ignored.
    if (destinations.get(key) != null) {
      return;
    }
    NamedDestination dl = new NamedDestination(key, pageCounter, y);
    destinations.put(key, dl);
  }

  public void addAnnotation(Rectangle r, byte[] icon, int secondColor,
      URL url, String thirdColor, String comment, String author) {
    int drawPoint = (int) r.getY();
    drawPoint = toScaledY(drawPoint);
    if (drawPoint < 0 || drawPoint < alreadyPrintedTextOffset) {
      return;
    }
    if (drawPoint + fontSize >= pageBottom) {
      updateUnprintedAreaStart(drawPoint);
      updateUnprintedTextAreaStart(drawPoint);
      updatePrintableAreaStart(drawPoint);
      return;
    }
    int x = toPdfX((int) r.getX());
    int y = toPdfY(drawPoint);
    int width = (int) (r.getWidth() * scale);
    int height = (int) (r.getHeight() * scale);
    Rectangle dim = null;
    dim = new Rectangle(x, y, width, height);
    AnnotationEntry annotation = new AnnotationEntry("", pageCounter, dim, thirdColor, comment, icon,
        secondColor, url, author);

    if (annotations == null) {
      annotations = new ArrayList();
    }
    annotations.add(annotation);
    // Kept both in the document-wide list and on the current page.
    currentPage.addAnnotation(annotation);
  }

  public void addJavaScriptAction(String name, String script) {
    if (this.jsActions == null) {
      this.jsActions = new ArrayList();
    }
    JavaScriptAction action = new JavaScriptAction(name, script);
    this.jsActions.add(action);
  }

  public void addFormElement(int type, Rectangle r, String value,
      String name, boolean secondColor, List thirdColor, boolean comment,
      boolean fontFamily, int author) {
    int drawPoint = (int) r.getY();
    drawPoint = toScaledY(drawPoint);
    if (drawPoint < 0 || drawPoint < alreadyPrintedTextOffset) {
      return;
    }
    if (drawPoint + fontSize >= pageBottom) {
      updateUnprintedAreaStart(drawPoint);
      updateUnprintedTextAreaStart(drawPoint);
      updatePrintableAreaStart(drawPoint);
      return;
    }
    int x = toPdfX((int) r.getX());
    int y = toPdfY(drawPoint);
    int width = (int) (r.getWidth() * scale);
    int height = (int) (r.getHeight() * scale);
    Rectangle dim = new Rectangle(x, y, width, height);
    // radio buttons with the same name share one parent field
    if (type == 3) {
      FormField child = null;
      if (formElements == null) {
        formElements = new ArrayList();
      }
      for (Iterator i = formElements.iterator(); i.hasNext();) {
        FormField element = (FormField) i.next();
        // A null name never matches, so each unnamed radio button gets its own parent.
        if (name != null && name.equals(element.name)) {
          child = element;
          break;
        }
      }
      // The first button of a group creates the parent from its own value and bounds; every
      // button, the first included, then goes through addChild.
      if (child == null) {
        child = new FormField(name, pageCounter, type, value, dim, secondColor, thirdColor,
            comment, fontFamily, author);
        formElements.add(child);
      }
      FormField field = child.addChild(name, value, dim, secondColor);
      currentPage.addFormField(field);
    } else {
      FormField pel = new FormField(name, pageCounter, type, value, dim, secondColor,
          thirdColor, comment, fontFamily, author);
      if (formElements == null) {
        formElements = new ArrayList();
      }
      formElements.add(pel);
      currentPage.addFormField(pel);
    }
  }

  public void addTextAnnotation(Rectangle r, String comment) {
    this.addAnnotation(r, null, 0, null, null, comment, null);
  }


  public void addHyperlink(Rectangle r, String name, URL url, String pageId) {

    // Links without a pageId are dropped even when a URL is given.
    if (null == pageId) {
      return;
    }
    int drawPoint = (int) r.getY();
    drawPoint = toScaledY(drawPoint);
    if (drawPoint < 0 || drawPoint < alreadyPrintedTextOffset) {
      return;
    }
    if (drawPoint + fontSize >= pageBottom) {
      updateUnprintedAreaStart(drawPoint);
      updateUnprintedTextAreaStart(drawPoint);
      updatePrintableAreaStart(drawPoint);
      return;
    }
    int x = toPdfX((int) r.getX());
    int y = toPdfY(drawPoint);
    int width = (int) (r.getWidth() * scale);
    int height = (int) (r.getHeight() * scale);
    Rectangle dim = null;
    dim = new Rectangle(x, y, width, height);
    Hyperlink link = new Hyperlink(pageId, name, url, pageCounter, dim);
    hyperlinks.add(link);
  }

  /**
   * Flips to PDF's bottom-up y. For pageHeight 842, top margin 36, page offset 0, scale 0.75 and y
   * 100: 842 - 36 - 0 - 75 = 731.
   */
  private int toPdfY(int y) {
    return pageHeight
        - currentPage.margins.top - currentPage.pageOffsetY - (int) (y * scale);
  }

  /**
   * With left margin 36 and scale 0.75, x 100 maps to 36 + 75 = 111.
   */
  private int toPdfX(int x) {
    return currentPage.margins.left + (int) (x * scale);
  }

  public void drawEllipse(float xStart, float yStart, float width, float height, boolean filled) {

    // An 8 by 8 shape is drawn at 4 by 4; adding 2 to the origin keeps the centre, e.g. 10..18
    // becomes 12..16.
    if (width == 8 && height == 8) {
      width = 4;
      height = 4;
      xStart += 2;
      yStart += 2;
    }

    yStart = toPdfYFloat(yStart);

    if (!clipCheckDisabled) {

      // Shapes starting more than one unit past the unprinted text start are skipped.
      if (yStart - 1 > this.unprintedTextAreaStart) {
        return;
      }

      // The rectangle is grown one unit upward so a shape touching the band edge still intersects
      // it.
      Rectangle elRect = new Rectangle((int) xStart, ((int) yStart) - 1, (int) width, ((int) height) + 1);
      // The band spans every column so far, e.g. 1190 wide for pageColumn 1, from
      // alreadyPrintedTextOffset down to pageBottom.
      Rectangle pageRect = new Rectangle(0, this.alreadyPrintedTextOffset, defaultPageWidth * (pageColumn + 1), pageBottom - this.alreadyPrintedTextOffset);

      if (!elRect.intersects(pageRect)) {
        return;
      }
    }

    // For width 20 and height 10, a is 10 and b is 5, so the control offsets are about 5.52 and
    // 2.76.
    float a = width / 2;
    float b = height / 2;

    float cx = xStart + a;
    float cy = yStart + b;

    // Bezier control point offsets approximating a quarter ellipse
    float ox = 0.5522422f * a;
    float oy = 0.5522422f * b;

    StringBuffer c = new StringBuffer();
    c.append(formatNumber(cx)).append(' ').append(formatNumber(cy - b)).append(" m\n").append(
        formatNumber(cx + ox)).append(' ').append(formatNumber(cy - b)).append(' ').append(
        formatNumber(cx + a)).append(' ').append(formatNumber(cy - oy)).append(' ').append(
        formatNumber(cx + a)).append(' ').append(formatNumber(cy)).append(" c\n").append(
        formatNumber(cx + a)).append(' ').append(formatNumber(cy + oy)).append(' ').append(
        formatNumber(cx + ox)).append(' ').append(formatNumber(cy + b)).append(' ').append(
        formatNumber(cx)).append(' ').append(formatNumber(cy + b)).append(" c\n").append(
        formatNumber(cx - ox)).append(' ').append(
        formatNumber(cy + b)).append(' ').append(formatNumber(cx - a)).append(
        ' ').append(formatNumber(cy + oy)).append(' ').append(formatNumber(cx - a)).append(
        ' ').append(formatNumber(cy)).append(" c\n").append(
        formatNumber(cx - a)).append(' ').append(formatNumber(cy - oy)).append(' ').append(
        formatNumber(cx - ox)).append(' ').append(formatNumber(cy - b)).append(' ').append(
        formatNumber(cx)).append(' ').append(formatNumber(cy - b)).append(" c\n");

    // b* closes, fills by the even-odd rule and strokes; s only closes and strokes.
    if (filled) {
      c.append("b*\n");
    } else {
      c.append("s\n");
    }

    initializeStream();
    this.contentStream.append(c.toString());
    this.currentPage.setContentChanged(true);
  }

  public final void strokeRect(float xStart, float yStart, float width, float height) {

    yStart = toPdfYFloat(yStart);

    // Unlike the filled shapes, this check is never bypassed by clipCheckDisabled.
    if (yStart - 1 > this.unprintedTextAreaStart) {
      return;
    }

    Rectangle elRect = new Rectangle((int) xStart, (int) yStart, (int) width, (int) height);
    Rectangle pageRect = new Rectangle(0, this.alreadyPrintedTextOffset, defaultPageWidth * (pageColumn + 1), pageBottom - this.alreadyPrintedTextOffset);

    if (!elRect.intersects(pageRect)) {
      return;
    }

    StringBuffer c = new StringBuffer();
    // Both x and y move by half the stroke width, e.g. 0.5 for a width of 1.
    c.append(xStart + strokeWidth / 2).append(" ");
    c.append(yStart + strokeWidth / 2).append(" ");
    c.append(width).append(" ");
    c.append(height).append(" re\nS\n");
    initializeStream();
    this.contentStream.append(c.toString());
    this.currentPage.setContentChanged(true);
  }

  /**
   * Only vertical overlap matters; x 0 and width 10 just give the rectangle a size. y is scaled
   * but lineHeight is used as given.
   */
  final public boolean isLineVisible(int y, int lineHeight) {

    int yTop = toScaledY(y);

    Rectangle elRect = new Rectangle(0, yTop, 10, lineHeight);
    Rectangle pageRect = new Rectangle(0, this.alreadyPrintedTextOffset, defaultPageWidth * (pageColumn + 1), pageBottom - this.alreadyPrintedTextOffset);

    if (!elRect.intersects(pageRect)) {
      return false;
    }

    return true;
  }

  public void drawRoundRect(float xStart, float yStart, float width, float height,
      float arcWidth, float arcHeight, boolean filled) {

    // Same 8 to 4 shrink around the centre as in drawEllipse.
    if (width == 8 && height == 8) {
      width = 4;
      height = 4;
      xStart += 2;
      yStart += 2;
    }

    yStart = toPdfYFloat(yStart);

    if (!clipCheckDisabled) {

      if (yStart - 1 > this.unprintedTextAreaStart) {
        return;
      }

      Rectangle elRect = new Rectangle((int) xStart, ((int) yStart) - 1, (int) width, ((int) height) + 1);
      Rectangle pageRect = new Rectangle(0, this.alreadyPrintedTextOffset, defaultPageWidth * (pageColumn + 1), pageBottom - this.alreadyPrintedTextOffset);

      if (!elRect.intersects(pageRect)) {
        return;
      }

    }

    // For width 100, height 60, arcWidth 20 and arcHeight 10: a is 10, b is 5, horizontal edges
    // run from x+10 to x+90 and vertical ones from y+5 to y+55.
    float a = (float) arcWidth / 2f;
    float b = (float) arcHeight / 2f;

    float cx = xStart + a;
    float cy = yStart + b;

    float ox = 0.5522422f * a;
    float oy = 0.5522422f * b;

    StringBuffer c = new StringBuffer();

    //	move to the lefmost and first curve arc
    c.append(formatNumber(cx)).append(' ');
    c.append(formatNumber(cy - b)).append(" m\n");

    //	line to the rightmost
    float rm = cx + (width - a * 2);
    c.append(formatNumber(rm)).append(' ');
    c.append(formatNumber(cy - b)).append(" l\n");

    c.append(formatNumber(rm + ox)).append(' ');
    c.append(formatNumber(cy - b)).append(' ');
    c.append(formatNumber(rm + a)).append(' ');
    c.append(formatNumber(cy - oy)).append(' ');
    c.append(formatNumber(rm + a)).append(' ');
    c.append(formatNumber(cy)).append(" c\n");

    //	line down to the bottom-most
    float rb = cy + (height - b * 2);
    c.append(formatNumber(rm + a)).append(' ');
    c.append(formatNumber(rb)).append(" l\n");

    c.append(formatNumber(rm + a)).append(' ');
    c.append(formatNumber(rb + oy)).append(' ');
    c.append(formatNumber(rm + ox)).append(' ');
    c.append(formatNumber(rb + b)).append(' ');
    c.append(formatNumber(rm)).append(' ');
    c.append(formatNumber(rb + b)).append(" c\n");

    //	line to the leftmost
    float ll = rm - (width - a * 2);
    c.append(formatNumber(ll)).append(' ');
    c.append(formatNumber(rb + b)).append(" l\n");

    c.append(formatNumber(ll - ox)).append(' ');
    c.append(formatNumber(rb + b)).append(' ');
    c.append(formatNumber(ll - a)).append(' ');
    c.append(formatNumber(rb + oy)).append(' ');
    c.append(formatNumber(ll - a)).append(' ');
    c.append(formatNumber(rb)).append(" c\n");

    //	line up to the topmost point
    float tl = rb - (height - b * 2);
    // ll and tl come back to cx and cy, so the last arc ends where the path began.
    c.append(formatNumber(ll - a)).append(' ');
    c.append(formatNumber(tl)).append(" l\n");

    c.append(formatNumber(ll - a)).append(' ');
    c.append(formatNumber(tl - oy)).append(' ');
    c.append(formatNumber(ll - ox)).append(' ');
    c.append(formatNumber(tl - b)).append(' ');
    c.append(formatNumber(ll)).append(' ');
    c.append(formatNumber(tl - b)).append(" c\n");

    if (filled) {
      c.append("b*\n");
    } else {
      c.append("s\n");
    }

    initializeStream();
    this.contentStream.append(c.toString());
    this.currentPage.setContentChanged(true);
  }

  public void drawPolygon(int[] xPoly, int[] yPoly, int numPoints) {

    int yPolyScaled[] = new int[yPoly.length];

    int ptToUse = 0;
    // Uses at most numPoints points and never more than yPoly holds; fewer than two draws nothing.
    for (int i = 0; i < numPoints && i < yPoly.length; i++) {
      yPolyScaled[i] = this.toScaledY(yPoly[i]);
      ptToUse++;
    }

    if (ptToUse < 2) {
      return;
    }

    Polygon p = new Polygon(xPoly, yPolyScaled, ptToUse);

    Rectangle eRect = p.getBounds();
    Rectangle pageRect = new Rectangle(0, this.alreadyPrintedTextOffset, defaultPageWidth * (pageColumn + 1), pageBottom - this.alreadyPrintedTextOffset);

    if (!eRect.intersects(pageRect)) {
      return;
    }

    // With output pending the shape is dropped after the bounds check, not queued.
    if (this.outputPending) {
      return;
    }
    // Line join 2 (bevel) is set for this path and reset to 0 (miter) after b, which closes, fills
    // by the nonzero rule and strokes.
    StringBuffer b = new StringBuffer("2 j ");

    b.append(xPoly[0]).append(" ");
    b.append(yPolyScaled[0]).append(" m\n");

    for (int i = 1; i < ptToUse; i++) {
      b.append(xPoly[i]).append(" ");
      b.append(yPolyScaled[i]).append(" l\n");
    }
    b.append(" b 0 j\n");

    initializeStream();

    this.contentStream.append(b.toString());
    this.currentPage.setContentChanged(true);

  }

  public void fillPageBackground(Color bgColor) {
    //	fill background
    StringBuffer b = new StringBuffer("q\n");

    // Channels 0..255 map to 0..1, e.g. 128 gives about 0.502; stroke and fill colours are both
    // set.
    b.append((bgColor.getRed() & 255) / 255.0F).append(" ");
    b.append((bgColor.getGreen() & 255) / 255.0F).append(" ");
    b.append((bgColor.getBlue() & 255) / 255.0F).append(" RG\n");

    b.append((bgColor.getRed() & 255) / 255.0F).append(" ");
    b.append((bgColor.getGreen() & 255) / 255.0F).append(" ");
    b.append((bgColor.getBlue() & 255) / 255.0F).append(" rg\n");

    b.append(0).append(" ");
    b.append(0).append(" ");

    b.append(currentPage.width).append(" ");
    b.append(currentPage.height).append(" re\nf\nQ\n");

    // Unlike the draw methods, this appends without initializeStream or marking the page changed.
    this.contentStream.append(b.toString());
  }

  public final void fillRect(float xPoint, float yPoint, float width, float height) {

    yPoint = toPdfYFloat(yPoint);

    if (!clipCheckDisabled) {
      if (yPoint - 1 > this.unprintedTextAreaStart) {
        return;
      }

      Rectangle elRect = new Rectangle((int) xPoint, (int) yPoint, (int) width, (int) height);
      Rectangle pageRect = new Rectangle(0, this.alreadyPrintedTextOffset, defaultPageWidth * (pageColumn + 1), pageBottom - this.alreadyPrintedTextOffset);

      if (!elRect.intersects(pageRect)) {
        return;
      }
    }

    if (this.outputPending) {
      return;
    }

    StringBuffer c = new StringBuffer();
    // Coordinates are written as given, without the half-stroke offset strokeRect applies.
    c.append(xPoint).append(" ");
    c.append(yPoint).append(" ");
    c.append(width).append(" ");
    c.append(height).append(" re\nf\n");
    initializeStream();
    this.contentStream.append(c.toString());
    this.currentPage.setContentChanged(true);
  }

}
