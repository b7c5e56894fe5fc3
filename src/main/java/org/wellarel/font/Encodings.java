/*
 * Builds two single-byte encoding tables and eight glyph-width tables once, when the class is
 * loaded. EncodingTable maps Unicode characters to byte codes; mapChar passes characters below
 * 0x80 through unchanged and gives '?' for anything it has no entry for. The static block fills
 * cp1252 by decoding every high byte through the JVM's Cp1252 charset. It fills pdf from the
 * Latin-1 range and then adds the PDF_DOC pairs. Last, it calls loadWidths, so the width arrays
 * are filled before any other class can read them. A missing charset or resource throws
 * IllegalStateException, which makes class initialization fail.
 */
package org.wellarel.font;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * The single-byte encodings the PDF writer uses (Windows-1252 and PDFDocEncoding) and the
 * character widths of the standard fonts Helvetica and Times in their four styles. The widths
 * come from the resource std14widths.txt beside this class; each table has 256 entries indexed
 * by the Windows-1252 code, as a fraction of the font size (0.556 means 0.556 * size).
 */
public class Encodings {

    /**
     * Maps a Unicode character to the byte of a single-byte encoding.
     */
    public static class EncodingTable {
        private final String name;
        /**
         * Keys are boxed Characters and values are boxed Integer codes; the static initializer
         * fills this map through put.
         */
        private final HashMap codes = new HashMap();

        EncodingTable(String name) {
            this.name = name;
        }

        void put(int code, char unicode) {
            // A second put for the same character replaces the earlier code, so the last call for
            // a character wins.
            codes.put(new Character(unicode), new Integer(code));
        }

        /**
         * @return the code of the character, or '?' if the encoding has none; characters below
         *         0x80 keep their value
         */
        public int mapChar(char c) {
            // Characters below 0x80 never reach the map, so the map only matters for characters at
            // 0x80 and above.
            if (c < 0x80) {
                return c;
            }
            Integer code = (Integer) codes.get(new Character(c));
            // The fallback '?' comes back as the int 63.
            return code == null ? '?' : code.intValue();
        }

        public String getName() {
            return name;
        }
    }

    /** Windows code page 1252 (WinAnsiEncoding). */
    public static final EncodingTable cp1252 = new EncodingTable("Cp1252");

    /** PDFDocEncoding, the encoding of PDF text strings. */
    public static final EncodingTable pdf = new EncodingTable("PDF");

    public static final double[] SANS_PLAIN_WIDTHS = new double[256];
    public static final double[] SANS_BOLD_WIDTHS = new double[256];
    public static final double[] SANS_ITALIC_WIDTHS = new double[256];
    public static final double[] SANS_BOLD_ITALIC_WIDTHS = new double[256];
    public static final double[] SERIF_PLAIN_WIDTHS = new double[256];
    public static final double[] SERIF_BOLD_WIDTHS = new double[256];
    public static final double[] SERIF_ITALIC_WIDTHS = new double[256];
    public static final double[] SERIF_BOLD_ITALIC_WIDTHS = new double[256];

    /** PDFDocEncoding codes that differ from Latin-1, with their characters. */
    private static final char[][] PDF_DOC = {
        { 0x18, '\u02d8' }, { 0x19, '\u02c7' }, { 0x1a, '\u02c6' }, { 0x1b, '\u02d9' },
        { 0x1c, '\u02dd' }, { 0x1d, '\u02db' }, { 0x1e, '\u02da' }, { 0x1f, '\u02dc' },
        { 0x80, '\u2022' }, { 0x81, '\u2020' }, { 0x82, '\u2021' }, { 0x83, '\u2026' },
        { 0x84, '\u2014' }, { 0x85, '\u2013' }, { 0x86, '\u0192' }, { 0x87, '\u2044' },
        { 0x88, '\u2039' }, { 0x89, '\u203a' }, { 0x8a, '\u2212' }, { 0x8b, '\u2030' },
        { 0x8c, '\u201e' }, { 0x8d, '\u201c' }, { 0x8e, '\u201d' }, { 0x8f, '\u2018' },
        { 0x90, '\u2019' }, { 0x91, '\u201a' }, { 0x92, '\u2122' }, { 0x93, '\ufb01' },
        { 0x94, '\ufb02' }, { 0x95, '\u0141' }, { 0x96, '\u0152' }, { 0x97, '\u0160' },
        { 0x98, '\u0178' }, { 0x99, '\u017d' }, { 0x9a, '\u0131' }, { 0x9b, '\u0142' },
        { 0x9c, '\u0153' }, { 0x9d, '\u0161' }, { 0x9e, '\u017e' }, { 0xa0, '\u20ac' }
    };

