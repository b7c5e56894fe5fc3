/*
 * Identifies an in-memory image by its first two bytes, reads its size, and keeps the decoded
 * java.awt.Image, the raw or extracted bytes, or a temp-file copy of them. load is the entry
 * point. It sniffs the signature through readByte and passes control to a per-format header
 * reader, which sets width, height and sometimes data. It then decodes BMP and raster images with
 * their own readers and the other formats through ImageIcon. The format code it returns drives
 * getStreamData, isCompressedImage and getImage2: 1 GIF, 2 JPEG, 3 PNG, 4 flagged PNG, 5 CCITT
 * TIFF, 6 BMP, 7 SVG, 8 raster, -1 unrecognised. With disk caching on, data (and, except for PNG,
 * the image) is dropped after load and rebuilt from the temp file by getData and getImage2.
 */
package org.wellarel.html.doc.view;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.swing.ImageIcon;

import org.wellarel.html.doc.DocumentFactory;
import org.wellarel.html.doc.view.tiff.TiffIfd;
import org.wellarel.html.doc.view.tiff.TiffInputStream;
import org.wellarel.svg.parser.SvgParseException;
import org.wellarel.svg.parser.SvgParser;

public class ImageLoader {
    /**
     * Cursor for readByte. It is only ever advanced and never reset, so load sniffs offsets 0 and
     * 1 only on an instance's first call.
     */
    private int readPos = 0;
    public int width;
    public int height;
    /**
     * Format code chosen by load; -1 means unrecognised or failed to decode.
     */
    private int format = -1;
    private java.awt.Image image;
    private String name;
    /**
     * Holds the whole input, the single compressed strip for CCITT TIFF, or the PNG decoder's
     * pixel data unless keepData restored the input; becomes null once the disk cache holds it.
     */
    private byte[] data;
    public boolean dataReady;
    /**
     * Set only by readTiffHeader to the strip length, and emitted as /Length by buildCcittHeader.
     */
    public int dataLength;
    public PngDecoder decoder = null;
    /**
     * Public and not assigned in this class; isTiff also treats the value 8 as TIFF.
     */
    public int subFormat = 0;
    private boolean cacheToDisk = false;
    private File cacheFile;
    /**
     * Ties the temp file's deletion to this loader's reachability: nothing but this field
     * references the holder.
     */
    private TempFileHolder cacheHolder;
    private boolean debug = false;
    /**
     * Stays -1 unless a T.4 TIFF is read, which sets it to 1 or 0 from the T4Options bit; T.6
     * images keep -1.
     */
    private int ccittK = -1;


    public ImageLoader(boolean cacheToDisk, boolean debug) {
        this.debug = debug;
        this.cacheToDisk = cacheToDisk;
    }

    /**
     * Flagged PNGs (format 4) do not count as compressed here.
     */
    public boolean isCompressedImage() {
        // JPEG, PNG or TIFF
        return format == 2 ||
            format == 3
            || format == 5;
    }

    public boolean isTiff() {
        return format == 5 || subFormat == 8;
    }

    /**
     * A PNG decoder takes precedence; if it throws, null is returned rather than falling through
     * to the TIFF case.
     */
    public byte[] getStreamData() {
        if (decoder != null) {
            try {
                return decoder.getStreamData();
            }
            catch (Exception ex) {
                return null;
            }
        }
        else if (format == 5) {
            return buildCcittHeader();
        }
        return null;
    }

