package org.wellarel.font.kerning;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import org.wellarel.font.FontDataReader;
import org.wellarel.font.TrueType;

/**
 * Pair kerning of specific glyph pairs. Each table has a value cache
 * to allow reuse of already computed kerning values.
 */
public class KerningSubtableFormat1 extends KerningEntry {

    protected ArrayList coverage; // coverage glyphs: to get index to kern value table
    
    KerningSubtableFormat1(KerningTable kernTable) {
        super(kernTable);
    }

    @Override
    public int format() {
        return 1;
    }

    /**
     * Read the pair sets of the pair adjustment table into 
	 * a cache structure that allows reuse of already computed values.
     * @param data The font data reader.
     * @param base Not used.
     */
	@Override
	public void read(TrueType font, FontDataReader data, int base) throws IOException {
		loaded=true;
		cache = new PairValueCache(this, data);
		int pos = data.getPosition() - 2; // start of subtable header
		int coverageOffset = data.readUnsignedShort();
		int valueFormat1 = data.readUnsignedShort();
		int valueFormat2 = data.readUnsignedShort();
		int nPairSetCounts = data.readUnsignedShort();
		int i, j;
		// check if table has simple horizontal kerning:
		if (nPairSetCounts <= 0 || valueFormat2 != 0 ||
			(valueFormat1 != 4 && valueFormat1 != 0x0044))
			return;
		ArrayList v = new ArrayList();
		// read in the pair set offsets 
		for (i = 0; i < nPairSetCounts; i++) {
			int pairOffset = data.readUnsignedShort();
			v.add(new Integer(pairOffset));
		}
		data.seek(pos + coverageOffset);
		coverage = readCoverage(data);
		if (coverage != null && coverage.size() > 0) {
			// fill the cache with the pair values:
			int nSets = Math.min(nPairSetCounts, coverage.size());
			for (i = 0; i < nSets; i++) { // for each pair set...
				data.seek(pos + ((Integer) v.get(i)).intValue());
				int nPairs = data.readUnsignedShort();
				for (j = 0; j < nPairs; j++) {// for each pair for this pair set
					int secondGlyph = data.readUnsignedShort();
					short kernValue = data.readShort();
					if (valueFormat1 == 0x0044)
						data.readUnsignedShort();
					if (kernValue != 0) // save to allow cache lookup
						cache.put(((Integer) coverage.get(
								i)).intValue(), secondGlyph, kernValue);
				}
			}
		}
	}

	protected ArrayList readCoverage(FontDataReader data) throws IOException {
		ArrayList v = null;
		int format = data.readUnsignedShort();
		int nCoverageGlyphs = data.readUnsignedShort();
		if (nCoverageGlyphs <= 0)
			return null; // no coverage
		switch (format) {
		case 1:
			v = new ArrayList(nCoverageGlyphs);
			// simple glyph list
			for (int j = 0; j < nCoverageGlyphs; j++) {
				int leftGlyph = data.readUnsignedShort();
				v.add(new Integer(leftGlyph));
			}
			break;

		case 2:
			// range based method
			v = new ArrayList(nCoverageGlyphs);
			for (int j = 0; j < nCoverageGlyphs; j++) {
				int startGlyph = data.readUnsignedShort(); // 1st range
				int endGlyph = data.readUnsignedShort(); // last index of glyph range
				int startCoverage = data.readUnsignedShort(); // starting coverage index
				for (int k = startGlyph; k <= endGlyph; k++) {
					v.add(new Integer(k));
				}
			}
			break;
		}
		return v;
	}

    /* In format 1 table all values are stored in and retrieved from
     * the cache, so 0 is returned.
     */    
	@Override
	public int lookup(FontDataReader data, int firstIndex, int secondIndex,
			boolean isMember1) throws IOException {
		return 0;
	}

    /**
     * A simple hash map to store a set of already computed kern values for a given 
     * glyph pair. The map keys are the values of an integer consisting of the bit concatenation
     * of the left and right side character code (ranging 0-0xFFFF).
     */
    protected class PairValueCache extends KerningEntry.ValueCache implements Comparator {
		HashMap cachedValues = new HashMap();
		KerningEntry subtable;
		FontDataReader reader;

        public PairValueCache(KerningEntry table, FontDataReader data) {
    		super();
    		subtable = table;
    		reader = data;
        }

    	@Override
    	public void read(FontDataReader data) throws IOException {
        }

		@Override
		public void put(int leftIndex, int rightIndex, int avalue) {
			Long key = new Long((((long) leftIndex) << 16) | rightIndex
					& 0xFFFFFFFF);
			cachedValues.put(key, new Integer(avalue));
		}

		@Override
		public int get(int leftIndex, int rightIndex) {
			Long key = new Long((((long) leftIndex) << 16) | rightIndex
					& 0xFFFFFFFF);
			Integer iValue = (Integer) cachedValues.get(key);
			if (iValue != null)
				return iValue.intValue();
			else {
				int value = 0;
				try {
					value = subtable.lookup(reader, leftIndex, rightIndex, false);
				} catch (IOException e) {
					value = 0;
				}
				return value;
			}
		}

	}
}
