/*
 * Checks that pages of an existing PDF are joined to the converted HTML, before or after it. The
 * joining is driven through the Pd4Cmd command line, run in its own JVM by Pd4CmdRunner, and
 * through MELVATRO.merge. The other PDF is built with PDFBox in the temporary folder: three pages
 * whose text names their number, so page order can be read back page by page with a text stripper.
 * Further cases cover a page range of the other PDF, an incremental update of a compressed file, a
 * PDF made by the converter itself, and encrypted or truncated input, which must end in the parse
 * error message.
 */
package org.wellarel.melvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Pd4Cmd -merge &lt;pdf&gt; before|after: the pages of an existing PDF join the converted ones.
 */
public class MergeTest {

    /**
     * TemporaryFolder gives each test a fresh folder and deletes it afterwards, so the fixed file
     * names used below do not clash between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Three pages: plain text, a form field, an image. */
    private File otherPdf() throws Exception {
        // The AcroForm is set on the catalog before any page exists, so the field added on page 2
        // has a form to belong to.
        PDDocument doc = new PDDocument();
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        PDAcroForm form = new PDAcroForm(doc);
        doc.getDocumentCatalog().setAcroForm(form);
        // Pages count from 1, so the text "Merged page i" matches the page number in this PDF.
        for (int i = 1; i <= 3; i++) {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDPageContentStream cs = new PDPageContentStream(doc, page);
            cs.beginText();
            cs.setFont(font, 14);
            cs.newLineAtOffset(72, 700);
            cs.showText("Merged page " + i);
            cs.endText();
            // The picture is drawn before cs.close(), while the content stream still accepts
            // operators.
            if (i == 3) {
                BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
                cs.drawImage(LosslessFactory.createFromImage(doc, img), 72, 600);
            }
            cs.close();
            // The widget gets a rectangle, its page and a place in that page's annotation list;
            // being listed in the form alone would not put it on any page.
            if (i == 2) {
                PDTextField field = new PDTextField(form);
                field.setPartialName("name");
                form.getFields().add(field);
                field.getWidgets().get(0).setRectangle(new org.apache.pdfbox.pdmodel.common.PDRectangle(72, 600, 200, 20));
                field.getWidgets().get(0).setPage(page);
                page.getAnnotations().add(field.getWidgets().get(0));
            }
        }
        // System.nanoTime in the name lets one test call otherPdf twice without overwriting the
        // first file, as the encryption test does.
        File f = new File(tmp.getRoot(), "other" + System.nanoTime() + ".pdf");
        doc.save(f);
        doc.close();
        return f;
    }

