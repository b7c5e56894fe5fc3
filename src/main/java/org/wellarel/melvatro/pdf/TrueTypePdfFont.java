/*
 * A TrueType font embedded in the PDF as a Type 0 font with an Identity-H CID font. The stream
 * registers it under "TT" + name + ":" + style and feeds it every text it shows (registerText)
 * and every ligature glyph it writes (setLigatureGlyphs). When the file is written, the stream
 * asks the TrueType for the glyphs of getUsedChars() plus getCharOptions(), writes the subset
 * font file (FontSubsetter, through TrueType.getOptimizedFontBytes), the descriptor, the CID
 * font with its widths, the ToUnicode map and the Type 0 base font, and keeps the base font's
 * object number as this font's number.
 */
package org.wellarel.melvatro.pdf;

import java.util.HashSet;

import org.wellarel.font.GlyphInfo;
import org.wellarel.font.TrueType;

public class TrueTypePdfFont extends Type1Font {

    private TrueType trueType;
    private boolean embedded;
    private StringBuffer usedChars = new StringBuffer();
    private HashSet seenChars = new HashSet();
    private HashSet ligatureGlyphs = new HashSet();

    public TrueTypePdfFont(String name, int style, TrueType trueType, PD4OutputStream stream,
            boolean embedded, int num) {
        super(name, style, stream, num, "TT" + name + ":" + style);
        this.trueType = trueType;
        this.embedded = embedded;
    }

    public TrueType getTrueType() {
        return trueType;
    }

    /**
     * Whether the font file itself goes into the PDF (the stream writes the descriptor without
     * a /FontFile2 otherwise).
     */
    public boolean isEmbedded() {
        return embedded;
    }

    /**
     * Adds the characters of text that were not seen before to the used set.
     */
    public void registerText(String text) {
        if (text == null) {
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            Character c = new Character(text.charAt(i));
            if (seenChars.add(c)) {
                usedChars.append(text.charAt(i));
            }
        }
    }

    /**
     * Every character shown in this font so far, each once, in the order first seen.
     */
    public String getUsedChars() {
        return usedChars.toString();
    }

    /**
     * Remembers the glyphs of a ligature run: they have no character of their own, so the subset
     * and the widths must take them in addition to the used characters.
     */
    public void setLigatureGlyphs(GlyphInfo[] glyphs) {
        if (glyphs == null) {
            return;
        }
        for (int i = 0; i < glyphs.length; i++) {
            if (glyphs[i] != null) {
                ligatureGlyphs.add(glyphs[i]);
            }
        }
    }

    /**
     * The extra glyphs (GlyphInfo) that TrueType.setUsedChars adds to the used-glyph map.
     */
    public HashSet getCharOptions() {
        return ligatureGlyphs;
    }
}
