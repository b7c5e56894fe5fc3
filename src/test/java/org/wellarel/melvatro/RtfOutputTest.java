/*
 * Converts one HTML page with a heading, a paragraph, a two-row table and a 40x20 picture to RTF
 * through Pd4CmdRunner. It then checks the result two ways: Swing's RTFEditorKit must find the
 * text, and the raw RTF must hold the table and picture control words. convert builds the inputs
 * in the temporary folder, runs the conversion, checks the shared parts and returns the RTF. Each
 * test then counts the picture control word its format should produce.
 */
package org.wellarel.melvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Pd4Cmd -outformat rtf and rtfwmf: the text, the table rows and the picture of a page are in
 * the RTF file.
 */
public class RtfOutputTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String convert(String format) throws Exception {
        BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        img.getGraphics().setColor(Color.green);
        img.getGraphics().fillRect(0, 0, 40, 20);
        // The picture is written beside page.html, so the relative src='img.png' resolves against
        // the page's file URI.
        ImageIO.write(img, "png", new File(tmp.getRoot(), "img.png"));
        File page = new File(tmp.getRoot(), "page.html");
        FileWriter w = new FileWriter(page);
        w.write("<html><head><title>RTF page</title></head><body><h1>Report heading</h1>"
                + "<p>A paragraph of plain text.</p>"
                + "<table border='1'><tr><td>North</td><td>12</td></tr><tr><td>South</td><td>7</td></tr></table>"
                + "<p><img src='img.png' width='40' height='20'></p></body></html>");
        w.close();
        File out = new File(tmp.getRoot(), "page." + format);
        Pd4CmdRunner.run(page.toURI().toString(), "800", "A4", "-outformat", format, "-out", out.getPath());
        // ISO-8859-1 maps each byte to one char, so control words can be found in the raw bytes
        // whatever text encoding the RTF uses.
        String rtf = new String(Files.readAllBytes(out.toPath()), "ISO-8859-1");

        // a reader finds the text
        DefaultStyledDocument doc = new DefaultStyledDocument();
        new RTFEditorKit().read(new FileInputStream(out), doc, 0);
        String text = doc.getText(0, doc.getLength());
        assertTrue(text, text.contains("Report heading"));
        assertTrue(text, text.contains("A paragraph of plain text."));
        assertTrue(text, text.contains("North") && text.contains("South"));
        // two table rows of two cells
        assertEquals(2, count(rtf, "\\trowd"));
        assertEquals(4, count(rtf, "\\cell"));
        return rtf;
    }

    /**
     * An RTF control word ends at the first non-letter, so a hit counts only if the next char is
     * not a letter or the hit ends the string. For example, "\cell " counts and "\cellx1000" does
     * not. The search resumes one char after each hit.
     */
    private static int count(String s, String what) {
        int n = 0;
        for (int i = s.indexOf(what); i >= 0; i = s.indexOf(what, i + 1)) {
            if (i + what.length() >= s.length() || !Character.isLetter(s.charAt(i + what.length()))) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void rtfEmbedsThePictureAsPng() throws Exception {
        String rtf = convert("rtf");
        assertEquals(1, count(rtf, "\\pngblip"));
    }

    @Test
    public void rtfwmfEmbedsThePictureAsWmf() throws Exception {
        String rtf = convert("rtfwmf");
        assertEquals(1, count(rtf, "\\wmetafile8"));
    }
}
