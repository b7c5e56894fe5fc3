/*
 * Scans a JPEG's marker segments from the start-of-image marker to the first supported frame
 * header, collecting width, height, component count, resolution, an Adobe flag and an ICC profile.
 * The constructor runs the scan once and sets invalid when it fails. APP0 (JFIF) and APP13
 * (Photoshop) segments feed xDensity and yDensity in dots per inch, APP14 sets hasAdobeMarker, and
 * APP2 chunks are gathered in iccChunks and joined into a profile after the scan.
 */
package org.wellarel.html.doc.view;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * JPEG meta data extractor.
 */
public class JpegInfo {
	public static final int[] frameMarkers = { 0xC0, 0xC1, 0xC2 };
	public static final int[] losslessMarkers = { 0xC3, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0xCA, 0xCB, 0xCD, 0xCE, 0xCF };
	public static final int[] restartMarkers = { 0xD0, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7, 0xD8, 0x01 };
	public static final byte[] jfifSignature = {'J', 'F', 'I', 'F', 0};
	public static final byte[] photoshopSignature = {'8', 'B', 'I', 'M', 0x03, (byte) 0xED};
	public boolean invalid;
	private byte[] data;

	public int xDensity, yDensity;
	public boolean hasAdobeMarker;
	public int width, height, componentCount, precision;
	public ICC_Profile iccProfile;
	private byte[][] iccChunks;

	public JpegInfo(byte[] dibImageData) throws IOException {
		data = dibImageData;
		invalid = !parseHeaders();
	}

	/**
	 * Big-endian 16-bit value from two single-byte reads.
	 */
	private static final int readUnsignedShort(InputStream inStream) throws IOException {
		return (inStream.read() << 8) + inStream.read();
	}

	/**
	 * Returns 0 for a supported frame marker, 2 for a marker in restartMarkers, 1 for frame types
	 * that make the image invalid and -1 for any other marker, whose segment is then skipped by
	 * its length.
	 */
	private static final int classifyMarker(int marker) {
		for (int i = 0; i < frameMarkers.length; i++) {
			if (marker == frameMarkers[i]) {
				return 0;
			}
		}
		for (int i = 0; i < restartMarkers.length; i++) {
			if (marker == restartMarkers[i]) {
				return 2;
			}
		}
		for (int i = 0; i < losslessMarkers.length; i++) {
			if (marker == losslessMarkers[i]) {
				return 1;
			}
		}
		return -1;
	}

