package org.wellarel.font.kerning;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.wellarel.font.FontDataReader;
import org.wellarel.font.TrueType;

/**
 * Kerning sub-table format 2.
 */
public class ExtendedClassKerningSubtable extends ClassKerningSubtable
{
    private ArrayList leftRanges;
    private HashMap leftClassIds;
    private ArrayList rightRanges;
    private HashMap rightClassIds;
    private int dataOffset;
    private boolean done;


    ExtendedClassKerningSubtable(KerningTable table)
    {
        super(table);
    }


    /**
     * Gets the format code of the subtable.
     * @return The format of the subtable.
     */
    public int getFormat()
    {
        return 2;
    }


    public void readSubtable(TrueType font, FontDataReader reader, int format) throws IOException
    {
        horizontal = true;
        this.lookup = new CachedLookup(this, reader);

        int start = reader.getPosition() - 2;
        int clOff = reader.readUnsignedShort();      // class table offset
        int flags = reader.readUnsignedShort();      // flags
        int fupd = reader.readUnsignedShort();
        int lmoff = reader.readUnsignedShort();
        int rmoff = reader.readUnsignedShort();
        int rows = reader.readUnsignedShort();
        int cols = reader.readUnsignedShort();

        this.dataOffset = reader.getPosition();


        if (rows <= 0 || cols <= 0 || fupd != 0 || (flags & 4) <= 0)
            return;

        // Get glyph classes. We cache kerning values for only the glyph
        // classes that have been defined. Attempting to lookup an undefined
        // class will end up calling the searchKerning method.
        reader.seek(start + clOff);
        this.glyphClasses = readClassDefinition(reader);
        int gc = this.glyphClasses == null ? 0 : this.glyphClasses.size();

        // Get the left and right margin class ranges and Id's
        // so we can make the lookup faster.
        reader.seek(start + lmoff);
        this.leftRanges = new ArrayList();
        this.leftClassIds = readRanges(reader, this.leftRanges);
        reader.seek(start + rmoff);
        this.rightRanges = new ArrayList();
        this.rightClassIds = readRanges(reader, this.rightRanges);

        // Remove any left class Id's that are not also glyph codes.
        int numGlyphs = table.numGlyphs;
        for (int i = 0; i < numGlyphs; i++)
        {
            if (leftClassIds.get(new Integer(i)) != null)
            {
                int j;
                for (j = 0; j < gc; j++)
                    if (((Integer)this.glyphClasses.get(j)).intValue() == i)
                        break;
                if (j == gc)
                    leftClassIds.remove(new Integer(i));
            }
        }
    }

    /**
     * Searches for kerning information for a given pair of glyphs.
     * Format specific implementation.
     *
     * @param reader The file reader.
     * @param glyph1 The code of the first glyph.
     * @param glyph2 The code of the second glyph.
     * @param all True to cache every value of the table.
     */
    public int searchKerning(FontDataReader reader, int glyph1, int glyph2, boolean all) throws IOException
    {
        if (done)
            return 0;

        if (all)
            done = true;

        // If there is no data then return.
        if (leftRanges == null)
        {
            glyphClasses = null;
            return 0;
        }

        int numLeft = leftRanges.size();
        int numRight = rightRanges.size();
        int numGlyphs = table.numGlyphs;

        reader.seek(dataOffset - 12);
        int flags = reader.readUnsignedShort();
        reader.readUnsignedShort();
        reader.readUnsignedShort();
        reader.readUnsignedShort();
        int rows = reader.readUnsignedShort();
        int cols = reader.readUnsignedShort();
        for (int r = 0; r < rows; r++)
        {
            for (int c = 0; c < cols; c++)
            {
                short val = reader.readShort();
                if ((flags & 0x0040) > 0)
                    reader.readUnsignedShort();
                if (val != 0)
                {
                    if (r != 0 && c != 0)
                    {
                        // There must be values defined for the left
                        // and right margins so we don't need to ignore
                        // any rows or columns of kerning units.
                        // First find range that contains this row number.
                        for (int i = 0; i < numLeft; i++)
                        {
                            if (r == ((ClassRange)leftRanges.get(i)).classIndex)
                            {
                                // Now match the column.
                                for (int j = 0; j < numRight; j++)
                                {
                                    if (c == ((ClassRange)rightRanges.get(j)).classIndex)
                                    {
                                        // Now put this value for each pair in the cell.
                                        for (int h = ((ClassRange)leftRanges.get(i)).first;
                                                h <= ((ClassRange)leftRanges.get(i)).last;
                                                h++)
                                        {
                                            for (int k = ((ClassRange)rightRanges.get(j)).first;
                                                    k <= ((ClassRange)rightRanges.get(j)).last;
                                                    k++)
                                            {
                                                if (all)
                                                    this.lookup.setValue(h, k, val);
                                                else
                                                {
                                                    if (h == glyph1 && k == glyph2)
                                                    {
                                                        this.lookup.setValue(h, k, val);
                                                        return val;
                                                    }
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                    else if (r == 0 && c != 0)
                    {
                        // If the row offset is 0 it means the leftEdge or the
                        // right edge offset is undefined. 

                        // Find any non-glyph class that has a range that
                        // contains the right column and use that glyph index.
                        for (int i = 0; i < numGlyphs; i++)
                        {
                            if (this.leftClassIds.get(new Integer(i)) == null)
                                continue;
                            for (int j = 0; j < numRight; j++)
                            {
                                if (c == ((ClassRange)rightRanges.get(j)).classIndex)
                                {
                                    for (int k = ((ClassRange)rightRanges.get(j)).first;
                                            k <= ((ClassRange)rightRanges.get(j)).last;
                                            k++)
                                    {
                                        if (all)
                                            this.lookup.setValue(i, k, val);
                                        else
                                        {
                                            if (i == glyph1 && k == glyph2)
                                            {
                                                this.lookup.setValue(i, k, val);
                                                return val;
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }
                    else if (r != 0 && c == 0)
                    {
                        // If the row offset is 0 it means the leftEdge or the
                        // right edge offset is undefined. 
                        for (int i = 0; i < numGlyphs; i++)
                        {
                            if (this.rightClassIds.get(new Integer(i)) == null)
                                continue;
                            for (int j = 0; j < numLeft; j++)
                            {
                                if (r == ((ClassRange)leftRanges.get(j)).classIndex)
                                {
                                    for (int k = ((ClassRange)leftRanges.get(j)).first;
                                            k <= ((ClassRange)leftRanges.get(j)).last;
                                            k++)
                                    {
                                        if (all)
                                            this.lookup.setValue(k, i, val);
                                        else
                                        {
                                            if (k == glyph1 && i == glyph2)
                                            {
                                                this.lookup.setValue(k, i, val);
                                                return val;
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }

        this.lookup.setValue(glyph1, glyph2, 0);
        return 0;
    }

    /**
     * Reads the left or right range table.
     */
    private HashMap readRanges(FontDataReader reader, ArrayList ranges) throws IOException
    {
        HashMap ids = new HashMap();
        int dataType = reader.readShort();
        if (dataType != 2)
            return ids;

        int unitSize = reader.readShort();
        for (int i = 0; i < unitSize; i++)
        {
            ClassRange range = new ClassRange(reader.readUnsignedShort(),
                    reader.readUnsignedShort(),
                    reader.readShort());
            ranges.add(range);
            ids.put(new Integer(range.first), new Integer(1));
        }
        return ids;
    }

}
