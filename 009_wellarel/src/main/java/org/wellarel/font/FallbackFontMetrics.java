/*
 * Supplies AWT font metrics for a font chosen from a list of family names. Widths come either from
 * the platform's own metrics or from fixed per-character width tables scaled by the font size. The
 * constructor resolves the family and, in the mode picked by its last argument, a width table;
 * ascent, descent, leading and max advance always come from the platform FontMetrics built for the
 * resolved Font. charAdvance and measureString return fractional widths that charWidth,
 * stringWidth, getWidths and the getStringBounds overloads round, and truncateToWidth uses the
 * same per-character widths together with LineBreaks to cut a string to a pixel width.
 */
package org.wellarel.font;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.io.UnsupportedEncodingException;
import java.text.CharacterIterator;

import org.wellarel.html.doc.LineBreaks;

public class FallbackFontMetrics extends FontMetrics
{
    private float fontSize;
    private String family;
    private int style;
    private boolean bold;
    private boolean italic;

    /**
     * Built from the resolved Font in both modes; it also supplies every width while charWidths is
     * null.
     */
    private FontMetrics platformMetrics;
    private FallbackFontMetrics fallback;
    /**
     * Set only for Courier- or monospace-mapped families in browser naming mode, forcing a flat
     * 0.6 of the size per character.
     */
    private boolean monospaced = false;
    /**
     * Advances for codes 0 to 255 as fractions of the font size; stays null in platform naming
     * mode, which routes widths to platformMetrics.
     */
    private double[] charWidths;

    public FallbackFontMetrics(String[] names, int style, int size, boolean logicalFamilyMapping)
    {
        // The base class gets no Font; ascent, descent, widths and bounds are answered from this
        // class's own fields instead.
        super(null);
        initFont(names, style, size, logicalFamilyMapping);
    }

    private void initFont(String[] families, int style, int size, boolean browserFontNaming)
    {
        String family = null;
        Font font = null;

        // Platform mode: a name counts as installed only when the created Font reports the same
        // family back, because AWT substitutes a default family for unknown names.
        if (browserFontNaming == false){
            boolean found = false;
            for (int i = 0; families != null && i < families.length; i++){
                font = new Font(families[i], style, size);
                if (font.getFamily().equalsIgnoreCase(families[i])){
                    found = true;
                    family = families[i];
                    break;
                }
            }
            // With no match, the first name is mapped instead, or Times New Roman is used when the
            // list is empty, starts with null or maps to nothing; for example, an uninstalled
            // Verdana maps to Helvetica.
            if (!found){
                if (families == null || families.length == 0)
                    families = new String[1];
                if (families[0] == null)
                    family = "Times New Roman";
                else{
                    family = FontFamilyMapper.mapFamilyName(families[0]);               
                    if (family == null)
                        family = "Times New Roman";
                }
                font = new Font(family, style, size);
            }
            this.family = family;
        }
        else{
            // widths come from the built-in tables of the mapped standard family
            for (int i = 0; i < families.length; i++){
                // The loop stops at the first name with a recognized prefix, and otherwise leaves
                // the last name lowercased; families must be non-null here. For {"Foo", "Arial
                // Black"}, "arial black" maps to Helvetica.
                family = families[i].toLowerCase();
                if (family.startsWith("times")
                    || family.startsWith("tms")
                    || family.startsWith("courier")
                    || family.startsWith("helv")
                    || family.startsWith("arial")
                    || family.startsWith("serif")
                    || family.startsWith("sansserif")
                    || family.startsWith("monospace"))
                {
                    break;
                }
            }
            if (family == null && families.length > 0)
                family = FontFamilyMapper.mapFamilyName(families[0]);
            else if (family == null)
                family = null;
            else
                family = FontFamilyMapper.mapFamilyName(family);

            // A lone unmappable name such as "foo" ends up as Times New Roman.
            if (family == null) family = "Times New Roman";
            this.family = family;

            // The lowercased copy only selects the table and names the Font below; getFamily
            // returns the mapped capitalized name.
            family = family.toLowerCase();

            if (family.startsWith("times")
                || family.startsWith("tms")
                || family.startsWith("serif"))
            {
                // Style is matched exactly (BOLD 1, ITALIC 2, both 3); PLAIN and any other value
                // take the regular table.
                switch (style)
                {
                case Font.BOLD:
                    charWidths = StandardFontWidths.serifBold;
                    break;
                case Font.ITALIC:
                    charWidths = StandardFontWidths.serifItalic;
                    break;
                case Font.BOLD | Font.ITALIC:
                    charWidths = StandardFontWidths.serifBoldItalic;
                    break;
                default:
                    charWidths = StandardFontWidths.serif;
                }
            }
            else if (family.startsWith("courier") || family.startsWith("monospace")){
                // Courier New lands here: every code is 0.6 of the size, so 6 pixels at size 10.
                monospaced = true;
                charWidths = new double[256];
                for  (int i=0; i<256; i++)
                    charWidths[i] = 0.6;
            }
            else{
                // Helvetica and any other name not caught above use the sans tables.
                switch (style)
                {
                case Font.BOLD:
                    charWidths = StandardFontWidths.sansBold;
                    break;
                case Font.ITALIC:
                    charWidths = StandardFontWidths.sansItalic;
                    break;
                case Font.BOLD | Font.ITALIC:
                    charWidths = StandardFontWidths.sansBoldItalic;
                    break;
                default:
                    charWidths = StandardFontWidths.sans;
                }
            }
            font = new Font(family, style, size);
        }

        platformMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
        fontSize = size;
        this.style = style;
        bold = (style & Font.BOLD) != 0;
        italic = (style & Font.ITALIC) != 0;
    }

