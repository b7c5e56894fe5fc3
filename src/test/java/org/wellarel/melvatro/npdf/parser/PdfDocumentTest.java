/*
 * Round-trips PDFs between PDFBox and the npdf reader. makePdf writes test documents with PDFBox,
 * with one text line per page, a title, optional compression and an optional password; read opens
 * them with PdfDocument. Some tests corrupt the bytes of generated files, edited as ISO-8859-1
 * strings, to reach the recovery and error paths. The output of PdfDocument's merge, overlay and
 * save goes back to PDFBox, and text extracts its words, so page order, content and encryption can
 * be compared.
 */
package org.wellarel.melvatro.npdf.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.wellarel.melvatro.MELVATRO;
import org.wellarel.melvatro.npdf.parser.obj.PdfArray;
import org.wellarel.melvatro.npdf.parser.obj.PdfDictionary;
import org.wellarel.melvatro.npdf.parser.obj.PdfReal;
import org.wellarel.melvatro.npdf.parser.obj.PdfReference;

/**
 * The npdf reader (PdfDocument over PdfParser/XrefTable) on files PDFBox writes: classic xref
 * tables and compressed ones (XRef and object streams), damaged, encrypted; and the documents it
 * writes itself (save, merge, overlay), read back by PDFBox.
 */
public class PdfDocumentTest {

