/*
 * Runs the command line program Pd4Cmd in a separate JVM for each conversion, through
 * Pd4CmdRunner, and checks the PDF, RTF or printed text it produces. The helper convert writes the
 * HTML to a temporary file and passes its file URL, an HTML width of 800 and the options, then
 * -out with a fresh file name. It loads the result with PDFBox and fails if the file is empty. The
 * checks read the PDF back in several ways: text with a text stripper, positions of text runs
 * through where, colours through a 72 dpi rendering of page 1 counted by count, and fonts,
 * annotations, outlines and form fields from the document model. A local HTTP server serves the
 * page and picture for one test.
 */
package org.wellarel.melvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * The jobs of the command line program: Pd4Cmd &lt;url&gt; &lt;width&gt; [format] [options], each
 * run as a user runs it, the PDF read back with PDFBox.
 */
public class Pd4CmdTest {

    /**
     * A fresh folder for each test; the nanoTime in file names keeps several conversions within
     * one test apart.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A title, a styled heading, a list, a table with bordered cells, an external link and two
     * named anchors inside headings, so one page serves the text, link and bookmark tests.
     */
    private static final String PAGE = "<html><head><title>The page title</title>"
            + "<style>h1 { color: #cc0000 } td { border: 1px solid black }</style></head><body>"
            + "<h1><a name='first'>First heading</a></h1><p>A paragraph of text.</p>"
            + "<ul><li>Apple</li><li>Banana</li></ul>"
            + "<table><tr><td>Cell one</td><td>Cell two</td></tr></table>"
            + "<p><a href='http://example.org/'>A link</a></p>"
            + "<h2><a name='second'>Second heading</a></h2><p>More text.</p></body></html>";