    /**
     * Builds newline-separated CCITTFaxDecode image dictionary entries, without the enclosing <<
     * >>, from width, height, dataLength and ccittK, so it is meaningful only after readTiffHeader
     * succeeded. For example, a 1728x2200 T.4 image with two-dimensional coding gives /Rows 2200,
     * /Columns 1728 and /K 1; the text is encoded with the platform default charset.
     */
    public byte[] buildCcittHeader() {


        StringBuffer sb = new StringBuffer();
        sb.append("/Filter /CCITTFaxDecode\n");

        sb.append("/Type /XObject\n");
        sb.append("/Subtype /Image\n");
        sb.append("/BitsPerComponent 1\n");
        sb.append("/Length ").append(dataLength).append("\n");
        sb.append("/Height ").append(height).append("\n");
        sb.append("/Width ").append(width).append("\n");
        sb.append("/ColorSpace /DeviceGray\n");
        sb.append("/DecodeParms <<\n");

        sb.append("\t/Rows ").append(height).append("\n");
        sb.append("\t/Columns ").append(width).append("\n");
        sb.append("\t/K ").append(ccittK).append("\n");
        sb.append(">>\n");

        return sb.toString().getBytes();
    }

    /**
     * useIcon forces an ImageIcon decode even for TIFF, SVG or unrecognised data; defaultWidth and
     * defaultHeight go to the SVG parser; keepData puts the original bytes back after loadPng
     * replaced data with pixel data.
     */
    public int load(
        byte[] imageData,
        String filename,
        boolean useIcon,
        boolean verbose,
        int defaultWidth,
        int defaultHeight,
        boolean keepData) {

        width = -1;
        height = -1;
        name = filename;

        // Starts out as the whole input; the TIFF and PNG paths overwrite it.
        data = imageData;
        if (verbose) {
            System.out.println("image size: " + imageData.length);
        }
        // With fewer than two bytes no signature can be read; the method returns before format is
        // touched.
        if (imageData.length < 2) {
            return -1;
        }
        try {
            // The mask lifts the signed byte into 0..255, so comparisons with 0x89 or 0xFF can
            // match.
            int miniSample1 = readByte(imageData) & 0xff;
            int miniSample2 = readByte(imageData) & 0xff;
            if (miniSample1 == 0x47 && miniSample2 == 0x49) {
                // GIF
                if (readGifHeader(imageData)) {
                    format = 1;
                }
            }
             else if (miniSample1 == 0x89 && miniSample2 == 0x50) {
                // PNG
                format = loadPng(imageData, filename, verbose);
                if (keepData) {
                    data = imageData;
                }
            }
            else if (miniSample1 == 0x49 && miniSample2 == 0x49 ||
                miniSample1 == 0x4D && miniSample2 == 0x4D) {
                // TIFF, little endian (0x49, 0x49) or big endian (0x4D, 0x4D)
                format = -1;
                if (readTiffHeader(imageData)) {
                    format = 5;
                }
            }
            else if (miniSample1 == 0x42 && miniSample2 == 0x4D) {
                // BMP
                if (BmpReader.isSupportedBmp(imageData)) {
                    format = 6;
                }
            }
            else if (miniSample1 == 0x95 && miniSample2 == 0) {
                // These two bytes only route to RasterFormatReader, whose own check decides
                // acceptance.
                if (RasterFormatReader.isSupportedRaster(imageData)) {
                    format = 8;
                }
            }
            else if (miniSample1 == 0xFF && miniSample2 == 0xD8) { // 255, 216
                // JPEG
                if (readJpegHeader(imageData)) {
                    format = 2;
                }
            }
            else if (Character.isWhitespace((char) miniSample1)
                || miniSample1 == '<'   // maybe svg
                || miniSample1 == 0xEF  // maybe UTF-8 (with BOM)
                ) {
                // skip an optional UTF-8 BOM (EF BB BF) and leading whitespace, then expect '<'
                int index = 0;
                // Requires at least three bytes before indexing 2; index then marks where the text
                // starts for the parser.
                if (imageData.length > 2 && ((0xff & imageData[0]) == 0xEF) &&
                    ((0xff & imageData[1]) == 0xbb) &&
                    ((0xff & imageData[2]) == 0xbf)) {
                    index = 3;
                }
                // Whitespace is skipped. The first other byte ends the loop, and only a '<' sets
                // format 7; anything else leaves format at -1.
                for (int i = index; i<imageData.length;i++) {
                    if (Character.isWhitespace((char)imageData[i])) {
                        continue;
                    }
                    else if (imageData[i] == '<') {
                        // Is svg
                        SvgParser svgParser = DocumentFactory.createSvgParser();
                        try {
                            // Parses from after the BOM, with the platform default charset and the
                            // leading whitespace still included.
                            svgParser.parse(new StringReader(new String(imageData, index, imageData.length-index)), defaultWidth, defaultHeight);
                            // Rounds to the nearest integer, for example 99.6 becomes 100.
                            width = (int)(svgParser.width+0.5f);
                            height = (int)(svgParser.height+0.5f);
                            format = 7;
                        }
                        catch (SvgParseException spe) {
                            // A parse failure returns -1 at once, skipping the decode and caching
                            // steps below.
                            return -1;
                        }
                    }
                    break;
                }
            }
        }
        catch (IOException e) {}

        // BMP and raster images are decoded by their own readers, and the size comes from the
        // decoded image.
        if (format == 8) {
            java.awt.Image ris =
                RasterFormatReader.loadRaster(new ByteArrayInputStream(imageData), filename);

            image = ris;

            if (ris == null) {
                format = -1;
            }
            else {
                height = ris.getHeight(null);
                width = ris.getWidth(null);
            }
        }
        else if (format == 6) {
            image = BmpReader.loadBitmap(new ByteArrayInputStream(imageData), filename);

            if (image == null) {
                format = -1;
            }
            else {
                height = image.getHeight(null);
                width = image.getWidth(null);
            }
        }
        else if (useIcon ||
            (format != -1 && format != 5 && format != 7)) {
            try {
                image = new ImageIcon(imageData).getImage();
                // ImageIcon reports a negative size when the bytes could not be turned into an
                // image.
                if (image == null || image.getHeight(null) < 0 ||
                    image.getWidth(null) < 0) {
                    format = -1;
                    image = null;
                }
            }
            catch (IllegalArgumentException iex) {
                format = -1;
            }
        }

        // Writes whatever data holds at this point: the strip for TIFF, the pixel data for PNG
        // without keepData, and otherwise the input. On IOException, caching is switched off for
        // this instance and data and image stay in memory.
        if (cacheToDisk && format != -1) {
            try {
                cacheFile = writeCacheFile(data);
                cacheHolder = new TempFileHolder(cacheFile);
                // a PNG's file holds its pixel data, from which no picture can be made again
                if (format != 3) {
                    image = null;
                }
                data = null;
            }
            catch (IOException e) {
                System.out.println("Cannot localy cache " + name + ", " + e.getMessage());
                cacheToDisk = false;
            }
        }
        return format;
    }

