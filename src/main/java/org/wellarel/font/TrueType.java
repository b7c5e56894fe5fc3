/*
 * Parses a TrueType font file, or one font inside a TrueType collection, and produces what a PDF
 * writer needs to embed it as a Type0 font with a CIDFontType2 descendant and Identity-H encoding.
 * The font bytes come from a ResourceCache or are handed in directly. The constructors split the
 * name into base file, collection index and style suffix. loadFontFile and parseFont then read the
 * table directory, names, metrics, kerning and character maps into fields. Later calls map text to
 * glyph IDs and widths and collect the used glyphs into a map of GlyphInfo; that map becomes the
 * font descriptor, the width array, the CIDSet bitmap and the ToUnicode CMap. After decodeUTF32, a
 * supplementary-plane character travels through the code as its glyph ID held in a single char.
 */
package org.wellarel.font;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.wellarel.cache.ResourceCache;
import org.wellarel.font.kerning.KerningSubtable;
import org.wellarel.font.kerning.KerningTable;

public class TrueType {

    /**
     * Shared AWT layout context with an identity transform and with anti-aliasing and fractional
     * metrics on, so glyph positions come back unrounded.
     */
    private static final FontRenderContext renderContext = new FontRenderContext(null, true, true);

    /**
     * Maps a four-character table tag, such as "head" or "CFF ", to an int pair {offset, length};
     * the readers seek to these offsets directly as positions in fontBytes.
     */
    private HashMap tables;
    private String fileName = null;
    private String baseName;
    /**
     * Text after ".ttc_" in the name, such as "1", or empty for a standalone file; parseFont reads
     * it as the index of the font in the collection.
     */
    private String collectionIndex = "";
    /**
     * Position of the chosen font's offset table: taken from the collection header for a .ttc and
     * otherwise 0; it is also passed to the subsetter.
     */
    private int fontOffset = 0;
    private String postScriptName;
    /**
     * Each row is {platformID, encodingID, languageID, text} for one name record, in table order;
     * the getters return column 3.
     */
    private String[][] fullNames;
    private String[][] familyNames;
    private String[][] styleNames;

    /**
     * One of ",Bold", ",Italic" or ",BoldItalic" cut from the requested name, or empty; it is
     * appended to the subset font name and to error messages.
     */
    private String styleSuffix = "";

    private boolean fixedPitch = false;

    private double italicAngle;

    /**
     * readCmapTable resets this to false and sets it only when a Windows symbol subtable (platform
     * 3, encoding 0) exists. When true, lookups use charMap and Cp1252 bytes instead of
     * winUnicodeMap and UTF-16 units.
     */
    private boolean symbolicCmap = true;

    /**
     * Set by detectCff when a "CFF " table exists; cffOffset holds that table's start, and the
     * descriptor then refers to the file as FontFile3.
     */
    private boolean isCff = false;
    protected int cffOffset;

    private HeadTable head = new HeadTable();

    private HheaTable hhea = new HheaTable();

    private Os2Table os2 = new Os2Table();
    /**
     * Advances from hmtx, already scaled to thousandths of an em, one per long metric record;
     * advanceWidth reuses the last entry for higher glyph IDs.
     */
    private int[] advanceWidths;
    /**
     * Glyph count from maxp, or 0x10000 without maxp; it bounds the glyph-ID-as-char test in
     * setUsedChars and sizes the KerningTable.
     */
    private int numGlyphs;

    /**
     * Code to int[] {glyphId, width}, filled from the Mac Roman subtable and replaced by the
     * symbol subtable when one exists; this map is used while symbolicCmap is true.
     */
    private HashMap charMap;
    /**
     * Windows Unicode BMP subtable (3,1, format 4) as code point to int[] {glyphId, width}; the
     * map used for non-symbolic fonts.
     */
    private HashMap winUnicodeMap;
    /**
     * Format 12 subtable (3,10) mapping a code point to an Integer glyph ID, with no width, unlike
     * the other maps.
     */
    private HashMap utf32Map;
    /**
     * Glyph IDs, not code points, of every format 12 entry above U+FFFF; other methods use
     * membership here to recognise a char that already holds a glyph ID.
     */
    private HashSet supplementaryCodes;
    protected KerningTable kerning;

    /**
     * Full file bytes, the whole collection for a .ttc, kept after parsing for subsetting and for
     * building an AWT Font in processLigatures.
     */
    private byte[] fontBytes;

    /**
     * Indexed by single-byte code; in the symbolic path setUsedChars reads it to give each glyph
     * its character.
     */
    protected char[] charTable = new char[256];

    protected int[] charCodes = new int[256];

    protected String[] charNames = new String[256];

    /**
     * Open only while parseFont runs; its finally block closes it.
     */
    private FontDataReader reader;
    /**
     * OS/2 table version, which decides how many bytes readFontHeaders skips before capHeight.
     */
    int os2Version;
    /**
     * Prefix cached by randomSubsetPrefix, so every name this instance builds carries the same
     * one.
     */
    private String subsetPrefix;

