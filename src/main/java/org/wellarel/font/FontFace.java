/*
 * Supplies AWT FontMetrics for text layout from one of three width sources chosen at construction:
 * the fixed Encodings width tables, TrueType data from FontRegistry, or the AWT metrics of a
 * system font. The first constructor, through initialize, either picks an installed system font or
 * picks a built-in width table by family-name prefix. The second constructor loads fonts from a
 * directory. It can require a font that displays a given text, falling back to other families and
 * plainer styles, and it sets the bold and italic flags for styling that must be synthesized.
 * measure and widthOf compute widths in the units of size, and the integer FontMetrics overrides
 * round their results.
 */
package org.wellarel.font;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.wellarel.cache.ResourceCache;
import org.wellarel.font.kerning.KerningSelector;
import org.wellarel.html.doc.BreakRules;

/**
 * Font metrics used for text layout, based either on built-in width tables,
 * on TrueType data or on the system font metrics.
 */

public class FontFace extends FontMetrics {
    /**
     * Point size; it multiplies every width taken from a table or from TrueType data.
     */
    private float size;
    private String fontName;
    private int style;
    private boolean italic;
    private boolean bold;
    /**
     * AWT metrics of font; ascent, descent, leading and max advance always come from here, and
     * widths come from here when neither a table nor TrueType data is set.
     */
    private FontMetrics metrics;
    /**
     * Set only in the built-in table branch of initialize, and only when the cache enables
     * kerning.
     */
    private KerningSelector.KerningData kerning;
    /**
     * Set only through setFallback and returned by getFallback; nothing else in this class reads
     * it.
     */
    private FontFace fallback;
    /**
     * When true, initialize takes the built-in width-table branch, and measure adds kerning.
     */
    public boolean useTrueType;
    /**
     * Set only by the directory constructor, and only when it is asked for TrueType data; when it
     * is set, it takes priority for widths and kerning.
     */
    private TrueType trueType;
    // families tried when the requested serif, sans or mono font cannot display a text
    private static String[] serifFallbacks = new String[]{
        "Times New Roman",
        "MS Mincho",
        "MingLiU",
        "SimSun",
        "Mangal",
        "David",
        "Batang",
        "Lucida Sans Regular",
        "MS Gothic",
        "Gulim",
        "GulimChe",
        "Arial Unicode MS"
    };
    /**
     * Used by fallbackFor when the first requested family maps to Helvetica.
     */
    private static String[] sansFallbacks = new String[]{
        "Arial",
        "MS Gothic",
        "Yu Gothic",
        "MingLiU",
        "SimSun",
        "Mangal",
        "David",
        "Gulim",
        "Lucida Sans Regular",
        "MS Mincho",
        "Batang",
        "GulimChe",
        "Arial Unicode MS"
    };
    /**
     * Used by fallbackFor when the first requested family maps to Courier New.
     */
    private static String[] monoFallbacks = new String[]{
        "Courier New",
        "MS Gothic",
        "MingLiU",
        "MingLiU-ExtB",
        "MingLiU_HKSCS",
        "MingLiU_HKSCS-ExtB",
        "SimSun",
        "Mangal",
        "David",
        "GulimChe",
        "Lucida Sans Regular",
        "MS Mincho",
        "Batang",
        "Gulim",
        "Arial Unicode MS"
    };

    /**
     * In the table branch this makes measure and widthOf count 0.6 of size per character.
     */
    private boolean monospace = false;
    /**
     * 256 advances as fractions of size; null means TrueType data or AWT metrics supply the widths
     * instead.
     */
    private double[] charWidths;

    public FontFace(String[] fontNames, int style, float size, boolean useTrueTypeFonts, ResourceCache cache) {
        // The font is chosen later, so the inherited font field starts null and initialize assigns
        // it.
        super(null);
        initialize(fontNames, style, size, useTrueTypeFonts, cache);
    }

