/*
 * Collects kerning sub-tables for one font, either from a kern table through readSubtables or from
 * pair-adjustment lookups reached through 'kern' features through readKernPairs, with both
 * appending to the shared subtables list. kerningFor then walks a string and, for each character
 * and its successor, asks the applicable sub-tables in list order for a glyph-pair value, taking
 * the first nonzero one. Pairs that gave zero are remembered in missingPairs across calls, so
 * later strings skip the search for them. The readers must run before kerningFor, which returns
 * null while subtables is still null.
 */
package org.wellarel.font.kerning;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.wellarel.font.FontDataReader;
import org.wellarel.font.TrueType;

/**
 * Kerning data read either from the kern table or from GPOS pair positioning lookups.
 *
 * Keeps a list of sub-tables for kerning pairs.
 *
 */
public class KerningTable
{
    // saves list of specific kernings that are not found in subtables
    HashSet missingPairs;

    /**
     * Holds KerningEntry objects in the order they were read; it stays null until a reader finds
     * at least one sub-table, and kerningFor and findSubtable treat null as no kerning.
     */
    public ArrayList subtables;
    int flags;

    public KerningTable(int flags)
    {
        this.flags = flags;
    }

    /**
     * Read the sub tables of the table (format doesn't matter)
     *
     * @param tt    TrueType Font the table belongs to
     * @param fdr   Reader for data source
     * @throws java.io.IOException
     */
    public void readSubtables(TrueType tt, FontDataReader fdr) throws IOException
    {
        // The first short decides the header shape: zero keeps format 0, and anything else is
        // combined with the next short into one 32-bit value, e.g. 0x0001 then 0x0000 gives
        // 0x00010000.
        int format = fdr.readUnsignedShort();
        if (format != 0)
            format = (format << 16) | fdr.readUnsignedShort();

        // Number of sub-tables
        int n = 0;
        // now do the common part of the header
        if (format == 0)
        {
            // single short for the table count
            n = fdr.readUnsignedShort();
        }
        else if (format == 1)
        {
            // long for the table count
            n = (int)fdr.readUnsignedInt();
        }

        // Only format 0 and format 1 set a count; any other combined value leaves n at zero, so
        // nothing is read and the reader is left just after the header.
        if (n > 0)
        {
            // An existing list is kept, so repeated calls append rather than replace.
            if (subtables == null)
                subtables = new ArrayList(n);

            for (int i=0; i < n; i++)
            {
                // Read the sub-table based on the current format
                KerningEntry st = new KerningEntry(this);
                // Each entry reads its own sub-table from the current position, so the entries
                // must be read back to back and in order, with the combined format passed through.
                st.read(tt, fdr, format);
                subtables.add(st);
            }
        }
    }

