/*
 * Parses one TrueType font, or one font of a .ttc collection, into metrics, name records and
 * character maps, and turns them into PDF font objects and glyph-coded text. A constructor splits
 * the file name into base name, collection index and style suffix. loadFontData then gets the
 * bytes, from the cache if none were given, and parseTables reads the table directory and then the
 * name, metric, hmtx and cmap tables, in that order because cmap parsing looks up advance widths.
 * Callers collect used glyphs with setUsedChars and pass that map to getCIDFontType2, getToUnicode
 * and getOptimizedFontBytes. isSymbolic decides which cmap every lookup uses, and code points
 * above 0xFFFF travel as glyph IDs listed in supplementaryCodes.
 */
package org.wellarel.font;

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
import java.util.Set;

import org.wellarel.cache.ResourceCache;
import org.wellarel.font.kerning.KerningTable;

/**
 * TrueType Font
 *
 */
public class TrueType {
	// table tag -> {offset, length}
	private HashMap tableDirectory;

	/**
	 * Name as given; it may end in a style suffix such as ",Bold" and, for collections, carry
	 * ".ttc_N". It appears in error messages and is passed to the subsetter.
	 */
	private String fileName = null;

	/**
	 * File name with style and collection suffixes removed; this is the key used to fetch bytes
	 * from the cache.
	 */
	private String baseName;

	/**
	 * Text after ".ttc_" in the name, empty for single-font files; a non-empty value makes
	 * parseTables read a collection header.
	 */
	private String collectionIndex = "";

	/**
	 * Byte offset of the selected font's offset table: 0 for a plain file, otherwise read from the
	 * collection header. The subsetter also receives it.
	 */
	private int fontIndex = 0;

	/**
	 * PostScript name with spaces turned into hyphens and anything up to the first slash dropped;
	 * BaseFont and FontName are built from it.
	 */
	private String postScriptName;

	/**
	 * One row per name record with name ID 4: platform ID, encoding ID, language ID and the
	 * decoded string, in table order.
	 */
	private String[][] fullNameTable;

	private String[][] familyNameTable;

	/**
	 * Style part cut from the file name, e.g. ",Bold"; it is added to the subset FontName and to
	 * error messages.
	 */
	private String styleSuffix = "";

	private boolean isFixedPitch = false;

	private double italicAngle;

	/**
	 * Reset to false when cmap parsing starts and set only when a (3,0) subtable exists; it
	 * chooses cmapSymbol over cmapUnicode in lookups, widths and string conversion.
	 */
	private boolean isSymbolic = true;

	/**
	 * True when the table directory has a "CFF " entry; the descriptor then references FontFile3.
	 */
	private boolean isCffOutline = false;

	protected int cffOffset;

	private HeadTable headTable = new HeadTable();

	private HorizontalHeader horizontalHeader = new HorizontalHeader();

	private Os2Table os2Table = new Os2Table();

	/**
	 * Advance widths from hmtx, already scaled to 1000 units per em, one per long metric.
	 */
	private int[] advanceWidths;

	private int numGlyphs;

	// map codes to values
	private HashMap cmapSymbol;

	/**
	 * Character code to int[]{glyph ID, scaled advance width}, built from the (3,1) format 4
	 * subtable; cmapSymbol holds entries of the same shape.
	 */
	private HashMap cmapUnicode;

	/**
	 * Code point to Integer glyph ID from a (3,10) format 12 subtable; unlike the other maps, its
	 * values are not arrays.
	 */
	private HashMap cmapUtf32;

	/**
	 * Glyph IDs, not code points, of every code point above 0xFFFF in cmapUtf32; a text char found
	 * in this set is treated as a glyph ID already.
	 */
	private HashSet supplementaryCodes;

	/**
	 * Stays null unless the cache asks for kerning and the kern table yields pairs.
	 */
	protected KerningTable kerningTable;

	/**
	 * Whole font or collection file, kept after parsing so getOptimizedFontBytes can open a new
	 * reader over it.
	 */
	private byte[] fontBytes;

	private ResourceCache cache;

	/**
	 * Indexed by a Cp1252 byte; setUsedChars stores the indexed value as the third element of each
	 * symbolic-font glyph record.
	 */
	protected char[] charByteMap = new char[256];

	protected int[] cp1252Codes = new int[256];

	protected String[] glyphNames = new String[256];

	/**
	 * Reader used while parsing; parseTables closes it when parsing ends.
	 */
	private TrueTypeReader reader;

	/**
	 * Splits the name before loading. For "fonts/a.ttc_1,Bold", stripStyleSuffix gives
	 * "fonts/a.ttc_1", baseName becomes "fonts/a.ttc", collectionIndex "1" (the +1 skips the
	 * underscore) and styleSuffix ",Bold".
	 */
	public TrueType(ResourceCache cache, String fileName) throws IOException {
		this.cache = cache;
		this.fileName = fileName;
		String s = stripStyleSuffix(fileName);
		baseName = stripCollectionSuffix(s);
		if (baseName.length() < s.length()) {
			collectionIndex = s.substring(baseName.length() + 1);
		}
		if (s.length() < fileName.length()) {
			styleSuffix = fileName.substring(s.length());
		}
		// fontBytes is still null here, so loadFontData reads the bytes from the cache under
		// baseName.
		loadFontData();
	}

	/**
	 * Same name splitting as the other constructor, but the bytes are supplied, so the cache is
	 * not asked for them.
	 */
	public TrueType(byte[] data, String fileName, ResourceCache cache) throws IOException {
		this.fontBytes = data;
		this.fileName = fileName;
		this.cache = cache;
		String s = stripStyleSuffix(fileName);
		baseName = stripCollectionSuffix(s);
		if (baseName.length() < s.length()) {
			collectionIndex = s.substring(baseName.length() + 1);
		}
		if (s.length() < fileName.length()) {
			styleSuffix = fileName.substring(s.length());
		}
		loadFontData();
	}

	/**
	 * Builds the used-glyph map that getCIDFontType2, getToUnicode and the subsetter consume.
	 * Values are int[]{code, width, source char}, with an optional fourth element holding a UTF-16
	 * surrogate pair packed as high<<16|low. Keys are glyph IDs, except that chars in
	 * supplementaryCodes are already glyph IDs and key themselves.
	 */
	public HashMap setUsedChars(String text) {
		HashMap usedChars = new HashMap();
		int i;
		int[] metric;
		int len = text.length();
		byte[] winAnsi = null;
		// Symbolic fonts are looked up by Cp1252 byte rather than by char, and the stored third
		// element comes from charByteMap.
		if (isDecoFont()) {
			winAnsi = encodeString(text, "Cp1252");
			for (i = 0; i < winAnsi.length; i++) {
			    metric = lookupGlyph(0xff & winAnsi[i]);
			    if (metric == null) {
			    	continue;
			    }
			    // There is no containsKey check here, so a later byte that maps to the same glyph
			    // replaces the earlier entry.
			    usedChars.put(new Integer(metric[0]), new int[] {metric[0], metric[1], charByteMap[0xff & winAnsi[i]]});
			}
		} else {
			for (i = 0; i < len; i++) {
				char currentChar = text.charAt(i);
				int[] glyph = lookupGlyph(currentChar);
				// No cmap entry: the char may be a glyph ID that decodeUTF32 produced for a code
				// point above 0xFFFF.
				if (glyph == null) {
					Integer currentCharInt = new Integer(currentChar);
					if (currentChar <= numGlyphs && supplementaryCodes != null && supplementaryCodes.contains(currentCharInt)
							&& !usedChars.containsKey(currentCharInt)) {
						int orig = currentChar;
						int id = currentChar;
						// Recovers the code point that owns this glyph so ToUnicode can map back
						// to it. If that code point is 0x1F600, the pair D83D/DE00 is packed as
						// 0xD83DDE00.
						if (supplementaryCodes != null && supplementaryCodes.contains(currentCharInt) && cmapUtf32 != null) {
							Integer utf32 = findUtf32Key(currentCharInt, cmapUtf32.keySet().iterator());

							if (utf32 != null) {

								String s = convertFromUtf32(utf32);
								orig = ((s.charAt(0) & 0xFFFF) << 16) | (s.charAt(1) & 0xFFFF);
							}
						}
						// The char itself is the glyph ID, so its width is read straight from
						// hmtx; the first occurrence wins.
						usedChars.put(currentCharInt, new int[] {id, getAdvanceWidth(currentChar), currentChar, orig});
					}
				} else {
					// A supplementary glyph ID keys itself; any other char is keyed by its mapped
					// glyph, so chars sharing a glyph keep the first entry.
					int code = isSupplementary(currentChar) ? currentChar : glyph[0];
					Integer codeInt = new Integer(code);
					if (!usedChars.containsKey(codeInt)) {

						// A four-element glyph carries the packed surrogate pair that lookupGlyph
						// added.
						if(glyph.length == 4){
							usedChars.put(codeInt, new int[] {code, glyph[1], currentChar, glyph[3]});
						}else{
							usedChars.put(codeInt, new int[] {code, glyph[1], currentChar});
						}
					}
				}
			}
		}
		// Iterates a copy of the keys so that removing entries does not disturb the set being
		// walked.
		Object[] chars = usedChars.keySet().toArray();
		for (i = 0; i < chars.length; i++) {
			Object code = chars[i];
			if (usedChars.get(code) == null) {
				usedChars.remove(code);
			}
		}
		return usedChars;
	}

