package org.wellarel.melvatro.pdf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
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
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.text.AttributedCharacterIterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.wellarel.cache.ResourceCache;
import org.wellarel.font.FontFace;
import org.wellarel.html.doc.view.CachedImage;
import org.wellarel.melvatro.PD4PageMark;
import org.wellarel.melvatro.pdf.parser.PagesSource;

/**
 * Emulation of a PDF graphics device.
 * Used to create PDF-based objects that implement Graphics2D interface
 * thus most java.awt.* procedures are covered.
 *
 * Methods that are not covered yet only contain log records.
 */
public class PD4Device extends Graphics2D implements PageDevice {
    /**
     * Every log call in this class is discarded. Callers still build their message strings before
     * the call.
     */
    protected static void log(String s) {
        // debug logging is disabled
    }

    /**
     * The output stream.
     */
    private OutputStream output = null;


    /**
     * The component using this graphics device.
     */
    private Component component = null;


    /**
     * The renderer.
     */
    private PageRenderer renderer = null;

    /**
     * Current color.
     */
    private Color color = Color.white;

    /**
     * Current font.
     */
    private Font font = new Font("Helvetica", Font.PLAIN, 12);


    /**
     * Current clipping rectangle.
     */
    private Rectangle clipBounds;


    /**
     * Origin of this device.
     */
    private Point origin = new Point(0, 0);


    /**
     * User space width. In pixels.
     */
    private int userSpaceWidth = 0;
    /**
     * Width from the last clipRect call, or -1 if clipRect has not been called. Only a positive
     * value is used as an image width.
     */
    private int clipWidth = -1;


    /**
     * Cached system-property switch: -1 means not read yet, 0 means off, 1 means on. It is read
     * once per device instance.
     */
    private int scaleBackgroundImages = -1;


    /**
     * True for a device made by create; such a device does not close the shared renderer or
     * output stream on dispose.
     */
    private boolean isCopy = false;


    /**
     * Constructor.
     *
     * @param output destination stream; System.err is used if null
     * @param pageSize  size of the paper
     * @param pageInsets  insets of the paper
     * @param insets  insets of the paper
     * @param width  document width
     */
    public PD4Device(
            OutputStream output,
            Dimension pageSize,
            Insets pageInsets,
            Insets insets,
            int width,
            int orientation,
            Properties props,
            int compression,
            boolean embedFontsUsingITEXT) {

        // readerSetupImported defaults to false.
        this(output, pageSize, pageInsets, insets, width, orientation,
                props, compression, embedFontsUsingITEXT, false);
    }



    /**
     * Constructor.
     *
     * @param output destination stream; System.err is used if null
     * @param pageSize  size of the paper
     * @param pageInsets  insets of the paper
     * @param insets  insets of the paper
     * @param width  document width
     */
    public PD4Device(
            OutputStream output,
            Dimension pageSize,
            Insets pageInsets,
            Insets insets,
            int width,
            int orientation,
            Properties props,
            int compression,
            boolean embedFontsUsingITEXT,
            boolean readerSetupImported) {

        super();
        log("new graphics device");

        this.output = output;
        // The fallback is stored in the field, so the renderer below and dispose both use
        // System.err.
        if (output == null) this.output = System.err;

        // The renderer is built from this.output, not the parameter, so the System.err fallback
        // applies to it.
        renderer = new PageRenderer(
                this.output,
                embedFontsUsingITEXT,
                pageSize,
                insets,
                props,
                orientation,
                compression,
                readerSetupImported
        );

        // The user-space width is set on the renderer before the clip below reads the page height
        // from it.
        renderer.setUserSpaceWidth(width);
        renderer.setInsets(insets);
        renderer.setPageInsets(pageInsets);
        renderer.setClipOffset(-1);
        this.userSpaceWidth = width;
        // The initial clip spans the full user-space width and one page height from the top.
        this.clipBounds = new Rectangle(0, 0, userSpaceWidth, renderer.getPageHeight());
    }



    /**
     * Constructor.
     */
    protected PD4Device(PD4Device parent) {
        super();
        font = parent.getFont();
        color = parent.getColor();
        // The origin Point is copied, so translating the copy leaves the parent's Point untouched.
        // The shared renderer still receives the translation.
        origin = new Point(parent.origin);
        output = parent.output;
        component = parent.component;
        // The renderer is shared with the parent. Translations and clip changes on any
        // copy affect all devices built from the same root; dispose on a copy leaves it open.
        renderer = parent.renderer;
        isCopy = true;
        log("graphics device cloned");
        this.userSpaceWidth = parent.userSpaceWidth;
        // The clip rectangle is shared by reference with the parent, not copied.
        // setActualDocumentHeight changes its height in place, so every device holding it sees the
        // change.
        this.clipBounds = parent.clipBounds;
        // Creating a copy resets the shared renderer's clip offset to -1, the same value the
        // public constructor sets. This also affects the parent.
        renderer.setClipOffset(-1);
    }



    /**
     * Returns the scale factor applied to the initial document width
     * to gain final sheet width.
     */
    public double getScaleFactor() {
        return renderer.getScaleFactor();
    }


