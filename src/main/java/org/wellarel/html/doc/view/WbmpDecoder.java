package org.wellarel.html.doc.view;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;

/**
 * Reads Wireless Bitmap images (WBMP type 0: one bit per pixel, rows padded to whole bytes,
 * 1 is white).
 */
public class WbmpDecoder {

    /**
     * @return true for a type 0 WBMP whose data covers the size in its header
     */
    public static boolean isValid(byte[] data) {
        int[] header = readHeader(data);
        if (header == null) {
            return false;
        }
        long rowBytes = (header[0] + 7) / 8;
        return header[2] + rowBytes * header[1] <= data.length;
    }

    /**
     * @return { width, height, data offset }, or null when the header is no type 0 header
     */
    private static int[] readHeader(byte[] data) {
        if (data == null || data.length < 4 || data[0] != 0 || data[1] != 0) {
            return null;
        }
        int[] pos = { 2 };
        int width = readMultiByte(data, pos);
        int height = readMultiByte(data, pos);
        if (width <= 0 || height <= 0) {
            return null;
        }
        return new int[] { width, height, pos[0] };
    }

    /**
     * Reads a multi-byte integer: 7 bits a byte, high bit set on all bytes but the last.
     */
    private static int readMultiByte(byte[] data, int[] pos) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            if (pos[0] >= data.length) {
                return -1;
            }
            int b = data[pos[0]++] & 0xff;
            value = (value << 7) | (b & 0x7f);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        return -1;
    }

    /**
     * @return the image, or null when the data is no valid WBMP
     */
    public static Image decode(ByteArrayInputStream input, String name) {
        byte[] data = new byte[input.available()];
        input.read(data, 0, data.length);
        if (!isValid(data)) {
            System.out.println("Not a WBMP image (" + name + ")");
            return null;
        }
        int[] header = readHeader(data);
        int width = header[0];
        int height = header[1];
        int rowBytes = (width + 7) / 8;
        // TYPE_BYTE_BINARY packs 8 pixels a byte with rows padded to bytes and index 1 white,
        // the layout of WBMP data
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
        byte[] target = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        System.arraycopy(data, header[2], target, 0, Math.min(target.length, rowBytes * height));
        return image;
    }
}
