/*
 * Decodes uncompressed Windows bitmaps held in memory into java.awt.Image. isSupportedBmp is a
 * quick check on the 54 bytes of file and info header that accepts only 1, 8, 24 or 32 bits per
 * pixel. loadBitmap reads the same fields again from a stream, checks the dimensions against the
 * remaining bytes, and expands the bottom-up pixel rows into top-down RGB int arrays. It relies on
 * a mark at the stream's start so that skipTo can seek to the absolute pixel-data offset. Failures
 * are printed and yield null.
 */
package org.wellarel.html.doc.view;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayInputStream;

/**
 * Reads Windows bitmap (BMP) images.
 */

public class BmpReader {

    /**
     * Little-endian fields are built byte by byte, but only the bit count decides the result; the
     * others feed the debug output, which the local flag keeps off. For example, bytes 28 and 29
     * of 0x18, 0x00 give 24 and return true.
     */
    public static boolean isSupportedBmp(byte[] data) {
        boolean debugging = false;
        if (data.length < 54 || data[0] != 'B' || data[1] != 'M') {
            return false;
        }

        // Little-endian 32-bit value: bytes 36 00 0C 00 give 0x000C0036, which is 786486.
        int filesize = ( (data[5] & 0xff) << 24) | ( (data[4] & 0xff) << 16) |
            ( (data[3] & 0xff) << 8) | (data[2] & 0xff);
        if (debugging) {
            System.out.println("File type is :" + (char) data[0] + (char) data[1]);
            System.out.println("Size of file is :" + filesize);
        }

        int bitmapinfoheader = ( (data[17] & 0xff) << 24) |
            ( (data[16] & 0xff) << 16) | ( (data[15] & 0xff) << 8) |
            (data[14] & 0xff);
        if (debugging) {
            System.out.println("Size of bitmapinfoheader is :" + bitmapinfoheader);
        }

        int width = ( (data[21] & 0xff) << 24) | ( (data[20] & 0xff) << 16) |
            ( (data[19] & 0xff) << 8) | (data[18] & 0xff);
        if (debugging) {
            System.out.println("Width is :" + width);
        }

        int height = ( (data[25] & 0xff) << 24) | ( (data[24] & 0xff) << 16) |
            ( (data[23] & 0xff) << 8) | (data[22] & 0xff);
        if (debugging) {
            System.out.println("Height is :" + height);
        }

        int planes = ( (data[27] & 0xff) << 8) | (data[26] & 0xff);
        if (debugging) {
            System.out.println("Planes is :" + planes);
        }

        int bits = ( (data[29] & 0xff) << 8) | (data[28] & 0xff);
        if (debugging) {
            System.out.println("BitCount is :" + bits);
        }

        int compression = (data[33]) << 24 | (data[32]) << 16 |
            (data[31]) << 8 | (data[30]);
        if (debugging) {
            System.out.println("Compression is :" + compression);
        }

        int sizeimage = ( (data[37] & 0xff) << 24) | ( (data[36] & 0xff) << 16) |
            ( (data[35] & 0xff) << 8) | (data[34] & 0xff);
        if (debugging) {
            System.out.println("SizeImage is :" + sizeimage);
        }

        int xpixelsperm = ( (data[41] & 0xff) << 24) | ( (data[40] & 0xff) << 16) |
            ( (data[39] & 0xff) << 8) | (data[38] & 0xff);
        if (debugging) {
            System.out.println("X-Pixels per meter is :" + xpixelsperm);
        }

        int ypixelsperm = ( (data[45] & 0xff) << 24) | ( (data[44] & 0xff) << 16) |
            ( (data[43] & 0xff) << 8) | (data[42] & 0xff);
        if (debugging) {
            System.out.println("Y-Pixels per meter is :" + ypixelsperm);
        }

        int colorsused = ( (data[49] & 0xff) << 24) | ( (data[48] & 0xff) << 16) |
            ( (data[47] & 0xff) << 8) | (data[46] & 0xff);
        if (debugging) {
            System.out.println("Colors used are :" + colorsused);
        }

        int colorsimp = ( (data[53] & 0xff) << 24) | ( (data[52] & 0xff) << 16) |
            ( (data[51] & 0xff) << 8) | (data[50] & 0xff);
        if (debugging) {
            System.out.println("Colors important are :" + colorsimp);
        }

        if (bits == 24 || bits == 32 || bits == 8 || bits == 1) {
            return true;
        }

        return false;

    }

