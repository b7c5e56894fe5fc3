/*
 * Reads a pair-adjustment subtable whose kerning values are indexed by a pair of glyph classes,
 * and expands matching class pairs into glyph-pair values held in the inherited KerningCache.
 * readSubtable parses the header, the coverage and the two class definitions, and records
 * dataOffset, where the class-value matrix begins. The matrix itself is read only later by
 * readEntry. That happens either for one pair on a cache miss, or once for every pair when toMap
 * asks for all of them. The range lists and class maps built at load time are the state readEntry
 * relies on; if loading stopped early, leftRanges stays null and readEntry clears coverageGlyphs.
 */
package com.melvatro.fonts.kerning;

import com.melvatro.fonts.FontReader;
import com.melvatro.util.ByteReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ClassPairSubtable extends PairSubtable {

    /**
     * Glyphs that fall inside any range of the first class definition and survive the coverage
     * filter in readSubtable. The stored value is always 1, so only the presence of a key matters.
     */
    private HashMap<Integer, Integer> leftClassMap;
    /**
     * Same presence set for the second glyph of a pair, built from the second class definition and
     * not filtered by coverage.
     */
    private HashMap<Integer, Integer> rightClassMap;

    /**
     * Each range of the first class definition as KerningPair(start, end, class), with end clipped
     * to the glyph count; readEntry matches matrix rows against the class value.
     */
    private ArrayList<KerningPair> leftRanges;
    private ArrayList<KerningPair> rightRanges;

    /**
     * Position just after the seven header words that follow the format, which is the first record
     * of the class matrix; readEntry seeks relative to it.
     */
    private int dataOffset;
    /**
     * Set by the first full read; after that, readEntry returns 0 at once and lookups depend on
     * what the cache already holds.
     */
    private boolean fullyRead;

    ClassPairSubtable(KerningTable owner) {
        super(owner);
    }

    @Override
    public int getFormat() {
        return 2;
    }

    @Override
    public void readSubtable(FontReader fontReader, ByteReader data, int format) throws IOException {
        horizontal = true;
        subTable = new KerningCache(this, data);

        // Every offset below is added to this value, so it holds the absolute start of the
        // subtable rather than a size.
        int sizeOfTable = data.getPosition() - 2; // start of the subtable, before its format field
        int offsetToCoverage = data.readUShort();
        int valueFormat1 = data.readUShort(); // must have bit 4 set
        int valueFormat2 = data.readUShort(); // will require 0
        int offsetToClassDef1 = data.readUShort();
        int offsetToClassDef2 = data.readUShort();
        int nClassDef1 = data.readUShort();
        int nClassDef2 = data.readUShort();
        dataOffset = data.getPosition();
        // Rejects zero class counts, a non-zero second value format, or a first value format
        // without the 0x04 bit. The early return leaves leftRanges null, which readEntry treats as
        // failure.
        if (nClassDef1 <= 0 || nClassDef2 <= 0 || valueFormat2 != 0 || (valueFormat1 & 4) <= 0) {
            return;
        }
        data.seek(sizeOfTable + offsetToCoverage);
        // A null coverage (count 0 or an unsupported format) also stops loading with leftRanges
        // still null.
        this.coverageGlyphs = readCoverage(data);
        if (this.coverageGlyphs == null) {
            return;
        }
        int nCoverage = coverageGlyphs.size();

        data.seek(sizeOfTable + offsetToClassDef1);
        this.leftRanges = new ArrayList<KerningPair>();
        // Fills leftRanges as a side effect and returns the presence map for the same glyphs.
        this.leftClassMap = readClassMap(data, leftRanges);

        data.seek(sizeOfTable + offsetToClassDef2);
        this.rightRanges = new ArrayList<KerningPair>();
        this.rightClassMap = readClassMap(data, rightRanges);

        // drop left-class glyphs that are not in the coverage
        int nGlyphs = this.owner.glyphCount;
        // For each glyph id from 0 to glyphCount-1 present in the left map, a linear search of the
        // coverage list decides whether it stays. The cost therefore grows with glyphCount times
        // coverage size.
        for (int i = 0; i < nGlyphs; i++) {
            Integer idx = this.leftClassMap.get(i);
            if (idx == null) {
                continue;
            }
            int k = 0;
            for (; k < nCoverage; k++) {
                if (coverageGlyphs.get(k) == i) {
                    break;
                }
            }
            if (k == nCoverage) {
                // need to clear from map
                this.leftClassMap.remove(i);
            }
        }
    }

    @Override
    public int readEntry(ByteReader data, int c0, int c1, boolean readAllOfThem) throws IOException {
        // After a full read, every pair is already expected in the cache, so the matrix is not
        // scanned again.
        if (this.fullyRead) {
            return 0;
        }
        if (readAllOfThem) {
            this.fullyRead = true;
        }
        if (leftRanges == null) {
            coverageGlyphs = null;
            // indicator of a failure
            return 0;
        }

        int lr = leftRanges.size();
        int rr = rightRanges.size();
        int ng = owner.glyphCount;

        // dataOffset minus 12 lands on valueFormat1. Reading the six words valueFormat1 through
        // nClassDef2 from there ends exactly at dataOffset, the first matrix record.
        data.seek(dataOffset - 12);
        int valueFormat1 = data.readUShort();
        int valueFormat2 = data.readUShort();
        int offsetToClassDef1 = data.readUShort();
        int offsetToClassDef2 = data.readUShort();
        int nClassDef1 = data.readUShort();
        int nClassDef2 = data.readUShort();

        // The matrix is walked row by row (first class i, then second class j), one record per
        // cell. Every record must be consumed even when it is skipped, to stay aligned.
        for (int i = 0; i < nClassDef1; i++) {
            for (int j = 0; j < nClassDef2; j++) {
                short value = data.readShort();
                // Bit 0x40 of the first value format adds a device-offset word after the advance;
                // it is read and discarded.
                if ((valueFormat1 & 0x40) > 0) {
                    data.readUShort();
                }
                if (value == 0) {
                    continue;
                }
                // When both classes are non-zero, every glyph of each left range with class i is
                // paired with every glyph of each right range with class j. Example: left range
                // 10..11 in class 1, right range 40..40 in class 2 and value -30 give pairs
                // (10,40) and (11,40) at -30.
                if (i != 0 && j != 0) {
                    for (int l = 0; l < lr; l++) {
                        if (i == this.leftRanges.get(l).value) {
                            // possible candidate, let's scan further
                            for (int r = 0; r < rr; r++) {
                                if (j == this.rightRanges.get(r).value) {
                                    // we've got a hit!
                                    for (int a = this.leftRanges.get(l).left; a <= this.leftRanges.get(l).right; a++) {
                                        for (int b = this.rightRanges.get(r).left; b <= this.rightRanges.get(r).right; b++) {
                                            // A full read stores every pair; a single lookup
                                            // stores and returns only the requested pair, which
                                            // ends the scan early.
                                            if (readAllOfThem) {
                                                this.subTable.setFlags(a, b, value);
                                            } else if (a == c0 && b == c1) {
                                                this.subTable.setFlags(a, b, value);
                                                return value;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (i == 0 & j != 0) {
                    for (int a = 0; a < ng; a++) {
                        Object p = this.leftClassMap.get(a);
                        if (p == null) {
                            continue;
                        }
                        for (int r = 0; r < rr; r++) {
                            if (j == this.rightRanges.get(r).value) {
                                // we've got a hit!
                                for (int b = this.rightRanges.get(r).left; b <= this.rightRanges.get(r).right; b++) {
                                    if (readAllOfThem) {
                                        this.subTable.setFlags(a, b, value);
                                    }  else if (a == c0 && b == c1) {
                                        this.subTable.setFlags(a, b, value);
                                        return value;
                                    }
                                }
                            }
                        }
                    }
                } else if (i != 0 & j == 0) {
                    for (int b = 0; b < ng; b++) {
                        Object p = this.rightClassMap.get(b);
                        if (p == null) {
                            continue;
                        }
                        for (int l = 0; l < lr; l++) {
                            if (i == this.leftRanges.get(l).value) {
                                for (int a = this.leftRanges.get(l).left; a <= this.leftRanges.get(l).right; a++) {
                                    if (readAllOfThem) {
                                        this.subTable.setFlags(a, b, value);
                                    } else if (a == c0 && b == c1) {
                                        this.subTable.setFlags(a, b, value);
                                        return value;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // A miss is cached as 0, so the next getValue for the same pair is answered from the cache
        // without another matrix scan.
        this.subTable.setFlags(c0, c1, 0);
        return 0;
    }

    private HashMap<Integer, Integer> readClassMap(ByteReader data, ArrayList<KerningPair> ranges) throws IOException {
        HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
        // Only class definition format 2 (ranges) is parsed. Any other format yields an empty map
        // and adds no ranges, so that side of a pair matches nothing.
        int format = data.readShort();
        if (format != 2) {
            return map;
        }
        short nRanges = data.readShort();
        for (int i = 0; i < nRanges; i++) {
            int start = data.readUShort();
            int end = data.readUShort();
            short classValue = data.readShort();
            int nGlyphs = this.owner.glyphCount;
            // With glyphCount 0, no clipping happens. Example: glyphCount 300 and a range 250..400
            // become 250..299.
            if (nGlyphs > 0 && end >= nGlyphs) {
                // glyph indexes beyond the font's glyph count do not exist
                end = nGlyphs - 1;
            }
            KerningPair range = new KerningPair(start, end, classValue);
            ranges.add(range);
            for (int g = range.left; g <= range.right; g++) {
                map.put(g, 1);
            }
        }
        return map;
    }

}
