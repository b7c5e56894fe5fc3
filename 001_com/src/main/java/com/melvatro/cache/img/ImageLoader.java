package com.melvatro.cache.img;

import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.ImageSource;
import com.melvatro.css.util.CssWarningCollector;
import com.melvatro.plugins.PluginRegistry;
import com.melvatro.svg.parser.SvgParseException;
import com.melvatro.svg.parser.SvgParser;
import com.melvatro.util.ByteReader;
import com.melvatro.util.LogSupport;
import com.melvatro.util.SeekableInputStream;

import java.awt.Image;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.swing.ImageIcon;

/**
 * Utility class providing support for accessing images.
 * 
 */

public class ImageLoader extends LogSupport {

    private ImageSource source;
    private Image image;

    private PngInfo pngInfo;

    public JpegInfo jpegInfo;
    public ImageFormat format;

    public boolean directFormat;
    public boolean hasTransparentPixels;
    public boolean hasAlpha;
    public boolean hasAdobeMarker;
    public boolean isGray;
    public String colorSpace;

    private int width;
    private int height;
    private String name;
    private boolean canReread;

    /**
     * Constructs class instance from an ImageSource object.
     * 
     * @param src
     *            ImageSource
     * @throws java.io.IOException
     *             if an I/O error occurs.
     */
    public ImageLoader(ImageSource src) throws IOException {
        super(src.settings.getLogLevel(), "IMAGE CACHE");
        // detectFormat fills width, height, jpegInfo and pngInfo as side effects, so it must run
        // before the gray and color space checks below, which read them.
        format = detectFormat(src);
        // Direct formats are embedded into the PDF from their own bytes rather than from decoded
        // pixels.
        directFormat = format == ImageFormat.JPEG
                || format == ImageFormat.PNGE
                || format == ImageFormat.TIFF;
        source = src;
        // Every TIFF counts as gray because decodeTiff accepts only CCITT Group 3 or 4
        // compression.
        isGray = (format == ImageFormat.TIFF)
                || (jpegInfo != null && jpegInfo.componentCount == 1);
        hasAdobeMarker = (jpegInfo != null && format == ImageFormat.JPEG) ? jpegInfo
                .hasAdobeMarker() : false;
        if (pngInfo != null && format == ImageFormat.PNGE) { // extended PNG
                                                                // detected
            colorSpace = pngInfo.getColorSpace();
        } else if (jpegInfo != null && format == ImageFormat.JPEG) { // JPEG
                                                                        // detected
            colorSpace = jpegInfo.getColorSpace();
        }
        // Gray wins over any color space reported by the PNG or JPEG header.
        if (isGray) { // grayscale images always use DeviceGray
            colorSpace = "DeviceGray";
        } else if (colorSpace == null) {
            colorSpace = "DeviceRGB";
        }
        // The source bytes stay available, so PNGE details cleared by getRawData or release can be
        // rebuilt by running detectFormat again.
        canReread = true;
    }

    /**
     * Constructs class instance from an Image object.
     * 
     * @param img
     *            Image Image instance to be used.
     * @param theName
     *            String image name to be registered.
     */
    public ImageLoader(Image img, String theName) {
        image = img;
        name = theName;
        // AWT reports -1 here for an image whose size is not known yet.
        width = image.getWidth(null);
        height = image.getHeight(null);
        directFormat = false;
        if (img instanceof BufferedImage) {
            format = ImageFormat.BUFFERED;
            BufferedImage bimg = (BufferedImage) image;
            // Only these four packed types count as having alpha. Other types leave hasAlpha
            // false.
            if (bimg.getType() == BufferedImage.TYPE_4BYTE_ABGR
                    || bimg.getType() == BufferedImage.TYPE_4BYTE_ABGR_PRE
                    || bimg.getType() == BufferedImage.TYPE_INT_ARGB
                    || bimg.getType() == BufferedImage.TYPE_INT_ARGB_PRE) {
                hasAlpha = true;
            }
        } else {
            // Without the source bytes, no format-specific data can be read.
            format = ImageFormat.UNKNOWN; // cannot access the raw data...
        }
        // No source bytes exist, so cleared data cannot be rebuilt.
        canReread = false;
    }

    /**
     * This drops decoded pixels and parsed header info. For a source-built instance, PNGE info is
     * rebuilt when next needed.
     */
    public void release() {
        if (image != null) {
            image.flush();
        }
        image = null;
        pngInfo = null;
        jpegInfo = null;
    }

