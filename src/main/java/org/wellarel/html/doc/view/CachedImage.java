/*
 * Detects an image's format from its first two bytes, checks the header with a format parser that
 * also records width and height, and for some formats decodes an AWT image right away. load drives
 * this: it sets imageType, may replace rawData with extracted data (PNG image data or a TIFF CCITT
 * strip), and, when caching is on, moves those bytes into a temporary file. The getters then serve
 * bytes, text or an image, either from memory or by reading that file again, while getStreamBytes
 * supplies a dictionary describing the extracted PNG or CCITT data.
 */
package org.wellarel.html.doc.view;

import java.awt.Image;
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

import org.wellarel.html.doc.SvgParserFactory;
import org.wellarel.html.doc.view.tiff.TiffDirectory;
import org.wellarel.html.doc.view.tiff.TiffInputStream;
import org.wellarel.svg.parser.SvgParseException;
import org.wellarel.svg.parser.SvgParser;

/**
 * Holds the raw bytes of an image plus basic dimensions. The format is detected from
 * byte signatures; the bytes may be cached in a temporary file.
 */
public class CachedImage {
	/**
	 * Width and height are -1 until a parser or decoder sets them; dataLength is only set from a
	 * TIFF strip and feeds /Length in the CCITT dictionary.
	 */
	public int width, height, dataLength;
	/**
	 * Set by parsePng and left in place afterwards; getStreamBytes and getIccProfile read it.
	 */
	public PngDecoder pngDecoder = null;
	public int subtype = 0;
	public boolean hasPngData; // set when rawData holds data extracted by the PNG decoder
	private boolean cacheToFile = false; // if true, image data is cached on the local file system
	private File cacheFile; // the cache file
	/**
	 * Read index used by readByte; load reads the two signature bytes through it.
	 */
	private int position = 0;
	// -1 unknown, 1 GIF, 2 JPEG, 3 PNG, 4 PNG bitmap, 5 TIFF, 6 BMP, 7 SVG, 8 WBMP
	private int imageType = -1;
	private Image image; // decoded AWT image
	private String sourceName; // original image file name or URL
	private byte[] rawData; // original image data
	private boolean verbose = false;
	private int ccittK = -1; // K of the CCITT parameters: -1 T.6 (group 4), 0 T.4 1D, 1 T.4 2D
	private boolean ccittByteAlign; // T.4 rows start on byte boundaries

	/**
	 * Caching and verbose output are fixed per instance, though cacheToFile is switched off if
	 * writing the cache file fails.
	 */
	public CachedImage(boolean cacheToFile, boolean verbose) {
		this.verbose = verbose;
		this.cacheToFile = cacheToFile;
	}

	public boolean isJpegPngOrTiff() {
		return imageType == 2 || imageType == 3 || imageType == 5;
	}

	public boolean isTiffLike() {
		return imageType == 5 || (subtype == 8);
	}

	/**
	 * PNG data takes precedence, a TIFF gets a CCITT dictionary built from the fields parseTiff
	 * filled, and every other type, or a PNG decoder failure, yields null.
	 */
	public byte[] getStreamBytes() {
		if (pngDecoder != null) {
			try {
				return pngDecoder.getDictionary();
			} catch (Exception ex) {
				return null;
			}
		} else if (imageType == 5) {
			return buildCcittDictionary();
		}
		return null;
	}

	/**
	 * Writes the entries of a PDF image dictionary as text, using the strip length, dimensions and
	 * CCITT parameters parseTiff stored; /EncodedByteAlign is added only for byte-aligned T.4
	 * rows.
	 */
	public byte[] buildCcittDictionary() {
		StringBuffer buf = new StringBuffer();
		buf.append("/Filter /CCITTFaxDecode\n");
		buf.append("/Type /XObject\n");
		buf.append("/Subtype /Image\n");
		buf.append("/BitsPerComponent 1\n");
		buf.append("/Length ").append(dataLength).append("\n");
		buf.append("/Height ").append(height).append("\n");
		buf.append("/Width ").append(width).append("\n");
		buf.append("/ColorSpace /DeviceGray\n");
		buf.append("/DecodeParms <<\n");
		buf.append("\t/Rows ").append(height).append("\n");
		buf.append("\t/Columns ").append(width).append("\n");
		buf.append("\t/K ").append(ccittK).append("\n");
		if (ccittByteAlign)
			buf.append("\t/EncodedByteAlign true\n");
		buf.append(">>\n");
		return buf.toString().getBytes();
	}

