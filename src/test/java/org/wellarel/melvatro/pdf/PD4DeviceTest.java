/*
 * Drives PD4Device directly, the way the converter's elements paint, and checks the PDF it writes
 * with PDFBox and by scanning raw bytes. newDevice builds an A4 device and stores a ResourceCache
 * in the cache field; paintImage and paintPage depend on that field, so each test calls newDevice
 * first. paintPage draws text, a filled rectangle, a JPEG (and a PNG if asked) and a link, and
 * dispose finishes the file. Results are checked through text extraction, annotations, image
 * XObjects, permissions and rendered pixels found with findColor and near. assertXrefOffsets
 * matches the cross-reference table against the raw bytes.
 */
package org.wellarel.melvatro.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.wellarel.cache.ResourceCache;
import org.wellarel.html.doc.view.CachedImage;
import org.wellarel.melvatro.PD4Constants;

/**
 * Paints on PD4Device as the converter does and reads the PDF back with PDFBox.
 */
public class PD4DeviceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parentheses and a backslash must be escaped in a PDF literal string, so a title that reads
     * back unchanged proves the escaping.
     */
    private static final String TITLE = "Quarterly (x) \\ y";

    /**
     * Set by newDevice; fonts and images are taken from it, so it is valid only after newDevice
     * has run.
     */
    private ResourceCache cache;

    private PD4Device newDevice(ByteArrayOutputStream out) throws Exception {
        Insets insets = new Insets(20, 20, 20, 20);
        PD4Device device = new PD4Device(out, PD4Constants.A4, insets, insets, 555, 1,
                new Properties(), 0, false, false);
        // as MELVATRO does: the call parameters go into the first page as a comment
        device.setCallParameters(new StringBuffer("% test\n"));
        cache = new ResourceCache(null, null, null, null, null, null, null, null, null,
                new Properties(), false, false);
        device.setDataCache(cache);
        return device;
    }

    /** A 40x40 picture file, red on the left half and blue on the right. */
    private URL picture(String format) throws Exception {
        // The left 20 columns are red and the right 20 blue, so a sample at x 5 reads red and one
        // at x 35 reads blue.
        BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.red);
        g.fillRect(0, 0, 20, 40);
        g.setColor(Color.blue);
        g.fillRect(20, 0, 20, 40);
        g.dispose();
        // newFolder gives each call its own folder, so one test can write several pictures.
        File file = new File(tmp.newFolder(), "picture." + format);
        ImageIO.write(img, format, file);
        return file.toURI().toURL();
    }

    /** As ImageElement paints a JPEG or PNG: its data goes into the PDF as it is. */
    private void paintImage(PD4Device device, String format, int x, int y) throws Exception {
        CachedImage img = cache.getImage(picture(format).toString(), false);
        assertNotNull(format + " loads", img);
        // embedImage takes the file's encoded bytes, not decoded pixels, so only these formats can
        // be embedded.
        assertTrue(img.isJpegPngOrTiff());
        // Places the picture at (x, y) in an 80x80 box and passes its 40x40 source size alongside.
        device.embedImage(img.getImageBytes(), img.getStreamBytes(), img.getSourceName(), x, y, 80, 80,
                img.width, img.height, img.getSourceName(), img.isTiffLike());
    }

    /** Text, a filled rectangle, a JPEG image (and a PNG one if png), and a link on one page. */
    private byte[] paintPage(String password, int permissions, boolean strong, boolean png) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PD4Device device = newDevice(out);
        if (password != null) {
            // permissions is a bit mask; strong selects a 128-bit key instead of 40-bit, as
            // passwordEncryptsWithPermissions checks.
            device.setPassword(password, permissions, strong);
        }
        device.setDocumentTitle(TITLE);
        // as the elements do: the metrics of the data cache select the font
        device.setFont(cache.getFontMetrics(new String[] {"serif"}, Font.BOLD, 14f, false, null));
        device.setColor(Color.black);
        // Parentheses and a backslash must be escaped in the content stream for text extraction to
        // return the string unchanged.
        device.drawString("Hello (PDF) \\ world", 10, 30);
        device.setColor(Color.green);
        device.fillRect(10, 100, 200, 100);
        paintImage(device, "jpeg", 300, 100);
        if (png) {
            paintImage(device, "png", 300, 200);
        }
        // The URL also contains parentheses, which the URI action string must escape.
        device.addHyperlink(new Rectangle(10, 15, 200, 20), "http://example.com/a(b)",
                null, "link1");
        // dispose writes out the page and the document; out is complete only after it returns.
        device.dispose();
        return out.toByteArray();
    }

    @Test
    public void paintedPageReadsBack() throws Exception {
        byte[] pdf = paintPage(null, 0, false, false);
        assertXrefOffsets(pdf);
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            assertEquals(1, doc.getNumberOfPages());
            assertFalse(doc.isEncrypted());
            assertEquals(TITLE, doc.getDocumentInformation().getTitle());
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text, text.contains("Hello (PDF) \\ world"));

            PDPage page = doc.getPage(0);
            PDImageXObject image = null;
            // Keeps the last image XObject found; without png the page has just the JPEG.
            for (COSName name : page.getResources().getXObjectNames()) {
                Object x = page.getResources().getXObject(name);
                if (x instanceof PDImageXObject) {
                    image = (PDImageXObject) x;
                }
            }
            assertNotNull("image on the page", image);
            // The "jpg" suffix shows the JPEG bytes went in as DCT data, with the source size of
            // 40x40.
            assertEquals("jpg", image.getSuffix());
            assertEquals(40, image.getWidth());
            assertEquals(40, image.getHeight());

            PDActionURI uri = null;
            for (PDAnnotation a : page.getAnnotations()) {
                if (a instanceof PDAnnotationLink) {
                    uri = (PDActionURI) ((PDAnnotationLink) a).getAction();
                }
            }
            assertNotNull("link annotation", uri);
            assertEquals("http://example.com/a(b)", uri.getURI());

            // the rectangle shows green, the image red then blue to its right
            BufferedImage rendered = new PDFRenderer(doc).renderImage(0);
            // findColor scans column by column, so each result gives the leftmost x where that
            // color appears in the rendering.
            int[] rect = findColor(rendered, Color.green);
            int[] red = findColor(rendered, Color.red);
            int[] blue = findColor(rendered, Color.blue);
            assertNotNull("filled rectangle painted", rect);
            assertNotNull("image painted", red);
            assertNotNull("image painted", blue);
            // The rectangle starts at x 10 and the image at 300, so the first red column lies
            // right of the first green one; the red half lies left of the blue.
            assertTrue("image right of the rectangle", red[0] > rect[0]);
            assertTrue("red half left of the blue one", red[0] < blue[0]);
        }
    }

    @Test
    public void transformsComposeAsGraphics2DDoes() throws Exception {
        PD4Device device = newDevice(new ByteArrayOutputStream());
        java.awt.geom.AffineTransform scale = java.awt.geom.AffineTransform.getScaleInstance(2, 2);
        // Like Graphics2D.transform, each call concatenates onto the current transform: translate
        // then scale gives translate·scale, so points are scaled first and then shifted by 10.
        device.transform(java.awt.geom.AffineTransform.getTranslateInstance(10, 0));
        device.transform(scale);
        java.awt.geom.AffineTransform expected = java.awt.geom.AffineTransform.getTranslateInstance(10, 0);
        expected.scale(2, 2);
        assertEquals(expected, device.getTransform());
        // The device must leave the transform it was passed unchanged.
        assertEquals(java.awt.geom.AffineTransform.getScaleInstance(2, 2), scale);
        device.dispose();
    }

    @Test
    public void passwordEncryptsWithPermissions() throws Exception {
        // PDF permission bits: 4 allows printing and 16 allows copying or extracting content.
        int print = 4;
        int copy = 16;
        for (boolean strong : new boolean[] {true, false}) {
            byte[] pdf = paintPage("secret", print | copy, strong, true);
            assertXrefOffsets(pdf);
            String raw = new String(pdf, StandardCharsets.ISO_8859_1);
            // With encryption the title string is encrypted in the file, so its plain word must
            // not appear in the raw bytes.
            assertFalse("title is not in clear", raw.contains("Quarterly"));
            try {
                // Opening with no password must fail, because the user password is not empty.
                Loader.loadPDF(pdf).close();
                fail("opened without the password");
            } catch (InvalidPasswordException expected) {
            }
            try (PDDocument doc = Loader.loadPDF(pdf, "secret")) {
                assertTrue(doc.isEncrypted());
                assertEquals(strong ? 128 : 40, doc.getEncryption().getLength());
                AccessPermission ap = doc.getCurrentAccessPermission();
                // Opened with the user password, so only the granted bits apply: printing and
                // extraction yes, modifying no.
                assertFalse("user, not owner", ap.isOwnerPermission());
                assertTrue(ap.canPrint());
                assertTrue(ap.canExtractContent());
                assertFalse(ap.canModify());
                assertFalse(ap.canModifyAnnotations());
                String text = new PDFTextStripper().getText(doc);
                assertTrue(text, text.contains("Hello (PDF) \\ world"));
                assertEquals(TITLE, doc.getDocumentInformation().getTitle());
                // both pictures decrypt: red and blue where they were painted
                BufferedImage rendered = new PDFRenderer(doc).renderImage(0);
                assertNotNull(findColor(rendered, Color.red));
                assertNotNull(findColor(rendered, Color.blue));
                int images = 0;
                // Both images must decrypt to the right pixels, red at x 5 and blue at x 35; there
                // are two of them, the JPEG and the PNG.
                for (COSName name : doc.getPage(0).getResources().getXObjectNames()) {
                    BufferedImage picture = ((PDImageXObject) doc.getPage(0).getResources().getXObject(name)).getImage();
                    assertTrue(near(picture.getRGB(5, 20), Color.red));
                    assertTrue(near(picture.getRGB(35, 20), Color.blue));
                    images++;
                }
                assertEquals(2, images);
            }
        }
    }

    @Test
    public void emptyPasswordOpensWithPermissionsOnly() throws Exception {
        // With "empty" as the password, the file opens with no password yet stays encrypted, and
        // only printing (4) is granted, not extraction.
        byte[] pdf = paintPage("empty", 4, true, false);
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            assertTrue(doc.isEncrypted());
            assertTrue(doc.getCurrentAccessPermission().canPrint());
            assertFalse(doc.getCurrentAccessPermission().canExtractContent());
        }
    }

    @Test
    public void newPageStartsSecondPage() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PD4Device device = newDevice(out);
        device.setFont(cache.getFontMetrics(new String[] {"sans-serif"}, Font.PLAIN, 12f, false, null));
        device.drawString("first page", 10, 30);
        device.startNewPage();
        // The second text is placed relative to getCurrentOffset, where the new page begins in
        // device coordinates; the second page must hold only that text.
        device.drawString("second page", 10, device.getCurrentOffset() + 30);
        device.dispose();
        byte[] pdf = out.toByteArray();
        assertXrefOffsets(pdf);
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            assertEquals(2, doc.getNumberOfPages());
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(2);
            stripper.setEndPage(2);
            String second = stripper.getText(doc);
            assertTrue(second, second.contains("second page"));
            assertFalse(second, second.contains("first page"));
        }
    }

    /**
     * startxref points at the xref keyword, and every in-use entry of the table at "n 0 obj" of
     * its own object number, which begins only there.
     */
    private static void assertXrefOffsets(byte[] pdf) {
        // ISO-8859-1 maps byte for byte, so string indexes equal the byte offsets the xref table
        // stores.
        String raw = new String(pdf, StandardCharsets.ISO_8859_1);
        // $ anchors the match at the end of the file, so the number checked is the last startxref.
        Matcher sx = Pattern.compile("startxref\\s+(\\d+)\\s+%%EOF\\s*$").matcher(raw);
        assertTrue("startxref at the end", sx.find());
        int xref = Integer.parseInt(sx.group(1));
        assertTrue("startxref points at xref", raw.startsWith("xref", xref));
        // Expects a single subsection starting at object 0 right at the startxref offset, with the
        // header lines ending in a bare \n.
        Matcher head = Pattern.compile("xref\n0 (\\d+)\n").matcher(raw);
        assertTrue(head.find(xref));
        int count = Integer.parseInt(head.group(1));
        int pos = head.end();
        // Each entry is exactly 20 bytes: a 10-digit offset, a space, a 5-digit generation, a
        // space, n or f, a space and \n. So entry i starts at head.end() + 20·i, and char 17 holds
        // n or f.
        for (int i = 0; i < count; i++, pos += 20) {
            String entry = raw.substring(pos, pos + 20);
            assertTrue("20-byte entry " + i + ": " + entry, entry.matches("\\d{10} \\d{5} [nf] \n"));
            if (entry.charAt(17) == 'n') {
                int offset = Integer.parseInt(entry.substring(0, 10));
                assertTrue("object " + i + " at " + offset,
                        raw.startsWith(i + " 0 obj\n", offset));
                // A leading newline keeps "1 0 obj" from matching inside "11 0 obj"; an equal
                // first and last index means the header occurs exactly once.
                String header = "\n" + i + " 0 obj\n";
                assertEquals("object " + i + " begins once", raw.indexOf(header), raw.lastIndexOf(header));
            }
        }
    }

    /**
     * Returns the first pixel within tolerance with x as the outer loop, which is the leftmost
     * column holding the color, or null if there is none.
     */
    private static int[] findColor(BufferedImage img, Color c) {
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                if (near(img.getRGB(x, y), c)) {
                    return new int[] {x, y};
                }
            }
        }
        return null;
    }

    /**
     * Each channel must be within 39 of the target. For example, (230, 20, 20) counts as red, so
     * JPEG artifacts and anti-aliasing still match.
     */
    private static boolean near(int rgb, Color c) {
        Color p = new Color(rgb);
        return Math.abs(p.getRed() - c.getRed()) < 40 && Math.abs(p.getGreen() - c.getGreen()) < 40
                && Math.abs(p.getBlue() - c.getBlue()) < 40;
    }
}
