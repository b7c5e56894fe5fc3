/*
 * Adapts the AWT Graphics2D drawing API onto a PdfBackend, forwarding shape, colour, stroke, hint
 * and text calls to backend methods and registering images in the font cache's image cache before
 * drawing them. The class keeps a local AffineTransform plus a stack of saved states: save pushes
 * a copy of the local transform and starts a fresh identity, restore pops it, and getTransform
 * multiplies the stack bottom to top and then the local transform. Each transform change is folded
 * into the local matrix and also sent to the backend as an increment, so undoing one means sending
 * its inverse. Text calls first refresh the backend's font metrics, either from the AWT font given
 * to setFont or from the family, style and size given to setFontSettings.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.img.ImageLoader;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.FontMetricsData;
import com.melvatro.html.doc.RgbColor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class PdfGraphics2D extends Graphics2D {

   /**
    * Receives every drawing, colour, clip and transform call; shared with any copy made by create.
    */
   public PdfBackend backend;
   /**
    * Supplies font metrics for text and, through its imageCache field, the loaders that images are
    * drawn from.
    */
   public FontCache fontCache;

   /**
    * When non-null this takes precedence: updateFontMetrics and getFontMetrics consult
    * fontFamilies, fontStyle and fontSize only while it is null.
    */
   private Font font;
   private String[] fontFamilies;
   private int fontStyle;
   private float fontSize;
   private float pageWidth;
   private float pageHeight;
   /**
    * Only the transform applied since the last save; the full matrix is the stacked entries
    * followed by this, as built by getTransform.
    */
   private AffineTransform transform;

   /**
    * Starts with an identity local transform and an empty stack; the page size is only stored and
    * passed on to copies made by create.
    */
   public PdfGraphics2D(PdfBackend backend, FontCache fontCache, float pageWidth, float pageHeight) {
      this.backend = backend;
      this.fontCache = fontCache;
      this.pageWidth = pageWidth;
      this.pageHeight = pageHeight;
      transform = new AffineTransform();
   }

   /**
    * Each key is cast to RenderingHints.Key, so a map with any other key type throws
    * ClassCastException partway through.
    */
   public void addRenderingHints(Map<?, ?> hints) {
      for (Object key : hints.keySet()) {
         backend.setRenderingHint((RenderingHints.Key) key, hints.get(key));
      }
   }

   /**
    * A null shape only resets the clip; a non-null shape goes to clipShape without a reset first,
    * unlike setClip, which resets before clipping.
    */
   public void clip(Shape s) {
      if (s == null) {
         resetClip();
      }
      if (s != null) {
         backend.clipShape(s);
      }
   }

   public void clearRect(int x, int y, int width, int height) {
      // fill with the background colour, then restore the drawing colour
      RgbColor old = backend.getElement();
      // The backend's current element is the colour getBackground reports, so this fills with the
      // background.
      backend.setElement(backend.getCurrentElement());
      backend.fillRectangle(x, y, width, height);
      backend.setElement(old);
   }

   public void clipRect(int x, int y, int width, int height) {
      backend.drawRect(x, y, width, height);
   }

   public void copyArea(int x, int y, int width, int height, int dx, int dy) {
   }

   /**
    * The copy shares backend and fontCache but not transforms: it starts from identity with an
    * empty stack, and save() then pushes that identity, so its getTransform is the identity rather
    * than the parent's matrix.
    */
   public Graphics create() {
      PdfGraphics2D retval = new PdfGraphics2D(backend, fontCache, pageWidth, pageHeight);
      retval.save();
      return retval;
   }

   public void finalize() {
   }

   /**
    * Sets the transform to identity, which sends the backend the inverses of the local and all
    * stacked transforms; the stack itself is left in place.
    */
   public void dispose() {
      resetClip();
      setTransform(new AffineTransform());
   }

   public void draw(Shape s) {
      backend.drawShape(s);
   }

   public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
      // xform is folded into this object's transform and is still in effect after the call
      // returns; the image is then drawn at the origin at its natural size.
      transform(xform);
      // The cache key is the decimal string of the image's hash code, so two images with equal
      // hash codes get the same key.
      ImageLoader imageLoader = fontCache.imageCache.cacheImage(img, "" + img.hashCode());
      backend.drawImageLink(imageLoader, 0, 0,
                            imageLoader.getWidth(), imageLoader.getHeight(),
                            -1, null, null, null, null, false);
      return true;
   }

   public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
      ImageLoader imageLoader = fontCache.imageCache.cacheImage(img, "" + img.hashCode());
      backend.drawImageLink(imageLoader, x, y,
                            imageLoader.getWidth(), imageLoader.getHeight(),
                            -1, null, null, null, null, false);
   }

   public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
   }

   public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
   }

   public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
      ImageLoader imageLoader = fontCache.imageCache.cacheImage(img, "" + img.hashCode());
      backend.drawImageLink(imageLoader, x, y,
                            imageLoader.getWidth(), imageLoader.getHeight(),
                            -1, null, null, null, null, false);
      return true;
   }

   /**
    * bgcolor must be non-null. It is filled as the drawing colour, which is then restored, and the
    * fill uses the image's own size.
    */
   public boolean drawImage(Image img, int x, int y, Color bgcolor,
                            ImageObserver observer) {
      ImageLoader imageLoader = fontCache.imageCache.cacheImage(img, "" + img.hashCode());
      RgbColor old = backend.getElement();
      backend.setElement(new RgbColor(
         bgcolor.getRed(), bgcolor.getGreen(), bgcolor.getBlue(), bgcolor.getAlpha()));
      backend.fillRectangle(x, y, imageLoader.getWidth(), imageLoader.getHeight());
      backend.setElement(old);
      backend.drawImageLink(imageLoader, x, y,
                            imageLoader.getWidth(), imageLoader.getHeight(),
                            -1, null, null, null, null, false);
      return true;
   }

   /**
    * The image is scaled to the given width and height instead of its natural size.
    */
   public boolean drawImage(Image img, int x, int y, int width, int height,
                            ImageObserver observer) {
      ImageLoader imageLoader = fontCache.imageCache.cacheImage(img, "" + img.hashCode());
      backend.drawImageLink(imageLoader, x, y, width, height,
                            -1, null, null, null, null, false);
      return true;
   }

   public boolean drawImage(Image img, int x, int y,
                            int width, int height, Color bgcolor,
                            ImageObserver observer) {
      ImageLoader imageLoader = fontCache.imageCache.cacheImage(img, "" + img.hashCode());
      RgbColor old = backend.getElement();
      backend.setElement(new RgbColor(bgcolor.getRed(), bgcolor.getGreen(), bgcolor.getBlue(), bgcolor.getAlpha()));
      backend.fillRectangle(x, y, width, height);
      backend.setElement(old);
      backend.drawImageLink(imageLoader, x, y,
                            width, height,
                            -1, null, null, null, null, false);
      return true;
   }

   public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
                            int sx1, int sy1, int sx2, int sy2,
                            ImageObserver observer) {
      ImageLoader imageLoader = fontCache.imageCache.cacheImage(img, "" + img.hashCode());
      // The destination size comes from the corner differences, e.g. dx1=10, dx2=50 gives a width
      // of 40.
      backend.drawImageLink(imageLoader, dx1, dy1,
                            dx2 - dx1, dy2 - dy1,
                            -1, null, null, null, null, false);
      return true;
   }

   public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1,
                            int sx2, int sy2, Color bgcolor, ImageObserver observer) {
      ImageLoader imageLoader = fontCache.imageCache.cacheImage(img, "" + img.hashCode());
      RgbColor old = backend.getElement();
      backend.setElement(new RgbColor(bgcolor.getRed(), bgcolor.getGreen(), bgcolor.getBlue(), bgcolor.getAlpha()));
      // The background fill covers exactly the destination rectangle that the image then occupies.
      backend.fillRectangle(dx1, dy1, dx2 - dx1, dy2 - dy1);
      backend.setElement(old);
      backend.drawImageLink(imageLoader, dx1, dy1,
                            dx2 - dx1, dy2 - dy1,
                            -1, null, null, null, null, false);
      return true;
   }

   public void drawLine(int x1, int y1, int x2, int y2) {
      backend.fillRect(x1, y1, x2, y2);
   }

   public void drawOval(int x, int y, int width, int height) {
      backend.drawRectFloat(x, y, width, height);
   }

   public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
      backend.drawPolygonOutline(xPoints, yPoints, nPoints);
   }

   public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
      backend.drawPolylinePoints(xPoints, yPoints, nPoints);
   }

   public void drawRoundRect(int x, int y, int width, int height,
                             int arcWidth, int arcHeight) {
      // Each of the four corners gets the same arcWidth, and likewise the same arcHeight below.
      int[] xs = new int[]{arcWidth, arcWidth, arcWidth, arcWidth};
      int[] ys = new int[]{arcHeight, arcHeight, arcHeight, arcHeight};
      backend.drawPolygon(x, y, width, height, xs , ys, false);
   }

   public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
   }

   public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
   }

   public void fillOval(int x, int y, int width, int height) {
      backend.fillRectFloat(x, y, width, height);
   }

   public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
      backend.drawPoints(xPoints, yPoints, nPoints);
   }

   public void fillRect(int x, int y, int width, int height) {
      backend.fillRectangle(x, y, width, height);
   }

   public void fillRoundRect(int x, int y, int width, int height,
                             int arcWidth, int arcHeight) {
      // As in drawRoundRect, every corner receives the same arc size.
      int[] xs = new int[]{arcWidth, arcWidth, arcWidth, arcWidth};
      int[] ys = new int[]{arcHeight, arcHeight, arcHeight, arcHeight};
      backend.drawPolygonPoints(x, y, width, height, xs, ys);
   }

   public void fill(Shape s) {
      backend.fillShape(s);
   }

   public Color getBackground() {
      // Reads the same backend element that clearRect fills with.
      return backend.getCurrentElement().getRgb();
   }

   public Composite getComposite() {
      return null;
   }

   public GraphicsConfiguration getDeviceConfiguration() {
      return null;
   }

   public FontRenderContext getFontRenderContext() {
      // Built fresh on each call with an identity transform, antialiasing on and fractional
      // metrics off.
      return new FontRenderContext(new AffineTransform(), true, false);
   }

   public Paint getPaint() {
      return backend.getElement().getRgb();
   }

   public Object getRenderingHint(RenderingHints.Key hintKey) {
      return backend.getRenderingHint(hintKey);
   }

   public RenderingHints getRenderingHints() {
      // A new, empty hint set is returned on each call; hints stored in the backend are not copied
      // into it.
      return new RenderingHints(new HashMap());
   }

   public Stroke getStroke() {
      // Only the width is rebuilt from the backend's indent width; cap, join and dash take
      // BasicStroke defaults.
      return new BasicStroke(backend.getIndentWidth());
   }

   /**
    * Each entry holds a clone of the local transform that was in effect at save(); the other
    * GraphicsState fields are passed as null.
    */
   protected Stack<PageRenderer.GraphicsState> transformStack = new Stack<PageRenderer.GraphicsState>();// save/restore

   /**
    * Used by transform() to skip matrices that would change nothing.
    */
   public static final AffineTransform IDENTITY =
      new AffineTransform(new double[]{1.0D, 0.0D, 0.0D, 1.0D, 0.0D, 0.0D});

   /**
    * Multiplies the saved transforms in push order and then the local one, e.g. stack
    * [translate(10,0)] with local scale(2,2) maps the point (1,0) to (12,0).
    */
   public AffineTransform getTransform() {
      AffineTransform transform = new AffineTransform();
      // Any exception stops the multiplication and the partial product is returned.
      try {
         for (int i = 0; i < transformStack.size(); i++) {
            transform.concatenate(transformStack.get(i).transform);
         }
         transform.concatenate(this.transform);
      } catch (Exception e) {
      }
      return transform;
   }

   public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
      return false;
   }

   public void setBackground(Color color) {
      // Opaque colours use the three-component RgbColor; any other alpha is carried along, and the
      // colour goes to the backend's onElementEnd.
      if (color.getAlpha() == 255) {
         backend.onElementEnd(new RgbColor(color.getRed(), color.getGreen(), color.getBlue()));
      } else {
         backend.onElementEnd(new RgbColor(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha()));
      }
   }

   public void setComposite(Composite comp) {
   }

   public void setPaint( final Paint paint ) {
      // A null paint resets the backend paint; of the non-null paints, only Color is forwarded,
      // and it goes through setElementStyle rather than setElement.
      if (paint == null) {
         backend.resetPaint();
         return;
      }
      if( paint instanceof Color ){
         Color color = (Color) paint;
         backend.setElementStyle(new RgbColor(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha()));
      }
      }

   public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
      backend.setRenderingHint(hintKey, hintValue);
   }

   public void setRenderingHints(Map<?, ?> hints) {
      for (Object key : hints.keySet()) {
         backend.setRenderingHint((RenderingHints.Key) key, hints.get(key));
      }
   }

   public void setStroke(Stroke s) {
      // Any stroke that is not a BasicStroke is ignored.
      if (s instanceof BasicStroke) {
         backend.setStroke((BasicStroke) s);
      }
   }

   public void save() {
      backend.flushRow();
      // The clone is needed because transform() later mutates the local matrix in place, which
      // would otherwise alter the saved entry; after the push the local matrix is identity, so
      // getTransform returns the same product as before.
      transformStack.push(new PageRenderer.GraphicsState(null, (AffineTransform) (transform.clone()), null));
      transform = new AffineTransform();
   }

   public void restore() {
      // On an empty stack the local transform becomes identity; the backend's restoreGraphicsState
      // is called in both cases.
      if (!transformStack.isEmpty()) {
          transform = transformStack.pop().transform;
      }else{
          transform = new AffineTransform();
      }
      backend.restoreGraphicsState();
   }

   public void setTransform(AffineTransform Tx) {
      // After resetTransform the local matrix is identity, so it ends up equal to Tx.
      resetTransform();
      transform(Tx);
   }

   public void rotate(double theta) {
      // AffineTransform's flat order is m00, m10, m01, m11, m02, m12, so this is a standard
      // rotation: theta = pi/2 maps (1,0) to (0,1).
      double[] M = new double[]{Math.cos(theta), Math.sin(theta), -Math.sin(theta), Math.cos(theta), 0.0D, 0.0D};
      transform(new AffineTransform(M));
   }

   public void rotate(double theta, double x, double y) {
      // Moving to (x,y), rotating and moving back rotates about (x,y); the three calls must stay
      // in this order.
      translate(x, y);
      rotate(theta);
      translate(-x, -y);
   }

   public void scale(double sx, double sy) {
      double[] M = new double[]{sx, 0.0D, 0.0D, sy, 0.0D, 0.0D};
      transform(new AffineTransform(M));
   }

   public void shear(double shx, double shy) {
      // m10 = shy and m01 = shx, so x' = x + shx*y and y' = y + shy*x.
      double[] M = new double[]{1.0D, shy, shx, 1.0D, 0.0D, 0.0D};
      transform(new AffineTransform(M));
   }

   public void transform(AffineTransform Tx) {
      // Null and exact-identity matrices are dropped, so the backend never receives a no-op
      // matrix.
      if (Tx == null || Tx.equals(IDENTITY))
         return;
      // Concatenation applies Tx before the existing local transform; the backend gets only the
      // increment, so its matrix and this one stay in step only while every change passes through
      // this method.
      transform.concatenate(Tx);
      backend.setTransform(Tx);
   }

   public void translate(int x, int y) {
      translate((double) x, (double) y);
   }

   public void translate(double tx, double ty) {
      // A pure translation: the last two entries are the offsets tx and ty.
      transform(new AffineTransform(new double[]{1.0D, 0.0D, 0.0D, 1.0D, tx, ty}));
   }

   public void drawGlyphVector(GlyphVector g, float x, float y) {
      int glNum = g.getNumGlyphs();
      // Each glyph outline, positioned at x,y, is filled as a shape through fill, so the text
      // reaches the backend as paths, not as text.
      for (int i = 0; i < glNum; i++) {
         g.getGlyphPosition(i);
         Shape shape = g.getGlyphOutline(i, x, y);
         fill(shape);
      }
   }

   public void drawString(String str, int x, int y) {
      // Metrics are refreshed before drawing so the backend measures the string with the current
      // font; int coordinates go to drawString, float ones to drawTextAt.
      updateFontMetrics(str);
      backend.drawString(str, x, y);
   }

   public void drawString(String str, float x, float y) {
      updateFontMetrics(str);
      backend.drawTextAt(str, x, y);
   }

   public void drawString(AttributedCharacterIterator iterator, int x, int y) {
      String txt = iteratorText(iterator);
      updateFontMetrics(txt);
      backend.drawString(txt, x, y);
   }

   private static String iteratorText(AttributedCharacterIterator iterator) {
      StringBuilder sb = new StringBuilder();
      // Characters are copied from first() until DONE and attributes are dropped; an empty
      // iterator returns DONE at once and yields "".
      for (char c = iterator.first(); c != AttributedCharacterIterator.DONE; c = iterator.next()) {
         sb.append(c);
      }
      return sb.toString();
   }

   public void drawString(AttributedCharacterIterator iterator, float x, float y) {
      String txt = iteratorText(iterator);
      updateFontMetrics(txt);
      backend.drawTextAt(txt, x, y);
   }

   public Shape getClip() {
      // Always null, whatever clip was last given to the backend.
      return null;
   }

   public Rectangle getClipBounds() {
      return null;
   }

   public Color getColor() {
      return backend.getElement().getRgb();
   }

   public void setFont(Font f) {
      // Only stored; metrics are looked up at the next text draw.
      this.font = f;
   }

    public void setFontSettings(String[] names, int style, float size) {
        // The array is stored as given and is consulted only while no AWT font is set.
        this.fontFamilies = names;
        this.fontStyle = style;
        this.fontSize = size;
    }
   public Font getFont() {
      return font;
   }

    /**
     * With an AWT font, its name, style, integer size and the actual text are looked up; otherwise
     * the stored families are looked up with empty text and resolved before being handed over.
     */
    private void updateFontMetrics(String text) {
        try {
            if(font!=null){
                String[] names = new String[] {font.getFontName()};
                FontMetricsData fmd = fontCache.getFontMetrics(names, font.getStyle(), font.getSize(), text);
                backend.setFontMetrics(fmd);
            }else{
                FontMetricsData fmd = fontCache.getFontMetrics(fontFamilies, fontStyle, fontSize, "");
                fmd.resolve();
                backend.setFontMetrics(fmd);
            }
        } catch (ForcedTerminationException e) {

        }
    }

   public FontMetrics getFontMetrics(Font f) {
      // Measured by the default AWT Toolkit, not by fontCache.
      return Toolkit.getDefaultToolkit().getFontMetrics(f);
   }

   public FontMetrics getFontMetrics() {
       if(font!=null) {
            return getFontMetrics(font);
       }else{
            try {
                // Without an AWT font the stored settings are resolved through fontCache; on
                // ForcedTerminationException the method falls through and returns null.
                return fontCache.getFontMetrics(fontFamilies, fontStyle, fontSize, "").resolve();
            } catch (ForcedTerminationException e) {

            }
       }
       return null;
   }

   public void resetClip() {
      // undo the local transform, reset the clipping group, then reapply it
      AffineTransform transform = (AffineTransform) this.transform.clone();
      try {
         transform(this.transform.createInverse());
      } catch (Exception e) {
      }
      // The clip group is reset while the local transform is undone, so the reset happens under
      // the transform saved at the last save.
      backend.layer.begin();
      backend.layer.endGroup();
      transform(transform);
      backend.setElement(backend.getElement());
   }

   public void resetTransform() {
      try {
         // The local transform is undone first, then stacked entries from top to bottom, reversing
         // the order they were applied: with stack [A] and local B, the backend receives B inverse
         // and then A inverse.
         transform(this.transform.createInverse());
         for (int i = transformStack.size() - 1; i >= 0; i--) {// backward order
            transform(((PageRenderer.GraphicsState) transformStack.get(i)).transform.createInverse());
         }
         // Reached only if every inverse succeeded; a non-invertible matrix aborts the loop and
         // leaves the local transform as it stands.
         this.transform = new AffineTransform();
      } catch (Exception e) {
      }
   }

   public void setClip(Shape s) {
      // Unlike clip, the clip is always reset first, so the new shape replaces the old clip
      // instead of adding to it.
      resetClip();
      if (s != null) {
         backend.clipShape(s);
      }
   }

   public void setClip(int x, int y, int width, int height) {
      resetClip();
      backend.drawRect(x, y, width, height);
   }

   public void setColor(Color cp) {

      // Opaque colours use the three-component RgbColor; others keep their alpha, and a null
      // colour throws NullPointerException.
      if (cp.getAlpha() == 255) {
         backend.setElement(new RgbColor(cp.getRed(), cp.getGreen(), cp.getBlue()));
      } else {
         backend.setElement(new RgbColor(cp.getRed(), cp.getGreen(), cp.getBlue(), cp.getAlpha()));
      }
   }

   public void setPaintMode()
    {}

   public void setXORMode(Color c)
    {}
}