	/**
	 * Returns the detected imageType, or -1 when the data is shorter than two bytes, unrecognised,
	 * rejected by its parser or not decodable. Header parsing comes first, then decoding for the
	 * types that need an AWT image, then optional caching to disk.
	 */
	public int load(byte rawImageData[], String imageUrl, boolean useAwt,
	        boolean verbose, int desiredWidth, int desiredHeight, boolean storeIt) {
		width = -1;
		height = -1;
		sourceName = imageUrl;
		rawData = rawImageData;
		if (verbose)
			System.out.println("image size: " + rawImageData.length);
		if (rawImageData.length < 2)
			return -1;
		try {
			// The first two bytes pick which parser runs; imageType is only set once that parser
			// accepts the header.
			int ha = readByte(rawImageData) & 0xff;
			int hb = readByte(rawImageData) & 0xff;
			if (ha == 0x47 && hb == 0x49) { // check GIFhead.
				if (parseGif(rawImageData))
					imageType = 1;
			} else if (ha == 0x89 && hb == 0x50) { // check PNG head
				imageType = parsePng(rawImageData, imageUrl, verbose);
				if (storeIt)
					rawData = rawImageData;
			} else if (ha == 0x49 && hb == 0x49 || ha == 0x4D && hb == 0x4D) { // check TIFF head
				imageType = -1;
				if (parseTiff(rawImageData))
					imageType = 5;
			} else if (ha == 0x42 && hb == 0x4D) { // check BMP head
				if (BmpReader.isSupportedBmp(rawImageData))
					imageType = 6;
			} else if (ha == 0x00 && hb == 0x00) { // check WBMP head (type 0, no extension headers)
				if (WbmpDecoder.isValid(rawImageData))
					imageType = 8;
			} else if (ha == 0xFF && hb == 0xD8) { // check JPEG head
				if (parseJpeg(rawImageData))
					imageType = 2;
			} else if (Character.isWhitespace((char) ha) || ha == '<' || ha == 0xEF) { // check SVG image head
				int startIndex = 0;
				if (rawImageData.length > 2 && (0xff & rawImageData[0]) == 0xEF && (0xff & rawImageData[1]) == 0xBB && (0xff & rawImageData[2]) == 0xBF) {
					startIndex = 3; // UTF-8 BOM
				}
				// Leading whitespace is skipped and the first other character decides: '<' starts
				// an SVG parse, anything else ends the scan with imageType still -1.
				looking: for (int i = startIndex; i < rawImageData.length; i++) {
					if (Character.isWhitespace((char) rawImageData[i])) {
						continue looking;
					} else if (rawImageData[i] == '<') {
						SvgParser svgParser = SvgParserFactory.createSvgParser();
						try {
							svgParser.parse(
							        new StringReader(new String(rawImageData, startIndex, rawImageData.length - startIndex)),
							        desiredWidth, desiredHeight);
							// Sizes are rounded to the nearest pixel, so a width of 99.6 becomes
							// 100.
							width = (int) (svgParser.width + 0.5f);
							height = (int) (svgParser.height + 0.5f);
							imageType = 7;
						} catch (SvgParseException ex) {
							return -1;
						}
					}
					break looking;
				}
			}
		} catch (java.io.IOException eex) {
		}

		// WBMP and BMP are decoded by their own readers; a null image marks the data unusable,
		// otherwise the dimensions come from the decoded image.
		if (imageType == 8) {
			image = WbmpDecoder.decode(new ByteArrayInputStream(rawImageData), imageUrl);
			if (image == null) {
				imageType = -1;
			} else {
				height = image.getHeight(null);
				width = image.getWidth(null);
			}
		} else if (imageType == 6) {
			image = BmpReader.loadBitmap(new ByteArrayInputStream(rawImageData), imageUrl);
			if (image == null) {
				imageType = -1;
			} else {
				height = image.getHeight(null);
				width = image.getWidth(null);
			}
		} else if (useAwt || (imageType != -1 && imageType != 5 && imageType != 7)) {
			try {
				image = new ImageIcon(rawImageData).getImage();
				if (image == null || image.getHeight(null) < 0 || image.getWidth(null) < 0) {
					imageType = -1;
					image = null;
				}
			} catch (IllegalArgumentException ex) {
				imageType = -1;
			}
		}
		// Caching writes this.rawData, which after parsing may be extracted PNG or TIFF data
		// rather than the input bytes; if writing fails, the data stays in memory and caching is
		// off for this instance.
		if (cacheToFile && imageType != -1) {
			try {
				cacheFile = writeCacheFile(this.rawData);
				// a PNG's file holds its pixel data, from which no picture can be made again
				if (imageType != 3)
					image = null;
				this.rawData = null;
			} catch (IOException e) {
				System.out.println("Cannot localy cache " + imageUrl + ", " + e.getMessage());
				cacheToFile = false;
			}
		}
		return imageType;
	}

