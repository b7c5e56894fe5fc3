package org.wellarel.melvatro.pdf;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.color.ICC_Profile;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.image.ImageObserver;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.wellarel.html.doc.view.CachedImage;
import org.wellarel.melvatro.MELVATRO;

public class PD4OutputStream extends PD4PdfBase {

    protected int pageHeight = 842;
    private int pageBottom = 842;
    private int defaultPageHeight = 842;
    private int defaultPageWidth = 595;
    private boolean compressOutput = true;
    protected int unprintedTextAreaStart = 842;
    protected int alreadyPrintedTextOffset = 0;
    private int lastRectangleHeight = 0;
    private int pageNumberOffset = 0;
    private int saveDepth2 = 0;
    private boolean pageOpen = false;
    private StringBuffer contentBuffer = new StringBuffer();
    private StringBuffer overlayBuffer = new StringBuffer();
    private StringBuffer objectBuffer = new StringBuffer();
    private int currentY = 0;
    private Color currentColor = Color.black;
    private float lineWidth = 1.0f;
    private boolean alphaOverridden;
    private boolean pewPStarted;
    private int columnCount;
    private int columnWidth;
    private boolean clipCheckDisabled;
    private boolean flipY;
    private int savedY = -1;
    private int breakThreshold = -1000000;
    private int colorMax = 255;

    public final void drawShape(Shape shape, boolean fill, boolean clip2) {
        Rectangle r = shape.getBounds();
        r.setFrame(r.getX(), (float) r.getY(), r.getWidth() + 1.0d, r.getHeight() + 1.0d);
        if (pewPStarted) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        float x = 0.0f;
        float y = 0.0f;
        PathIterator i = shape.getPathIterator(null);
        while (!i.isDone()) {
            double[] coord = new double[6];
            switch (i.currentSegment(coord)) {
                case 0:
                    x = (float) coord[0];
                    y = translateY((float) coord[1]);
                    sb.append(formatNumber(x)).append(" ").append(formatNumber(y)).append(" m\n");
                    break;
                case 1:
                    x = (float) coord[0];
                    y = translateY((float) coord[1]);
                    sb.append(formatNumber(x)).append(" ").append(formatNumber(y)).append(" l\n");
                    break;
                case 2:
                    // quadratic segment written as a cubic Bezier curve
                    float x1 = (float) coord[0];
                    float y1 = translateY((float) coord[1]);
                    float x2 = (float) coord[2];
                    float y2 = translateY((float) coord[3]);
                    // The control points follow the usual quadratic-to-cubic rule, each two thirds
                    // of the way from an end point toward the quadratic control point. For
                    // example, from (0,0) with control (3,3) to (6,0), the first control point is
                    // (2,2) and the second is (4,2). The variable y0 holds the first point's x
                    // value, not a y value.
                    float x0 = x2 + (0.6666667f * (x1 - x2));
                    // This uses x, the end of the previous segment, so the preceding moveto or
                    // lineto must have updated x and y. Every segment case except close does that.
                    float y0 = x + (0.6666667f * (x1 - x));
                    float y3 = y2 + (0.6666667f * (y1 - y2));
                    sb.append(formatNumber(y0)).append(" ").append(formatNumber(y + (0.6666667f * (y1 - y)))).append(" ");
                    sb.append(formatNumber(x0)).append(" ").append(formatNumber(y3)).append(" ");
                    sb.append(formatNumber(x2)).append(" ").append(formatNumber(y2)).append(" ");
                    sb.append("c\n");
                    x = x2;
                    y = y2;
                    break;
                case 3:
                    float x12 = (float) coord[0];
                    float y12 = translateY((float) coord[1]);
                    float x22 = (float) coord[2];
                    float y22 = translateY((float) coord[3]);
                    float x3 = (float) coord[4];
                    float y32 = translateY((float) coord[5]);
                    sb.append(formatNumber(x12)).append(" ").append(formatNumber(y12)).append(" ");
                    sb.append(formatNumber(x22)).append(" ").append(formatNumber(y22)).append(" ");
                    sb.append(formatNumber(x3)).append(" ").append(formatNumber(y32)).append(" ");
                    sb.append("c\n");
                    x = x3;
                    y = y32;
                    break;
                case 4:
                    sb.append("h\n");
                    break;
            }
            i.next();
        }
        if (clip2) {
            sb.append("W");
            // A GeneralPath with winding rule 0 (even-odd) uses the starred clip and fill
            // operators, while other shapes use nonzero winding.
            if ((shape instanceof GeneralPath) && ((GeneralPath) shape).getWindingRule() == 0) {
                sb.append("*");
            }
            sb.append(" n\n");
        } else if (fill) {
            sb.append("f");
            if ((shape instanceof GeneralPath) && ((GeneralPath) shape).getWindingRule() == 0) {
                sb.append("*");
            }
            sb.append("\n");
        } else {
            sb.append("S\n");
        }
        // The stream is initialized before the path is appended, and the page is marked as having
        // content.
        initializeStream();
        this.contentBuffer.append(sb.toString());
        this.currentPage.setHasContent(true);
    }

