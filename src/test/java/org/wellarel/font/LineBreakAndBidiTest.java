/*
 * Checks BreakRules on character pairs, FontFace.wrapText at a width chosen to end just after a
 * given character, and BidiText.reorder with a left-to-right and a right-to-left base direction.
 */
package org.wellarel.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Font;

import org.junit.Test;
import org.wellarel.cache.ResourceCache;
import org.wellarel.html.doc.BreakRules;
import org.wellarel.html.doc.bidi.BidiText;

/**
 * Where a line may break, and the visual order of right-to-left text.
 */
public class LineBreakAndBidiTest {

    private final FontFace helvetica = new FontFace(new String[] { "Helvetica" }, Font.PLAIN, 10f, true,
            new ResourceCache(null, null, null, null, null, null, null, null, null, null, true, false));

    /**
     * The width is that of the text up to and including the first lastChar, plus one, so the line
     * ends there if a break is allowed. For example, "alpha beta-gamma" with "-" measures "alpha
     * beta-".
     */
    private String wrapBefore(String text, String lastChar) {
        String fits = text.substring(0, text.indexOf(lastChar) + 1);
        return helvetica.wrapText(text, (int) helvetica.measure(fits) + 1);
    }

    @Test
    public void breakRules() {
        assertFalse(BreakRules.canBreakBetween('a', 'b'));
        assertFalse(BreakRules.canBreakBetween('1', '2'));
        assertTrue(BreakRules.canBreakBetween('-', 'g'));
        assertTrue(BreakRules.canBreakBetween(' ', 'g'));
        // Two CJK ideographs may break between them, but not before the ideographic full stop.
        assertTrue(BreakRules.canBreakBetween('\u4e2d', '\u6587'));
        assertFalse(BreakRules.canBreakBetween('\u4e2d', '\u3002'));
    }

    @Test
    public void wrapTextBreaksAfterHyphenElseAtTheLastSpace() {
        assertEquals("alpha beta-", wrapBefore("alpha beta-gamma", "-"));
        assertEquals("alpha ", wrapBefore("alpha betagamma", "t"));
        // a word wider than the line is cut where it overflows
        assertEquals("alph", wrapBefore("alphabet", "h"));
    }

    @Test
    public void rightToLeftRunsAreReversed() {
        assertEquals("abc \u05d2\u05d1\u05d0 d", new BidiText("abc \u05d0\u05d1\u05d2 d", 0).reorder());
        // With a right-to-left base, the number keeps its digit order and moves left of the Hebrew
        // letters.
        assertEquals("12 \u05d1\u05d0", new BidiText("\u05d0\u05d1 12", BidiText.RTL).reorder());
        assertEquals("(x) \u05d1\u05d0", new BidiText("\u05d0\u05d1 (x)", BidiText.RTL).reorder());
        assertEquals("plain text", new BidiText("plain text", BidiText.RTL).reorder());
    }
}