    /** A document whose pages show "<prefix>1", "<prefix>2"...; compressed: XRef/object streams. */
    static byte[] makePdf(String prefix, int pages, boolean compressed, String userPassword, int keyBits) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            doc.getDocumentInformation().setTitle("Doc " + prefix);
            for (int i = 1; i <= pages; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    cs.newLineAtOffset(72, 700);
                    cs.showText(prefix + i);
                    cs.endText();
                }
            }
            // The owner password is always "owner", which encryptedInput also uses to open the
            // file; with setPreferAES, 40-bit keys use RC4 and longer ones AES.
            if (userPassword != null) {
                StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", userPassword, new AccessPermission());
                policy.setEncryptionKeyLength(keyBits);
                policy.setPreferAES(keyBits > 40);
                doc.protect(policy);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // NO_COMPRESSION writes a classic xref table; DEFAULT_COMPRESSION writes XRef and
            // object streams, the two layouts the mode loops cover.
            doc.save(out, compressed ? CompressParameters.DEFAULT_COMPRESSION : CompressParameters.NO_COMPRESSION);
            return out.toByteArray();
        }
    }

    /**
     * Constructs and parses in one step, so callers get a document ready for page, info and
     * reference queries.
     */
    static PdfDocument read(byte[] pdf, String password) throws IOException {
        PdfDocument doc = new PdfDocument(pdf, password, "test");
        doc.parse(false);
        return doc;
    }

    /**
     * Collapses each whitespace run to one space and trims, so a two-page document compares as "A1
     * A2" whatever line breaks PDFBox emits.
     */
    static String text(byte[] pdf) throws IOException {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            return new PDFTextStripper().getText(doc).replaceAll("\\s+", " ").trim();
        }
    }

    @Test
    public void readsPagesAndFetchesObjectsByReference() throws Exception {
        // Runs once on a classic xref table and once on compressed XRef/object streams.
        boolean[] modes = {false, true};
        for (int m = 0; m < modes.length; m++) {
            PdfDocument doc = read(makePdf("P", 3, modes[m], null, 0), null);
            assertEquals("compressed " + modes[m], 3, doc.getPageCount());
            // getPageText(1) is the second page, which shows P2; the parentheses match the string
            // operand as it appears in the page content.
            assertTrue(doc.getPageText(1).contains("(P2)"));
            assertEquals("Doc P", doc.getInfoEntry("Title"));
            // Walks Root, Pages and Kids[0] to a reference and resolves it through the reader, so
            // object lookup is checked in both layouts.
            PdfDictionary pages = doc.getRoot().getDictionary(doc, "Pages");
            PdfReference first = (PdfReference) ((PdfArray) pages.get("Kids")).get(0);
            PdfDictionary page = (PdfDictionary) doc.reader.fetch(first);
            // Index 2 of the MediaBox is the upper-right x, which for A4 is 595.27 points.
            assertEquals(595.27f, ((PdfReal) ((PdfArray) page.get("MediaBox")).get(2)).value, 0.01f);
        }
    }

    /** A wrong startxref offset: the file is indexed by scanning it (recovery mode). */
    @Test
    public void recoversFromWrongStartxref() throws Exception {
        boolean[] modes = {false, true};
        for (int m = 0; m < modes.length; m++) {
            byte[] pdf = makePdf("R", 2, modes[m], null, 0);
            String s = new String(pdf, "ISO-8859-1");
            // Replaces the number after the last startxref with 17, a wrong offset, and keeps
            // %%EOF, so the reader has to index the file by scanning it.
            int at = s.lastIndexOf("startxref") + "startxref".length();
            int eol = s.indexOf("%%EOF", at);
            s = s.substring(0, at) + "\n17\n" + s.substring(eol);
            PdfDocument doc = read(s.getBytes("ISO-8859-1"), null);
            assertEquals("compressed " + modes[m], 2, doc.getPageCount());
            assertTrue(doc.getPageText(0).contains("(R1)"));
        }
    }

    /** An incremental update: the newest cross-reference section wins over the older (Prev) ones. */
    @Test
    public void readsTheNewestVersionOfAnUpdatedObject() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument doc = Loader.loadPDF(makePdf("U", 1, false, null, 0))) {
            doc.getDocumentInformation().setTitle("Updated");
            // Marking the info dictionary makes saveIncremental append a new version of it, plus a
            // new xref section whose Prev points at the original.
            doc.getDocumentInformation().getCOSObject().setNeedToBeUpdated(true);
            doc.saveIncremental(out);
        }
        // Reading "Updated" rather than "Doc U" shows the newest section takes precedence.
        assertEquals("Updated", read(out.toByteArray(), null).getInfoEntry("Title"));
    }

    /**
     * An empty file is refused; one without PDF structure stays unparsed, without pages; an object
     * not where the xref table says is a parse error.
     */
    @Test
    public void brokenInput() throws Exception {
        try {
            // An empty array fails in the constructor, before parse.
            new PdfDocument(new byte[0], null, "test");
            fail("an empty file is refused");
        } catch (IOException e) {
            assertEquals("stream must have data", e.getMessage());
        }
        // Text without objects does not throw; it parses to zero pages.
        assertEquals(0, read("just some text, no objects".getBytes("ISO-8859-1"), null).getPageCount());
        // an xref entry pointing at an object of another generation
        String s = new String(makePdf("C", 1, false, null, 0), "ISO-8859-1").replace("\n4 0 obj", "\n4 1 obj");
        PdfDocument doc = read(s.getBytes("ISO-8859-1"), null);
        try {
            doc.reader.fetch(new PdfReference(doc.reader.getReference(4, 0), doc.reader));
            fail("a corrupted entry is refused");
        } catch (PdfParseException e) {
            assertEquals("corrupted XRef entry (4 0)", e.getMessage());
        }
    }

    /** Files encrypted with RC4 (40 bit) and AES (128 bit): read with the password, refused without. */
    @Test
    public void encryptedInput() throws Exception {
        // makePdf writes the 40-bit key as RC4 and the 128-bit key as AES.
        int[] keys = {40, 128};
        for (int k = 0; k < keys.length; k++) {
            byte[] pdf = makePdf("E", 2, false, "secret", keys[k]);
            PdfDocument doc = read(pdf, "secret");
            assertEquals(2, doc.getPageCount());
            assertTrue("key " + keys[k], doc.getPageText(1).contains("(E2)"));
            assertEquals("Doc E", doc.getInfoEntry("Title"));
            // The owner password opens the file as well.
            assertEquals(2, read(pdf, "owner").getPageCount());
            try {
                // A wrong password must raise CriticalParseException with a message that mentions
                // the password.
                read(pdf, "wrong");
                fail("a wrong password is refused");
            } catch (CriticalParseException e) {
                assertTrue(e.getMessage().contains("password"));
            }
        }
    }

    /** merge: the pages of both documents, in the order asked, in one file PDFBox reads. */
    @Test
    public void mergesTwoDocuments() throws Exception {
        byte[] a = makePdf("A", 2, false, null, 0);
        byte[] b = makePdf("B", 3, true, null, 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The boolean places this document's pages before the other's when true and after them
        // when false, as the two expected strings show.
        read(a, null).merge(out, read(b, null), true, null, -1);
        assertEquals("A1 A2 B1 B2 B3", text(out.toByteArray()));
        out.reset();
        read(a, null).merge(out, read(b, null), false, null, -1);
        assertEquals("B1 B2 B3 A1 A2", text(out.toByteArray()));
        // and our own reader reads what it wrote
        assertEquals(5, read(out.toByteArray(), null).getPageCount());
    }

    /** A PDF the converter wrote (PD4OutputStream) reads and merges as well. */
    @Test
    public void mergesAPdfTheConverterMade() throws Exception {
        MELVATRO converter = new MELVATRO();
        converter.setHtmlWidth(800);
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        // The converter renders the HTML straight to PDF bytes, which PdfDocument then reads like
        // any other file.
        converter.render(new StringReader("<html><body><p>Converted page</p></body></html>"), html, new URL("file:/tmp/"));
        PdfDocument converted = read(html.toByteArray(), null);
        assertEquals(1, converted.getPageCount());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        converted.merge(out, read(makePdf("B", 2, true, null, 0), null), true, null, -1);
        assertEquals("Converted page B1 B2", text(out.toByteArray()));
    }

    /** overlay: the pages flagged get the other document's page over their own content. */
    @Test
    public void overlaysFlaggedPages() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The flags are indexed by page: page 1 is left alone and page 2 gets Y's page over its
        // own content.
        read(makePdf("X", 2, true, null, 0), null).overlay(out, read(makePdf("Y", 1, false, null, 0), null),
                new boolean[] {false, true}, 128, false, null, -1);
        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            assertEquals(2, doc.getNumberOfPages());
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(1);
            stripper.setEndPage(1);
            // Page 1 must still hold only X1, so the overlay did not reach an unflagged page.
            assertEquals("X1", stripper.getText(doc).trim());
            stripper.setStartPage(2);
            stripper.setEndPage(2);
            assertTrue(stripper.getText(doc).contains("Y1"));
        }
    }

    /** save with a password: AES-encrypted output that opens with it. */
    @Test
    public void savesEncrypted() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Saves with the password "pw"; PDFBox must need it to open the file, and the npdf reader
        // must read its own encrypted output.
        read(makePdf("S", 2, true, null, 0), null).save(out, "pw", -1);
        try (PDDocument doc = Loader.loadPDF(out.toByteArray(), "pw")) {
            assertTrue(doc.isEncrypted());
            assertEquals("S1 S2", new PDFTextStripper().getText(doc).replaceAll("\\s+", " ").trim());
        }
        assertEquals(2, read(out.toByteArray(), "pw").getPageCount());
    }
}
