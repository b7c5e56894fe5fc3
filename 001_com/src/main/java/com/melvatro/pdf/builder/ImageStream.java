/*
 * Pixels fetched by grabImagePixels as default-RGB ints feed the other static helpers. The
 * transparency type from detectTransparencyType tells toHexAlpha whether to produce no mask or an
 * 8-bit hexadecimal soft mask, or to fall back to the 1-bit hexadecimal mask from toHexBitmask.
 * toRgbBytes packs the colour channels. ImageStream itself is a PdfStream that exposes a resource
 * name.
 */
package com.melvatro.pdf.builder;

import com.melvatro.cache.img.ImageLoader;
import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfStream;

import java.awt.Image;
import java.awt.color.ICC_Profile;
import java.awt.image.PixelGrabber;
import java.io.IOException;

public class ImageStream extends PdfStream implements PdfResource {

    private ImageLoader image;

    private int imageIndex;

    private boolean interpolate;

    private boolean grayscale = false;

    private boolean alphaChannel;

    public String resourceName;

    public String getResourceName() {
        return resourceName;
    }

    public ImageStream(PdfContext parent, ImageLoader image, int idx, boolean alphaChannel, int overlayAlpha) {
        super(parent);
    }

    /**
     * Fills the stream with a light 5x5 RGB placeholder image.
     */
    private void fillPlaceholder() {
        // 75 bytes are 5 x 5 pixels times 3 RGB components, each set to 249.
        setEntry("Width", new PdfNumber(5));
        setEntry("Height", new PdfNumber(5));
        setEntry("ColorSpace", new PdfName("DeviceRGB"));
        streamData = new byte[75];
        for (int i = 0; i < 75; i++) {
            streamData[i] = (byte) 249;
        }
    }

    /**
     * Returns 1 for an opaque image, 2 if the only non-opaque pixels are fully transparent
     * and 3 if there are semi-transparent pixels.
     */
    public static final int detectTransparencyType(PixelGrabber oPixelGrabber) {
        // semitrCnt counts pixels with alpha 0 and trCnt counts partly transparent ones; only
        // trCnt leads to 3. Alpha values 255, 0, 255 give 2.
        int w = oPixelGrabber.getHeight() * oPixelGrabber.getWidth();
        int[] pixels = (int[]) oPixelGrabber.getPixels();
        int semitrCnt = 0;
        int trCnt = 0;
        for (int i = 0; i < w; i++) {
            // Alpha is the top byte of each default-RGB pixel.
            short alpha = (short) (255 & pixels[i] >> 24);
            if (alpha == 0) {
                semitrCnt++;
            } else if (alpha != 0xff) {
                trCnt++;
            }
        }
        if (semitrCnt + trCnt == 0) {
            return 1;
        } else {
            if (trCnt == 0) {
                return 2;
            } else {
                return 3;
            }
        }
    }

    public static final byte[] toRgbBytes(PixelGrabber oPixelGrabber) throws IOException {
        // Drops alpha and writes red, green and blue from bits 16-23, 8-15 and 0-7, 3 bytes per
        // pixel in row order.
        int w = oPixelGrabber.getHeight() * oPixelGrabber.getWidth();
        byte[] imageRgb = new byte[w * 3];
        int[] pixels = (int[]) oPixelGrabber.getPixels();
        for (int i = 0; i < w; i++) {
            imageRgb[i * 3] = (byte) (255 & pixels[i] >> 16);
            imageRgb[i * 3 + 1] = (byte) (255 & pixels[i] >> 8);
            imageRgb[i * 3 + 2] = (byte) (255 & pixels[i]);
        }
        return imageRgb;
    }