    /**
     * Mask for a bit position 0 to 7 inside a byte, most significant bit first, as the CIDSet
     * bitmap layout needs.
     */
    private static final byte bitMasks[] = { (byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };

    /**
     * Fetches the bytes through the cache. Example name "fonts/x.ttc_1,Bold": styleSuffix ",Bold",
     * nameWithoutStyle "fonts/x.ttc_1", baseName "fonts/x.ttc", collectionIndex "1".
     */
    public TrueType(ResourceCache cache, String name) throws IOException {
        this.fileName = name;

        String nameWithoutStyle = stripStyleSuffix(name);

        baseName = truncateAfterTtc(nameWithoutStyle);

        // baseName is shorter only when truncateAfterTtc cut at ".ttc_"; the +1 skips the
        // underscore.
        if (baseName.length() < nameWithoutStyle.length()) {
            collectionIndex = nameWithoutStyle.substring(baseName.length() + 1);
        }

        if (nameWithoutStyle.length() < name.length()) {
            styleSuffix = name.substring(nameWithoutStyle.length());
        }

        // Runs last because loadFontFile fetches by baseName and parseFont needs collectionIndex
        // and styleSuffix.
        loadFontFile(cache);
    }

    /**
     * Same name splitting as the cache constructor, but the given bytes are parsed, so the cache
     * is asked only for its kerning setting.
     */
    public TrueType(byte bytes[], String name, ResourceCache cache) throws IOException {
        this.fontBytes = bytes;
        this.fileName = name;

        String nameWithoutStyle = stripStyleSuffix(name);

        baseName = truncateAfterTtc(nameWithoutStyle);

        if (baseName.length() < nameWithoutStyle.length()) {
            collectionIndex = nameWithoutStyle.substring(baseName.length() + 1);
        }

        if (nameWithoutStyle.length() < name.length()) {
            styleSuffix = name.substring(nameWithoutStyle.length());
        }

        loadFontFile(cache);
    }

    /**
     * Collects the glyphs text needs into a map keyed by glyph ID with GlyphInfo values, the shape
     * that getCIDFontType2, getCIDSet, getToUnicode and getOptimizedFontBytes take. Repeated
     * characters collapse into one entry.
     */
    public HashMap setUsedChars(String text, HashSet extraGlyphs) {
        HashMap chars = new HashMap();

        int i, len = text.length();
        char ch;
        int[] results;
        Integer w;

        // Symbol fonts: the text is encoded to Cp1252 bytes and each byte value is looked up in
        // charMap, whose keys are single-byte codes after masking.
        if (isDecoFont()) {
            byte[] bb = encodeString(text, "Cp1252");
            len = bb.length;

            for (i = 0; i < len; i++) {
                results = lookupChar(bb[i] & 0xFF);

                if (results != null) {
                    GlyphInfo gi = new GlyphInfo();
                    gi.glyphId = results[0];
                    gi.setUnicode(charTable[bb[i] & 0xFF]);
                    gi.width = results[1];
                    chars.put(results[0], gi);
                }
            }
        }
        else {
            // Other fonts: each UTF-16 unit is looked up. A char substituted by decodeUTF32 holds
            // a glyph ID, so it usually misses the cmap and falls into the branch below.
            for (i = 0; i < len; i++) {
                ch = text.charAt(i);

                results = lookupChar(ch);

                if (results == null) {
                    w = new Integer(ch);

                    // A char above the glyph count cannot be a glyph ID, and a char outside
                    // supplementaryCodes is a character the font lacks; both are dropped.
                    if (ch > numGlyphs) {
                        continue;
                    }

                    if (supplementaryCodes == null || !supplementaryCodes.contains(w)) {
                        continue;
                    }

                    if (!chars.containsKey(w)) {
                        // Recovers the code point mapped to this glyph and packs its surrogate
                        // pair as high unit << 16 | low unit; for example U+1F600 becomes
                        // 0xD83DDE00, which getToUnicode writes as eight hex digits.
                        int unicodeValue = ch;

                        if (supplementaryCodes != null && utf32Map != null && supplementaryCodes.contains(w)) {
                            Integer c = reverseUtf32Key(w, utf32Map.keySet().iterator());

                            if (c != null) {
                                String rs = convertFromUtf32(c);
                                unicodeValue = (rs.charAt(0) & 0xFFFF) << 16 | (rs.charAt(1) & 0xFFFF);

                            }
                        }

                        GlyphInfo gi = new GlyphInfo();
                        gi.glyphId = ch;
                        gi.setUnicode(ch);
                        gi.unicodeValue = unicodeValue;
                        // The char itself is the glyph index for hmtx.
                        gi.width = advanceWidth(ch);

                        chars.put(w, gi);
                    }
                }
                else {
                    // A supplementary glyph-ID char is its own key; any other char is keyed by the
                    // glyph the cmap gives.
                    w = new Integer(isSupplementary(ch) ? ch : results[0]);

                    if (!chars.containsKey(w)) {
                        GlyphInfo gi = new GlyphInfo();
                        gi.glyphId = w;
                        gi.width = results[1];

                        gi.setUnicode(ch);

                        // A four-element result means lookupChar found a code point for this glyph
                        // in the format 12 map; element 3 is its packed surrogate pair.
                        if (results.length == 4) {
                            gi.unicodeValue = results[3];
                        }
                        chars.put(w, gi);
                    }
                }
            }

            // Caller-supplied glyphs go in last and replace entries with the same glyph ID; the
            // symbolic path does not merge them.
            GlyphInfo[] resultArray = (GlyphInfo[]) extraGlyphs.toArray(new GlyphInfo[extraGlyphs.size()]);

            for (i = 0; i < resultArray.length; i++) {
                GlyphInfo fii = resultArray[i];

                chars.put(new Integer(fii.glyphId), fii);
            }
        }

        for (Iterator iter = chars.keySet().iterator(); iter.hasNext();) {
            Object key = iter.next();
            if (chars.get(key) == null) {
                chars.remove(key);
            }
        }

        return chars;
    }

    /**
     * Reverse lookup: each element of unicodes is compared with the glyph IDs in the active cmap
     * and replaced by the code that maps to it, so the input holds glyph IDs. Positions with no
     * match stay 0 and are left out of the result. When several codes share a glyph, the one
     * iterated last in HashMap order wins. The cost is map entries times input length.
     */
    public String convertToString(int[] unicodes, boolean isCff) {
        int[] results;
        HashMap cmap = null;

        int len = unicodes.length;
        int[] res = new int[len];

        for (int i = 0; i < res.length; i++) {
            res[i] = 0;
        }

        // Same map choice as lookupChar: winUnicodeMap for non-symbolic fonts and charMap for
        // symbolic ones; when the chosen map is missing the result is "".
        if (!symbolicCmap && winUnicodeMap != null) {
            cmap = winUnicodeMap;
        }

        if (symbolicCmap && charMap != null) {
            cmap = charMap;
        }

        if (cmap == null) {
            return "";
        }

        for (Iterator iter = cmap.keySet().iterator(); iter.hasNext();) {
            Integer key = (Integer) iter.next();

            results = (int[]) cmap.get(key);

            if (results == null) {
                continue;
            }

            for (int j = 0; j < unicodes.length; j++) {
                if (results[0] == unicodes[j]) {
                    res[j] = key.intValue();
                }
            }
        }

        StringBuffer text = new StringBuffer();

        for (int i = 0; i < res.length; i++) {
            if (res[i] == 0) {
                continue;
            }

            text.append((char) res[i]);
        }

        return text.toString();
    }

    /**
     * Finds a character code whose glyph equals the argument, which is compared as a glyph ID,
     * trying the Windows Unicode map before charMap. With several matches, HashMap order decides;
     * 0 means none was found.
     */
    public int getCharByCode(int unicode) {
        int[] results;

        if (winUnicodeMap != null) {
            for (Iterator iter = winUnicodeMap.keySet().iterator(); iter.hasNext();) {
                Integer key = (Integer) iter.next();

                results = (int[]) winUnicodeMap.get(key);

                if (results == null || results[0] != unicode) {
                    continue;
                }

                return key.intValue();
            }
        }

        if (charMap != null) {
            for (Iterator iter = charMap.keySet().iterator(); iter.hasNext();) {
                Integer key = (Integer) iter.next();

                results = (int[]) charMap.get(key);

                if (results == null || results[0] != unicode) {
                    continue;
                }

                return key.intValue();
            }
        }

        return 0;
    }

    /**
     * Builds the glyph-ID string for an Identity-H show operator as four lowercase hex digits per
     * glyph; for example glyphs 36 and 69 give "00240045". Characters without a glyph are skipped,
     * and chars in supplementaryCodes are written directly as the glyph IDs they hold.
     */
    public String convertToHex(String text) {
        StringBuffer res = new StringBuffer();

        int len = text.length(), i;
        char ch;
        int[] results;

        if (isDecoFont()) {
            byte[] bb = encodeString(text, "Cp1252");

            for (byte element : bb) {
                results = lookupChar(element & 0xFF);

                if (results != null) {
                    res.append(asHex(results[0]));
                }
            }
        }
        else {
            for (i = 0; i < len; i++) {
                ch = text.charAt(i);

                if (isSupplementary(ch)) {
                    res.append(asHex(ch));
                }
                else {
                    results = lookupChar(ch);

                    if (results != null) {
                        res.append(asHex(results[0]));
                    }
                }
            }
        }

        return res.toString();
    }

    public boolean hasUTF32Map() {
        return utf32Map != null;
    }

    /**
     * Gives the format 12 glyph for a code point, or -1 when there is no format 12 map or no
     * entry; decodeUTF32 keeps the original pair on -1.
     */
    public int resolveUTF32(int code) {
        if (utf32Map == null) {
            return -1;
        }

        Integer code32 = (Integer) utf32Map.get(code);

        if (code32 == null) {
            return -1;
        }

        return code32.intValue();
    }

    /**
     * Hands the whole file, the used-glyph map built by setUsedChars and the collection offset to
     * FontSubsetter, which reads through its own new FontDataReader.
     */
    public byte[] getOptimizedFontBytes(HashMap used) throws IOException {
        FontSubsetter subsetter = new FontSubsetter(fileName, new FontDataReader(fontBytes), used, fontOffset, false);

        return subsetter.subset();
    }

    /**
     * Builds the body of a FontDescriptor dictionary. Metrics are converted from font units to
     * thousandths of an em by integer division; for example typoAscender 1638 at 2048 units per em
     * gives 799.
     */
    public String getFontDescriptor(int fontFileRef, int cidSetRef, boolean subset) throws IOException {
        StringBuffer buf = new StringBuffer();

        String ss = "_PDF_Subset";

        buf.append("/Type /FontDescriptor\n");

        buf.append("/Ascent ").append("" + os2.typoAscender * 1000 / head.unitsPerEm).append("\n");
        buf.append("/CapHeight ").append("" + os2.capHeight * 1000 / head.unitsPerEm).append("\n");
        buf.append("/Descent ").append("" + os2.typoDescender * 1000 / head.unitsPerEm).append("\n");
        buf.append("/FontBBox [");
        buf.append(" " + head.xMin * 1000 / head.unitsPerEm);
        buf.append(" " + head.yMin * 1000 / head.unitsPerEm);
        buf.append(" " + head.xMax * 1000 / head.unitsPerEm);
        buf.append(" " + head.yMax * 1000 / head.unitsPerEm);
        buf.append(" ]\n");

        // With subset the name becomes postScriptName + styleSuffix + "_PDF_Subset", for example
        // "Foo,Bold_PDF_Subset"; without it, the plain PostScript name.
        buf.append("/FontName /").append(subset ? postScriptName + styleSuffix + ss : postScriptName).append("\n");
        buf.append("/ItalicAngle ").append("" + italicAngle).append("\n");

        // StemV is a constant and is not read from the font.
        buf.append("/StemV 80\n");

        // A reference of 0 or below leaves out the embedded font file entry.
        if (fontFileRef > 0) {
            if (isCff) {
                buf.append("/FontFile3 ").append(fontFileRef).append(" 0 R\n");
            }
            else {
                buf.append("/FontFile2 ").append(fontFileRef).append(" 0 R\n");
            }
        }

        // Descriptor flag bits: 1 FixedPitch, 4 Symbolic, 32 Nonsymbolic, 64 Italic, 262144
        // ForceBold; exactly one of Symbolic and Nonsymbolic is set. A monospaced, italic,
        // non-symbolic font gives 1 + 32 + 64 = 97.
        int flags = 0;

        if (fixedPitch) {
            flags = flags | 1 << 0;
        }

        flags = flags | (symbolicCmap ? 1 << 2 : 1 << 5);

        // macStyle bit 1 is italic, bit 0 is bold
        if ((head.macStyle & 2) != 0) {
            flags = flags | 1 << 6;
        }
        if ((head.macStyle & 1) != 0) {
            flags = flags | 1 << 18;
        }

        buf.append("/Flags ").append(flags).append("\n");

        if (cidSetRef > 0) {
            buf.append("/CIDSet ").append("" + cidSetRef).append(" 0 R\n");
        }

        return buf.toString();
    }

    /**
     * Builds the CIDFontType2 dictionary. /CIDToGIDMap /Identity makes each CID equal its glyph
     * ID, and only widths other than /DW 1000 go into /W. Null values are removed through the
     * values() view, which also removes them from the caller's map.
     */
    public String getCIDFontType2(int fontDescriptorRef, HashMap fontGlyphs, String ordering, String registry,
            boolean subset) throws IOException {
        Collection values = fontGlyphs.values();

        for (Iterator iter = values.iterator(); iter.hasNext();) {
            Object key = iter.next();

            if (key == null)
                iter.remove();
        }

        GlyphInfo[] fontGlyphsArray = (GlyphInfo[]) values.toArray(new GlyphInfo[values.size()]);

        // Sorted ascending by glyph ID so consecutive IDs can share one /W run.
        Arrays.sort(fontGlyphsArray, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((GlyphInfo) o1).glyphId - ((GlyphInfo) o2).glyphId;
            }
        });