    /**
     * With useTrueTypeFonts false, it looks for an installed system font and measures with AWT
     * metrics. Otherwise it chooses a serif, monospace or sans built-in width table from the first
     * known family prefix, plus an optional kerning table. Both branches end by setting metrics,
     * size and style.
     */
    private void initialize(String[] fontNames, int style, float size, boolean useTrueTypeFonts, ResourceCache cache) {
        String fontName = null;
        useTrueType = useTrueTypeFonts;
        if (!useTrueType) {
            boolean found = false;
            // use the first requested font that is installed on the system:
            for (int i = 0; fontNames != null && i < fontNames.length; i++) {
                // AWT builds a Font for any name and substitutes another family when the name is
                // unknown, so comparing the family below shows whether the name is installed.
                font = new Font(fontNames[i], style, (int) size);
                if (font.getFamily().equalsIgnoreCase(fontNames[i])) {
                    found = true;
                    fontName = fontNames[i];
                    break;
                }
            }

            if (!found) {
                // A null or empty list becomes one null entry, so the check below picks the
                // default sans serif.
                if (fontNames == null || fontNames.length == 0) {
                    fontNames = new String[1];
                }
                if (fontNames[0] == null) {
                    fontName = cache.getDefaultSansSerif();
                } else {
                    // A name that FontFamilyMapper cannot map gets the cache's default sans serif.
                    fontName = FontFamilyMapper.mapFamilyName(fontNames[0]);
                    if (fontName == null) { // no mapping for this name
                        fontName = cache.getDefaultSansSerif();
                    }
                }
                font = new Font(fontName, style, (int) size);
            }
            this.fontName = fontName;
        } else {
            // built-in font measured with fixed width tables
            String gidName = null;
            // The loop stops at the first name with a known prefix. If none has one, gidName is
            // left as the last name lowercased; it stays null only for an empty list.
            for (int i = 0; i < fontNames.length; i++) {
                gidName = fontNames[i].toLowerCase();
                if (gidName.startsWith("times") || gidName.startsWith("tms")) {
                    break;
                } else if (gidName.startsWith("courier")) {
                    break;
                } else if (gidName.startsWith("helv") || gidName.startsWith("arial")) {
                    break;
                } else if (gidName.startsWith("serif")) {
                    break;
                } else if (gidName.startsWith("sansserif")) {
                    break;
                } else if (gidName.startsWith("monospace")) {
                    break;
                }
            }

            if (gidName != null) {
                // The mapped name is used from here on; a null mapping falls back to the default
                // sans serif.
                gidName = FontFamilyMapper.mapFamilyName(gidName);
            }
            if (gidName == null) {
                gidName = cache.getDefaultSansSerif();
            }
            // The field keeps the mapped name's case, while the lowercased local drives the prefix
            // tests.
            this.fontName = gidName;
            fontName = gidName.toLowerCase();
            String fname;
            if (fontName.startsWith("times") || fontName.startsWith("tms") || fontName.startsWith("serif")) {
                // Any style value outside the four combinations reaches default and gets the plain
                // table.
                switch (style) {
                    case Font.BOLD:
                        charWidths = Encodings.SERIF_BOLD_WIDTHS;
                        break;
                    case Font.ITALIC:
                        charWidths = Encodings.SERIF_ITALIC_WIDTHS;
                        break;
                    case Font.BOLD | Font.ITALIC:
                        charWidths = Encodings.SERIF_BOLD_ITALIC_WIDTHS;
                        break;
                    default:
                    case Font.PLAIN:
                        charWidths = Encodings.SERIF_PLAIN_WIDTHS;
                        break;
                }
                fname = "SERIF";
            } else if (fontName.startsWith("courier") || fontName.startsWith("monospace")) {
                monospace = true;
                // A fresh array with every entry 0.6, so monospace widths never read the Encodings
                // arrays.
                charWidths = new double[256];
                for (int i = 0; i < 256; i++) {
                    charWidths[i] = 0.6;
                }
                fname = "MONO";
            } else {
                switch (style) {
                    case Font.BOLD:
                        charWidths = Encodings.SANS_BOLD_WIDTHS;
                        break;
                    case Font.ITALIC:
                        charWidths = Encodings.SANS_ITALIC_WIDTHS;
                        break;
                    case Font.BOLD | Font.ITALIC:
                        charWidths = Encodings.SANS_BOLD_ITALIC_WIDTHS;
                        break;
                    default:
                    case Font.PLAIN:
                        charWidths = Encodings.SANS_PLAIN_WIDTHS;
                        break;
                }
                fname = "SANS";
            }
            font = new Font(fontName, style, (int) size);

            // The kerning table is picked by the family group ("SERIF", "MONO" or "SANS") and the
            // style.
            if (cache.isApplyKerning()) {
                kerning = KerningSelector.getKerningTable(fname, style);
            }
        }
        // Ascent, descent and leading come from AWT in both branches, even when widths come from a
        // table.
        this.metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
        this.size = size;                
        this.style = style;
    }


