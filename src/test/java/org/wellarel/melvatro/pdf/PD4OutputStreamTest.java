/*
 * Drives PD4Device the way the converter paints, writes each document to a byte array and reads it
 * back with PDFBox to check four things. A TrueType face must be embedded as one subset Type0 font
 * whose text extracts unchanged. Header texts must fill in page, total and title from the second
 * page on. Pages and outline items of another PDF must be merged before or after the device's own.
 * Checkbox and radio widgets must show a checked picture with more dark pixels than the Off one.
 * Shared helpers build devices, extract page text, summarize pages and bookmarks, verify xref
 * offsets and count dark pixels.
 */
package org.wellarel.melvatro.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.wellarel.cache.ResourceCache;
import org.wellarel.font.FontFace;
import org.wellarel.font.FontRegistry;
import org.wellarel.melvatro.PD4Constants;
import org.wellarel.melvatro.PD4PageMark;
import org.wellarel.melvatro.pdf.parser.ParsedPages;

/**
 * The stream's own parts on PD4Device as the converter paints, read back with PDFBox: an
 * embedded TrueType font, the header texts of PD4PageMark, merging the pages and bookmarks of
 * another PDF, and the appearances of checkbox and radio fields.
 */
public class PD4OutputStreamTest {

    /**
     * Fixed system folder of the DejaVu fonts; the TrueType test fails at its first assertion when
     * the file is not there.
     */
    private static final String DEJAVU_DIR = "/usr/share/fonts/truetype/dejavu";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearRegistry() {
        // Runs after every test, so a temporary font folder registered by the TrueType test does
        // not stay in the registry's cache for later tests.
        FontRegistry.clearCache();
    }

    /**
     * Builds an A4 device writing into out, passing the same insets object for both inset
     * arguments and fixed values for the rest, so every test paints on the same page setup.
     */
    private static PD4Device newDevice(ByteArrayOutputStream out, ResourceCache cache) throws Exception {
        Insets insets = new Insets(40, 20, 40, 20);
        PD4Device device = new PD4Device(out, PD4Constants.A4, insets, insets, 555, 1,
                new Properties(), 0, false, false);
        // Call parameters and the data cache are set before the device is returned, so callers
        // only paint and dispose.
        device.setCallParameters(new StringBuffer("% test\n"));
        device.setDataCache(cache);
        return device;
    }

    /**
     * Page numbers are 1-based here; setting start and end to the same page limits extraction to
     * that page.
     */
    private static String pageText(PDDocument doc, int page) throws Exception {
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        return stripper.getText(doc);
    }

