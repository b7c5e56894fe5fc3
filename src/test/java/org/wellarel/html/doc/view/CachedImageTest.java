/*
 * Makes small images with ImageIO in each format, hands the bytes to CachedImage.load and checks
 * the type code it returns, the width and height it records and the decoded image. For PNG and fax
 * TIFF, decodedByPdfReader wraps getStreamBytes and getImageBytes in a hand-written PDF object and
 * lets PDFBox decode it, so the pixel checks cover what a PDF reader sees. SVG is checked instead
 * through SvgParser, on the text that CachedImage keeps. Each picture is white with a red 10 x 5
 * block at the top left, so pixel (1,1) tells top from bottom and (W-1,H-1) is background.
 */
package org.wellarel.html.doc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.Test;
import org.wellarel.html.doc.SvgParserFactory;
import org.wellarel.svg.parser.SvgParseException;
import org.wellarel.svg.parser.SvgParser;

/**
 * Each image format CachedImage detects decodes to its real size (images made with ImageIO,
 * 37 x 23 so that a swapped width and height shows).
 */
public class CachedImageTest {
    private static final int W = 37, H = 23;

    private static BufferedImage picture(int type) {
        BufferedImage img = new BufferedImage(W, H, type);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, W, H);
        g.setColor(Color.red);
        g.fillRect(0, 0, 10, 5); // top left corner
        g.dispose();
        return img;
    }

    private static byte[] write(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer handles the format, which would otherwise
        // leave an empty array for load.
        assertTrue("no ImageIO writer for " + format, ImageIO.write(img, format, out));
        return out.toByteArray();
    }

    private static CachedImage load(byte[] data, int expectedType) {
        CachedImage ci = new CachedImage(false, false);
        // The return value is the type code the format was detected as; each test names the code
        // it expects.
        assertEquals(expectedType, ci.load(data, "test", false, false, 0, 0, false));
        assertEquals(W, ci.width);
        assertEquals(H, ci.height);
        return ci;
    }

    private static void assertDecoded(CachedImage ci) {
        Image img = ci.getImage();
        assertNotNull(img);
        assertEquals(W, img.getWidth(null));
        assertEquals(H, img.getHeight(null));
    }

    /**
     * RGB and palette PNGs keep their compressed rows; with the dictionary getStreamBytes gives,
     * a PDF reader decodes them to the original pixels.
     */
    @Test
    public void pngGoesIntoThePdfAsItIs() throws Exception {
        // Both an RGB and a palette PNG are expected as code 3 with hasPngData set, unlike the
        // alpha PNG below, which returns 4.
        int[] types = { BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_BYTE_INDEXED };
        for (int i = 0; i < types.length; i++) {
            CachedImage ci = load(write(picture(types[i]), "png"), 3);
            assertDecoded(ci);
            assertTrue(ci.hasPngData);
            BufferedImage img = decodedByPdfReader(ci);
            // (1,1) lies in the red block and (W-1,H-1) in the white, so a wrong row order or
            // wrong colors in the embedded data would show here.
            assertEquals(Color.red.getRGB(), img.getRGB(1, 1));
            assertEquals(Color.white.getRGB(), img.getRGB(W - 1, H - 1));
        }
    }

    @Test
    public void pngWithAlphaIsDrawnAsBitmap() throws Exception {
        CachedImage ci = load(write(picture(BufferedImage.TYPE_INT_ARGB), "png"), 4);
        assertDecoded(ci);
    }

    @Test
    public void gif() throws Exception {
        assertDecoded(load(write(picture(BufferedImage.TYPE_INT_RGB), "gif"), 1));
    }

    @Test
    public void jpeg() throws Exception {
        assertDecoded(load(write(picture(BufferedImage.TYPE_INT_RGB), "jpg"), 2));
    }

    @Test
    public void bmpRowsAreNotFlipped() throws Exception {
        // BMP stores its rows bottom-up, so red at (1,1) after decoding shows they were put back
        // top-down.
        CachedImage ci = load(write(picture(BufferedImage.TYPE_INT_RGB), "bmp"), 6);
        assertDecoded(ci);
        BufferedImage img = toBuffered(ci.getImage());
        assertEquals(Color.red.getRGB(), img.getRGB(1, 1));
        assertEquals(Color.white.getRGB(), img.getRGB(W - 1, H - 1));
    }

    @Test
    public void wbmp() throws Exception {
        CachedImage ci = load(write(picture(BufferedImage.TYPE_BYTE_BINARY), "wbmp"), 8);
        assertDecoded(ci);
        BufferedImage img = toBuffered(ci.getImage());
        // red turns black in a bilevel image, white stays white
        assertEquals(Color.black.getRGB(), img.getRGB(1, 1));
        assertEquals(Color.white.getRGB(), img.getRGB(W - 1, H - 1));
    }

    /** Group 4 and (two-dimensional) group 3 fax TIFFs go into the PDF as CCITT streams. */
    @Test
    public void ccittTiffGoesIntoThePdfAsItIs() throws Exception {
        String[] compressions = { "CCITT T.6", "CCITT T.4" };
        for (int i = 0; i < compressions.length; i++) {
            // Takes the first TIFF writer ImageIO offers; next() throws if there is none.
            ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("tiff").next();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageOutputStream ios = ImageIO.createImageOutputStream(out);
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            // setCompressionType may only be called once the mode is MODE_EXPLICIT.
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionType(compressions[i]);
            writer.write(null, new IIOImage(picture(BufferedImage.TYPE_BYTE_BINARY), null, null), param);
            // Closing the ImageOutputStream flushes its buffered bytes into out before they are
            // read.
            ios.close();
            CachedImage ci = load(out.toByteArray(), 5);
            BufferedImage img = decodedByPdfReader(ci);
            // The compression name is the assertion message, so a failure shows which pass broke;
            // red comes out black, as in the WBMP test.
            assertEquals(compressions[i], Color.black.getRGB(), img.getRGB(1, 1));
            assertEquals(compressions[i], Color.white.getRGB(), img.getRGB(W - 1, H - 1));
        }
    }

    @Test
    public void uncompressedTiffIsRefused() throws Exception {
        CachedImage ci = new CachedImage(false, false);
        // The TIFF that ImageIO writes by default is expected to give -1, the code load returns
        // for data it refuses.
        assertEquals(-1, ci.load(write(picture(BufferedImage.TYPE_INT_RGB), "tiff"), "t", false, false, 0, 0, false));
    }

    @Test
    public void svgSizeAndPicture() throws Exception {
        String svg = "<?xml version=\"1.0\"?>\n<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" "
            + "\"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n"
            + "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"37\" height=\"23\">"
            + "<rect x=\"0\" y=\"0\" width=\"10\" height=\"5\" style=\"fill:#ff0000\"/>"
            + "<path d=\"M20 10 h10 v10 h-10 z\" fill=\"blue\"/></svg>";
        // SVG is code 7 and gives no Image; the width and height that load checks match the svg
        // element's 37 and 23.
        CachedImage ci = load(svg.getBytes("UTF-8"), 7);
        assertNull(ci.getImage());
        SvgParser p = SvgParserFactory.createSvgParser();
        p.parse(new StringReader(ci.getText()), 0, 0);
        BufferedImage img = p.toImage(W, H);
        // (2,2) is inside the red rect, and (25,15) is inside the blue square the path draws from
        // (20,10) to (30,20).
        assertEquals(Color.red.getRGB(), img.getRGB(2, 2));
        assertEquals(Color.blue.getRGB(), img.getRGB(25, 15));
        assertEquals(0, img.getRGB(15, 15) >>> 24); // transparent between the shapes
    }

    @Test
    public void svgViewBoxScalesToTheAskedWidth() throws Exception {
        SvgParser p = SvgParserFactory.createSvgParser();
        p.parse(new StringReader("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 20 10\">"
            + "<circle cx=\"15\" cy=\"5\" r=\"4\" fill=\"rgb(0,128,0)\" transform=\"translate(-10 0)\"/></svg>"), 100, 0);
        assertEquals(100f, p.width, 0.01f);
        assertEquals(50f, p.height, 0.01f);
        BufferedImage img = p.toImage(100, 50);
        // translate(-10 0) moves the circle's centre from (15,5) to (5,5), which scales to
        // (25,25); (75,25), where the untranslated centre would land, must stay transparent.
        assertEquals(new Color(0, 128, 0).getRGB(), img.getRGB(25, 25));
        assertEquals(0, img.getRGB(75, 25) >>> 24);
    }

    @Test(expected = SvgParseException.class)
    public void textThatIsNoSvg() throws Exception {
        SvgParserFactory.createSvgParser().parse(new StringReader("<html><body/></html>"), 0, 0);
    }

    @Test
    public void unknownBytes() {
        // Four bytes that match no format give -1.
        assertEquals(-1, new CachedImage(false, false).load(new byte[] { 1, 2, 3, 4 }, "x", false, false, 0, 0, false));
    }

    /** Puts getStreamBytes and getImageBytes into a PDF image object and lets PDFBox decode it. */
    private static BufferedImage decodedByPdfReader(CachedImage ci) throws IOException {
        // The PDF holds a catalog, an empty page tree and object 3 with the image; no
        // cross-reference table is written.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        pdf.write(("%PDF-1.4\n1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n"
            + "2 0 obj\n<< /Type /Pages /Kids [] /Count 0 >>\nendobj\n3 0 obj\n<<\n").getBytes("ISO-8859-1"));
        // getStreamBytes supplies the dictionary entries between << and >>, and getImageBytes
        // supplies the raw stream data.
        pdf.write(ci.getStreamBytes());
        pdf.write(">>\nstream\n".getBytes("ISO-8859-1"));
        pdf.write(ci.getImageBytes());
        pdf.write("\nendstream\nendobj\ntrailer\n<< /Root 1 0 R /Size 4 >>\n%%EOF\n".getBytes("ISO-8859-1"));
        try (PDDocument doc = Loader.loadPDF(pdf.toByteArray())) {
            // The image is fetched by object number 3, generation 0, since no page refers to it.
            COSStream stream = (COSStream) doc.getDocument().getObjectFromPool(new COSObjectKey(3, 0)).getObject();
            BufferedImage img = new PDImageXObject(new PDStream(stream), null).getImage();
            assertEquals(W, img.getWidth());
            assertEquals(H, img.getHeight());
            return img;
        }
    }

    private static BufferedImage toBuffered(Image img) {
        // Drawing into a TYPE_INT_RGB copy gives getRGB access to any Image, whatever its class.
        BufferedImage b = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = b.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return b;
    }
}
