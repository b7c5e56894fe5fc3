package org.wellarel.font;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Builds a subset of a TrueType font for embedding in a PDF: only the glyphs used by the text
 * keep their outlines, together with the glyphs that composite glyphs among them are built from,
 * and glyph 0 (.notdef). Glyph ids stay as they are, so an Identity CIDToGIDMap still holds;
 * unused glyphs become empty. The subset holds the tables a PDF viewer needs to render the
 * glyphs (glyf, loca, head, hhea, hmtx, maxp, the hinting tables cvt, fpgm and prep, name,
 * OS/2 and post without glyph names) and, on request, the cmap.
 */
public class FontSubsetter {

    // composite glyph component flags
    private static final int ARG_1_AND_2_ARE_WORDS = 0x0001;
    private static final int WE_HAVE_A_SCALE = 0x0008;
    private static final int MORE_COMPONENTS = 0x0020;
    private static final int WE_HAVE_AN_X_AND_Y_SCALE = 0x0040;
    private static final int WE_HAVE_A_TWO_BY_TWO = 0x0080;

    /** Tables copied unchanged when the font has them. */
    private static final String[] COPIED = { "cvt ", "fpgm", "prep", "hhea", "hmtx", "maxp", "name", "OS/2" };

    private final String fileName;
    private final FontDataReader reader;
    private final HashMap usedGlyphs;
    private final int fontOffset;
    private final boolean includeCmap;

    /** table tag -> {offset, length} in the font file */
    private HashMap tables;
    private int numGlyphs;
    private boolean longLoca;
    private int[] locations;

    /**
     * @param fileName name of the font, for error messages
     * @param reader the whole font file (a collection file for a font inside a .ttc)
     * @param usedGlyphs the glyphs to keep, keyed by glyph id (Integer)
     * @param fontOffset offset of the font's table directory in the file (0 unless a collection)
     * @param includeCmap true to copy the cmap table into the subset
     */
    public FontSubsetter(String fileName, FontDataReader reader, HashMap usedGlyphs, int fontOffset,
            boolean includeCmap) {
        this.fileName = fileName;
        this.reader = reader;
        this.usedGlyphs = usedGlyphs;
        this.fontOffset = fontOffset;
        this.includeCmap = includeCmap;
    }

    /**
     * @return the bytes of the subset font file
     * @throws IOException if the font lacks a table the subset needs or is damaged
     */
    public byte[] subset() throws IOException {
        try {
            readTableDirectory();
            readLoca();
            TreeSet glyphs = collectGlyphs();
            TreeMap out = new TreeMap();
            byte[][] glyfAndLoca = buildGlyfAndLoca(glyphs);
            out.put("glyf", glyfAndLoca[0]);
            out.put("loca", glyfAndLoca[1]);
            for (int i = 0; i < COPIED.length; i++) {
                byte[] table = readTable(COPIED[i], false);
                if (table != null) {
                    out.put(COPIED[i], table);
                }
            }
            if (includeCmap) {
                byte[] cmap = readTable("cmap", false);
                if (cmap != null) {
                    out.put("cmap", cmap);
                }
            }
            byte[] post = readTable("post", false);
            if (post != null && post.length >= 32) {
                // version 3: the same metrics without glyph names
                byte[] post3 = new byte[32];
                System.arraycopy(post, 0, post3, 0, 32);
                putInt(post3, 0, 0x00030000);
                out.put("post", post3);
            }
            byte[] head = readTable("head", true);
            // long offsets in loca unless the short form was written
            putShort(head, 50, longLoca ? 1 : 0);
            // the checksum adjustment is computed over the whole file below
            putInt(head, 8, 0);
            out.put("head", head);
            return assemble(out);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("damaged font file " + fileName + ": " + e.getMessage());
        }
    }

    private void readTableDirectory() throws IOException {
        tables = new HashMap();
        reader.seek(fontOffset);
        int version = reader.readInt();
        if (version != 0x00010000 && version != 0x74727565) {
            throw new IOException(fileName + " is not a TrueType font with glyf outlines");
        }
        int count = reader.readUnsignedShort();
        reader.skip(6);
        for (int i = 0; i < count; i++) {
            String tag = reader.readString(4);
            reader.skip(4);
            int offset = reader.readInt();
            int length = reader.readInt();
            tables.put(tag, new int[] { offset, length });
        }
        byte[] maxp = readTable("maxp", true);
        numGlyphs = ((maxp[4] & 0xff) << 8) | (maxp[5] & 0xff);
    }

    private byte[] readTable(String tag, boolean required) throws IOException {
        int[] entry = (int[]) tables.get(tag);
        if (entry == null) {
            if (required) {
                throw new IOException("table '" + tag + "' missing in " + fileName);
            }
            return null;
        }
        byte[] table = new byte[entry[1]];
        reader.seek(entry[0]);
        reader.readFully(table);
        return table;
    }

    private void readLoca() throws IOException {
        byte[] head = readTable("head", true);
        boolean longFormat = ((head[50] << 8) | (head[51] & 0xff)) != 0;
        int[] loca = (int[]) tables.get("loca");
        if (loca == null || tables.get("glyf") == null) {
            throw new IOException("table 'loca' or 'glyf' missing in " + fileName);
        }
        locations = new int[numGlyphs + 1];
        reader.seek(loca[0]);
        for (int i = 0; i <= numGlyphs; i++) {
            locations[i] = longFormat ? reader.readInt() : reader.readUnsignedShort() * 2;
        }
    }