	/**
	 * Accepts only when bytes 2 to 5 complete one of the two GIF signatures; the logical screen
	 * width and height follow as little-endian 16-bit values at offsets 6 and 8.
	 */
	private boolean parseGif(byte[] buf) throws IOException {
		byte[] gif89a = { 0x46, 0x38, 0x39, 0x61 };
		byte[] gif87a = { 0x46, 0x38, 0x37, 0x61 };
		if (buf.length >= 10 && (regionMatches(buf, 2, gif89a, 0, 4) || regionMatches(buf, 2, gif87a, 0, 4))) {
			width = readShortLE(buf, 6);
			height = readShortLE(buf, 8);
			return true;
		} else
			return false;
	}

	/**
	 * Accepts only CCITT-compressed, untiled TIFFs whose first directory keeps the whole image in
	 * one strip, and copies that strip into rawData; any exception, including the tile check,
	 * yields false.
	 */
	private boolean parseTiff(byte[] buf) throws IOException {
		try {
			TiffInputStream tiffStream = new TiffInputStream(buf);
			TiffDirectory td = new TiffDirectory(tiffStream, 0);
			if (td.hasTag(322)) // TileWidth
				throw new IllegalArgumentException(
				        "Tiles are not supported.");
			switch ((int) td.getTagValue(259)) { // Compression
			// Case 3 falls through after setting the T.4 options, so both CCITT kinds share the
			// strip reading; T.6 leaves ccittK as it was, initially -1.
			case 3: // CCITT T.4
				// T4Options (tag 292): bit 0 two-dimensional coding, bit 2 byte-aligned rows
				ccittK = (td.getTagValue(292) & 1) != 0 ? 1 : 0;
				ccittByteAlign = (td.getTagValue(292) & 4) != 0;
			case 4: // CCITT T.6
				height = (int) td.getTagValue(257);
				width = (int) td.getTagValue(256);
				int rowsPerStrip = height;
				if (td.hasTag(278))
					rowsPerStrip = (int) td.getTagValue(278);
				// A non-positive or too large rows-per-strip value is treated as one strip
				// covering the full height.
				if (rowsPerStrip <= 0 || rowsPerStrip > height)
					rowsPerStrip = height;
				long[] stripOffsets = TiffDirectory.getTagValues(td, 273);
				long[] stripByteCounts = TiffDirectory.getTagValues(td, 279);
				// A missing byte count, or a single one that is zero or runs past the end of the
				// data, is replaced by everything from the strip offset to the end, so a 5000-byte
				// file with offset 200 gives 4800 bytes.
				if ((stripByteCounts == null || (stripByteCounts.length == 1 && (stripByteCounts[0] == 0 || stripByteCounts[0] + stripOffsets[0] > tiffStream.length()))) && height == rowsPerStrip) {
					stripByteCounts = new long[1];
					stripByteCounts[0] = tiffStream.length() - (int) stripOffsets[0];
				}
				// Images split over several strips are rejected here.
				if (stripByteCounts != null && rowsPerStrip == height) {
					rawData = new byte[(int) stripByteCounts[0]];
					dataLength = rawData.length;
					tiffStream.seek(stripOffsets[0]);
					tiffStream.readFully(rawData);
				} else return false;
				break;
			default:
				return false;
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	private boolean parseJpeg(byte[] buf) throws IOException {
		JpegInfo ji = new JpegInfo(buf);
		width = ji.width;
		height = ji.height;
		return !ji.invalid;
	}

	/**
	 * Returns 4 for a bitmap PNG, keeping its decoder state, otherwise 3 after moving the decoded
	 * image data into rawData; a failure to extract that data is only printed and the type is
	 * still 3.
	 */
	private int parsePng(byte[] buf, String fileName, boolean verbose) throws IOException {
		try {
			pngDecoder = new PngDecoder(buf, fileName, verbose);
			height = pngDecoder.getHeight();
			width = pngDecoder.getWidth();
		} catch (Exception ex) {
			return -1;
		}
		if (pngDecoder.isBitmap) {
			return 4;
		} else {
			try {
				rawData = pngDecoder.getImageData();
				hasPngData = true;
				pngDecoder.dispose();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return 3;
		}
	}

	private final byte readByte(byte[] buf) {
		return buf[position++];
	}

	private static boolean regionMatches(byte[] mainArray, int a,
	        byte[] patchArray, int b, int len) {
		while (len-- > 0) {
			if (mainArray[a++] != patchArray[b++])
				return false;
		}
		return true;
	}

	/**
	 * Example: bytes 0x40 then 0x01 give 0x0140, that is 320.
	 */
	private static int readShortLE(byte[] ba, int off) {
		return (ba[off] & 0xff) | ((ba[off + 1] & 0xff) << 8);
	}

	/**
	 * Besides finalize, the temporary file is marked for deletion when the JVM exits.
	 */
	private File writeCacheFile(byte[] buf) throws IOException {
		File f = File.createTempFile("pxtempfile", ".dat");
		f.deleteOnExit();
		if (verbose)
			System.out.println("write cache: " + sourceName + " -> "
			        + f.getAbsolutePath());
		FileOutputStream fout = new FileOutputStream(f);
		try {
			fout.write(buf);
		} finally {
			fout.close();
		}
		return f;
	}

	/**
	 * Reads the whole cache file in 2048-byte chunks until end of stream; returns null when there
	 * is no cache file or it cannot be read.
	 */
	private byte[] readCacheFile(File file) {
		if (cacheFile == null)
			return null;
		if (verbose)
			System.out.println("read: " + cacheFile.getAbsolutePath());
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] b = new byte[2048];
			FileInputStream fis = new FileInputStream(cacheFile);
			try {
				int size = 0;
				do {
					if ((size = fis.read(b, 0, b.length)) > 0)
						baos.write(b, 0, size);
				} while (size > -1);
			} finally {
				fis.close();
			}
			baos.close();
			return baos.toByteArray();
		} catch (IOException ex) {
			System.out.println("Cannot read cached file: " + cacheFile.getAbsolutePath());
			return null;
		}
	}

	public byte[] getImageBytes() {
		// When the data is not in memory, the cache file is read from disk on every call. Without
		// a cache file, rawData is returned, which may be extracted data rather than the original
		// bytes.
		return (rawData == null && cacheFile != null) ? readCacheFile(cacheFile) : rawData;
	}

	/**
	 * Decodes the image bytes as UTF-8 after dropping a leading UTF-8 byte order mark, as load
	 * allows for SVG; the check reads the first three bytes, so they must exist.
	 */
	public String getText() {
		byte[] imgBytes = getImageBytes();
		if ((0xff & imgBytes[0]) == 0xEF && (0xff & imgBytes[1]) == 0xBB && (0xff & imgBytes[2]) == 0xBF) {
			//UTF-8 BOM
			byte[] strippedBom = new byte[imgBytes.length - 3];
			System.arraycopy(imgBytes, 3, strippedBom, 0, imgBytes.length - 3);
			imgBytes = strippedBom;
		}
		try {
			return new String(imgBytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(imgBytes);
		}
	}

	/**
	 * Once caching has dropped the in-memory image, it is decoded again from the file with the
	 * same decoder load chose for the type, and kept for later calls; an IllegalArgumentException
	 * while decoding marks the type unknown.
	 */
	public Image getImage() {
		if (image == null && cacheFile != null) {
			if (imageType != -1) {
				try {
					byte[] bytes = readCacheFile(cacheFile);
					if (imageType == 6) {
						image = BmpReader.loadBitmap(new ByteArrayInputStream(bytes), sourceName);
					} else if (imageType == 8) {
						image = WbmpDecoder.decode(new ByteArrayInputStream(bytes), sourceName);
					} else {
						image = new ImageIcon(bytes).getImage();
					}
				} catch (IllegalArgumentException ex) {
					imageType = -1;
				}
			}
			return image;
		} else
			return image;
	}

	public String getSourceName() {
		return sourceName;
	}

	public int getImageType() {
		return imageType;
	}

	/**
	 * Only PNGs supply a profile here; JpegInfo holds its own.
	 */
	public ICC_Profile getIccProfile() {
		return (pngDecoder != null) ? pngDecoder.iccProfile : null;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (cacheFile != null) {
			cacheFile.delete();
		}
	}
}