    @Test
    public void trueTypeTextIsEmbeddedAsSubsetCidFont() throws Exception {
        assertTrue("fonts-dejavu-core is not installed", new File(DEJAVU_DIR, "DejaVuSans.ttf").isFile());
        // a font folder as -ttf gives it: pd4fonts.properties names the file of each family
        File dir = tmp.newFolder();
        FileOutputStream props = new FileOutputStream(new File(dir, "pd4fonts.properties"));
        // The directory key points the registry at the system folder, and the backslash escapes
        // the space so the properties key reads "dejavu sans"; ISO-8859-1 matches how Properties
        // loads a byte stream.
        props.write(("font.dir.location=" + DEJAVU_DIR + "\ndejavu\\ sans=DejaVuSans.ttf\n").getBytes("ISO-8859-1"));
        props.close();
        ResourceCache cache = new ResourceCache(null, null, null, null, null, dir.getPath(), null, null, null,
                new Properties(), false, false);
        // The registry is set up on the folder before the face below names the family, and init
        // must return true.
        assertTrue(FontRegistry.init(dir.getPath(), cache, false, false));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PD4Device device = newDevice(out, cache);
        // Embedding is switched on for the folder and for TrueType fonts before the font is set
        // and any text is drawn.
        device.embedFontsFrom(dir.getPath());
        device.setEmbedTTFs(true);
        device.setFont(new FontFace(new String[] {"DejaVu Sans"}, Font.PLAIN, 12f, dir.getPath(), true, true,
                null, cache));
        // characters outside Cp1252 only come through the CID font and its ToUnicode map
        String text = "Grüße – ĀĒĪ Ωμέγα";
        device.drawString(text, 10, 30);
        // dispose finishes the document; out is read only after it.
        device.dispose();

        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            // Extraction returns the exact string only if the ToUnicode map covers every
            // character, including those outside Cp1252.
            assertEquals(text, pageText(doc, 1).trim());
            PDResources resources = doc.getPage(0).getResources();
            int fonts = 0;
            for (COSName name : resources.getFontNames()) {
                PDFont font = resources.getFont(name);
                fonts++;
                assertTrue(font.getClass().getSimpleName(), font instanceof PDType0Font);
                assertTrue(font.isEmbedded());
                // a subset font name carries a six-letter tag
                assertTrue(font.getName(), font.getName().matches("[A-Z]{6}\\+DejaVuSans"));
                // the /W widths are the font's own advance widths (Identity-H: code = glyph id)
                for (char c : "Gü–Ω".toCharArray()) {
                    // Glyph ids come from the font file itself, so /W is compared with the
                    // embedded glyph's own advance, within 1 unit.
                    int gid = dejaVuGlyph(c);
                    assertTrue(font.getWidth(gid) > 0);
                    assertEquals(font.getWidthFromFont(gid), font.getWidth(gid), 1f);
                }
            }
            // A single font resource means every character of the string went through the same
            // subset.
            assertEquals(1, fonts);
        }
    }

    /** Glyph id of c in DejaVu Sans. */
    private static int dejaVuGlyph(char c) throws Exception {
        // Parses the whole font file on each call and closes it in finally; the Unicode cmap maps
        // the char to its glyph id.
        TrueTypeFont ttf = new TTFParser().parse(new RandomAccessReadBufferedFile(new File(DEJAVU_DIR,
                "DejaVuSans.ttf")));
        try {
            return ttf.getUnicodeCmapLookup().getGlyphId(c);
        } finally {
            ttf.close();
        }
    }

    @Test
    public void headerTextsGetPageNumberTotalAndTitleAfterTheSkippedPages() throws Exception {
        ResourceCache cache = new ResourceCache(null, null, null, null, null, null, null, null, null,
                new Properties(), false, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PD4Device device = newDevice(out, cache);
        device.setDocumentTitle("Report");
        PD4PageMark header = new PD4PageMark();
        // Both the $[title] and ${title} forms must become the document title, as the "Report /
        // Report" check below requires.
        header.setTitleTemplate("$[title] / ${title}");
        header.setPageNumberTemplate("page $[page] of ${total}");
        header.setAreaHeight(20);
        // With one page skipped, page 1 gets no header while pages 2 and 3 do, and the total still
        // counts all 3 pages.
        header.setPagesToSkip(1);
        device.setFont(cache.getFontMetrics(new String[] {"serif"}, Font.PLAIN, 12f, false, null));
        for (int page = 1; page <= 3; page++) {
            if (page > 1) {
                device.startNewPage();
            }
            // The header is printed first on each page, with no footer, before the body text.
            device.printHeaderAndFooter(header, null, null);
            // the device paints in document coordinates: each page starts at its offset
            device.drawString("body " + page, 10, device.getCurrentOffset() + 100);
        }
        device.dispose();

        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            assertEquals(3, doc.getNumberOfPages());
            String first = pageText(doc, 1);
            assertTrue(first, first.contains("body 1"));
            // Page 1 must hold neither header text: "page" and "Report" come only from the
            // templates.
            assertFalse(first, first.contains("page") || first.contains("Report"));
            for (int page = 2; page <= 3; page++) {
                String text = pageText(doc, page);
                assertTrue(text, text.contains("page " + page + " of 3"));
                assertTrue(text, text.contains("Report / Report"));
            }
        }
    }

    /** Pages with a bookmark of the given level each, one page per text. */
    private static byte[] bookmarkedPages(String[] texts, int level, byte[] merge, int from, int to,
            boolean after) throws Exception {
        // Each page gets its text at offset+100 and a bookmark at offset+90 with the text's hash
        // code as last argument; when merge is given, the source is parsed and its pages from..to
        // are added before dispose, placed after the own pages when after is true.
        ResourceCache cache = new ResourceCache(null, null, null, null, null, null, null, null, null,
                new Properties(), false, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PD4Device device = newDevice(out, cache);
        device.setFont(cache.getFontMetrics(new String[] {"serif"}, Font.PLAIN, 12f, false, null));
        for (int i = 0; i < texts.length; i++) {
            if (i > 0) {
                device.startNewPage();
            }
            device.drawString(texts[i], 10, device.getCurrentOffset() + 100);
            device.addBookmark(device.getCurrentOffset() + 90, level, texts[i], texts[i].hashCode());
        }
        if (merge != null) {
            ParsedPages source = new ParsedPages(new ByteArrayInputStream(merge));
            source.parse();
            device.addPages(source, from, to, after);
        }
        device.dispose();
        return out.toByteArray();
    }

    private static String summary(byte[] pdf) throws Exception {
        // Builds "text;" for each page, then " bookmarks:" and the top-level outline titles, e.g.
        // "own 1;own 2; bookmarks: own 1 own 2"; nested items are not listed.
        StringBuilder sb = new StringBuilder();
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            for (int page = 1; page <= doc.getNumberOfPages(); page++) {
                sb.append(pageText(doc, page).trim()).append(';');
            }
            sb.append(" bookmarks:");
            for (PDOutlineItem item : doc.getDocumentCatalog().getDocumentOutline().children()) {
                sb.append(' ').append(item.getTitle());
            }
        }
        return sb.toString();
    }

    /** Every "n" entry of the xref table gives the offset where its object begins. */
    private static void assertXrefEntries(byte[] pdf) {
        String raw = new String(pdf, StandardCharsets.ISO_8859_1);
        // Takes the first token after the last "startxref" as the table's offset, e.g. a tail
        // "startxref\n1234\n%%EOF" gives 1234.
        int xref = Integer.parseInt(raw.substring(raw.lastIndexOf("startxref") + 9).trim().split("\\s+")[0]);
        String[] lines = raw.substring(xref).split("\n");
        // lines[0] is "xref" and lines[1] the subsection header "first count", so the count is its
        // second token; entry i sits at lines[2 + i], and the loop starts at 1 to pass over the
        // free list head.
        int count = Integer.parseInt(lines[1].split(" ")[1]);
        for (int i = 1; i < count; i++) {
            String entry = lines[2 + i];
            // Free entries with a zero offset point at no object and are skipped.
            if (entry.startsWith("0000000000") && entry.trim().endsWith("f")) {
                continue;
            }
            int offset = Integer.parseInt(entry.substring(0, 10));
            // Every in-use entry's first ten digits must land exactly on "i 0 obj" followed by a
            // newline.
            assertTrue("object " + i + " at " + offset, raw.startsWith(i + " 0 obj\n", offset));
        }
    }

    @Test
    public void mergedPagesAndBookmarksGoBeforeOrAfterTheOwnOnes() throws Exception {
        // Source document: three pages with top-level bookmarks and nothing merged into it.
        byte[] source = bookmarkedPages(new String[] {"src 1", "src 2", "src 3"}, 1, null, 0, 0, false);
        String[] own = {"own 1", "own 2"};
        // A range of 1 to -1 with after set takes all three source pages, appended after the own
        // ones, and the outline follows the same order.
        byte[] after = bookmarkedPages(own, 1, source, 1, -1, true);
        assertEquals("own 1;own 2;src 1;src 2;src 3; bookmarks: own 1 own 2 src 1 src 2 src 3", summary(after));
        assertXrefEntries(after);
        // a page range: pages 2 to 3 of the source, in front of the own pages
        byte[] range = bookmarkedPages(own, 1, source, 2, 3, false);
        // Only source pages 2 and 3 are added, placed in front, yet all three source bookmarks
        // lead the outline.
        assertEquals("src 2;src 3;own 1;own 2; bookmarks: src 1 src 2 src 3 own 1 own 2", summary(range));
        assertXrefEntries(range);
        // second-level bookmarks only: the writer's outline items point to a /Parent that is no
        // top-level item of the source
        byte[] nested = bookmarkedPages(new String[] {"sub 1", "sub 2"}, 2, null, 0, 0, false);
        // The level-2 source bookmarks still show up as top-level titles after the own ones.
        assertEquals("own 1;own 2;sub 1;sub 2; bookmarks: own 1 own 2 sub 1 sub 2",
                summary(bookmarkedPages(own, 1, nested, 1, -1, true)));
    }

    /** Dark pixels of the image the appearance stream draws. */
    private static int darkPixels(PDAppearanceStream appearance) throws Exception {
        // Counts pixels whose blue channel is under 100 over every image XObject in the
        // appearance's resources; other XObjects add nothing, so a stream without images counts 0.
        int dark = 0;
        for (COSName name : appearance.getResources().getXObjectNames()) {
            Object x = appearance.getResources().getXObject(name);
            if (x instanceof PDImageXObject) {
                BufferedImage image = ((PDImageXObject) x).getImage();
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int i = 0; i < image.getWidth(); i++) {
                        if ((image.getRGB(i, y) & 0xff) < 100) {
                            dark++;
                        }
                    }
                }
            }
        }
        return dark;
    }

    @Test
    public void checkboxAndRadioFieldsShowTheirCheckedState() throws Exception {
        ResourceCache cache = new ResourceCache(null, null, null, null, null, null, null, null, null,
                new Properties(), false, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PD4Device device = newDevice(out, cache);
        // Four widgets: two checkboxes with export value "on", "yes" checked and "no" not, and two
        // radio options "a" and "b" in the group "choice" with "b" checked.
        device.addFormElement(PD4PdfBase.CHECKBOX_TYPE, new Rectangle(10, 10, 12, 12), "on", "yes", true,
                null, false, false, 1);
        device.addFormElement(PD4PdfBase.CHECKBOX_TYPE, new Rectangle(30, 10, 12, 12), "on", "no", false,
                null, false, false, 1);
        device.addFormElement(PD4PdfBase.RADIO_TYPE, new Rectangle(10, 40, 12, 12), "a", "choice", false,
                null, false, false, 1);
        device.addFormElement(PD4PdfBase.RADIO_TYPE, new Rectangle(30, 40, 12, 12), "b", "choice", true,
                null, false, false, 1);
        device.dispose();

        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
            // A checked box reports its export value, an unchecked one "Off".
            assertEquals("on", form.getField("yes").getValueAsString());
            assertEquals("Off", form.getField("no").getValueAsString());
            PDRadioButton radio = (PDRadioButton) form.getField("choice");
            assertEquals("b", radio.getValueAsString());
            // each option shows its Off picture unless it is the chosen one, which shows a dot
            for (PDAnnotationWidget widget : radio.getWidgets()) {
                PDAppearanceEntry normal = widget.getAppearance().getNormalAppearance();
                String state = widget.getAppearanceState().getName();
                for (COSName option : normal.getSubDictionary().keySet()) {
                    if (!"Off".equals(option.getName())) {
                        assertTrue(darkPixels(normal.getSubDictionary().get(option))
                                > darkPixels(normal.getSubDictionary().get(COSName.Off)));
                        // For each on-state key, the widget's appearance state must equal it only
                        // for "b" and be Off otherwise, and its picture must be darker than the
                        // Off one.
                        assertEquals("b".equals(option.getName()) ? "b" : "Off", state);
                    }
                }
            }
            PDAppearanceEntry yes = ((PDCheckBox) form.getField("yes")).getWidgets().get(0).getAppearance()
                    .getNormalAppearance();
            // The checked box's "on" picture must hold more dark pixels than its Off picture.
            assertTrue(darkPixels(yes.getSubDictionary().get(COSName.getPDFName("on")))
                    > darkPixels(yes.getSubDictionary().get(COSName.Off)));
        }
    }
}