    public double getScaleFactor(int currentOrientation) {
        return renderer.getScaleFactor(currentOrientation);
    }



    public void setUserSpaceWidth(int w) {
        renderer.setUserSpaceWidth(w);
        this.userSpaceWidth = w;
        // The clip is rebuilt to match the new width, starting at the top of user space.
        this.clipBounds = new Rectangle(0, 0, userSpaceWidth, renderer.getPageHeight());
    }


    public void setPageInsets(Insets insets) {
        renderer.setPageInsets(insets);
    }

    /**
     * Returns the height of the document.
     */
    public int getUserSpaceHeight() {
        return renderer.getUserSpaceHeight();
    }


    /**
     * Returns the width of the document.
     */
    public int getUserSpaceWidth() {
        return renderer.getUserSpaceWidth();
    }

    /**
     * Returns the width of the document for the given orientation.
     */
    public int getUserSpaceWidth(int currentOrientation) {
        return renderer.getUserSpaceWidth(currentOrientation);
    }

    public int computeWidthByHeight(int height) {
        return renderer.computeWidthByHeight(height);
    }


    /**
     * Creates a duplicate graphics context sharing the same renderer.
     */
    public Graphics create() {
        log("create graphics clone");
        return new PD4Device(this);
    }

    /**
     * Creates a new graphics context based on this context.
     *
     * @param x      the X coordinate of the clipped area in this graphics.
     * @param y      the Y coordinate of the clipped area in this graphics.
     * @param width  the width of the clipped area in this graphics.
     * @param height the height of the clipped area in this graphics.
     * @return the new graphics context.
     */
    public Graphics create(int x, int y, int width, int height) {
        log("create graphics clone (clipped) " + x + " " + y);
        // Clip first, then translate. The clip rectangle is given in the parent's coordinates. The
        // new origin then moves to (x, y): create(10, 20, 100, 50) clips to x 10..110, y 20..70
        // and puts the origin at (10, 20).
        Graphics g = create();
        g.clipRect(x, y, width, height);
        g.translate(x, y);
        return g;
    }

    /**
     * Gets this graphics context's current color.
     *
     * @return this graphics context's current color.
     */
    public Color getColor() {
        return color;
    }


    /**
     * Passes the new rendering color to the renderer.
     *
     * @param c the new rendering color.
     */
    public void setColor(Color c) {
        log("color changed to: " + (c != null ? c.toString() : "null"));
        color = c;
        // A null color is forwarded to the renderer unchanged.
        renderer.setColor(c, false);
    }

    /**
     * Turns image interpolation on or off.
     */
    public final void interpolateImages(boolean yes) {
        renderer.setInterpolateImages(yes);
    }

    public final void setAuthorName(String s) {
        renderer.setAuthorName(s);
    }


    public final void setDocumentTitle(String s) {
        renderer.setDocumentTitle(s);
    }

    /**
     * Not implemented.
     */
    public void setPaintMode() {
        log("NOT IMPLEMENTED: set default paint mode");
    }


    /**
     * Not implemented.
     */
    public void setXORMode(Color c1) {
        log("NOT IMPLEMENTED: attempt to set XOR mode");
    }


    /**
     * Gets the current font.
     *
     * @return the current font.
     */
    public Font getFont() {
        log("font request");
        return font;
    }

    /**
     * Sets this graphics context's font to the specified font.
     *
     * @param font the font.
     */
    public void setFont(Font font) {
        // A null font is ignored, and the previous font stays current.
        if (font != null) {
            this.font = font;
            log("set font to: " + font.toString());
            renderer.setFont(font);
        }
    }


    /**
     * Sets the renderer's font to the specified custom font face.
     *
     */
    public void setFont(FontFace font) {
        // A FontFace goes only to the renderer. getFont keeps returning the last AWT Font set
        // here.
        if (font != null) {
            log("set font face to: " + font.getName());
            renderer.setFont(font);
        }
    }


    /**
     * Gets the font metrics for the specified font.
     *
     * @param f the specified font
     * @return the font metrics for the specified font.
     */
    public FontMetrics getFontMetrics(Font f) {
        // Metrics come from the AWT default toolkit; the renderer is not consulted.
        return Toolkit.getDefaultToolkit().getFontMetrics(f);
    }


    /**
     * Gets the current clipping area.
     *
     * @return the current clipping area.
     */
    public Rectangle getClipBounds() {
        log("clip bounds request 2");
        if (clipBounds == null) { log("clip rectangle is null"); return null; }
        // A stored clip taller than the user-space width is replaced by one that starts at the
        // renderer's current offset and spans the document height. The replacement is kept in
        // clipBounds, not only returned. unsetClipRect triggers this, since its clip is
        // Integer.MAX_VALUE high.
        if (clipBounds.height > userSpaceWidth) {
            // fall back to the default clip at the current offset
            clipBounds = new Rectangle(0, renderer.getOffset(), userSpaceWidth, getUserSpaceHeight());
        }
        log("return " + clipBounds.toString());
        return clipBounds;
    }


