package org.wellarel.html.doc.view;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The metafile RTF output embeds: a header whose sizes match, records that chain up to the end
 * record, and a bottom-up BGR bitmap in the StretchDIB record.
 */
public class WmfEncoderTest {

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    private static int u32(byte[] b, int off) {
        return u16(b, off) | (u16(b, off + 2) << 16);
    }

    @Test
    public void recordsChainAndHoldTheBitmap() {
        BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, Color.red.getRGB()); // top left
        img.setRGB(0, 1, 0x00000000); // transparent bottom left turns white
        WmfEncoder enc = new WmfEncoder();
        enc.encode(img, 3, 2);
        byte[] wmf = enc.toByteArray();

        assertEquals(9, u16(wmf, 2)); // header words
        assertEquals(wmf.length, u32(wmf, 6) * 2);
        int pos = 18;
        int maxRecord = 0;
        int dib = -1;
        while (true) {
            int words = u32(wmf, pos);
            int function = u16(wmf, pos + 4);
            maxRecord = Math.max(maxRecord, words);
            if (function == 0x0F43) {
                dib = pos + 6 + 4 + 2 + 16;
            }
            pos += words * 2;
            if (function == 0) {
                break;
            }
        }
        assertEquals(wmf.length, pos);
        assertEquals(maxRecord, u32(wmf, 12));

        assertEquals(40, u32(wmf, dib));
        assertEquals(3, u32(wmf, dib + 4));
        assertEquals(2, u32(wmf, dib + 8));
        assertEquals(24, u16(wmf, dib + 14));
        int pixels = dib + 40;
        // first row in the file is the bottom row: white (was transparent)
        assertEquals(0xff, wmf[pixels] & 0xff);
        assertEquals(0xff, wmf[pixels + 2] & 0xff);
        // second row, 12 bytes later (9 padded to 4), is the top row: red as blue, green, red
        int top = pixels + 12;
        assertEquals(0x00, wmf[top] & 0xff);
        assertEquals(0x00, wmf[top + 1] & 0xff);
        assertEquals(0xff, wmf[top + 2] & 0xff);
    }
}