    /**
     * Loads the requested fonts from the font directory. With decoText set,
     * the first font that can display it (or a deco font) is taken, trying the
     * fallback families and the plain style next; when only the plain style
     * could be used, the requested bold or italic style is flagged.
     *
     * @param fontNames           the requested fonts
     * @param style               the style of font
     * @param size                the size of the font
     * @param fontDirectory       a directory containing ttf files
     * @param includeTrueTypeFont whether to look up the TrueType data of the font
     * @param flagMissingFonts    if false, the built-in metrics are used when
     *                            no font can display decoText
     * @param decoText            text the font has to display, or null
     * @throws java.io.FileNotFoundException
     *          if no font can be loaded
     */
    public FontFace(String[] fontNames, int style, float size,
                           String fontDirectory, boolean includeTrueTypeFont,
                           boolean flagMissingFonts, String decoText, ResourceCache cache)
            throws FileNotFoundException {
        super(null);
        boolean found = false;
        // With decoText the search runs in four rounds: the requested names in the requested
        // style, then the fallback families, then the requested names in plain style, then the
        // fallbacks in plain style. A font is accepted when it displays the whole text
        // (canDisplayUpTo returns -1) or when its cached TrueType data is a deco font.
        if (decoText != null) {
            Font fnt = null;
            boolean deco = false;
            for (int i = 0; i < fontNames.length; i++) {
                // Each name is looked up alone, so the display test applies to that one font.
                String[] thisFont = new String[]{fontNames[i]};
                fnt = FontRegistry.findFont(fontDirectory, thisFont, style, size, includeTrueTypeFont, flagMissingFonts);
                if (fnt != null) {
                    if (fnt.canDisplayUpTo(decoText) < 0) {
                        found = true;
                        break;
                    }
                    // The registry cache is keyed by the lowercased font name.
                    TrueType cachedFont = FontRegistry.getCachedFont(fnt.getName().toLowerCase());
                    if (cachedFont != null && cachedFont.isDecoFont()) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                // An unrecognized first family gives an empty array, which skips this round.
                String[] fallbacks = fallbackFor(fontNames);
                for (int i = 0; i < fallbacks.length; i++) {
                    String[] thisFont = new String[]{fallbacks[i]};
                    fnt = FontRegistry.findFont(fontDirectory, thisFont, style, size, includeTrueTypeFont, flagMissingFonts);
                    if (fnt != null) {
                        if (fnt.canDisplayUpTo(decoText) < 0) {
                            found = true;
                            break;
                        }
                        TrueType cachedFont = FontRegistry.getCachedFont(fnt.getName().toLowerCase());
                        if (cachedFont != null && cachedFont.isDecoFont()) {
                            found = true;
                            break;
                        }
                    }
                }
            }

            // The plain-style rounds run only for bold or italic requests; success sets deco
            // because the requested style must then be synthesized.
            if (!found && style != Font.PLAIN) {
                for (int i = 0; i < fontNames.length; i++) {
                    String[] thisFont = new String[]{fontNames[i]};
                    fnt = FontRegistry.findFont(fontDirectory, thisFont, Font.PLAIN, size, includeTrueTypeFont, flagMissingFonts);
                    if (fnt != null) {
                        if (fnt.canDisplayUpTo(decoText) < 0) {
                            found = true;
                            deco = true;
                            break;
                        }
                        TrueType cachedFont = FontRegistry.getCachedFont(fnt.getName().toLowerCase());
                        if (cachedFont != null && cachedFont.isDecoFont()) {
                            found = true;
                            deco = true;
                            break;
                        }
                    }
                }
            }

            if (!found && style != Font.PLAIN) {
                String[] fallbacks = fallbackFor(fontNames);
                for (int i = 0; i < fallbacks.length; i++) {
                    String[] thisFont = new String[]{fallbacks[i]};
                    fnt = FontRegistry.findFont(fontDirectory, thisFont, Font.PLAIN, size, includeTrueTypeFont, flagMissingFonts);
                    if (fnt != null) {
                        if (fnt.canDisplayUpTo(decoText) < 0) {
                            found = true;
                            deco = true;
                            break;
                        }
                        TrueType cachedFont = FontRegistry.getCachedFont(fnt.getName().toLowerCase());
                        if (cachedFont != null && cachedFont.isDecoFont()) {
                            found = true;
                            deco = true;
                            break;
                        }
                    }
                }
            }

            // fnt holds the font that was accepted; the later rounds run only while nothing has
            // been found.
            if (found) {
                font = fnt;
                // Without TrueType data, charWidths is also null on this path, so widths come from
                // AWT metrics.
                if (includeTrueTypeFont) {
                    trueType = FontRegistry.getCachedFont(font.getName().toLowerCase());
                }
                this.metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
                this.size = size;
                this.fontName = font.getName();
                this.style = style;
                monospace = fontName.toLowerCase().startsWith("courier");

                // The flags tell callers which of the requested bold and italic a plain font has
                // to fake.
                if (deco) {
                    switch (style) {
                        case Font.BOLD:
                            bold = true;
                            break;
                        case Font.ITALIC:
                            italic = true;
                            break;
                        case Font.BOLD | Font.ITALIC:
                            italic = true;
                            bold = true;
                            break;
                    }
                }
            } else if (!flagMissingFonts) {
                // When nothing displays decoText and missing fonts are not flagged, initialize
                // measures with built-in tables or system fonts. Setting found skips the directory
                // lookup below.
                initialize(fontNames, style, size, includeTrueTypeFont, cache);
                found = true;
            }
        }
        // Reached when decoText is null, or when the search above failed while flagMissingFonts is
        // true.
        if (!found) {
            // A null list becomes one null entry before it is handed to FontRegistry.findFont.
            if (fontNames == null) {
                fontNames = new String[1];
                fontNames[0] = null;
            }
            this.font = FontRegistry.findFont(fontDirectory,
                    fontNames,
                    style,
                    size,
                    includeTrueTypeFont,
                    flagMissingFonts);
            // After a failed styled lookup, it retries plainer styles and records what must be
            // synthesized. For bold italic it tries the bold file (italic faked), then the italic
            // file (bold faked), then plain (both faked).
            if (this.font == null) {
                boolean deco = false;
                switch (style) {
                    case Font.BOLD:
                        this.font = FontRegistry.findFont(fontDirectory,
                                fontNames,
                                Font.PLAIN,
                                size,
                                includeTrueTypeFont,
                                flagMissingFonts);
                        if (font != null) {
                            bold = true;
                            deco = true;
                        }
                        break;

                    case Font.ITALIC:
                        this.font = FontRegistry.findFont(fontDirectory,
                                fontNames,
                                Font.PLAIN,
                                size,
                                includeTrueTypeFont,
                                flagMissingFonts);
                        if (font != null) {
                            italic = true;
                            deco = true;
                        }
                        break;

                    case Font.BOLD | Font.ITALIC:
                        this.font = FontRegistry.findFont(fontDirectory,
                                fontNames,
                                Font.BOLD,
                                size,
                                includeTrueTypeFont,
                                flagMissingFonts);
                        if (font != null) {
                            italic = true;
                            deco = true;
                            break;
                        }
                        this.font = FontRegistry.findFont(fontDirectory,
                                fontNames,
                                Font.ITALIC,
                                size,
                                includeTrueTypeFont,
                                flagMissingFonts);
                        if (font != null) {
                            bold = true;
                            deco = true;
                            break;
                        }
                        this.font = FontRegistry.findFont(fontDirectory,
                                fontNames,
                                Font.PLAIN,
                                size,
                                includeTrueTypeFont,
                                flagMissingFonts);
                        if (font != null) {
                            bold = true;
                            italic = true;
                            deco = true;
                        }
                        break;
                }
                // A plain request, or a styled request whose retries all failed, leaves deco false
                // and throws.
                if (!deco) {
                    throw new FileNotFoundException("font(s) " +
                            Arrays.toString(fontNames) +
                            " is not available as TTF for " +
                            fontDirectory);
                }
            }
            if (includeTrueTypeFont) {
                trueType = FontRegistry.getCachedFont(font.getName().toLowerCase());
            }
            this.metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
            this.size = size;
            this.fontName = font.getName();
            this.style = style;
            monospace = fontName.toLowerCase().startsWith("courier");
        }
    }

    public String toString() {
        // Returns the AWT font's face name, which can differ from the value kept in fontName.
        return font.getFontName();
    }

    /**
     * Chooses by the first requested name only, after mapping through FontFamilyMapper.
     */
    private String[] fallbackFor(String[] fontNames) {
        // Only the first name decides. It must map to exactly "Helvetica", "Times New Roman" or
        // "Courier New"; any other name gets no fallbacks.
        String fontName = fontNames.length == 0 ? null : FontFamilyMapper.mapFamilyName(fontNames[0]);
        if ("Helvetica".equals(fontName)) {
            return sansFallbacks;
        } else if ("Times New Roman".equals(fontName)) {
            return serifFallbacks;
        } else if ("Courier New".equals(fontName)) {
            return monoFallbacks;
        } else {
            return new String[0];
        }
    }

    /**
     * Vertical metrics always come from the AWT font, even when widths come from a table.
     */
    public int getAscent() {
        return metrics.getAscent();
    }

    public int getDescent() {
        return metrics.getDescent();
    }

    public int getLeading() {
        return metrics.getLeading();
    }

    public int getMaxAdvance() {
        return metrics.getMaxAdvance();
    }

    /**
     * Entries are the advances at the size, rounded, e.g. the monospace 0.6 at size 10 becomes 6.
     */
    public int[] getWidths() {
        // Each entry rounds widthOf of that char code, e.g. a table value of 0.556 at size 12
        // gives 6.672, plus 0.5 is 7.172, truncated to 7.
        int[] ans = new int[256];
        for (int i = 0; i < 256; i++) {
            ans[i] = (int) (widthOf((char) i) + 0.5);
        }
        return ans;
    }

    public int charWidth(char c) {
        // Adding 0.5 and truncating rounds a nonnegative width to the nearest int.
        return (int) (widthOf(c) + 0.5);
    }

    public int stringWidth(String text) {
        // Built on measure, so it includes kerning and the character substitutions, unlike
        // charWidth.
        return (int) (measure(text) + 0.5);
    }

    public java.awt.geom.Rectangle2D getStringBounds(String text, java.awt.Graphics g) {
        char[] chars = text.toCharArray();
        return getStringBounds(chars, 0, chars.length, g);
    }

    public java.awt.geom.Rectangle2D getStringBounds(String text,
                                                     int start,
                                                     int end,
                                                     java.awt.Graphics g) {
        // substring checks start and end before the text is delegated.
        text = text.substring(start, end);
        return getStringBounds(text, g);
    }

    public java.awt.geom.Rectangle2D getStringBounds(char[] text,
                                                     int start,
                                                     int end,
                                                     java.awt.Graphics g) {
        // The range checks match those of FontMetrics, so bad bounds throw
        // IndexOutOfBoundsException before any text is measured.
        if (start < 0) {
            throw new IndexOutOfBoundsException("beginIndex: " + start);
        }
        if (end > text.length) {
            throw new IndexOutOfBoundsException("limit: " + end);
        }
        if (start > end) {
            throw new IndexOutOfBoundsException("range length: " + (end - start));
        }

        String s = new String(text, start, end - start);
        // The box starts at the baseline minus the ascent; its height is getHeight, which
        // FontMetrics derives from this class's ascent, descent and leading.
        return new java.awt.geom.Rectangle2D.Float(0, -getAscent(), stringWidth(s), getHeight());
    }

    public java.awt.geom.Rectangle2D getStringBounds(java.text.CharacterIterator ci,
                                                     int start,
                                                     int end,
                                                     java.awt.Graphics g) {
        // start and end must fall inside the iterator's own begin and end indexes.
        int initialIndex = ci.getBeginIndex();
        int limit = ci.getEndIndex();
        if (start < initialIndex) {
            throw new IndexOutOfBoundsException("beginIndex: " + start);
        }
        if (end > limit) {
            throw new IndexOutOfBoundsException("limit: " + end);
        }
        if (start > end) {
            throw new IndexOutOfBoundsException("range length: " + (end - start));
        }

        char[] chars = new char[end - start];
        // This moves the caller's iterator; afterwards it points just past end.
        ci.setIndex(start);
        for (int i = 0; i < chars.length; i++) {
            chars[i] = ci.current();
            ci.next();
        }
        return getStringBounds(chars, 0, chars.length, g);
    }

    public java.awt.geom.Rectangle2D getMaxCharBounds(java.awt.Graphics g) {
        // Uses the bounds of "M" as the largest character box.
        return getStringBounds("M", g);
    }

    /**
     * @param text the text to measure
     */
    public double measure(String text) {        
        // A null text measures as zero width.
        if (text == null) {
            return 0;
        }

        // Surrogate pairs are decoded through the font's UTF-32 table before measuring.
        if (trueType != null) {
            if (hasSurrogate(text) && trueType.hasUTF32Map()) {
                text = decodeUtf32(text);
            }
        }

        // Without a table, TrueType widths in thousandths of the em are used, plus summed kerning
        // when useTrueType is set; without TrueType data, AWT measures the text.
        if (charWidths == null) { // no built-in width table
            if (trueType != null) {
                int kerningTtf = 0;
                if (useTrueType) {
                    int[] kerningTtfArray = getKerning(text);
                    if (kerningTtfArray != null) {
                        for (int i = 0; i < kerningTtfArray.length; i++) {
                            kerningTtf += kerningTtfArray[i];
                        }
                    }
                }
                // For example, a TrueType width of 500 with kerning of -20 at size 12 gives 480 /
                // 1000 * 12 = 5.76.
                return (trueType.getWidth(text, null, false) + kerningTtf) / 1000.0 * size;
            } else {
                return metrics.stringWidth(text);
            }
        }

        if (monospace) {
            // Each UTF-16 unit counts 0.6 of size, so "abc" at size 10 measures 18.0.
            return text.length() * .6 * size;
        }

        if (charWidths == null) {
            return metrics.stringWidth(text);
        }

        // These characters are replaced before the Cp1252 encoding below, so each one is measured
        // as the character it is replaced by.
        if (text.length() > 0) {
            char[] chars = text.toCharArray();
            boolean found = false;
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                switch (c) {
                    case 8194: // &ensp;
                    case 8195: // &emsp;
                    case 8201: // &thinsp;
                    case 8206: // &#x200e; LEFT-TO-RIGHT mark
                    case 8207: // &#x200f; RIGHT-TO-LEFT mark
                        // change these chars to spaces
                        chars[i] = ' ';
                        found = true;
                        break;

                    case 8470: // &#x2116; 
                        // turn this character into superscript one
                        chars[i] = '\u00b9';
                        found = true;
                        break;

                    case 1026: // &#x402;
                        chars[i] = '\u0088';
                        found = true;
                        break;
                }
            }
            if (found) {
                text = new String(chars);
            }
        }

        // Kerning is summed in thousandths and added to the table width before scaling by size.
        int kerningI = 0;
        if (useTrueType) {
            int[] kerningTtfArray = getKerning(text);
            if (kerningTtfArray != null) {
                for (int i = 0; i < kerningTtfArray.length; i++) {
                    kerningI += kerningTtfArray[i];
                }
            }
        }

        double width = 0;
        try {
            // map the string to chars in the Windows-1252 character set, 
            // which applies to PDFs, then get the widths of that char from
            // the arrays.                     
            byte[] bytes = text.getBytes("Cp1252");
            for (int i = 0; i < bytes.length; i++) {
                // The mask turns signed bytes 0x80 to 0xFF into indexes 128 to 255 instead of
                // negative numbers.
                width += charWidths[bytes[i] & 0xff];
            }
        } catch (UnsupportedEncodingException uee) {
            // swallow exception, should not be possible to reach                        
        }

        // For example, table widths 0.556 + 0.5 = 1.056 with kerning -40 give (1.056 - 0.04) * 10
        // = 10.16 at size 10.
        return (width + kerningI / 1000f) * size;
    }