    /**
     * Sets the current clip to the rectangle specified by the given coordiantes.
     *
     * @param x      the x coordinate of the rectangle to use as the clip.
     * @param y      the y coordinate of the rectangle to use as the clip.
     * @param width  the width of the rectangle to use as the clip.
     * @param height the height of the rectangle to use as the clip.
     */
    public void setClip(int x, int y, int width, int height) {
        log("set clip " + x + " " + y + " " + width + " " + height);
        // When y maps to a page position past the user-space height, the clip collapses to an
        // empty rectangle at (x, y).
        if (renderer.getPagePosition(y) < renderer.getUserSpaceHeight()) {
            clipBounds = new Rectangle(x, y, width, height);
        } else {
            clipBounds = new Rectangle(x, y, 0, 0);
        }

        renderer.setClipRect(clipBounds); //do this in any case to make sure there is a clip set
    }


    public void setClipArea(Shape shape) {
        clipBounds = shape.getBounds();
        // The shape must be a Rectangle or a subclass, or this cast throws ClassCastException. A
        // null shape throws NullPointerException one line earlier.
        renderer.setClipRect((Rectangle)shape);
    }


    /**
     * Sets the current clipping area to an arbitrary clip shape.
     */
    public void setClip(Shape shape) {
        // A null shape clears the local clip and is still passed to the renderer.
        if (shape == null) clipBounds = null;
        else clipBounds = shape.getBounds();
        renderer.setClipShape(shape);
    }

    /**
     * Gets the current clipping area.
     *
     * @return the current clipping area.
     */
    public Shape getClip() {
        log("get clip shape");
        // The stored clip is ignored here. The result always starts at (0, 0) and spans the
        // user-space width and the larger of document height and page height. With width 800,
        // document height 3000 and page height 1100, it is (0, 0, 800, 3000).
        return new Rectangle(0, 0,
                getUserSpaceWidth(),
               getUserSpaceHeight() > renderer.getPageHeight()?
                       getUserSpaceHeight():renderer.getPageHeight());
    }

    /**
     * Replaces the current clip rectangle.
     */
    public void setClipRect(Rectangle r) {
        log("set clip rectangle 2");
        // The given rectangle is stored without copying, and the renderer is not told about it.
        // Later in-place changes, such as in setActualDocumentHeight, alter the caller's object.
        clipBounds = r;
    }

    /**
     * Turns off any clipping operations.
     */
    public void unsetClipRect() {
        log("unset clip rectangle");
        // The clip starts at the current renderer offset and has height Integer.MAX_VALUE. Adding
        // y to that height overflows int.
        clipBounds = new Rectangle(0, renderer.getOffset(), userSpaceWidth, Integer.MAX_VALUE);
        // clipBounds is declared as Rectangle, so this resolves to setClip(Shape). The
        // page-position check in setClip(int, int, int, int) is bypassed, and the renderer
        // receives a clip shape.
        setClip(clipBounds);
    }


    /**
     * Sets the clip to the specified rectangle and remembers its width.
     */
    public void clipRect(int x, int y, int width, int height) {
        log("set clip rectangle 1");
        // The width is remembered for drawImage(Image, int, int, ImageObserver), which uses it as
        // the target width when background scaling is on. The new clip replaces the previous one;
        // no intersection is computed.
        this.clipWidth = width;
        setClip(x, y, width, height);
    }

    /**
     * Not implemented.
     */
    public void drawPolyline(int xPoints[], int yPoints[], int nPoints) {
        log("NOT IMPLEMENTED: draw polyline");
    }

    /**
     * Asks the renderer about the specified point.
     *
     * @param x the x coordinate of the pixel
     * @param y the y coordinate of the pixel
     */
    public boolean probe(int x, int y) {
        return renderer.containsPoint(x, y);
    }


