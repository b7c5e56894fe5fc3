package org.wellarel.html.doc.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;

/**
 * Writes an image as a Windows metafile (WMF) that holds one 24 bit device independent bitmap
 * (a StretchDIB record), the picture format of RTF's \wmetafile8. Transparent pixels become
 * white.
 */
public class WmfEncoder {
    private static final int META_SETMAPMODE = 0x0103;
    private static final int META_SETWINDOWORG = 0x020B;
    private static final int META_SETWINDOWEXT = 0x020C;
    private static final int META_STRETCHDIB = 0x0F43;
    private static final int MM_ANISOTROPIC = 8;
    private static final int SRCCOPY = 0x00CC0020;

    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Encodes the image scaled to width x height pixels; a later call replaces the result.
     */
    public void encode(Image image, int width, int height) {
        out.reset();
        width = Math.max(1, width);
        height = Math.max(1, height);
        BufferedImage rgb = toRgb(image, width, height);

        int rowBytes = (width * 3 + 3) & ~3;
        int dibSize = 40 + rowBytes * height;
        int stretchWords = (4 + 2 + 4 + 2 + 8 * 2 + dibSize + 1) / 2;
        int totalWords = 9 + 4 + 5 + 5 + stretchWords + 3;

        // METAHEADER
        writeShort(1); // memory metafile
        writeShort(9); // header size in words
        writeShort(0x0300);
        writeInt(totalWords);
        writeShort(0); // objects
        writeInt(stretchWords);
        writeShort(0);

        writeInt(4);
        writeShort(META_SETMAPMODE);
        writeShort(MM_ANISOTROPIC);

        writeInt(5);
        writeShort(META_SETWINDOWORG);
        writeShort(0); // y
        writeShort(0); // x

        writeInt(5);
        writeShort(META_SETWINDOWEXT);
        writeShort(height);
        writeShort(width);

        writeInt(stretchWords);
        writeShort(META_STRETCHDIB);
        writeInt(SRCCOPY);
        writeShort(0); // DIB_RGB_COLORS
        writeShort(height); // source height
        writeShort(width); // source width
        writeShort(0); // source y
        writeShort(0); // source x
        writeShort(height); // destination height
        writeShort(width); // destination width
        writeShort(0); // destination y
        writeShort(0); // destination x

        // BITMAPINFOHEADER
        writeInt(40);
        writeInt(width);
        writeInt(height);
        writeShort(1); // planes
        writeShort(24); // bits per pixel
        writeInt(0); // BI_RGB
        writeInt(rowBytes * height);
        writeInt(2835); // 72 dpi in pixels per metre
        writeInt(2835);
        writeInt(0);
        writeInt(0);
        // rows bottom-up, pixels blue, green, red
        for (int y = height - 1; y >= 0; y--) {
            for (int x = 0; x < width; x++) {
                int p = rgb.getRGB(x, y);
                out.write(p & 0xff);
                out.write((p >> 8) & 0xff);
                out.write((p >> 16) & 0xff);
            }
            for (int pad = width * 3; pad < rowBytes; pad++) {
                out.write(0);
            }
        }
        if ((dibSize & 1) != 0) {
            out.write(0); // records are whole words
        }

        writeInt(3); // end of file record
        writeShort(0);
    }

    private static BufferedImage toRgb(Image image, int width, int height) {
        BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Image source = image;
        if (!(image instanceof BufferedImage)) {
            // a toolkit image may still be loading: grab its pixels, which waits for them
            PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
            try {
                if (grabber.grabPixels() && grabber.getWidth() > 0 && grabber.getHeight() > 0) {
                    BufferedImage grabbed = new BufferedImage(grabber.getWidth(), grabber.getHeight(),
                        BufferedImage.TYPE_INT_ARGB);
                    grabbed.setRGB(0, 0, grabber.getWidth(), grabber.getHeight(), (int[]) grabber.getPixels(), 0,
                        grabber.getWidth());
                    source = grabbed;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Graphics2D g = rgb.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        return rgb;
    }

    private void writeShort(int v) {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }

    private void writeInt(int v) {
        writeShort(v & 0xffff);
        writeShort((v >> 16) & 0xffff);
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
