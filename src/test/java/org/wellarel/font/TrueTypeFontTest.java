/*
 * Loads DejaVu Sans from the system font folder in two ways: as a FontFace through a
 * pd4fonts.properties file and FontRegistry, or directly as TrueType bytes. It then checks
 * measured widths with and without kerning, and the glyphs kept by subsetting. A built-in
 * Helvetica face is also checked against its standard widths. FontRegistry is cleared after each
 * test and before each face load, so registrations from one load do not carry over.
 */
package org.wellarel.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.wellarel.cache.ResourceCache;

/**
 * Text width and subsetting with a TrueType font file (DejaVu Sans of Debian's fonts-dejavu-core).
 */
public class TrueTypeFontTest {

    private static final String DEJAVU_DIR = "/usr/share/fonts/truetype/dejavu";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearRegistry() {
        FontRegistry.clearCache();
    }

    private static ResourceCache cache(boolean kerning) {
        // Only the last two constructor arguments are set; kerning is switched on or off
        // separately.
        ResourceCache cache = new ResourceCache(null, null, null, null, null, null, null, null, null, null, true, false);
        cache.setApplyKerning(kerning);
        return cache;
    }

    private static byte[] dejaVuSans() throws Exception {
        File file = new File(DEJAVU_DIR, "DejaVuSans.ttf");
        assertTrue("fonts-dejavu-core is not installed: " + file, file.isFile());
        return Files.readAllBytes(file.toPath());
    }

    /** A FontFace loaded as the converter loads it: a pd4fonts.properties folder and FontRegistry. */
    private FontFace dejaVuFace(boolean kerning) throws Exception {
        // Called only so that a missing font fails here, with the install hint.
        dejaVuSans();
        File dir = tmp.newFolder();
        FileOutputStream out = new FileOutputStream(new File(dir, "pd4fonts.properties"));
        // In properties syntax the backslash keeps the space in the key, so the name is "dejavu
        // sans". ISO-8859-1 is the encoding Properties uses when reading a stream.
        out.write(("font.dir.location=" + DEJAVU_DIR + "\ndejavu\\ sans=DejaVuSans.ttf\n").getBytes("ISO-8859-1"));
        out.close();
        // Cleared first so that no face from an earlier call is still registered when init reads
        // this folder.
        FontRegistry.clearCache();
        ResourceCache cache = cache(kerning);
        assertTrue(FontRegistry.init(dir.getPath(), cache, false, false));
        FontFace face = new FontFace(new String[] { "DejaVu Sans" }, Font.PLAIN, 12f, dir.getPath(), true, true,
                null, cache);
        assertTrue("the TrueType data of the font is loaded", face.getTrueType() != null);
        return face;
    }

    @Test
    public void kerningPairNarrowsTheTextOnlyWithKerning() throws Exception {
        FontFace kerned = dejaVuFace(true);
        // The sum of the single widths is the reference that the kerned pair must come under: 63 ×
        // 12 / 1000 = 0.756.
        double separate = kerned.measure("A") + kerned.measure("V");
        // DejaVu Sans kerns A-V by -63/1000 em: 12pt gives about -0.76
        assertEquals(separate - 0.756, kerned.measure("AV"), 0.01);
        // A and B are no kerning pair
        assertEquals(kerned.measure("A") + kerned.measure("B"), kerned.measure("AB"), 1e-9);

        FontFace plain = dejaVuFace(false);
        // Without kerning, the pair's width is exactly the sum of the separate widths.
        assertEquals(separate, plain.measure("AV"), 1e-9);
        assertEquals(null, plain.getKerning("AV"));
    }

    @Test
    public void builtInHelveticaUsesStandardWidthsAndKerningPairs() {
        // Arial comes back as the built-in Helvetica, whose widths need no font file. (722 + 222)
        // × 10 / 1000 = 9.44, and 2 × 667 × 10 / 1000 − 71 × 10 / 1000 = 13.34 − 0.71.
        FontFace helvetica = new FontFace(new String[] { "Arial" }, Font.PLAIN, 10f, true, cache(true));
        assertEquals("Helvetica", helvetica.getFontName());
        // H = 722, i = 222 thousandths of the em
        assertEquals(9.44, helvetica.measure("Hi"), 1e-6);
        // A = V = 667, kerning pair A V = -71
        assertEquals(13.34 - 0.71, helvetica.measure("AV"), 1e-6);
    }

    @Test
    public void subsetKeepsTheGlyphsOfTheTextAndTheirParts() throws Exception {
        byte[] bytes = dejaVuSans();
        TrueType tt = new TrueType(bytes, "DejaVuSans.ttf", cache(false));
        // Marks the glyphs of "Hello Ä" as used; the returned map is what the subset is built
        // from.
        HashMap used = tt.setUsedChars("Hello \u00c4", new HashSet());
        byte[] subset = tt.getOptimizedFontBytes(used);
        // Dropping the outlines of glyphs the text does not need must shrink the file below a
        // quarter of its size.
        assertTrue(subset.length < bytes.length / 4);

        TrueTypeFont original = new TTFParser(true).parse(new RandomAccessReadBuffer(bytes));
        TrueTypeFont sub = new TTFParser(true).parse(new RandomAccessReadBuffer(subset));
        // The glyph count stays the same, so glyph ids of the original still address the same
        // glyphs in the subset.
        assertEquals(original.getNumberOfGlyphs(), sub.getNumberOfGlyphs());
        String text = "Hel\u00c4";
        for (int i = 0; i < text.length(); i++) {
            int gid = tt.getGlyphCode(text.charAt(i));
            GlyphData kept = sub.getGlyph().getGlyph(gid);
            // Each used glyph must keep an outline with the original bounds.
            assertEquals("glyph of " + text.charAt(i),
                    original.getGlyph().getGlyph(gid).getPath().getBounds2D(), kept.getPath().getBounds2D());
        }
        // the composite A-dieresis needs its part A, which the text does not use alone
        int a = tt.getGlyphCode('A');
        assertTrue(sub.getGlyph().getGlyph(a).getNumberOfContours() > 0);
        int z = tt.getGlyphCode('Z');
        // Z is not in the text, so its glyph remains only as a slot with no contours.
        assertEquals(0, sub.getGlyph().getGlyph(z).getNumberOfContours());
        // Advance widths are kept even for used glyphs, so the metrics match the original font.
        assertEquals(original.getHorizontalMetrics().getAdvanceWidth(tt.getGlyphCode('H')),
                sub.getHorizontalMetrics().getAdvanceWidth(tt.getGlyphCode('H')));
    }
}
