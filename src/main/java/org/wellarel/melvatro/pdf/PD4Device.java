/*
 * Adapts the AWT Graphics2D drawing calls to a PDF writer: every call either is forwarded to one
 * PD4OutputStream, which produces the document, or only adjusts state kept on the device. The
 * device also implements PdfDeviceApi, which covers page breaks, page-fit tests, bookmarks, links,
 * attachments, form fields, images, fonts and document metadata, all passed through to the same
 * stream. Some state lives on both sides: the clip, origin, stroke and transform are tracked
 * locally and sent to the stream. Devices made by create() share the stream, the output and the
 * clip rectangle object with their parent. A caller constructs the device, draws, and marks page
 * breaks; it then ends with finishAndClose, or with dispose on the original device.
 */
package org.wellarel.melvatro.pdf;

import java.awt.BasicStroke;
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
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.text.AttributedCharacterIterator;
import java.util.Map;
import java.util.Properties;

import org.wellarel.font.FontFace;
import org.wellarel.html.doc.view.CachedImage;
import org.wellarel.melvatro.PD4PageMark;

/**
 * Copies made through create() share one stream, so state sent to the stream through a copy also
 * affects the parent. Only the field values kept on each device, such as the origin point, the
 * stroke fields and the transform, are separate per device.
 */
public class PD4Device extends Graphics2D implements PdfDeviceApi {

	/**
	 * Returns at once, so every trace message is discarded. Callers still build their message
	 * strings, because Java evaluates the argument before the call, and this includes
	 * img.hashCode() and Rectangle.toString().
	 */
	protected static void log(String s) {
		return;
	}

	// ----------------------------------------------

	private OutputStream output = null;

	private Component component = null;

	/**
	 * Receives nearly every drawing and layout call. It is set to null by dispose and
	 * finishAndClose, so the device must not be used after either of them.
	 */
	private PD4OutputStream pdfOutput = null;

	/**
	 * Mirrors the last value passed to setColor. The constructor does not send this initial white
	 * to the stream.
	 */
	private Color color = Color.white;

	/**
	 * Held only locally until setFont(Font) is called. setFont(FontFace) does not update it.
	 */
	private Font font = new Font("Helvetica", Font.PLAIN, 12);

	/**
	 * The same Rectangle object is shared with copies made by create(). A change made in place, as
	 * setActualDocumentHeight makes, is therefore seen by every device holding it, while a
	 * reassignment is seen only by this device. A null value means setClip(null) was called.
	 */
	private Rectangle clipBounds;

	/**
	 * Sums the offsets of translate(int, int). Each copy gets its own Point, so translating a copy
	 * leaves the parent's recorded origin unchanged.
	 */
	private Point originPosition = new Point(0, 0);

	/**
	 * The reference width in user-space pixels. It sets the clip width and is also the threshold
	 * that getClipBounds compares the clip height against.
	 */
	private int userSpaceWidth = 0;

	/**
	 * The stroke fields record the last BasicStroke given to setStroke, and getStroke rebuilds a
	 * stroke from the first three of them. Copies start from these defaults instead of the
	 * parent's stroke.
	 */
	private float strokeWidth = 1;

	private int strokeEndCap = BasicStroke.CAP_SQUARE;

	private int strokeLineJoin = BasicStroke.JOIN_BEVEL;

	/**
	 * Both dash fields are stored but are not included in the stroke that getStroke returns.
	 */
	private float[] dashArray;

	private float dashPhase;

	/**
	 * Stays -1 until clipRect is called. Only clipRect sets it, and the single-position drawImage
	 * overload reads it to choose a target width.
	 */
	private int clipWidth = -1;

	/**
	 * Tri-state cache of the melvatro.scale.background.images property: -1 not yet read, 0 off, 1 on.
	 * Each device reads it at most once.
	 */
	private int scaleBackgroundImages = -1;

	/**
	 * Set from isInfinitePage in the main constructor and copied unchanged into copies.
	 */
	private boolean idle;

	/**
	 * True for a device made by create(); its dispose leaves the shared stream and output open.
	 */
	private boolean isCopy = false;

	/**
	 * A null value stands for the identity. Through transform(), it can be the same object the
	 * caller passed in.
	 */
	public AffineTransform transform;

	// ------------------------------------------------------------

	public PD4Device(OutputStream anOutput, Dimension paperSize,
			Insets pageInsets, Insets originalPageInsets, int userSpaceWidth,
			int columnCount, Properties docInfo, int columnGap,
			boolean isInfinitePage) throws IOException {
		// Delegates with the PDF/A flag set to false.
		this(anOutput, paperSize, pageInsets, originalPageInsets, userSpaceWidth,
				columnCount, docInfo, columnGap, isInfinitePage, false);
	}

	public PD4Device(OutputStream anOutput, Dimension paperSize,
			Insets pageInsets, Insets originalPageInsets, int userSpaceWidth,
			int columnCount, Properties docInfo, int columnGap,
			boolean isInfinitePage, boolean pdfa) throws IOException {
		log("new graphics device");
		// With no output stream given, the PDF is written to System.err. dispose later leaves
		// System.err open.
		output = anOutput;
		if (anOutput == null)
			output = System.err;

		pdfOutput = new PD4OutputStream(output, isInfinitePage, paperSize,
				pageInsets, originalPageInsets, docInfo, columnCount, columnGap,
				pdfa);
		pdfOutput.setReferenceWidth(userSpaceWidth);
		pdfOutput.setOriginalPageInsets(originalPageInsets);
		pdfOutput.setPageInsets(pageInsets);
		// The value 2 is BasicStroke.CAP_SQUARE, which matches the default of strokeEndCap.
		pdfOutput.setLineCap(2);
		pdfOutput.setLineWidth(-1.0F);
		idle = isInfinitePage;
		this.userSpaceWidth = userSpaceWidth;
		// The initial clip starts at y 0 and spans the reference width and the unscaled page
		// height.
		clipBounds = new Rectangle(0, 0, userSpaceWidth, pdfOutput
				.getPageHeight());
	}