    /**
     * TrueType data takes priority. Otherwise the built-in table gives one entry per char,
     * adjusting it against the following char, with -1 for the last. The result is null when there
     * is no table or when every entry is zero, so callers can skip the sum.
     */
    public int[] getKerning(String text) {
        if (trueType != null) {
            return trueType.getKerning(text);
        }
        int[] kerningArray = null;
        boolean hasKerning = false;
        if (kerning != null) {
            char[] charz = text.toCharArray();
            int len = charz.length;
            kerningArray = new int[len];
            for (int i = 0; i < len; i++) {
                char prevChar = charz[i];
                int nextChar = -1;
                for (int j = i + 1; j < len; j++) {
                    if (charz[j] >= 0) {
                        nextChar = charz[j];
                        break;
                    }
                }
                // Each entry belongs to the char on its left, so the array index matches the
                // character index.
                kerningArray[i] = kerning.getKerning(prevChar, nextChar);
                hasKerning |= kerningArray[i] != 0;
            }
        }
        return hasKerning ? kerningArray : null;
    }

    /**
     * Returns the longest prefix of text that fits within limit, cut at a legal break. Prefixes
     * are measured one char at a time, and measure runs again for every prefix. At the first char
     * that overflows, the text is cut before that char if the break rules allow a break there.
     * Otherwise it is cut after the last whitespace, or before the char anyway. A null text
     * returns null, and text that fits is returned whole.
     */
    public String wrapText(String text, int limit) {
        if (text == null) {
            return null;
        }
        char[] chars = text.toCharArray();
        StringBuilder buf = new StringBuilder();
        double length = 0;
        int lastWhitespace = -1;
        for (int i = 0; i < chars.length; i++) {
            buf.append(chars[i]);
            // One unit of margin is added, so with 6-unit chars and limit 20 the fourth char gives
            // 25 and the cut falls at index 3.
            int testLen = (int) measure(buf.toString()) + 1;
            if (testLen > limit) { // break only when needed
                if (i > 0) {
                    if (BreakRules.canBreakBetween(chars[i - 1], chars[i])) {
                        // ok to break between these two chars
                        return new String(chars, 0, i);
                    } else if (lastWhitespace >= 0) {
                        // break on last whitespace
                        return new String(chars, 0, lastWhitespace + 1);
                    } else { // break no where to avoid infinite loop
                        return new String(chars, 0, i);
                    }
                } else {
                    // When even the first char overflows, the whole text is returned uncut.
                    return text;
                }
            }
            if (Character.isWhitespace(chars[i])) {
                lastWhitespace = i;
            }
        }
        return text;
    }