    public final void drawLine(float x1, float y1, float x2, float y2, boolean clip2) {
        float y12 = translateY(y1);
        float y22 = translateY(y2);
        // Nothing is written unless a box around the translated line, padded by two units each
        // way, meets the band from alreadyPrintedTextOffset to pageBottom across all columns.
        // Setting clipCheckDisabled skips this test.
        if (!this.clipCheckDisabled && !new Rectangle((int) x1, (int) y12, (int) (x2 > x1 ? x2 - x1 + 1.0f : x1 - x2 + 1.0f) + 1, (int) (y22 > y12 ? y22 - y12 + 1.0f : y12 - y22 + 1.0f) + 1).intersects(new Rectangle(0, this.alreadyPrintedTextOffset, this.defaultPageWidth * (this.columnCount + 1), this.pageBottom - this.alreadyPrintedTextOffset))) {
            return;
        }
        if (this.pewPStarted) {
            return;
        }
        writeMoveTo(x1, y12, clip2);
        writeLineTo(x2, y22, clip2);
    }

    protected final void writeMoveTo(float x, float y, boolean clip2) {
        if (this.pewPStarted) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        if (clip2) {
            // Clip coordinates are appended as raw floats without the half-width shift.
            sb.append(x).append(" ");
            sb.append(y).append(" m\n");
        } else {
            // Unless clipping, the point is shifted by half the line width. It is then rounded
            // away from zero to four decimals from the exact binary value of the float. For
            // example, a width of 1 and x of 0.1f gives 0.6000000238 and is written as 0.6001.
            BigDecimal bX = new BigDecimal(this.lineWidth / 2.0f + x);
            BigDecimal bY = new BigDecimal(this.lineWidth / 2.0f + y);
            BigDecimal bX1 = bX.setScale(4, 0);
            BigDecimal bY1 = bY.setScale(4, 0);
            sb.append(bX1.toString()).append(" ");
            sb.append(bY1.toString()).append(" m\n");
        }
        initializeStream();
        this.contentBuffer.append(sb.toString());
        this.currentPage.setHasContent(true);
    }

    protected final void writeLineTo(float x, float y, boolean clip2) {
        if (this.pewPStarted) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        if (clip2) {
            sb.append(x).append(" ");
            sb.append(y).append(" l\nS\n");
        } else {
            BigDecimal bX = new BigDecimal(this.lineWidth / 2.0f + x);
            BigDecimal bY = new BigDecimal(this.lineWidth / 2.0f + y);
            BigDecimal bX1 = bX.setScale(4, 0);
            BigDecimal bY1 = bY.setScale(4, 0);
            sb.append(bX1.toString()).append(" ");
            sb.append(bY1.toString()).append(" l\nS\n");
        }
        initializeStream();
        this.contentBuffer.append(sb.toString());
        this.currentPage.setHasContent(true);
    }

    private String getAlphaState(int a) {
        PD4PdfBase.GraphicsState aState;
        if (this.extGStates == null) {
            this.extGStates = new ArrayList();
        }
        for (PD4PdfBase.GraphicsState aState2 : (List<PD4PdfBase.GraphicsState>) this.extGStates) {
            // States are reused only when getStrokeAlpha equals the current pageCounter and the
            // alpha matches, so each page gets its own set of graphics states.
            if (aState2.getStrokeAlpha() == this.pageCounter && aState2.getAlpha() == a) {
                return aState2.getName();
            }
        }
        if (a == 255) {
            aState = new PD4PdfBase.GraphicsState("/GStateReset", this.pageCounter, 255);
        } else {
            aState = new PD4PdfBase.GraphicsState(null, this.pageCounter, a);
        }
        this.extGStates.add(aState);
        return aState.getName();
    }