    /**
     * Returns false if the image source has been cancelled, true otherwise.
     * 
     * @return boolean true if the image can still be loaded.
     */
    public boolean isLoadable() throws ForcedTerminationException {
        // Overall this returns false only when a source exists and has been cancelled.
        if (!canReread && (source == null || !source.isCancelled())) {
            return true;
        }
        if (source != null && source.isCancelled()) {
            return false;
        }
        return true;
    }


    /**
     * Returns image classification code.
     * 
     * @see ImageLoader.ImageFormat
     * 
     * @return ImageFormat image classification code.
     */
    public ImageFormat getFormat() {
        return format;
    }

    /**
     * Returns image WIDTH.
     * 
     * @return int image WIDTH.
     */
    public int getWidth() {
        // The size is looked up lazily. If rendering is cancelled during the load, the size stays
        // -1.
        if (width == -1) {
            try {
                loadImage();
                flushImage();
            } catch (ForcedTerminationException fte) { // renderer is cancelled
                                                       // during images loading
            }
        }
        return width;
    }

    /**
     * Returns image HEIGHT.
     * 
     * @return int image HEIGHT.
     */
    public int getHeight() {
        // Width and height are always set together, so checking width alone is enough.
        if (width == -1) {
            try {
                loadImage();
                flushImage();
            } catch (ForcedTerminationException fte) { // renderer is cancelled
                                                       // during images loading
            }
        }
        return height;
    }

    /**
     * Returns image name.
     * 
     * @return String image name
     */
    public String getName() {
        return (source != null ? source.name : name);
    }

    /**
     * Returns image instance.
     * 
     * @return Image image instance.
     */
    public Image loadImage() throws ForcedTerminationException {
            if (image == null && source != null) {
                decodeImage(source, source.getBytes());
            }
            return image;

    }

    /**
     * Returns image source used by the instance.
     * 
     * @return ImageSource image source.
     */
    public ImageSource getSource() {
        return source;
    }

    /**
     * Returns true if the image is fully supported (directly includible into
     * PDF document.
     * 
     * @return boolean true if the image format can be included into PDF
     *         document.
     */
    public boolean isDirect() {
        return directFormat;
    }


    /**
     * Returns true when image is grayscaled.
     * 
     * @return boolean true when image is grayscaled.
     */
    public boolean isGrayscale() {
        return isGray;
    }

    /**
     * Returns the data prepared by the PNG decoder for extended PNGs, or the
     * source bytes for all other images.
     * 
     * @return byte[]
     */
    public byte[] getRawData() throws ForcedTerminationException {
        if (source == null) {
            return null;
        }
        // An earlier call or release may have cleared pngInfo. Re-detecting rebuilds it and also
        // resets and re-reads width and height.
        if (format == ImageFormat.PNGE && pngInfo == null && canReread) {
            try {
                detectFormat(source);
            } catch (IOException ioe) {
                log(16, "cannot re-read " + source.name);
                return null;
            }
        }
        if (format == ImageFormat.PNGE && pngInfo != null) {
            // The prepared data is handed out once; pngInfo is cleared afterwards to free it.
            byte[] data = pngInfo.getRawData();
            pngInfo = null;
            return data;
        }
        return source.getBytes();
    }

