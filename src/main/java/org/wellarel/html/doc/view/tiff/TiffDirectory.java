package org.wellarel.html.doc.view.tiff;

import java.io.IOException;
import java.util.HashMap;

/**
 * One image file directory (IFD) of a TIFF file: its tags with their integer values.
 */
public class TiffDirectory {
    private HashMap tags = new HashMap();

    /**
     * Reads the directory with the given index (0 = first image).
     */
    public TiffDirectory(TiffInputStream in, int index) throws IOException {
        in.seek(2);
        if (in.readUnsignedShort() != 42) {
            throw new IOException("not a TIFF file");
        }
        long offset = in.readUnsignedInt();
        for (int i = 0; i < index; i++) {
            in.seek(offset);
            int count = in.readUnsignedShort();
            in.seek(offset + 2 + 12L * count);
            offset = in.readUnsignedInt();
            if (offset == 0) {
                throw new IOException("TIFF directory " + index + " does not exist");
            }
        }
        in.seek(offset);
        int count = in.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            in.seek(offset + 2 + 12L * i);
            int tag = in.readUnsignedShort();
            int type = in.readUnsignedShort();
            long n = in.readUnsignedInt();
            int size = typeSize(type);
            if (size == 0 || n == 0 || n > in.length()) {
                continue; // no integer values
            }
            if (size * n > 4) {
                in.seek(in.readUnsignedInt());
            }
            long[] values = new long[(int) n];
            for (int k = 0; k < n; k++) {
                switch (type) {
                case 1: // BYTE
                case 7: // UNDEFINED
                    values[k] = in.readUnsignedByte();
                    break;
                case 3: // SHORT
                    values[k] = in.readUnsignedShort();
                    break;
                case 4: // LONG
                    values[k] = in.readUnsignedInt();
                    break;
                default: // RATIONAL: numerator / denominator
                    long num = in.readUnsignedInt();
                    long den = in.readUnsignedInt();
                    values[k] = den == 0 ? 0 : num / den;
                }
            }
            tags.put(new Integer(tag), values);
        }
    }

    private static int typeSize(int type) {
        switch (type) {
        case 1:
        case 7:
            return 1;
        case 3:
            return 2;
        case 4:
            return 4;
        case 5:
            return 8;
        default:
            return 0;
        }
    }

    public boolean hasTag(int tag) {
        return tags.containsKey(new Integer(tag));
    }

    /**
     * @return the first value of the tag, or 0 when the tag is missing
     */
    public long getTagValue(int tag) {
        long[] v = (long[]) tags.get(new Integer(tag));
        return (v == null) ? 0 : v[0];
    }

    /**
     * @return all values of the tag, or null when the directory has no such tag
     */
    public static long[] getTagValues(TiffDirectory dir, int tag) {
        return (long[]) dir.tags.get(new Integer(tag));
    }
}
