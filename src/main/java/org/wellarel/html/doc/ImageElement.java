package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.net.URL;
import java.util.HashMap;

import org.wellarel.html.doc.view.CachedImage;
import org.wellarel.html.util.LayoutArea;
import org.wellarel.melvatro.pdf.PD4Device;
import org.wellarel.melvatro.pdf.PdfGraphics;

/**
 * An &lt;img&gt;: a replaced leaf. Its size comes from the width and height styles (a percentage
 * of the containing block), else from the image itself keeping its aspect ratio, capped by the
 * width a line leaves (setMaxWidth).
 */
public class ImageElement extends InlineElement {

	private CachedImage image;
	private boolean loaded;
	private int maxWidth = -1;

	public ImageElement(Element parent, HashMap attrs, Document doc, CssStyleMap style) {
		super(parent, attrs, IMG, doc, style);
	}

	public String toString() {
		return "ImageElement(" + getStyle("src", "", false) + ")";
	}

	/** The image the src names, loaded through the document's cache once. */
	public CachedImage getImage() {
		if (!loaded) {
			loaded = true;
			String src = getStyle("src", (String) null, false);
			if (src != null && document != null && document.getDataCache() != null) {
				String url = src;
				try {
					if (document.getBase() != null) {
						url = new URL(document.getBase(), src).toString();
					}
				} catch (Exception e) {
					url = src;
				}
				try {
					image = document.getDataCache().getImage(url, false);
				} catch (RuntimeException e) {
					logError("can not load image " + url);
				}
			}
		}
		return image;
	}

	/**
	 * The widest the image may be (the room its line leaves); sizes the image for it: a wider
	 * image is scaled down keeping its aspect ratio, a percentage width is taken of it.
	 */
	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
		measure(new LayoutArea(0, 0, Math.max(0, maxWidth), 0), 0);
	}

	private void setSize(int w, int h) {
		setInnerWidth(w);
		setInnerHeight(h);
	}

	public void measure(LayoutArea area, int mode) {
		int cw = area.getContainerWidth();
		resolveBoxMetrics(new LayoutArea(area.getX(), area.getY(), 0, 0));
		float w = getLength("width", cw, -1);
		float h = getLength("height", 0, -1);
		if (h != getLength("height", 1, -1)) {
			// a percentage of a height not known here counts as auto
			h = -1;
		}
		CachedImage img = getImage();
		int iw = img == null ? 0 : img.width;
		int ih = img == null ? 0 : img.height;
		if (w < 0 && h < 0) {
			w = iw;
			h = ih;
		} else if (w < 0) {
			w = ih == 0 ? h : h * iw / ih;
		} else if (h < 0) {
			h = iw == 0 ? w : w * ih / iw;
		}
		if (img == null && w <= 0 && h <= 0) {
			// a missing image without a size shows as a small frame
			w = 16;
			h = 16;
		}
		setSize((int) w, (int) h);
		setLayoutDone(true);
		if (maxWidth > 0 && w > maxWidth && getStyleObject("width", false) == null) {
			setSize(maxWidth, w == 0 ? (int) h : (int) (h * maxWidth / w));
		}
	}

	/** The picture as the bytes of a PNG file, null when there is none. */
	private static byte[] toPng(Image picture) {
		if (picture == null || picture.getWidth(null) <= 0 || picture.getHeight(null) <= 0) {
			return null;
		}
		java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(picture.getWidth(null), picture.getHeight(null),
				java.awt.image.BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g2 = bi.createGraphics();
		g2.drawImage(picture, 0, 0, null);
		g2.dispose();
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			javax.imageio.ImageIO.write(bi, "png", out);
			return out.toByteArray();
		} catch (java.io.IOException e) {
			return null;
		}
	}

	/**
	 * Paints an SVG image: as vector shapes on a PDF device, else as a picture drawn from them
	 * (the picture and structure devices take pictures).
	 */
	private void paintSvg(CachedImage img, int px, int py, int w, int h, Graphics g) {
		try {
			org.wellarel.svg.parser.SvgParser svg = SvgParserFactory.createSvgParser();
			svg.parse(new java.io.StringReader(img.getText()), w, h);
			if (g instanceof PD4Device) {
				svg.paint((java.awt.Graphics2D) g, px, py, w, h);
			} else {
				g.drawImage(svg.toImage(w, h), px, py, w, h, null);
			}
		} catch (org.wellarel.svg.parser.SvgParseException e) {
			logError("can not read SVG image: " + e.getMessage());
		}
	}

	public void paint(int x, int y, Rectangle clip, Graphics g) {
		if (g == null || isHidden()) {
			return;
		}
		int px = x + getX();
		int py = y + getY();
		int w = getContentWidth();
		int h = getContentHeight();
		CachedImage img = getImage();
		if (!(g instanceof PdfGraphics)) {
			paintBorder(px, py, g, w, 0, 0);
		}
		if (img == null) {
			if (!(g instanceof PdfGraphics)) {
				g.setColor(Color.gray);
				g.drawRect(px, py, Math.max(0, w - 1), Math.max(0, h - 1));
			}
			return;
		}
		if (g instanceof PdfGraphics) {
			// structure devices (RTF) take the picture data with the text's alignment
			((PdfGraphics) g).setAlignment(getStyle("text-align", (String) null, true));
			((PdfGraphics) g).setVerticalAlignment(getStyle("vertical-align", (String) null, true));
			int type = img.getImageType();
			// GIF and JPEG data go in as they are; PNG (kept as its pixel data) and the rest as the
			// decoded picture
			byte[] png = null;
			if (!document.useNativeImageObjects() && (type == 1 || type == 2)) {
				((PdfGraphics) g).embedImage(img.getImageBytes(), img.getStreamBytes(), img.getSourceName(), px, py, w, h,
						img.width, img.height, type);
			} else if (!document.useNativeImageObjects() && (type == 3 || type == 4) && (png = toPng(img.getImage())) != null) {
				// the cache keeps a PNG's pixel data only: the picture goes in as a PNG file made again
				((PdfGraphics) g).embedImage(png, null, img.getSourceName(), px, py, w, h, img.width, img.height, 3);
			} else if (type == 7) {
				paintSvg(img, px, py, w, h, g);
			} else if (img.getImage() != null) {
				g.drawImage(img.getImage(), px, py, w, h, null);
			}
			return;
		}
		if (img.getImageType() == 7) {
			paintSvg(img, px, py, w, h, g);
			return;
		}
		if (g instanceof PD4Device && img.isJpegPngOrTiff()) {
			// JPEG, PNG and CCITT TIFF data go into the PDF as they are
			((PD4Device) g).embedImage(img.getImageBytes(), img.getStreamBytes(), img.getSourceName(), px, py, w, h,
					img.width, img.height, img.getSourceName(), img.isTiffLike());
			return;
		}
		if (g instanceof PD4Device && img.getImage() != null) {
			((PD4Device) g).drawImage(img, px, py, w, h);
			return;
		}
		Image awt = img.getImage();
		if (awt != null) {
			g.drawImage(awt, px, py, w, h, null);
		}
	}
}
