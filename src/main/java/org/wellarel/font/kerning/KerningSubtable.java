package org.wellarel.font.kerning;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.wellarel.font.FontDataReader;
import org.wellarel.font.TrueType;

/**
 * Describes a TrueType kerning sub-table.
 */
public class KerningSubtable
{
    protected final KerningTable table;
    protected boolean horizontal;
    protected boolean minimum;
    protected boolean crossStream;
    public KerningLookup lookup;
    protected ArrayList glyphClasses;


    KerningSubtable(KerningTable table)
    {
        this.table = table;
    }

    /**
     * Gets the format code of the subtable.
     * @return The format of the subtable.
     */
    public int getFormat()
    {
        return 0;
    }


    public void readSubtable(TrueType font, FontDataReader reader, int version) throws IOException
    {
        if (version == 0)
            readVersion0(reader);
        else if (version == 1)
            readVersion1(reader);
        else
            throw new java.lang.IllegalStateException();
    }

    /**
     * Gets a value indicating whether this sub-table applies to horizontal or vertical text. 
     * @param vertical True if getting kerning for vertical text.
     * @return True if this sub-table applies.
     */
    public boolean appliesTo(boolean vertical)
    {
        // Ignore any vertical and minimum layout tables.
        if (!this.horizontal)
            return false;
        if (this.minimum)
            return false;
        if (vertical)
            return this.crossStream;
        else
            return !this.crossStream;
    }

    /**
     * Gets the kerning value for the specified pairing.
     * @param g1 The code of the first glyph in the pair.
     * @param g2 The code of the second glyph in the pair.
     * @return The kerning adjustment, or zero if the value is not found in the sub-table.
     */
    public int getKerning(int g1, int g2)
    {
        return this.lookup == null ? 0 : this.lookup.getValue(g1, g2);
    }

    private void readVersion0(FontDataReader reader) throws IOException
    {
        int ver = reader.readUnsignedShort();
        if (ver != 0)
            throw new UnsupportedOperationException("Unsupported kerning sub-table version: " + ver);
        int length = reader.readUnsignedShort();
        if (length < 6)
            throw new IOException("Kerning sub-table too short, got " + length + " bytes, expect 6 or more.");
        int tp = reader.readUnsignedShort();

        if (this.hasFlag(tp, 1, 0))
            this.horizontal = true;
        if (this.hasFlag(tp, 2, 1))
            this.minimum = true;
        if (this.hasFlag(tp, 4, 2))
            this.crossStream = true;
        int format = this.extractBits(tp, 0xFF00, 8);
        if (format == 0)
            readFormat0(reader);
        else if (format == 2)
            readFormat2(reader);
        else
            reader.skip(length - 6);
    }

    private void readFormat0(FontDataReader reader) throws IOException
    {
        this.lookup = this.new SortedPairLookup();
        this.lookup.load(reader);
    }

    /**
     * Searches for kerning information for a given pair of glyphs.
     * Format specific implementation.
     *
     * @param reader The file reader.
     * @param glyph1 The code of the first glyph.
     * @param glyph2 The code of the second glyph.
     */
    public int searchKerning(FontDataReader reader, int glyph1, int glyph2, boolean all) throws IOException
    {
        return 0;
    }

    private void readFormat2(FontDataReader reader) throws IOException
    {
        throw new UnsupportedOperationException("Kerning table version 0 format 2 not supported.");
    }

    private void readVersion1(FontDataReader reader) throws IOException
    {
        throw new UnsupportedOperationException("Kerning table version 1 formats not supported.");
    }

    private boolean hasFlag(int value, int mask, int shift)
    {
        return this.extractBits(value, mask, shift) != 0;
    }

    private int extractBits(int value, int mask, int shift)
    {
        return (value & mask) >> shift;
    }

    private class SortedPairLookup extends KerningLookup
    {
        private int pairCount;
        private int[][] pairs;

        private SortedPairLookup()
        {
            super();
        }

        public void load(FontDataReader reader) throws IOException
        {
            int pairCount = reader.readUnsignedShort();
            this.pairCount = Math.min(reader.readUnsignedShort() / 6, pairCount);
            reader.readUnsignedShort();
            reader.readUnsignedShort();

            this.pairs = new int[pairCount][3];
            for (int i = 0; i < pairCount; i++)
            {
                int p1 = reader.readUnsignedShort();
                int p2 = reader.readUnsignedShort();
                short val = reader.readShort();

                this.pairs[i][0] = p1;
                this.pairs[i][1] = p2;
                this.pairs[i][2] = val;
            }
        }

        public int getValue(int g1, int g2)
        {
            int[] kpair = {g1, g2, 0};
            int i = Arrays.binarySearch(this.pairs, 0, this.pairCount, kpair, this);
            if (i >= 0)
                return this.pairs[i][2];

            // Not found in the first part of the table,
            // so search the remaining pairs.
            i = Arrays.binarySearch(this.pairs, this.pairCount, this.pairs.length, kpair, this);
            if (i >= 0)
                return this.pairs[i][2];

            return 0;
        }

    }

    /**
     * Base class for the kerning value lookups of the sub-tables.
     */
    public abstract class KerningLookup implements Comparator
    {

        KerningLookup()
        {
        }

        public abstract void load(FontDataReader reader) throws IOException;

        public abstract int getValue(int glyph1, int glyph2);

        public void setValue(int glyph1, int glyph2, int value)
        {
        }

        public int compare(Object obj1, Object obj2)
        {
            int g1 = ((int[])obj1)[0];
            int g2 = ((int[])obj2)[0];
            if (g1 < g2)
                return -1;
            else if (g1 > g2)
                return 1;
            g1 = ((int[])obj1)[1];
            g2 = ((int[])obj2)[1];
            if (g1 < g2)
                return -1;
            else if (g1 > g2)
                return 1;
            return 0;
        }

    }

    public class ClassRange
    {
        int first;
        int last;
        int classIndex;

        public ClassRange(int first, int last, int classIndex)
        {
            this.first = first;
            this.last = last;
            this.classIndex = classIndex;
        }

        public String toString()
        {
            return first + "-" + last + " c:" + this.classIndex;
        }
    }

}
