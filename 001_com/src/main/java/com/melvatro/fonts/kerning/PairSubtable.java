/*
 * Reads a pair-adjustment subtable that lists explicit glyph pairs, and stores each non-zero
 * horizontal kerning value in a KerningCache keyed by the two glyph ids. readSubtable loads every
 * pair at once, using readCoverage to find the first glyph of each pair set. readEntry here always
 * returns 0, so a cache miss means no kerning. KerningCache is shared with ClassPairSubtable,
 * whose readEntry fills the cache lazily on a miss, or fully when toMap is called.
 */
package com.melvatro.fonts.kerning;

import com.melvatro.fonts.FontReader;
import com.melvatro.util.ByteReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class PairSubtable extends KerningSubtable {

    /**
     * Coverage glyph ids in coverage order, where index i is the first glyph of pair set i. Null
     * when the coverage could not be read.
     */
    protected ArrayList<Integer> coverageGlyphs;

    PairSubtable(KerningTable owner) {
        super(owner);
    }

    @Override
    public int getFormat() {
        return 1;
    }

    @Override
    public void readSubtable(FontReader fontReader, ByteReader data, int format) throws IOException {
        horizontal = true;
        subTable = new KerningCache(this, data);

        int sizeOfTable = data.getPosition() - 2; // start of the subtable, before its format field
        int offsetToCoverage = data.readUShort();
        int valueFormat1 = data.readUShort(); // will require 4 or 0x44
        int valueFormat2 = data.readUShort(); // will require 0
        int nPairSets = data.readUShort();
        // Only first value formats 4 (x-advance) and 0x44 (x-advance plus device offset) are
        // accepted, and none for the second glyph, so each pair record is a fixed 4 or 6 bytes.
        if (nPairSets <= 0 || valueFormat2 != 0 || (valueFormat1 != 4 && valueFormat1 != 0x44)) {
            return;
        }
        ArrayList<Integer> offsetsToSets = new ArrayList<Integer>();
        for (int i = 0; i < nPairSets; i++) {
            offsetsToSets.add(data.readUShort());
        }
        data.seek(sizeOfTable + offsetToCoverage);
        coverageGlyphs = readCoverage(data);
        if (coverageGlyphs != null && coverageGlyphs.size() > 0) {
            // Pair sets beyond the coverage size, and coverage glyphs beyond the set count, are
            // ignored.
            int nSets = Math.min(nPairSets, coverageGlyphs.size());
            for (int i = 0; i < nSets; i++) {
                data.seek(sizeOfTable + offsetsToSets.get(i));
                int nPairs = data.readUShort();
                for (int j = 0; j < nPairs; j++) {
                    int secondglyph = data.readUShort();
                    short flags = data.readShort();
                    if (valueFormat1 == 0x44) {
                        // skip the device table offset
                        data.readUShort();
                    }
                    // Zero values are not stored, so getValue falls through to readEntry and
                    // yields 0 for them.
                    if (flags != 0) {
                        subTable.setFlags(coverageGlyphs.get(i), secondglyph, flags);
                    }
                }
            }
        }
    }

    protected ArrayList<Integer> readCoverage(ByteReader data) throws IOException {
        int format = data.readUShort();
        // For format 1 this counts glyph ids and for format 2 it counts ranges, so the list
        // capacity is only a starting size.
        int nGlyphs = data.readUShort(); // aka rangecount
        ArrayList<Integer> glyphs = null;
        if (nGlyphs > 0) {
            switch (format) {
                case 1:
                    glyphs = new ArrayList<Integer>(nGlyphs);
                    for (int i = 0; i < nGlyphs; i++) {
                        glyphs.add(data.readUShort());
                    }
                    break;
                case 2:
                    glyphs = new ArrayList<Integer>(nGlyphs);
                    for (int i = 0; i < nGlyphs; i++) {
                        int start = data.readUShort();
                        int end = data.readUShort();
                        // Skips the start coverage index; glyphs are appended in range order, so
                        // the list position serves as the coverage index.
                        data.readUShort();
                        for (int p = start; p <= end; p++) {
                            glyphs.add(p);
                        }
                    }
                    break;
            }
        }
        // Any other format, or a count of 0, returns null.
        return glyphs;
    }

    @Override
    public int readEntry(ByteReader data, int c0, int c1, boolean readAllOfThem) throws IOException {
        return 0;
    }

    protected class KerningCache extends SubtableBase implements Comparator<int[]> {

        HashMap<Long, Integer> cache = new HashMap<Long, Integer>();

        KerningSubtable owner;
        ByteReader data;

        public KerningCache(KerningSubtable owner, ByteReader data) {
            this.owner = owner;
            this.data = data;
        }

        @Override
        public void readFrom(ByteReader data) throws IOException {
            // nop
        }

        @Override
        public void setFlags(int c0, int c1, int flags) {
            // Packs the pair into one key as (c0 << 16) | c1. Example: glyphs 3 and 5 give
            // 0x30005; keys stay distinct while c1 is between 0 and 65535.
            Long key = new Long(~((long) 0) & (((long) c0 << 16) | c1));
            cache.put(key, new Integer(flags));
        }

        @Override
        public int getValue(int c0, int c1) {
            Long key = new Long(~((long) 0) & (((long) c0 << 16) | c1));
            Object value = cache.get(key);
            if (value != null) {
                return (Integer) value;
            }
            try {
                // A miss asks the owning subtable: ClassPairSubtable scans its matrix and caches
                // the answer, while PairSubtable returns 0. Read errors count as no kerning.
                return this.owner.readEntry(data, c0, c1, false);
            } catch (IOException e) {
                return 0;
            }
        }

        @Override
        public HashMap<Long, Integer> toMap() {
            try {
                // Has the owner expand every pair into the cache, then returns the cache map
                // itself rather than a copy.
                this.owner.readEntry(data, 0, 0, true);
            } catch (IOException e) {
                // ignore but return partial map
            }
            return cache;
        }
    }

}