    /**
     * The used glyphs, .notdef and, recursively, the parts of composite glyphs.
     */
    private TreeSet collectGlyphs() throws IOException {
        TreeSet glyphs = new TreeSet();
        ArrayList pending = new ArrayList();
        pending.add(new Integer(0));
        for (Iterator it = usedGlyphs.keySet().iterator(); it.hasNext();) {
            Object key = it.next();
            if (key instanceof Integer) {
                pending.add(key);
            }
        }
        int glyf = ((int[]) tables.get("glyf"))[0];
        while (!pending.isEmpty()) {
            Integer gid = (Integer) pending.remove(pending.size() - 1);
            int g = gid.intValue();
            if (g < 0 || g >= numGlyphs || !glyphs.add(gid)) {
                continue;
            }
            int start = locations[g];
            if (locations[g + 1] - start <= 0) {
                continue;
            }
            reader.seek(glyf + start);
            if (reader.readShort() >= 0) {
                continue;
            }
            // composite: skip the bounding box, then walk the components
            reader.skip(8);
            int flags;
            do {
                flags = reader.readUnsignedShort();
                pending.add(new Integer(reader.readUnsignedShort()));
                int skip = (flags & ARG_1_AND_2_ARE_WORDS) != 0 ? 4 : 2;
                if ((flags & WE_HAVE_A_SCALE) != 0) {
                    skip += 2;
                } else if ((flags & WE_HAVE_AN_X_AND_Y_SCALE) != 0) {
                    skip += 4;
                } else if ((flags & WE_HAVE_A_TWO_BY_TWO) != 0) {
                    skip += 8;
                }
                reader.skip(skip);
            } while ((flags & MORE_COMPONENTS) != 0);
        }
        return glyphs;
    }

    private byte[][] buildGlyfAndLoca(TreeSet glyphs) throws IOException {
        int glyfOffset = ((int[]) tables.get("glyf"))[0];
        ByteArrayOutputStream glyf = new ByteArrayOutputStream();
        int[] newLocations = new int[numGlyphs + 1];
        for (int g = 0; g < numGlyphs; g++) {
            newLocations[g] = glyf.size();
            int length = locations[g + 1] - locations[g];
            if (length > 0 && glyphs.contains(new Integer(g))) {
                byte[] data = new byte[length];
                reader.seek(glyfOffset + locations[g]);
                reader.readFully(data);
                glyf.write(data, 0, length);
                // keep every glyph on a 4-byte boundary
                while (glyf.size() % 4 != 0) {
                    glyf.write(0);
                }
            }
        }
        newLocations[numGlyphs] = glyf.size();
        longLoca = glyf.size() > 0x1fffe;
        byte[] loca = new byte[(numGlyphs + 1) * (longLoca ? 4 : 2)];
        for (int i = 0; i <= numGlyphs; i++) {
            if (longLoca) {
                putInt(loca, i * 4, newLocations[i]);
            } else {
                putShort(loca, i * 2, newLocations[i] / 2);
            }
        }
        return new byte[][] { glyf.toByteArray(), loca };
    }

    /**
     * Writes the table directory and the tables, sorted by tag, each on a 4-byte boundary, and
     * sets the checksum adjustment of the head table.
     */
    private byte[] assemble(TreeMap out) {
        int count = out.size();
        int entrySelector = 0;
        while ((1 << (entrySelector + 1)) <= count) {
            entrySelector++;
        }
        int searchRange = (1 << entrySelector) * 16;
        int size = 12 + count * 16;
        for (Iterator it = out.values().iterator(); it.hasNext();) {
            size += (((byte[]) it.next()).length + 3) & ~3;
        }
        byte[] font = new byte[size];
        putInt(font, 0, 0x00010000);
        putShort(font, 4, count);
        putShort(font, 6, searchRange);
        putShort(font, 8, entrySelector);
        putShort(font, 10, count * 16 - searchRange);
        int record = 12;
        int offset = 12 + count * 16;
        int headOffset = -1;
        for (Iterator it = out.keySet().iterator(); it.hasNext();) {
            String tag = (String) it.next();
            byte[] table = (byte[]) out.get(tag);
            for (int i = 0; i < 4; i++) {
                font[record + i] = (byte) tag.charAt(i);
            }
            putInt(font, record + 4, checksum(table, 0, table.length));
            putInt(font, record + 8, offset);
            putInt(font, record + 12, table.length);
            System.arraycopy(table, 0, font, offset, table.length);
            if ("head".equals(tag)) {
                headOffset = offset;
            }
            record += 16;
            offset += (table.length + 3) & ~3;
        }
        if (headOffset >= 0) {
            putInt(font, headOffset + 8, 0xb1b0afba - checksum(font, 0, font.length));
        }
        return font;
    }

    private static int checksum(byte[] data, int start, int length) {
        int sum = 0;
        byte[] word = new byte[4];
        for (int i = start; i < start + length; i += 4) {
            Arrays.fill(word, (byte) 0);
            System.arraycopy(data, i, word, 0, Math.min(4, start + length - i));
            sum += ((word[0] & 0xff) << 24) | ((word[1] & 0xff) << 16) | ((word[2] & 0xff) << 8)
                    | (word[3] & 0xff);
        }
        return sum;
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    private static void putShort(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 8);
        b[off + 1] = (byte) v;
    }
}
