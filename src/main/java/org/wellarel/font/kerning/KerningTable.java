/*
 * Gathers kerning subtables into one list, either from a font's kern table or from the kern
 * feature of its GPOS table, and answers per-character adjustments for a line of text. Both
 * readers append to subtables, creating it on first need, so calling them more than once adds more
 * entries. getKerningAdjustments maps each character and its follower to glyph codes through the
 * TrueType. It asks each applicable subtable in list order until one gives a non-zero value.
 * Character pairs that gave zero are remembered in missingPairs so later lines skip them.
 */
package org.wellarel.font.kerning;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.wellarel.font.FontDataReader;
import org.wellarel.font.TrueType;

public class KerningTable
{
    /**
     * Null until a reader finds at least one subtable; its order decides which subtable answers
     * first.
     */
    public ArrayList subtables;
    int numGlyphs;
    /**
     * Keys built from the two character codes, not glyph codes, of pairs that had no adjustment;
     * created on the first such pair and never cleared.
     */
    HashSet missingPairs;



    /**
     * numGlyphs is only stored here; subtables receive this table as their owner.
     */
    public KerningTable(int numGlyphs)
    {
        this.numGlyphs = numGlyphs;
    }



    /**
     * Reads the header from the current position of in, then each subtable in sequence, so in must
     * sit at the kern table start and each subtable read must leave the reader at the next one.
     */
    public void readSubtables(TrueType ttf, FontDataReader in)
        throws IOException
    {
        int version;
        int subtableCount;
        int i;
        // read table version; a non-zero first word starts a 32-bit version
        version = in.readUnsignedShort();
        if (version != 0)
        {
            version = (version << 16) | in.readUnsignedShort();
        }
        // read subtable count
        subtableCount = 0;
        // Only version 0 and 1 select a count; any other value leaves it 0, and nothing is read.
        if (version == 0)
        {
            subtableCount = in.readUnsignedShort();
        }
        else if (version == 1)
        {
            subtableCount = (int)in.readUnsignedInt();
        }

        if (subtableCount > 0)
        {
            if (subtables == null)
            {
                subtables = new ArrayList(subtableCount);
            }
            for (i = 0; i < subtableCount; i++)
            {
                KerningSubtable st = new KerningSubtable(this);
                st.readSubtable(ttf, in, version);
                subtables.add(st);
            }
        }
    }



    /**
     * All offsets in the GPOS header are relative to base, the reader position on entry, so in
     * must sit at the GPOS table start.
     */
    public void readGposTable(TrueType ttf, FontDataReader in)
        throws IOException
    {
        int base = in.getPosition();
        int featureListOffset;
        int lookupListOffset;
        int lookupCount;
        int featureCount;
        int i;
        ArrayList lookupOffsets;

        // skip version and script list offset
        in.readUnsignedShort();
        in.readUnsignedShort();
        in.readUnsignedShort();
        featureListOffset = in.readUnsignedShort();
        lookupListOffset = in.readUnsignedShort();

        // Without a lookup list there is nothing to resolve feature lookup indices against.
        if (lookupListOffset == 0)
        {
            return;
        }

        // read lookup offsets
        lookupOffsets = new ArrayList();
        // Lookup offsets are relative to the lookup list start and are all read here before any
        // later seek moves the reader.
        in.seek(base + lookupListOffset);
        lookupCount = in.readUnsignedShort();
        for (i = 0; i < lookupCount; i++)
        {
            int lookupOffset = in.readUnsignedShort();
            lookupOffsets.add(new Integer(lookupOffset));
        }

        if (featureListOffset > 0)
        {
            // collect the offsets of all 'kern' features
            HashSet featureOffsets = new HashSet();
            in.seek(base + featureListOffset);
            featureCount = in.readUnsignedShort();
            for (i = 0; i < featureCount; i++)
            {
                String tag = in.readString(4);
                int featureOffset = in.readUnsignedShort();
                if ("kern".equals(tag))
                {
                    featureOffsets.add(new Integer(featureOffset));
                }
            }

            Iterator features = featureOffsets.iterator();
            while (features.hasNext())
            {
                in.seek(base + featureListOffset
                    + ((Integer)features.next()).intValue());
                // skip feature params
                in.readUnsignedShort();
                int lookupIndexCount = in.readUnsignedShort();
                HashSet lookupIndices = new HashSet();
                for (int j = 0; j < lookupIndexCount; j++)
                {
                    int index = in.readUnsignedShort();
                    // Indices past the end of the lookup list are dropped here rather than failing
                    // later in get.
                    if (index < lookupOffsets.size())
                    {
                        lookupIndices.add(new Integer(index));
                    }
                }

                Iterator lookups = lookupIndices.iterator();
                while (lookups.hasNext())
                {
                    int lookupBase = base + lookupListOffset
                        + ((Integer)lookupOffsets.get(
                            (Integer)lookups.next())).intValue();
                    in.seek(lookupBase);
                    // Lookup header: type, a flag word that is skipped, then the subtable count.
                    int lookupType = in.readUnsignedShort();
                    in.readUnsignedShort();
                    int subtableCount = in.readUnsignedShort();

                    // only pair adjustment (2) and extension (9) lookups
                    if ((lookupType != 2 && lookupType != 9)
                        || subtableCount <= 0)
                    {
                        continue;
                    }

                    // All subtable offsets are read before any seek, because each seek moves the
                    // reader away from the offset array.
                    HashSet subtableOffsets = new HashSet();
                    for (int j = 0; j < subtableCount; j++)
                    {
                        int subtableOffset = in.readUnsignedShort();
                        subtableOffsets.add(new Integer(subtableOffset));
                    }

                    for (Integer offset : (HashSet<Integer>)subtableOffsets)
                    {
                        int subtableBase = lookupBase + offset.intValue();
                        in.seek(subtableBase);
                        int format = in.readUnsignedShort();
                        if (lookupType == 9)
                        {
                            // extension subtable: real lookup type, then 32-bit offset
                            int extensionType = in.readUnsignedShort();
                            // Only an extension that wraps pair adjustment (type 2) is followed;
                            // its 32-bit offset counts from the extension subtable start.
                            if (extensionType == 9 || extensionType != 2)
                            {
                                continue;
                            }
                            in.seek((int)(subtableBase + in.readUnsignedInt()));
                            format = in.readUnsignedShort();
                        }

                        KerningSubtable st;
                        // Format 1 and 2 pair adjustments map to the two subtable kinds; any other
                        // format is ignored.
                        switch (format)
                        {
                            case 1:
                                st = new ClassKerningSubtable(this);
                                st.readSubtable(ttf, in, 1);
                                if (subtables == null)
                                {
                                    subtables = new ArrayList();
                                }
                                subtables.add(st);
                                break;
                            case 2:
                                st = new ExtendedClassKerningSubtable(this);
                                st.readSubtable(ttf, in, 2);
                                if (subtables == null)
                                {
                                    subtables = new ArrayList();
                                }
                                subtables.add(st);
                                break;
                        }
                    }
                }
            }
        }
    }