    /**
     * Type 1 means opaque, so no mask is built. With a negative overlayAlpha, only type 3 keeps an
     * 8-bit mask and type 2 gets the 1-bit mask. Otherwise each pixel becomes two hex digits, with
     * a newline after each image row and a closing '>'.
     */
    public static final StringBuilder toHexAlpha(PixelGrabber oPixelGrabber, int outputNoAlphaImageType,
            int overlayAlpha) throws IOException {

        if (outputNoAlphaImageType == 1) {
            return null;
        }

        if (overlayAlpha < 0 && !(outputNoAlphaImageType == 3)) {
            return toHexBitmask(oPixelGrabber);
        }

        StringBuilder hex = new StringBuilder();

        int w = oPixelGrabber.getHeight() * oPixelGrabber.getWidth();
        int alpha;
        int[] pixels = (int[]) oPixelGrabber.getPixels();
        int counter = 0;
        int linewidth = oPixelGrabber.getWidth();
        if (outputNoAlphaImageType == 3) {
            for (int i = 0; i < w; i++) {
                alpha = (byte) (255 & pixels[i] >> 24);
                if (overlayAlpha >= 0) {
                    // overlayAlpha scales the pixel alpha as a percentage: 50 with a pixel alpha
                    // of 200 gives 100, written as 64.
                    alpha = (byte) (255 & (overlayAlpha * (255 & alpha) / 100));
                }
                hex.append(String.format("%02x", alpha & 0xff));
                if (i % linewidth == linewidth - 1) {
                    hex.append("\n");
                }
            }
        } else {
            // Reached only with overlayAlpha of 0 or more, so the scaling always applies here.
            for (int i = 0; i < w; i++) {
                alpha = (byte) (pixels[i] >> 24);
                alpha = (byte) (255 & (overlayAlpha * (255 & alpha) / 100));
                hex.append(String.format("%02x", alpha & 0xff));
                if (i % linewidth == linewidth - 1) {
                    hex.append("\n");
                }
            }
        }
        hex.append(">");
        return hex;
    }

    /**
     * Packs one bit per pixel, 1 for any non-zero alpha and 0 for alpha 0, most significant bit
     * first. Each row starts a new byte, so a 10-pixel row gives two bytes, the second holding
     * pixels 9 and 10 in its top two bits. Returns null when no pixel is fully transparent.
     */
    public static final StringBuilder toHexBitmask(PixelGrabber oPixelGrabber) throws IOException {
        StringBuilder hex = new StringBuilder();

        int w = oPixelGrabber.getHeight() * oPixelGrabber.getWidth();
        int[] pixels = (int[]) oPixelGrabber.getPixels();
        boolean noTrans = true;
        byte b = 0;
        int k = 0;

        int linewidth = oPixelGrabber.getWidth();
        for (int i = 0, j = 0; i < w; i++, j++) {
            // j is the column within the current row and wraps to 0 at each row start.
            if (j % linewidth == 0) {
                j = 0;
            }

            boolean transparent = (pixels[i] >> 24) == 0;

            int a = !transparent ? 1 : 0;

            if (transparent) {
                noTrans = false;
            }

            k = 7 - j % 8;
            b |= (byte) (a << k & 0xff);
            if (k == 0 || j % linewidth == (linewidth - 1)) {
                hex.append(String.format("%02x", b & 0xff));
                b = 0;
            }
            // A newline goes in every 256 pixels, regardless of row boundaries.
            if (i % 256 == 255) {
                hex.append("\n");
            }
        }
        if (noTrans) {
            return null;
        }
        hex.append(">");

        return hex;
    }

    public static final PixelGrabber grabImagePixels(Image oCachedImage) throws IOException {
        // Width and height -1 grab the whole image, and true forces the default ARGB model, so the
        // helpers can read alpha from the top byte.
        PixelGrabber oPixelGrabber = new PixelGrabber(oCachedImage, 0, 0, -1, -1, true);

        try {
            // A grab that fails or is aborted, and an interruption, are both reported as
            // IOException.
            if (!oPixelGrabber.grabPixels()) {
                throw new IOException("can not extract pixels!");
            }
        }
        catch (InterruptedException e) {
            throw new IOException("can not extract pixels!");
        }
        return oPixelGrabber;
    }

    protected class ImageIccProfileStream extends PdfStream {

        /**
         * Sets N from the profile's component count, sets Alternate to the device space for 1, 3
         * or 4 components, and uses the raw profile as stream data.
         */
        public ImageIccProfileStream(PdfContext parent, ICC_Profile iccProfile) {
            super(parent);

            int profileComp = iccProfile.getNumComponents();
            switch (profileComp) {
                case 1:
                    setEntry("Alternate", new PdfName("DeviceGray"));
                    break;
                case 3:
                    setEntry("Alternate", new PdfName("DeviceRGB"));
                    break;
                case 4:
                    setEntry("Alternate", new PdfName("DeviceCMYK"));
                    break;
                default:
                    break;
            }
            setEntry("N", new PdfNumber(profileComp));
            streamData = iccProfile.getData();
        }
    }
}