    private ImageFormat detectFormat(ImageSource source) throws IOException {
        // A value of -1 marks the size as unknown; getWidth and getHeight then decode the image to
        // find it.
        width = -1;
        height = -1;
        byte[] b = source.getBytes();

        if (b == null) {
            return ImageFormat.UNKNOWN;
        }
        ByteReader in = new ByteReader(b);
        log(128, "image size: " + b.length);
        // decodeImage branches on the format field, so it is reset here and set only once a
        // signature and its header check both pass.
        format = ImageFormat.UNKNOWN;
        // Two signature bytes are needed for any format test.
        if (b.length < 2) {
            return format;
        }
        try {
            int id = in.readUnsignedByte();
            int id2 = in.readUnsignedByte();
            if (id == 'G' && id2 == 'I') { // GIF
                if (readGifHeader(in)) {
                    format = ImageFormat.GIF;
                }
            } else if (id == 0x89 && id2 == 'P') { // png
                format = decodePng(b, source.getHint());
            } else if ((id == 'I' && id2 == 'I') || (id == 'M' && id2 == 'M')) { // tiff
                if (decodeTiff(b)) {
                    format = ImageFormat.TIFF;
                }
            } else if (id == 'B' && id2 == 'M') {
                if (BmpDecoder.isBmp(b, this)) {
                    format = ImageFormat.BMP;
                }
            } else if (id == 0x95 && id2 == 0) {
                if (NotesBmpDecoder.isNotesBmp(b, this)) {
                    format = ImageFormat.NOTESBMP;
                }
            } else if (id == 0xFF && id2 == 0xD8) { // jpeg
                if (decodeJpeg(b)) {
                    format = ImageFormat.JPEG;
                }
            } else if (Character.isWhitespace((char) id) || id == '<'
                    || id == 0xEF) {
                // SVG, XML or random ignorable white spaces first
                int ofs = 0;
                // After a BOM the first byte is 0xEF, so the else-if above already let this branch
                // run.
                if (b.length > 2 && (0xFF & b[0]) == 0xEF && (0xFF & b[1]) == 0xBB
                        && (0xFF & b[2]) == 0xBF) {
                    ofs = 3; // just skip UTF-8 BOM first 3 bytes
                }
                // Only the first non-whitespace byte decides: if it is not '<', the loop breaks
                // and the format stays UNKNOWN.
                for (int i = ofs; i < b.length; i++) {
                    if (Character.isWhitespace((char) b[i])) {
                        continue;
                    }
                    if (b[i] == '<') { // may be a XML/SVG?
                        SvgParser parser = PluginRegistry.createSvgParser();
                        try {
                            parser.parse(new ByteArrayInputStream(b, ofs,
                                    b.length - ofs), 400, 400);
                            format = ImageFormat.SVG;
                        } catch (SvgParseException spe) {
                            // This returns at once, so the transparency scan below is skipped for
                            // data that starts with '<' but does not parse.
                            return ImageFormat.UNKNOWN; // not a valid SVG
                        }
                    }
                    break;
                }
            }
        } catch (IOException ioe) {
            // ignore read errors
        }
        // Only GIF and standard PNG go through AWT pixel decoding, so their transparency must be
        // found here; the decoded image is dropped afterwards so no pixel memory stays in use.
        if (format == ImageFormat.GIF || format == ImageFormat.PNG) { // try to
                                                                         // decode
                                                                         // transparency
            decodeImage(source, b);
            if (image != null) {
                scanAlpha();
            }
            if (image != null) {
                image.flush();
                image = null;
            }
        }
        return format;
    }

    /**
     * Decodes image from the memory buffer.
     * 
     * @param imageBytes
     *            byte[] image from memory buffer.
     */
    private void decodeImage(ImageSource source, byte[] imageBytes) {
        // TIFF and SVG are never decoded into an AWT image, so image stays null for them.
        if (format == ImageFormat.NOTESBMP) { // proprietary Notes BMP
            image = NotesBmpDecoder.decode(new ByteArrayInputStream(imageBytes),
                    source.getHint(), this);
            if (image == null) {
                format = ImageFormat.UNKNOWN;
            } else {
                height = image.getHeight(null);
                width = image.getWidth(null);
            }
        } else if (format == ImageFormat.BMP) { // BMP
            image = BmpDecoder.decode(new ByteArrayInputStream(imageBytes),
                    source.getHint(), this);
            if (image == null) {
                format = ImageFormat.UNKNOWN;
            } else {
                height = image.getHeight(null);
                width = image.getWidth(null);
            }
        } else if (format != ImageFormat.UNKNOWN && format != ImageFormat.TIFF
                && format != ImageFormat.SVG) {
            try {
                // Warnings raised for this thread while the image decodes are collected here and
                // logged once decoding is done.
                CssWarningCollector warnCollector = CssWarningCollector
                        .forThread(Thread.currentThread());
                image = new ImageIcon(imageBytes).getImage();
                // Negative dimensions from ImageIcon mean AWT could not load the bytes.
                if (image == null || image.getHeight(null) < 0
                        || image.getWidth(null) < 0) {
                    format = ImageFormat.UNKNOWN;
                    image = null;
                }
                StringBuilder warns = CssWarningCollector
                        .takeWarnings(warnCollector);
                if (warns.length() > 0) {
                    log(8, source.name + ": " + warns.toString());
                }
            } catch (IllegalArgumentException iae) {
                format = ImageFormat.UNKNOWN;
            }
        }
    }

    /**
     * Flushes the resources held by the image object.
     */
    public void flushImage() {
        if (image != null) {
            image.flush();
        }
    }