    /**
     * Returns the first subtable that applies with false, or null when the list is null or none
     * applies.
     */
    public KerningSubtable getActiveSubtable()
    {
        Iterator iter;
        KerningSubtable subtable = null;
        if (subtables != null)
        {
            iter = subtables.iterator();
            while (iter.hasNext())
            {
                KerningSubtable st = (KerningSubtable)iter.next();
                if (st.appliesTo(false))
                {
                    subtable = st;
                    break;
                }
            }
        }
        return subtable;
    }



    /**
     * Returns null when no subtables were read or the line has fewer than two characters;
     * otherwise rc[i] is the adjustment between character i and the next one, e.g. for AV rc[0]
     * comes from the pair A,V and rc[1] from V with -1.
     */
    public int[] getKerningAdjustments(TrueType ttf, String line)
    {
        int[] rc = null;
        if (subtables != null && line.length() > 1)
        {
            int len;
            char[] chars;
            int i, j;
            char ch;
            chars = line.toCharArray();
            len = chars.length;
            rc = new int[len];
            for (i = 0; i < len; i++)
            {
                ch = chars[i];
                // Stays -1 for the last character, which is then passed to getGlyphCode as the
                // right side.
                int next = -1;
                for (j = i + 1; j < len; j++)
                {
                    char n = chars[j];
                    if (n >= 0)
                    {
                        next = n;
                        break;
                    }
                }
                int leftCode = ttf.getGlyphCode(ch);
                int rightCode = ttf.getGlyphCode(next);

                Long key = new Long((((long)ch << 16) | next) & 0xffffffff);
                // A cached pair leaves rc[i] at 0 without asking any subtable.
                if ((missingPairs == null) || !missingPairs.contains(key))
                {
                    for (Iterator it = subtables.iterator();it.hasNext();)
                    {
                        KerningSubtable st = (KerningSubtable)it.next();
                        if (!st.appliesTo(false))
                        {
                            continue;
                        }
                        rc[i] = st.getKerning(leftCode, rightCode);
                        // The first non-zero value wins, so earlier subtables in the list take
                        // precedence.
                        if (rc[i] != 0)
                        {
                            break;
                        }
                    }
                    // Zero also results when no subtable applies, so such pairs are cached too.
                    if (rc[i] == 0)
                    {
                        if (missingPairs == null)
                        {
                            missingPairs = new HashSet();
                        }
                        missingPairs.add(key);
                    }
                }
            }
        }
        return rc;
    }
}