	/**
	 * Copies the font, color, origin, output, stream and clip reference. It does not copy the
	 * stroke fields, clipWidth, the transform or the cached property flag, so a copy starts with
	 * those defaults.
	 */
	protected PD4Device(PD4Device aDevice) {
		font = aDevice.getFont();
		color = aDevice.getColor();
		originPosition = new Point(aDevice.originPosition);
		output = aDevice.output;
		component = aDevice.component;
		pdfOutput = aDevice.pdfOutput;
		isCopy = true;
		idle = aDevice.isIdle();
		log("graphics device cloned");
		userSpaceWidth = aDevice.userSpaceWidth;
		clipBounds = aDevice.clipBounds;
		// These two calls act on the shared stream, so they change the line cap and width for the
		// parent's later drawing as well, not just for this copy.
		pdfOutput.setLineCap(2);
		pdfOutput.setLineWidth(-1.0F);
	}

	/**
	 * Returns if this graphic device works in an "infinite mode", i.e. without
	 * paging capability.
	 * 
	 * @return true if this device never splits the document in pages.
	 */
	public boolean isIdle() {
		return idle;
	}

	public double getScaleFactor() {
		return pdfOutput.getScale();
	}

	public double getScaleFactor(int dpi) {
		return pdfOutput.getPageScale(dpi);
	}

	/**
	 * Sends the width to the stream before rebuilding the clip, so the clip takes its new width
	 * together with the stream's current page height.
	 */
	public void setUserSpaceWidth(int pixels) {
		pdfOutput.setReferenceWidth(pixels);
		userSpaceWidth = pixels;
		clipBounds = new Rectangle(0, 0, userSpaceWidth, pdfOutput
				.getPageHeight());
	}

	public void setPageInsets(Insets insets) {
		pdfOutput.setPageInsets(insets);
	}

	public int getUserSpaceHeight() {
		return pdfOutput.getScaledPageHeight();
	}

	public int getCurrentUserSpaceHeight() {
		return pdfOutput.getUsablePageHeight();
	}

	public int getUserSpaceWidth() {
		return pdfOutput.getReferenceWidth();
	}

	public int getUserSpaceWidth(int dpi) {
		return pdfOutput.getReferenceWidthForPage(dpi);
	}

	public int computeWidthByHeight(int height) {
		return pdfOutput.getWidthForScale(height);
	}

	// --------------------- Graphics methods implementation

	public Graphics create() {
		log("create graphics clone");
		return new PD4Device(this);
	}

	/**
	 * The clip is set before the translate, so it uses the caller's x and y, and only later
	 * drawing is offset. Calling clipRect also records the width on the copy for image scaling.
	 */
	public Graphics create(int x, int y, int width, int height) {
		log("create graphics clone (clipped) " + x + " " + y);
		Graphics g = create();
		g.clipRect(x, y, width, height);
		g.translate(x, y);
		return g;
	}

	public Color getColor() {
		return color;
	}

	/**
	 * A null color is stored and passed to the stream unchanged. The null check only guards the
	 * message text.
	 */
	public void setColor(Color newColor) {
		log("color changed to: " + ((newColor != null) ? newColor.toString() : "null"));
		color = newColor;
		pdfOutput.setColor(newColor, false);
	}

	public final void interpolateImages(boolean isInterpolate) {
		pdfOutput.setInterpolateImages(isInterpolate);
	}

	public final void setAuthorName(String authorName) {
		pdfOutput.setAuthorName(authorName);
	}

	public final void setDocumentTitle(String title) {
		pdfOutput.setDocumentTitle(title);
	}

	public void setPaintMode() {
		log("NOT IMPLEMENTED: set default paint mode");
	}

	public void setXORMode(Color c1) {
		log("NOT IMPLEMENTED: attempt to set XOR mode");
	}

	public Font getFont() {
		log("font request");
		return font;
	}

	/**
	 * A null font is ignored, and the previous font stays current both here and on the stream.
	 */
	public void setFont(Font font) {
		if (font != null) {
			this.font = font;
			log("set font to: " + font.toString());
			pdfOutput.setFont(font);
		}
	}

	/**
	 * Only the stream learns of the face. The local font field is left as it was, so getFont still
	 * returns the last AWT Font that was set.
	 */
	public void setFont(FontFace f) {
		if (f != null) {
			log("set font face to: " + f.getFontName());
			pdfOutput.setFont(f);
		}
	}

	/**
	 * Metrics come from the default AWT toolkit, not from the stream's font handling, so they
	 * describe the AWT font only.
	 */
	public FontMetrics getFontMetrics(Font f) {
		return Toolkit.getDefaultToolkit().getFontMetrics(f);
	}

	public Rectangle getClipBounds() {
		log("clip bounds request 2");
		if (clipBounds == null) {
			log("clip rectangle is null");
			return null;
		}

		// A stored clip taller than the reference width is replaced for good, not just in the
		// return value. For example, with a width of 800 and the clip left by unsetClipRect, whose
		// height is 327670, the field becomes (0, current page offset, 800, scaled page height).
		if (clipBounds.height > userSpaceWidth) {
			clipBounds = new Rectangle(0, pdfOutput
					.getCurrentPageOffset(), userSpaceWidth,
					getUserSpaceHeight());
		}
		log("return " + clipBounds.toString());
		return clipBounds;
	}

	public void setClip(int x, int y, int width, int height) {
		log("set clip " + x + " " + y + " " + width + " " + height);
		// The top edge is converted to page coordinates. If it falls at or below the scaled page
		// height, the clip shrinks to an empty 0x0 rectangle at (x, y) before it is sent to the
		// stream.
		if (pdfOutput.toPageY(y) < pdfOutput.getScaledPageHeight()) {
			clipBounds = new Rectangle(x, y, width, height);
		} else {
			clipBounds = new Rectangle(x, y, 0, 0);
		}
		pdfOutput.clipRectangle(clipBounds);
	}

