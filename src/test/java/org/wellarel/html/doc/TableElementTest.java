package org.wellarel.html.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.wellarel.melvatro.MELVATRO;

/**
 * Tables parsed and laid out at a width: the column widths follow the cells' content and the
 * table width, the cells of a row share its height, spanning cells cover their columns and rows.
 * Cell coordinates are relative to the table's content box.
 */
public class TableElementTest {

    private static Document layout(String body, int width) throws Exception {
        return LayoutTest.layout("<html><body>" + body + "</body></html>", width);
    }

    private static TableCell cell(Document doc, String id) {
        Element e = LayoutTest.find(doc.getRoot(), id);
        assertNotNull(id, e);
        return (TableCell) e;
    }

    private static TableElement table(Document doc, String id) {
        Element e = LayoutTest.find(doc.getRoot(), id);
        assertNotNull(id, e);
        return (TableElement) e;
    }

    private static final String TWO_COLUMNS = "<table id='t' cellspacing='2'><tr>"
            + "<td id='a'>one</td><td id='b'>" + LayoutTest.longText(6) + "</td></tr>"
            + "<tr><td id='c'>" + LayoutTest.longText(1) + "</td><td id='d'>two</td></tr></table>";

    @Test
    public void columnWidthsFollowTheContentAndTheAvailableWidth() throws Exception {
        Document doc = layout(TWO_COLUMNS, 600);
        TableElement t = table(doc, "t");
        TableCell a = cell(doc, "a");
        TableCell b = cell(doc, "b");
        TableCell c = cell(doc, "c");
        TableCell d = cell(doc, "d");
        // a column is as wide as its widest cell: the long text column takes the most
        assertTrue(b.getWidth() > a.getWidth());
        assertEquals(a.getWidth(), c.getWidth());
        assertEquals(b.getWidth(), d.getWidth());
        // neither column fits its content on one line: each gets its minimum plus a share of the
        // rest in proportion to what it could still take
        int minA = Math.max(a.getMinWidth(), c.getMinWidth());
        int maxA = Math.max(a.getPreferredWidth(), c.getPreferredWidth());
        int minB = Math.max(b.getMinWidth(), d.getMinWidth());
        int maxB = Math.max(b.getPreferredWidth(), d.getPreferredWidth());
        assertTrue(a.getWidth() > minA && a.getWidth() < maxA);
        double shareA = (a.getWidth() - minA) / (double) (maxA - minA);
        double shareB = (b.getWidth() - minB) / (double) (maxB - minB);
        assertEquals(shareA, shareB, 0.01);
        // the columns with the spacing between them fill the table, which fills the page width
        assertEquals(t.getInnerWidth(), a.getWidth() + 2 + b.getWidth());
        assertTrue(t.getFullWidth() <= 600);
        assertTrue(t.getFullWidth() > 500);
        // the second column starts after the first and the spacing
        assertEquals(a.getLeft() + a.getWidth() + 2, b.getLeft());
    }

    @Test
    public void cellsOfARowShareItsHeightAndRowsStack() throws Exception {
        Document doc = layout(TWO_COLUMNS, 400);
        TableCell a = cell(doc, "a");
        TableCell b = cell(doc, "b");
        TableCell c = cell(doc, "c");
        TableCell d = cell(doc, "d");
        assertTrue(b.getMinHeight() > a.getMinHeight());
        assertEquals(b.getHeight(), a.getHeight());
        assertEquals(c.getHeight(), d.getHeight());
        assertEquals(a.getTop(), b.getTop());
        assertEquals(a.getTop() + a.getHeight() + 2, c.getTop());
        TableElement t = table(doc, "t");
        assertEquals(t.getInnerHeight(), a.getHeight() + 2 + c.getHeight());
    }

    @Test
    public void aNarrowerPageWrapsTheWideColumnIntoMoreLines() throws Exception {
        TableCell wide = cell(layout(TWO_COLUMNS, 800), "b");
        TableCell narrow = cell(layout(TWO_COLUMNS, 300), "b");
        assertTrue(narrow.getWidth() < wide.getWidth());
        assertTrue(narrow.getHeight() > wide.getHeight());
    }

