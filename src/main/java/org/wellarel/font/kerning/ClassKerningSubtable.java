package org.wellarel.font.kerning;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import org.wellarel.font.FontDataReader;
import org.wellarel.font.TrueType;

/**
 * Kerning sub-table format 1.
 */
public class ClassKerningSubtable extends KerningSubtable
{
    protected ArrayList glyphClasses;


    ClassKerningSubtable(KerningTable table)
    {
        super(table);
    }


    /**
     * Gets the format code of the subtable.
     * @return The format of the subtable.
     */
    public int getFormat()
    {
        return 1;
    }


    public void readSubtable(TrueType font, FontDataReader reader, int format) throws IOException
    {
        this.horizontal = true;
        this.lookup = new CachedLookup(this, reader);

        int start = reader.getPosition() - 2;
        int clOff = reader.readUnsignedShort();      // class table offset
        int flags = reader.readUnsignedShort();      // flags
        int fupd = reader.readUnsignedShort();
        int stCount = reader.readUnsignedShort();


        if (stCount <= 0 || fupd != 0 || (flags != 4 && flags != (4 + 64)))
            return;

        // Table of offsets to subtables arranged in same order as glyph classes.
        ArrayList stOffsets = new ArrayList();
        for (int i = 0; i < stCount; i++)
        {
            int offset = reader.readUnsignedShort();
            stOffsets.add(new Integer(offset));
        }

        // Get glyph classes.
        reader.seek(start + clOff);
        this.glyphClasses = readClassDefinition(reader);

        // If there are no classes then return.
        if (this.glyphClasses == null || this.glyphClasses.size() <= 0)
            return;

        // Get the sub-tables.
        for (int st = 0; st < stCount; st++)
        {
            reader.seek(start + ((Integer)stOffsets.get(st)).intValue());
            int count = reader.readUnsignedShort();
            for (int i = 0; i < count; i++)
            {
                int c1 = reader.readUnsignedShort();
                short val = reader.readShort();
                if (flags == (4 + 64))
                    reader.readUnsignedShort();
                if (val != 0)
                    lookup.setValue(((Integer)glyphClasses.get(st)).intValue(), c1,
                            val);
            }
        }
    }

    /**
     * Reads a glyph class definition table.
     */
    protected ArrayList readClassDefinition(FontDataReader reader) throws IOException
    {
        ArrayList glyphs = null;

        int format = reader.readUnsignedShort();
        int glyphCount = reader.readUnsignedShort();
        if (glyphCount > 0)
        {
            switch (format)
            {
                case 1:
                    glyphs = new ArrayList(glyphCount);
                    for (int i = 0; i < glyphCount; i++)
                    {
                        int gid = reader.readUnsignedShort();
                        glyphs.add(new Integer(gid));
                    }

                    break;
                case 2:
                    glyphs = new ArrayList(glyphCount);
                    for (int i = 0; i < glyphCount; i++)
                    {
                        int first = reader.readUnsignedShort();
                        int last = reader.readUnsignedShort();
                        reader.readUnsignedShort();

                        for (int h = first; h <= last; h++)
                        {
                            glyphs.add(new Integer(h));
                        }
                    }

                    break;
                default:
                    break;
            }
        }
        return glyphs;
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

    protected class CachedLookup extends KerningLookup implements Comparator
    {
        HashMap values;
        KerningSubtable owner;
        FontDataReader reader;

        public CachedLookup(KerningSubtable owner, FontDataReader reader)
        {
            this.values = new HashMap();
            this.owner = owner;
            this.reader = reader;
        }

        /**
         * Does nothing. Kerning values are cached as they are looked-up.
         */
        public void load(FontDataReader reader) throws IOException
        {
        }

        public void setValue(int glyph1, int glyph2, int value)
        {
            long key = ((long)glyph1 << 16) | glyph2;
            Long keyObj = new Long(key);
            this.values.put(keyObj, new Integer(value));
        }

        public int getValue(int glyph1, int glyph2)
        {
            long key = ((long)glyph1 << 16) | glyph2;
            Long keyObj = new Long(key);
            Integer value = (Integer)this.values.get(keyObj);
            if (value != null)
                return value.intValue();

            // If the value is not in the cache then
            // search the owning sub-table for it.
            try
            {
                return owner.searchKerning(this.reader, glyph1, glyph2, false);
            }
            catch (IOException ex)
            {
                return 0;
            }
        }

    }

}
