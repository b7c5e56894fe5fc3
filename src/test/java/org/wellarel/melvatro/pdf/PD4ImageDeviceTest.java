/*
 * Paints one line of text with the picture device at the width the font face measured, then scans
 * the page image for the rightmost dark pixel and requires it to fall between the measured end and
 * 12 pixels before it.
 */
package org.wellarel.melvatro.pdf;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.util.Properties;

import org.junit.Test;
import org.wellarel.cache.ResourceCache;
import org.wellarel.font.FontFace;

/**
 * Picture output draws text where the layout measured it.
 */
public class PD4ImageDeviceTest {

    @Test
    public void textRunEndsWhereTheFaceMeasuredIt() throws Exception {
        ResourceCache cache = new ResourceCache(null, null, null, null, null, null, null, null, null,
                new Properties(), false, false);
        // the built-in (standard font) widths the layout measures with
        FontFace face = cache.getFontMetrics(new String[] {"sans-serif"}, Font.PLAIN, 20f, true, null);
        String text = "The quick brown fox jumps over the lazy dog";
        // The advance is rounded to whole pixels, and the canvas is 200 pixels wider than it, so
        // the run is never clipped by the right edge.
        int width = (int) Math.round(face.measure(text));

        PD4ImageDevice device = new PD4ImageDevice(width + 200, 100, 100, BufferedImage.TYPE_INT_RGB);
        device.setColor(Color.white);
        device.fillRect(0, 0, width + 200, 100);
        device.setColor(Color.black);
        device.setFont(face);
        device.drawString(text, 10, 50);

        // The first result entry is the page image that all drawing above went to.
        BufferedImage page = (BufferedImage) device.getResult().get(0);
        int right = -1;
        for (int x = 0; x < page.getWidth(); x++) {
            for (int y = 0; y < page.getHeight(); y++) {
                // Only the blue channel is tested: on white with black text, a value under 128
                // marks ink, and because x grows in the outer loop, right ends as the last column
                // holding any.
                if ((page.getRGB(x, y) & 0xff) < 128) {
                    right = x;
                }
            }
        }
        // the last glyph's ink stops a little before its advance ends
        assertTrue("text ends at " + right + ", measured end " + (10 + width),
                right <= 10 + width && right >= 10 + width - 12);
    }
}