        StringBuffer buf = new StringBuffer();

        buf.append("/Type /Font\n");
        buf.append("/Subtype /CIDFontType2\n");
        buf.append("/CIDToGIDMap /Identity\n");
        buf.append("/BaseFont /").append(getExternalName(subset)).append("\n");
        buf.append("/FontDescriptor ").append("" + fontDescriptorRef).append(" 0 R\n");
        buf.append("/CIDSystemInfo <<\n");
        buf.append("\t/Ordering ").append(ordering).append("\n");
        buf.append("\t/Supplement 0\n");
        buf.append("\t/Registry ").append(registry).append("\n");
        buf.append("\n>>\n");

        buf.append("/DW 1000\n");

        // /W holds a start ID followed by bracketed widths for consecutive IDs. Glyphs 3 (500), 4
        // (600), 7 (1000) and 9 (250) give "[3[500 600]9[250]]"; glyph 7 is left to /DW, and the
        // gap before 9 starts a new run. lastId begins at -10, so the first glyph always opens a
        // run.
        StringBuffer w = new StringBuffer("[");
        boolean separatedRanges = true;
        int lastId = -10;

        for (int i = 0; i < fontGlyphsArray.length; i++) {
            GlyphInfo fontGlyph = fontGlyphsArray[i];

            if (fontGlyph.width == 1000) {
                continue;
            }

            int glyphId = fontGlyph.glyphId;

            if (glyphId == lastId + 1) {
                w.append(" ").append(fontGlyph.width);
            }
            else {
                // Closes the previous run, except before the first one.
                if (!separatedRanges) {
                    w.append("]");
                }

                separatedRanges = false;

                w.append(glyphId).append("[").append(fontGlyph.width);
            }

            lastId = glyphId;
        }

        // A lone "[" means every glyph is 1000 wide and /W is left out; otherwise the last run and
        // the array are closed together.
        if (w.length() > 1) {
            w.append("]]");

            buf.append("/W ").append(w.toString()).append("\n");
        }