    static {
        // Decodes each byte from 0x80 to 0xFF on its own through a one-byte buffer that is reused.
        byte[] b = new byte[1];
        for (int i = 0x80; i < 0x100; i++) {
            b[0] = (byte) i;
            try {
                String s = new String(b, "Cp1252");
                // Bytes the charset leaves undefined decode to U+FFFD and are skipped, so no
                // character maps to those codes.
                if (s.charAt(0) != '\ufffd') {
                    cp1252.put(i, s.charAt(0));
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException("Cp1252 is not supported");
            }
        }
        // Latin-1 identity for 0xA1 to 0xFF, leaving out 0xAD; the PDF_DOC loop below runs after
        // this one.
        for (int i = 0xa1; i < 0x100; i++) {
            if (i != 0xad) {
                pdf.put(i, (char) i);
            }
        }
        for (int i = 0; i < PDF_DOC.length; i++) {
            // Each pair keeps its code in a char column, which put widens back to int.
            pdf.put(PDF_DOC[i][0], PDF_DOC[i][1]);
        }
        loadWidths();
    }

    private static void loadWidths() {
        // The name has no leading slash, so it resolves inside this class's package.
        InputStream in = Encodings.class.getResourceAsStream("std14widths.txt");
        if (in == null) {
            throw new IllegalStateException("resource org/wellarel/font/std14widths.txt is missing");
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                // Comment lines and lines without '=' are skipped; the text before '=' names the
                // target array.
                if (line.startsWith("#") || eq < 0) {
                    continue;
                }
                double[] table = tableFor(line.substring(0, eq).trim());
                if (table == null) {
                    continue;
                }
                // Values are comma-separated thousandths of the font size, so the token "556"
                // stores 0.556. Tokens past 256 are ignored, and a line with fewer tokens leaves
                // the rest of the array at 0.0. A token that is not an integer throws
                // NumberFormatException.
                StringTokenizer st = new StringTokenizer(line.substring(eq + 1), ",");
                for (int i = 0; i < 256 && st.hasMoreTokens(); i++) {
                    table[i] = Integer.parseInt(st.nextToken().trim()) / 1000.0;
                }
            }
            reader.close();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read std14widths.txt: " + e.getMessage());
        }
    }

    /**
     * Returns the array whose field name equals the key, or null for any other key, so unknown
     * lines are ignored.
     */
    private static double[] tableFor(String name) {
        if ("SANS_PLAIN_WIDTHS".equals(name)) return SANS_PLAIN_WIDTHS;
        if ("SANS_BOLD_WIDTHS".equals(name)) return SANS_BOLD_WIDTHS;
        if ("SANS_ITALIC_WIDTHS".equals(name)) return SANS_ITALIC_WIDTHS;
        if ("SANS_BOLD_ITALIC_WIDTHS".equals(name)) return SANS_BOLD_ITALIC_WIDTHS;
        if ("SERIF_PLAIN_WIDTHS".equals(name)) return SERIF_PLAIN_WIDTHS;
        if ("SERIF_BOLD_WIDTHS".equals(name)) return SERIF_BOLD_WIDTHS;
        if ("SERIF_ITALIC_WIDTHS".equals(name)) return SERIF_ITALIC_WIDTHS;
        if ("SERIF_BOLD_ITALIC_WIDTHS".equals(name)) return SERIF_BOLD_ITALIC_WIDTHS;
        return null;
    }
}