    public int getAscent()
    {
        return platformMetrics.getAscent();
    }

    public int getDescent()
    {
        return platformMetrics.getDescent();
    }

    public int getLeading()
    {
        return platformMetrics.getLeading();
    }

    public int getMaxAdvance()
    {
        return platformMetrics.getMaxAdvance();
    }

    public int[] getWidths()
    {
        // Each entry is the rounded advance of the character at the font size, in either naming
        // mode.
        int[] widths = new int[256];
        for (int i=0; i<256; i++)
            widths[i] = charWidth((char)i);
        return widths;
    }

    public int charWidth(char ch)
    {
        // Adding 0.5 before truncating rounds to the nearest pixel: 5.5 gives 6 and 5.49 gives 5.
        return (int)(charAdvance(ch)+0.5);
    }

    public int stringWidth(String str)
    {
        // The total is rounded once, so it can differ from summed charWidth values: three 5.4
        // advances give 16 here but 15 from charWidth.
        return (int)(measureString(str)+0.5);
    }

    public Rectangle2D getStringBounds(String str, Graphics context)
    {
        char[] chars = str.toCharArray();
        return getStringBounds(chars, 0, chars.length, context);
    }

    public Rectangle2D getStringBounds(String str, int beginIndex, int limit, Graphics context)
    {
        // substring throws for a bad range before the checks of the char-array overload run.
        return getStringBounds(str.substring(beginIndex, limit), context);
    }

    public Rectangle2D getStringBounds(char[] chars, int beginIndex, int limit, Graphics context)
    {
        // Rejects a negative start, a limit past the array or a reversed range; an empty range
        // yields a zero-width box.
        if (beginIndex < 0)
            throw new IndexOutOfBoundsException("beginIndex: "+beginIndex);
        if (limit > chars.length)
            throw new IndexOutOfBoundsException("limit: "+limit);
        if (beginIndex > limit)
            throw new IndexOutOfBoundsException("range length: "+(limit-beginIndex));

        String substr = new String(chars, beginIndex, limit-beginIndex);
        // The box starts at the baseline origin, reaches up by the ascent and spans getHeight,
        // which FontMetrics sums from the leading, ascent and descent overridden above.
        return new Rectangle2D.Float(0, -getAscent(), stringWidth(substr), getHeight());
    }

    public Rectangle2D getStringBounds(CharacterIterator ci, int beginIndex, int limit, Graphics context)
    {
        int start = ci.getBeginIndex();
        int end = ci.getEndIndex();

        if (beginIndex < start)
            throw new IndexOutOfBoundsException("beginIndex: "+beginIndex);
        if (limit > end)
            throw new IndexOutOfBoundsException("limit: "+limit);
        if (beginIndex > limit)
            throw new IndexOutOfBoundsException("range length: "+(limit-beginIndex));

        char[] chars = new char[limit-beginIndex];
        // Copying the range moves the iterator's current position.
        ci.setIndex(beginIndex);
        for (int i=0; i<chars.length; i++){
            chars[i] = ci.current();
            ci.next();
        }

        return getStringBounds(chars, 0, chars.length, context);
    }