        return buf.toString();
    }

    /**
     * Builds the CIDSet bitmap, in which bit g, counted from the most significant bit of each
     * byte, is set for each used glyph g; glyph 10 sets 0x20 in byte 1. The length comes from the
     * highest glyph ID, so a highest ID of 10 gives 2 bytes. Returns null when no glyphs remain;
     * null values are removed from the caller's map as in getCIDFontType2.
     */
    public byte[] getCIDSet(HashMap lookup) throws IOException {
        Collection values = lookup.values();

        for (Iterator iter = values.iterator(); iter.hasNext();) {
            Object key = iter.next();

            if (key == null)
                iter.remove();
        }

        GlyphInfo[] fontGlyphsArray = (GlyphInfo[]) values.toArray(new GlyphInfo[values.size()]);

        Arrays.sort(fontGlyphsArray, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((GlyphInfo) o1).glyphId - ((GlyphInfo) o2).glyphId;
            }
        });

        if (fontGlyphsArray.length == 0) {
            return null;
        }

        byte[] cidSetBytes = new byte[fontGlyphsArray[fontGlyphsArray.length - 1].glyphId / 8 + 1];

        for (int i = 0; i < fontGlyphsArray.length; i++) {
            GlyphInfo fontGlyph = fontGlyphsArray[i];

            int glyphId = fontGlyph.glyphId;

            cidSetBytes[glyphId / 8] |= bitMasks[glyphId % 8];
        }

        return cidSetBytes;
    }

    /**
     * Builds the ToUnicode CMap that maps glyph IDs back to characters for text extraction. Each
     * glyph gets its own single-entry bfrange whose start and end are the same ID. Returns "" when
     * the map holds no glyphs, and removes null values from the caller's map like the methods
     * above.
     */
    public String getToUnicode(HashMap lookup) throws IOException {
        Collection values = lookup.values();

        for (Iterator iter = values.iterator(); iter.hasNext();) {
            Object key = iter.next();

            if (key == null)
                iter.remove();
        }

        GlyphInfo[] fontGlyphsArray = (GlyphInfo[]) values.toArray(new GlyphInfo[values.size()]);

        Arrays.sort(fontGlyphsArray, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((GlyphInfo) o1).glyphId - ((GlyphInfo) o2).glyphId;
            }
        });

        if (fontGlyphsArray.length == 0) {
            return "";
        }

        StringBuffer res = new StringBuffer();

        // The first and last elements of the sorted array bound the two-byte code space.
        res.append("/CIDInit /ProcSet findresource begin\n").append("12 dict begin\n").append("begincmap\n")
                .append("/CIDSystemInfo\n").append("<<\n\t/Registry (Adobe)\n").append("\t/Supplement 0\n")
                .append("\t/Ordering (UCS)\n").append(">> def\n").append("/CMapType 2 def\n")
                .append("/CMapName /Adobe-Identity-UCS def\n").append("1 begincodespacerange\n")
                .append(
                        toHexBracket(fontGlyphsArray[0].glyphId)
                                + toHexBracket(fontGlyphsArray[fontGlyphsArray.length - 1].glyphId) + "\n")
                .append("endcodespacerange\n");

        // Entries are written in blocks of at most 100, each headed by its own count; 250 glyphs
        // give blocks of 100, 100 and 50. listLength counts down the entries left in the current
        // block.
        int listLength = 0;

        for (int i = 0; i < fontGlyphsArray.length; i++) {

            if (listLength == 0) {
                if (i != 0) {
                    res.append("endbfrange\n");
                }
                listLength = Math.min(100, fontGlyphsArray.length - i);

                res.append(listLength).append(" beginbfrange\n");
            }

            listLength--;

            GlyphInfo fontGlyph = fontGlyphsArray[i];

            String gid = toHexBracket(fontGlyph.glyphId);

            // A nonzero packed value is written as eight hex digits: the concatenation followed by
            // substring keeps the last eight characters, so 0x41 becomes "00000041" and 0xD83DDE00
            // stays whole.
            if (fontGlyph.unicodeValue != 0) {
                String hexValue = Integer.toHexString(fontGlyph.unicodeValue);

                if (hexValue.length() < 8) {
                    hexValue = ("00000000" + hexValue).substring(hexValue.length());
                }

                hexValue = "<" + hexValue + ">";

                res.append(gid).append(gid).append(hexValue).append("\n");

            }
            else {
                // Otherwise every character stored on the glyph is written as four hex digits,
                // with zeros skipped, so a glyph carrying several characters maps to all of them.
                res.append(gid).append(gid).append(toHex(fontGlyph.unicodeChars)).append("\n");
            }
        }

        res.append("endbfrange\n").append("endcmap\n")
                .append("CMapName currentdict /CMap defineresource pop\n").append("end end\n");

        return res.toString();
    }

    /**
     * Top-level Type0 dictionary pointing to the CIDFontType2 descendant, with /ToUnicode only for
     * a positive reference. Its BaseFont matches the descendant's because the subset prefix is
     * cached.
     */
    public String getFontBaseType(int desendantFontRef, int toUnicodeRef, boolean subset) {
        StringBuffer buf = new StringBuffer();

        buf.append("/Type /Font\n");
        buf.append("/Subtype /Type0\n");
        buf.append("/BaseFont /").append(getExternalName(subset)).append("\n");
        buf.append("/Encoding /").append("Identity-H").append("\n");
        buf.append("/DescendantFonts [ ").append("" + desendantFontRef).append(" 0 R ]\n");

        if (toUnicodeRef > 0) {
            buf.append("/ToUnicode ").append("" + toUnicodeRef).append(" 0 R\n");
        }

        return buf.toString();
    }

    /**
     * With subset, the name gets the six-letter tag and "+", for example "ABCDEF+Foo-Bold".
     */
    public String getExternalName(boolean subset) {
        String prefix = "";

        if (subset) {
            prefix = randomSubsetPrefix();
        }

        return prefix + postScriptName;
    }

    /**
     * Letters come from nextInt(25) + 65, codes 65 to 89, which is 'A' to 'Y'. The tag is built on
     * the first call and then reused, so every dictionary this instance builds names the font the
     * same way.
     */
    private String randomSubsetPrefix() {
        if (subsetPrefix != null) {
            return subsetPrefix;
        }

        Random rand = new Random();

        int lowerBound = 65, upperBound = 90;

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < 6; i++) {
            sb.append((char) (rand.nextInt(upperBound - lowerBound) + lowerBound));
        }

        sb.append("+");

        subsetPrefix = sb.toString();

        return subsetPrefix;
    }

    /**
     * Column 3 of the first name ID 4 record in table order; a font with no such record makes this
     * index throw.
     */
    public String getFullName() {
        return fullNames[0][3];
    }

    /**
     * One entry per matching platform, encoding and language record, in table order, so repeats
     * are possible.
     */
    public String[] getFullNames() {
        String[] names = new String[fullNames.length];

        for (int i = 0; i < fullNames.length; i++) {
            names[i] = fullNames[i][3];
        }

        return names;
    }

    /**
     * Text of the first family-name record; like getFullName, it throws when the font has none.
     */
    public String getFamilyName() {
        return familyNames[0][3];
    }

    public String[] getFamilyNames() {
        String[] names = new String[familyNames.length];

        for (int i = 0; i < familyNames.length; i++) {
            names[i] = familyNames[i][3];
        }

        return names;
    }

    /**
     * Text of the first subfamily record; like getFullName, it throws when the font has none.
     */
    public String getStyleName() {
        return styleNames[0][3];
    }

    public String[] getStyleNames() {
        String[] names = new String[styleNames.length];

        for (int i = 0; i < styleNames.length; i++) {
            names[i] = styleNames[i][3];
        }

        return names;
    }

    /**
     * Per-pair adjustments from the kern or GPOS data in thousandths of an em, or null when no
     * kerning was loaded (kerning off in the cache, no such tables, or no usable subtable).
     */
    public int[] getKerning(String text) {
        if (kerning == null)
            return null;

        return scaleKerning(kerning.getKerningAdjustments(this, text));
    }

    /**
     * Kerning tables hold font units; widths and the PDF text operators use thousandths of the em.
     */
    private int[] scaleKerning(int[] kernings) {
        // Scales in place, truncating toward zero: -150 units at 2048 per em becomes -73.
        if (kernings != null && head.unitsPerEm != 1000) {
            for (int i = 0; i < kernings.length; i++) {
                kernings[i] = kernings[i] * 1000 / head.unitsPerEm;
            }
        }
        return kernings;
    }

    /**
     * Width of text in thousandths of the font size. Surrogate pairs are first replaced by
     * glyph-ID chars, the form the lookups below expect.
     */
    public int getWidth(String text, Font font, boolean includeKerning) {
        if (text != null && this.hasUTF32Map()) {
            text = this.decodeUTF32(text);
        }

        // With an AWT Font and kerning requested, AWT layout decides: the last glyph's x position
        // in thousandths of the point size, plus that glyph's hmtx advance.
        if (includeKerning && font != null && text != null) {
            char[] chars = text.toCharArray();

            GlyphVector gv = font.layoutGlyphVector(renderContext, chars, 0, chars.length, Font.LAYOUT_LEFT_TO_RIGHT);

            if (gv.getNumGlyphs() == 0) {
                return 0;
            }

            return (int) (gv.getGlyphPosition(gv.getNumGlyphs() - 1).getX() * 1000 / font.getSize())
                    + advanceWidth(gv.getGlyphCode(gv.getNumGlyphs() - 1));
        }

        // Otherwise kerning comes from the font's own tables and is summed over the whole string.
        int kOffset = 0;

        if (kerning != null) {
            int[] kernings = scaleKerning(kerning.getKerningAdjustments(this, text));

            if (kernings != null) {
                for (int i = 0; i < kernings.length; i++) {
                    kOffset += kernings[i];
                }
            }
        }

        int width = 0;
        int glyphWidth = 0;
        int i, len;
        char[] chars;

        // Symbolic fonts measure Cp1252 bytes through charMap; other fonts measure chars through
        // winUnicodeMap, and a char missing from it is taken as a glyph index.
        if (symbolicCmap) {
            byte[] b = encodeString(text, "Cp1252");

            for (byte element : b) {
                width += glyphWidth(element & 0xFF, null);
            }
        }
        else {
            len = text.length();
            chars = text.toCharArray();

            if (len > 5) {
                // sorted so that repeated characters reuse the last looked-up width
                Arrays.sort(chars);

                width += glyphWidth(chars[0], "Identity-H");

                char prev = chars[0];

                // glyphWidth holds the width of prev and is looked up again only when the sorted
                // char changes, so "aaabbb" needs two lookups; sorting leaves the sum unchanged.
                glyphWidth = width;

                for (i = 1; i < len; i++) {
                    if (chars[i] != prev) {
                        glyphWidth = glyphWidth(chars[i], "Identity-H");

                        prev = chars[i];
                    }

                    width += glyphWidth;
                }
            }
            else {
                for (i = 0; i < len; i++) {
                    width += glyphWidth(chars[i], "Identity-H");
                }
            }
        }

        return width + kOffset;
    }

    /**
     * Accepts names that, lowercased and without a style suffix, end in .ttf or .otf or contain
     * ".ttc_" after the first character; anything else throws. Bytes are fetched from the cache by
     * baseName only when none were passed in.
     */
    private void loadFontFile(ResourceCache cache) throws IOException {
        String fname = fileName;

        String fnameLower = stripStyleSuffix(fname).toLowerCase();

        if (!fnameLower.endsWith(".ttf") && !fnameLower.endsWith(".otf") && !(fnameLower.indexOf(".ttc_") > 0)) {
            throw new IOException("unsupported file format: " + fname);
        }

        if (fontBytes == null) {
            fontBytes = cache.getObject(baseName, true);
        }

        parseFont(fontBytes, cache.isApplyKerning());
    }

    /**
     * True for fonts with a symbol cmap; those are measured and encoded one byte per character.
     */
    public boolean isDecoFont() {
        return symbolicCmap;
    }

    /**
     * Turns text into bytes for the named encoding; null text gives an empty array.
     */
    static final byte[] encodeString(String unicode, String enc) {
        if (unicode == null)
            return new byte[0];

        // No encoding: each char keeps only its low byte, so 0x0141 becomes 0x41.
        if (enc == null || enc.length() == 0) {
            int length = unicode.length();

            byte[] bytes = new byte[length];

            for (int i = 0; i < length; i++) {
                char ch = unicode.charAt(i);

                bytes[i] = (byte) ch;
            }

            return bytes;
        }
        else {
            Encodings.EncodingTable encTable = null;

            if (enc.equals("Cp1252")) {
                encTable = Encodings.cp1252;
            }
            else if (enc.equals("PDF")) {
                encTable = Encodings.pdf;
            }

            if (encTable != null) {
                int length = unicode.length();

                byte[] bytes = new byte[length];

                for (int i = 0; i < length; i++) {
                    char ch = unicode.charAt(i);

                    int res;
                    // Codes below 0x80 and from 0xA0 to 0xFF pass through unchanged; other chars
                    // go through the table's mapChar, and the result is cut to a byte.
                    if (ch < 0x80 || ch >= 0xA0 && ch <= 0xFF) {
                        res = ch;
                    }
                    else {
                        res = encTable.mapChar(ch);
                    }

                    bytes[i] = (byte) res;
                }

                return bytes;

            }
            else {
                // Identity-H: the byte order mark FE FF, then each char as two big-endian bytes,
                // so n chars give 2n + 2 bytes.
                if (enc.equals("Identity-H")) {
                    char[] chars = unicode.toCharArray();
                    byte[] bytes = new byte[chars.length * 2 + 2];

                    int length = chars.length;
                    int i;
                    char ch;

                    i = 0;

                    // UTF-16BE byte order mark
                    bytes[i++] = (byte) 0xFE;
                    bytes[i++] = (byte) 0xFF;

                    for (int j = 0; j < length; j++) {
                        ch = chars[j];

                        bytes[i++] = (byte) (ch >> 8);
                        bytes[i++] = (byte) (ch & 0xFF);
                    }

                    return bytes;

                }
                else {
                    // Any other name goes to the Java charset of that name; an unknown charset
                    // prints the exception and yields null.
                    try {
                        return unicode.getBytes(enc);
                    }
                    catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }
        }
    }

    /**
     * Four hex digits inside angle brackets: "a" gives "<000a>" and "1f4" gives "<01f4>".
     */
    private static String toHexBracket(int i) {
        String hexValue = Integer.toHexString(i);

        return "<0000".substring(0, 5 - hexValue.length()) + hexValue + ">";
    }

    /**
     * Writes four-digit hex for each nonzero entry inside one pair of angle brackets: {0x66, 0x69,
     * 0} gives "<00660069>".
     */
    public static String toHex(int[] chars) {
        StringBuilder sb = new StringBuilder();

        sb.append("<");

        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == 0)
                continue;

            String value = Integer.toHexString(chars[i]);

            sb.append(("0000".substring(0, 4 - value.length())));

            sb.append(value);
        }

        sb.append(">");

        return sb.toString();
    }

    /**
     * Lowercase hex padded to four digits, so 42 gives "002a".
     */
    public static String asHex(int c) {
        String s = Integer.toHexString(c);

        return "0000".substring(0, 4 - s.length()) + s;
    }

    /**
     * Reads the table directory and then the tables in a fixed order: names, then head, hhea,
     * maxp, kern, GPOS, OS/2 and post, then hmtx, then cmap. The order matters: readHmtx needs
     * unitsPerEm and numberOfHMetrics, and the cmap readers store an advance width in every entry,
     * so the widths must be loaded first.
     */
    private void parseFont(byte fontBytes[], boolean applyKerning) throws IOException {

        String fileName = this.fileName;

        tables = new HashMap();

        reader = new FontDataReader(fontBytes);

        try {

            // A collection header holds the 'ttcf' tag, a version (skipped), the font count and
            // one 32-bit offset per font; skipping idx entries lands on the chosen offset, so
            // index 2 skips 8 bytes.
            if (collectionIndex.length() > 0) {
                int idx = Integer.parseInt(collectionIndex);

                if (idx < 0) {
                    throw new IOException("The font index in the collection " + fileName
                            + " should be positive.");
                }

                String mainTag = reader.readString(4);

                if (!mainTag.equals("ttcf")) {
                    throw new IOException(fileName + " is invalid TT collection file.");
                }

                reader.skip(4);

                int numFonts = reader.readInt();

                if (idx >= numFonts) {
                    throw new IOException("The font index in the collection " + fileName
                            + " should be less than " + (numFonts - 1) + ". Actual value is " + idx);
                }

                reader.skip(idx * 4);

                fontOffset = reader.readInt();
            }

            // The offset table holds the sfnt version and the table count, followed by
            // searchRange, entrySelector and rangeShift, which are skipped.
            reader.seek(fontOffset);

            int tag = reader.readInt();

            // 'OTTO'
            if (tag == 0x4F54544F) {
                throw new IOException(fileName
                        + " is .OTF font file with currently unsupported PostScript outlines ('CFF' glyph table instead of 'loca').");
            }
            else if (tag != 0x00010000) {
                // Only the TrueType 1.0 sfnt version 0x00010000 gets past this point.
                throw new IOException(fileName + " is invalid TTF file.");
            }

            int numTables = reader.readUnsignedShort();

            reader.skip(6);

            // Each 16-byte directory record holds tag, checksum (skipped), offset and length.
            for (int i = 0; i < numTables; i++) {
                String tableName = reader.readString(4);

                reader.skip(4);

                int offset = reader.readInt();
                int length = reader.readInt();

                int tblOffsets[] = { offset, length };

                this.tables.put(tableName, tblOffsets);
            }

            detectCff();

            postScriptName = readPostScriptName(reader);

            int idx = 0;

            // Drops everything up to and including the first '/', so "X/Foo" becomes "Foo".
            if (postScriptName != null && (idx = postScriptName.indexOf('/')) >= 0) {
                postScriptName = postScriptName.substring(idx + 1);
            }

            // Name IDs 4, 1 and 2 are the full, family and subfamily names.
            fullNames = readNameRecords(reader, 4);

            familyNames = readNameRecords(reader, 1);

            styleNames = readNameRecords(reader, 2);

            readFontHeaders(reader, applyKerning);

            readHmtx(reader);

            readCmapTable(reader);
        }
        finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Removes at most one of three style suffixes; they cannot shadow one another, because
     * ",BoldItalic" ends with neither ",Bold" nor ",Italic".
     */
    private static String stripStyleSuffix(String name) {
        if (name.endsWith(",Bold")) {
            return name.substring(0, name.length() - 5);
        }
        else if (name.endsWith(",Italic")) {
            return name.substring(0, name.length() - 7);
        }
        else if (name.endsWith(",BoldItalic")) {
            return name.substring(0, name.length() - 11);
        }

        return name;
    }

    /**
     * Cuts just after ".ttc" when an underscore follows, ignoring case, so "A.TTC_0" becomes
     * "A.TTC".
     */
    private static String truncateAfterTtc(String name) {
        int idx = name.toLowerCase().indexOf(".ttc_");

        if (idx < 0) {
            return name;
        }

        return name.substring(0, idx + 4);
    }

    private void detectCff() {
        int[] cffTable = (int[]) tables.get("CFF ");

        if (cffTable != null) {
            isCff = true;
            cffOffset = cffTable[0];
        }
    }

    /**
     * Returns the text of the first name ID 6 record with spaces turned into '-', read as UTF-16
     * for platforms 0 and 3 and as single-byte text otherwise; without such a record it falls back
     * to the file name with the same replacement. Returning right after the string is read keeps
     * the moved reader position from disturbing the record loop.
     */
    private String readPostScriptName(FontDataReader reader) throws IOException {
        int[] postScriptNameTbl = (int[]) tables.get("name");

        if (postScriptNameTbl == null) {
            throw new IOException("Font file format error (name): " + fileName + styleSuffix);
        }

        // The name table starts with format, record count and storage offset; string offsets are
        // relative to the table start plus the storage offset.
        reader.seek(postScriptNameTbl[0] + 2);

        int numberOfRecords = reader.readUnsignedShort();

        int storageOffset = reader.readUnsignedShort();

        for (int i = 0; i < numberOfRecords; i++) {
            int platformID = reader.readUnsignedShort();
            int platformEncID = reader.readUnsignedShort();
            int languageID = reader.readUnsignedShort();
            int nameID = reader.readUnsignedShort();
            int length = reader.readUnsignedShort();
            int offset = reader.readUnsignedShort();

            if (nameID == 6) {
                reader.seek(postScriptNameTbl[0] + storageOffset + offset);

                if (platformID == 0 || platformID == 3) {
                    String s = reader.readUtf16String(length);

                    if (s != null) {
                        s = s.replace(' ', '-');
                    }

                    return s;
                }

                String s = reader.readString(length);

                if (s != null) {
                    s = s.replace(' ', '-');
                }

                return s;
            }
        }

        return fileName.replace(' ', '-');
    }

    /**
     * Collects every record with the given name ID as {platformID, encodingID, languageID, text};
     * returns an empty array when none match.
     */
    private String[][] readNameRecords(FontDataReader reader, int whichNameID) throws IOException {
        int[] nameTableMapping = (int[]) tables.get("name");

        if (nameTableMapping == null) {
            throw new IOException("Font file format error (name,2): " + fileName + styleSuffix);
        }

        reader.seek(nameTableMapping[0] + 2);

        int numberOfRecords = reader.readUnsignedShort();

        int storageOffset = reader.readUnsignedShort();

        List records = new ArrayList();

        for (int i = 0; i < numberOfRecords; i++) {
            int platformID = reader.readUnsignedShort();
            int platformEncID = reader.readUnsignedShort();
            int languageID = reader.readUnsignedShort();
            int nameID = reader.readUnsignedShort();
            int length = reader.readUnsignedShort();
            int offset = reader.readUnsignedShort();

            String s = null;

            if (nameID == whichNameID) {
                // Records are read one after another, so the position is saved before jumping to
                // the string data and restored afterwards.
                int prevOffset = reader.position();

                reader.seek(nameTableMapping[0] + storageOffset + offset);

                // Platform 2 with encoding 1 is also read as UTF-16 here, in addition to platforms
                // 0 and 3.
                if (platformID == 0 || platformID == 3 || (platformID == 2 && platformEncID == 1)) {
                    s = reader.readUtf16String(length);
                }
                else {
                    s = reader.readString(length);
                }

                records.add(new String[] { java.lang.String.valueOf(platformID),
                        java.lang.String.valueOf(platformEncID), java.lang.String.valueOf(languageID), s });

                reader.seek(prevOffset);
            }
        }

        String[][] names = new String[records.size()][];

        for (int i = 0; i < records.size(); i++) {
            names[i] = (String[]) records.get(i);
        }

        return names;
    }

    /**
     * Reads fixed-offset fields: from head, flags and unitsPerEm at offset 16, the bounding box
     * after two 8-byte timestamps, then macStyle. head, hhea and OS/2 are required and throw when
     * absent; maxp, kern, GPOS and post are optional.
     */
    private void readFontHeaders(FontDataReader reader, boolean wantKern) throws IOException {
        int[] headerTable = (int[]) tables.get("head");

        if (headerTable == null) {
            throw new IOException("Font file format error (5): " + fileName + styleSuffix);
        }

        reader.seek(headerTable[0] + 16);

        head.flags = reader.readUnsignedShort();
        head.unitsPerEm = reader.readUnsignedShort();

        reader.skip(16);

        head.xMin = reader.readShort();
        head.yMin = reader.readShort();
        head.xMax = reader.readShort();
        head.yMax = reader.readShort();

        head.macStyle = reader.readUnsignedShort();

        int[] horizontalHeadTable = (int[]) tables.get("hhea");

        if (horizontalHeadTable == null) {
            throw new IOException("Font file format error (6): " + fileName + styleSuffix);
        }

        // Reads the shorts at offsets 18 and 20 of hhea, which in its layout are the caret slope
        // rise and run; below they feed only the fallback italic angle. numberOfHMetrics follows
        // at offset 34.
        reader.seek(horizontalHeadTable[0] + 4);

        reader.skip(14);

        hhea.ascender = reader.readShort();
        hhea.descender = reader.readShort();

        reader.skip(12);

        hhea.numberOfHMetrics = reader.readUnsignedShort();

        int[] maxpTable = (int[]) tables.get("maxp");

        if (maxpTable != null) {
            reader.seek(maxpTable[0] + 4);

            numGlyphs = reader.readUnsignedShort();
        }
        else {
            // Without maxp, the largest possible glyph count is assumed.
            numGlyphs = 0x10000;
        }

        // Kerning is loaded only when the cache enables it. A kern or GPOS table that yields no
        // active subtable with a lookup is dropped, and when both are usable the GPOS subtables
        // are appended to the kern ones.
        if (wantKern) {
            int[] kernTable = (int[]) tables.get("kern");

            if (kernTable != null) {
                reader.seek(kernTable[0]);

                kerning = new KerningTable(numGlyphs);

                kerning.readSubtables(this, reader);

                if (kerning.getActiveSubtable() == null || kerning.getActiveSubtable().lookup == null) {
                    kerning = null;
                }
            }

            int[] gposTable = (int[]) tables.get("GPOS");

            if (gposTable != null) {
                reader.seek(gposTable[0]);

                KerningTable gpos = new KerningTable(numGlyphs);

                gpos.readGposTable(this, reader);

                if (gpos.getActiveSubtable() == null || gpos.getActiveSubtable().lookup == null) {
                    gpos = null;
                }

                if (kerning == null) {
                    kerning = gpos;
                }
                else if (gpos != null) {
                    kerning.subtables.addAll(gpos.subtables);
                }
            }

            if (kerning != null && kerning.subtables != null) {

                // Subtables are ordered by ascending format number.
                Collections.sort(kerning.subtables, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        return new Integer(((KerningSubtable) o1).getFormat())
                                .compareTo(new Integer(((KerningSubtable) o2).getFormat()));
                    }
                });
            }
        }

        int[] os2Table = (int[]) tables.get("OS/2");

        if (os2Table == null) {
            throw new IOException("Font file format error (7): " + fileName + styleSuffix);
        }

        // OS/2: 66 bytes after the version lie before sTypoAscender at offset 68; the next skip
        // passes sTypoLineGap, usWinAscent and usWinDescent. Version 1 adds two code page ranges
        // (8 bytes), and version 2 adds sxHeight before sCapHeight.
        reader.seek(os2Table[0]);

        int version = reader.readUnsignedShort();
        this.os2Version = version;

        reader.skip(66);

        os2.typoAscender = reader.readShort();
        os2.typoDescender = reader.readShort();

        reader.skip(6);

        if (version > 0) {
            reader.skip(8);
        }

        if (version > 1) {
            reader.skip(2);
            os2.capHeight = reader.readShort();
        }
        else {
            // Versions 0 and 1 carry no cap height, so 70% of the em is used: 1433 for 2048 units.
            os2.capHeight = (int) (0.7 * head.unitsPerEm);
        }

        int[] postTable = (int[]) tables.get("post");

        if (postTable == null) {
            // Without post, the angle comes from the two hhea shorts read above: rise 1000 and run
            // 200 give -atan2(200, 1000), about -11.3 degrees, while run 0 gives 0.
            italicAngle = -Math.atan2(hhea.descender, hhea.ascender) * 180 / Math.PI;

            return;
        }

        reader.seek(postTable[0] + 4);

        // Fixed 16.16 value made of a signed integer part and an unsigned fraction: 0xFFF3 and
        // 0x8000 give -13 + 0.5 = -12.5.
        italicAngle = reader.readShort() + reader.readUnsignedShort() / 65536.0;

        // Skips underline position and thickness to reach isFixedPitch.
        reader.skip(4);

        fixedPitch = (reader.readInt() != 0);
    }

    /**
     * Reads one advance per long metric record and scales it to thousandths of an em with
     * truncation, so 1229 at 2048 units per em gives 600. Must run after readFontHeaders has set
     * unitsPerEm and numberOfHMetrics.
     */
    private void readHmtx(FontDataReader reader) throws IOException {
        int hmtxTable[] = (int[]) tables.get("hmtx");

        if (hmtxTable == null) {
            throw new IOException("Font file format error (8): " + fileName + styleSuffix);
        }

        reader.seek(hmtxTable[0]);

        advanceWidths = new int[hhea.numberOfHMetrics];

        for (int i = 0; i < hhea.numberOfHMetrics; i++) {
            advanceWidths[i] = reader.readUnsignedShort() * 1000 / head.unitsPerEm;

            // left side bearing, not used
            reader.readUnsignedShort();
        }
    }

    /**
     * Glyphs past the last long metric share its advance, as the hmtx layout defines, so any
     * higher index returns the last width.
     */
    private int advanceWidth(int index) {
        if (index >= advanceWidths.length) {
            index = advanceWidths.length - 1;
        }

        return advanceWidths[index];
    }

    /**
     * Scans the encoding records, then reads subtables in this order: Mac Roman (formats 0, 4, 6)
     * into charMap, Windows Unicode format 4 into winUnicodeMap, Windows symbol format 4 into
     * charMap over the Mac result, and UCS-4 format 12 into utf32Map. An offset left at 0 means
     * that record was absent. Subtables in other formats are ignored.
     */
    private void readCmapTable(FontDataReader reader) throws IOException {
        int[] cmapTable = (int[]) tables.get("cmap");

        if (cmapTable == null) {
            throw new IOException("Font file format error (9): " + fileName + styleSuffix);
        }

        reader.seek(cmapTable[0]);

        int version = reader.readUnsignedByte();
        int subVersion = reader.readUnsignedByte();

        int numTables = reader.readUnsignedShort();

        int macintosh = 0, unicode = 0, segmentedCoverage = 0, directMap = 0;
        int offset;
        int platform;
        int encoding;

        // symbolicCmap must be settled before any format 4 reader runs, because it picks the code
        // mask there.
        symbolicCmap = false;

        for (int i = 0; i < numTables; i++) {
            platform = reader.readUnsignedShort();
            encoding = reader.readUnsignedShort();
            offset = reader.readInt();

            if (platform == 3 && encoding == 0) {
                symbolicCmap = true;
                directMap = offset;
            }
            else if (platform == 3 && encoding == 1) {
                unicode = offset;
            }

            if (platform == 1 && encoding == 0) {
                macintosh = offset;
            }

            if (platform == 3 && encoding == 10) {
                segmentedCoverage = offset;
            }
        }

        int format;

        if (macintosh > 0) {
            reader.seek(cmapTable[0] + macintosh);

            format = reader.readUnsignedShort();

            switch (format) {
                case 0:
                    charMap = readFormat0Cmap(reader);
                    break;

                case 4:
                    charMap = readFormat4Cmap(reader);
                    break;

                case 6:
                    charMap = readFormat6Cmap(reader);
                    break;

            }

        }

        if (unicode > 0) {
            reader.seek(cmapTable[0] + unicode);

            format = reader.readUnsignedShort();

            if (format == 4) {
                winUnicodeMap = readFormat4Cmap(reader);
            }

        }

        if (directMap > 0) {
            reader.seek(cmapTable[0] + directMap);

            format = reader.readUnsignedShort();

            if (format == 4) {
                charMap = readFormat4Cmap(reader);
            }

        }

        if (segmentedCoverage > 0) {
            reader.seek(cmapTable[0] + segmentedCoverage);

            format = reader.readUnsignedShort();

            if (format == 12) {
                utf32Map = readFormat12Cmap(reader);
            }

        }
    }

    /**
     * Format 0: after length and language (skipped) come 256 one-byte glyph IDs indexed by code.
     */
    private HashMap readFormat0Cmap(FontDataReader reader) throws IOException {
        HashMap cmap = new HashMap();

        reader.skip(4);

        for (int i = 0; i < 256; i++) {
            int results[] = new int[2];

            results[0] = reader.readUnsignedByte();
            results[1] = advanceWidth(results[0]);

            cmap.put(i, results);
        }

        return cmap;
    }

    /**
     * Format 4 segment reader. For symbol fonts codes keep only their low byte, so a symbol code
     * such as 0xF041 lands on key 0x41 and matches a Cp1252 byte.
     */
    private HashMap readFormat4Cmap(FontDataReader reader) throws IOException {

        @SuppressWarnings("unused")
        int length, i2, segCount;

        int mask = symbolicCmap ? 0xFF : 0xFFFF;

        HashMap activeMap = new HashMap();

        length = reader.readUnsignedShort();

        reader.skip(2);

        // Stored as twice the segment count; searchRange, entrySelector and rangeShift are skipped
        // next.
        segCount = reader.readUnsignedShort() / 2;

        reader.skip(6);

        int endCount[] = new int[segCount];

        for (i2 = 0; i2 < segCount; i2++) {
            endCount[i2] = reader.readUnsignedShort();
        }

        reader.skip(2);

        int startCount[] = new int[segCount];

        for (i2 = 0; i2 < segCount; i2++) {
            startCount[i2] = reader.readUnsignedShort();
        }

        int idDelta[] = new int[segCount];

        for (i2 = 0; i2 < segCount; i2++) {
            idDelta[i2] = reader.readUnsignedShort();
        }

        int idRO[] = new int[segCount];

        for (i2 = 0; i2 < segCount; i2++) {
            idRO[i2] = reader.readUnsignedShort();
        }

        // The header is 8 shorts and the four segment arrays add 4 × segCount shorts; the rest of
        // the subtable length is glyphIdArray. For example, length 64 with 2 segments leaves 32 -
        // 8 - 8 = 16 entries.
        int glypthIdArray[] = new int[Math.max(0, length / 2 - 8 - segCount * 4)];

        for (i2 = 0; i2 < glypthIdArray.length; i2++) {
            glypthIdArray[i2] = reader.readUnsignedShort();
        }

        int glyph, ro, code;

        int results[];

        for (i2 = 0; i2 < segCount; i2++) {
            for (int j = startCount[i2]; j <= endCount[i2]; j++) {
                if (idRO[i2] == 0) {
                    // idDelta is read unsigned, but masking to 16 bits makes the sum modular: code
                    // 0x41 with delta 0xFFE3, which is -29, gives glyph 0x24.
                    glyph = (j + idDelta[i2]) & 0xFFFF;
                }
                else {
                    // idRangeOffset counts bytes from its own slot in the idRangeOffset array.
                    // Halving it and subtracting the segCount - i slots left in that array gives
                    // an index into glyphIdArray: segment 0 of 2 with idRangeOffset 4 gives 0 + 2
                    // - 2 = 0 for its first code. Indexes outside the array are skipped.
                    ro = i2 + idRO[i2] / 2 - segCount + j - startCount[i2];

                    if (ro < 0 || ro >= glypthIdArray.length)
                        continue;

                    glyph = (glypthIdArray[ro] + idDelta[i2]) & 0xFFFF;
                }

                results = new int[2];

                results[0] = glyph;
                results[1] = advanceWidth(results[0]);

                code = j & mask;

                activeMap.put(code, results);
            }
        }

        return activeMap;
    }

    /**
     * Format 6: after length and language, a first code and a count, then one glyph ID for each
     * consecutive code.
     */
    private HashMap readFormat6Cmap(FontDataReader reader) throws IOException {
        HashMap cmap = new HashMap();

        reader.skip(4);

        int first = reader.readUnsignedShort();
        int count = reader.readUnsignedShort();

        int results[];

        for (int i = 0; i < count; i++) {
            results = new int[2];

            results[0] = reader.readUnsignedShort();
            results[1] = advanceWidth(results[0]);

            cmap.put(i + first, results);
        }

        return cmap;
    }

    /**
     * Format 12: a reserved field is skipped, two 32-bit header fields are read and not used, then
     * the group count follows. Each group maps a code range to consecutive glyph IDs.
     * supplementaryCodes is rebuilt here.
     */
    private HashMap readFormat12Cmap(FontDataReader reader) throws IOException {
        HashMap cmap = new HashMap();

        supplementaryCodes = new HashSet();

        reader.skip(2);

        int baseReserved = reader.readInt();

        int baseTableLength = reader.readInt();

        long nGroups = reader.readInt();

        int startCharCode, endCharCode, startGlyphID;

        // groups are sorted by code point and do not overlap
        int lastEndCharCode = -1;

        for (int i = 0; i < nGroups; i++) {
            startCharCode = reader.readInt();
            endCharCode = reader.readInt();
            startGlyphID = reader.readInt();

            // A group that overlaps or precedes the previous one, runs backwards, passes U+10FFFF
            // or starts at a negative glyph is skipped, and reading goes on with the next group.
            if (startCharCode <= lastEndCharCode || endCharCode < startCharCode || endCharCode > 0x10FFFF
                    || startGlyphID < 0) {
                continue;
            }

            lastEndCharCode = endCharCode;

            Integer w;

            for (int j = startCharCode; j <= endCharCode; j++) {
                w = new Integer(startGlyphID);

                cmap.put(j, w);

                if (j > 65535) {
                    supplementaryCodes.add(w);

                    advanceWidth(startGlyphID);
                }

                startGlyphID++;
            }
        }

        return cmap;
    }

    /**
     * Returns {glyphId, width} from the active cmap, or null. When ch is a supplementary glyph ID
     * and the cmap also has an entry for it, the result grows to four elements, with element 3
     * holding the packed surrogate pair of the code point found by reverseUtf32Key; element 2
     * stays 0.
     */
    private int[] lookupChar(int ch) {
        Integer w = new Integer(ch);

        int[] results;
        int unicodeValue = 0;
        boolean hasSurrogatePair = false;

        if (supplementaryCodes != null && utf32Map != null && supplementaryCodes.contains(w)) {
            Integer c = reverseUtf32Key(w, utf32Map.keySet().iterator());

            if (c != null) {
                hasSurrogatePair = true;
                int codePoint = c.intValue();

                String rs = convertFromUtf32(codePoint);

                unicodeValue = (rs.charAt(0) & 0xFFFF) << 16 | (rs.charAt(1) & 0xFFFF);
            }
        }

        results = null;

        if (!symbolicCmap && winUnicodeMap != null) {
            results = (int[]) winUnicodeMap.get(w);
        }

        if (symbolicCmap && charMap != null) {
            results = (int[]) charMap.get(w);
        }

        if (results != null && hasSurrogatePair) {
            int[] basicResults = results;
            results = new int[4];

            System.arraycopy(basicResults, 0, results, 0, basicResults.length);
            results[3] = unicodeValue;
        }

        return results;
    }

    /**
     * Linear search over utf32Map for a code whose glyph equals glyphId; HashMap order decides
     * among several, and the result is null when none matches.
     */
    protected Integer reverseUtf32Key(Integer glyphId, Iterator iterator) {

        Integer key;

        for (; iterator.hasNext();) {
            key = (Integer) iterator.next();

            if (((Integer) utf32Map.get(key)).equals(glyphId)) {
                return key;
            }
        }

        return null;
    }

    private boolean isSupplementary(int i) {
        return this.supplementaryCodes != null && supplementaryCodes.contains(i);
    }

    /**
     * Width from charMap when encoding is null, otherwise from winUnicodeMap. A missing map gives
     * 0, and a code missing from the map is taken as a glyph index; that fallback is how glyph-ID
     * chars from decodeUTF32 get their width.
     */
    private int glyphWidth(int idx, String encoding) {
        HashMap cmap = null;

        int glyphWidth;

        if (encoding == null) {
            cmap = charMap;
        }
        else {
            cmap = winUnicodeMap;
        }

        if (cmap == null) {
            return 0;
        }

        int[] results = (int[]) cmap.get(idx);

        if (results == null) {
            glyphWidth = advanceWidth(idx);
        }
        else {
            glyphWidth = results[1];
        }

        return glyphWidth;
    }

    /**
     * Describes the Windows Unicode codes as "first-last" ranges joined by commas, starting a new
     * range when a code lies more than 40 above the previous one; codes 32 to 126 and 1024 to 1100
     * give "32-126,1024-1100".
     */
    public String getRanges() {
        if (winUnicodeMap == null) {
            return "";
        }

        Set bytes = winUnicodeMap.keySet();

        int c1 = 0;

        ArrayList ints = new ArrayList();

        ints.addAll(bytes);

        Collections.sort(ints);

        int chr = -1;
        boolean nogaps = false;
        String ranges = "";

        for (Iterator iter = ints.iterator(); iter.hasNext();) {
            Integer idx = (Integer) iter.next();

            if (c1++ == 0) {
                ranges = ranges + idx.toString() + "-";
            }
            else {
                // a gap of more than 40 code points closes the current range
                if (!nogaps && idx.intValue() > chr + 40) {
                    ranges = ranges + chr + "," + idx.toString() + "-";
                }
            }

            chr = idx;
        }

        return ranges + chr;
    }

    /**
     * Set of Unicode blocks touched by the Windows Unicode map's codes, in no particular order.
     */
    public Character.UnicodeBlock[] getLanguageGroups() {
        if (winUnicodeMap == null) {
            return new Character.UnicodeBlock[0];
        }

        Set idxs = winUnicodeMap.keySet();

        ArrayList ints = new ArrayList();

        ints.addAll(idxs);

        Collections.sort(ints);

        HashSet blocks = new HashSet();

        for (Iterator iter = ints.iterator(); iter.hasNext();) {
            Integer idx = (Integer) iter.next();

            Character.UnicodeBlock ub = Character.UnicodeBlock.of((char) idx.intValue());

            blocks.add(ub);
        }

        return (Character.UnicodeBlock[]) blocks.toArray(new Character.UnicodeBlock[blocks.size()]);
    }

    /**
     * Same scaling to thousandths of an em as in the font descriptor.
     */
    public int getAscent() {
        return os2.typoAscender * 1000 / head.unitsPerEm;
    }

    public int getDescent() {
        return os2.typoDescender * 1000 / head.unitsPerEm;
    }

    /**
     * Glyph for a code from winUnicodeMap only; 0 when it is missing, which is also glyph 0, so
     * the two cases return the same value.
     */
    public int getGlyphCode(int unicode) {
        if (winUnicodeMap == null) {
            return 0;
        }

        int[] results = (int[]) winUnicodeMap.get(new Integer(unicode));

        if (results == null) {
            return 0;
        }

        return results[0];
    }

    /**
     * Encodes a code point as one or two chars: U+1F600 is 0xF600 past 0x10000, and 0xF600 / 1024
     * = 61 and 0xF600 % 1024 = 512 give 0xD83D 0xDE00.
     */
    public static String convertFromUtf32(int v) {
        String value;

        if (v < 65536) {
            value = Character.toString((char) v);
        }
        else {
            int L = v - 65536;
            int U = 0xd800 + (L / 1024);
            int C = 0xdc00 + (L % 1024);
            char[] pair = { (char) U, (char) C };

            value = new String(pair);
        }

        return value;
    }

    public static boolean isSurrogateHigh(char ch) {
        return ch >= 0xd800 && ch <= 0xdbff;
    }

    public static boolean isSurrogateLow(char ch) {
        return ch >= 0xdc00 && ch <= 0xdfff;
    }

    /**
     * True only when two chars remain from index on and they form a high-then-low surrogate pair.
     */
    public static boolean isSurrogatePair(String text, int index) {
        if (index < 0 || index > text.length() - 2) {
            return false;
        }

        char ch1 = text.charAt(index);
        char ch2 = text.charAt(index + 1);

        return isSurrogateHigh(ch1) && isSurrogateLow(ch2);
    }

    public static boolean isSurrogatePair(char ch[], int index) {
        if (index < 0 || index > ch.length - 2) {
            return false;
        }

        char ch1 = ch[index];
        char ch2 = ch[index + 1];

        return isSurrogateHigh(ch1) && isSurrogateLow(ch2);
    }

    /**
     * Inverse of convertFromUtf32 without range checks: 0xD83D and 0xDE00 give 61 × 1024 + 512 +
     * 0x10000 = 0x1F600.
     */
    public static int convertToUtf32(char U, char L) {
        int w = U - 0xd800;
        int w2 = L - 0xdc00;
        int unitsCh = w * 1024 + w2;

        return unitsCh + 0x10000;
    }

    /**
     * Same arithmetic on the chars at index and index + 1.
     */
    public static int convertToUtf32(char ch[], int index) {
        char U = ch[index];
        char L = ch[index + 1];

        int w = U - 0xd800;
        int w2 = L - 0xdc00;
        int unitsCh = w * 1024 + w2;

        return unitsCh + 0x10000;
    }

    /**
     * Same arithmetic on the chars at index and index + 1 of the string.
     */
    public static int convertToUtf32(String text, int index) {
        char U = text.charAt(index);
        char L = text.charAt(index + 1);

        int w = U - 0xd800;
        int w2 = L - 0xdc00;
        int unitsCh = w * 1024 + w2;

        return unitsCh + 0x10000;
    }

    /**
     * Replaces each surrogate pair that the format 12 map resolves with one char holding its glyph
     * ID, the form the lookups in this class expect. Unresolved pairs and lone surrogates are
     * copied unchanged, and glyph IDs are cut to 16 bits by the char cast.
     */
    public String decodeUTF32(String text) {
        StringBuffer buf = new StringBuffer();

        char[] ch = text.toCharArray();

        for (int i = 0; i < ch.length; i++) {
            if (i < ch.length - 1 && isSurrogateHigh(ch[i]) && isSurrogateLow(ch[i + 1])) {
                int v = convertToUtf32(ch[i], ch[i + 1]);
                int resolvedValue = resolveUTF32(v);

                if (resolvedValue >= 0) {
                    buf.append((char) resolvedValue);
                }
                else {
                    buf.append(ch[i]);
                    buf.append(ch[i + 1]);
                }

                i++;
            }
            else {
                buf.append(ch[i]);
            }
        }

        return buf.toString();
    }

    /**
     * Lays text out with Java2D and returns one GlyphInfo per output glyph, with its glyph ID,
     * hmtx width, characters and a kerning adjustment. Without a Font, one is built from fontBytes
     * in the requested style and size, adding ligature and kerning attributes when asked. Returns
     * null without text, or without both a Font and bytes; font format errors come back as
     * IOException.
     */
    public GlyphInfo[] processLigatures(String text, Font font, int type, float size, boolean clig, boolean kern)
            throws IOException {
        if (text == null) {
            return null;
        }

        if (font == null) {
            if (fontBytes == null)
                return null;

            try {
                font = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(fontBytes)).deriveFont(
                        type, size);

                if (clig || kern) {
                    HashMap values = new HashMap();

                    if (clig) {
                        values.put(TextAttribute.LIGATURES, TextAttribute.LIGATURES_ON);
                    }

                    if (kern) {
                        values.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
                    }

                    font = font.deriveFont(values);
                }
            }
            catch (FontFormatException e) {
                throw new IOException(e);
            }
        }

        char[] chars = text.toCharArray();

        int i;

        GlyphVector gv = font.layoutGlyphVector(renderContext, chars, 0, chars.length, Font.LAYOUT_LEFT_TO_RIGHT);

        int[] charIndices = gv.getGlyphCharIndices(0, gv.getNumGlyphs(), null);

        int nonReplacements = 0;

        // A first pass counts the real glyphs so the result array has no gaps.
        for (i = 0; i < gv.getNumGlyphs(); i++) {
            nonReplacements += (gv.getGlyphCode(i) < 65534) ? 1 : 0;
        }

        GlyphInfo[] glyphs = new GlyphInfo[nonReplacements];

        int j = 0;

        int kernOffset = 0;
        double offset;

        for (i = 0; i < gv.getNumGlyphs(); i++) {
            if (gv.getGlyphCode(i) >= 65534) {
                // glyph merged into the previous one, e.g. by a ligature
                if (j > 0 && glyphs[j - 1] != null) {
                    glyphs[j - 1].setUnicode(chars[charIndices[i]]);
                }

                continue;
            }
            else {
                glyphs[j] = new GlyphInfo();

                // kernOffset is where the glyph would sit if placed by hmtx advances from the
                // previous actual position; offset is that value minus the layout x in thousandths
                // of the font size. Differences of up to 2 count as rounding. With glyph 0 at 0
                // and 600 wide, and glyph 1 laid out at 580, the offset is 20.
                offset = kernOffset - (int) (gv.getGlyphPosition(i).getX() * 1000 / font.getSize());

                if (Math.abs((int) offset) <= 2) {
                    offset = 0;
                }

                glyphs[j].glyphId = gv.getGlyphCode(i);
                glyphs[j].kerningAdjust = (int) offset;

                glyphs[j].setUnicode(chars[charIndices[i]]);

                glyphs[j].width = advanceWidth(glyphs[j].glyphId);

                // The next expected position starts from this glyph's actual position: 600 - 20 +
                // 500 = 1080 for a glyph 500 wide.
                kernOffset = (int) (kernOffset - offset) + glyphs[j].width;
                j++;
            }
        }

        return glyphs;
    }

    /**
     * Filled by readFontHeaders; ascender and descender hold the shorts at hhea offsets 18 and 20.
     */
    public class HheaTable {
        public short ascender;
        public short descender;
        public int numberOfHMetrics;
    }

    /**
     * Font-unit values from head; in macStyle, bit 0 is bold and bit 1 is italic.
     */
    public class HeadTable {
        public short xMin;
        public short yMin;
        public short xMax;
        public short yMax;
        public int unitsPerEm;
        public int flags;
        public int macStyle;
    }

    /**
     * Font-unit values from OS/2; capHeight is estimated for versions below 2.
     */
    public class Os2Table {
        public short typoAscender;
        public short typoDescender;
        public int capHeight;
    }
}