	/**
	 * The shape must be a java.awt.Rectangle, because of the cast, and it must not be null,
	 * because getBounds is called on it. Only its bounds are kept locally.
	 */
	public void setClipArea(Shape clip) {
		clipBounds = clip.getBounds();
		pdfOutput.clipRectangle((Rectangle) clip);
	}

	/**
	 * A null shape clears the local bounds, after which getClipBounds returns null. The shape
	 * itself, null or not, goes to the stream.
	 */
	public void setClip(Shape clip) {
		if (clip == null)
			clipBounds = null;
		else
			clipBounds = clip.getBounds();
		pdfOutput.setClip(clip);
	}

	public Shape getClip() {
		log("get clip shape");
		// Ignores the stored clip and returns a full-width rectangle whose height is the larger of
		// the scaled and unscaled page heights. For example, 1100 against 842 gives a height of
		// 1100.
		return new Rectangle(0, 0, getUserSpaceWidth(),
				getUserSpaceHeight() > pdfOutput.getPageHeight() ? getUserSpaceHeight()
						: pdfOutput.getPageHeight());
	}

	/**
	 * Changes only the local record. Nothing is sent to the stream, so later drawing is not
	 * clipped by this rectangle.
	 */
	public void setClipRect(Rectangle aRect) {
		log("set clip rectangle 2");
		clipBounds = aRect;
	}

	public void unsetClipRect() {
		log("unset clip rectangle");
		// The clip starts at the current page offset and goes through setClip(Shape), so the
		// stream receives it too. Because its height exceeds any realistic width, the next
		// getClipBounds call replaces it with a page-sized rectangle.
		clipBounds = new Rectangle(0, pdfOutput.getCurrentPageOffset(),
				userSpaceWidth, 327670);
		setClip(clipBounds);
	}

	public void clipRect(int x, int y, int width, int height) {
		log("set clip rectangle 1");
		// The width is recorded before the clip changes, so drawImage(Image, int, int,
		// ImageObserver) can scale to it. The new rectangle replaces the previous clip through
		// setClip.
		clipWidth = width;
		setClip(x, y, width, height);
	}

	public void drawPolyline(int[] x, int[] y, int c) {
		log("NOT IMPLEMENTED: draw polyline");
	}

	public boolean probe(int x, int y) {
		return pdfOutput.isLineVisible(x, y);
	}

	public boolean drawImage(Image img, int x, int y, int a, int b, int c,
			int d, int e, int f, ImageObserver anObs) {
		log("draw image");
		// The six size and source coordinates are not used, and the whole image is drawn at (x, y)
		// with -1 for both width and height. The image must not be null, because its hash code
		// becomes the image key.
		pdfOutput.drawImage(img, x, y, -1, -1, null, anObs, "" + img.hashCode());
		return true;
	}

	public boolean drawImage(Image img, int x, int y, int a, int b, int c,
			int d, int e, int f, Color bgcolor, ImageObserver anObs) {
		log("draw image with bgcolor");
		pdfOutput.drawImage(img, x, y, -1, -1, bgcolor, anObs, "" + img.hashCode());
		return true;
	}

	/**
	 * The calls to saveContext and restoreContext go straight to the stream's graphics state and
	 * must be paired by the caller.
	 */
	public void saveContext() {
		pdfOutput.saveGraphicsState();
	}

	public void restoreContext() {
		pdfOutput.restoreGraphicsState();
	}

	public void translate(int x, int y) {
		log("translate params to origin " + x + " " + y);
		// The local origin and the stream are moved together, so getOriginPosition stays in step
		// with where the stream draws.
		originPosition.translate(x, y);
		pdfOutput.moveOrigin(x, y);
	}

	public void copyArea(int a, int b, int c, int d, int e, int f) {
		log("NOT IMPLEMENTED: copy area");
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		log("draw line " + x1 + " " + y1 + " " + x2 + " " + y2);
		// Passes false as the last flag, while draw(Line2D) passes true for the same kind of line.
		pdfOutput.drawLine(x1, y1, x2, y2, false);
	}

	public void fillRect(int x, int y, int width, int height) {
		log("fill rect");
		pdfOutput.fillRect(x, y, width, height);
	}

	public void drawRect(int x, int y, int width, int height) {
		log("draw rect at " + x + " " + y);
		pdfOutput.strokeRect(x, y, width, height);
	}

	public void clearRect(int a, int b, int c, int d) {
		log("NOT IMPLEMENTED: clear rect");
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcw,
			int arch) {
		log("draw round rect at " + x + " " + y);
		// Drawing and filling share one stream method, and the final flag chooses between outline
		// and fill, as it does for ovals.
		pdfOutput.drawRoundRect(x, y, width, height, arcw, arch, false);
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcw,
			int arch) {
		log("fill round rect at " + x + " " + y);
		pdfOutput.drawRoundRect(x, y, width, height, arcw, arch, true);
	}

	public void draw3DRect(int a, int b, int c, int d, boolean raised) {
		log("NOT IMPLEMENTED: draw 3D rect");
	}

	public void fill3DRect(int a, int b, int c, int d, boolean raised) {
		log("NOT IMPLEMENTED: fill 3D rect");
	}

	public void drawOval(int x, int y, int width, int height) {
		log("draw oval");
		pdfOutput.drawEllipse(x, y, width, height, false);
	}

	public void fillOval(int x, int y, int width, int height) {
		log("fill oval");
		pdfOutput.drawEllipse(x, y, width, height, true);
	}

	public void drawArc(int a, int b, int c, int d, int e, int f) {
		log("NOT IMPLEMENTED: draw arc");
	}

	public void fillArc(int a, int b, int c, int d, int e, int f) {
		log("NOT IMPLEMENTED: fill arc");
	}

	public void drawPolygon(int[] a, int[] b, int c) {
		log("NOT IMPLEMENTED: draw poly");
	}

