package org.wellarel.font.kerning;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.wellarel.font.FontDataReader;
import org.wellarel.font.TrueType;

/**
 * Class based pair kerning. Glyph classes are read from class definition
 * tables into class range lists mapping a contiguous set of glyph IDs
 * to a particular class.
 *
 * Class definitions for both dimensions are read only when of format 2
 * (assigning classes on a glyph range basis), and the first value format
 * must contain the x_advance field.
 */
public class KerningSubtableFormat2 extends KerningSubtableFormat1 {

    private ArrayList leftRanges;           // left class range list.
    private HashMap leftMap;       // map of all glyphs in left class
    private ArrayList rightRanges;          // right class range list.
    private HashMap rightMap;      // map of all glyphs in right class
    private int headerOffset;		// position just after the subtable header
    private boolean allComputed;

    KerningSubtableFormat2(KerningTable kernTable) {
        super(kernTable);
    }

    @Override
    public int format() {
        return 2;
    }

    /**
	 * Read the class definitions of the pair adjustment table, i.e. a 2D
	 * offset table; the values themselves are read on lookup.
     * @param data The font data reader.
     * @param base Not used.
     */
    @Override
    public void read(TrueType font, FontDataReader data, int base) throws IOException {

		loaded = true;
		cache = new PairValueCache(this, data);
		int pos = data.getPosition() - 2; // start of subtable header
		int coverageOffset = data.readUnsignedShort();
		int valueFormat1 = data.readUnsignedShort();
		int valueFormat2 = data.readUnsignedShort();
		int classDef1Offset = data.readUnsignedShort();
		int classDef2Offset = data.readUnsignedShort();
		int class1Count = data.readUnsignedShort();
		int class2Count = data.readUnsignedShort();
		headerOffset = data.getPosition(); // remember this position!
		int i, j;

		// check if table has horizontal kerning and only the first 
		// value field is valid:
		if (class1Count <= 0 || class2Count <= 0 || valueFormat2 != 0
				|| (valueFormat1 & 4) <= 0) {
			return;
		}

		// read in the coverage table into an array of indices 
		// to the Kerning Value array:
		data.seek(pos + coverageOffset);
		coverage = readCoverage(data);
		int nCoveredGlyphs = coverage != null ? coverage.size() : 0;

		// read first class definition table into list of glyph ranges plus
		// a map identifying all glyphs in any range:
		data.seek(pos + classDef1Offset);
		leftRanges = new ArrayList();
		leftMap = readRangeMap(data, leftRanges);

		// read second class definition table into list of glyph ranges plus
		// a map identifying the glyphs in any range:
		data.seek(pos + classDef2Offset);
		rightRanges = new ArrayList();
		rightMap = readRangeMap(data, rightRanges);

		// drop the glyphs from the left map that the coverage table does not list:
		int nGlyphs = kernTable.flags;
		for (i = 0; i < nGlyphs; i++) {
			if (leftMap.get(new Integer(i)) != null) {
				// is this glyph also covered by the coverage table?
				for (j = 0; j < nCoveredGlyphs; j++) {
					if (((Integer) coverage.get(j)).intValue() == i)
						break;
				}
				if (j == nCoveredGlyphs) { // it is not covered
					leftMap.remove(new Integer(i));
				}
			}
		}
	}

    
    /* Lookup with pre-computing all values (inside ranges) upon first query. 
     */
    @Override
    public int lookup(FontDataReader data, int firstIndex, int secondIndex, boolean isMember1) throws IOException {
		if (allComputed)
			return 0;
		if (isMember1) {
			allComputed = true;
		}
		if (leftRanges == null) {
			// table was not read
			coverage = null;
			return 0;
		}
		int i, j, k, i1, i2, i3;
		int found = 0;
		int nClassRanges1 = leftRanges.size();
		int nClassRanges2 = rightRanges.size();
		int nGlyphs = kernTable.flags;

		// pair values in 2D matrix indexed by left class ID and right 
		// class ID are read and stored in cache:
		data.seek(headerOffset - 12); // set header pos
		int valueFormat1 = data.readUnsignedShort();
		int valueFormat2 = data.readUnsignedShort();
		int offsetOffset = data.readUnsignedShort();
		int offsetArray = data.readUnsignedShort();
		int nRows = data.readUnsignedShort();		// # rows = # left side classes+1
		int nCols = data.readUnsignedShort();		// # cols = # right side classes+1
		for (i1 = 0; i1 < nRows; i1++) { // for each left side class
			for (i2 = 0; i2 < nCols; i2++) {	// for each right side class
				short value = data.readShort();
				if ((valueFormat1 & 0x0040) > 0)
					data.readUnsignedShort();
				if (value == 0)
					continue;
				if (i1 != 0 && i2 != 0) {
					for (i3 = 0; i3 < nClassRanges1; i3++) {	// for each left side class range
						if (i1 != ((KerningEntry.ClassRange) leftRanges.get(i3)).classIndex) {
							continue;		// not this range (different class)
						}
						for (j = 0; j < nClassRanges2; j++) {// for each right side class range
							if (i2 != ((KerningEntry.ClassRange) rightRanges.get(j)).classIndex) {
								continue;	// not this range (different class)
							}
							for (k = ((KerningEntry.ClassRange) leftRanges.get(i3)).firstGlyph; k <= ((KerningEntry.ClassRange) leftRanges.get(i3)).lastGlyph; k++) {
							for (int l = ((KerningEntry.ClassRange) rightRanges.get(j)).firstGlyph; l <= ((KerningEntry.ClassRange) rightRanges.get(j)).lastGlyph; l++) {
								if (isMember1) {
									cache.put(k, l, value);	// cache left-and-right
									if (k == firstIndex && l == secondIndex) found = value;
								}
								else if (k == firstIndex && l == secondIndex) {
									cache.put(k, l, value);
									return value;
								}
							}
							}
						}// end for each right side class range
					}
				} 
				else if (i1 == 0 && i2 != 0) {
					// left side: class ID 0 no range, but in coverage list:
					for (i = 0; i < nGlyphs; i++) {		// for each left side glyph
						if (leftMap.get(new Integer(i)) == null) {
							continue;		// this glyph is not in a class
						}
						for (j = 0; j < nClassRanges2; j++) {// for each class 2 range
							if (i2 != ((KerningEntry.ClassRange) rightRanges.get(j)).classIndex) {
								continue;
							}
							for (k = ((KerningEntry.ClassRange) rightRanges.get(j)).firstGlyph; k <= ((KerningEntry.ClassRange) rightRanges.get(j)).lastGlyph; k++) {
								if (isMember1) {
									cache.put(i, k, value);	// cache left-and-right
									if (i == firstIndex && k == secondIndex) found = value;
								}
								else if (i == firstIndex && k == secondIndex) {
									cache.put(i, k, value);
									return value;
								}
							}
						}
					}
				} 
				else if (i1 != 0 && i2 == 0) {
					// right side: class ID 0 no range, but in a right class range:
					for (i = 0; i < nGlyphs; i++) {		// for all glyphs
						if (rightMap.get(new Integer(i)) == null) {
							continue;		// glyph is not in a class
						}
						// check if this is in left class ranges:
						for (j = 0; j < nClassRanges1; j++) {
							if (i1 != ((KerningEntry.ClassRange) leftRanges.get(j)).classIndex) {
								continue;
							}
							for (k = ((KerningEntry.ClassRange) leftRanges.get(j)).firstGlyph; k <= ((KerningEntry.ClassRange) leftRanges.get(j)).lastGlyph; k++) {
								if (isMember1) {
									cache.put(k, i, value);	// cache left-and-right
									if (k == firstIndex && i == secondIndex) found = value;
								}
								else if (k == firstIndex && i == secondIndex) {
									cache.put(k, i, value);
									return value;
								}
							}
						}
					}
				}
			}
		}
		if (found == 0)
			cache.put(firstIndex, secondIndex, 0); 	// only set one pair
		return found; // zero if not found
    }

    /** 
     * Reads given format 2 class definition table into a list of glyph ranges.
	 * Also creates a map keyed by the first glyph of each range.
     * @param data The font data reader.
     * @param range A list to which each range found is added.
     * @return A HashMap with the first glyph of each range.
     */
    private HashMap readRangeMap(FontDataReader data, ArrayList range) throws IOException {
		HashMap map = new HashMap();
		if (data.readShort() != 2) // format
			return map;
		// #ranges stored in next:
		short nRanges = data.readShort();
		for (int r = 0; r < nRanges; r++) {
			KerningEntry.ClassRange classRange = new KerningEntry.ClassRange(
					data.readUnsignedShort(), // start glyph ID
					data.readUnsignedShort(), // end glyph ID
					data.readShort());
			range.add(classRange);
			map.put(new Integer(classRange.firstGlyph), new Integer(1));
		}
		return map;
    }
}
