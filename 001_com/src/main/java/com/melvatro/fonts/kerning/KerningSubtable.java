package com.melvatro.fonts.kerning;

import com.melvatro.fonts.FontReader;
import com.melvatro.util.ByteReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * A single sub-table that may participate in the kerning process.
 */
public class KerningSubtable
{
    /** The owning kerning table */
    protected final KerningTable owner;

    /* FLAGS */

    /** mask to test a table for horizontal kerning data */
    protected static final int FLAG_HORIZONTAL = 0x0001;

    /** mask to test a table for kerning with minimum values */
    protected static final int FLAG_MINIMUM = 0x0002;

    /** mask to test a table for cross-stream vs. independent kerning */
    protected static final int FLAG_CROSS_STREAM = 0x0004;

    /* FORMATS */

    protected static final int FORMAT_MASK = 0xff00;
    /**
     * The format number sits in the high byte of the coverage word. For example, coverage 0x0001
     * gives format 0 with only the horizontal flag set.
     */
    protected static final int FORMAT_0 = 0x00;
    protected static final int FORMAT_1 = 0x01;
    protected static final int FORMAT_2 = 0x02;

    protected static final int FORMAT_SHIFT = 8;

    /** Is this a horizontal sub-table? */
    protected boolean horizontal;

    /** Is this a minimum sub-table? */
    protected boolean minimum;

    /** Is this a cross-stream sub-table? */
    protected boolean crossStream;

    /** Subtable parser/decoder */
    public SubtableBase subTable;

    protected ArrayList<Integer> pairIndexes;


    KerningSubtable(final KerningTable owner)
    {
        this.owner=owner;
    }


    /**
     * Returns a constant denoting the sub-table format for this sub-table.
     *
     * @return  a constant denoting the sub-table format.
     */
    public int getFormat()
    {
        return 0;
    }


    /**
     * Only table version 0 is decoded. Version 1 always ends in UnsupportedOperationException, and
     * any other value ends in IllegalStateException.
     */
    public void readSubtable(final FontReader fontReader, ByteReader reader,
    						 int tableVersion) throws IOException
    {
        if (tableVersion == 0)
        {
            readHeader(reader)
            ;
        }
        else if (tableVersion == 1)
        {
            readVersion1(reader);
        }
        else
        {
            throw new IllegalStateException();
        }
    }


    /**
     * Uses the non-cross-stream case.
     */
    public boolean isApplicable()
    {
        return this.isApplicableFor(false);
    }


    /**
     * Tests whether this sub-table should be applied: only horizontal, non-minimum
     * sub-tables apply, and only when their cross-stream flag matches the requested one.
     *
     * @param   crossStream  whether cross-stream kerning is requested.
     *
     * @return  true if this sub-table applies.
     */
    public boolean isApplicableFor(boolean crossStream)
    {
        if (! this.horizontal)
        {
            return false;
        }
        else if (this.minimum)
        {
            return false;
        }
        else if (crossStream)
        {
            return this.crossStream;
        }
        else
        {
            return  ! this.crossStream;
        }
    }


    /**
     * Returns this sub-table's kerning map.
     *
     * @return  the kerning map for this sub-table.
     */
    public HashMap<Long, Integer> getKerningMap()
    {
        return this.subTable.toMap();
    }


    /**
     * Returns the kerning value for 'glyphLeft' kerning against 'glyphRight'.
     *
     * @param   glyphLeft   the identifier of the glyph to kern.
     * @param   glyphRight  the identifier of the glyph to kern against.
     *
     * @return  the kerning value for 'glyphLeft' kerning against 'glyphRight',
     *          or zero if there is no kerning between these glyphs.
     */
    public int getKerning(final int glyphLeft, final int glyphRight)
    {
        // subTable is only set for a format 0 sub-table; otherwise there is no kerning.
        if (this.subTable == null)
        {
            return 0;
        }
        return this.subTable.getValue(glyphLeft, glyphRight);
    }


    /**
     *
     * @param   reader              byte reader from which to read the table.
     *
     * @throws java.io.IOException
     */
    private void readHeader(ByteReader reader)
    throws IOException
    {
        int version = reader.readUnsignedShort();

        if (version != 0)
        {
            throw new UnsupportedOperationException("Unsupported kerning sub-table version: " + version);
        }

        // The length is checked against the 6-byte minimum and used to skip unsupported formats.
        int length = reader.readUnsignedShort();

        // sub-table length in bytes
        if (length < 6)
        {
            throw new IOException("Kerning sub-table too short, got " + length
                                  + " bytes, expect 6 or more.");
        }

        int coverage = reader.readUnsignedShort();

        if (hasFlag(coverage, FLAG_HORIZONTAL, 0))
        {
            this.horizontal = true;
        }

        // Each flag is masked and then shifted by its own bit position. Only zero versus non-zero
        // is tested, so the shift does not change the result.
        if (hasFlag(coverage, FLAG_MINIMUM, 1))
        {
            this.minimum = true;
        }

        if (hasFlag(coverage, FLAG_CROSS_STREAM, 2))
        {
            this.crossStream = true;
        }

        // Formats other than 0 and 2 skip the rest of the sub-table and leave subTable as it was.
        int format = extractBits(coverage, FORMAT_MASK, FORMAT_SHIFT);

        // version 0 formats 0 and 2 only.
        if (format == FORMAT_0)
        {
            readFormat0(reader);
        }
        else if (format == FORMAT_2)
        {
            readFormat2(reader);
        }
        else
        {
            for (int i = 6; i + 1 < length; i += 2)
            {
                reader.readUnsignedShort();
            }
        }
    }