    private File page() throws Exception {
        File f = new File(tmp.getRoot(), "page.html");
        Files.write(f.toPath(), "<html><body><p>Converted page</p></body></html>".getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Start and end page are the same 1-based number, so only that page's text comes back; trim
     * drops the line ends the stripper adds.
     */
    private static String pageText(PDDocument doc, int page) throws Exception {
        PDFTextStripper s = new PDFTextStripper();
        s.setStartPage(page);
        s.setEndPage(page);
        return s.getText(doc).trim();
    }

    @Test
    public void mergedPagesComeAfterOrBefore() throws Exception {
        File other = otherPdf();
        File after = new File(tmp.getRoot(), "after.pdf");
        // The HTML converts to one page, so with the three merged pages the result has four;
        // "after" keeps the converted page first.
        Pd4CmdRunner.run(page().toURI().toString(), "800", "A4", "-merge", other.getPath(), "after", "-out", after.getPath());
        PDDocument doc = Loader.loadPDF(after);
        assertEquals(4, doc.getNumberOfPages());
        assertEquals("Converted page", pageText(doc, 1));
        assertEquals("Merged page 1", pageText(doc, 2));
        assertEquals("Merged page 3", pageText(doc, 4));
        doc.close();

        File before = new File(tmp.getRoot(), "before.pdf");
        // The same PDF with "before" reverses the order: its three pages come first and the
        // converted page is page 4.
        Pd4CmdRunner.run(page().toURI().toString(), "800", "A4", "-merge", other.getPath(), "before", "-out", before.getPath());
        doc = Loader.loadPDF(before);
        assertEquals(4, doc.getNumberOfPages());
        assertEquals("Merged page 1", pageText(doc, 1));
        assertEquals("Converted page", pageText(doc, 4));
        doc.close();

        // after a page range, the merged pages follow the pages kept
        File three = new File(tmp.getRoot(), "three.html");
        // The two page breaks split the converted HTML into three pages.
        Files.write(three.toPath(), ("<html><body><p>Page one</p><div style='page-break-after: always'></div><p>Page two</p>"
                + "<div style='page-break-after: always'></div><p>Page three</p></body></html>").getBytes(StandardCharsets.UTF_8));
        File ranged = new File(tmp.getRoot(), "ranged.pdf");
        // -pagerange 2 keeps only the second converted page, so 1 + 3 = 4 pages, and the merged
        // pages follow directly after the kept page.
        Pd4CmdRunner.run(three.toURI().toString(), "800", "A4", "-pagerange", "2", "-merge", other.getPath(), "after", "-out",
                ranged.getPath());
        doc = Loader.loadPDF(ranged);
        assertEquals(4, doc.getNumberOfPages());
        assertEquals("Page two", pageText(doc, 1));
        assertEquals("Merged page 1", pageText(doc, 2));
        doc.close();
    }

    @Test
    public void aPageRangeOfTheOtherPdf() throws Exception {
        MELVATRO converter = new MELVATRO();
        converter.setHtmlWidth(800);
        // As called here, with pages 2 to 3 and true, the result holds the converted page first
        // and then the other PDF's pages 2 and 3.
        converter.merge(new java.io.FileInputStream(otherPdf()), 2, 3, true);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        converter.render(page().toURI().toURL(), out);
        PDDocument doc = Loader.loadPDF(out.toByteArray());
        // 1 converted page plus 2 merged pages gives 3.
        assertEquals(3, doc.getNumberOfPages());
        assertEquals("Merged page 2", pageText(doc, 2));
        assertEquals("Merged page 3", pageText(doc, 3));
        doc.close();
    }

    /** An incremental update of a page kept in an object stream: the updated page is merged. */
    @Test
    public void theUpdatedVersionOfAPageFromAnObjectStream() throws Exception {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        PDDocument doc = Loader.loadPDF(otherPdf());
        // Saving with DEFAULT_COMPRESSION packs objects, the page dictionaries among them, into
        // object streams.
        doc.save(packed, CompressParameters.DEFAULT_COMPRESSION);
        doc.close();
        doc = Loader.loadPDF(packed.toByteArray());
        // Without an append mode the new content stream takes the place of page 1's content, so
        // that page then shows only "Updated page 1".
        PDPageContentStream cs = new PDPageContentStream(doc, doc.getPage(0));
        cs.beginText();
        cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
        cs.newLineAtOffset(72, 700);
        cs.showText("Updated page 1");
        cs.endText();
        cs.close();
        // saveIncremental writes only objects marked as needing an update. Marking the page
        // dictionary appends a new revision of it after the original bytes, while the old copy
        // stays inside the object stream.
        doc.getPage(0).getCOSObject().setNeedToBeUpdated(true);
        File updated = new File(tmp.getRoot(), "updated.pdf");
        FileOutputStream out = new FileOutputStream(updated);
        doc.saveIncremental(out);
        out.close();
        doc.close();
        File merged = new File(tmp.getRoot(), "merged.pdf");
        Pd4CmdRunner.run(page().toURI().toString(), "800", "A4", "-merge", updated.getPath(), "after", "-out", merged.getPath());
        doc = Loader.loadPDF(merged);
        // Page 2 is the other PDF's first page, because "after" keeps the converted page first;
        // finding the new text there shows the later revision was taken.
        assertEquals("Updated page 1", pageText(doc, 2));
        doc.close();
    }

    @Test
    public void aPdfTheConverterMadeMergesToo() throws Exception {
        File first = new File(tmp.getRoot(), "first.pdf");
        // The first run makes a one-page PDF with the converter; the second run merges it after
        // its own page, giving two pages.
        Pd4CmdRunner.run(page().toURI().toString(), "800", "A4", "-out", first.getPath());
        File both = new File(tmp.getRoot(), "both.pdf");
        Pd4CmdRunner.run(page().toURI().toString(), "800", "A4", "-merge", first.getPath(), "after", "-out", both.getPath());
        PDDocument doc = Loader.loadPDF(both);
        assertEquals(2, doc.getNumberOfPages());
        assertEquals("Converted page", pageText(doc, 2));
        doc.close();
    }

    @Test
    public void encryptedOrBrokenInputGivesTheParseError() throws Exception {
        PDDocument enc = Loader.loadPDF(otherPdf());
        // Both an owner and a user password are set, so the file cannot be read without a
        // password.
        enc.protect(new StandardProtectionPolicy("owner", "user", new AccessPermission()));
        File encrypted = tmp.newFile("encrypted.pdf");
        enc.save(encrypted);
        enc.close();
        // No page format is given here. Pd4Cmd reports the failure in its printed text, and
        // Pd4CmdRunner returns standard output and error together, so the check is made on that
        // text.
        String printed = Pd4CmdRunner.run(page().toURI().toString(), "800", "-merge", encrypted.getPath(), "after", "-out",
                new File(tmp.getRoot(), "x.pdf").getPath());
        assertTrue(printed, printed.contains("PDF Merge: Parsing of PDF failed"));

        File broken = tmp.newFile("broken.pdf");
        byte[] whole = Files.readAllBytes(otherPdf().toPath());
        // Keeping only the first half of the bytes cuts off the end of the file.
        Files.write(broken.toPath(), java.util.Arrays.copyOf(whole, whole.length / 2));
        printed = Pd4CmdRunner.run(page().toURI().toString(), "800", "-merge", broken.getPath(), "after", "-out",
                new File(tmp.getRoot(), "y.pdf").getPath());
        assertTrue(printed, printed.contains("PDF Merge: Parsing of PDF failed"));
        // The failure must surface only as the parse message, with no raw lexer error or
        // NullPointerException in the output.
        assertFalse(printed, printed.contains("PdfLexerError") || printed.contains("NullPointerException"));
    }
}
