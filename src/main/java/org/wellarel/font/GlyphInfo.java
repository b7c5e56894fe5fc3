package org.wellarel.font;

/**
 * One glyph of a TrueType font as the PDF writer uses it: the glyph id, its advance width in
 * thousandths of the em, the characters it stands for (for the ToUnicode map) and, after
 * ligature and kerning processing, the shift to write before it in a TJ array.
 */
public class GlyphInfo {

    /** Glyph index in the font, also the CID of the Identity-H encoded font. */
    public int glyphId;

    /** Advance width in thousandths of the em. */
    public int width;

    /**
     * Non-zero for a character outside the basic plane: its UTF-16 pair packed as high << 16 |
     * low, written as one 8-digit ToUnicode entry.
     */
    public int unicodeValue;

    /** The characters the glyph stands for, in order; a ligature holds several. */
    public int[] unicodeChars = new int[0];

    /**
     * TJ shift before the glyph in thousandths of the em; positive moves it to the left.
     */
    public int kerningAdjust;

    /**
     * Adds a character the glyph stands for. A ligature glyph gets one call per merged character.
     */
    public void setUnicode(char c) {
        int[] chars = new int[unicodeChars.length + 1];
        System.arraycopy(unicodeChars, 0, chars, 0, unicodeChars.length);
        chars[unicodeChars.length] = c;
        unicodeChars = chars;
    }

    public String toString() {
        return "glyph " + glyphId + " w=" + width;
    }
}