	public void drawPolygon(Polygon a) {
		log("NOT IMPLEMENTED: draw poly");
	}

	public void fillPolygon(int[] x, int[] y, int count) {
		// The count is passed on as it is, so it must not exceed the length of either array.
		pdfOutput.drawPolygon(x, y, count);
	}

	public void fillPolygon(Polygon a) {
		log("NOT IMPLEMENTED: fill poly");
	}

	public void drawString(String string, float x, float y) {
		log("draw string [" + string + "] (float coords)" + y);
		// Goes through writeText, unlike the int overload. Any IOException is dropped, so a failed
		// write just leaves the text out with no signal to the caller.
		try {
			pdfOutput.writeText(x, y, string, false);
		} catch (IOException e) {
		}
		;
	}

	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		log("NOT IMPLEMENTED: draw string");
	}

	public void drawChars(char[] data, int offset, int length, int x, int y) {
		// The String constructor throws StringIndexOutOfBoundsException when offset and length
		// reach past the end of the array, and this happens before anything is drawn.
		String s = new String(data, offset, length);
		pdfOutput.drawText(x, y, new String(data, offset, length), false);
		log("draw chars [" + s + "] " + y);
	}

	public void addBookmark(int y, String text, String dest) {
		pdfOutput.addOutlineEntry(y, text, dest);
	}

	public void addBookmark(String title, int level, String destination) {
		pdfOutput.addOutlineLevel(title, level, destination);
	}

	public void addDestination(int y, String destination) {
		pdfOutput.addDestination(y, destination);
	}

	public void addBookmark(int y, int level, String text, int key) {
		pdfOutput.addOutlineAtLevel(y, level, text, key);
	}

	public void addHyperlink(Rectangle pageArea, String href, URL url,
			String title) {
		pdfOutput.addHyperlink(pageArea, href, url, title);
	}

	public void addAnnotation(Rectangle pageArea, String title) {
		pdfOutput.addTextAnnotation(pageArea, title);
	}

	public void drawBytes(byte[] a, int b, int c, int d, int e) {
		log("NOT IMPLEMENTED: draw bytes");
	}

	public boolean drawImage(Image img, int x, int y, ImageObserver anObs) {
		log("draw image #1");
		// The system property is read once per device and cached. Any non-empty value turns
		// scaling on, even "false". A SecurityException or other throwable from the read counts as
		// unset.
		if (scaleBackgroundImages < 0) {
			String property = null;
			try {
				property = System.getProperty("melvatro.scale.background.images");
			} catch (Throwable t) {
				
			}
			if (property != null && property.length() != 0) {
				scaleBackgroundImages = 1;
			} else {
				scaleBackgroundImages = 0;
			}
		}

		// Scaling needs both a positive clipRect width and the property. For example, after
		// clipRect(0, 0, 300, 50), the image is drawn 300 wide, with height -1 handed to the
		// stream. Without either condition, both sizes are -1.
		if (clipWidth > 0 && scaleBackgroundImages > 0) {
			pdfOutput.drawImage(img, x, y, clipWidth, -1, null, anObs,
					"" + img.hashCode());
		} else {
			pdfOutput.drawImage(img, x, y, -1, -1, null, anObs, "" + img.hashCode());
		}
		return true;
	}

	public void registerImage(Image img, int width, int height, boolean resize,
			boolean exactPixelSize, String imgURL) {
		log("register image");
		// Only records the image and its size options on the stream, and draws nothing.
		pdfOutput.storeImageName(img, width, height, resize, exactPixelSize, imgURL);
	}

	public boolean embedImage(byte[] img, byte[] rawData, String source,
			int x, int y, int width, int height, int imageWidth, int imageHeight,
			String imgReference, boolean fixedColorSpace) {
		log("embed PNG/JPG image " + width + " " + height);
		// Forwards the encoded bytes together with the raw data, the placement box and the
		// intrinsic pixel size. It always reports success, whatever the stream does.
		pdfOutput.drawRawImage(img, rawData, x, y, width, height, imageWidth, imageHeight,
				source, imgReference, fixedColorSpace);
		return true;
	}

	public boolean embedBackgroundPattern(byte[] img, byte[] rawData,
			String source, int x, int y, int width, int height, int bpc,
			int colorSpace, int patternWidth, int patternHeight,
			String imgReference, boolean fixedColorSpace) {
		log("embed background PNG/JPG image " + bpc + " " + colorSpace);
		pdfOutput.fillWithRawImagePattern(img, rawData, x, y, width, height, bpc, colorSpace,
				patternWidth, patternHeight, source, imgReference,
				fixedColorSpace);
		return true;
	}

	public boolean drawBackgroundPattern(Image img, int x, int y, int width,
			int height, int patternX, int patternY, int patternWidth,
			int patternHeigth, String imgReference) {
		log("draw background image " + patternX + " " + patternY);
		// The box (x, y, width, height) is the area to fill, and the pattern fields give the
		// tile's origin and size.
		pdfOutput.fillWithImagePattern(img, x, y, width, height, patternX, patternY,
				patternWidth, patternHeigth, imgReference);
		return true;
	}

	public boolean embedPageBackgroundImage(byte[] img, byte[] rawData,
			String source, int x, int y, int width, int height, int imageWidth,
			int imageHeight, String imgReference, boolean fixedColorSpace) {
		log("embed background PNG/JPG image " + width + " " + height);
		// Uses the stream's no-clip variant, so the current clip rectangle does not limit page
		// backgrounds.
		pdfOutput.drawRawImageNoClip(img, rawData, x, y, width, height, imageWidth, imageHeight,
				source, imgReference, fixedColorSpace);
		return true;
	}

	public boolean drawPageBackgroundImage(Image img, int x, int y, int width,
			int height, String imgReference, ImageObserver anObs) {
		log("draw page background image " + width + " " + height);
		pdfOutput.drawImageNoClip(img, x, y, width, height, null, anObs,
				imgReference);
		return true;
	}

	public boolean drawImage(Image img, int x, int y, int width, int height,
			ImageObserver anObs) {
		log("draw image #2 " + width + " " + height);
		// The image's hash code, as a string, serves as the reference key. Drawing the same Image
		// object twice therefore gives the same key.
		drawImage(img, x, y, width, height, "" + img.hashCode(), anObs);
		return true;
	}

	public boolean drawImage(Image img, int x, int y, int width, int height,
			String imgURL) {
		log("draw image #2a " + width + " " + height);
		// Uses the caller's URL as the image key and passes no observer.
		drawImage(img, x, y, width, height, imgURL, null);
		return true;
	}

	public boolean drawImage(CachedImage img, int x, int y, int width, int height) {
		log("draw image #2b " + width + " " + height);
		pdfOutput.drawCachedImage(img, x, y, width, height);
		return true;
	}

	public boolean drawImage(Image img, int x, int y, int width, int height,
			String imgURL, ImageObserver anObs) {
		log("draw image #2.1 " + width + " " + height);
		pdfOutput.drawImage(img, x, y, width, height, null, anObs, imgURL);
		return true;
	}

	public boolean drawImage(Image img, int x, int y, Color bgcolor,
			ImageObserver anObs) {
		log("draw image #3");
		pdfOutput.drawImage(img, x, y, -1, -1, bgcolor, anObs, "" + img.hashCode());
		return true;
	}

	public boolean drawImage(Image img, int x, int y, int width, int height,
			Color bgcolor, ImageObserver anObs) {
		log("draw image #4");
		pdfOutput.drawImage(img, x, y, width, height, bgcolor, anObs, "" + img.hashCode());
		return true;
	}

	// --------------------- PdfDeviceApi implementation

	// end current page, start next page
	public void startNewPage() throws Exception {
		// The clip is rebuilt only after the stream has moved on, so it picks up the new page's
		// offset. Reading the offset first would leave the clip on the previous page.
		pdfOutput.startNewPage();
		clipBounds = new Rectangle(0, pdfOutput.getCurrentPageOffset(),
				getUserSpaceWidth(), pdfOutput.getPageHeight());
		log("+++ start new page " + clipBounds);
	}

	public int getNeededScrollDistance() {
		return pdfOutput.getPrintableAreaStart();
	}

	public void dispose() {
		log("dispose");
		log("+++++++++++++++++++++++++++++++++++++++++++++++");
		// -------------------------------------------------------
		if (isCopy)
			return;
		if (pdfOutput != null) {
			// close() is used here, while finishAndClose() uses the stream's finishAndClose() and lets
			// IOExceptions reach the caller.
			pdfOutput.close();
			pdfOutput = null;
		}
		if (output != null && output != System.err) {
			try {
				// If close throws, the exception is ignored and output keeps its reference.
				output.close();
				output = null;
			} catch (IOException ignore) {
			}
			;
		}
	}

	public void finishAndClose() throws IOException {
		log("finishAndClose");
		log("+++++++++++++++++++++++++++++++++++++++++++++++");
		// -------------------------------------------------------
		if (pdfOutput != null) {
			// Unlike dispose, this method has no isCopy check, so calling it on a copy finishes
			// the stream and output the parent uses too.
			pdfOutput.finishAndClose();

			pdfOutput = null;
		}
		if (output != null) {
			output.close();
			output = null;
		}
	}

	public void finalize() {
	}

	public String toString() {
		// Goes through getFont, so the AWT font shown may differ from a FontFace that was set
		// later.
		return this.getClass().getName() + "[font=" + getFont() + ",color="
				+ getColor() + "]";
	}

	public void setActualDocumentHeight(int docHeight) {
		// Changes the shared clip rectangle in place, so copies holding it see the new height as
		// well.
		if (clipBounds != null)
			clipBounds.height = docHeight;
		pdfOutput.setLastRectangleHeight(docHeight);
	}

	public void updateInsets(Insets insets) {
		pdfOutput.setPageInsets(insets);
	}

	public boolean isNewPageNeeded() {
		return pdfOutput.isScrollNeeded();
	}

	public void drawGlyphVector(GlyphVector v, float x, float y) {
		log("draw glyph vector");
		// The float position is truncated toward zero. For example, 10.9 becomes 10 and -0.5
		// becomes 0.
		pdfOutput.showGlyphs(v, (int) x, (int) y);
	}

	public void embedFontsFrom(String dirPath) {
		pdfOutput.setTtfFontEmbeddingDir(dirPath);
	}

	public String ttfLocation() {
		return pdfOutput.getTtfFontEmbeddingDir();
	}

	public boolean shouldEmbedTTFs() {
		return pdfOutput.isFontEmbeddingEnabled();
	}

	public void enableImgSplit(boolean enable) {
		pdfOutput.setImageSplit(enable);
	}

	public Point getOriginPosition() {
		return originPosition;
	}

	public void pageBreak(int curBottom, int outWidth, String pageFormat,
			String margins, boolean forcePageBreak, String pageNumber,
			String repeatCondition) {
		// Only a positive width updates the local reference width. The stream receives outWidth
		// unchanged, including zero or negative values.
		if (outWidth > 0) {
			this.userSpaceWidth = outWidth;
		}
		pdfOutput.markBreak(curBottom, outWidth, pageFormat, margins,
				forcePageBreak, pageNumber, repeatCondition);
	}

	public void pageBreak(int curBottom) {
		// Passes -1 for the width and null for every format and condition, the same values the
		// full overload uses when there is no override.
		pdfOutput.markBreak(curBottom, -1, null, null, false, null, null);
	}

	public static final boolean isVersionOlder14() {
		// The argument is the minor part of a "1.x" version string.
		return isVersionOlder(4);
	}

	public static final boolean isVersionOlder15() {
		return isVersionOlder(5);
	}

	public static final boolean isVersionOlder16() {
		return isVersionOlder(6);
	}

	/**
	 * Reads java.version and checks its second number only for versions of the form "1.x". For
	 * example, "1.5.0" with subver 6 gives true, "1.8.0_202" gives false, "1.4.2" with subver 4
	 * gives false, and "11.0.2" or "17" give false through the major-version test.
	 */
	public static final boolean isVersionOlder(int subver) {
		String version = System.getProperty("java.version");
		if (version == null) {
			// Can't detect version => assume it is OLD.
			return true;
		}
		java.util.StringTokenizer stok = new java.util.StringTokenizer(version,
				".");
		if (stok.hasMoreTokens()) {
			// This parse is outside the try, so a first token that is not a plain integer throws
			// NumberFormatException to the caller.
			int major = Integer.parseInt(stok.nextToken());
			if (major >= 2) { // 9.x.x, 10.x.x, ...
				return false;
			}
		} else {
			return true;
		}

		try {
			// A version such as "1" with no minor part counts as older.
			if (!stok.hasMoreTokens()) {
				return true;
			}
			int minor = Integer.parseInt(stok.nextToken());
			if (minor < subver) {
				return true;
			}
		} catch (NumberFormatException e) {
			return true;
		}

		return false;
	}

	public void printHeaderAndFooter(PD4PageMark header, PD4PageMark footer,
			Integer page) {
		pdfOutput.setPageMarks(header, footer, page);
	}

	public void printWatermarks(PD4PageMark header, PD4PageMark footer,
			URL urlBase, int pageWidth, boolean underContent) {
		// Each mark is drawn only if it exists and its watermark URL is non-null with non-empty
		// text. The header goes first, so the footer's watermark is laid down after it.
		if (header != null && header.getWatermarkUrl(pageWidth) != null
				&& header.getWatermarkUrl(pageWidth).toString().length() > 0) {
			pdfOutput.drawWatermark(urlBase, header.getWatermarkUrl(pageWidth),
					header.getWatermarkBounds(), header.getWatermarkOpacity(),
					underContent);
		}
		if (footer != null && footer.getWatermarkUrl(pageWidth) != null
				&& footer.getWatermarkUrl(pageWidth).toString().length() > 0) {
			pdfOutput.drawWatermark(urlBase, footer.getWatermarkUrl(pageWidth),
					footer.getWatermarkBounds(), footer.getWatermarkOpacity(),
					underContent);
		}
	}

	/**
	 * The watermarks of the marks for the current user space width.
	 */
	public void printWatermarks(PD4PageMark header, PD4PageMark footer,
			URL urlBase, boolean underContent) {
		// Uses the stream's current reference width to choose the watermark URL for each mark.
		printWatermarks(header, footer, urlBase, getUserSpaceWidth(), underContent);
	}

	public void startExtraPageObject(int pageIndex, boolean background)
			throws IOException {
		pdfOutput.writeObjectHeader(pageIndex, background);
	}

	public void resetOrigin() {
		pdfOutput.resetPosition();
	}
	
	public void shiftOriginToBottom(double heightLeft, int fromTop) {
		// The remaining height and top offset are passed to the stream's moveTo, while resetOrigin
		// and shiftOrigin act through other stream methods. None of the three touches the local
		// originPosition.
		pdfOutput.moveTo(heightLeft, fromTop);
	}
	
	public void shiftOrigin(int offset) {
		pdfOutput.adjustYOffset(offset);
	}

	public int getCurrentOffset() {
		return pdfOutput.getCurrentPageOffset();
	}

	public void disablePageOutput() {
		pdfOutput.resetAreas();
	}

	public void setPassword(String passwd, int accessRights, boolean isStrong) {
		pdfOutput.setPassword(passwd, accessRights, isStrong);
	}

	public void rotate(double theta) {
		log("NOT IMPLEMENTED: rotate");
	}

	public void scale(double aX, double aY) {
		log("NOT IMPLEMENTED: scale");
	}

	public void shear(double aX, double ay) {
		log("NOT IMPLEMENTED: shear");
	}

	public void translate(double tx, double ty) {
		log("translate double params to origin " + tx + " " + ty);
	}

	public void rotate(double theta, double x, double y) {
		log("NOT IMPLEMENTED: rotate");
	}

	// Not implemented methods for Graphics2D
	public Color getBackground() {
		log("NOT IMPLEMENTED: getBackground");
		return null;
	}

	public void setBackground(Color aColor) {
		log("NOT IMPLEMENTED: setBackground");
	}

	public Composite getComposite() {
		log("NOT IMPLEMENTED: getComposite");
		return null;
	}

	public void setComposite(Composite aComposite) {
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

	public void setPaint(Paint aPaint) {
		// Passed to the stream only. getPaint does not read it back.
		pdfOutput.setPaint(aPaint);
	}

	public RenderingHints getRenderingHints() {
		log("NOT IMPLEMENTED: getRenderingHints");
		return null;
	}

	public void clip(Shape aClip) {
		log("NOT IMPLEMENTED: clip");
	}

	public void draw(Shape next) {
		// Ellipses, lines, rectangles and round rectangles are handed on as float coordinates, and
		// any other shape goes to the stream's general path drawing. The order of these tests does
		// not matter, because none of the four types extends another.
		if (next instanceof Ellipse2D) {
			pdfOutput.drawEllipse((float) ((Ellipse2D) next).getX(),
					(float) ((Ellipse2D) next).getY(), (float) ((Ellipse2D) next)
							.getWidth(), (float) ((Ellipse2D) next).getHeight(),
					false);
		} else if (next instanceof Line2D) {
			// Passes true as the line flag, unlike drawLine(int...), which passes false.
			pdfOutput.drawLine((float) ((Line2D) next).getX1(),
					(float) ((Line2D) next).getY1(), (float) ((Line2D) next).getX2(),
					(float) ((Line2D) next).getY2(), true);
		} else if (next instanceof Rectangle2D) {
			pdfOutput.strokeRect((float) ((Rectangle2D) next).getX(),
					(float) ((Rectangle2D) next).getY(), (float) ((Rectangle2D) next)
							.getWidth(), (float) ((Rectangle2D) next).getHeight());
		} else if (next instanceof RoundRectangle2D) {
			pdfOutput.drawRoundRect((float) ((RoundRectangle2D) next).getX(),
					(float) ((RoundRectangle2D) next).getY(),
					(float) ((RoundRectangle2D) next).getWidth(),
					(float) ((RoundRectangle2D) next).getHeight(),
					(float) ((RoundRectangle2D) next).getArcWidth(),
					(float) ((RoundRectangle2D) next).getArcHeight(), false);
		}
		// arbitrary figure
		else {
			pdfOutput.drawShape(next, false, false);
		}
	}

	/**
	 * Has no Line2D branch, so a line passed to fill goes to the general path drawing with fill
	 * set to true.
	 */
	public void fill(Shape next) {
		if (next instanceof Ellipse2D) {
			pdfOutput.drawEllipse((float) ((Ellipse2D) next).getX(),
					(float) ((Ellipse2D) next).getY(), (float) ((Ellipse2D) next)
							.getWidth(), (float) ((Ellipse2D) next).getHeight(),
					true);
		} else if (next instanceof Rectangle2D) {
			pdfOutput.fillRect((float) ((Rectangle2D) next).getX(),
					(float) ((Rectangle2D) next).getY(), (float) ((Rectangle2D) next)
							.getWidth(), (float) ((Rectangle2D) next).getHeight());
		} else if (next instanceof RoundRectangle2D) {
			pdfOutput.drawRoundRect((float) ((RoundRectangle2D) next).getX(),
					(float) ((RoundRectangle2D) next).getY(),
					(float) ((RoundRectangle2D) next).getWidth(),
					(float) ((RoundRectangle2D) next).getHeight(),
					(float) ((RoundRectangle2D) next).getArcWidth(),
					(float) ((RoundRectangle2D) next).getArcHeight(), true);
		}
		// arbitrary figure
		else {
			pdfOutput.drawShape(next, true, false);
		}
	}

	public Stroke getStroke() {
		// Dashes are left out, so passing the result to setStroke keeps the width, cap and join
		// but not the dash pattern.
		return new BasicStroke(strokeWidth, strokeEndCap, strokeLineJoin);
	}

	public void setStroke(Stroke s) {
		// A null or non-BasicStroke argument is ignored and changes nothing.
		if (s != null && s instanceof BasicStroke) {
			strokeEndCap = ((BasicStroke) s).getEndCap();
			strokeWidth = ((BasicStroke) s).getLineWidth();
			strokeLineJoin = ((BasicStroke) s).getLineJoin();
			dashArray = ((BasicStroke) s).getDashArray();
			dashPhase = ((BasicStroke) s).getDashPhase();
			pdfOutput.setLineCap(strokeEndCap);
			pdfOutput.setLineWidth(strokeWidth);
			pdfOutput.setLineJoin(strokeLineJoin);
			// A stroke without dashes sends no dash call. The stream therefore keeps any pattern
			// set earlier, even though the local dashArray becomes null.
			if (dashArray != null && dashArray.length > 0) {
				pdfOutput.setDashPattern(dashArray, dashPhase);
			}
		}
	}

	public FontRenderContext getFontRenderContext() {
		// Has no transform, no antialiasing and no fractional metrics, whatever transform the
		// device holds.
		return new FontRenderContext(null, false, false);
	}

	public AffineTransform getTransform() {
		log("getTransform()");
		if (transform != null) {
			// Returns the stored object itself. A caller that changes it alters the device's
			// record but sends nothing to the stream.
			return transform;
		} else {
			return new AffineTransform();
		}
	}

	public void setTransform(AffineTransform at) {
		log("setTransform()");
		this.transform = at;
		if (at == null) {
			pdfOutput.setCTM(null);
		} else {
			// getMatrix fills the six values in the order m00, m10, m01, m11, m02, m12, and this
			// is the array the stream receives.
			double[] d = new double[6];
			at.getMatrix(d);
			pdfOutput.setCTM(d);
		}
	}

	public void transform(AffineTransform at) {
		log("transform()");
		if (at == null) {
			// For a null argument, the stream is told to concatenate null and the local transform
			// keeps its value.
			pdfOutput.concatCTM(null);
		} else {
			double[] d = new double[6];
			at.getMatrix(d);
			pdfOutput.concatCTM(d);
			if (transform == null) {
				// The first concatenation keeps the caller's object by reference, so later changes
				// the caller makes to it are reflected in getTransform.
				transform = at;
			} else {
				// The current transform becomes old transform times at, as the stream's CTM does;
				// the caller's AffineTransform is left as it is.
				transform = new AffineTransform(transform);
				transform.concatenate(at);
			}
		}
	}

	public boolean beginNested(int width, int height) {
		// Turns the stream's Y flip on for a nested area of the given size and returns the
		// stream's answer. Each call should be matched by endNested, which turns the flip off.
		return pdfOutput.setFlipY(true, width, height);
	}

	public void endNested() {
		pdfOutput.setFlipY(false, -1, -1);
	}
	
	public void drawString(String s, int x, int y) {
		log("draw string [" + s + "] " + y + "(int)");
		// Uses drawText, which declares no IOException, while the float overload uses writeText.
		pdfOutput.drawText(x, y, s, false);
	}

	public void drawString(AttributedCharacterIterator iterator, float x,
			float y) {
		log("NOT IMPLEMENTED: drawString");
	}

	public void addRenderingHints(Map hints) {
		log("NOT IMPLEMENTED: addRenderingHints");
	}

	public void setRenderingHints(Map hints) {
		log("NOT IMPLEMENTED: setRenderingHints");
	}

	public boolean hit(Rectangle rect, Shape text, boolean onStroke) {
		log("NOT IMPLEMENTED: hit");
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

	public Object getRenderingHint(RenderingHints.Key key) {
		log("NOT IMPLEMENTED: getRenderingHint");
		return null;
	}

	public void setRenderingHint(RenderingHints.Key key, Object value) {
		log("NOT IMPLEMENTED: setRenderingHint");
	}

	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		log("NOT IMPLEMENTED: drawImage");
		return false;
	}

	public void setCallParameters(StringBuffer callParameters) {
		pdfOutput.setDiagnostics(callParameters);
	}

	public void setUserMetaData(java.util.HashMap properties) {
		pdfOutput.setUserDefinedProperties(properties);
	}

	public org.wellarel.cache.ResourceCache getDataCache() {
		// Reads the stream's dataCache field directly instead of going through a getter.
		return pdfOutput.dataCache;
	}

	public void setDataCache(org.wellarel.cache.ResourceCache cache) {
		pdfOutput.setDataCache(cache);
	}

	public boolean isRtl() {
		return pdfOutput.isRtl();
	}

	public void setRtl(boolean doRtl) {
		pdfOutput.setRtl(doRtl);
	}

	public boolean fitsTheCurrentPage(int top, int height) {
		// Asks the stream's canBePlaced, while fitsTheCurrentPageStrictly below asks its
		// fitsOnPage, so the two tests can answer differently for the same top and height.
		return pdfOutput.canBePlaced(top, height);
	}

	public boolean fitsTheCurrentPageStrictly(int top, int height) {
		return pdfOutput.fitsOnPage(top, height);
	}

	public int getCurrentPageNumber() {
		return pdfOutput.getPageCounter();
	}

	public void embedAttachment(Rectangle rect, byte[] data, int opts,
			String reference, String description, String name) {
		// The attachment comes either from bytes or from a URL, and the overload passes null in
		// the other slot.
		pdfOutput.addAnnotation(rect, data, opts, null, reference, description, name);
	}

	public void embedAttachment(Rectangle rect, URL url, int opts,
			String reference, String description, String name) {
		pdfOutput.addAnnotation(rect, null, opts, url, reference, description, name);
	}

	public void addFormElement(int elementType, Rectangle box, String value,
			String name, boolean checked, java.util.List options,
			boolean multiple, boolean readOnly, int size) {
		pdfOutput.addFormElement(elementType, box, value, name, checked, options,
				multiple, readOnly, size);
	}

	public void setDescription(String txt) {
		pdfOutput.setDescription(txt);
	}

	public void setKeywords(String kw) {
		pdfOutput.setKeywords(kw);
	}

	public void paintBackground(Color bg) {
		pdfOutput.fillPageBackground(bg);
	}

	public int getPageBreaksNr() {
		return pdfOutput.getMarkCount();
	}

	public boolean isImgSplitEnabled() {
		return pdfOutput.isImageSplit();
	}

	public void allocateHeaderSpace(int height, boolean finalDeclare) {
		pdfOutput.setInlineHeaderHeight(height, finalDeclare);
	}

	public void allocateFooterSpace(int height, boolean finalDeclare) {
		pdfOutput.setInlineFooterHeight(height, finalDeclare);
	}

	public boolean allocateFoonoteSpace(int y, int noteHeight,
			boolean finalDeclare, boolean checkOnly) {
		// Passes checkOnly and finalDeclare through to the stream's placeFloat and returns its
		// answer on whether the note was placed.
		return pdfOutput.placeFloat(y, noteHeight, finalDeclare, checkOnly);
	}

	public void contentGenerationDone() {
		// Locks the stream's current page once content generation is over.
		pdfOutput.lockCurrentPage();
	}

	public void selectPage(int page) {
		pdfOutput.updateReferenceWidthForPage(page);
	}

	public void processNewDocument() {
		pdfOutput.clearMarks();
	}

	public boolean updateCTM(double a, double b, double c, double d, double e,
			double f, double scalingFactors) {
		// The six matrix values and the scaling factor go to the stream unchanged, and its result
		// is returned.
		return pdfOutput.updateCTM(a, b, c, d, e, f, scalingFactors);
	}

	public int getFootnoteHeight(int pageIndex) {
		return pdfOutput.getFloatHeight(pageIndex);
	}

	public void dropLastPage() {
		pdfOutput.removeCurrentPage();
	}

	public void setEmbedTTFs(boolean doEmbedTTFs) {
		pdfOutput.setEmbedFontFiles(doEmbedTTFs);
	}

	public void setOpenAction(String action) {
		pdfOutput.setOpenAction(action);
	}

	public void addJavaScriptAction(String name, String script) {
		pdfOutput.addJavaScriptAction(name, script);
	}

	public String getPageBreakRepeatCondition() {
		return pdfOutput.getPageBreakRepeatCondition();
	}

	public String getOverridenPageNumber() {
		return pdfOutput.getOverriddenPageNumber();
	}

	public void absoluteAddressSpace(boolean initialBlock) {
		pdfOutput.setScopeActive(initialBlock);
	}

	public void modifyPrintableArea(int delta) {
		pdfOutput.addPageHeight(delta);
	}

	public void suppressBlankTrailingPages() {
		pdfOutput.removeBlankPages();
	}

	public int getCurrentPageWidth() {
		return pdfOutput.getPageWidth();
	}

	public void addPages(org.wellarel.melvatro.pdf.parser.ParsedPages doc, int firstPage,
			int lastPage, boolean mergeAfter) {
		pdfOutput.loadPages(doc, firstPage, lastPage, mergeAfter);
	}

	public int addPlaceholder() {
		return pdfOutput.nextPlaceholder();
	}

	public void startPlaceholderWrite(int offset) {
		// Pushes a buffer at the given offset, and endPlaceholderWrite pops it again for a page.
		// Each call must be paired with endPlaceholderWrite.
		pdfOutput.pushInterfaceBuffer(offset);
	}

	public void endPlaceholderWrite(int pageNr) {
		pdfOutput.popInterfaceBuffer(pageNr);
	}

	public void setDiags(StringBuffer diags) {
		pdfOutput.setDiags(diags);
	}
}