    public Rectangle2D getMaxCharBounds(Graphics context)
    {
        // The box of a single M serves as the maximum character bounds.
        return getStringBounds("M", context);
    }

    public double measureString(String s)
    {
        if (s == null) return 0;
        // Fast path: "abc" at size 10 gives 3 × 0.6 × 10 = 18.
        if (monospaced)
            return s.length()*0.6*fontSize; //fast path

        // Platform mode has no table, so the platform's integer width is returned unscaled.
        if (charWidths == null)
            return platformMetrics.stringWidth(s);
            
        double w = 0;
        int sLength = s.length();
        for (int i=0; i<sLength; i++){
            char ch = s.charAt(i);
            // An em dash counts as a full em and other characters above 255 as 0.6; table entries
            // are summed in ems and scaled once at the end.
            if (ch == '\u2014')
                w+=1.0;
            else if (ch > 255 || ch < 0)
                w+=0.6;
            else
                w+=charWidths[ch];
        }
        return w*fontSize;
    }
    
    /**
     * Returns a prefix that fits within width pixels, or the whole string if it fits; it prefers
     * cutting after the last whitespace when LineBreaks allows no break at the overflow point.
     */
    public String truncateToWidth(String s, int width)
    {
        if (s == null) return null;
        
        char[] ca = s.toCharArray();
        double sWidth = 0;
        int lastwsp = -1;
        int caLength = ca.length;
        for (int i=0; i<caLength; i++){
            // Each per-character advance matches what charAdvance returns.
            if (monospaced)
                sWidth+=0.6*fontSize;
            else if (ca[i] > 255 || ca[i] < 0)
                sWidth+=0.6*fontSize;
            else if (charWidths == null)
                sWidth+=charAdvance(ca[i]);
            else
                sWidth+=charWidths[ca[i]]*fontSize;

            // Overflow means the truncated width plus one exceeds the limit: with width 10 and
            // 3-pixel characters, three characters reach 9 and pass, and the fourth reaches 12 and
            // is cut.
            if ((int)sWidth+1 > width){
                // A first character that alone overflows returns the whole string unchanged.
                if (i > 0 ){
                    // Cutting after lastwsp keeps the whitespace; without an earlier whitespace
                    // the cut falls before the current character, even where no break is allowed.
                    if (!LineBreaks.canBreakBetween(ca[i-1], ca[i]) && lastwsp >= 0)
                        return new String(ca, 0, lastwsp+1);
                    else
                        return new String(ca, 0, i);
                }
                else
                    return s;
            }
            // Whitespace is recorded after the overflow test, so an overflowing whitespace
            // character is never the cut point.
            if (Character.isWhitespace(ca[i])){
                lastwsp = i;    //last space
            }
        }
        return s;
    }

    public double charAdvance(char ch)
    {
        // Characters above 255 take 0.6 of the size in either mode; in platform mode the others
        // use the integer width of the single character.
        if (ch > 255 || ch < 0)
            return 0.6*fontSize;
        else if (monospaced)
            return 0.6*fontSize;
        else if (charWidths == null)
            return platformMetrics.stringWidth(""+ch);
        else
            return charWidths[ch]*fontSize;
    }

    public String getFamily()
    {
        return family;
    }

    public float getFontSize()
    {
        return fontSize;
    }

    public int getStyle()
    {
        return style;
    }

    public FallbackFontMetrics getFallback()
    {
        return fallback;
    }

    public boolean canEncode(String str)
    {
        try{
            // Windows-1252 writes each character it maps as one byte, so byte i is checked against
            // char i, and a '?' that stands in for an unmappable character is told apart from a
            // real one.
            byte[] bytes = str.getBytes("WINDOWS-1252");
            for (int i=0; i<bytes.length; i++)
                if (bytes[i] == '?' && str.charAt(i) != '?')
                    return false;
            return true;
        }catch (UnsupportedEncodingException ignored){
        }
        // Reached only when the charset is unsupported.
        return false;
    }
    
    public boolean isItalic()
    {
        return italic;
    }

    public boolean isBold()
    {
        return bold;
    }
}