	/**
	 * Converts codes (character IDs) to String
	 *
	 * @param codes
	 * @param toUnicode
	 */
	public String convertToString(int[] codes, boolean toUnicode) {
		// Reverses the cmap. Every entry of the chosen map is scanned, and each input code equal
		// to an entry's glyph ID takes that entry's character code. The map chosen depends only on
		// isSymbolic. When several character codes share a glyph, HashMap iteration order decides
		// which one wins.
		HashMap encodingTable = null;
		int[] positions = new int[codes.length];

		for (int i = 0; i < positions.length; i++) {
			positions[i] = 0;
		}

		if (!toUnicode && isSymbolic && cmapSymbol != null) { // check if symbolic in encoding
			encodingTable = cmapSymbol;
		}
		if (!toUnicode && !isSymbolic && cmapUnicode != null) {
			encodingTable = cmapUnicode;
		}
		if (toUnicode && isSymbolic && cmapSymbol != null) {
			encodingTable = cmapSymbol;
		}
		if (toUnicode && !isSymbolic && cmapUnicode != null) {
			encodingTable = cmapUnicode;
		}

		// A font without the needed map gives an empty string.
		if (encodingTable == null) {
			return "";
		}

		Set entries = encodingTable.keySet();
		Iterator it = entries.iterator();

		while (it.hasNext()) {
			Integer unicode = (Integer) it.next();
			int[] glyph = (int[]) encodingTable.get(unicode);

			if (glyph == null) {
				continue;
			}

			for (int i = 0; i < codes.length; i++) {
				if (glyph[0] == codes[i]) {
					positions[i] = unicode.intValue();
				}
			}
		}

		StringBuffer sb = new StringBuffer();

		// Codes still at 0 had no matching entry and are dropped, so the result can be shorter
		// than codes.
		for (int i = 0; i < positions.length; i++) {
			if (positions[i] == 0) {
				continue;
			}

			sb.append((char) positions[i]); // assume just basic mutlingua plate
		}

		return sb.toString();
	}

	/**
	 * Produces hex content text for Identity-H, four lowercase hex digits per glyph: glyph 0x3A
	 * becomes "003a". Characters with no cmap entry are skipped without notice.
	 */
	public String convertToHex(String text) {
		StringBuffer sb = new StringBuffer();
		int i;
		int[] metric;
		int len = text.length();
		byte[] winAnsi = null;
		// Symbolic fonts go through Cp1252 bytes, matching setUsedChars.
		if (isDecoFont()) {
			winAnsi = encodeString(text, "Cp1252");
			for (i = 0; i < winAnsi.length; i++) {
			    metric = lookupGlyph(0xff & winAnsi[i]);
			    if (metric == null) {
			    	continue;
			    }
			    sb.append(toHex4(metric[0]));
			}
		} else {
			for (i = 0; i < len; i++) {
				char currentChar = text.charAt(i);
				// Chars in supplementaryCodes already hold glyph IDs from decodeUTF32, so they are
				// written without a lookup.
				if (isSupplementary(currentChar)) {
					sb.append(toHex4(currentChar));
				} else{
					int[] glyph = lookupGlyph(currentChar);

					if (glyph == null) {
						continue;
					}
					sb.append(toHex4(glyph[0])); // select first char
				}
			}
		}
		return sb.toString();
	}

	public boolean hasUTF32Map() {
		return (cmapUtf32 != null);
	}

	/**
	 * Returns the glyph ID that the format 12 map gives a code point, or -1 when there is no such
	 * map or no entry; decodeUTF32 relies on -1 to keep the pair unchanged.
	 */
	public int resolveUTF32(int value) {

		if (cmapUtf32 == null) {
			return -1;
		}
		Integer x = (Integer) cmapUtf32.get(new Integer(value));
		if (x == null) {
			return -1;
		}
		return x.intValue();
	}

	/**
	 * A new reader is built over fontBytes because parseTables closed its own. fontIndex lets the
	 * subsetter find the right font inside a collection, and usedChars is the map from
	 * setUsedChars.
	 */
	public byte[] getOptimizedFontBytes(HashMap usedChars) throws IOException {
		FontSubsetter s = new FontSubsetter(fileName, new TrueTypeReader(fontBytes), usedChars, fontIndex, false);
		return s.subset();
	}

	/**
	 * Returns a string describing font descriptor object for PDF
	 *
	 * @param fontFileRef
	 * @param subset
	 * @throws IOException
	 */
	public String getFontDescriptor(int fontFileRef, boolean subset) throws IOException {
		// Metrics are scaled to 1000 units per em by integer division, which truncates: an OS/2
		// ascender of 1638 at 2048 units per em gives 799.
		String SUBSET = "_PDF_Subset";
		StringBuffer buffer = new StringBuffer("/Type /FontDescriptor\n");
		buffer.append("/Ascent ").append(new StringBuffer().append("").append(((os2Table.ascender * 1000) / headTable.unitsPerEm)).toString())
				.append("\n");
		buffer.append("/CapHeight ").append(new StringBuffer().append("").append(((os2Table.capHeight * 1000) / headTable.unitsPerEm)).toString())
				.append("\n");
		buffer.append("/Descent ").append(new StringBuffer().append("").append(((os2Table.descender * 1000) / headTable.unitsPerEm)).toString())
				.append("\n");
		buffer.append("/FontBBox [");
		buffer.append(new StringBuffer().append(" ").append((headTable.xMin * 1000) / headTable.unitsPerEm).toString());
		buffer.append(new StringBuffer().append(" ").append((headTable.yMin * 1000) / headTable.unitsPerEm).toString());
		buffer.append(new StringBuffer().append(" ").append((headTable.xMax * 1000) / headTable.unitsPerEm).toString());
		buffer.append(new StringBuffer().append(" ").append((headTable.yMax * 1000) / headTable.unitsPerEm).toString());
		buffer.append(" ]\n");
		// A subset name adds the style suffix and the subset marker, e.g. "Name,Bold_PDF_Subset";
		// otherwise the bare PostScript name is used.
		buffer.append("/FontName /").append(subset ? new StringBuffer().append(postScriptName).append(styleSuffix).append(SUBSET).toString()
				: postScriptName).append("\n");
		buffer.append("/ItalicAngle ").append(new StringBuffer().append("").append(italicAngle).toString()).append("\n");
		buffer.append("/StemV 80\n");
		// The font file stream is referenced only for a positive object number; CFF fonts use
		// FontFile3 and all others FontFile2.
		if (fontFileRef > 0) {
			if (isCffOutline) {
			    buffer.append("/FontFile3 ").append(fontFileRef).append(" 0 R\n");
			} else {
				buffer.append("/FontFile2 ").append(fontFileRef).append(" 0 R\n");
			}
		}

		// font descriptor flags: fixed pitch, symbolic or nonsymbolic, italic, force bold
		int flags = 0;
		// PDF descriptor flag values: 0x01 FixedPitch, 0x04 Symbolic, 0x20 Nonsymbolic, 0x40
		// Italic, 0x40000 ForceBold. Exactly one of Symbolic and Nonsymbolic is set.
		if (isFixedPitch) {
			flags |= 0x01;
		}
		if (isSymbolic) {
			flags |= 0x04;
		} else {
			flags |= 0x20;
		}
		// In the head table, macStyle bit 1 marks italic and bit 0 marks bold.
		if ((headTable.macStyle & 0x2) != 0) {
			flags |= 0x40; // italic bit
		}
		if ((headTable.macStyle & 0x1) != 0) {
			flags |= 0x40000; // bold script
		}
		buffer.append("/Flags ").append(flags).append("\n");
		return buffer.toString();
	}