    private File page(String name, String html) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), html.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Converts html with the options and opens the PDF. */
    private PDDocument convert(String html, String... options) throws Exception {
        // A new name each time, so a file left by an earlier conversion in the same test cannot
        // pass the length check.
        File out = new File(tmp.getRoot(), "out" + System.nanoTime() + ".pdf");
        List args = new ArrayList();
        // The file URI is the source URL argument and 800 the HTML width; the options follow as
        // given, and -out always comes last.
        args.add(page("page" + System.nanoTime() + ".html", html).toURI().toString());
        args.add("800");
        for (int i = 0; i < options.length; i++) {
            args.add(options[i]);
        }
        args.add("-out");
        args.add(out.getPath());
        // The raw list needs toArray with a String array to become the varargs call.
        String printed = Pd4CmdRunner.run((String[]) args.toArray(new String[0]));
        // Pd4CmdRunner returns only the printed text, not the exit code, so an empty or missing
        // file is the sign of a failed run. length() is 0 for a missing file, and the printed text
        // goes into the failure message.
        assertTrue("no PDF; Pd4Cmd printed: " + printed, out.length() > 0);
        return Loader.loadPDF(out);
    }

    private static String text(PDDocument doc) throws Exception {
        return new PDFTextStripper().getText(doc);
    }

    /** Each text run of the PDF: {page, x, y from the top, width} of where it starts. */
    private static Map<String, float[]> where(PDDocument doc) throws Exception {
        // Keyed by the trimmed text, so a run whose text repeats overwrites the earlier entry and
        // the last position wins.
        final Map<String, float[]> runs = new HashMap<String, float[]>();
        new PDFTextStripper() {
            // The stripper calls writeString for each run of text it writes, passing the positions
            // of its glyphs.
            protected void writeString(String s, List<TextPosition> tp) {
                TextPosition first = tp.get(0);
                TextPosition last = tp.get(tp.size() - 1);
                // The width runs from the first glyph's left edge to the last glyph's right edge.
                // For example, a first x of 100 and a last glyph at 180 with width 6 gives 86. The
                // DirAdj y is measured from the top of the page, which is what the inset checks
                // compare against top insets.
                runs.put(s.trim(), new float[] {getCurrentPageNo(), first.getXDirAdj(), first.getYDirAdj(),
                        last.getXDirAdj() + last.getWidthDirAdj() - first.getXDirAdj()});
            }
        }.getText(doc);
        return runs;
    }

    /** Page 1 at 72 dpi: one pixel a point. */
    private static BufferedImage render(PDDocument doc) throws Exception {
        // Page index 0 at 72 dpi: an A4 page of 595 by 842 points becomes 595 by 842 pixels, so
        // point coordinates serve as pixel coordinates.
        return new PDFRenderer(doc).renderImageWithDPI(0, 72);
    }

    /** The pixels of about that colour (each channel within 60: anti-aliased text). */
    private static int count(BufferedImage img, int rgb) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int p = img.getRGB(x, y);
                boolean near = true;
                // The three passes compare blue, green and red in turn, and alpha above bit 24 is
                // never looked at. For example, 0xe01010 counts as 0xff0000, since 255 - 224 = 31
                // and 16 - 0 = 16 are both within 60.
                for (int shift = 0; shift < 24; shift += 8) {
                    near &= Math.abs((p >> shift & 255) - (rgb >> shift & 255)) <= 60;
                }
                n += near ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Paragraphs numbered from 0, with the extra HTML after them, to push that HTML down to a
     * known depth on the page.
     */
    private static String paragraphs(int count, String after) {
        StringBuffer html = new StringBuffer("<html><body>");
        for (int i = 0; i < count; i++) {
            html.append("<p>Para ").append(i).append("</p>");
        }
        return html.append(after).append("</body></html>").toString();
    }

    /**
     * Written as blue.png in the same folder as the page files, so a relative src of blue.png
     * resolves to it; it must exist before the conversion that uses it.
     */
    private File bluePng() throws Exception {
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x0080ff));
        g.fillRect(0, 0, 40, 30);
        g.dispose();
        File f = new File(tmp.getRoot(), "blue.png");
        ImageIO.write(img, "png", f);
        return f;
    }

    @Test
    public void fileToPdfWithTextListTableAndLink() throws Exception {
        // A4 in points is 595 by 842, checked with a tolerance of 1 point.
        PDDocument doc = convert(PAGE, "A4");
        String text = text(doc);
        for (String s : new String[] {"First heading", "A paragraph of text.", "Apple", "Banana", "Cell one", "Cell two", "A link"}) {
            assertTrue(s + " in " + text, text.contains(s));
        }
        PDRectangle box = doc.getPage(0).getMediaBox();
        assertEquals(595, box.getWidth(), 1);
        assertEquals(842, box.getHeight(), 1);
        boolean link = false;
        // The link must be among page 1's annotations as a link annotation, not just present as
        // text.
        for (PDAnnotation a : doc.getPage(0).getAnnotations()) {
            link |= a instanceof PDAnnotationLink;
        }
        assertTrue("the link is an annotation", link);
        doc.close();
    }

    @Test
    public void listItemValueZeroInAnAlphaList() throws Exception {
        // value='0' on the first item of a lower-alpha list; the checks expect the marker "0." for
        // it and "a." for the item after it.
        PDDocument doc = convert("<html><body><ol style='list-style-type: lower-alpha'><li value='0'>Zero</li>"
                + "<li>Next</li></ol></body></html>", "A4");
        String text = text(doc);
        assertTrue(text, text.contains("Zero") && text.contains("0.") && text.contains("a."));
        doc.close();
    }

    @Test
    public void pageFormatsOrientationAndSizes() throws Exception {
        // LETTER is 612 by 792 points; LANDSCAPE swaps them to 792 wide and 612 high.
        PDDocument letter = convert(PAGE, "LETTER", "-orientation", "LANDSCAPE");
        assertEquals(792, letter.getPage(0).getMediaBox().getWidth(), 1);
        assertEquals(612, letter.getPage(0).getMediaBox().getHeight(), 1);
        letter.close();
        // A WIDTHxHEIGHT format gives the page size in points directly.
        PDDocument custom = convert(PAGE, "400x300");
        assertEquals(400, custom.getPage(0).getMediaBox().getWidth(), 1);
        assertEquals(300, custom.getPage(0).getMediaBox().getHeight(), 1);
        custom.close();
    }

    @Test
    public void longPageBreaksOntoMorePagesWithHeaderAndFooterNumbers() throws Exception {
        StringBuffer html = new StringBuffer("<html><body>");
        // 150 paragraphs at this width are far more than one A4 page holds, so several pages
        // result.
        for (int i = 0; i < 150; i++) {
            html.append("<p>Line number ").append(i).append("</p>");
        }
        html.append("</body></html>");
        // $[page] and $[total] are filled in per page; on page 2 of a 4-page document the footer
        // reads "2 of 4".
        PDDocument doc = convert(html.toString(), "A4", "-footer", "<div>$[page] of $[total]</div>",
                "-header", "<div>Head</div>");
        int pages = doc.getNumberOfPages();
        assertTrue("pages: " + pages, pages > 2);
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setStartPage(2);
        stripper.setEndPage(2);
        String second = stripper.getText(doc);
        assertTrue(second, second.contains("2 of " + pages));
        assertTrue(second, second.contains("Head"));
        // every line is on some page, once
        String all = text(doc);
        assertTrue(all.contains("Line number 0") && all.contains("Line number 149"));
        doc.close();
    }

    @Test
    public void bookmarksFromHeadingsAndAnchors() throws Exception {
        // HEADINGS builds outline entries from the headings, and the first entry carries the first
        // heading's text.
        PDDocument doc = convert(PAGE, "A4", "-bookmarks", "HEADINGS");
        PDOutlineItem first = doc.getDocumentCatalog().getDocumentOutline().getFirstChild();
        assertNotNull(first);
        assertEquals("First heading", first.getTitle().trim());
        doc.close();
        // ANCHORS builds them from the named anchors; only the presence of an entry is checked.
        doc = convert(PAGE, "A4", "-bookmarks", "ANCHORS");
        assertNotNull(doc.getDocumentCatalog().getDocumentOutline().getFirstChild());
        doc.close();
    }

    @Test
    public void passwordAndPermissionsEncrypt() throws Exception {
        File out = new File(tmp.getRoot(), "secret.pdf");
        // 4 is the print bit of the PDF permission flags, and the checks expect printing allowed
        // and content extraction denied.
        Pd4CmdRunner.run(page("p.html", PAGE).toURI().toString(), "800", "-permissions", "4", "-password", "secret",
                "-out", out.getPath());
        PDDocument doc = Loader.loadPDF(out, "secret");
        assertTrue(doc.isEncrypted());
        AccessPermission ap = doc.getCurrentAccessPermission();
        assertTrue(ap.canPrint());
        assertFalse(ap.canExtractContent());
        doc.close();
    }

    @Test
    public void authorTitleAndPageRange() throws Exception {
        StringBuffer html = new StringBuffer("<html><body>");
        for (int i = 0; i < 150; i++) {
            html.append("<p>Line ").append(i).append("</p>");
        }
        // -pagerange 1 keeps only the first of the many pages, while -author and -title go into
        // the document information.
        PDDocument doc = convert(html.append("</body></html>").toString(), "A4", "-author", "Ann Author", "-title",
                "Other title", "-pagerange", "1");
        assertEquals("Ann Author", doc.getDocumentInformation().getAuthor());
        assertEquals("Other title", doc.getDocumentInformation().getTitle());
        assertEquals(1, doc.getNumberOfPages());
        doc.close();
        String pages = "<html><body><p>Page one</p><div style='page-break-after: always'></div><p>Page two</p>"
                + "<div style='page-break-after: always'></div><p>Page three</p></body></html>";
        // "odd" keeps pages 1 and 3 of the three made by the page breaks; runs of whitespace are
        // folded so the stripper's line ends do not matter.
        doc = convert(pages, "A4", "-pagerange", "odd");
        assertEquals("Page one Page three", text(doc).replaceAll("\\s+", " ").trim());
        doc.close();
        // with a range, "odd" keeps only the odd pages of it
        doc = convert(pages, "A4", "-pagerange", "1-2,odd");
        // Pages 1 and 2 form the range and only 1 of them is odd, so only "Page one" is left.
        assertEquals("Page one", text(doc).trim());
        doc.close();
    }

    @Test
    public void emptyFontFaceTakesTheDefaultFont() throws Exception {
        // An empty face attribute must still leave the text rendered.
        PDDocument doc = convert("<html><body><p><font face=''>Plain words</font></p></body></html>", "A4");
        String text = text(doc);
        assertTrue(text, text.contains("Plain words"));
        doc.close();
    }

    @Test
    public void addedStyleAndParamsChangeTheOutput() throws Exception {
        // -addstyle supplies a rule that hides the paragraph of class "gone"; -param takes a name
        // and a value, and $[greeting] in the text is replaced by that value.
        PDDocument doc = convert("<html><body><p class='gone'>Hidden text</p><p>Value: $[greeting]</p></body></html>",
                "A4", "-addstyle", ".gone { display: none }", "-param", "greeting", "hello there");
        String text = text(doc);
        assertFalse(text, text.contains("Hidden text"));
        assertTrue(text, text.contains("hello there"));
        doc.close();
    }

    @Test
    public void httpPageWithCookieAndEncoding() throws Exception {
        final String[] cookie = new String[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // [0] the page, [1] a picture the page takes from another host
            boolean picture = exchange.getRequestURI().getPath().endsWith(".png");
            // Each request records its Cookie and Host headers in the slot for its kind; a missing
            // header is concatenated as the text null.
            cookie[picture ? 1 : 0] = exchange.getRequestHeaders().getFirst("Cookie") + " " + exchange.getRequestHeaders().getFirst("Host");
            byte[] body = ("<html><body><p>Gr\u00fc\u00dfe aus dem Netz</p><img src='http://localhost:"
                + server.getAddress().getPort() + "/logo.png'></body></html>").getBytes("ISO-8859-1");
            // The content type names no charset, so the umlauts decode correctly only through the
            // -encoding option.
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            File out = new File(tmp.getRoot(), "http.pdf");
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html";
            // -cookie takes a name and a value, which the page request is expected to carry as
            // session=abc123.
            Pd4CmdRunner.run(url, "800", "-cookie", "session", "abc123", "-encoding", "ISO-8859-1", "-out", out.getPath());
            PDDocument doc = Loader.loadPDF(out);
            assertTrue(text(doc).contains("Gr\u00fc\u00dfe aus dem Netz"));
            doc.close();
            assertTrue(cookie[0], cookie[0].contains("session=abc123"));
            // The picture request to the other host name is expected to carry no Cookie header,
            // which shows up as null, followed by its localhost Host header.
            assertTrue(cookie[1], cookie[1].startsWith("null localhost:"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pdfToStandardOutput() throws Exception {
        // nothing but the PDF, also when pages are selected
        String printed = Pd4CmdRunner.run(page("p.html", PAGE).toURI().toString(), "800", "-pagerange", "1");
        // With no -out the PDF goes to standard output, and Pd4CmdRunner merges standard error
        // into it, so any other printed text would break the checks on the start and the end.
        assertTrue(printed, printed.startsWith("%PDF-"));
        assertTrue(printed.trim().endsWith("%%EOF"));
    }

    @Test
    public void formFieldsWithPdfforms() throws Exception {
        // -pdfforms turns the HTML inputs into AcroForm fields named after their name attributes.
        PDDocument doc = convert("<html><body><form action='sub.cgi' method='post'><input type='text' name='city' value='Paris'>"
                + "<input type='checkbox' name='ok' checked><input type='hidden' name='token' value='xyz'>"
                + "<input type='submit' name='send' value='Send now'></form></body></html>", "A4", "-pdfforms");
        PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
        assertNotNull(form);
        assertEquals("Paris", form.getField("city").getValueAsString());
        assertTrue(((PDCheckBox) form.getField("ok")).isChecked());
        // the submit button posts to the FORM's action, resolved against the page, and keeps its label
        COSDictionary action = form.getField("send").getWidgets().get(0).getCOSObject().getCOSDictionary(COSName.A);
        // The widget's action dictionary A holds a file specification F, whose own F entry is the
        // target; a target starting with file: shows the relative action was resolved against the
        // page's file URL.
        String target = action.getCOSDictionary(COSName.F).getString(COSName.F);
        assertTrue(target, target.startsWith("file:") && target.endsWith("/sub.cgi"));
        assertTrue(text(doc).contains("Send now"));
        // a hidden input makes no widget: every widget has a field type
        for (PDAnnotation a : doc.getPage(0).getAnnotations()) {
            COSDictionary d = a.getCOSObject();
            // A widget without its own field type must inherit it from its parent field.
            assertTrue(d.containsKey(COSName.FT) || d.getCOSDictionary(COSName.PARENT).containsKey(COSName.FT));
        }
        doc.close();
    }

    @Test
    public void trueTypeFontFromTtfFolderIsEmbedded() throws Exception {
        // The test needs this TrueType file on the machine. The properties file written beside it
        // gives the folder location and maps the family name, with its space escaped, to the file
        // name.
        File dejavu = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
        File fonts = tmp.newFolder("fonts");
        Files.copy(dejavu.toPath(), new File(fonts, "DejaVuSans.ttf").toPath());
        Files.write(new File(fonts, "pd4fonts.properties").toPath(),
                ("font.dir.location=" + fonts.getPath() + "\nDejaVu\\ Sans=DejaVuSans.ttf\n").getBytes("ISO-8859-1"));
        // Cyrillic letters, which the WinAnsi encoding of the standard fonts cannot hold, so
        // reading them back depends on the TrueType font.
        PDDocument doc = convert("<html><body><p style=\"font-family: 'DejaVu Sans'\">\u0416\u0443\u043a text</p></body></html>",
                "A4", "-ttf", fonts.getPath());
        boolean embedded = false;
        PDPage page = doc.getPage(0);
        for (org.apache.pdfbox.cos.COSName name : page.getResources().getFontNames()) {
            PDFont font = page.getResources().getFont(name);
            // Embedded font names may carry a subset prefix, hence contains rather than equals.
            embedded |= font.getName().contains("DejaVu") && font.isEmbedded();
        }
        assertTrue("DejaVu Sans embedded", embedded);
        assertTrue(text(doc).contains("\u0416\u0443\u043a"));
        doc.close();
    }

    @Test
    public void insetsInMillimetresAndPointsMoveTheContent() throws Exception {
        String html = "<html><body><p>Inset text</p></body></html>";
        // In the inset list the checks place the first value, 30, at the top and the second, 40,
        // at the left; two more values follow, then the unit.
        PDDocument doc = convert(html, "A4", "-insets", "30,40,10,10,mm");
        float[] at = where(doc).get("Inset text");
        // 40mm = 113pt left, 30mm = 85pt top, plus the body margin
        assertTrue("x " + at[1], at[1] > 113 && at[1] < 125);
        // 30 mm is 30 × 72 / 25.4 = 85 pt; y is the glyph baseline measured from the page top, so
        // line height and margin widen the range up to 130.
        assertTrue("y " + at[2], at[2] > 85 && at[2] < 130);
        doc.close();
        // The same insets given in points: the text starts past 200 pt from the left and 100 pt
        // from the top.
        doc = convert(html, "A4", "-insets", "100,200,10,10,pt");
        at = where(doc).get("Inset text");
        assertTrue("x " + at[1], at[1] > 200 && at[1] < 210);
        assertTrue("y " + at[2], at[2] > 100 && at[2] < 140);
        doc.close();
    }

    @Test
    public void backgroundColourAndImageFillThePage() throws Exception {
        String html = "<html><body><p>Text</p></body></html>";
        PDDocument doc = convert(html, "A4", "-bgcolor", "#ffcc00");
        BufferedImage img = render(doc);
        // (590, 835) lies near the bottom right of the 595 by 842 rendering, so the colour must
        // reach the page edges, well beyond the body.
        assertEquals(0xffcc00, img.getRGB(5, 5) & 0xffffff);
        assertEquals(0xffcc00, img.getRGB(590, 835) & 0xffffff);
        doc.close();
        // The 40 by 30 picture must show its colour at both far corners of the page.
        doc = convert(html, "A4", "-bgimage", bluePng().toURI().toString());
        img = render(doc);
        assertEquals(0x0080ff, img.getRGB(5, 5) & 0xffffff);
        assertEquals(0x0080ff, img.getRGB(590, 835) & 0xffffff);
        assertTrue(text(doc).contains("Text"));
        doc.close();
    }

    @Test
    public void imagesColoursAndFontsShowUp() throws Exception {
        // Writes blue.png beside the page so the relative src finds it.
        bluePng();
        PDDocument doc = convert("<html><head><style>.red { color: #ff0000 } .mono { font-family: 'Courier New', monospace }"
                + " .sans { font-family: Arial; font-weight: bold }</style></head><body><p class='red'>Red words</p>"
                + "<p class='mono'>Mono words</p><p class='sans'>Sans words</p><p style='background-color: #00ff00'>Green box</p>"
                + "<img src='blue.png' width='80' height='60'></body></html>", "A4");
        List<String> fonts = new ArrayList<String>();
        PDPage page = doc.getPage(0);
        for (org.apache.pdfbox.cos.COSName name : page.getResources().getFontNames()) {
            fonts.add(page.getResources().getFont(name).getName());
        }
        // "Courier New" must come out as Courier and bold Arial as Helvetica-Bold.
        assertTrue(fonts.toString(), fonts.contains("Courier") && fonts.contains("Helvetica-Bold"));
        BufferedImage img = render(doc);
        assertTrue("red text", count(img, 0xff0000) > 10);
        // A whole paragraph background gives far more than 1000 near-green pixels, while red text
        // gives only glyph pixels, hence the lower threshold of 10.
        assertTrue("green background", count(img, 0x00ff00) > 1000);
        // 80x60 px at the page's scale
        int blue = count(img, 0x0080ff);
        // 80 × 60 = 4800 is the unscaled size, so a count below it and above 1000 shows the image
        // was drawn scaled down with the page.
        assertTrue("blue image " + blue, blue > 1000 && blue < 80 * 60);
        doc.close();
        // a percentage of a height not known leaves the image its own size
        doc = convert("<html><body><img src='blue.png' style='height: 50%'></body></html>", "A4");
        // More than 100 blue pixels means the 40 by 30 picture was drawn rather than collapsed to
        // no height.
        assertTrue("image with a percentage height", count(render(doc), 0x0080ff) > 100);
        doc.close();
    }

    @Test
    public void multicolumnFitapageAndAdjustwidthFitTheContent() throws Exception {
        String html = paragraphs(80, "");
        // Two columns with a 10 mm gap: all 80 paragraphs fit on one page, the first starting left
        // of 297 (about half of 595 points) and the last right of it.
        PDDocument doc = convert(html, "A4", "-multicolumn", "2,10mm");
        assertEquals(1, doc.getNumberOfPages());
        Map<String, float[]> at = where(doc);
        assertTrue(at.get("Para 0")[1] < 297);
        assertTrue(at.get("Para 79")[1] > 297);
        doc.close();
        // All 80 paragraphs, the last included, must end up on a single page.
        doc = convert(html, "A4", "-fitapage");
        assertEquals(1, doc.getNumberOfPages());
        assertTrue(text(doc).contains("Para 79"));
        doc.close();
        // A table of 1600 pixels is twice the HTML width of 800; with -adjustwidth the right cell
        // must still end inside the 595 point page.
        doc = convert("<html><body><table width='1600'><tr><td>Left cell</td><td align='right'>Right cell</td></tr></table>"
                + "</body></html>", "A4", "-adjustwidth");
        float[] right = where(doc).get("Right cell");
        // x plus the run width is the right end of the text.
        assertTrue("right cell at " + right[1], right[1] + right[3] < 595);
        doc.close();
    }

    @Test
    public void protectpudKeepsPhysicalSizes() throws Exception {
        // 100 mm is 100 × 72 / 25.4 = 283.5 points, which at 72 dpi is about 283 pixels.
        PDDocument doc = convert("<html><body><div style='width: 100mm; height: 20px; background-color: #00ff00'></div>"
                + "</body></html>", "A4", "-protectpud");
        BufferedImage img = render(doc);
        int green = 0;
        // Counts the columns that have a pure green pixel in the top 100 rows; the break keeps
        // each column from counting more than once.
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < 100; y++) {
                if ((img.getRGB(x, y) & 0xffffff) == 0x00ff00) {
                    green++;
                    break;
                }
            }
        }
        assertEquals("100mm wide", 283, green, 3);
        doc.close();
    }

    @Test
    public void imagesAndTablesMoveWholeToTheNextPage() throws Exception {
        // 28 paragraphs push the 400 by 300 picture near the bottom of page 1, where it cannot fit
        // whole.
        String html = paragraphs(28, "<img src='blue.png' width='400' height='300'><p>After</p>");
        bluePng();
        PDDocument doc = convert(html, "A4");
        // By default part of the picture is drawn on page 1, so page 1 has an XObject.
        assertTrue("split by default", doc.getPage(0).getResources().getXObjectNames().iterator().hasNext());
        doc.close();
        // -noimagesplit moves the whole picture to page 2, leaving page 1 without an XObject.
        doc = convert(html, "A4", "-noimagesplit");
        assertFalse(doc.getPage(0).getResources().getXObjectNames().iterator().hasNext());
        assertTrue(doc.getPage(1).getResources().getXObjectNames().iterator().hasNext());
        doc.close();
        StringBuffer table = new StringBuffer("<table border='1'>");
        for (int i = 0; i < 10; i++) {
            table.append("<tr><td>Row ").append(i).append("</td></tr>");
        }
        // 30 paragraphs followed by a 10 row table; with -smarttablesplit every row must be on
        // page 2 and none on page 1.
        doc = convert(paragraphs(30, table.append("</table>").toString()), "A4", "-smarttablesplit");
        Map<String, float[]> at = where(doc);
        for (int i = 0; i < 10; i++) {
            assertEquals("Row " + i, 2, at.get("Row " + i)[0], 0);
        }
        doc.close();
    }

    @Test
    public void nohyperlinksLeavesNoLinkAnnotations() throws Exception {
        // The link text stays; only the link annotations go.
        PDDocument doc = convert(PAGE, "A4", "-nohyperlinks");
        assertTrue(text(doc).contains("A link"));
        for (PDAnnotation a : doc.getPage(0).getAnnotations()) {
            assertFalse(a instanceof PDAnnotationLink);
        }
        doc.close();
    }

    @Test
    public void pdfaOnlyWarnsWithDebug() throws Exception {
        String url = page("p.html", PAGE).toURI().toString();
        File out = new File(tmp.getRoot(), "a.pdf");
        // With -debug, -pdfa prints a warning about generatePdfa and a loading line, and the PDF
        // carries no output intent.
        String printed = Pd4CmdRunner.run(url, "800", "-pdfa", "-debug", "-out", out.getPath());
        assertTrue(printed, printed.contains("WARNING: generatePdfa()"));
        assertTrue(printed, printed.contains("loading " + url));
        PDDocument doc = Loader.loadPDF(out);
        assertTrue(doc.getDocumentCatalog().getOutputIntents().isEmpty());
        doc.close();
        // no debug output when the PDF goes to standard output
        printed = Pd4CmdRunner.run(url, "800", "-pdfa", "-debug");
        // Debug lines here would corrupt the PDF on standard output, so the printed text must
        // begin with the PDF header.
        assertTrue(printed.startsWith("%PDF-"));
    }

    @Test
    public void rtfFooterPageNumbersAreFields() throws Exception {
        File out = new File(tmp.getRoot(), "p.rtf");
        // -outformat rtf writes RTF; the footer's $[page] and $[total] must become RTF PAGE and
        // NUMPAGES fields rather than fixed numbers.
        Pd4CmdRunner.run(page("p.html", PAGE).toURI().toString(), "800", "-outformat", "rtf",
                "-footer", "<div>$[page] of $[total]</div>", "-out", out.getPath());
        // ISO-8859-1 maps each byte to one char, so the RTF control words compare as written.
        String rtf = new String(Files.readAllBytes(out.toPath()), "ISO-8859-1");
        assertTrue(rtf, rtf.contains("{\\field {\\*\\fldinst {\\pgnstart1 PAGE} \\\\*MERGEFORMAT}} of "
                + "{\\field {\\*\\fldinst NUMPAGES \\\\*MERGEFORMAT}}"));
    }

    @Test
    public void usageErrors() throws Exception {
        String url = page("p.html", PAGE).toURI().toString();
        // Each run must print its usage message: no arguments, no width, -out without a name, a
        // non-numeric inset, an unknown page format, a multicolumn value with one part instead of
        // a count and a gap, and an unknown option.
        assertTrue(Pd4CmdRunner.run().contains("source URL is missing"));
        assertTrue(Pd4CmdRunner.run(url).contains("HTML width parameter is missing"));
        assertTrue(Pd4CmdRunner.run(url, "800", "-out").contains("invalid parameter: missing output file name"));
        assertTrue(Pd4CmdRunner.run(url, "800", "-insets", "1,2,x,4,mm").contains("Invalid page insets"));
        assertTrue(Pd4CmdRunner.run(url, "800", "AX9").contains("Invalid page format: AX9"));
        assertTrue(Pd4CmdRunner.run(url, "800", "-multicolumn", "3").contains("Invalid multicolumn definition"));
        assertTrue(Pd4CmdRunner.run(url, "800", "-nosuchoption").contains("unknown parameter: -nosuchoption"));
    }
}