    public final void setColor(Color color, boolean path) {
        if (this.pewPStarted || color == null) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        if (color.getAlpha() < 255) {
            this.alphaOverridden = true;
            this.colorMax = color.getAlpha();
            sb.append(getAlphaState(this.colorMax)).append(" gs\n");
        } else if (this.alphaOverridden || this.colorMax != 255) {
            this.colorMax = 255;
            sb.append(getAlphaState(this.colorMax)).append(" gs\n");
        }
        // The same RGB values are written for stroking (RG) and filling (rg), scaled to 0..1. For
        // example, a red of 255 is written as 1.0.
        sb.append((color.getRed() & 255) / 255.0f).append(" ");
        sb.append((color.getGreen() & 255) / 255.0f).append(" ");
        sb.append((color.getBlue() & 255) / 255.0f).append(" RG\n");
        sb.append((color.getRed() & 255) / 255.0f).append(" ");
        sb.append((color.getGreen() & 255) / 255.0f).append(" ");
        sb.append((color.getBlue() & 255) / 255.0f).append(" rg\n");
        // Path colors go to the page's initial content and leave currentColor unchanged.
        if (path) {
            this.currentPage.initialContent.append(sb.toString());
            return;
        }
        this.currentColor = color;
        this.contentBuffer.append(sb.toString());
    }