    /**
     * Read kerning sub-tables from OpenType Layout tables
     *
     * reads all subtables and adds them to a list.  Ignores any lookup that is not
     * a pair adjustment (type 2) or an extension (type 9)
     *
     * Also ignores any features that are not associated with horizontal 'kern' feature
     * as well as any script/language definitions so the caller is responsible
     * for those cases !
     *
     * @param tt    TrueType Font the table belongs to
     * @param fdr   Reader for data source
     * @throws java.io.IOException
     */
    public void readKernPairs(TrueType tt, FontDataReader fdr) throws IOException
    {
        // store start of this table
        int headOffs = fdr.getPosition();

        // read table header
        /*
         0-3  Version
         4-5  ScriptListOffset
         6-7  FeatureListOffset
         8-9  LookupListOffset
        */
        int majVer = fdr.readUnsignedShort();
        // The version is read only to move past it; no version check is made.
        int minVer = fdr.readUnsignedShort();

        // get the different section offsets from header
        int scriptListOffset = fdr.readUnsignedShort();
        int featureListOffset = fdr.readUnsignedShort();
        // All three offsets are relative to headOffs, the position at which this method started.
        int lookupListOffset = fdr.readUnsignedShort();

        // Without a lookup list there is nothing to kern, so the subtables list is left untouched.
        if (lookupListOffset == 0)
        {
            // No lookups
            return;
        }

        // offsets of all lookups (from start of lookup list), indexed by lookup index
        ArrayList applicableLookups = new ArrayList();

        // Skip script table

        fdr.seek(headOffs+lookupListOffset);

        // read number of lookups
        int nlkpts = fdr.readUnsignedShort();
        // Entry i is the offset of lookup i from the start of the lookup list, so a feature's
        // lookup index can be used directly as a list index.
        for (int i = 0; i < nlkpts; i++)
        {
            // read lookup offsets (from start of lookup list)
            int loffs = fdr.readUnsignedShort();
            applicableLookups.add(new Integer(loffs));
        }

        // Read feature list to find out which features use the kerning lookups
        if (featureListOffset > 0)
        {
            // Find number of features
            HashSet kerningFeatures = new HashSet();

            fdr.seek(headOffs+featureListOffset);
            int nfeatures = fdr.readUnsignedShort();
            // Each feature record is a 4-character tag followed by a 2-byte offset from the start
            // of the feature list; only 'kern' records are kept, and the set drops duplicate
            // offsets.
            for (int i=0; i < nfeatures; i++)
            {
                // get feature name. Here we filter on kern
                String feature = fdr.readString(4);
                // get feature offset for this feature
                int foffs = fdr.readUnsignedShort();
                if ("kern".equals(feature))
                {
                    kerningFeatures.add(new Integer(foffs));
                }
            }

            for (Iterator it = kerningFeatures.iterator(); it.hasNext(); )
            {
                // A feature table holds a params offset, then a count, then that many lookup
                // indices.
                fdr.seek(headOffs+featureListOffset+((Integer)it.next()).intValue());
                // Feature params, currently unimplemented so skip
                int featpOff = fdr.readUnsignedShort();

                // Number of lookup indices for this feature
                int nloffs = fdr.readUnsignedShort();
                // A set means an index listed twice in one feature is read only once; an index
                // shared by two kern features is still read once per feature.
                HashSet tmpLookups = new HashSet();
                for (int j=0; j < nloffs; j++)
                {
                    int loffs = fdr.readUnsignedShort();
                    tmpLookups.add(new Integer(loffs));
                }

                // Set iteration order is unspecified, so lookups, and the sub-tables they add, may
                // be appended in an order different from the font's.
                for (Iterator it2 = tmpLookups.iterator(); it2.hasNext();)
                {
                    // seek to lookup and read count to correct offset
                    int loffs = headOffs+lookupListOffset+((Integer)applicableLookups.get(((Integer)it2.next()).intValue())).intValue();
                    fdr.seek(loffs);
                    int lkpType = fdr.readUnsignedShort();
                    int lkpFlag = fdr.readUnsignedShort();
                    // The lookup header is type, flag and sub-table count, and lkpFlag is read
                    // only to reach the count; only type 2 (pair adjustment) and type 9
                    // (extension) with at least one sub-table go on.
                    int subTabCnt = fdr.readUnsignedShort();

                    // only pick pair adjustments and extension type subtables
                    if ((lkpType != 2 && lkpType != 9) || subTabCnt <= 0)
                        continue;

                    // Read the sub table offsets
                    HashSet subTabOffs = new HashSet();
                    for (int k=0; k < subTabCnt; k++)
                    {
                        int stOffs = fdr.readUnsignedShort();
                        subTabOffs.add(new Integer(stOffs));
                    }

                    for (Iterator itSubs = subTabOffs.iterator(); itSubs.hasNext();)
                    {
                        // Sub-table offsets are relative to the lookup table start loffs, not to
                        // the lookup list.
                        int stOffs = loffs+((Integer)itSubs.next()).intValue();

                        fdr.seek(stOffs);
                        int subTabFormat = fdr.readUnsignedShort();

                        // An extension sub-table holds its format, the wrapped lookup type and a
                        // 32-bit offset from the extension sub-table itself; only wrapped type 2
                        // is followed, and the real sub-table's format replaces the one read
                        // above.
                        if (lkpType == 9)
                        {
                            // extension type table
                            // check extension type
                            int extType = fdr.readUnsignedShort();
                            if (extType != 2 || extType == 9)
                                continue;

                            // get offset to real subtable
                            stOffs += fdr.readUnsignedInt();

                            // seek to real subtable
                            fdr.seek(stOffs);
                            subTabFormat = fdr.readUnsignedShort();
                        }

                        // read subtable based on real format
                        switch (subTabFormat)
                        {
                            // Format 1 lists individual glyph pairs and format 2 uses class pairs;
                            // each reader starts just after the format field, and any other format
                            // is skipped silently.
                            case 1:
                                KerningEntry ke = new KerningSubtableFormat1(this);
                                ke.read(tt, fdr, 1);
                                // The list is created lazily here because readKernPairs may find
                                // no usable sub-table at all.
                                if (subtables == null)
                                    subtables = new ArrayList();
                                subtables.add(ke);
                                break;

                            case 2:
                                ke = new KerningSubtableFormat2(this);
                                ke.read(tt, fdr, 2);
                                if (subtables == null)
                                    subtables = new ArrayList();
                                subtables.add(ke);
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Find a sub-table that we can use
     *
     * @return the first applicable sub-table, or null if there is none
     */
    public KerningEntry findSubtable()
    {
        // Returns the first entry in list order whose isApplicable(false) is true, or null when
        // the list is missing, empty or holds no applicable entry.
        if (subtables != null)
        {
            for (Iterator it = subtables.iterator(); it.hasNext();)
            {
                KerningEntry st = (KerningEntry)it.next();
                if (st.isApplicable(false))
                    return st;
            }
        }
        return null;
    }

    /**
     * Kerning is applied between pairs of characters.
     *
     * @return An array of kerning values, as integers, with one value per character
     * in the passed string, or null if there are no sub-tables or the string is too short.
     * @param string the text to kern
     * @param tt     TrueType Font used to look up glyph codes
     */
    public int[] kerningFor(TrueType tt, String string)
    {
        // A null string throws here, and strings shorter than two characters give null rather than
        // an array of zeros.
        if (subtables != null && string.length() > 1)
        {
            int[] kern = null;

            // iterate through the string, also checking to find out if
            // any pairs have no kerning, in which case we skip them

            char[] characters = string.toCharArray();
            int length = characters.length;
            // One slot per character; Java zero-fills the array, so a slot stays 0 when its pair
            // is cached as missing or when no sub-table kerns it.
            kern = new int[length];
                // intially zero everything.
            for (int i = 0; i < length; i++)
            {
                char c1 = characters[i];
                int next = -1;
                // Leaves next as the character right after c1, or -1 when c1 is the last
                // character.
                for (int j = i + 1; j < length; j++)
                {
                    char c = characters[j];
                    if (c >= 0)
                    {
                        next = c;
                        break;
                    }
                }

                // get first glyph as well
                int g1code = tt.getGlyphCode(c1);
                // Lookups use glyph codes from tt, while the missing-pair cache below is keyed on
                // character codes.
                int g2code = tt.getGlyphCode(next);

                // Check if we have already searched for the same lookup here
                Long pair = next | (((long)c1) << 16);
                // The key packs c1 into bits 16 and up and next into the low bits, e.g. 'A' (65)
                // then 'V' (86) gives 65*65536+86 = 4259926; for the last character next is -1,
                // which sign-extends, so the key is -1 whatever c1 is.
                if (missingPairs == null || !missingPairs.contains(pair))
                {
                    // get kerning value for character and next character
                    // zero will be returned if no kerning was found
                    for (Iterator it=subtables.iterator(); it.hasNext();)
                    {
                        KerningEntry st = (KerningEntry)it.next();
                        // format doesn't matter here
                        if (st.isApplicable(false))
                        {
                            // Each applicable sub-table overwrites kern[i], and the first nonzero
                            // value stops the search, so list order decides which sub-table wins.
                            int k = st.getKerning(g1code, g2code);
                            kern[i] = k;
                            if (k != 0)
                                break;
                        }
                    }

                    // Zero here means no applicable sub-table gave a value, and the pair is cached
                    // so that later calls on any string skip it; nothing here ever clears the
                    // cache.
                    if (kern[i] == 0)
                    {
                        // add to list of 'missing' kerning pairs
                        if (missingPairs == null)
                            missingPairs = new HashSet();

                        missingPairs.add(pair);
                    }
                }
            }
            return kern;
        }
        return null;
    }

}
