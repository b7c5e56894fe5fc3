/*
 * Paints a document onto a series of page-sized BufferedImages and decides where the pages break.
 * Each page has its own Graphics, and every supported drawing or state call goes to the current
 * page's Graphics. Once a break position is recorded, gated calls are dropped unless forceDraw is
 * set, so nothing past the break lands on this page. startNewPage then opens a new image whose top
 * is the row after the break, or a full page height further down if no break was recorded. A
 * driver repaints the whole document for each page, shifted by getCurrentOffset, until
 * isNewPageNeeded turns false, and then collects the images from getResult. Graphics2D operations
 * that are not supported only build a log message and do nothing.
 */
package org.wellarel.melvatro.pdf;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;
import java.util.Vector;

import org.wellarel.font.FontFace;

public class PD4ImageDevice extends Graphics2D
        implements PdfDeviceApi {

    int width;
    int pageHeight;
    int documentHeight;
    /**
     * Absolute document y of the pending break, or -1 when there is none; any value of 0 or more
     * blocks gated drawing on the current page.
     */
    int breakPosition = -1;
    /**
     * Largest break already turned into a page; breaks at or above it are ignored, so repainting
     * the next page cannot record the same break again.
     */
    int maxBreakPosition = -1;
    /**
     * When true, gated calls draw even after a break has been recorded.
     */
    boolean forceDraw = false;
    /**
     * Document y that maps to the top row of the current page.
     */
    int currentOffset = 0;
    /**
     * Page images in creation order; the constructor adds the first one, so the list is never
     * empty.
     */
    Vector pages = new Vector();
    BufferedImage currentPage;
    /**
     * Graphics of the current page only; startNewPage replaces it, so colour, font, clip and
     * translation set earlier do not carry over to later pages.
     */
    Graphics graphics;
    private int pageType;
    /**
     * Metrics the layout measured the current font with (setFont(FontFace)); text drawn in that
     * font is fitted to their widths. Null draws with the AWT widths.
     */
    private FontFace fontFace;

    /**
     * imageType is a BufferedImage type constant reused for every page; the first page is created
     * and made current at once.
     */
    public PD4ImageDevice(int width, int height, int docHeight, int imageType) {
        this.width = width;
        this.pageHeight = height;
        this.documentHeight = docHeight;
        pageType = imageType;
        currentPage = new BufferedImage(width, pageHeight, imageType);
        pages.addElement(currentPage);
        graphics = currentPage.getGraphics();
    }

    public void startNewPage() {
        graphics.dispose();
        currentPage = new BufferedImage(width, pageHeight, pageType);
        pages.addElement(currentPage);
        graphics = currentPage.getGraphics();
        fontFace = null;
        // With a break, the next page starts one row below it; otherwise it follows on by a full
        // page. Example: pageHeight 1000, offset 0 and a break at 600 give offset 601, while no
        // break gives 1000. A break at exactly 0 counts as no break here.
        currentOffset = breakPosition > 0 ? breakPosition + 1
                : currentOffset + pageHeight;
        // Must run before the reset below, so the break just used is remembered and ignored on
        // later pages.
        maxBreakPosition = Math.max(maxBreakPosition, breakPosition);
        breakPosition = -1;
    }

    /**
     * Only the first int is used, and it is passed on as the break position; width, page format,
     * margins, forced break, page number and repeat condition are ignored.
     */
    public void pageBreak(int position, int width, String pageFormat,
            String margins, boolean forcePageBreak, String pageNumber, String repeatCondition) {
        pageBreak(position);
    }

    public void pageBreak(int position) {
        // only the first break below the already processed area is recorded
        if (position + currentOffset <= maxBreakPosition || breakPosition >= 0) {
            return;
        }
        // Stored in document coordinates by adding the current offset. Example: offset 601 and
        // position 50 give 651, which is accepted when maxBreakPosition is 600 and no break is
        // pending.
        breakPosition = position + currentOffset;
    }

    public int getPageBreakPosition() {
        return breakPosition;
    }

    /**
     * Returns the live list, not a copy; later startNewPage calls add to it.
     */
    public Vector getResult() {
        return pages;
    }

    /**
     * Height of one page, the same for every page.
     */
    public int getUserSpaceHeight() {
        return pageHeight;
    }

    public int getCurrentOffset() {
        return currentOffset;
    }

    /**
     * True while a break is pending or the current page ends above the bottom of the document.
     * Example: with documentHeight 2500 and pageHeight 1000, offsets 0 and 1000 need another page,
     * but at 2000 the page reaches 3000 and paging stops, giving three pages.
     */
    public boolean isNewPageNeeded() {
        return breakPosition > 0 || (currentOffset + pageHeight) < documentHeight;
    }

    /**
     * True when the span ends inside the page and does not cross a pending break; a span taller
     * than the whole page is always accepted, since no page could hold it. Example: pageHeight
     * 1000, top 900, height 200 gives bottom 1100, which is past the page, and 200 is not taller
     * than the page, so the result is false.
     */
    public boolean fitsTheCurrentPage(int top, int height) {
        int bottom = top + height;
        if ((breakPosition < 0 || breakPosition >= bottom)
                && !(bottom > pageHeight)) {
            return true;
        } else {
            if (height > pageHeight) {
                return true;
            }
        }
        return false;
    }

    /**
     * Subtracts, so a positive delta moves the page top up the document.
     */
    public void shiftOrigin(int delta) {
        currentOffset -= delta;
    }

    /**
     * Empty body: callers build their message strings, but nothing is done with them.
     */
    protected static void logMessage(String s) {
    }

    /**
     * Returns a separate device with its own blank first page and pages list; nothing drawn on it
     * reaches this device's pages, and its break state starts empty.
     */
    public Graphics create() {
        logMessage("create graphics clone");
        return new PD4ImageDevice(width, pageHeight, documentHeight, pageType);
    }

    public Graphics create(int x, int y, int width, int height) {
        logMessage("create graphics clone (clipped) " + x + " " + y);
        Graphics g = create();
        // The clone has no pending break, so the clip is always applied; clipping before
        // translating places the clip at x,y in the old origin, after which the origin moves to
        // that corner.
        g.clipRect(x, y, width, height);
        g.translate(x, y);
        return g;
    }

    public Color getColor() {
        return graphics.getColor();
    }

    /**
     * Like the other gated calls, it is ignored while a break is pending unless forceDraw is set;
     * the dropped colour is not remembered for the next page.
     */
    public void setColor(Color c) {
        if (!forceDraw) {
            if (breakPosition >= 0) {
                return;
            }
        }
        logMessage("color changed to: " + (c != null ? c.toString() : "null"));
        graphics.setColor(c);
    }

    public void setPaintMode() {
        logMessage("NOT IMPLEMENTED: set default paint mode");
    }

    public void setXORMode(Color c1) {
        logMessage("NOT IMPLEMENTED: attempt to set XOR mode");
    }

    public Font getFont() {
        logMessage("font request");
        return graphics.getFont();
    }

    public void setFont(Font f) {
        if (!forceDraw) {
            if (breakPosition >= 0) {
                return;
            }
        }
        // A null font is ignored and the current font is kept.
        if (f == null) {
            return;
        }
        graphics.setFont(f);
    }

    /**
     * Sets the face's AWT font and keeps the face: AWT may find another font under that name than
     * the one whose widths the layout used, so drawString fits each run to the face's width and
     * the run ends where the layout put its end.
     */
    public void setFont(FontFace face) {
        if (face == null) {
            return;
        }
        setFont(face.getFont());
        fontFace = face;
    }

    public FontMetrics getFontMetrics(Font f) {
        return graphics.getFontMetrics(f);
    }

    public Rectangle getClipBounds() {
        logMessage("clip bounds request 2");
        return graphics.getClipBounds();
    }

    public void setClip(int x, int y, int width, int height) {
        if (!forceDraw) {
            if (breakPosition >= 0) {
                return;
            }
        }
        logMessage("set clip " + x + " " + y + " " + width + " " + height);
        graphics.setClip(x, y, width, height);
    }

    public void setClip(Shape clip) {
        if (!forceDraw) {
            if (breakPosition >= 0) {
                return;
            }
        }
        graphics.setClip(clip);
    }

    public Shape getClip() {
        logMessage("get clip shape");
        return graphics.getClip();
    }

    public void clipRect(int x, int y, int width, int height) {
        if (!forceDraw) {
            if (breakPosition >= 0) {
                return;
            }
        }
        logMessage("set clip rectangle 1");
        graphics.clipRect(x, y, width, height);
    }

    public void drawPolyline(int[] xpoints, int[] ypoints, int npoints) {
        logMessage("NOT IMPLEMENTED: draw polyline");
    }

    /**
     * Same break gate as the other draw calls, written as one conditional; returns false without
     * drawing when the call is suppressed.
     */
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
            int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        logMessage("draw image");
        return forceDraw || breakPosition < 0
                ? graphics.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer)
                : false;
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
            int sx1, int sy1, int sx2, int sy2, Color bgcolor,
            ImageObserver observer) {
        logMessage("draw image with bgcolor");
        return forceDraw || breakPosition < 0
                ? graphics.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer)
                : false;
    }

    /**
     * Translation is gated too, so a translation after a break is lost and the origin stays where
     * it was.
     */
    public void translate(int x, int y) {
        if (!forceDraw) {
            if (breakPosition >= 0) {
                return;
            }
        }
        graphics.translate(x, y);
    }

    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        logMessage("NOT IMPLEMENTED: copy area");
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        if (!forceDraw) {
            if (breakPosition >= 0) {
                return;
            }
        }
        logMessage("draw line " + x1 + " " + y1 + " " + x2 + " " + y2);
        graphics.drawLine(x1, y1, x2, y2);
    }

    public void fillRect(int x, int y, int width, int height) {
        if (!forceDraw) {
            if (breakPosition >= 0) {
                return;
            }
        }
        logMessage("fill rect");
        graphics.fillRect(x, y, width, height);
    }

    public void drawRect(int x, int y, int width, int height) {
        if (!forceDraw) {
            if (breakPosition >= 0) {
                return;
            }
        }
        logMessage("draw rect at " + x + " " + y);
        graphics.drawRect(x, y, width, height);
    }

    public void clearRect(int x, int y, int width, int height) {
        logMessage("NOT IMPLEMENTED: clear rect");
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        if (!forceDraw) {
            if (breakPosition >= 0) {
                return;
            }
        }
        logMessage("draw round rect at " + x + " " + y);
        graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        if (!forceDraw) {
            if (breakPosition >= 0) {
                return;
            }
        }
        logMessage("fill round rect at " + x + " " + y);
        graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void draw3DRect(int x, int y, int width, int height, boolean raised) {
        logMessage("NOT IMPLEMENTED: draw 3D rect");
    }

    public void fill3DRect(int x, int y, int width, int height, boolean raised) {
        logMessage("NOT IMPLEMENTED: fill 3D rect");
    }

    public void drawOval(int x, int y, int width, int height) {
        if (!forceDraw) {
            if (breakPosition >= 0) {
                return;
            }
        }
        logMessage("draw oval");
        graphics.drawOval(x, y, width, height);
    }

    public void fillOval(int x, int y, int width, int height) {
        if (!forceDraw) {
            if (breakPosition >= 0) {
                return;
            }
        }
        logMessage("fill oval");
        graphics.fillOval(x, y, width, height);
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        logMessage("NOT IMPLEMENTED: draw arc");
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        logMessage("NOT IMPLEMENTED: fill arc");
    }

    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        logMessage("NOT IMPLEMENTED: draw poly");
    }

    public void drawPolygon(Polygon p) {
        logMessage("NOT IMPLEMENTED: draw poly");
    }

    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        if (!forceDraw) {
            if (breakPosition >= 0) {
                return;
            }
        }
        // Unlike the Polygon overload, this form is actually drawn when no break is pending.
        graphics.fillPolygon(xPoints, yPoints, nPoints);
    }

    public void fillPolygon(Polygon p) {
        logMessage("NOT IMPLEMENTED: fill poly");
    }

    /**
     * Text after a pending break is dropped here and left for the repaint of the following page,
     * which starts below the break.
     */
    public void drawString(String str, int x, int y) {
        if (!forceDraw) {
            if (breakPosition >= 0) {
                return;
            }
        }
        logMessage("draw string [" + str + "] " + y);
        Font font = graphics.getFont();
        if (fontFace != null && fontFace.getFont() == font) {
            double width = fontFace.measure(str);
            double drawn = graphics.getFontMetrics().getStringBounds(str, graphics).getWidth();
            if (width > 0 && drawn > 0 && Math.abs(width - drawn) >= 0.5) {
                graphics.setFont(font.deriveFont(AffineTransform.getScaleInstance(width / drawn, 1)));
                graphics.drawString(str, x, y);
                graphics.setFont(font);
                return;
            }
        }
        graphics.drawString(str, x, y);
    }

    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        logMessage("NOT IMPLEMENTED: draw string");
    }

    public void drawChars(char[] data, int offset, int length, int x, int y) {
        if (!forceDraw) {
            if (breakPosition >= 0) {
                return;
            }
        }
        graphics.drawChars(data, offset, length, x, y);
    }

    public void drawBytes(byte[] data, int offset, int length, int x, int y) {
        logMessage("NOT IMPLEMENTED: draw bytes");
    }

    /**
     * Returns false without drawing while a break is pending.
     */
    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        if (!forceDraw) {
            if (breakPosition >= 0) {
                return false;
            }
        }
        logMessage("draw image #1");
        return graphics.drawImage(img, x, y, observer);
    }

    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        if (!forceDraw) {
            if (breakPosition >= 0) {
                return false;
            }
        }
        logMessage("draw image #2 " + width + " " + height);
        return graphics.drawImage(img, x, y, width, height, observer);
    }

    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        if (!forceDraw) {
            if (breakPosition >= 0) {
                return false;
            }
        }
        logMessage("draw image #3");
        return graphics.drawImage(img, x, y, bgcolor, observer);
    }

    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        if (!forceDraw) {
            if (breakPosition >= 0) {
                return false;
            }
        }
        logMessage("draw image #4");
        return graphics.drawImage(img, x, y, width, height, bgcolor, observer);
    }

    /**
     * Disposes only the current page's Graphics; the Graphics of earlier pages are not touched
     * here.
     */
    public void dispose() {
        graphics.dispose();
    }

    public void finalize() {
        graphics.finalize();
    }

    public String toString() {
        return graphics.toString();
    }

    public void rotate(double theta) {
        logMessage("NOT IMPLEMENTED: rotate");
    }

    public void scale(double sx, double sy) {
        logMessage("NOT IMPLEMENTED: scale");
    }

    public void shear(double shx, double shy) {
        logMessage("NOT IMPLEMENTED: shear");
    }

    public void rotate(double theta, double x, double y) {
        logMessage("NOT IMPLEMENTED: rotate");
    }

    /**
     * These stub getters return null, so callers get no background, composite, configuration,
     * paint, hints, stroke or transform from this device.
     */
    public Color getBackground() {
        logMessage("NOT IMPLEMENTED: getBackground");
        return null;
    }

    public void setBackground(Color color) {
        logMessage("NOT IMPLEMENTED: setBackground");
    }

    public Composite getComposite() {
        logMessage("NOT IMPLEMENTED: getComposite");
        return null;
    }

    public void setComposite(Composite comp) {
        logMessage("NOT IMPLEMENTED: setComposite");
    }

    public GraphicsConfiguration getDeviceConfiguration() {
        logMessage("NOT IMPLEMENTED: getDeviceConfiguration");
        return null;
    }

    public java.awt.Paint getPaint() {
        logMessage("NOT IMPLEMENTED: getPaint");
        return null;
    }

    public void setPaint(java.awt.Paint paint) {
        logMessage("NOT IMPLEMENTED: setPaint");
    }

    public RenderingHints getRenderingHints() {
        logMessage("NOT IMPLEMENTED: getRenderingHints");
        return null;
    }

    public void clip(Shape s) {
        logMessage("NOT IMPLEMENTED: clip");
    }

    public void draw(Shape s) {
        logMessage("NOT IMPLEMENTED: draw");
    }

    public void fill(Shape s) {
        logMessage("NOT IMPLEMENTED: fill");
    }

    public Stroke getStroke() {
        logMessage("NOT IMPLEMENTED: getStroke");
        return null;
    }

    public void setStroke(Stroke stroke) {
        logMessage("NOT IMPLEMENTED: setStroke");
    }

    /**
     * Built anew on each call with a null (identity) transform, no anti-aliasing and no fractional
     * metrics.
     */
    public FontRenderContext getFontRenderContext() {
        return new FontRenderContext(null, false, false);
    }

    public AffineTransform getTransform() {
        logMessage("NOT IMPLEMENTED: drawGlyphVector");
        return null;
    }

    public void setTransform(AffineTransform transform) {
        logMessage("NOT IMPLEMENTED: setTransform");
    }

    public void transform(AffineTransform transform) {
        logMessage("NOT IMPLEMENTED: transform");
    }

    public void drawString(String str, float x, float y) {
        logMessage("NOT IMPLEMENTED: drawString");
    }

    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        logMessage("NOT IMPLEMENTED: drawString");
    }

    public void addRenderingHints(Map hints) {
        logMessage("NOT IMPLEMENTED: addRenderingHints");
    }

    public void setRenderingHints(Map hints) {
        logMessage("NOT IMPLEMENTED: setRenderingHints");
    }

    public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
        logMessage("NOT IMPLEMENTED: hit");
        return false;
    }

    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        logMessage("NOT IMPLEMENTED: drawRenderedImage");

    }

    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        logMessage("NOT IMPLEMENTED: drawRenderableImage");
    }

    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        logMessage("NOT IMPLEMENTED: drawImage");
    }

    public Object getRenderingHint(RenderingHints.Key hintKey) {
        logMessage("NOT IMPLEMENTED: getRenderingHint");
        return null;
    }

    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        logMessage("NOT IMPLEMENTED: setRenderingHint");
    }

    public boolean drawImage(Image image, AffineTransform transform,
            ImageObserver observer) {
        logMessage("NOT IMPLEMENTED: drawImage");
        return false;
    }

    /**
     * Unlike translate(int, int), this overload moves nothing.
     */
    public void translate(double tx, double ty) {
        logMessage("translate double params to origin " + tx + " " + ty);
    }

    /**
     * Glyph vectors are not rendered; only a log message is built.
     */
    public void drawGlyphVector(GlyphVector vector, float x, float y) {
        logMessage("draw glyph vector");
    }
}
