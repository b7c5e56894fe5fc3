package com.melvatro.fonts.kerning;

import com.melvatro.fonts.FontReader;
import com.melvatro.util.ByteReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class KerningTable {

    public ArrayList<KerningSubtable> subtables;

    int glyphCount;

    HashSet<Long> unmatchedPairs;

    public KerningTable(int glyphCount) {
        this.glyphCount = glyphCount;
    }

    public void readSubtables(FontReader fontReader, ByteReader byteReader) throws IOException {
        int version = byteReader.readUShort();
        if (version != 0) {
            int minor = byteReader.readUShort();
            version = (version << 16) | minor;
        }
        int nTables = 0;
        if (version == 0) {
            nTables = byteReader.readUShort();
        } else if (version == 1) {
            nTables = (int) byteReader.readULong();
        }
        if (nTables > 0) {
            if (subtables == null) {
                subtables = new ArrayList<>(nTables);
            }
            for (int i = 0; i < nTables; i++) {
                KerningSubtable currentSubtable = new KerningSubtable(this);
                currentSubtable.readSubtable(fontReader, byteReader, version);
                subtables.add(currentSubtable);
            }
        }
    }

    public void readPairSets(FontReader fontReader, ByteReader byteReader) throws IOException {
        int tableStart = byteReader.getPosition();
        int majorVersion = byteReader.readUShort();
        int minorVersion = byteReader.readUShort();
        int scriptListOffset = byteReader.readUShort();
        int featureListOffset = byteReader.readUShort();
        int lookupListOffset = byteReader.readUShort();
        if (lookupListOffset == 0) {
            return;
        }
        ArrayList<Integer> lookupOffsets = new ArrayList<>();
        byteReader.seek(tableStart + lookupListOffset);
        int nLookups = byteReader.readUShort();
        for (int i = 0; i < nLookups; i++) {
            lookupOffsets.add(byteReader.readUShort());
        }
        if (featureListOffset > 0) {
            // retrieve lookup numbers for "kern" tag
            HashSet<Integer> featureTableOffsets = new HashSet<>();
            byteReader.seek(tableStart + featureListOffset);
            int nFeatures = byteReader.readUShort();
            for (int i = 0; i < nFeatures; i++) {
                String featureTag = byteReader.readString(4);
                if ("kern".equals(featureTag)) {
                    featureTableOffsets.add(byteReader.readUShort());
                } else {
                    // skip the offset of a feature that is not used
                    byteReader.readUShort();
                }
            }
            Iterator it = featureTableOffsets.iterator();
            while (it.hasNext()) {
                int offset = (Integer) it.next();
                byteReader.seek(tableStart + featureListOffset + offset);
                int featureParamsOffset = byteReader.readUShort();
                int nLookupIndices = byteReader.readUShort();
                HashSet<Integer> lookupIndices = new HashSet<>();
                for (int i = 0; i < nLookupIndices; i++) {
                    lookupIndices.add(byteReader.readUShort());
                }
                Iterator lookupIter = lookupIndices.iterator();
                while (lookupIter.hasNext()) {
                    Integer lookupIndex = (Integer) lookupIter.next();
                    if (lookupIndex < 0 || lookupIndex >= lookupOffsets.size()) {
                        continue;
                    }
                    int lookupOffset = tableStart + lookupListOffset + lookupOffsets.get(lookupIndex);
                    byteReader.seek(lookupOffset);
                    int lookupType = byteReader.readUShort();
                    int lookupFlags = byteReader.readUShort();
                    int nSubTables = byteReader.readUShort();
                    if (lookupType != 2 && lookupType != 9 || nSubTables <= 0) {
                        continue;
                    }
                    // get all subtable's offsets
                    HashSet<Integer> subTableOffsets = new HashSet<>();
                    for (int i = 0; i < nSubTables; i++) {
                        subTableOffsets.add(byteReader.readUShort());
                    }
                    // read subtables
                    Iterator subIter = subTableOffsets.iterator();
                    while (subIter.hasNext()) {
                        int subOffset = lookupOffset + (Integer) subIter.next();
                        byteReader.seek(subOffset);
                        int firstTwoBytes = byteReader.readUShort();
                        if (lookupType == 9) { // extension pos
                            int extType = byteReader.readUShort();
                            if (extType == 9) { // nested extension pos, a clear error, skip
                                continue;
                            } else if (extType == 2) { // pair adjustment pos
                                int extOffset = (int) ((long) subOffset + byteReader.readULong());
                                byteReader.seek(extOffset);
                                firstTwoBytes = byteReader.readUShort();
                            } else { // skip everything else
                                continue;
                            }
                        }
                        switch (firstTwoBytes) {
                            case 1:
                                KerningSubtable ksPairs = new PairSubtable(this);
                                ksPairs.readSubtable(fontReader, byteReader, 1);
                                if (subtables == null) {
                                    subtables = new ArrayList<>();
                                }
                                subtables.add(ksPairs);
                                break;
                            case 2:
                                KerningSubtable ksClassPairs = new ClassPairSubtable(this);
                                ksClassPairs.readSubtable(fontReader, byteReader, 2);
                                if (subtables == null) {
                                    subtables = new ArrayList<>();
                                }
                                subtables.add(ksClassPairs);
                                break;
                            default:
                                // other formats are skipped
                        }

                    }
                }
            }
        }
    }

    public KerningSubtable getActiveSubtable() {
        if (this.subtables != null) {
            for (KerningSubtable sub: this.subtables) {
                if (sub.isApplicableFor(false)) {
                    return sub;
                }
            }
        }
        return null;
    }

    public int[] getKerningsForText(FontReader fontReader, String text) {
        int[] result = null;
        if (this.subtables != null && text.length() > 1) {
            char[] chars = text.toCharArray();
            int n = chars.length;
            result = new int[n];
            for (int i = 0; i < n; i++) {
                char c = chars[i];
                int c1 = -1;
                for (int j = i + 1; j < n; j++) {
                    char b = chars[j];
                    if (b >= 0) { // any char is greater than NULL (\u0000)
                        c1 = b;
                        break;
                    }
                }
                int code0 = fontReader.getGlyphIndex(c);
                int code1 = fontReader.getGlyphIndex(c1);
                Long key = new Long(~((long) 0) & (((long) code0 << 16) | code1));
                if (unmatchedPairs == null || !unmatchedPairs.contains(key)) {
                    for (KerningSubtable sub: this.subtables) {
                        if (!sub.isApplicableFor(false)) {
                            continue;
                        }
                        result[i] = sub.getKerning(code0, code1);
                        if (result[i] != 0) {
                            break;
                        }
                    }
                    if (result[i] == 0) {
                        // store in unmatched
                        if (unmatchedPairs == null) {
                            unmatchedPairs = new HashSet<>();
                        }
                        unmatchedPairs.add(key);
                    }
                }
            }
        }
        return result;
    }

    public int[] getKerningsForGlyphs(FontReader fontReader, int[] glyphs) {
        int[] result = null;
        if (this.subtables != null && glyphs.length > 1) {
            int n = glyphs.length;
            result = new int[n];
            for (int i = 0; i < n; i++) {
                int c0 = glyphs[i];
                int c1 = -1;
                for (int j = i + 1; j < n; j++) {
                    int b = glyphs[j];
                    if (b >= 0) {
                        c1 = b;
                        break;
                    }
                }
                int code0 = c0;
                int code1 = c1;
                Long key = new Long(~((long) 0) & (((long) c0 << 16) | c1));
                if (unmatchedPairs == null || !unmatchedPairs.contains(key)) {
                    for (KerningSubtable sub: this.subtables) {
                        if (!sub.isApplicableFor(false)) {
                            continue;
                        }
                        result[i] = sub.getKerning(code0, code1);
                        if (result[i] != 0) {
                            break;
                        }
                    }
                    if (result[i] == 0) {
                        // store in unmatched
                        if (unmatchedPairs == null) {
                            unmatchedPairs = new HashSet<>();
                        }
                        unmatchedPairs.add(key);
                    }
                }
            }
        }
        return result;
    }

    public HashMap<Long, Integer> getAllKerningPairs() {
        HashMap<Long, Integer> result = new HashMap<Long, Integer>();
        if (this.subtables != null) {
            for (KerningSubtable sub: this.subtables) {
                if (!sub.isApplicableFor(false)) {
                    continue;
                }
                result.putAll(sub.getKerningMap());
            }
        }
        return result;
    }

}