    /**
     * The same sources as measure, for one char without substitution or kerning. In the table path
     * the table is indexed by the char value itself, not by its Cp1252 byte.
     */
    public double widthOf(char c) {
        if (charWidths == null) {
            if (trueType != null) {
                return trueType.getWidth("" + c, null, false) / 1000.0 * size;
            } else {
                return metrics.stringWidth("" + c);
            }
        }

        double width = 0;
        if (c <= 255 && c >= 0) {
            if (monospace) {
                width += .6;
            } else if (charWidths == null) {
                return metrics.stringWidth("" + c);
            } else {
                width += charWidths[c];
            }
            width *= size;
        } else {
            // A char above 255 counts 0.6 of size, so it is 6.0 at size 10.
            width += .6;
            width *= size;
        }

        return width;
    }

    public String getFontName() {
        return fontName;
    }

    public float getSize() {
        return size;
    }

    public int getStyle() {
        return style;
    }

    public static boolean isSurrogate(char c) {
        // Covers both high (D800–DBFF) and low (DC00–DFFF) surrogates.
        return c >= '\uD800' && c < '\uE000';
    }

    public static boolean hasSurrogate(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (isSurrogate(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    public TrueType getTrueType() {
        return trueType;
    }

    public FontFace getFallback() {
        return fallback;
    }

    public void setFallback(FontFace fallbackFont) {
        this.fallback = fallbackFont;
    }

    /**
     * True when the text holds surrogate pairs that the TrueType font maps through its UTF-32
     * table, so remap must run before the text is written.
     */
    public boolean needsRemapping(String text) {
        return trueType != null && trueType.hasUTF32Map() && hasSurrogate(text);
    }

    public String remap(String text) {
        return decodeUtf32(text);
    }


    public boolean canDisplay(String text) {
        // A null text counts as displayable.
        if (text == null) {
            return true;
        }

        if (trueType == null) {
            // Without TrueType data, any surrogate fails. Other characters fail when Cp1252
            // encoding turns them into '?' although they were not '?'. Since surrogates are
            // already excluded, each char encodes to one byte, so the indexes line up.
            if (hasSurrogate(text)) {
                return false;
            }

            try {
                byte[] b = text.getBytes("Cp1252");
                for (int i = 0; i < b.length; i++) {
                    if (b[i] == '?' && text.charAt(i) != '?') {
                        return false;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                return false;
            }
            return true;
        }

        if (trueType != null) {
            if (hasSurrogate(text) && trueType.hasUTF32Map()) {
                text = decodeUtf32(text);
            }
        }

        // getFont returns the inherited font field that the constructor assigned.
        return getFont().canDisplayUpTo(text) < 0;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    /**
     * Decodes UTF-32 text with the TrueType font's mapping.
     *
     * @param utf32Text utf-32 encoded text
     * @return the decoded text, or null without TrueType data
     */
    public String decodeUtf32(String utf32Text) {
        if (trueType != null) {
            return trueType.decodeUTF32(utf32Text);
        }
        return null;
    }

}