    /**
     * Holds format 0 pairs as rows of {left glyph, right glyph, value}. Lookups use binary search,
     * so rows must be sorted by left glyph and then right glyph within each searched range.
     */
    private class Format0Subtable
        extends SubtableBase
    {
        private int pairCount;
        private int[][] pairs;


        @Override
        public void readFrom(ByteReader reader)
        throws IOException
        {
            // Number of rows to read. A value of zero yields an empty array.
            int nPairs = reader.readUnsignedShort();

            // The second header word is divided by 6, the byte size of one pair. For example, 48
            // gives 8.
            this.pairCount = reader.readUnsignedShort() / 6;
            // skip the remaining header fields
            reader.readUnsignedShort();
            reader.readUnsignedShort();

            this.pairs = new int[nPairs][3];
            
            for (int i = 0; i < nPairs; i++)
            {
                int glyph1 = reader.readUnsignedShort();
                int glyph2 = reader.readUnsignedShort();
                // Read as signed so that negative kerning values survive widening to int.
                short value = reader.readShort();
                
                pairs[i][0] = glyph1;
                pairs[i][1] = glyph2;
                pairs[i][2] = value;
            }
        }


        @Override
        public int getValue(int glyph1, int glyph2)
        {
        	// The value slot is ignored by compare, so this key matches a stored row with the same
        	// glyph pair whatever its value.
        	int key[] = new int[] {glyph1, glyph2, 0};
            int ix = Arrays.binarySearch(pairs, 0, pairCount, key, this);
            if (ix >= 0)
            {
                return pairs[ix][2];
            }
            // Rows from pairCount to the end are searched as a second, separately sorted range.
            ix = Arrays.binarySearch(pairs, pairCount, pairs.length, key, this);
            if (ix >= 0)
            {
                return pairs[ix][2];
            }
            // Zero is also what an explicit zero entry returns, so callers cannot tell the two
            // cases apart.
            return 0;
        }


        @Override
        public HashMap<Long, Integer> toMap()
        {
            HashMap<Long, Integer> kernings = new HashMap<Long, Integer>();

            if (pairs == null)
            {
                return kernings;
            }
            
            for (int i = 0; i < pairs.length; i++)
            {
                long key = pairs[i][0];
                // The left glyph goes in the upper bits and the right glyph in the low 16 bits.
                // For example, glyphs 3 and 5 give key 0x30005 (196613). If two rows share a glyph
                // pair, the later row's value wins.
                key = (key << 16) | pairs[i][1];
                kernings.put(new Long(key), new Integer(pairs[i][2]));
            }

            return kernings;
        }
    }
    
    
    /** simple base class for all sub-table reader classes.
     *
     */
    public abstract class SubtableBase
    	implements Comparator<int[]>
    {
        SubtableBase()
        {
        }


        public abstract void readFrom(ByteReader reader)
            throws IOException;


        public abstract int getValue(int glyph1, int glyph2);


        public void setFlags(int version, int format, int coverage)
        {
        }


        public abstract HashMap<Long, Integer> toMap();


        /**
         * Orders rows by left glyph, then by right glyph, and ignores any further elements. Each
         * row needs at least two elements.
         */
        @Override
        public int compare(int[] o1, int[] o2)
        {
            assert (o1 != null);
            assert (o1.length >= 2);

            assert (o2 != null);
            assert (o2.length >= 2);

            int glyph1A = o1[0];
            int glyph1B = o2[0];

            if (glyph1A < glyph1B)
            {
                return -1;
            }
            else if (glyph1A > glyph1B)
            {
                return 1;
            }
            
            int glyph2A = o1[1];
            int glyph2B = o2[1];

            if (glyph2A < glyph2B)
            {
                return -1;
            }
            else if (glyph2A > glyph2B)
            {
                return 1;
            }
            
            return 0;
        }
    }


    public class KerningPair
    {
        /** the left-hand character */
        int leftChar;

        /** the right-hand character */
        int rightChar;

        /** the kerning applied if lh precedes rh */
        int kerningValue;


        public KerningPair(final int left, final int right, final int value)
        {
            this.leftChar=left;
            this.rightChar=right;
            this.kerningValue=value;
        }


        @Override
        public String toString()
        {
            // Prints, for example, "65-86 c:-80".
            return this.leftChar + "-" + this.rightChar + " c:" + kerningValue;
        }
    }


    /** Tests whether the masked and shifted coverage bits are non-zero.
     */
    private boolean hasFlag(int coverage, int flagMask, int flagShift)
    {
        return extractBits(coverage, flagMask, flagShift) != 0;
    }


    private int extractBits(int coverage, int flagMask, int flagShift)
    {
        return (coverage & flagMask) >> flagShift;
    }


    private void readVersion1(ByteReader reader)
		throws IOException
    {
        throw new UnsupportedOperationException("Kerning table version 1 formats not supported.");
    }


    private void readFormat0(ByteReader reader)
		throws IOException
    {
        subTable = new Format0Subtable();
        subTable.readFrom(reader);
    }


    private void readFormat2(ByteReader reader)
		throws IOException
	{
        throw new UnsupportedOperationException("Kerning table version 0 format 2 not supported.");
    }


    public int readEntry(ByteReader reader, int format, int index, boolean horizontal)
        throws IOException
    {
        return 0;
    }
}
