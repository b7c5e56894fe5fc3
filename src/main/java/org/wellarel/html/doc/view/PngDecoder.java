/*
 * Parses a PNG byte array in the constructor. It walks the chunks to record the header fields,
 * palette, ICC profile and all IDAT data, then sets isBitmap when the image cannot go into a PDF
 * without decoding. When isBitmap is false, getDictionary builds the image dictionary and
 * getImageData supplies the matching zlib stream. dispose frees the collected data; the
 * dimensions, flags and recorded data length stay usable.
 */
package org.wellarel.html.doc.view;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

/**
 * Reads the chunks of a PNG file so that its compressed image data can go into a PDF unchanged
 * (FlateDecode with the PNG predictors). PNGs a PDF image cannot hold as they are (alpha
 * channel, transparency chunk, interlacing, 16 bit samples) are flagged isBitmap and are drawn
 * from the decoded image instead.
 */
public class PngDecoder {
    private static final byte[] SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A };

    /** True when the image must be decoded to pixels to go into a PDF. */
    public boolean isBitmap;
    /** The embedded ICC profile (iCCP chunk), or null. */
    public ICC_Profile iccProfile;

    /**
     * Filled from the IHDR chunk; colorType uses the PNG numbering: 0 gray, 2 RGB, 3 palette, 4
     * gray with alpha, 6 RGB with alpha.
     */
    private int width, height, bitDepth, colorType, interlace;
    private byte[] palette;
    private boolean hasTransparency;
    /**
     * Receives the payload of every IDAT chunk in file order, so image data split over several
     * chunks becomes one continuous zlib stream.
     */
    private ByteArrayOutputStream idat = new ByteArrayOutputStream();
    private byte[] imageData;
    /**
     * Byte count of the collected IDAT data, kept separately so /Length can still be written after
     * dispose.
     */
    private int dataLength;
    private String name;

    public PngDecoder(byte[] data, String name, boolean verbose) throws IOException {
        this.name = name;
        // Eight signature bytes plus the smallest possible IHDR chunk: 4 length, 4 type, 13 data
        // and 4 CRC bytes make 25.
        if (data.length < 8 + 25) {
            throw new IOException("PNG too short: " + name);
        }
        for (int i = 0; i < SIGNATURE.length; i++) {
            if (data[i] != SIGNATURE[i]) {
                throw new IOException("no PNG signature: " + name);
            }
        }
        int pos = 8;
        boolean header = false;
        // Each chunk needs 8 bytes for its length and type; a truncated tail ends the loop instead
        // of failing.
        while (pos + 8 <= data.length) {
            int length = readInt(data, pos);
            String type = new String(data, pos + 4, 4, "ISO-8859-1");
            int start = pos + 8;
            // readInt returns a negative length when the top bit is set, so both checks keep the
            // copy and write below inside the array.
            if (length < 0 || start + length > data.length) {
                throw new IOException("broken PNG chunk " + type + ": " + name);
            }
            if (type.equals("IHDR")) {
                width = readInt(data, start);
                height = readInt(data, start + 4);
                bitDepth = data[start + 8] & 0xff;
                colorType = data[start + 9] & 0xff;
                interlace = data[start + 12] & 0xff;
                header = true;
            } else if (type.equals("PLTE")) {
                palette = new byte[length];
                System.arraycopy(data, start, palette, 0, length);
            } else if (type.equals("tRNS")) {
                hasTransparency = true;
            } else if (type.equals("iCCP")) {
                readIccProfile(data, start, length);
            } else if (type.equals("IDAT")) {
                idat.write(data, start, length);
            } else if (type.equals("IEND")) {
                break;
            }
            // Skips the 4-byte CRC after the data without checking it.
            pos = start + length + 4; // data and CRC
        }
        if (!header || width <= 0 || height <= 0) {
            throw new IOException("PNG without image header: " + name);
        }
        if (colorType == 3 && palette == null) {
            throw new IOException("palette PNG without palette: " + name);
        }
        dataLength = idat.size();
        // Any alpha channel, tRNS chunk, interlacing or 16-bit depth forces decoding; an 8-bit RGB
        // PNG (type 2, no tRNS, not interlaced) stays embeddable.
        isBitmap = colorType == 4 || colorType == 6 || hasTransparency || interlace != 0 || bitDepth == 16;
        if (verbose) {
            System.out.println("PNG " + name + " " + width + "x" + height + " depth " + bitDepth
                + " color type " + colorType + (isBitmap ? " (bitmap)" : ""));
        }
    }

    private void readIccProfile(byte[] data, int start, int length) {
        int end = start + length;
        int p = start;
        while (p < end && data[p] != 0) {
            p++; // profile name
        }
        // Skips the name's zero terminator and the compression method byte; a name with no
        // terminator leaves p past end, so no profile is read.
        p += 2; // terminator and compression method
        if (p >= end) {
            return;
        }
        InflaterInputStream in = null;
        try {
            in = new InflaterInputStream(new java.io.ByteArrayInputStream(data, p, end - p));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // getInstance throws IllegalArgumentException for bytes that are not a profile; the
            // catch below turns that, and any inflate error, into a null profile.
            iccProfile = ICC_Profile.getInstance(out.toByteArray());
        } catch (Exception e) {
            // a damaged profile is ignored
            iccProfile = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to release
                }
            }
        }
    }

    private static int readInt(byte[] b, int off) {
        // Big-endian, as all PNG integers are; a value with the top bit set comes back negative.
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * @return the zlib stream of all IDAT chunks (the PDF stream data)
     */
    public byte[] getImageData() {
        // Built on the first call and cached; after dispose both fields are null, so null is
        // returned.
        if (imageData == null && idat != null) {
            imageData = idat.toByteArray();
        }
        return imageData;
    }

    /**
     * Drops the collected chunks; sizes and the dictionary stay available.
     */
    public void dispose() {
        imageData = null;
        idat = null;
    }

    private int colors() {
        return (colorType == 2 || colorType == 6) ? 3 : 1;
    }

    /**
     * @return the PDF image dictionary entries for the data of getImageData
     */
    public byte[] getDictionary() throws IOException {
        if (isBitmap) {
            // Only PNGs not flagged isBitmap have data that the entries below describe correctly.
            throw new IOException("PNG " + name + " is not embedded as it is");
        }
        StringBuffer buf = new StringBuffer();
        buf.append("/Filter /FlateDecode\n");
        buf.append("/Type /XObject\n");
        buf.append("/Subtype /Image\n");
        buf.append("/BitsPerComponent ").append(bitDepth).append("\n");
        buf.append("/Length ").append(dataLength).append("\n");
        buf.append("/Height ").append(height).append("\n");
        buf.append("/Width ").append(width).append("\n");
        if (colorType == 3) {
            // Three bytes per entry; a 12-byte PLTE gives 4 entries, written as the highest index
            // 3 followed by the colors as a hex string.
            int entries = palette.length / 3;
            buf.append("/ColorSpace [/Indexed /DeviceRGB ").append(entries - 1).append(" <");
            for (int i = 0; i < entries * 3; i++) {
                String hex = Integer.toHexString(palette[i] & 0xff);
                // Pads each byte to two digits: 0x0a gives "a", which is written as "0a".
                if (hex.length() == 1) {
                    buf.append('0');
                }
                buf.append(hex);
            }
            buf.append(">]\n");
        } else if (colorType == 2) {
            buf.append("/ColorSpace /DeviceRGB\n");
        } else {
            buf.append("/ColorSpace /DeviceGray\n");
        }
        buf.append("/DecodeParms <<\n");
        // Predictor 15 has the reader take each row's leading PNG filter byte as its predictor;
        // Colors, BitsPerComponent and Columns give the row size.
        buf.append("\t/Predictor 15\n");
        buf.append("\t/Colors ").append(colors()).append("\n");
        buf.append("\t/BitsPerComponent ").append(bitDepth).append("\n");
        buf.append("\t/Columns ").append(width).append("\n");
        buf.append(">>\n");
        return buf.toString().getBytes("ISO-8859-1");
    }
}
