/*
 * Paints page content into a BufferedImage through a Graphics2D, with a new image and graphics
 * created for each page in startPage. startPage fills the content area white, moves the origin to
 * the top-left margin corner and clips to the content area. It keeps both the untranslated
 * transform and the content transform, so later calls can switch between them: formatPageBox,
 * endText and setCharSpacing use the untranslated one, and restoreContentTransform returns to
 * content space. The drawing methods return early while dryRun is set or before any page has
 * created graphics, so a dry run still updates zoom and contentHeight but paints nothing. Opacity
 * and graphics state live on stacks whose push and pop calls must pair up.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.ImageSource;
import com.melvatro.cache.img.ImageLoader;
import com.melvatro.fonts.FontMetricsData;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.render.RenderNode;
import com.melvatro.html.doc.util.BoxMetrics;
import com.melvatro.html.doc.util.Region;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

public class PageContext extends PageRenderer {
  
  /**
   * Composites saved by setWordSpacing and restored by popComposite; the stack is created on the
   * first push.
   */
  private Stack<Composite> compositeStack;
  
  /**
   * BufferedImage type constant given to the constructor and used for each page image.
   */
  public int imageType;
  /**
   * Replaced by a new image on each startPage outside a dry run; a dry run leaves it as it was.
   */
  public BufferedImage image;
  /**
   * Stays null until the first startPage outside a dry run; the null checks in the drawing methods
   * rely on that.
   */
  protected Graphics2D graphics;
  private RgbColor currentColor;
  /**
   * The last dash flags and line width applied by setFlags, compared so the stroke is rebuilt only
   * when one of them changes.
   */
  private boolean dashEnds;
  private boolean dashed;
  private float lastLineWidth;
  private boolean dryRun;
  /**
   * Page transform before the margin translation, captured on each startPage.
   */
  private AffineTransform initialTransform;
  /**
   * Transform after the translation to the content corner; onCustomTag also reads its translation
   * to turn box positions into image pixels.
   */
  private AffineTransform contentTransform;
  /**
   * Content area in content coordinates, so it starts at 0,0; drawRect intersects new clips with
   * it.
   */
  public Rectangle clipBounds;
  /**
   * Optional hints applied to each new page graphics; null keeps the Graphics2D defaults.
   */
  private Map renderingHints;
  
  /**
   * Only stores settings; this constructor creates no image, and startPage does that.
   */
  public PageContext(MELVATRO melvatro, PageLayoutRenderer pageLayoutRenderer, float x, float y, int imageType, Map renderingHints, boolean dryRun, Vector<StatusMessage> messages) {
      super(melvatro, pageLayoutRenderer, x, y, messages);
      this.imageType = imageType;
      this.dryRun = dryRun;
      this.renderingHints = renderingHints;
  }
  
  /**
   * Each drawing call checks the flag when it starts, so a change takes effect from the next call.
   */
  public void setDryRun(boolean dryRun) {
      this.dryRun = dryRun;
  }
  
  /**
   * Recomputes page size, margins and contentHeight for the page and layout mode, but creates no
   * new image, transform or clip.
   */
  @Override
  public void restartPage(int pageNumber, PageSize size, PageLayoutRenderer pageLayoutRenderer, float zoom, int left, int top, float topShift, float bottomShift, float textfooterAddition) {
      super.startPage(pageNumber, size, pageLayoutRenderer, zoom, left, top, topShift, bottomShift, textfooterAddition);
      pageSize = pageLayoutRenderer.getPageSize(pageNumber, getLayoutMode());
      pageMargins = pageLayoutRenderer.getPageMargins(pageNumber, getLayoutMode());
      this.zoom = zoom;
      // Example: page height 842, top and bottom margins 50, zoom 1 and no shifts give 742 * 1.35
      // = 1001.7, and adding 0.5 before the cast yields 1002.
      contentHeight = (int)((pageSize.height - pageMargins.top - pageMargins.bottom) * zoom * 1.35f + 0.5f) - topShift - bottomShift - textfooterAddition;
  }
  
  /**
   * Sizes and contentHeight are computed before the dry-run check, so a dry run still updates
   * them.
   */
  @Override
  public void startPage(int pageNumber, PageSize size, PageLayoutRenderer pageLayoutRenderer, float zoom, int left, int top, float topShift, float bottomShift, float textfooterAddition) {
      super.startPage(pageNumber, size, pageLayoutRenderer, zoom, left, top, topShift, bottomShift, textfooterAddition);
      this.zoom = zoom;
      // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel: width 595 at
      // zoom 1 gives 803.25 + 0.5, which truncates to 803.
      int width = (int)(pageSize.width * zoom * 1.35f + 0.5f);
      int height = (int)(pageSize.height * zoom * 1.35f + 0.5f);
      contentHeight = (int)((pageSize.height - pageMargins.top - pageMargins.bottom) * zoom * 1.35f + 0.5f) - topShift - bottomShift - textfooterAddition;
      if (dryRun)
          return;
      // Each page gets a fresh image, so nothing painted on earlier pages carries over; pixels
      // outside the white fill keep the image's initial values.
      image = new BufferedImage(width, height, imageType);
      graphics = image.createGraphics();
      if (this.renderingHints != null) {
          graphics.setRenderingHints(this.renderingHints);
      }
      // Only the rectangle between the margins is filled white, moved down by topShift and with
      // the shifted contentHeight as its height.
      graphics.setColor(Color.WHITE);
      graphics.fillRect((int)(pageMargins.left * zoom * 1.35f + 0.5f),
              (int)(pageMargins.top * zoom * 1.35f + 0.5f + topShift),
              (int)((pageSize.width - pageMargins.left - pageMargins.right) * zoom * 1.35f + 0.5f),
              (int)(contentHeight));
      graphics.setColor(Color.BLACK);
      // Captured before translating so that formatPageBox, endText and setCharSpacing can return
      // to image coordinates.
      initialTransform = graphics.getTransform();
      // From here on, coordinates are relative to the content corner; a left margin of 50 at zoom
      // 1 becomes an offset of 67.5 + 0.5, which is 68.
      graphics.translate((int)(pageMargins.left * zoom * 1.35f + 0.5f),
              (int)(pageMargins.top * zoom * 1.35f + 0.5f + topShift));
      // Starts at 0,0 because the translation above is already in effect.
      clipBounds = new Rectangle(
              0,
              0,
              (int)((pageSize.width - pageMargins.left - pageMargins.right) * zoom * 1.35f + 0.5f),
              (int)(contentHeight)
      );
      clipShape(clipBounds);
      // Saved after the translation so that restoreContentTransform returns to content
      // coordinates.
      contentTransform = graphics.getTransform();
  }
  
  @Override
  public boolean isSplittable() {
      return false;
  }
  
  @Override
  public void clipShape(Shape s) {
      if (dryRun || graphics == null)
          return;
      graphics.setClip(s);
  }
  
  @Override
  public void resetClip() {
      if (dryRun || graphics == null)
          return;
      graphics.setClip(null);
  }
  
  @Override
  public void setElement(RgbColor color) {
      if (dryRun || graphics == null || color == null)
          return;
      this.currentColor = color;
      graphics.setColor(color.toColor());
  }
  
  @Override
  public void setElementStyle(RgbColor color) {
      if (dryRun || graphics == null)
          return;
      
      graphics.setPaint(color.toColor());
  }
  
  @Override
  public void setStroke(BasicStroke stroke) {
      if (dryRun || graphics == null)
          return;
      
      this.indentWidth = stroke.getLineWidth();
      graphics.setStroke(stroke);
  }
  
  @Override
  public void setWordSpacing(float opacity) {
      if (dryRun || graphics == null)
          return;
      
      if (compositeStack == null)
          compositeStack = new Stack<Composite>();
      
      int rule = AlphaComposite.SRC_OVER;
      Composite composite = graphics.getComposite();
      // A null composite is replaced by opaque SRC_OVER, so the pushed entry can always be passed
      // back to setComposite.
      if (composite == null) {
          composite = AlphaComposite.getInstance(rule, 1.0f);
      }
      // Values outside 0..1 are replaced by full opacity; AlphaComposite accepts alpha only in
      // 0..1.
      if (opacity < 0.0f || opacity > 1.0f) {
          opacity = 1.0f;
      }
      
      compositeStack.push(composite);
      
      AlphaComposite alphaComposite = AlphaComposite.getInstance(rule, opacity);
      graphics.setComposite(alphaComposite);
  }
  
  @Override
  public void popComposite() {
      if (dryRun || graphics == null)
          return;
      
      graphics.setComposite(compositeStack.pop());
  }
  
  @Override
  public void fillRect(int x, int y, int width, int height) {
      if (dryRun || graphics == null)
          return;
      graphics.drawLine(x, y, width, height);
  }
  
  @Override
  public void drawShape(Shape s) {
      if (dryRun || graphics == null)
          return;
      
      graphics.draw(s);
  }
  
  @Override
  public void clipRect(int x, int y, int width, int height) {
      if (dryRun || graphics == null)
          return;
      
      x = (int)(x + indentWidth / 2);
      y = (int)(y + indentWidth / 2);
      graphics.drawRect(x, y, width, height);
  }	
  
  @Override
  public void drawRectFloat(float x, float y, float width, float height) {
      if (dryRun || graphics == null)
          return;
      
      graphics.drawOval((int)x, (int)y, (int)width, (int)height);
  }
  
  @Override
  public void drawPoints(int x[], int y[], int npoints) {
      if (dryRun || graphics == null)
          return;
      
      graphics.fillPolygon(x, y, npoints);
  }
  
  @Override
  public void drawPolygon(int x, int y, int width, int height, int p[], int q[], boolean fullBorder) {
      if (dryRun || graphics == null)
          return;
      
      graphics.draw(new BorderShape(x, y, width, height, -1, -1, 5, p, q, 0, 0, fullBorder));
      
  }
  
  @Override
  public void fillPolygon(int x, int y, int width, int height, int p[], int q[]) {
  }
  
  @Override
  public void drawPolygonPoints(int x, int y, int width, int height, int arrow[], int arrow2[]) {
      if (dryRun || graphics == null)
          return;
      
      graphics.fill(new BorderShape(x, y, width, height, 0, 0, 5, arrow, arrow2, 0, 0, false));
  }
  
  @Override
  public void drawPolyline(int xSquare, int ySquare, int width, int height, int type, int side1, int side2, int xRounding[], int yRounding[], int smoothCenter1, int smoothCenter2, boolean fullBorder) {
      if (dryRun || graphics == null)
          return;
      
      graphics.draw(new BorderShape(xSquare, ySquare, width, height, side1, side2, type, xRounding, yRounding, smoothCenter1, smoothCenter2, fullBorder));
  }
  
  @Override
  public void fillRectangle(int x, int y, int width, int height) {
      if (dryRun || graphics == null)
          return;
      
      graphics.fillRect(x, y, width, height);
  }
  
  @Override
  public void fillRectFloat(float x, float y, float width, float height) {
      if (dryRun || graphics == null)
          return;
      
      graphics.fillOval((int)x, (int)y, (int)width, (int)height);
  }
  
  @Override
  public RgbColor getElement() {
      if (dryRun || currentColor == null)
          return new RgbColor(0, 0, 0);
      return this.currentColor;
  }
  
  @Override
  public void drawRect(int x, int y,  int width, int height) {
      if (dryRun || graphics == null)
          return;
      
      Rectangle currentShape = new Rectangle(x, y, width, height);
      Rectangle newClip = clipBounds.intersection(currentShape);
      
      graphics.setClip(newClip);
  }
  
  @Override
  public void setFont(FontMetricsData font) {
      if (dryRun || graphics == null)
          return;
      
      graphics.setFont(font.getFont());
  }
  
  @Override
  public void drawString(String text, int x, int y) {
      if (dryRun || graphics == null)
          return;
      
      graphics.drawString(text, x, y);
  }
  
  /**
   * The float overload keeps sub-pixel text positions.
   */
  @Override
  public void drawTextAt(String text, float x, float y) {
      if (dryRun || graphics == null)
          return;
      
      graphics.drawString(text, x, y);
  }
  
  @Override
  public void drawImageLink(ImageLoader img, int x, int y, int width, int height, int angle, String type, String url, String method, String encType, boolean baseHref) {
      if (dryRun || graphics == null)
          return;
      
      try {
          graphics.drawImage(img.getImage(), x, y, width, height, null);
      } catch (ForcedTerminationException e) {
      }
  }

  @Override
  public void renderImageElement(Region root, ImageSource imageSource, String type, String url) {
      
  }
  
  @Override
  public void addMetaPair(String label, String value) {
      
  }
  
  @Override
  public void addLink(Region root, String title, URL url, String target) {
      
  }
  
  @Override
  public void drawMarker(Region root, String name) {
      
  }
  
  @Override
  public void addNamedDest(float y, String name) {
      
  }
  
  @Override
  public void beginLink(int pageIndex, String id, String semanticClass, RenderNode renderNode) {
      
  }
  
  @Override
  public final void setTransform(AffineTransform t) {
      if (dryRun || graphics == null)
          return;
      
      graphics.transform(t);
  }
  
  @Override
  public void flushRow() {
      if (dryRun || graphics == null)
          return;
      stateStack.push(new GraphicsState(graphics.getClip(), graphics.getTransform(), graphics.getPaint()));
  }
  
  @Override
  public void popState() {
      if (dryRun || graphics == null)
          return;
      
      if (stateStack.isEmpty())
          return;
      stateStack.pop().applyTo(graphics);
  }
  
  
  @Override
  public void renderTableCell(int backgroundType, Region root, String backgroundColor, String border, boolean borderColor, List<TextItem> width, boolean cellNode, boolean italicStatus, int verticalAlign, int horizontalAlign, String align, float colspanFront, String colspanRear, String rowspanFront, String rowspanRear, String align2) {
      
  }
  
  @Override
  public void setRenderingHint(RenderingHints.Key textAntialiasing, Object selectedTextRendering) {
      
      if (dryRun || graphics == null)
          return;
      
      graphics.setRenderingHint(textAntialiasing, selectedTextRendering);
  }
  
  @Override
  public Object getRenderingHint(RenderingHints.Key textAntialiasing) {
      if (dryRun || graphics == null)
          return null;
      
      return graphics.getRenderingHint(textAntialiasing);
  }
  
  @Override
  public void drawPatch(Gradient gradient, int x, int y, int width, int height) {
      
      if (dryRun || graphics == null)
          return;
      
      RgbColor startColor = gradient.startColor;
      RgbColor endColor = gradient.endColor;
      
      GradientPoint start = gradient.startPoint;
      GradientPoint end = gradient.endPoint;
      
      
      GradientPaint paint = new GradientPaint(start.x, start.y, startColor.toColor(), end.x, end.y, endColor.toColor());
      
      Paint previousPaint = graphics.getPaint();
      graphics.setPaint(paint);
      fillRectangle(x, y, width, height);
      graphics.setPaint(previousPaint);
      
  }
  
  @Override
  public void drawImage(ImageLoader img, int x, int y, int width, int height, int sourceWidth, int sourceHeight, int flags) {
  }
  
  @Override
  public void drawSpecial(String string, boolean isNestedElement, String backgroundLink) {
  }
  
  @Override
  public String formatPageBox(float horizontalShift, float verticalShift, PageSize size, float scale, float width, float height, float angle, boolean borderBoxHorizontal, boolean backgroundCondition) {
  
      if (dryRun || graphics == null)
          return null;
      if (!backgroundCondition)
          return null;
      
      pageOffset = 0;
      // The clip is set while the untranslated transform is active, so it covers the whole page in
      // image pixels before the new transform replaces it.
      graphics.setTransform(initialTransform);
      clipShape(new Rectangle(
              0,
              0,
              (int)(size.width * zoom * 1.35f + 0.5f),
              (int)(size.height * zoom * 1.35f + 0.5f)
      ));
      
      // Built from the identity, not from initialTransform; with this order of calls, points are
      // scaled first, then rotated by angle degrees, then translated.
      AffineTransform transform = new AffineTransform();
      
      transform.translate(horizontalShift, verticalShift);
      transform.rotate(Math.toRadians(angle));
      // A scale of 1.35 gives a factor of 1, leaving units unscaled.
      transform.scale(scale / 1.35f, scale / 1.35f);
      
      graphics.setTransform(transform);
      
      return null;
  }
  
  @Override
  public void endText() {
      if (dryRun || graphics == null)
          return;
      
      setKeepWithNext(true);
      graphics.setTransform(initialTransform);
  }
  
  @Override
  public void restoreContentTransform() {
      if (dryRun || graphics == null)
          return;
      
      graphics.setTransform(contentTransform);
      setKeepWithNext(false);
      clipShape(new Rectangle(
              0,
              0,
              (int)((pageSize.width - pageMargins.left - pageMargins.right) * zoom * 1.35f + 0.5f),
              (int)(contentHeight)
      ));
  }
  
    @Override
    public void beginText() {
    }
    
    @Override
    public void setFontSize(float value) {
        setCharSpacing(value);
    }
    
    
    @Override
    public void setCharSpacing(float value) {
        if (dryRun || graphics == null)
            return;
        
        graphics.setTransform(initialTransform);
        graphics.translate( (int)(pageMargins.left * zoom * 1.35f + 0.5f),
                (int)(pageMargins.top * zoom * 1.35f + 0.5f));
        
        clipShape(new Rectangle(
                0,
                0,
                (int)((pageSize.width - pageMargins.left - pageMargins.right) * zoom * 1.35f + 0.5f),
                (int)((pageSize.height - pageMargins.top - pageMargins.bottom) * zoom * 1.35f + 0.5f)
        ));
        
        setKeepWithNext(true);
    }
    
    @Override
    public void endGroup() {
        
    }
    
    @Override
    public void onCustomTag(BoxMetrics box, CustomTag customTag, float a, float b) {
        
        if (dryRun || graphics == null)
            return;
        
        flushRow();
        graphics.setTransform(new AffineTransform());
        
        customTag.paint(
                (int) (box.getX() + contentTransform.getTranslateX()),
                (int) (box.getY() + contentTransform.getTranslateY()),
                a,
                b,
                box.getContent(),
                box.getAttributes(),
                graphics);
        
        popState();
    }
    
    @Override
    public void setFlags(boolean dashes, boolean dashEnds) {
        if (dryRun || graphics == null)
            return;
        
        if (dashes != this.dashed || dashEnds != this.dashEnds || this.indentWidth != lastLineWidth)
        {
            this.dashed = dashes;
            this.dashEnds = dashEnds;
            lastLineWidth = this.indentWidth;
            float dashGaps[] = null;
            float dashOffset = 0.0f;
            int capStyle;
            int joinStyle = 2;
            int join = BasicStroke.JOIN_MITER;
            int k = 0; // gap multiplier
            if (dashEnds) {
                k = 2;
            } else {
                k = 1;
            }
            float defaultWidth = this.indentWidth;
            // With both flags off, the line is solid with square caps.
            if (!dashes && !dashEnds) {
                capStyle = BasicStroke.CAP_SQUARE;
            } else if (dashes) {
                capStyle = BasicStroke.CAP_ROUND;
                float halfgap = this.indentWidth * k;
                float length = halfgap + this.indentWidth;
                dashGaps = new float[]{halfgap - defaultWidth, length};
            } else {
                capStyle = BasicStroke.CAP_SQUARE;
                float halfgap = this.indentWidth * k;
                float length = halfgap / 2.0f + this.indentWidth;
                dashGaps = new float[]{halfgap - defaultWidth, length};
            }
            
            graphics.setStroke(new BasicStroke(this.indentWidth, capStyle, join, 10.0f, dashGaps, dashOffset));
        }
    }
    
    @Override
    public void setTextRendering(boolean antialiasing, boolean metrics) {
    }
  
  /**
   * Path of a rectangle whose corners are quadratic curves; indexes 0 to 3 of the rounding arrays
   * are the top-left, top-right, bottom-right and bottom-left corners, so each array needs at
   * least four entries.
   */
  public class BorderShape extends Path2D.Float {
      
      /**
       * Traces the outline clockwise on screen, starting just right of the top-left corner, and
       * closes it; each corner is one quadTo with the corner point as control, so zero roundings
       * give a plain rectangle.
       */
      public BorderShape(float x, float y, float width, float height, int xRoundings[], int yRoundings[]) {
          
          this.moveTo(
                  x + xRoundings[0],
                  y);
          this.lineTo(
                  x + width - xRoundings[1],
                  y);
          
          this.quadTo(
                  x + width,
                  y,
                  x + width,
                  y + yRoundings[1]);
          
          this.lineTo(
                  x + width,
                  y + height - yRoundings[2]);
          
          this.quadTo(
                  x + width,
                  y + height,
                  x + width - xRoundings[2],
                  y + height);
          
          this.lineTo(
                  x + xRoundings[3],
                  y + height);
          
          this.quadTo(
                  x,
                  y + height,
                  x,
                  y + height - yRoundings[3]);
          
          this.lineTo(
                  x,
                  y + yRoundings[0]);
          
          this.quadTo(
                  x,
                  y,
                  x + xRoundings[0],
                  y);
          
          this.closePath();
      }
      
      // style selects the drawn border segments; 5 draws the whole closed outline
      public BorderShape(int x, int y, int width, int height, int side1, int side2, int style, final int xRoundings[], final int yRoundings[], int smoothCenter1, int smoothCenter2, boolean fullBorder) {
          // A negative side1 only moves the corner in by half the line width; positive side1 and
          // side2 move x and y by that many pixels, and width and height stay as given.
          if (side1 < 0) {
              x = (int)(x + PageContext.this.indentWidth / 2.0f);
              y = (int)(y + PageContext.this.indentWidth / 2.0f);
          }
          
          if (side1 > 0) {
              x += side1;
          }
          if (side2 > 0) {
              y += side2;
          }
          
          // The default start is just right of the top-left corner; the switch moves it to
          // wherever each style's first segment begins.
          int startX = x + xRoundings[0];
          int startY = y;
          
          // Style 1 is the top edge with both its corners, 2 the right edge, 3 the bottom edge
          // with both corners, 4 the left edge and 5 the whole outline. 200 is the top-right
          // corner, right edge and bottom-right corner; 201 drops the last corner and 210 the
          // first. 400, 401 and 410 do the same on the left with the bottom-left and top-left
          // corners.
          switch (style) {
              case 1:
                  startX = x;
                  startY = y + yRoundings[0];
                  break;
              case 2:
              case 210:
                  startX = x + width;
                  startY = y + yRoundings[1];
                  break;
              case 3:
                  startX = x + width;
                  startY = y + height - yRoundings[2];
                  break;
              case 4:
              case 410:
                  startX = x;
                  startY = y + height - yRoundings[3];
                  break;
              case 5:
                  startX = x;
                  startY = y + yRoundings[0];
                  break;
              case 200:
              case 201:
                  startX = x + width - xRoundings[1];
                  startY = y;
                  break;
              case 400:
              case 401:
                  startX = x + xRoundings[3];
                  startY = y + height;
                  break;
              default:
                  break;
          }
          
          
          // Example for style 2 with smoothCenter1 4, smoothCenter2 3 and line width 2: startY
          // moves down by 2 + 1 = 3, then height shrinks by 2 and again by (3 + 1) / 2 = 2.
          if (!fullBorder) {
              if (style == 4 || style == 401) {
                  startY -= smoothCenter2 / 2 + (int)PageContext.this.indentWidth / 2;
              }
              
              if (style == 2 || style == 210) {
                  startY += smoothCenter1 / 2 + (int)PageContext.this.indentWidth / 2;
                  height -= (int)(PageContext.this.indentWidth + 0.0f);
              }
              
              if (style == 2 || style == 201) {
                  height -= (smoothCenter2 + 1) / 2;
              }
          }
          
          this.moveTo(startX, startY);
          
          if (style == 5 || style == 1) {
              this.quadTo(
                      x,
                      y,
                      x + xRoundings[0],
                      y);
          }
          
          if (style == 5 || style == 1) {
              this.lineTo(
                      x + width - xRoundings[1],
                      y);
          }
          
          if (style == 5 || style == 1 || style == 201 || style == 200) {
              this.quadTo(
                      x + width,
                      y,
                      x + width,
                      y + yRoundings[1]);
          }
          
          if (style == 5 || style == 2 || style >= 200 && style < 400) {
              this.lineTo(
                      x + width,
                      y + height - yRoundings[2]);
          }
          
          if (style == 5 || style == 3 || style == 200 || style == 210) {
              this.quadTo(
                      x + width,
                      y + height,
                      x + width - xRoundings[2],
                      y + height);
          }
          
          if (style == 5 || style == 3) {
              this.lineTo(
                      x + xRoundings[3],
                      y + height);
          }
          
          if (style == 5 || style == 3 || style == 400 || style == 401) {
              this.quadTo(
                      x,
                      y + height,
                      x,
                      y + height - yRoundings[3]);
          }
          
          if (style == 5 || style == 4 || style >= 400) {
              int closure = 0;
              // For style 4 or 410 without fullBorder, the left edge ends lower by the same amount
              // that style 2 moves its start down.
              if (!fullBorder && (style == 4 || style == 410)) {
                  closure = smoothCenter1 / 2 + (int)PageContext.this.indentWidth / 2;
              }
              this.lineTo(
                      x,
                      y + yRoundings[0] + closure);
          }
          
          if (style == 410 || style == 400) {
              this.quadTo(
                      x,
                      y,
                      x + xRoundings[0],
                      y);
          }
          
          // Only the full outline is closed; the other styles stay open paths, so no segment joins
          // their two ends.
          if (style == 5) {
              this.closePath();
          }
      }
  }
}
