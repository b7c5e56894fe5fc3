/*
 * Checks the picture output of MELVATRO. The render helper sets the layout width to 400, picks a
 * format and picture size with outputFormat, renders an HTML string into bytes, and the tests
 * decode those bytes with ImageIO to check size, pixel colours, colour model and page count. One
 * test calls renderAsImages instead, which returns the pages as BufferedImages with no format
 * involved. Each test builds its own converter, so tests share no converter state.
 */
package org.wellarel.melvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;

/**
 * MELVATRO's picture output: outputFormat("png24"/"png8"/"tiff", w, h) with render(), and
 * renderAsImages().
 */
public class ImageOutputTest {

    /**
     * A blue 200 by 100 block at the top left with no body margin, so its pixel area is known
     * exactly, followed by a paragraph.
     */
    private static final String PAGE = "<html><body style='margin:0'>"
            + "<div style='background-color:#0000ff; width:200px; height:100px'>text</div>"
            + "<p>Some words after the block.</p></body></html>";

    /**
     * setHtmlWidth and outputFormat come before render. With the HTML width equal to the picture
     * width w, one layout pixel is one picture pixel, and the pixel checks below rely on that. The
     * base URL only serves to resolve relative references, and this page has none.
     */
    private byte[] render(String html, String format, int w, int h) throws Exception {
        MELVATRO converter = new MELVATRO();
        converter.setHtmlWidth(400);
        converter.outputFormat(format, w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        converter.render(new StringReader(html), out, new URL("file:/tmp/"));
        return out.toByteArray();
    }

    @Test
    public void png24HasTheRequestedSizeAndTheBlockColourWhereThePagePutsIt() throws Exception {
        // The picture is the requested 400 by 300 even though the content is shorter; the area the
        // content leaves is white.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(render(PAGE, "png24", 400, 300)));
        assertEquals(400, image.getWidth());
        assertEquals(300, image.getHeight());
        // the block covers the top left 200 x 100 pixels at width 400; below and right is the page
        assertEquals(0x0000ff, image.getRGB(150, 50) & 0xffffff);
        // (300, 20) is right of the block's 200 pixel edge and (150, 250) is well below it, so
        // both show the white page.
        assertEquals(0xffffff, image.getRGB(300, 20) & 0xffffff);
        assertEquals(0xffffff, image.getRGB(150, 250) & 0xffffff);
    }

    @Test
    public void aPictureNarrowerThanTheHtmlWidthShowsTheWholePageScaled() throws Exception {
        MELVATRO converter = new MELVATRO();
        converter.setHtmlWidth(800);
        converter.outputFormat("png24", 400, 300);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 600 pixel block in an 800 pixel layout, drawn into a 400 pixel picture, is scaled by
        // 400 / 800 = 0.5, so it ends at x = 300.
        converter.render(new StringReader(PAGE.replace("width:200px", "width:600px")), out, new URL("file:/tmp/"));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(400, image.getWidth());
        // the 600px block of the 800px layout covers three quarters of the picture
        assertEquals(0x0000ff, image.getRGB(280, 20) & 0xffffff);
        assertEquals(0xffffff, image.getRGB(320, 20) & 0xffffff);
    }

    @Test
    public void png8IsIndexed() throws Exception {
        // png8 gives an indexed colour model, and the pure blue of the block must still come out
        // exactly.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(render(PAGE, "png8", 400, 300)));
        assertEquals(BufferedImage.TYPE_BYTE_INDEXED, image.getType());
        assertEquals(0x0000ff, image.getRGB(150, 50) & 0xffffff);
    }

    @Test
    public void tiffHasOneImageAPage() throws Exception {
        // Sixty paragraphs overflow a 300 pixel high picture, so the tiff output needs several
        // pages.
        StringBuffer html = new StringBuffer("<html><body>");
        for (int i = 0; i < 60; i++) {
            html.append("<p>Paragraph number ").append(i).append("</p>");
        }
        html.append("</body></html>");
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(render(html.toString(), "tiff", 400, 300)));
        // The first reader ImageIO finds for the stream is used; getNumImages(true) makes it scan
        // the whole stream to count the images.
        ImageReader reader = (ImageReader) ImageIO.getImageReaders(in).next();
        reader.setInput(in);
        int pages = reader.getNumImages(true);
        assertTrue("pages: " + pages, pages > 2);
        // The last page is checked, so a final page with less content must still have the full 400
        // by 300 size.
        assertEquals(400, reader.getWidth(pages - 1));
        assertEquals(300, reader.getHeight(pages - 1));
    }

    @Test
    public void renderAsImagesGivesThePages() throws Exception {
        MELVATRO converter = new MELVATRO();
        converter.setHtmlWidth(400);
        // renderAsImages takes the picture size as arguments rather than through outputFormat; the
        // short page fits in one 300 pixel high image.
        BufferedImage[] pages = converter.renderAsImages(new StringReader(PAGE), new URL("file:/tmp/"), 400, 300);
        assertEquals(1, pages.length);
        assertEquals(0x0000ff, pages[0].getRGB(150, 50) & 0xffffff);
    }
}