	/**
	 * Returns CIDFontType2
	 */
	public String getCIDFontType2(int descriptorRef, HashMap widthTable, String ROS, String encoding, boolean subset) throws IOException {
		// adjust list for null references (not found in font)
		Collection v = widthTable.values();
		// Removing through the values view also deletes those entries from the caller's
		// widthTable.
		Iterator it = v.iterator();
		while(it.hasNext()){


				if(it.next() == null){
					it.remove();
		   }
		}

		// Sorted by glyph ID so that consecutive IDs can share one /W group.
		Object[] widths = v.toArray();

		Arrays.sort(widths, new Comparator() {
			public int compare(Object o1, Object o2) {
				int id1 = ((int[]) o1)[0];
				int id2 = ((int[]) o2)[0];
				if (id1 < id2) {
					return -1;
				} else if (id1 == id2) {
					return 0;
				} else {
					return 1;
				}
			}
		});

		StringBuffer buffer = new StringBuffer();
		buffer.append("/Type /Font\n");
		buffer.append("/Subtype /CIDFontType2\n");
		buffer.append("/CIDToGIDMap /Identity\n");
		buffer.append("/BaseFont /").append(getExternalName(subset)).append("\n");
		buffer.append("/FontDescriptor ").append(new StringBuffer().append("").append(descriptorRef).toString()).append(" 0 R\n");
		buffer.append("/CIDSystemInfo <<\n");
		buffer.append("	/Ordering " + ROS + "\n");
		buffer.append("	/Supplement 0\n");
		buffer.append("	/Registry " + encoding + "\n");
		buffer.append("\n>>\n");
		buffer.append("/DW 1000\n"); // default is 1000

		// Starting at -10 ensures no real ID equals c + 1 on the first pass, so the first entry
		// always opens a group.
		int c = -10;
		boolean newEntry = true;
		int i;
		StringBuffer s = new StringBuffer("[");

		// Builds /W groups of the form start[w1 w2 ...]: sorted entries (3,500), (4,600) and
		// (7,700) give [3[500 600]7[700]]. Widths of 1000 equal /DW and are left out, and since c
		// is not advanced past them, the next ID opens a new group.
		for (i = 0; i < widths.length; i++) {
			int[] data = (int[]) widths[i];

			if (data[1] == 1000) {
				continue;
			}

			if (data[0] == c + 1) {
				s.append(" ").append(data[1]);
			} else {
				if (!newEntry) {
					s.append("]");
				}
				newEntry = false;
				s.append(data[0]).append("[").append(data[1]);
			}
			c = data[0];
		}

		// If every width was 1000, only "[" was written, and /W is omitted.
		if (s.length() > 1) {
			s.append("]]");
			buffer.append("/W ").append(s.toString()).append("\n");
		}

		return buffer.toString();
	}

	public String getToUnicode(HashMap widthTable) throws IOException {
		// As in getCIDFontType2, null entries are removed from the caller's map before the entries
		// are sorted by glyph ID.
		Collection v = widthTable.values();
		Iterator it = v.iterator();
		while(it.hasNext()){


				if(it.next() == null){
					it.remove();
		   }
		}
		Object[] widths = v.toArray();
		Arrays.sort(widths, new Comparator() {
			public int compare(Object o1, Object o2) {
				int id1 = ((int[]) o1)[0];
				int id2 = ((int[]) o2)[0];
				if (id1 < id2) {
					return -1;
				} else if (id1 == id2) {
					return 0;
				} else {
					return 1;
				}
			}
		});

		// No used glyphs means no CMap text at all.
		if (widths.length == 0) {
			return "";
		}

		int i;
		StringBuffer buffer = new StringBuffer();

		// The codespace range runs from the lowest to the highest used glyph ID, each written as
		// <hhhh> by toHexCode.
		buffer.append("/CIDInit /ProcSet findresource begin\n").append("12 dict begin\n").append("begincmap\n").append("/CIDSystemInfo\n")
				.append("<<\n").append("	/Registry (Adobe)\n").append("	/Supplement 0\n").append("	/Ordering (UCS)\n").append(">> def\n")
				.append("/CMapType 2 def\n").append("/CMapName /Adobe-Identity-UCS def\n")
				.append("1 begincodespacerange\n").append(new StringBuffer().append("").append(toHexCode(((int[])widths[0])[0]))
		        .append(toHexCode(((int[])widths[widths.length-1])[0])).append("\n").toString()).append("endcodespacerange\n");
		// bfrange sections hold at most 100 entries: with 250 glyphs the counts written are 100,
		// 100 and 50, and each section is closed before the next one opens.
		int c = 0;
		for (i = 0; i < widths.length; i++) {
			if (c == 0) {
				if (i != 0) {
					buffer.append("endbfrange\n");
				}
				c = Math.min(100, widths.length - i);
				buffer.append(c).append(" beginbfrange\n");
			}
			c--;
			int[] data = (int[]) widths[i];
			String src = toHexCode(data[0]);
			// A four-element entry maps to its packed surrogate pair, left-padded to eight hex
			// digits: 0xD83DDE00 becomes <d83dde00>. Other entries map to their source char in
			// four digits.
			if (data.length == 4) {
				String tmp = Integer.toHexString(data[3]);
				if (tmp.length() < 8) {
					tmp = new StringBuffer().append("00000000").append(tmp).toString().substring(tmp.length());
				}
				tmp = new StringBuffer().append("<").append(tmp).append(">").toString();
				buffer.append(src).append(src).append(tmp).append("\n");
			} else {
				buffer.append(src).append(src).append(toHexCode(data[2])).append("\n");
			}
		}
		buffer.append("endbfrange\n").append("endcmap\n").append("CMapName currentdict /CMap defineresource pop\n").append("end end\n");
		return buffer.toString();
	}