    /**
     * The four bytes after the sniffed pair must match one of the two signature tails. The logical
     * screen width and height follow as little-endian shorts at offsets 6 and 8, so at least 10
     * bytes are needed.
     */
    private boolean readGifHeader(byte[] imageData) throws IOException {

        byte gif87a[] = {
            0x46, 0x38, 0x37, 0x61};
        byte gif89a[] = {
            0x46, 0x38, 0x39, 0x61};
        if (imageData.length < 10 ||
            !matchBytes(imageData, 2, gif89a, 0, 4) &&
            !matchBytes(imageData, 2, gif87a, 0, 4)) {
            return false;
        }
        width = readUnsignedShort(imageData, 6);
        height = readUnsignedShort(imageData, 8);

        return true;
    }

    /**
     * Accepts only untiled CCITT T.4 or T.6 images stored as one strip, and copies that strip into
     * data. Any exception, including a missing StripOffsets tag, yields false.
     */
    private boolean readTiffHeader(byte[] imageData) throws IOException {

        try {
            TiffInputStream in = new TiffInputStream(imageData);
            TiffIfd ifd = new TiffIfd(in, 0);

            // TileWidth
            if (ifd.hasTag(322)) {
                throw new IllegalArgumentException("Tiles are not supported.");
            }

            // check supported compression types (tag 259)
            int compression = (int) ifd.getLong(259);
            if (compression == 3) {
                // T4Options (tag 292): bit 0 two-dimensional coding
                ccittK = ifd.hasTag(292) && (ifd.getLong(292) & 1) != 0 ? 1 : 0;
            }
            switch (compression) {
                case 3: // CCITT T.4
                case 4: // CCITT T.6
                    break;
                default:
                    return false;
            }

            // the image data must be stored as a single strip
            height = (int) ifd.getLong(257); // ImageLength
            width = (int) ifd.getLong(256); // ImageWidth
            // Defaults to one strip covering the whole image; RowsPerStrip values of zero,
            // negative or above height are clamped back to height.
            int rowsPerStrip = height;

            // RowsPerStrip
            if (ifd.hasTag(278)) {
                rowsPerStrip = (int) ifd.getLong(278);
            }
            if (rowsPerStrip <= 0 || rowsPerStrip > height) {
                rowsPerStrip = height;
            }
            long[] offsets = TiffIfd.getLongArray(ifd, 273); // StripOffsets
            long[] byteCounts = TiffIfd.getLongArray(ifd, 279); // StripByteCounts

            // Repairs a single-strip count that is missing, zero or runs past the input by
            // assuming the strip reaches the end. For example, 10000 bytes with offset 8 gives a
            // count of 9992.
            if ((byteCounts == null ||
                (byteCounts.length == 1 && (byteCounts[0] == 0 ||
                byteCounts[0] + offsets[0] > in.getLength())))
                && height == rowsPerStrip) {

                byteCounts = new long[]{in.getLength() - (int) offsets[0]};

            }

            // Multi-strip layouts are rejected; only a single strip can be passed on as one
            // compressed stream.
            if (byteCounts == null || rowsPerStrip != height) {
                return false;
            }

            data = new byte[(int) byteCounts[0]];
            dataLength = data.length;

            in.seek(offsets[0]);
            in.readFully(data);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * width and height are taken even when the reader marks the JPEG unsupported and false is
     * returned.
     */
    private boolean readJpegHeader(byte[] imageData) throws IOException {
        JpegHeaderReader reader = new JpegHeaderReader(imageData);
        width = reader.width;
        height = reader.height;

        return !reader.unsupported;
    }

    /**
     * Returns -1 if constructing the decoder or querying its size throws, in which case decoder
     * may still be non-null. It returns 4 for a flagged image. Otherwise it returns 3 even when
     * getPixelData or decode throws, and in that case the error is only printed.
     */
    private int loadPng(byte[] imageData, String filename, boolean verbose) throws IOException {
        try {
            decoder = new PngDecoder(imageData, filename, verbose);
            height = decoder.getHeight();
            width = decoder.getWidth();
        }
        catch (Exception ex) {
            return -1;
        }
        if (decoder.special) {
            // the decoder flags this image for special handling
            return 4;
        }
        else {
            try {
                data = decoder.getPixelData();
                // Set before decode, so it is true whenever pixel data was obtained, even if
                // decode then fails.
                dataReady = true;
                decoder.decode();
            }
            catch (Exception ex1) {
                ex1.printStackTrace();
            }
        }
        return 3;

    }

    private final byte readByte(byte[] data) {
        return data[readPos++];
    }

    /**
     * Has no bounds checks of its own; readGifHeader's length check of at least 10 bytes covers
     * offsets 2 through 5.
     */
    private static boolean matchBytes(byte[] b1, int offset1, byte[] b2,
                                      int offset2, int numBytes) {
        while (numBytes-- > 0) {
            if (b1[offset1++] != b2[offset2++]) {
                return false;
            }
        }
        return true;
    }

    private static int readUnsignedShort(byte[] data, int pos) {

        // Little-endian: bytes 0x40, 0x01 give 0x0140, which is 320.
        return (data[pos] & 0xFF) | ( ( (data[pos + 1] & 0xFF) << 8));
    }

    private File writeCacheFile(byte[] imageData) throws IOException {
        // The file is deleted at JVM exit and also earlier, when TempFileHolder is finalized.
        File f = File.createTempFile("pxtempfile", ".dat");
        f.deleteOnExit();
        if (debug) {
            System.out.println("write cache: " + name + " -> " + f.getAbsolutePath());
        }
        FileOutputStream fout = new FileOutputStream(f);
        try {
            fout.write(imageData);
        }
        finally {
            fout.close();
        }
        return f;
    }

    /**
     * Reads the cache file in 2048-byte chunks until read returns -1. It returns null when no
     * cache file exists or on any I/O error, and each call returns a new array.
     */
    private byte[] readCacheFile(File f) {
        if (cacheFile == null) {
            return null;
        }
        if (debug) {
            System.out.println("read: " + cacheFile.getAbsolutePath());
        }
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            FileInputStream fin = new FileInputStream(cacheFile);
            try {
                while (true) {
                    int nRead = fin.read(buf, 0, buf.length);
                    if (nRead > 0) {
                        bout.write(buf, 0, nRead);
                    }
                    if (nRead <= -1) {
                        break;
                    }
                }
            }
            finally {
                fin.close();
            }
            bout.close();
            return bout.toByteArray();
        }
        catch (IOException ex) {
            System.out.println("Cannot read cached file: " + cacheFile.getAbsolutePath());
            return null;
        }
    }

    /**
     * Deletes the file when the holder is garbage-collected; only the owning ImageLoader
     * references it.
     */
    private static class TempFileHolder {
        private final File file;

        TempFileHolder(File file) {
            this.file = file;
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            this.file.delete();
        }
    }

    /**
     * After caching, each call re-reads the file, so callers should keep the result rather than
     * call repeatedly.
     */
    public byte[] getData() {

        if (data == null && cacheFile != null) {
            return readCacheFile(cacheFile);
        }
        else {
            return data;
        }
    }

    /**
     * Decodes the bytes as UTF-8 after removing a leading BOM. The BOM check indexes bytes 0 to 2,
     * so the data must hold at least three bytes.
     */
    public String getText() {
        byte[] bytes = getData();
        if (bytes == null) {
            return null;
        }
        if (((0xff & bytes[0]) == 0xEF) &&
            ((0xff & bytes[1]) == 0xbb) &&
            ((0xff & bytes[2]) == 0xbf)) {
            // skip UTF-8 BOM
            byte[] temp = new byte[bytes.length-3];
            System.arraycopy(bytes, 3, temp, 0, bytes.length-3);
            bytes = temp;
        }

        try {
            return new String(bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }

    }

    /**
     * Rebuilds the image lazily from the cache using the same per-format reader choice as load and
     * stores it, so later calls reuse it. Without a cache file it returns the held image, which is
     * null for TIFF and SVG unless useIcon was set.
     */
    public java.awt.Image getImage2() {

        if (image == null && cacheFile != null) {
            if (format == -1) {
                return image;
            }
            try {
                byte[] data = readCacheFile(cacheFile);
                if (format == 6) {
                    image = BmpReader.loadBitmap(
                        new ByteArrayInputStream(data), name);
                }
                else if (format == 8) {
                    image = RasterFormatReader.loadRaster(new ByteArrayInputStream(data),
                        name);
                }
                else {
                    image = new ImageIcon(data).getImage();
                }
            }
            catch (IllegalArgumentException iex) {
                format = -1;
            }
            return image;

        }
        else {
            return image;
        }
    }

    public String getName() {
        return name;
    }

    public int getFormat() {
        return format;
    }

    /**
     * Only PNG loads create a decoder, so other formats get null.
     */
    public ICC_Profile getIccProfile() {
        if (decoder != null) {
            return decoder.iccProfile;
        }
        return null;
    }

}