    /**
     * Scans all image's pixels to check for transparent dots. Functionality is
     * required for GIFs and PNGs (except extened PNGs) to understand if a
     * soft-mask is required.
     * 
     * @throws java.io.IOException
     *             if an I/O error occurs while reading the image data.
     */
    private final void scanAlpha() throws IOException {
        // Passing -1 for width and height grabs the whole image, and forceRGB yields default ARGB
        // ints, so the top byte is alpha.
        PixelGrabber pg = new PixelGrabber(image, 0, 0, -1, -1, true);
        try {
            pg.grabPixels();
        } catch (InterruptedException ie) {
            throw new IOException("can not extract pixels!");
        }
        int transparentPixels = 0;
        int semiTransparentPixels = 0;
        int size = pg.getHeight() * pg.getWidth();
        int[] pixels = (int[]) pg.getPixels();
        for (int i = 0; i < size; i++) {
            short alpha = (short) (pixels[i] >> 24 & 0xff); // get the alpha
                                                                // bits;
            if (alpha == 0) {
                transparentPixels++;
            } else if (alpha != 255) {
                semiTransparentPixels++;
            }
        }
        // Any partly transparent pixel needs a full alpha mask. hasTransparentPixels is set only
        // when every pixel is fully opaque or fully clear.
        if (semiTransparentPixels > 0) {
            hasAlpha = true;
        } else if (transparentPixels > 0) {
            hasTransparentPixels = true;
        }
    }

    /**
     * Extracts GIF image header data. GIF images are supported by JVM (via
     * Image loader) but we need to know it's size.
     * 
     * @param in
     *            ByteReader input reader
     * @return boolean true if the GIF header is valid.
     * @throws java.io.IOException
     *             if an I/O error occurs.
     */
    private boolean readGifHeader(ByteReader in) throws IOException {
        byte[] dblSize = new byte[] { 'F', '8', '9', 'a' };
        byte[] singleSize = new byte[] { 'F', '8', '7', 'a' };
        // The reader was past "GI" at offset 2, so this matches "F89a" or "F87a" at offsets 2 to
        // 5, completing "GIF89a" or "GIF87a".
        if (!in.readMatch(2, dblSize, 0, 4)
                && !in.readMatch(2, singleSize, 0, 4)) {
            return false;
        }
        // The logical screen width and height are 16-bit little-endian values at offsets 6 and 8.
        width = in.readLittleEndianShort(6);
        height = in.readLittleEndianShort(8);
        return true;
    }

    private boolean decodeTiff(byte[] b) throws IOException {
        try {
            SeekableInputStream ss = new SeekableInputStream(b);
            TiffDirectory dir = new TiffDirectory(ss, 0 /* firstIfd */);
            // A TileWidth tag rejects the image; the exception is caught below, logged, and the
            // method returns false.
            if (dir.hasTag(0x142 /* tag322 */)) {
                throw new IllegalArgumentException("Tiles are not supported.");
            }
            // Compression tag: any value other than 3 or 4 makes the TIFF unsupported.
            switch ((int) dir.getLongTag(0x103 /* tag259 */)) {
            case 3: /* CCITT Group 3 */
            case 4: /* CCITT Group 4 */
            {
                height = (int) dir.getLongTag(0x101 /* tag257 */);
                width = (int) dir.getLongTag(0x100 /* tag256 */);
                int rowsPerStrip = height;
                if (dir.hasTag(0x116 /* tag278 */)) {
                    rowsPerStrip = (int) dir.getLongTag(0x116 /* tag278 */);
                }
                // A RowsPerStrip of 0xFFFFFFFF casts to -1 and is clamped to the height, so it
                // means one strip.
                if (rowsPerStrip <= 0 || rowsPerStrip > height) {
                    rowsPerStrip = height;
                }
                long[] offs = TiffDirectory.getLongArray(dir, 0x111 /* tag273 */);
                long[] sizes = TiffDirectory.getLongArray(dir, 0x117 /* tag279 */);
                // A missing, zero or overrunning byte count is replaced by the rest of the data
                // after the strip offset, but only for single-strip images. Example: data length
                // 5000 and offset 200 give a size of 4800.
                if ((sizes == null
                        || (sizes.length == 1 && (sizes[0] == 0 || sizes[0]
                                + offs[0] > ss.length()))) && height == rowsPerStrip) {
                    sizes = new long[] { ss.length() - (int) offs[0] };
                }
                byte[] image = null;
                // Only single-strip images are accepted; multi-strip CCITT data returns false.
                if (sizes != null && rowsPerStrip == height) {
                    // The bounds are checked before the array is allocated, so a damaged offset or
                    // size cannot cause a large allocation or a read past the end.
                    if (offs[0] < 0 || sizes[0] < 0
                            || sizes[0] > ss.length() - offs[0]) {
                        return false;
                    }
                    image = new byte[(int) sizes[0]];
                    ss.seek(offs[0]);
                    ss.readFully(image);
                } else {
                    return false;
                }
            }
                break;
            default:
                return false;
            }

            return true;
        } catch (Exception exc) {
            log(16, exc.getMessage());
        }
        return false;
    }