    public final void setLineWidth(float width) {
        if (this.pewPStarted) {
            return;
        }
        // A negative width is ignored, but the current width is still written.
        if (width >= 0.0f) {
            this.lineWidth = width;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(formatNumber(this.lineWidth)).append(" w\n");
        this.contentBuffer.append(sb.toString());
    }

    public final void setLineCapSquare() {
        if (this.pewPStarted) {
            return;
        }
        setLineCap(2);
    }

    public final void setLineCap(int type) {
        if (this.pewPStarted) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(type).append(" J\n");
        this.contentBuffer.append(sb.toString());
    }

    public final void setLineJoin(int type) {
        if (this.pewPStarted) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(type).append(" j\n");
        this.contentBuffer.append(sb.toString());
    }

    public final void setDashPattern(float[] pattern, float phase) {
        if (this.pewPStarted) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        if (pattern != null) {
            // Dash lengths and phase are truncated to whole numbers. For example, {3.7, 2} with
            // phase 1.5 gives "[3 2] 1 d". A null pattern gives "[] 0 d", which is a solid line.
            for (int i = 0; i < pattern.length; i++) {
                sb.append((int) pattern[i]);
                if (i < pattern.length - 1) {
                    sb.append(" ");
                }
            }
        }
        sb.append("] ");
        sb.append((int) phase).append(" d\n");
        this.contentBuffer.append(sb.toString());
    }

    public void drawWatermark(URL baseUrl, String src, Rectangle rect, int transparency, boolean tiling) {
        if (this.pewPStarted || !rect.intersects(new Rectangle(0, 0, this.currentPage.width, this.currentPage.height))) {
            return;
        }
        Image awtImage = null;
        // If the source is already registered, awtImage stays null and registerImage returns the
        // existing entry.
        if (findImageEntry(src, src, (Image) null) == null) {
            CachedImage img;
            // A source of nine characters or fewer cannot start with the ten-character data:image
            // prefix, so it is resolved against baseUrl.
            if (src.length() <= 9 || !src.substring(0, 10).equalsIgnoreCase("data:image")) {
                try {
                    URL url2 = new URL(baseUrl, src);
                    boolean data = this.dataCache.useImageCache;
                    // The image cache is switched off for this load only and restored afterwards.
                    this.dataCache.useImageCache = false;
                    img = this.dataCache.getImage(url2.toString(), src, false, 0, 0, false);
                    this.dataCache.useImageCache = data;
                } catch (MalformedURLException e) {
                    img = this.dataCache.getImage(src, src, false, 0, 0, false);
                }
            } else {
                boolean data2 = this.dataCache.useImageCache;
                this.dataCache.useImageCache = false;
                img = this.dataCache.getImage(src, src, false, 0, 0, false);
                this.dataCache.useImageCache = data2;
            }
            if (img == null) {
                System.err.println(new StringBuffer().append("can not read watermark image: ").append(src).toString());
                return;
            }
            awtImage = img.getImage2();
        }
        String imgName = registerImage(awtImage, src, src, null, null, transparency);
        StringBuffer sb = new StringBuffer();
        // Watermarks go to the overlay buffer and use bottom-up PDF coordinates. For example, with
        // pageHeight 842, y=100 and height 200, the lower edge is at 542.
        sb.append("q\n").append(rect.width).append(" 0 0 ").append(rect.height);
        sb.append(" ").append(rect.x).append(" ");
        sb.append(this.pageHeight - rect.y - rect.height).append(" cm\n");
        sb.append("\t").append(imgName).append(" Do\n");
        sb.append("Q\n");
        this.overlayBuffer.append(sb.toString());
    }

    public void storeImageName(Image image, int index, int zoom, boolean header, boolean right, String imgId) {
        if (this.pewPStarted) {
            return;
        }
        registerImage(image, imgId, imgId, null, null, -1);
        if (header) {
            if (right) {
                this.headerRightImage = imgId;
                return;
            } else {
                this.headerLeftImage = imgId;
                return;
            }
        }
        if (right) {
            this.footerRightImage = imgId;
        } else {
            this.footerLeftImage = imgId;
        }
    }

    public final boolean drawCachedImage(CachedImage src, int x, int y, int w, int h) {
        ICC_Profile profile = src.getIccProfile();
        if (profile != null) {
            new PD4PdfBase.IccProfileEntry(profile, src.getSourceName());
        }
        return drawImage(src.getImage2(), x, y, w, h, null, null, src.getSourceName());
    }

    public final boolean drawImage(Image image, int x, int y, int w, int h, Color c, ImageObserver obs, String source) {
        int y2 = toPageY(y);
        // This applies only with compression off and an image no taller than pageBottom. An image
        // above the page top is rejected. An image reaching pageBottom records y2 as the new
        // unprinted and printable start and is not drawn.
        if (!this.compressOutput && h <= this.pageBottom) {
            if (y2 < 0) {
                return false;
            }
            if (y2 + h >= this.pageBottom) {
                updateUnprintedAreaStart(y2);
                updatePrintableAreaStart(y2);
                return false;
            }
        }
        // While pewPStarted is set, the image counts as drawn but nothing is emitted.
        if (this.pewPStarted) {
            return true;
        }
        initializeStream();
        int imH = h;
        // A negative h takes the natural height. If the image is wider than w, that height is
        // scaled in proportion with integer division. For example, a 400x300 image with w=200
        // gives imH=150.
        if (imH < 0) {
            imH = image.getHeight(obs);
            if (w > 0) {
                int imW = image.getWidth(obs);
                if (imW > w) {
                    imH = (imH * w) / imW;
                }
            }
        }
        int imW2 = w < 0 ? image.getWidth(obs) : w;
        if (imW2 < 1 || imH < 1) {
            return false;
        }
        // The visible band here starts at currentY, while drawRawImage starts its band at 0.
        if (!new Rectangle(x, y2, imW2, imH).intersects(new Rectangle(0, this.currentY, this.defaultPageWidth * (this.columnCount + 1), this.pageBottom))) {
            return false;
        }
        MELVATRO.debug(new StringBuffer().append("dims ").append(imW2).append(" ").append(imH).toString());
        MELVATRO.debug(new StringBuffer().append("hash ").append(source).toString());
        String imgName = registerImage(image, source, source, c, obs, -1);
        StringBuffer sb = new StringBuffer();
        // The negative vertical scale, with the origin moved down by imH, flips the image
        // vertically while it still covers y2 to y2+imH.
        sb.append("q\n").append(imW2).append(" 0 0 ").append(-imH).append(" ");
        sb.append(x).append(" ").append(y2 + imH).append(" cm\n");
        sb.append("\t").append(imgName).append(" Do\n");
        sb.append("Q\n");
        this.contentBuffer.append(sb.toString());
        this.currentPage.setHasContent(true);
        return true;
    }

    /**
     * NoClip variants use x and y as given, with no page translation, no pewPStarted check and no
     * page content flag. The image's own scale is positive.
     */
    public final boolean drawImageNoClip(Image image, int x, int y, int w, int h, Color c, ImageObserver obs, String source) {
        if (w < 1 || h < 1) {
            return false;
        }
        MELVATRO.debug(new StringBuffer().append("dims ").append(w).append(" ").append(h).toString());
        MELVATRO.debug(new StringBuffer().append("hash ").append(source).toString());
        String imgName = registerImage(image, source, source, c, obs, -1);
        StringBuffer sb = new StringBuffer();
        sb.append("q\n").append(w).append(" 0 0 ").append(h).append(" ");
        sb.append(x).append(" ").append(y).append(" cm\n");
        sb.append("\t").append(imgName).append(" Do\n");
        sb.append("Q\n");
        this.contentBuffer.append(sb.toString());
        return true;
    }

    public final boolean drawRawImage(byte[] data, byte[] alpha, int x, int y, int w, int h, int imW, int imH, String source, String colorSource, boolean cmyk) {
        int y2 = toPageY(y);
        if (!this.compressOutput && h <= this.pageBottom) {
            if (y2 < 0) {
                return false;
            }
            if (y2 + h >= this.pageBottom) {
                updateUnprintedAreaStart(y2);
                updatePrintableAreaStart(y2);
                return false;
            }
        }
        if (this.pewPStarted) {
            return true;
        }
        initializeStream();
        int imH2 = h < 0 ? imH : h;
        int imW2 = w < 0 ? imW : w;
        if (imW2 < 1 || imH2 < 1) {
            return false;
        }
        if (!new Rectangle(x, y2, imW2, imH2).intersects(new Rectangle(0, 0, this.defaultPageWidth * (this.columnCount + 1), this.pageBottom))) {
            return false;
        }
        MELVATRO.debug(new StringBuffer().append("dims ").append(imW2).append(" ").append(imH2).toString());
        MELVATRO.debug(new StringBuffer().append("hash ").append(colorSource).toString());
        String imgName = registerRawImage(data, alpha, colorSource, source, imW, imH, cmyk);
        StringBuffer sb = new StringBuffer();
        sb.append("q\n").append(imW2).append(" 0 0 ").append(-imH2).append(" ");
        sb.append(x).append(" ").append(y2 + imH2).append(" cm\n");
        sb.append("\t").append(imgName).append(" Do\n");
        sb.append("Q\n");
        this.contentBuffer.append(sb.toString());
        this.currentPage.setHasContent(true);
        return true;
    }

    public final boolean drawRawImageNoClip(byte[] data, byte[] alpha, int x, int y, int w, int h, int imW, int imH, String source, String colorSource, boolean cmyk) {
        if (w < 1 || h < 1) {
            return false;
        }
        MELVATRO.debug(new StringBuffer().append("hash ").append(colorSource).toString());
        String imgName = registerRawImage(data, alpha, colorSource, source, imW, imH, cmyk);
        StringBuffer sb = new StringBuffer();
        sb.append("q\n").append(w).append(" 0 0 ").append(h).append(" ");
        sb.append(x).append(" ").append(y).append(" cm\n");
        sb.append("\t").append(imgName).append(" Do\n");
        sb.append("Q\n");
        this.contentBuffer.append(sb.toString());
        return true;
    }

    public final boolean fillWithImagePattern(Image image, int x, int y, int xoff, int yoff, int w, int h, int imW, int imH, String source) {
        // This guard tests the tile size, whereas the raw variant tests the filled area w and h.
        if (imW < 1 || imH < 1) {
            return false;
        }
        int y2 = toPageY(y);
        String imgName = registerImage(image, source, source, null, null, -1);
        // The pattern phase is anchored at the translated position plus the offsets, so tiles line
        // up with that point, not with the filled rectangle.
        String patName = createTilingPattern(imgName, x + xoff, y2 + yoff, imW, imH, source);
        StringBuffer sb = new StringBuffer();
        sb.append("q\n/PCSp cs ").append(patName).append(" scn\n");
        sb.append("q\n");
        sb.append("\n").append(x).append(" ").append(y2).append(" ");
        sb.append(w).append(" ").append(h).append(" re f\n");
        sb.append("Q\n");
        sb.append("Q\n");
        this.contentBuffer.append(sb.toString());
        return true;
    }

    public final boolean fillWithRawImagePattern(byte[] data, byte[] alpha, int x, int y, int xoff, int yoff, int w, int h, int imW, int imH, String source, String colorSource, boolean cmyk) {
        if (w < 1 || h < 1) {
            return false;
        }
        int y2 = toPageY(y);
        String imgName = registerRawImage(data, alpha, colorSource, source, imW, imH, cmyk);
        String patName = createTilingPattern(imgName, x + xoff, y2 + yoff, imW, imH, source);
        StringBuffer sb = new StringBuffer();
        sb.append("q\n/PCSp cs ").append(patName).append(" scn\n");
        sb.append("q\n");
        sb.append("\n").append(x).append(" ").append(y2).append(" ");
        sb.append(w).append(" ").append(h).append(" re f\n");
        sb.append("Q\n");
        sb.append("Q\n");
        this.contentBuffer.append(sb.toString());
        return true;
    }

    public final void registerDocImage(String hash, PD4PdfBase.ImageEntry image) {
        // Without a hash, the entry is keyed by its own name.
        if (hash == null) {
            hash = image.name;
        }
        this.docImages.put(hash, image);
    }

    /**
     * A new /imgN name is made only when no entry matches hash and source. The entry is added to
     * the current page on every call.
     */
    private final String registerImage(Image image, String hash, String source, Color c, ImageObserver obs, int alpha) {
        PD4PdfBase.ImageEntry imageInfo = findImageEntry(hash, source, image);
        if (imageInfo == null) {
            String name = new StringBuffer().append("/img").append(this.imageCounter).toString();
            this.imageCounter++;
            imageInfo = new PD4PdfBase.ImageEntry(name, image, hash, source, c, obs, alpha);
            registerDocImage(hash, imageInfo);
        }
        this.currentPage.addImage(imageInfo);
        return imageInfo.name;
    }

    private String createTilingPattern(String ref, int destX, int destY, int imW, int imH, String source) {
        // Patterns share imageCounter with images, so /patN and /imgN numbers never repeat. Each
        // call creates a new pattern, even for the same image.
        String name = new StringBuffer().append("/pat").append(this.imageCounter).toString();
        this.imageCounter++;
        PD4PdfBase.TilingPattern pInfo = new PD4PdfBase.TilingPattern(name, ref, destX, destY, imW, imH, source);
        this.currentPage.addPattern(pInfo);
        return pInfo.name;
    }

    private final String registerRawImage(byte[] imageData, byte[] alphaData, String hash, String source, int imW, int imH, boolean asCmyk) {
        PD4PdfBase.ImageEntry imageInfo = findImageEntry(hash, source, (Image) null);
        if (imageInfo == null) {
            String name = new StringBuffer().append("/img").append(this.imageCounter).toString();
            this.imageCounter++;
            imageInfo = new PD4PdfBase.ImageEntry(name, imageData, alphaData, hash, source, imW, imH, asCmyk);
            registerDocImage(hash, imageInfo);
        }
        this.currentPage.addImage(imageInfo);
        return imageInfo.name;
    }

    private final void addSaveDepth(int value) {
        this.saveDepth2 += value;
    }

    private final int getSaveDepth() {
        return this.saveDepth2;
    }

    public boolean setFlipY(boolean flag, int y, int h) {
        if (flag) {
            float y2 = toPageY(y);
            // Flipping is refused when the translated y lies more than one unit below
            // unprintedTextAreaStart, or when a strip of height h at that y misses the printable
            // band.
            if (y2 - 1.0f > this.unprintedTextAreaStart) {
                return false;
            }
            if (new Rectangle(0, (int) y2, 10, h).intersects(new Rectangle(0, this.alreadyPrintedTextOffset, this.defaultPageWidth * (this.columnCount + 1), this.pageBottom - this.alreadyPrintedTextOffset))) {
                this.flipY = true;
            } else {
                return false;
            }
        } else {
            // Turning flipping off also turns clip checks back on.
            this.flipY = false;
            this.clipCheckDisabled = false;
        }
        return true;
    }

    public final int toPageY(int y) {
        return (int) translateY(y);
    }

    // shifts a document y onto the current page unless clip checks are disabled
    public final float translateY(float y) {
        return !this.clipCheckDisabled ? y + this.currentY - this.pageNumberOffset : y;
    }

    public final void setLastRectangleHeight(int height) {
        this.lastRectangleHeight = height;
    }

    public final int getLastRectangleHeight() {
        return this.lastRectangleHeight;
    }

    public final boolean isScrollNeeded() {
        MELVATRO.debug(new StringBuffer().append("# needed scroll: ").append(getPrintableAreaStart()).toString());
        MELVATRO.debug(new StringBuffer().append("# current offset: ").append(this.pageNumberOffset).toString());
        // A scroll is needed when the offset plus the printable start is still less than the last
        // rectangle height. For example, 0 + 500 < 842 gives true.
        return this.pageNumberOffset + getPrintableAreaStart() < this.lastRectangleHeight;
    }

    public final void setCompressOutput(boolean value) {
        this.compressOutput = value;
    }

    public final boolean isCompressOutput() {
        return this.compressOutput;
    }
}