    /**
     * Draws the image at (dx1, dy1) in its natural size; the other coordinates are ignored.
     *
     * @return always true
     */
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        log("draw image");
        // The hashCode string serves as the image id, so drawing the same Image object again
        // yields the same id. The destination corners (dx2, dy2) and all source coordinates are
        // ignored, and a null image throws NullPointerException.
        renderer.drawImage(img, dx1, dy1, -1, -1, null, observer, "" + img.hashCode());
        return true;
    }

    /**
     * Draws the image at (dx1, dy1) in its natural size with the given background color;
     * the other coordinates are ignored.
     *
     * @return always true
     */
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
        log("draw image with bgcolor");
        renderer.drawImage(img, dx1, dy1, -1, -1, bgcolor, observer, "" + img.hashCode());
        return true;
    }


    /**
     * Saves context
     */
    public void saveContext() {
        renderer.saveState();
    }


    /**
     * Restores context
     */
    public void restoreContext() {
        renderer.restoreState();
    }


    /**
     * Translates the origin of the graphics context to the point (x, y) in the current coordinate system.
     */
    public void translate(int x, int y) {
        log("translate params to origin " + x + " " + y);
        origin.translate(x, y);
        renderer.translate(x, y);
    }


    /**
     * Not implemented.
     */
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        log("NOT IMPLEMENTED: copy area");
    }

    /**
     * Draws a line between the points (x1, y1) and (x2, y2).
     *
     * @param x1 the first point's x coordinate.
     * @param y1 the first point's y coordinate.
     * @param x2 the second point's x coordinate.
     * @param y2 the second point's y coordinate.
     */
    public void drawLine(int x1, int y1, int x2, int y2) {
        log("draw line " + x1 + " " + y1 + " " + x2 + " " + y2);
        renderer.drawLine(x1, y1, x2, y2);
    }


    /**
     * Fills the specified rectangle.
     *
     * @param x      the x coordinate of the rectangle to be filled.
     * @param y      the y coordinate of the rectangle to be filled.
     * @param width  the width of the rectangle to be filled.
     * @param height the height of the rectangle to be filled.
     */
    public void fillRect(int x, int y, int width, int height) {
        log("fill rect");
        renderer.fillRect(x, y, width, height);
    }


    /**
     * Draws the outline of a rectangle.
     *
     * @param x      the x coordinate of the rectangle to be drawn.
     * @param y      the y coordinate of the rectangle to be drawn.
     * @param width  the width of the rectangle to be drawn.
     * @param height the height of the rectangle to be drawn.
     * @see java.awt.Graphics#fillRect
     */
    public void drawRect(int x, int y, int width, int height) {
        log("draw rect at " + x + " " + y);
        renderer.drawRect(x, y, width, height);
    }


    /**
     * Not implemented.
     */
    public void clearRect(int x, int y, int width, int height) {
        log("NOT IMPLEMENTED: clear rect");
    }


    /**
     * Draws the outline of the rectangle; the corners are not rounded.
     */
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        log("draw round rect at " + x + " " + y);
        renderer.drawRect(x, y, width, height);
    }

    /**
     * Fills the rectangle; the corners are not rounded.
     */
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        log("fill round rect at " + x + " " + y);
        renderer.fillRect(x, y, width, height);
    }


    /**
     * Not implemented.
     */
    public void draw3DRect(int x, int y, int width, int height, boolean raised) {
        log("NOT IMPLEMENTED: draw 3D rect");
    }


    /**
     * Not implemented.
     */
    public void fill3DRect(int x, int y, int width, int height, boolean raised) {
        log("NOT IMPLEMENTED: fill 3D rect");
    }


    /**
     * Draws the outline of an oval.
     *
     * @param x      the x coordinate of the upper left corner of the oval to be drawn.
     * @param y      the y coordinate of the upper left corner of the oval to be drawn.
     * @param width  the width of the oval to be drawn.
     * @param height the height of the oval to be drawn.
     */
    public void drawOval(int x, int y, int width, int height) {
        log("draw oval");
        renderer.drawOval(x, y, width, height, false);
    }


    /**
     * Fills an oval bounded by the specified rectangle.
     *
     * @param x      the x coordinate of the upper left corner of the oval to be filled.
     * @param y      the y coordinate of the upper left corner of the oval to be filled.
     * @param width  the width of the oval to be filled.
     * @param height the height of the oval to be filled.
     */
    public void fillOval(int x, int y, int width, int height) {
        log("fill oval");
        renderer.drawOval(x, y, width, height, true);
    }


    /**
     * Not implemented.
     */
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        log("NOT IMPLEMENTED: draw arc");
    }


    /**
     * Not implemented.
     */
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        log("NOT IMPLEMENTED: fill arc");
    }


    /**
     * Not implemented.
     */
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        log("NOT IMPLEMENTED: draw poly");
    }


    /**
     * Not implemented.
     */
    public void drawPolygon(Polygon p) {
        log("NOT IMPLEMENTED: draw poly");
    }


    /**
     * Fills a closed polygon defined by arrays of x and y coordinates.
     */
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        renderer.fillPolygon(xPoints, yPoints, nPoints);
    }


    /**
     * Not implemented.
     */
    public void fillPolygon(Polygon p) {
        log("NOT IMPLEMENTED: fill poly");
    }


    /**
     * Draws the text given by the specified string.
     *
     * @param str the string to be drawn.
     * @param x   the x coordinate.
     * @param y   the y coordinate.
     */
    public void drawString(String str, int x, int y) {
        log("draw string [" + str + "] " + y);
        renderer.drawText(x, y, str, false);
    }

    /**
     * Not implemented.
     */
    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        log("NOT IMPLEMENTED: draw string");
    }


    /**
     * Draws the text given by the specified character array.
     *
     * @param data   the data to be drawn.
     * @param offset the start offset in the data.
     * @param length the number of characters to be drawn.
     * @param x      the x coordinate.
     * @param y      the y coordinate.
     */
    public void drawChars(char[] data, int offset, int length, int x, int y) {
        String s = new String(data, offset, length);
        renderer.drawText(x, y, new String(data, offset, length), false);
        log("draw chars [" + s + "] " + y);
    }


    /**
     * Adds a new bookmark to the document.
     *
     * @param bookmarkIndex bookmark index (number)
     * @param text          bookmark name
     * @param target        bookmark target (destination name)
     */
    public void addBookmark(int bookmarkIndex, String text, String target) {
        renderer.addBookmark(bookmarkIndex, text, target);
    }


    public void addDestination(int level, String name) {
        renderer.addDestination(level, name);
    }


    /**
     * Adds a new bookmark to the document.
     *
     * @param level level of the bookmark
     * @param text  the bookmark name
     * @param x     bookmark x-position
     * @param y     bookmark y-position
     */
    public void addBookmark(int level, int x, String text, int y) {
        renderer.addBookmark(level, x, text, y);
    }


    /**
     * Adds a hyperlink to the document.
     */
    public void addHyperlink(Rectangle bounds, String text, URL destinationUrl, String target) {
        renderer.addHyperlink(bounds, text, destinationUrl, target);
    }


    /**
     * Adds an annotation to the document.
     */
    public void addAnnotation(Rectangle bounds, String text) {
        renderer.addAnnotation(bounds, text);
    }


    /**
     * Not implemented.
     */
    public void drawBytes(byte[] data, int offset, int length, int x, int y) {
        log("NOT IMPLEMENTED: draw bytes");
    }


    public boolean drawImage(Image img,
                             int x, int y, ImageObserver io) {
        log("draw image #1");

        // read the system property once and cache the result
        if (scaleBackgroundImages < 0) {
            // Any non-empty value of the property turns scaling on, including "false" or "0". A
            // missing property, an empty value, or an exception thrown while reading it leaves
            // scaling off.
            String tmp = null;
            try {
                tmp = System.getProperty("melvatro.scale.background.images");
            } catch(Throwable t) {}
            if (tmp != null && tmp.length() != 0) {
                scaleBackgroundImages = 1;
            } else {
                scaleBackgroundImages = 0;
            }
        }

        // Scaling needs both a positive remembered clip width and the property switch. The width
        // becomes the clip width and the height stays -1.
        if (clipWidth > 0 && scaleBackgroundImages > 0) {
            renderer.drawImage(img, x, y, clipWidth, -1, null, io, "" + img.hashCode());
        } else {
            renderer.drawImage(img, x, y, -1, -1, null, io, "" + img.hashCode());
        }
        return true;
    }


    public void registerImage(Image image, int minWidth, int minHeight,
                              boolean allowDouble, boolean sloppyAlpha, String colorSpace) {
        log("register image");
        renderer.registerImage(image, minWidth, minHeight,
                allowDouble, sloppyAlpha, colorSpace);
    }


    public boolean embedImage(byte[] imgData, byte[] alphaData, String id,
                              int width, int height, int dstWidth, int dstHeight,
                              int directAlpha, int reverseCMYK, String colorSpace, boolean grayscale) {
        log("embed PNG/JPG image " + dstWidth + " " + dstHeight);
        renderer.embedImage(imgData, alphaData, width, height,
                dstWidth, dstHeight, directAlpha, reverseCMYK, id, colorSpace, grayscale);
        return true;
    }


    public boolean embedPageBackgroundImage(byte[] imgData, byte[] alphaData, String id,
                                            int width, int height,
                                            int dstWidth, int dstHeight, int repeat,
                                            int reverseCMYK, String colorSpace, boolean grayscale) {
        log("embed background PNG/JPG image " + dstWidth + " " + dstHeight);
        renderer.embedPageBackgroundImage(imgData, alphaData, width, height,
                dstWidth, dstHeight, repeat, reverseCMYK, id, colorSpace, grayscale);
        return true;
    }


    public boolean drawPageBackgroundImage(Image img,
            int x, int y, int repeat, int tiling, String id,
            ImageObserver io) {

        log("draw page background image " + repeat + " " + tiling);

        renderer.drawPageBackgroundImage(img, x, y, repeat, tiling, null, io, id);
        return true;
    }



    public boolean drawImage(Image img,
                             int x, int y, int width, int height, ImageObserver io) {
        log("draw image #2 " + width + " " + height);
        // The image's hashCode string becomes the id, and the observer is passed on.
        drawImage(img, x, y, width, height, "" + img.hashCode(), io);
        return true;
    }


    public boolean drawImage(Image img,
                             int x, int y, int width, int height, String id) {
        log("draw image #2a " + width + " " + height);

        // No observer is passed to the renderer.
        drawImage(img, x, y, width, height, id, null);

        return true;
    }


    public boolean drawImage(CachedImage img,
            int x, int y, int width, int height) {
        log("draw image #2b " + width + " " + height);
        renderer.drawImage(img, x, y, width, height);
        return true;
    }


    public boolean drawImage(Image img, int x, int y,
                             int width, int height, String id, ImageObserver io) {
        log("draw image #2.1 " + width + " " + height);
        renderer.drawImage(img, x, y, width, height, null, io, id);
        return true;
    }


    public boolean drawImage(Image img,
                             int x, int y, Color bgcolor, ImageObserver io) {
        log("draw image #3");
        renderer.drawImage(img, x, y, -1, -1, bgcolor, io, "" + img.hashCode());
        return true;
    }


    public boolean drawImage(Image img,
                             int x, int y, int width, int height, Color bgcolor, ImageObserver io) {
        log("draw image #4");
        renderer.drawImage(img, x, y, width, height, bgcolor, io, "" + img.hashCode());
        return true;
    }



    public void startNewPage() throws Exception {
        renderer.startNewPage();
        // The clip is built after startNewPage, so it starts at the renderer offset of the new
        // page and covers one page height.
        clipBounds = new Rectangle(0, renderer.getOffset(), getUserSpaceWidth(), renderer.getPageHeight());
        log("+++ start new page " + clipBounds);
    }

    public int getNeededScrollDistance() {
        return renderer.getNeededScrollDistance();
    }


    /**
     * Closes the renderer and the output stream. A copy made by create leaves them open.
     */
    public void dispose() {
        log("dispose");
        log("+++++++++++++++++++++++++++++++++++++++++++++++");
        if (isCopy) return;
        // The renderer is closed before the output stream. Fields are set to null, so a second
        // call skips work already done.
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        if (output != null && output != System.err) {
            try {
                // output is set to null only after a successful close. If close throws
                // IOException, the exception is ignored and the stream stays referenced. System.err
                // is never closed here.
                output.close();
                output = null;
            } catch (IOException ex) { }
        }
    }


    /**
     * Intentionally empty: garbage collection never closes the renderer or the output stream; only
     * dispose does.
     */
    public void finalize() {
    }


    /**
     * Returns to string.
     */
    public String toString() {
        return getClass().getName() + "[font=" + getFont() + ",color=" + getColor() + "]";
    }


    public void setActualDocumentHeight(int height) {
        // The height is changed in place on the shared rectangle. Copies from create and any
        // rectangle given to setClipRect see the new height.
        if (clipBounds != null) clipBounds.height = height;
        renderer.setActualDocumentHeight(height);
    }


    public void updateInsets(Insets insets) {
        renderer.setPageInsets(insets);
    }


    public boolean isNewPageNeeded() {
        return renderer.isNewPageNeeded();
    }


    public void drawGlyphVector(GlyphVector v, float ox, float oy) {
        log("draw glyph vector");
        // The float coordinates are truncated toward zero: 10.9 becomes 10 and -0.5 becomes 0.
        renderer.drawGlyphVector(v, (int)ox, (int)oy);
    }


    public void embedFontsFrom(String dir) {
        renderer.embedFontsFrom(dir);
    }


    public String ttfLocation() { return renderer.getTtfLocation(); }

    public boolean shouldEmbedTTFs() { return renderer.shouldEmbedTTFs(); }


    public void enableImgSplit(boolean enable){
        renderer.enableImgSplit(enable);
    }


    /**
     * The live origin Point is returned. A caller that mutates it moves this device's origin, but
     * not the renderer's.
     */
    public Point getOriginPosition() { return origin; }



    /**
     * Inserts a page break. A positive second argument also replaces the user space width.
     */
    public void pageBreak(int ndx, int orientation, String anchorName, boolean addLinks, String headerNeed, String footerNeed) {
        // A positive orientation value also replaces the local user-space width. clipBounds is not
        // rebuilt here, unlike in setUserSpaceWidth.
        if (orientation > 0) userSpaceWidth = orientation;
        renderer.pageBreak(ndx, orientation, anchorName, addLinks, headerNeed, footerNeed);
    }


    /**
     * Inserts a page break with default settings.
     */
    public void pageBreak(int ndx) {
        // -1 leaves the user-space width unchanged; no anchor, links, header or footer condition
        // is passed.
        renderer.pageBreak(ndx, -1, null, false, null, null);
    }




    /**
    * @return true if Java version is older then 1.4
    */
    public static final boolean isVersionOlder14() {
        // Delegates to isVersionOlder with minor version 4.
        return isVersionOlder(4);
    }


  /**
    * @return true if Java version is older then 1.5
    */
    public static final boolean isVersionOlder15() {
        return isVersionOlder(5);
    }


    /**
     * @return true if Java version is older then 1.x
     */
    public static final boolean isVersionOlder(int x) {
        boolean result = false;
        // Only the second dot-separated token is compared. For "1.3.1" the token is 3; with x = 4,
        // 3 < 4, so the result is true. For "1.4.2" the token is 4, so the result is false.
        String s = System.getProperty("java.version");
        if (s != null) {
            int ndx1 = 0;
            int ndx2 = 0;
            StringTokenizer tk = new StringTokenizer(s, ".");
            // A version string with no token, no second token or a non-numeric second token is
            // treated as older. An absent java.version property is treated the same way.
            if (tk.hasMoreTokens()) {
                tk.nextToken(); //skip the first version number
            } else {
                return true;
            }
            try {
                if (tk.hasMoreTokens()) {
                    ndx1 = Integer.parseInt(tk.nextToken());
                } else { //no second version number, assume an old one
                    return true;
                }
            } catch (NumberFormatException e) {
                //same as above
                return true;
            }
            if (ndx1 >= x) {
                return result;
            }
        } else { //no version property, assume an old one
            return true;
        }
        return true;
    }



    public void printHeaderAndFooter(PD4PageMark headerMark, PD4PageMark footerMark, Integer pageIndex) {
        renderer.printHeaderAndFooter(headerMark, footerMark, pageIndex);
    }



    public void printWatermarks(PD4PageMark headerMark, PD4PageMark footerMark, URL cssSource, boolean repeatWatermarks) {
        // A watermark is printed only for a non-null mark whose URL string is non-empty. The
        // header watermark is printed before the footer one, and both may print.
        if (headerMark != null && headerMark.getWatermarkUrl() != null && headerMark.getWatermarkUrl().toString().length() > 0) {
            renderer.printWatermark(cssSource, headerMark.getWatermarkUrl(),
                    headerMark.getWatermarkBounds(), headerMark.getWatermarkOpacity(), repeatWatermarks);
        }

        if (footerMark != null && footerMark.getWatermarkUrl() != null && footerMark.getWatermarkUrl().toString().length() > 0) {
            renderer.printWatermark(cssSource, footerMark.getWatermarkUrl(),
                    footerMark.getWatermarkBounds(), footerMark.getWatermarkOpacity(), repeatWatermarks);
        }
    }


    public void startExtraPageObject(int num, boolean isFirstInDocument) {
        renderer.startExtraPageObject(num, isFirstInDocument);
    }


    public void resetOrigin() {
        renderer.resetOrigin();
    }


    public void shiftOriginToBottom(double zoom, int originalPageHeight) {
        renderer.shiftOriginToBottom(zoom, originalPageHeight);
    }


    public void shiftOrigin(int newValue) {
        renderer.shiftOrigin(newValue);
    }


    public int getCurrentOffset() {
        return renderer.getOffset();
    }


    public void disablePageOutput() {
        renderer.disablePageOutput();
    }


    public void setPassword(String password, int permission, boolean enabled) {
        renderer.setPassword(password, permission, enabled);
    }


    public void rotate(double theta) {
        log("NOT IMPLEMENTED: rotate");
    }

    public void scale(double sx, double sy) {
        log("NOT IMPLEMENTED: scale");
    }

    public void shear(double shx, double shy) {
        log("NOT IMPLEMENTED: shear");
    }

    public void translate(double x, double y) {
        log("translate double params to origin " + x + " " + y);
    }

    public void rotate(double theta, double x, double y) {
        log("NOT IMPLEMENTED: rotate");
    }

    public Color getBackground(){
        log("NOT IMPLEMENTED: getBackground");
        // Returns null; callers must handle a null background.
        return null;
    }

    public void setBackground(Color color) {
        log("NOT IMPLEMENTED: setBackground");
    }

    public Composite getComposite() {
        log("NOT IMPLEMENTED: getComposite");
        return null;
    }

    public void setComposite(Composite comp) {
        log("NOT IMPLEMENTED: setComposite");
    }

    public GraphicsConfiguration getDeviceConfiguration() {
        log("NOT IMPLEMENTED: getDeviceConfiguration");
        return null;
    }

    public Paint getPaint() {
        log("NOT IMPLEMENTED: getPaint");
        return null;
    }

    public void setPaint(Paint paint) {
        log("NOT IMPLEMENTED: setPaint");
    }

    public RenderingHints getRenderingHints(){
        log("NOT IMPLEMENTED: getRenderingHints");
        return null;
    }

    public void clip(Shape sh) {
        log("NOT IMPLEMENTED: clip");
    }

    public void draw(Shape sh) {
        log("NOT IMPLEMENTED: draw");
    }

    public void fill(Shape sh) {
        log("NOT IMPLEMENTED: fill");
    }

    public Stroke getStroke() {
        log("NOT IMPLEMENTED: getStroke");
        return null;
    }

    public void setStroke(Stroke s) {
        log("NOT IMPLEMENTED: setStroke");
    }

    public FontRenderContext getFontRenderContext() {

        // A null transform means identity, with antialiasing and fractional metrics both off.
        return new FontRenderContext(null, false, false);
    }

    public AffineTransform getTransform() {
        log("NOT IMPLEMENTED: drawGlyphVector");
        return null;
    }

    public void setTransform(AffineTransform Tx) {
        log("NOT IMPLEMENTED: setTransform");
    }

    public void transform(AffineTransform Tx) {
        log("NOT IMPLEMENTED: transform");
    }

    public void drawString(String s, float x, float y) {
        log("NOT IMPLEMENTED: drawString");
    }

    public void drawString(AttributedCharacterIterator aci, float x, float y) {
        log("NOT IMPLEMENTED: drawString");
    }

    public void addRenderingHints(Map hints) {
        log("NOT IMPLEMENTED: addRenderingHints");
    }

    public void setRenderingHints(Map hints) {
        log("NOT IMPLEMENTED: setRenderingHints");
    }

    public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
        log("NOT IMPLEMENTED: hit");
        // Always false; no hit testing is done.
        return false;
    }

    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        log("NOT IMPLEMENTED: drawRenderedImage");
    }

    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        log("NOT IMPLEMENTED: drawRenderableImage");
    }

    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        log("NOT IMPLEMENTED: drawImage");
    }

    public Object getRenderingHint(RenderingHints.Key hintKey) {
        log("NOT IMPLEMENTED: getRenderingHint");
        return null;
    }

    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        log("NOT IMPLEMENTED: setRenderingHint");
    }

    public boolean drawImage(Image img, AffineTransform xform, ImageObserver io) {
        log("NOT IMPLEMENTED: drawImage");
        // Always false, and nothing is drawn.
        return false;
    }


    public void setCallParameters(StringBuffer sb) {
        renderer.setCallParameters(sb);
    }


    public void setDataCache(ResourceCache rc) {
        renderer.setDataCache(rc);
    }


    public boolean isRtl() {
        return renderer.isRtl();
    }


    public void setRtl(boolean b) {
        renderer.setRtl(b);
    }


    /**
     * @return true if the data fits the current page
     */
    public boolean fitsTheCurrentPage(int dataHeight, int breakSetting) {
        return renderer.fitsTheCurrentPage(dataHeight, breakSetting);
    }


    public int getCurrentPageNumber() {
        return renderer.getCurrentPageNumber();
    }


    public void embedAttachment(Rectangle r, byte[] data,
            String type, String desc, String target) {

        // Embedded bytes are given and the source URL is null; the URL overload passes the
        // reverse.
        renderer.embedAttachment(r, data, null, type, desc, target);
    }


    public void embedAttachment(Rectangle r, URL source, String type,
            String desc, String target) {

        renderer.embedAttachment(r, null, source, type, desc, target);
    }


    public void addFormElement(int style, Rectangle coordinates, String name,
            String value, boolean multiselection, List values,
            boolean keepOnlyLetters, boolean checked, int maxLength) {

        renderer.addFormElement(style, coordinates, name, value, multiselection, values, keepOnlyLetters, checked, maxLength);
    }


    public void setDescription(String title) {
        renderer.setDescription(title);
    }


    public void setKeywords(String keywords) {
        renderer.setKeywords(keywords);
    }


    public void paintBackground(Color background) {
        renderer.paintBackground(background);
    }


    public int getPageBreaksNr() {
        return renderer.getPageBreaksNr();
    }


    public boolean isImgSplitEnabled() {
        return renderer.isImgSplitEnabled();
    }


    public void allocateHeaderSpace(int h, boolean increaseOnly) {
        renderer.allocateHeaderSpace(h, increaseOnly);
    }


    public void allocateFooterSpace(int h, boolean increaseOnly) {
        renderer.allocateFooterSpace(h, increaseOnly);
    }


    public boolean allocateFoonoteSpace(int h,
            int offset, boolean increaseOnly, boolean aggresive) {

        return renderer.allocateFoonoteSpace(h, offset, increaseOnly, aggresive);
    }


    public void contentGenerationDone() {
        renderer.contentGenerationDone();
    }


    public void selectPage(int page) {
        renderer.selectPage(page);
    }


    public void processNewDocument() {
        renderer.processNewDocument();
    }


    public boolean updateCTM(double x1, double x2, double x3,
            double x4, double x5, double x6,  double denominator) {
        return renderer.updateCTM(x1, x2, x3, x4, x5, x6, denominator);
    }


    public int getFootnoteHeight(int footnotePos) {
        return renderer.getFootnoteHeight(footnotePos);
    }


    public void dropLastPage() {
        renderer.dropLastPage();
    }


    public void setEmbedTTFs(boolean yes) {
        renderer.setEmbedTTFs(yes);
    }


    public void setOpenAction(String fish) {
        renderer.setOpenAction(fish);
    }


    public void addJavaScriptAction(String jsName, String jsCode) {
        renderer.addJavaScriptAction(jsName, jsCode);
    }


    public String getPageBreakRepeatCondition() {
        return renderer.getPageBreakRepeatCondition();
    }


    public String getOverridenPageNumber() {
        return renderer.getOverridenPageNumber();
    }


    public void absoluteAddressSpace(boolean absolute) {
        renderer.absoluteAddressSpace(absolute);
    }



    public void modifyPrintableArea(int value) {
        renderer.modifyPrintableArea(value);
    }


    public void suppressBlankTrailingPages() {
        renderer.suppressBlankTrailingPages();
    }


    public int getCurrentPageWidth() {
        return renderer.getCurrentPageWidth();
    }


    public void addPages(PagesSource fromSource, int startPage,
            int endPage, boolean clearTemp) {

        renderer.addPages(fromSource, startPage, endPage, clearTemp);
    }


    public int addPlaceholder() {
        return renderer.addPlaceholder();
    }


    public void startPlaceholderWrite(int id) {
        renderer.startPlaceholderWrite(id);
    }


    public void endPlaceholderWrite(int id) {
        renderer.endPlaceholderWrite(id);
    }
}