    /**
     * Reads JPEG header data via JpegInfo.
     * 
     * @param b
     *            byte[] bytes for JPEG image.
     * @throws java.io.IOException
     *             if an I/O error occurs.
     */
    private boolean decodeJpeg(byte[] b) throws IOException {
        jpegInfo = new JpegInfo(b, this);
        width = jpegInfo.width;
        height = jpegInfo.height;
        return !jpegInfo.isUnreadable;
    }

    /**
     * Uses extended PNG decoder to be able process alpha and gammas, sets up
     * appropriate format code.
     * 
     * @see PngInfo
     * 
     * @param b
     *            byte[] bytes for PNG image.
     * @throws java.io.IOException
     *             if an I/O error occurs.
     */
    private ImageFormat decodePng(byte[] b, String hint) throws IOException {
        try {
            pngInfo = new PngInfo(b, hint, logLevel, this);
            height = pngInfo.getHeight();
            width = pngInfo.getWidth();
            // Standard PNGs are decoded by AWT. Others become PNGE and are embedded from the data
            // PngInfo prepares.
            return pngInfo.isStandard ? ImageFormat.PNG : ImageFormat.PNGE; // extended
                                                                               // PNG
                                                                               // detected
        } catch (Exception thr) {
            pngInfo = null;
            // broken image: treated as unknown format
        }
        return ImageFormat.UNKNOWN;
    }

    /**
     * Returns ICC profile used for the image data. Works for PNGe images, for
     * others returns null.
     * 
     * @return ICC_Profile used profile (or null).
     */
    public ICC_Profile getIccProfile() {
        if (format == ImageFormat.PNGE) {
            // pngInfo may have been cleared by getRawData or release; re-reading the source
            // restores it.
            if (pngInfo == null && canReread) {
                try {
                    detectFormat(source);
                } catch (IOException ioe) {
                    log(16, "cannot re-read " + source.name);
                    return null;
                }
            }
            return pngInfo.iccProfile;
        }
        return null;
    }

    /**
     * Returns bit depth for the image. Valid for PNGe images, other image types
     * returns 8 always.
     * 
     * @see com.melvatro.cache.img.PngInfo
     * 
     * @return int bit depth for PNGe images, static (8) for other images.
     */
    public int getBitDepth() {
        if (format == ImageFormat.PNGE) {
            if (pngInfo == null && canReread) {
                try {
                    detectFormat(source);
                } catch (IOException ioe) {
                    log(16, "cannot re-read " + source.name);
                    return 8;
                }
            }
            return pngInfo.bitDepth;
        }
        return 8;
    }

    /**
     * Returns color type for PNGe images, returns 0 for others.
     * 
     * @return int color type for PNGe images, 0 for all others.
     */
    public int getColorType() {
        if (format == ImageFormat.PNGE) {
            if (pngInfo == null && canReread) {
                try {
                    detectFormat(source);
                } catch (IOException ioe) {
                    log(16, "cannot re-read " + source.name);
                    return 0;
                }
            }
            return pngInfo.getColorType();
        }
        return 0;
    }

    /**
     * Returns true for JPEGs with Adobe marker.
     * 
     * @return boolean true for JPEGs with Adobe marker inseted into image
     *         metadata.
     */
    public boolean hasAdobeMarker() {
        return hasAdobeMarker;
    }

    /**
     * Returns a color space that is used for the image, e.g. DeviceGray or
     * DeviceRGB.
     * 
     * @return String color space for the image.
     */
    public String getColorSpace() {
        return colorSpace;
    }

    /**
     * Only works for PNGe images.
     * 
     * @return byte[] content of iCCP-chunk from PNG image.
     */
    public byte[] getIccBytes() {
        if (format == ImageFormat.PNGE) {
            if (pngInfo == null && canReread) {
                try {
                    detectFormat(source);
                } catch (IOException ioe) {
                    log(16, "cannot re-read " + source.name);
                    return null;
                }
            }
            return pngInfo.iccBytes;
        }
        return null;
    }

    /**
     * PNGE is a PNG that needs the extended decoder; BUFFERED comes from a BufferedImage with no
     * source bytes.
     */
    public enum ImageFormat {
        PNGE, PNG, JPEG, GIF, BMP, NOTESBMP, SVG, TIFF, UNKNOWN, BUFFERED;
    }

}
