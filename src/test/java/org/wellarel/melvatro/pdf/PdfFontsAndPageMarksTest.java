package org.wellarel.melvatro.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.Insets;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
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

/**
 * The stream's font writing (an embedded TrueType font) and the header texts of PD4PageMark, on
 * PD4Device as the converter paints, read back with PDFBox.
 */
public class PdfFontsAndPageMarksTest {

    private static final String DEJAVU_DIR = "/usr/share/fonts/truetype/dejavu";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearRegistry() {
        FontRegistry.clearCache();
    }

    private static PD4Device newDevice(ByteArrayOutputStream out, ResourceCache cache) throws Exception {
        Insets insets = new Insets(40, 20, 40, 20);
        PD4Device device = new PD4Device(out, PD4Constants.A4, insets, insets, 555, 1,
                new Properties(), 0, false, false);
        device.setCallParameters(new StringBuffer("% test\n"));
        device.setDataCache(cache);
        return device;
    }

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
        props.write(("font.dir.location=" + DEJAVU_DIR + "\ndejavu\\ sans=DejaVuSans.ttf\n").getBytes("ISO-8859-1"));
        props.close();
        ResourceCache cache = new ResourceCache(null, null, null, null, null, dir.getPath(), null, null, null,
                new Properties(), false, false);
        assertTrue(FontRegistry.init(dir.getPath(), cache, false, false));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PD4Device device = newDevice(out, cache);
        device.embedFontsFrom(dir.getPath());
        device.setEmbedTTFs(true);
        device.setFont(new FontFace(new String[] {"DejaVu Sans"}, Font.PLAIN, 12f, dir.getPath(), true, true,
                null, cache));
        // characters outside Cp1252 only come through the CID font and its ToUnicode map
        String text = "Grüße – ĀĒĪ Ωμέγα";
        device.drawString(text, 10, 30);
        device.dispose();

        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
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
                    int gid = dejaVuGlyph(c);
                    assertTrue(font.getWidth(gid) > 0);
                    assertEquals(font.getWidthFromFont(gid), font.getWidth(gid), 1f);
                }
            }
            assertEquals(1, fonts);
        }
    }

    /** Glyph id of c in DejaVu Sans. */
    private static int dejaVuGlyph(char c) throws Exception {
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
        header.setTitleTemplate("$[title] / ${title}");
        header.setPageNumberTemplate("page $[page] of ${total}");
        header.setAreaHeight(20);
        header.setPagesToSkip(1);
        device.setFont(cache.getFontMetrics(new String[] {"serif"}, Font.PLAIN, 12f, false, null));
        for (int page = 1; page <= 3; page++) {
            if (page > 1) {
                device.startNewPage();
            }
            device.printHeaderAndFooter(header, null, null);
            // the device paints in document coordinates: each page starts at its offset
            device.drawString("body " + page, 10, device.getCurrentOffset() + 100);
        }
        device.dispose();

        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            assertEquals(3, doc.getNumberOfPages());
            String first = pageText(doc, 1);
            assertTrue(first, first.contains("body 1"));
            assertFalse(first, first.contains("page") || first.contains("Report"));
            for (int page = 2; page <= 3; page++) {
                String text = pageText(doc, page);
                assertTrue(text, text.contains("page " + page + " of 3"));
                assertTrue(text, text.contains("Report / Report"));
            }
        }
    }
}