    @Test
    public void anAutoWidthTableShrinksToItsContentAndAWidthIsKept() throws Exception {
        String cells = "<tr><td id='x'>one</td><td id='y'>two</td></tr></table>";
        Document doc = layout("<table id='auto'>" + cells, 600);
        TableElement auto = table(doc, "auto");
        assertTrue(auto.getInnerWidth() < 200);
        assertEquals(auto.getInnerWidth(), cell(doc, "x").getWidth() + auto.getCellSpacing() + cell(doc, "y").getWidth());

        doc = layout("<table id='fixed' style='width: 400px'>" + cells, 600);
        TableElement fixed = table(doc, "fixed");
        assertEquals(400, fixed.getInnerWidth());
        // the extra width goes to the columns, each keeps its share of the content
        TableCell x = cell(doc, "x");
        TableCell y = cell(doc, "y");
        assertEquals(fixed.getInnerWidth(), x.getWidth() + fixed.getCellSpacing() + y.getWidth());
        assertTrue(Math.abs(x.getWidth() - y.getWidth()) < 20);

        // a percentage column is of the available width, and the table then takes all of it
        doc = layout("<table id='pct' cellspacing='0'><tr><td id='x' style='width: 50%'>one</td>"
                + "<td id='y'>two</td></tr></table>", 600);
        TableElement pct = table(doc, "pct");
        x = cell(doc, "x");
        assertEquals(pct.getInnerWidth(), x.getWidth() + cell(doc, "y").getWidth());
        assertEquals(pct.getInnerWidth() / 2, x.getInnerWidth(), 1);
        assertTrue(pct.getInnerWidth() > 500);
    }

    @Test
    public void spanningCellsCoverTheirColumnsAndRows() throws Exception {
        String html = "<table id='t' cellspacing='3'>"
                + "<tr><td id='wide' colspan='2'>spans both columns</td><td id='tall' rowspan='2'>"
                + LayoutTest.longText(3) + "</td></tr>"
                + "<tr><td id='l'>left</td><td id='r'>right</td></tr>"
                + "<tr><td id='p'>1</td><td id='q'>2</td><td id='s'>3</td></tr></table>";
        Document doc = layout(html, 300);
        TableCell wide = cell(doc, "wide");
        TableCell tall = cell(doc, "tall");
        TableCell l = cell(doc, "l");
        TableCell r = cell(doc, "r");
        TableCell s = cell(doc, "s");
        assertEquals(2, wide.getColSpan());
        assertEquals(2, tall.getRowSpan());
        // the colspan cell covers both columns and the spacing between them
        assertEquals(l.getLeft(), wide.getLeft());
        assertEquals(r.getLeft() + r.getWidth() - l.getLeft(), wide.getWidth());
        // the rowspan cell covers both rows and the spacing between them, in the third column
        assertEquals(wide.getTop(), tall.getTop());
        assertEquals(l.getTop() + l.getHeight() - wide.getTop(), tall.getHeight());
        assertEquals(s.getLeft(), tall.getLeft());
        assertEquals(l.getTop() + l.getHeight() + 3, s.getTop());
        // the rows under the tall cell grow to hold its content
        assertTrue(tall.getMinHeight() > wide.getMinHeight() + 3 + l.getMinHeight());
        assertTrue(tall.getInnerHeight() >= tall.getMinHeight());
    }

    /** The text of the second page of the PDF of a table longer than one page. */
    private static String secondPage(boolean tableBreaks) throws Exception {
        StringBuffer rows = new StringBuffer();
        for (int i = 0; i < 80; i++) {
            rows.append("<tr><td>row " + i + "</td><td>value " + i + "</td></tr>");
        }
        MELVATRO converter = new MELVATRO();
        converter.setHtmlWidth(800);
        converter.enableTableBreaks(tableBreaks);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        converter.render(new StringReader("<html><body><table border='1'><tr><th>Head A</th><th>Head B</th></tr>"
                + rows + "</table></body></html>"), out);
        PDDocument pdf = Loader.loadPDF(out.toByteArray());
        try {
            assertTrue(pdf.getNumberOfPages() >= 2);
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(2);
            stripper.setEndPage(2);
            return stripper.getText(pdf).trim();
        } finally {
            pdf.close();
        }
    }

    @Test
    public void aHeaderRowOfThCellsRepeatsOnTheNextPageWithTableBreaks() throws Exception {
        assertTrue(secondPage(true).startsWith("Head A"));
        // text between the cells of a row with a spanning cell does not stop the PDF
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new MELVATRO().render(new StringReader("<html><body><table border='1'><tr><td>a</td>text<td rowspan='2'>b</td></tr>"
                + "<tr><td>c</td></tr></table></body></html>"), out);
        assertTrue(Loader.loadPDF(out.toByteArray()).getNumberOfPages() > 0);
        String plain = secondPage(false);
        assertTrue(plain, plain.startsWith("row "));
    }
}