    /**
     * The 14-byte file header holds the file size and, at bytes 10 to 13, the absolute offset of
     * the pixel data. The 40-byte info header that follows holds the size, bit count and colour
     * fields.
     */
    public static java.awt.Image loadBitmap(ByteArrayInputStream input,
                                            String filename) {
        try {
            // Marks position 0 of the fresh stream, the point skipTo later resets to.
            input.mark(0);
            byte header[] = new byte[14];
            input.read(header, 0, 14);

            byte info[] = new byte[40];

            input.read(info, 0, 40);

            int filesize = ( (header[5] & 0xff) << 24) | ( (header[4] & 0xff) << 16) |
                ( (header[3] & 0xff) << 8) | (header[2] & 0xff);
            int offset = ( (header[13] & 0xff) << 24) | ( (header[12] & 0xff) << 16) |
                ( (header[11] & 0xff) << 8) | (header[10] & 0xff);
            int bitmapinfoheader = ( (info[3] & 0xff) << 24) | ( (info[2] & 0xff) << 16) |
                ( (info[1] & 0xff) << 8) | (info[0] & 0xff);
            int width = ( (info[7] & 0xff) << 24) | ( (info[6] & 0xff) << 16) |
                ( (info[5] & 0xff) << 8) | (info[4] & 0xff);
            int height = ( (info[11] & 0xff) << 24) | ( (info[10] & 0xff) << 16) |
                ( (info[9] & 0xff) << 8) | (info[8] & 0xff);
            int planes = ( (info[13] & 0xff) << 8) | (info[12] & 0xff);
            int bits = ( (info[15] & 0xff) << 8) | (info[14] & 0xff);
            int compression = (info[19]) << 24 | (info[18]) << 16 |
                (info[17]) << 8 | (info[16]);
            int sizeimage = ( (info[23] & 0xff) << 24) | ( (info[22] & 0xff) << 16) |
                ( (info[21] & 0xff) << 8) | (info[20] & 0xff);
            int xpixelsperm = ( (info[27] & 0xff) << 24) | ( (info[26] & 0xff) << 16) |
                ( (info[25] & 0xff) << 8) | (info[24] & 0xff);
            int ypixelsperm = ( (info[31] & 0xff) << 24) | ( (info[30] & 0xff) << 16) |
                ( (info[29] & 0xff) << 8) | (info[28] & 0xff);
            int colorsused = ( (info[35] & 0xff) << 24) | ( (info[34] & 0xff) << 16) |
                ( (info[33] & 0xff) << 8) | (info[32] & 0xff);
            int colorsimp = ( (info[39] & 0xff) << 24) | ( (info[38] & 0xff) << 16) |
                ( (info[37] & 0xff) << 8) | (info[36] & 0xff);
            // Skips any info-header bytes beyond the first 40, for example 84 for a 124-byte
            // header, so the stream sits at the colour table.
            input.skip(bitmapinfoheader - 40);

            int pad = 0;
            int i = 0;
            int index = 0;

            // A zero image size is accepted only for uncompressed data and is then derived, for
            // example 786486 - 54 = 786432.
            if (sizeimage == 0) {
                if (compression != 0) {
                    throw new Exception(
                        "Invalid BMP header data (imagesize==0 && compression!=0)");
                } else {
                    sizeimage = filesize - offset;
                }
            }

            // Rows are rounded up to whole 4-byte words. For example, width 10 at 24 bits gives
            // (240 + 31) / 32 * 4 = 32 bytes. Non-positive sizes and data shorter than rowBytes *
            // height are rejected.
            int available = input.available();
            if (bits == 32 || bits == 24 || bits == 8 || bits == 1) {
                long rowBytes = (((long) width * bits + 31) / 32) * 4;
                if (width <= 0 || height <= 0 || rowBytes * height > available) {
                    throw new Exception("Invalid BMP dimensions (" + width + "x" + height + ")");
                }
            }

            java.awt.Image image;
            // Pixels are stored as B, G, R and a fourth byte, and alpha is forced opaque. Row y
            // lands at height - y - 1 because the file stores the bottom row first.
            if (bits == 32) {
                int block[] = new int[height * width];
                byte buffer[] = new byte[(width) * 4 * height];
                skipTo(input, offset);
                input.read(buffer, 0, (width) * 4 * height);
                index = 0;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        block[width * (height - y - 1) + x] = (0xff000000) |
                            ( (buffer[index + 2] & 0xff) << 16) |
                            ( (buffer[index + 1] & 0xff) << 8) |
                            (buffer[index] & 0xff);
                        index += 4;
                    }
                }
                image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(width,
                    height, block, 0, width));
            }
            else if (bits == 24) {
                // Padding per row comes from the image size: width 10, size 320 and height 10 give
                // 32 - 30 = 2.
                pad = (sizeimage / height) - (width * 3);
                // a computed padding of 4 is treated as no padding
                pad = pad == 4 ? 0 : pad;

                int[] block = new int[height * width];
                // bufferSize turns an overflowing or negative product into an exception instead of
                // a bad array size.
                byte buffer[] = new byte[bufferSize((long) (width + pad) * 3 * height)];
                skipTo(input, offset);
                input.read(buffer, 0, buffer.length);
                index = 0;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        block[width * (height - y - 1) + x] = (0xff000000) |
                            ( (buffer[index + 2] & 0xff) << 16) |
                            ( (buffer[index + 1] & 0xff) << 8) |
                            (buffer[index] & 0xff);
                        index += 3;
                    }
                    index += pad;
                }
                image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(width,
                    height, block, 0, width));
            }
            else if (bits == 8) {
                // The table length is colorsused, or else whatever fits between the headers and
                // the pixel offset, capped at 256. For example, offset 1078 with a 40-byte header
                // gives (1078 - 54) / 4 = 256.
                int ctcols = 0;
                if (colorsused > 0) {
                    ctcols = colorsused;
                }
                else {
                    ctcols = Math.min(1 << bits, (offset - 14 - bitmapinfoheader) / 4);
                }
                if ((long) ctcols * 4 > available) {
                    throw new Exception("Invalid BMP colour table size (" + ctcols + ")");
                }
                if (sizeimage == 0) {
                    sizeimage = (((width * bits + 31) & ~31) >> 3) * height;
                }

                int ct[] = new int[ctcols];
                byte buffer[] = new byte[ctcols * 4];
                // The table is read right after the headers, before skipTo moves to the pixel
                // data.
                input.read(buffer, 0, ctcols * 4);
                index = 0;
                for (i = 0; i < ctcols; i++) {
                    ct[i] = (0xff000000) |
                        ( (buffer[index + 2] & 0xff) << 16) |
                        ( (buffer[index + 1] & 0xff) << 8) |
                        (buffer[index] & 0xff);
                    index += 4;
                }
                // Width 10, image size 120 and height 10 give a stride of 12 and a padding of 2.
                pad = (sizeimage / height) - width;
                int block[] = new int[width * height];
                byte buffer2[] = new byte[bufferSize((long) (width + pad) * height)];

                skipTo(input, offset);
                input.read(buffer2, 0, buffer2.length);
                index = 0;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // A pixel value at or above the table length throws, which ends in the
                        // catch below and returns null.
                        block[width * (height - y - 1) + x] = ct[
                            (buffer2[index] & 0xff)];
                        index++;
                    }
                    index += pad;
                }
                image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(width,
                    height, block, 0, width));
            }
            else if (bits == 1) {

                // The two-entry table is read before seeking, like the 8-bit case; its entries
                // carry no alpha bits, which TYPE_INT_RGB below ignores.
                pad = (sizeimage / height) - (width / 8);
                byte buffer[] = new byte[bufferSize((long) (width + pad) * height)];
                // read the two-entry colour table
                byte ctbuf[] = new byte[8];
                input.read(ctbuf, 0, 8);
                int ct[] = new int[2];
                for (i = 0; i < 2; i++) {
                    ct[i] = ( (ctbuf[i * 4 + 2] & 0xff) << 16) |
                        ( (ctbuf[i * 4 + 1] & 0xff) << 8) | (ctbuf[i * 4] & 0xff);
                }
                skipTo(input, offset);
                input.read(buffer, 0, buffer.length);

                int currentByte = 0;
                int block[] = new int[width * height];

                index = 0;
                int currentcolumn = 0;

                for (int y = 0; y < height; y++) {
                    currentByte = index;
                    // Visits width / 8 + 1 bytes per row, most significant bit first, and stops
                    // once x * 8 + b reaches width. For example, at width 10 the first byte yields
                    // 8 pixels and the second yields 2.
                    for (int x = 0; x <= width / 8; x++) {
                        int b = 0;
                        if (x * 8 < width) {
                            for (int mask = 128; mask > 0 && (mask != 0); mask /= 2) {
                                int rgb = (mask & buffer[currentByte]) > 0 ?
                                    ct[1] : ct[0];
                                block[width * (height - y - 1) + x * 8 + b] = rgb;
                                b++;
                                if ( (x * 8 + b) >= width) {
                                    mask = 0;
                                }
                            }
                        }
                        currentByte++;
                    }
                    // Each row starts a full stride, sizeimage / height bytes, after the previous
                    // one, regardless of how many bytes the loop touched.
                    currentcolumn += (sizeimage / height);
                    index = currentcolumn;
                }

                // This depth goes into a BufferedImage instead of a MemoryImageSource.
                image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                try {
                    ((BufferedImage)image).setRGB(0, 0, width, height, block, 0, width);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }
            else {
                System.out.println("Not a 24-bit or 8-bit or 1-bit Windows Bitmap, aborting... (" + filename + ")");
                image = null;
            }

            input.close();

            return image;

        }
        catch (Exception e) {
            // Every failure, including the validation exceptions above, ends here and yields null.
            System.out.println("Caught exception in loadbitmap: " + e.getMessage() + " (" + filename + ")");
        }

        return null;
    }

    /**
     * Rewinds to the mark at position 0, then skips forward, so offset is absolute within the
     * file.
     */
    private static void skipTo(ByteArrayInputStream input, int offset) {
        input.reset();
        input.skip(offset);
    }

    /**
     * Rejects sizes that are negative or too large for an int array.
     */
    private static int bufferSize(long size) throws Exception {
        if (size < 0 || size > Integer.MAX_VALUE) {
            throw new Exception("Invalid BMP image data size (" + size + ")");
        }
        return (int) size;
    }
}