	/**
	 * Returns false without the SOI bytes, at end of data before a frame header, for a precision
	 * other than 8 or for an unsupported frame type; otherwise true once the frame header is read.
	 */
	private boolean parseHeaders() throws IOException {
		ByteArrayInputStream inStream = null;
		try {
			inStream = new ByteArrayInputStream(data);
			if (inStream.read() != 255 || inStream.read() != 216) { // SOI
				return false;
			}
			boolean first = true;
			while (true) {
				int b = inStream.read();
				if (b < 0)
					return false;
				if (b == 0xFF) {
					int marker = inStream.read();
					// Only the first segment is checked for JFIF; a later APP0 is skipped by its
					// length like an ordinary segment.
					if (first && marker == 0xE0) { // APP0 marker
						first = false;
						int length = readUnsignedShort(inStream);
						if (length < 16) {
							skipBytes(inStream, length - 2);
							continue;
						}
						byte[] JFIF = new byte[jfifSignature.length];
						if (inStream.read(JFIF) != JFIF.length) {
							return false;
						}
						boolean ok = true;
						for (int i = 0; i < JFIF.length; i++) {
							if (JFIF[i] != jfifSignature[i]) {
								ok = false;
								break;
							}
						}
						if (!ok) {
							skipBytes(inStream, length - 2 - JFIF.length);
							continue;
						}
						// After the five signature bytes come a 2-byte version, a unit byte and
						// two 16-bit densities, 7 bytes in all, which the final skip accounts for.
						skipBytes(inStream, 2); // version
						int units = inStream.read();
						int Xdpi = readUnsignedShort(inStream);
						int Ydpi = readUnsignedShort(inStream);
						// Unit 1 is taken as dots per inch and unit 2 is converted from dots per
						// centimetre, so 118 becomes 300; other units leave the densities at 0.
						if (units == 1) {
							xDensity = Xdpi;
							yDensity = Ydpi;
						} else if (units == 2) {
							// units are in dpcm, we need dpi
							xDensity = (int) (Xdpi * 2.54f + 0.5f);
							yDensity = (int) (Ydpi * 2.54f + 0.5f);
						}
						skipBytes(inStream, length - 2 - JFIF.length - 7);
						continue;
					} else if (marker == 0xEE) { // Adobe APP14
						int size = readUnsignedShort(inStream) - 2;
						if (size < 0) {
							return false;
						}
						byte[] adobe = new byte[size];
						for (int i = 0; i < size; i++) {
							adobe[i] = (byte) inStream.read();
						}
						if (adobe.length >= 12
								&& new String(adobe, 0, 5, "ISO-8859-1").equals("Adobe")) {
							hasAdobeMarker = true;
						}
						continue;
					} else if (marker == 0xE2) { // ICC profile APP2
						int size = readUnsignedShort(inStream) - 2;
						if (size < 0) {
							return false;
						}
						byte[] icc = new byte[size];
						for (int i = 0; i < size; i++) {
							icc[i] = (byte) inStream.read();
						}
						// Each chunk starts with the 11-character name, a null, its 1-based
						// sequence number and the chunk count, 14 header bytes; the array is sized
						// by the first chunk's count, and chunks numbered beyond it are dropped.
						if (icc.length >= 14
								&& new String(icc, 0, 11, "ISO-8859-1").equals("ICC_PROFILE")) {
							int ins = icc[12] & 0xFF;
							int chunks = icc[13] & 0xFF;
							if (ins < 1) {
								ins = 1;
							}
							if (chunks < 1) {
								chunks = 1;
							}
							if (iccChunks == null) {
								iccChunks = new byte[chunks][];
							}
							if (ins > iccChunks.length) {
								continue;
							}
							iccChunks[ins - 1] = icc;
						}
						continue;
					} else if (marker == 0xED) { // Adobe APP13
						int size = readUnsignedShort(inStream) - 2;
						if (size < 0) {
							return false;
						}
						byte[] app13 = new byte[size];
						for (int i = 0; i < size; i++) {
							app13[i] = (byte) inStream.read();
						}
						int offset = 0;
						// Looks for the resolution resource signature; when it is not found,
						// offset ends past the limit and the segment is ignored.
						while (offset < size - photoshopSignature.length) {
							boolean ok = true;
							for (int i = 0; i < photoshopSignature.length; i++) {
								if (app13[offset + i] != photoshopSignature[i]) {
									ok = false;
									break;
								}
							}
							if (ok) {
								break;
							} else {
								offset++;
							}
						}
						offset += photoshopSignature.length;
						if (offset >= size - photoshopSignature.length) {
							continue;
						}
						// The resource name is a length-prefixed string padded to an even total,
						// so an empty name takes 2 bytes and a 4-character name takes 6.
						byte nameLen = (byte) (app13[offset] + 1);
						if (nameLen % 2 == 1) {
							nameLen++;
						}
						offset += nameLen;
						if (offset < 0 || offset + 4 > size) {
							continue;
						}
						// The resource must be 16 bytes: four 16-bit fields at 4-byte steps,
						// holding horizontal resolution, its unit, vertical resolution and its
						// unit.
						int length = (app13[offset] << 24) + (app13[offset + 1] << 16) + (app13[offset + 2] << 8) + app13[offset + 3];
						if (length != 16) {
							continue;
						}
						if (offset + 4 + length > size) {
							continue;
						}
						offset += 4;
						int Xdpi = ((app13[offset] & 0xFF) << 8) + (app13[offset + 1] & 0xFF);
						offset += 4; // 2 skipped
						int Xunit = ((app13[offset] & 0xFF) << 8) + (app13[offset + 1] & 0xFF);
						offset += 4; // 2 skipped
						int Ydpi = ((app13[offset] & 0xFF) << 8) + (app13[offset + 1] & 0xFF);
						offset += 4; // 2 skipped
						int Yunit = ((app13[offset] & 0xFF) << 8) + (app13[offset + 1] & 0xFF);
						if (Xunit == 1 || Xunit == 2) {
							if (Xunit == 2) {
								// units are in dpcm, we need dpi
								Xdpi = (int) (Xdpi * 2.54f + 0.5f);
							}
							// The Photoshop value is used only when no density is set yet or it
							// matches the one already found.
							if (xDensity == 0 || xDensity == Xdpi) {
								xDensity = Xdpi;
							}
						}
						if (Yunit == 1 || Yunit == 2) {
							if (Yunit == 2) {
								// units are in dpcm, we need dpi
								Ydpi = (int) (Ydpi * 2.54f + 0.5f);
							}
							if (yDensity != 0 && yDensity != Ydpi) {
								continue;
							} else {
								yDensity = Ydpi;
							}
						}
						continue;
					}
					// Any marker other than the four segment types handled above ends the JFIF
					// check.
					first = false;
					int markerType = classifyMarker(marker);
					if (markerType == 0) {
						// Skips the segment length; the next byte is the sample precision, and
						// height comes before width.
						skipBytes(inStream, 2);
						if (inStream.read() != 8) {
							return false;
						}
						height = readUnsignedShort(inStream);
						width = readUnsignedShort(inStream);
						componentCount = inStream.read();
						precision = 8;
						break;
					} else if (markerType == 1) {
						return false; // unsupported frame type
					} else if (markerType == 2) {
						continue;
					} else {
						skipBytes(inStream, readUnsignedShort(inStream) - 2);
					}
				}
			}
		} finally {
			if (inStream != null) {
				inStream.close();
			}
		}

		// Chunks are joined in sequence order without their 14-byte headers, so chunks of 1014 and
		// 514 bytes give a 1500-byte profile; a missing chunk or data that ICC_Profile rejects
		// leaves iccProfile null.
		if (iccChunks != null) {
			int total = 0;
			for (int k = 0; k < iccChunks.length; k++) {
				if (iccChunks[k] == null) {
					iccChunks = null;
					return true; // an incomplete ICC profile is ignored
				}
				total += iccChunks[k].length - 14;
			}
			byte[] iccData = new byte[total];
			total = 0;
			for (int k = 0; k < iccChunks.length; k++) {
				System.arraycopy(iccChunks[k], 14, iccData, total, iccChunks[k].length - 14);
				total += iccChunks[k].length - 14;
			}
			try {
				setIccProfile(ICC_Profile.getInstance(iccData));
			} catch (IllegalArgumentException e) {
				// damaged profile data is ignored
			}
			iccChunks = null;
		}
		return true;
	}

	public void setIccProfile(ICC_Profile iccProfile) {
		this.iccProfile = iccProfile;
	}

	/**
	 * skip may advance fewer bytes than asked, so it is repeated, and it stops at end of data when
	 * skip reports no progress.
	 */
	public void skipBytes(InputStream inStream, int length) throws IOException {
		while (length > 0) {
			long skipped = inStream.skip(length);
			if (skipped <= 0) {
				break;
			}
			length -= skipped;
		}
	}
}