	/**
	 * Writes a Type0 font dictionary with Identity-H encoding and a single descendant CID font;
	 * ToUnicode appears only for a positive object number.
	 */
	public String getFontBaseType(int descendant, int toUnicodeRef, boolean subset) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("/Type /Font\n");
		buffer.append("/Subtype /Type0\n");
		// the value of BaseFont is derived from the PostScript name of the font.
		buffer.append("/BaseFont /").append(getExternalName(subset)).append("\n");
		buffer.append("/Encoding /").append("Identity-H").append("\n");
		buffer.append("/DescendantFonts [ ").append(new StringBuffer().append("").append(descendant).toString()).append(" 0 R ]\n");
		if(toUnicodeRef > 0){
			buffer.append("/ToUnicode ").append(new StringBuffer().append("").append(toUnicodeRef).toString()).append(" 0 R\n");
		}

		return buffer.toString();
	}

	/**
	 * Same subset marker as the descriptor's FontName, but without the style suffix.
	 */
	public String getExternalName(boolean subset) {
		String SUBSET = "_PDF_Subset";
		return new StringBuffer().append(postScriptName).append(subset ? SUBSET : "").toString();
	}

	/**
	 * Needs at least one name-ID 4 record and returns the string of the first one read.
	 */
	public String getFullName() {
		return fullNameTable[0][3];
	}

	public String[] getFullNames() {
		String[] names = new String[fullNameTable.length];
		for (int i = 0; i < fullNameTable.length; i++) {
			names[i] = fullNameTable[i][3];
		}
		return names;
	}

	/**
	 * First name-ID 1 record; the same need applies.
	 */
	public String getFamilyName() {
		return familyNameTable[0][3];
	}

	/**
	 * Return an kerning value
	 *
	 * @param text
	 */
	public int[] getKerning(String text) {
		// Null when kerning is off or no pairs were loaded.
		if (kerningTable == null) {
			return null;
		}
		return kerningTable.getKerningValues(this, text);
	}

	/**
	 * Returns the width of text
	 *
	 * @param text the text to be encoded
	 * @return the width of the text
	 */
	public int getWidth(String text) {
		// Adds per-character widths in 1000-per-em units, then adds the total of all kerning
		// adjustments that the kerning table returns for the text.
		int i;
		int width = 0;
		int kerningAdjust = 0;
		if (kerningTable != null) {
			int[] glyphAdjust = kerningTable.getKerningValues(this, text);
			if (glyphAdjust != null) {
				for (i = 0; i < glyphAdjust.length; i++) {
					kerningAdjust += glyphAdjust[i];
				}
			}
		}

		// Symbolic fonts measure Cp1252 bytes through cmapSymbol; other fonts measure chars
		// through cmapUnicode.
		if (isSymbolic) {
			byte[] data = encodeString(text, "Cp1252");
			for (i = 0; i < data.length; i++) {
			    width += getWidthOfCode(0xff & data[i], null);
			}
		} else {
			int len = text.length();
			char[] data = text.toCharArray();
			// Longer strings are sorted so that runs of equal chars reuse one lookup, and the sum
			// does not depend on order. "abbabb" sorts to "aabbbb" and needs two lookups instead
			// of six.
			if (len > 5) {
				Arrays.sort(data);
				width += getWidthOfCode(data[0], "Identity-H");
				char lastChar = data[0];
				int lastCharWidth = width;
				for (i = 1; i < len; i++) {
					if (data[i] != lastChar) {
						lastCharWidth = getWidthOfCode(data[i], "Identity-H");
						lastChar = data[i];
					}
					width += lastCharWidth;
				}
			} else {
				for (i = 0; i < len; i++) {
					width += getWidthOfCode(data[i], "Identity-H");
				}
			}
		}

		if (kerningTable != null && kerningAdjust != 0) {
			width += kerningAdjust;
		}

		return width;
	}

	/**
	 * Process TrueType file tables.
	 *
	 * @throws IOException
	 */
	private void loadFontData() throws IOException {

		// keep instance vars scoped to this method
		String fileName = this.fileName;

		// Only the style suffix is removed before this case-insensitive check, so "f.TTF,Bold" and
		// "x.ttc_2" pass; ".ttc_" must not stand at the very start of the name.
		String lowerCaseFileName = stripStyleSuffix(fileName).toLowerCase();
		if (!lowerCaseFileName.endsWith(".ttf") && !lowerCaseFileName.endsWith(".otf") && (lowerCaseFileName.indexOf(".ttc_") <= 0)) {
			throw new IOException(new StringBuffer().append("unsupported file format: ").append(fileName).toString());
		}
		// if the font file contents have not been set
		// add then get them from cache
		if (fontBytes == null) {
			// baseName is the cache key, so every font index of one collection reads the same
			// bytes.
			fontBytes = cache.getObject(baseName, true);
		}
		parseTables(fontBytes);
	}

	public boolean isDecoFont() {
		return isSymbolic;
	}

	/**
	 * Null text gives an empty array, and a null or empty encoding keeps each char's low byte.
	 * Cp1252 and PDF use PdfEncodings tables for chars outside 0-127 and 160-255. Identity-H gives
	 * an FE FF marker and big-endian UTF-16 units, 2n+2 bytes for n chars. Any other name goes to
	 * String.getBytes, and an unsupported charset returns null.
	 */
	static final byte[] encodeString(String text, String encoding) {
		if (text == null) {
			return new byte[0];
		}

		if ((encoding == null) || (encoding.length() == 0)) {
			int len = text.length();
			byte[] b = new byte[len];
			for (int k = 0; k < len; ++k) {
				b[k] = (byte) text.charAt(k);
			}
			return b;
		}

		PdfEncodings.EncodingTable t = null;
		if (encoding.equals("Cp1252")) {
			t = PdfEncodings.cp1252Table;
		} else if (encoding.equals("PDF")) {
			t = PdfEncodings.pdfTable;
		}

		if (t != null) {
			int len = text.length();
			int hi;

			byte[] b = new byte[len];
			int ptr = 0;
			hi = 0;

			for (int k = 0; k < len; k++) {
				char c = text.charAt(k);

				// encode if high-range char
				if (c < 128 || (c >= 160 && c <= 255)) {
					hi = c;
				} else {
					// encode char
					hi = t.encode(c);
				}

				// Whatever the table returns is cut to one byte.
				b[k] = (byte) hi;
			}
			return b;
		}

	    if (encoding.equals("Identity-H")) {
	        char[] cc = text.toCharArray();
	        int len = cc.length;
	        byte[] b = new byte[cc.length * 2 + 2];
	        b[0] = (byte) 0xfe;
	        b[1] = (byte) 0xff;
	        int bptr = 2;
	        for (int k = 0; k < len; ++k) {
	            char c = cc[k];
	            b[bptr++] = (byte) (c >> 8);
	            b[bptr++] = (byte) (c & 0xff);
	        }
	        return b;
	    }

		try {
			return text.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Gives four lowercase hex digits in angle brackets, e.g. 0x41 gives <0041>; values must fit
	 * in four hex digits for the padding substring.
	 */
	private static String toHexCode(int value) {
		String hex = Integer.toHexString(value);
		String padding = "<0000";
		return new StringBuffer().append(padding.substring(0, 5 - hex.length())).append(hex).append(">").toString();
	}

	/**
	 * Gives four lowercase hex digits without brackets, e.g. 0x3A gives 003a; values must fit in
	 * four hex digits.
	 */
	private static String toHex4(int i) {
		String hex = Integer.toHexString(i);
		String padding = "0000";
		return new StringBuffer().append(padding.substring(0, 4 - hex.length())).append(hex).toString();
	}

	/**
	 * Processes the main tables of the True Type font
	 *
	 * @param bytes
	 * @throws IOException
	 */
	private void parseTables(byte[] bytes) throws IOException {

		// keep instance vars scoped to this method
		String fileName = this.fileName;

		tableDirectory = new HashMap();

		// Need to keep this going till the finally block
		reader = new TrueTypeReader(bytes);
		try {
			// The collection header is read only when the name carries an index. It holds the tag
			// "ttcf", a version, the font count and one 32-bit offset per font.
			if (collectionIndex.length() > 0) {
				int follow = Integer.parseInt(collectionIndex);
				if (follow < 0) { // verify that the value is positive
					throw new IOException(new StringBuffer().append("The font index in the collection ").append(fileName).append(
							" should be positive.").toString());
				}
				String tag = reader.readAsciiString(4); // tag
				if (!tag.equals("ttcf")) {
					throw new IOException(new StringBuffer().append(fileName).append(" is invalid TT collection file.").toString());
				}
				reader.skip(4); // skip Version Number
				int numFonts = reader.readInt(); // get Number of Offset Tables
				if (follow >= numFonts) { // verify that the value is in the
					// range ot tables pointers
					throw new IOException(new StringBuffer().append("The font index in the collection ").append(fileName).append(
							" should be less than ")
							.append(numFonts - 1).append(". Actual value is ").append(follow).toString());
				}
				// Skips the offsets before the wanted one: index 2 skips 8 bytes and reads the
				// third offset.
				reader.skip(follow * 4); // point to the follow location
				fontIndex = reader.readInt(); // get the table beginning point, and save it
			}


			// Offset table of the selected font; 0 for a single-font file.
			reader.seek(fontIndex);
			int version = reader.readInt();
			// Only version 0x10000 is accepted; the value tested first gets a CFF-specific
			// message, and every other value is reported as invalid.
			if (version == 0x4f54544f) {
		    	throw new IOException(new StringBuffer().append(fileName).append(" is .OTF font file with currently unsupported PostScript outlines ('CFF' glyph table instead of 'loca').").toString());
		    } else if (version != 0x10000) {
		    	throw new IOException(new StringBuffer().append(fileName).append(" is invalid TTF file.").toString());
		    }

			int numTables = reader.readUShort();
			// Skips searchRange, entrySelector and rangeShift.
			reader.skip(6);
			int i;
			for (i = 0; i < numTables; i++) {
				String tag = reader.readAsciiString(4);
				// Each 16-byte record holds tag, checksum (skipped), offset and length. Offsets
				// count from the start of the file, so they also hold inside a collection.
				reader.skip(4);
				int[] entry = new int[2];
				entry[0] = reader.readInt();
				entry[1] = reader.readInt();
				tableDirectory.put(tag, entry);
			}

			// Must come after the directory is read, since it looks up the "CFF " entry.
			detectCff();

			// deal with PostScript base names
			// skip what is before slash
			postScriptName = readPostScriptName(reader);
			// Keeps only what follows the first slash: "AB/Name" becomes "Name".
			int slash = postScriptName != null ? postScriptName.indexOf('/') : -1;
			int slash2 = (slash < 0) ? -1 : slash;
			if (slash2 >= 0) {
				postScriptName = postScriptName.substring(slash2 + 1);
			}

			// get all the names
			fullNameTable = readNameRecords(reader, 4);
			familyNameTable = readNameRecords(reader, 1);

			// Order matters. hmtx scaling needs unitsPerEm and the metric count from
			// readTableMetrics, and the cmap readers call getAdvanceWidth, which needs
			// advanceWidths.
			readTableMetrics(reader);
			readHmtx(reader);
			readCmapTable(reader);

		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	/**
	 * Removes one trailing ",Bold", ",Italic" or ",BoldItalic"; ",BoldItalic" ends in neither
	 * shorter suffix, so the order of the checks does not matter.
	 */
	private static String stripStyleSuffix(String fileName) {
		if (fileName.endsWith(",Bold")) {
			return fileName.substring(0, fileName.length() - 5);
		}
		if (fileName.endsWith(",Italic")) {
			return fileName.substring(0, fileName.length() - 7);
		}
		if (fileName.endsWith(",BoldItalic")) {
			return fileName.substring(0, fileName.length() - 11);
		}
		return fileName;
	}

	/**
	 * Cuts after ".ttc" (idx + 4) and drops "_N", so "a.ttc_1" gives "a.ttc". The search ignores
	 * case, but the returned text keeps the original case.
	 */
	private static String stripCollectionSuffix(String s) {
		int idx = s.toLowerCase().indexOf(".ttc_");
		if (idx < 0) {
			return s;
		}
		return s.substring(0, idx + 4);
	}

	private void detectCff() {
		int[] entry = (int[]) tableDirectory.get("CFF ");
		if (entry != null) {
			isCffOutline = true;
			cffOffset = entry[0];
		}
	}

	/**
	 *
	 * @param reader
	 * @throws IOException
	 */
	private String readPostScriptName(TrueTypeReader reader) throws IOException {

		// Parse the Name Table. Find the table that holds the PostScript name
		// for
		// this font
		int[] entry = (int[]) tableDirectory.get("name");
		if (entry == null) {
			throw new IOException(new StringBuffer().append("Font file format error (name): ").append(fileName).append(styleSuffix).toString());
		}

		// Skips the format field; the record count and the offset of string storage from the table
		// start come next.
		reader.seek(entry[0] + 2);
		int numRecords = reader.readUShort();
		int stringDataOffset = reader.readUShort();
		String name = null;
		int i;
		// Records are 12 bytes: platform, encoding, language, name ID, length and offset. The
		// first record with name ID 6 decides; its string is read as UTF-16 for platforms 0 and 3
		// and as single bytes otherwise.
		for (i = 0; i < numRecords; i++) {
			int platformId = reader.readUShort();
			reader.readUShort();
			reader.readUShort();
			int nameDescriptor = reader.readUShort();
			int stringLength = reader.readUShort();
			int stringOffset = reader.readUShort();
			if (nameDescriptor == 6) {
				reader.seek(entry[0] + stringDataOffset + stringOffset);
				if ((platformId == 0) || (platformId == 3)) {
					name = reader.readUtf16String(stringLength);
				} else {
					name = reader.readAsciiString(stringLength);
				}
				if (name != null) {
					name = name.replace(' ', '-');
				}
				// Returns at once, so the reader position after the string seek does not matter.
				return name;
			}
		}

		// There was no Postscript name. Use the file name as backup.
		return fileName.replace(' ', '-');
	}

	/**
	 * Gets names in name-record structure
	 *
	 * @throws IOException
	 */
	private String[][] readNameRecords(TrueTypeReader reader, int nameDescriptor) throws IOException {
		int[] entry = (int[]) tableDirectory.get("name");
		if (entry == null) {
			throw new IOException(new StringBuffer().append("Font file format error (name,2): ").append(fileName).append(styleSuffix).toString());
		}

		reader.seek(entry[0] + 2);
		int numRecords = reader.readUShort();
		int stringDataOffset = reader.readUShort();
		List names = new ArrayList();
		// Every matching record is collected, so the position in the record list is saved and
		// restored around each string read.
		for (int i = 0; i < numRecords; i++) {
			String name;
			int platformId = reader.readUShort();
			int platformEncodingId = reader.readUShort();
			int languageId = reader.readUShort();
			int nameId = reader.readUShort();
			int stringLength = reader.readUShort();
			int stringOffset = reader.readUShort();
			if (nameId == nameDescriptor) {
				int pos = reader.position();
				reader.seek(entry[0] + stringDataOffset + stringOffset);
				// Platform 2 strings with encoding 1 are also read as UTF-16.
				if ((platformId == 0) || (platformId == 3) || ((platformId == 2) && (platformEncodingId == 1))) {
					name = reader.readUtf16String(stringLength);
				} else {
					name = reader.readAsciiString(stringLength);
				}
				names.add(new String[] {String.valueOf(platformId), String.valueOf(platformEncodingId), String.valueOf(languageId), name});
				reader.seek(pos);
			}
		}
		String[][] namesArray = new String[names.size()][];

		for (int k = 0; k < names.size(); ++k) {
			namesArray[k] = (String[]) names.get(k);
		}

		return namesArray;
	}

	/**
	 * Reads font metric tables (kern, head, hhea, maxp, OS/2, post)
	 *
	 * @param reader
	 * @throws IOException
	 */
	private void readTableMetrics(TrueTypeReader reader) throws IOException {

		// Kerning loads only when the cache enables it; a table without pairs is dropped so that
		// getKerning and getWidth see null.
		if (cache.isApplyKerning()) {
			int[] entry = (int[]) tableDirectory.get("kern");
			if (entry != null) {
				reader.seek(entry[0]);
				kerningTable = new KerningTable();
				kerningTable.load(this, reader);
				if (kerningTable.getTable() == null || kerningTable.getTable().pairs == null) {
					kerningTable = null;
				}
			}
		}

		// Parse the head Table. Information about this font is found here
		int[] entry = (int[]) tableDirectory.get("head");
		if (entry == null) {
			throw new IOException(new StringBuffer().append("Font file format error (5): ").append(fileName).append(styleSuffix).toString());
		}
		// At offset 16 of head come flags and unitsPerEm, then 16 bytes of created and modified
		// dates before the bounding box.
		reader.seek(entry[0] + 16);

		headTable.flags = reader.readUShort();
		headTable.unitsPerEm = reader.readUShort();
		reader.skip(16);
		headTable.xMin = reader.readShort();
		headTable.yMin = reader.readShort();
		headTable.xMax = reader.readShort();
		headTable.yMax = reader.readShort();
		headTable.macStyle = reader.readUShort();
		// Parse the horizontal header table.
		entry = (int[]) tableDirectory.get("hhea");
		if (entry == null) {
			throw new IOException(new StringBuffer().append("Font file format error (6): ").append(fileName).append(styleSuffix).toString());
		}
		// numberOfHMetrics is read at byte 34 of the table (4 + 14 + 2 + 2 + 12).
		reader.seek(entry[0] + 4);
		reader.skip(14);

		horizontalHeader.ascender = reader.readShort();
		horizontalHeader.descender = reader.readShort();
		reader.skip(12);
		horizontalHeader.numberOfHMetrics = reader.readUShort();

		entry = (int[]) tableDirectory.get("maxp");
		if (entry != null) {
			reader.seek(entry[0] + 4);
			numGlyphs = reader.readUShort();
		} else {
			// Without maxp the glyph count defaults to 0x10000, one more than the largest 16-bit
			// glyph ID.
			numGlyphs = 0x10000;
		}
		// Parse the os2 Table
		entry = (int[]) tableDirectory.get("OS/2");
		if (entry == null) {
			throw new IOException(new StringBuffer().append("Font file format error (7): ").append(fileName).append(styleSuffix).toString());
		}
		reader.seek(entry[0]);
		// The version decides which later fields exist. After the 2-byte version, 66 bytes lead to
		// the typographic ascender and descender. Version 1 and above add 8 bytes of code page
		// ranges, and version 2 and above place capHeight after a further 2-byte field.
		int version = reader.readUShort();

		reader.skip(66);
		os2Table.ascender = reader.readShort();
		os2Table.descender = reader.readShort();
		reader.skip(6);
		if (version > 0) {
			reader.skip(8);
		}

		if (version > 1) {
			reader.skip(2);
			os2Table.capHeight = reader.readShort();
		} else {
			// Versions without capHeight fall back to 70% of the em: 2048 units per em gives 1433.
			os2Table.capHeight = (int) (0.7 * headTable.unitsPerEm);
		}
		entry = (int[]) tableDirectory.get("post");
		// Without a post table, the angle comes from atan2 of the two hhea values read earlier,
		// converted from radians to degrees.
		if (entry == null) {
			double a = Math.atan2(horizontalHeader.descender, horizontalHeader.ascender);
			italicAngle = -a * 180 / Math.PI;
			return;
		}

		reader.seek(entry[0] + 4);

		italicAngle = reader.readShort() + (double) reader.readUShort() / 16384.0; // 2.14
		// format

		// /skip underlineposition
		reader.skip(4);
		// Any non-zero value marks the font as fixed pitch.
		isFixedPitch = reader.readInt() != 0;
	}

	/**
	 *
	 * @param reader
	 * @throws IOException
	 */
	private void readHmtx(TrueTypeReader reader) throws IOException {
		int[] entry = (int[]) tableDirectory.get("hmtx");
		if (entry == null) {
			throw new IOException(new StringBuffer().append("Font file format error (8): ").append(fileName).append(styleSuffix).toString());
		}

		reader.seek(entry[0]);
		// Each long metric holds an advance width and a left side bearing; only the width is kept,
		// scaled so that 1024 units at 2048 per em become 500.
		advanceWidths = new int[horizontalHeader.numberOfHMetrics];

		for (int i = 0; i < horizontalHeader.numberOfHMetrics; i++) {
			advanceWidths[i] = (1000 * reader.readUShort()) / headTable.unitsPerEm;
			reader.readUShort();
		}
	}

	/**
	 * Returns the advance width of a glyph, scaled to 1000 units per em
	 */
	private int getAdvanceWidth(int charIndex) {
		// a charindex may be higher than the number of elements in the array, if
		// the final glyphs have the same width as these are not included in the
		// hmtx table
		if (charIndex >= advanceWidths.length) {
			// Clamps to the last metric: with 3 metrics, glyph 10 gets advanceWidths[2].
			charIndex = advanceWidths.length - 1;
		}
		int a = advanceWidths[charIndex];
		return a;
	}

	private void readCmapTable(TrueTypeReader reader) throws IOException {

		int symbolMappingOffset = 0;
		int windowsMappingOffset = 0;
		int macMappingOffset = 0;
		int utf32MappingOffset = 0;
		int format;

		int[] entry = (int[]) tableDirectory.get("cmap");
		if (entry == null) {
			throw new IOException(new StringBuffer().append("Font file format error (9): ").append(fileName).append(styleSuffix).toString());
		}
		reader.seek(entry[0]);
		// Skips the 2-byte cmap version.
		reader.readUByte();
		reader.readUByte();
		int numSubtables = reader.readUShort();
		// The loop below settles isSymbolic before any subtable is parsed, so format 4 parsing of
		// every subtable sees the final value.
		isSymbolic = false;

		// Each 8-byte record holds platform ID, encoding ID and a 32-bit offset from the cmap
		// start; a repeated pair keeps the last offset.
		for (int i = 0; i < numSubtables; i++) {
			int platformId = reader.readUShort();
			int encodingId = reader.readUShort();
			int offset = reader.readInt();


			if (platformId == 3 && encodingId == 0) {
				isSymbolic = true;
				symbolMappingOffset = offset;
			} else if (platformId == 3 && encodingId == 1) {
				windowsMappingOffset = offset;
			}
			if (platformId == 1 && encodingId == 0) {
				macMappingOffset = offset;
			}
			if (platformId == 3 && encodingId == 10) {
				utf32MappingOffset = offset;
			}

		}

		// The Mac (1,0) subtable is read first into cmapSymbol; a Windows symbol (3,0) format 4
		// subtable, read later, replaces it.
		if (macMappingOffset > 0) {
			reader.seek(entry[0] + macMappingOffset);
			format = reader.readUShort();

			switch (format) {
			case 0:
				cmapSymbol = readCmapFormat0(reader);
				break;
			case 4:
				cmapSymbol = readCmapFormat4(reader);
				break;
			case 6:
				cmapSymbol = readCmapFormat6(reader);
				break;
			}

		}

		// Only format 4 is used for Windows Unicode; any other format leaves cmapUnicode null.
		if (windowsMappingOffset > 0) {
			reader.seek(entry[0] + windowsMappingOffset);
			format = reader.readUShort();
			if (format == 4) {
				cmapUnicode = readCmapFormat4(reader);
			}
		}
		if (symbolMappingOffset > 0) {
			reader.seek(entry[0] + symbolMappingOffset);
			format = reader.readUShort();
			if (format == 4) {
				cmapSymbol = readCmapFormat4(reader);
			}
		}

		if (utf32MappingOffset > 0) {
			reader.seek(entry[0] + utf32MappingOffset);
			format = reader.readUShort();
			// Only format 12 is read for UTF-32; reading it also fills supplementaryCodes.
			if (format == 12) {
				cmapUtf32 = readCmapFormat12(reader);
			}
		}
	}

	/**
	 *
	 * @param reader
	 * @throws IOException
	 */
	private HashMap readCmapFormat0(TrueTypeReader reader) throws IOException {
		int[] entry;
		HashMap encodingTable = new HashMap();
		// Skips length and language; 256 single-byte glyph IDs follow, one per code 0-255.
		reader.skip(4);

		for (int i = 0; i < 256; i++) {
			entry = new int[2];
			entry[0] = reader.readUByte();
			entry[1] = getAdvanceWidth(entry[0]);
			encodingTable.put(new Integer(i), entry);
		}
		return encodingTable;
	}

	/**
	 *
	 * @param reader
	 * @throws IOException
	 */
	private HashMap readCmapFormat4(TrueTypeReader reader) throws IOException {
		int k;
		int glyph;
		// Symbolic fonts fold codes to their low byte, so 0xF041 is stored under 0x41 and Cp1252
		// byte lookups find it.
		int maxValue = isSymbolic ? 0xff : 0xffff;
		HashMap encodingTable = new HashMap();
		int[] entry;
		int length = reader.readUShort();
		// Skips language; segCountX2 is read next and halved.
		reader.skip(2);
		int segCount = reader.readUShort() / 2;
		// Skips searchRange, entrySelector and rangeShift.
		reader.skip(6);
		int[] endCount = new int[segCount];
		for (k = 0; k < segCount; ++k) {
			endCount[k] = reader.readUShort();
		}
		// Skips reservedPad between endCount and startCount.
		reader.skip(2);
		int[] startCount = new int[segCount];
		for (k = 0; k < segCount; ++k) {
			startCount[k] = reader.readUShort();
		}
		int[] idDelta = new int[segCount];
		for (k = 0; k < segCount; ++k) {
			idDelta[k] = reader.readUShort();
		}
		int[] idRO = new int[segCount];
		for (k = 0; k < segCount; ++k) {
			idRO[k] = reader.readUShort();
		}
		// glyphIdArray fills whatever remains after 16 bytes of header and pad (8 ushorts) and
		// four arrays of segCount ushorts: length 64 with 4 segments gives 32 - 8 - 16 = 8
		// entries.
		int[] glyphId = new int[length / 2 - 8 - segCount * 4];
		for (k = 0; k < glyphId.length; ++k) {
			glyphId[k] = reader.readUShort();
		}

		for (k = 0; k < segCount; ++k) {

			for (int j = startCount[k]; j <= endCount[k]; ++j) {
				// With idRangeOffset 0 the glyph is code + idDelta modulo 65536: code 0x41 with
				// delta 0xFFE3 gives 0x24.
				if (idRO[k] == 0) {
					glyph = (j + idDelta[k]) & 0xffff;
				} else {
					// idRangeOffset counts bytes from its own slot. Halving it, adding the
					// position within the segment and subtracting the slots left in the offset
					// array (segCount - k) gives an index into glyphIdArray. Codes whose index
					// falls past the array are skipped.
					int idx = k + (idRO[k] / 2) - segCount + j - startCount[k];
					if (idx >= glyphId.length) {
						continue;
					}
					glyph = (glyphId[idx] + idDelta[k]) & 0xffff;
				}

				entry = new int[2];
				entry[0] = glyph;
				entry[1] = getAdvanceWidth(entry[0]);
				// A later segment replaces an earlier one for the same folded code.
				encodingTable.put(new Integer(j & maxValue), entry);
			}
		}
		return encodingTable;
	}

	/**
	 *
	 * @param reader
	 * @throws IOException
	 */
	private HashMap readCmapFormat6(TrueTypeReader reader) throws IOException {
		int[] entry;
		HashMap encodingTable = new HashMap();
		int k;
		// Skips length and language; entryCount glyph IDs then follow for consecutive codes from
		// firstCode.
		reader.skip(4);
		int start_code = reader.readUShort();
		int code_count = reader.readUShort();
		for (k = 0; k < code_count; ++k) {
			entry = new int[2];
			entry[0] = reader.readUShort();
			entry[1] = getAdvanceWidth(entry[0]);
			encodingTable.put(new Integer(k + start_code), entry);
		}
		return encodingTable;
	}

	private HashMap readCmapFormat12(TrueTypeReader reader) throws IOException {

		HashMap encodingTable = new HashMap();
		supplementaryCodes = new HashSet();

		// Skips the reserved field, then length and language, leaving the group count.
		reader.skip(2);
		reader.readInt();
		reader.readInt();
		long nGroups = reader.readInt();

		int lastCharCode = -1;
		for (int k = 0; k < nGroups; ++k) {
			int startCharCode = reader.readInt();
			int endCharCode = reader.readInt();
			int startGlyphID = reader.readInt();
			// groups are sorted by code point, do not overlap and stay within the Unicode range
			if (startCharCode <= lastCharCode || startCharCode > endCharCode || endCharCode > 0x10FFFF) {
				continue;
			}
			lastCharCode = endCharCode;
			// Glyph IDs rise by one per code within a group: a group starting at code 0x1F600 with
			// glyph 50 maps 0x1F601 to glyph 51.
			for (int i = startCharCode; i <= endCharCode; i++) {
				Integer gid = new Integer(startGlyphID);
				Integer code = new Integer(i);
				encodingTable.put(code, gid);
				// Only code points above 0xFFFF add their glyph ID to supplementaryCodes.
				if (i > 0xFFFF) {
					supplementaryCodes.add(gid);
					getAdvanceWidth(startGlyphID);
				}

				startGlyphID++;

			}
		}
		return encodingTable;
	}

	/**
	 * Returns the cmap entry for a char from the map chosen by isSymbolic, or null. When the char
	 * is a supplementary glyph ID with an owning code point, the entry is copied into a
	 * four-element array whose last element is the packed surrogate pair, so the stored cmap entry
	 * stays as it was.
	 */
	private int[] lookupGlyph(int currentChar) {
		Integer currentCharInt = new Integer(currentChar);

		int utf32 = 0;
		boolean foundUTF32 = false;
		String x = null;

		if (supplementaryCodes != null && cmapUtf32 != null && supplementaryCodes.contains(currentCharInt)) {

			// Linear reverse search over every format 12 code point.
			Integer pair = findUtf32Key(currentCharInt, cmapUtf32.keySet().iterator());

			if (pair != null) {
				foundUTF32 = true;
				String s = convertFromUtf32(pair);
				utf32 = ((s.charAt(0) & 0xFFFF) << 16) | (s.charAt(1) & 0xFFFF);

			}

		}

		int[] glyph = null;
		if (!isSymbolic && cmapUnicode != null) {
			glyph = (int[]) cmapUnicode.get(currentCharInt);
		}

		if (isSymbolic && cmapSymbol != null) {
			glyph = (int[]) cmapSymbol.get(currentCharInt);
		}

		if (glyph != null && foundUTF32) {
			int[] n = new int[4];
			System.arraycopy(glyph, 0, n, 0, glyph.length);
			n[3] = utf32;
			return n;
		}
		return glyph;
	}

	protected Integer findUtf32Key(Integer currentCharInt, Iterator it) {

		// Returns the first code point, in HashMap iteration order, whose glyph equals the given
		// one, or null; when several code points share one glyph, the map does not define which is
		// returned. cmapUtf32 must exist.
		Integer key = null;

		while (it.hasNext()) {
			key = (Integer) it.next();
			Integer value = (Integer)cmapUtf32.get(key);

			if (value.equals(currentCharInt)) {
				return key;

			}
		}
		return null;

	}

	private boolean isSupplementary(int currentChar) {
		return supplementaryCodes != null && supplementaryCodes.contains(new Integer(currentChar));
	}

	private int getWidthOfCode(int code, String encoding) {
		// A null encoding means a symbolic lookup in cmapSymbol; any other value uses cmapUnicode.
		// A code missing from the map is used as a glyph index into hmtx, which covers glyph-ID
		// chars from decodeUTF32; a missing map gives 0.
		HashMap map = null;
		int[] glyph;
		if (encoding == null) {
			map = cmapSymbol;
		} else {
			map = cmapUnicode;
		}
		if (map == null) {
			return 0;
		}
		glyph = (int[]) map.get(new Integer(code));
		if (glyph == null) {
			return getAdvanceWidth(code);
		}
		return glyph[1];
	}

	public String getRanges() {
		// Lists cmapUnicode codes as ranges, starting a new range when the next code is more than
		// 40 above the last one: codes 32, 33 and 200 give "32-33,200-200". cmapUnicode must
		// exist.
		Set s = cmapUnicode.keySet();

		ArrayList a = new ArrayList();
		a.addAll(s);
		Collections.sort(a);

		boolean range = false;
		String rangeString;
		rangeString = "";
		int i = 0;
		int last = -1;
		Iterator it = a.iterator();
		while (it.hasNext()) {

			Integer next = (Integer) it.next();
			if (i++ == 0) {
				rangeString = new StringBuffer().append(rangeString).append(next.toString()).append("-").toString();
				last = next.intValue();
			} else {
				if (!range && next.intValue() > last + 40) {
					rangeString = new StringBuffer().append(rangeString).append(last).append(",").append(next.toString()).append("-")
							.toString();
				}
				last = next.intValue();
			}
		}
		return new StringBuffer().append(rangeString).append(last).toString();
	}

	public int getAscent() {
		// Same scaling as the descriptor's /Ascent.
		return (this.os2Table.ascender * 1000) / this.headTable.unitsPerEm;
	}

	public int getDescent() {
		return (this.os2Table.descender * 1000) / this.headTable.unitsPerEm;
	}

	/**
	 * returns unicode to code
	 *
	 * @param unicode
	 * @return 0 means not exist
	 */
	public int getGlyphCode(int unicode) {

		// Returns 0 both when there is no map or no entry and for a real glyph 0, so the two
		// cannot be told apart.
		if (cmapUnicode == null) {
			return 0;
		}

		int[] code = (int[]) cmapUnicode.get(new Integer(unicode));

		if (code == null) {
			return 0;
		} else {
			return code[0];
		}
	}

	/**
	 * Converts a Unicode code point to a String, using a surrogate pair
	 * for code points above the basic multilingual plane.
	 *
	 * @param code
	 *            The Unicode code point
	 */

	public static String convertFromUtf32(int code) {

		String s;

		// A BMP value becomes one char; any other is split into surrogates. 0x1F600 minus 0x10000
		// is 0xF600, giving 0xD800 + 0x3D and 0xDC00 + 0x200, i.e. D83D DE00.
		if (code < 0x10000) {
			s = Character.toString((char) code);
		} else {
			code -= 0x10000;
			char[] buf = new char[]{(char) ((code / 0x400) + 0xd800), (char) (code % 0x400 + 0xdc00)};
			s = new String(buf);
		}
		return s;
	}

	/**
	 * Check if the char is a high surrogate word
	 *
	 * @param c
	 *            the char to check
	 */
	public static boolean isSurrogateHigh(char c) {
		return c >= '\ud800' && c <= '\udbff';
	}

	/**
	 * Check if the char is a low surrogate word
	 *
	 * @param c
	 *            the char to check
	 */
	public static boolean isSurrogateLow(char c) {
		return c >= '\udc00' && c <= '\udfff';
	}

	/**
	 * Check if the text includes surrogate pair
	 *
	 * @param text
	 *            the String to check
	 */
	public static boolean isSurrogatePair(String text, int idx) {
		// idx must leave room for two chars.
		if (idx < 0 || idx > text.length() - 2) {
			return false;
		}
		return isSurrogateHigh(text.charAt(idx)) && isSurrogateLow(text.charAt(idx + 1));
	}

	public static boolean isSurrogatePair(char[] text, int idx) {
		if (idx < 0 || idx > text.length - 2) {
			return false;
		}
		return isSurrogateHigh(text[idx]) && isSurrogateLow(text[idx + 1]);
	}

	public static int convertToUtf32(char highSurrogate, char lowSurrogate) {
		// Inverse of convertFromUtf32: D83D and DE00 give 0x3D * 0x400 + 0x200 + 0x10000 =
		// 0x1F600. The chars are not checked to be surrogates.
		return (highSurrogate - 0xd800) * 0x400 + (lowSurrogate - 0xdc00) + 0x10000;
	}

	public static int convertToUtf32(char text[], int idx) {
		// Same formula applied to the chars at idx and idx + 1; the caller must ensure both exist.
		return (text[idx] - 0xd800) * 0x400 + (text[idx + 1] - 0xdc00) + 0x10000;
	}

	public static int convertToUtf32(String text, int idx) {
		return (text.charAt(idx) - 0xd800) * 0x400 + (text.charAt(idx + 1) - 0xdc00) + 0x10000;
	}

	public String decodeUTF32(String text) {

		// Replaces each surrogate pair that the format 12 map knows with one char holding its
		// glyph ID, consuming both chars; unknown pairs and lone surrogates are copied as they
		// are. setUsedChars and convertToHex later recognise these chars through
		// supplementaryCodes.
		StringBuffer value = new StringBuffer();

		char[] aText = text.toCharArray();
		char c;
		for (int i = 0; i < aText.length; i++) {
			if (i < aText.length - 1 && isSurrogateHigh(aText[i]) && isSurrogateLow(aText[i + 1])) {
				int result = this.resolveUTF32(convertToUtf32(aText[i], aText[i + 1]));
				if (result >= 0) {
					value.append((char) result);
				} else {
					value.append(aText[i]);
					value.append(aText[i + 1]);
				}
				i++;
			} else {
				c = aText[i];
				value.append(c);
			}
		}

		return value.toString();
	}

	/**
	 * OS/2 values in font units, divided by unitsPerEm times 1000 when used.
	 */
	protected class Os2Table {

		short ascender;

		short descender;

		/**
		 * From OS/2 version 2 and above, otherwise 70% of unitsPerEm.
		 */
		int capHeight;

	}

	/**
	 * Filled from hhea; numberOfHMetrics sets the size of advanceWidths.
	 */
	protected class HorizontalHeader {

		short ascender;

		short descender;

		int numberOfHMetrics;

	}

	/**
	 * Fields from the head table; unitsPerEm is the divisor in every 1000-unit scaling, so it must
	 * be read before hmtx.
	 */
	protected class HeadTable {

		short xMin;

		short yMin;

		short xMax;

		short yMax;

		int unitsPerEm;

		int flags;

		int macStyle;

	}

}
