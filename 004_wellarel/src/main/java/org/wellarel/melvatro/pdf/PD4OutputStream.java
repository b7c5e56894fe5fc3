package org.wellarel.melvatro.pdf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import org.wellarel.melvatro.MELVATRO;
import org.wellarel.melvatro.pdf.parser.ParsedPages;

/**
 * PD4PdfBase extension that writes the PDF and tracks the current page layout.
 */
public class PD4OutputStream extends PD4PdfBase {

    public static final boolean isDebugEnabled() {
        return false;
    }

    private boolean cacheImagesInTmpDir = false;
    private boolean compressed = false;
    
    private FontInfo currentFont;
    private double fontSize = 12d;
    private org.wellarel.font.FontFace currentFont2;
    
    private boolean documentStarted = false;
    private boolean compactMode = false;
    protected int pageHeight = 842;
    protected int pageWidth = 595;
    protected int initialPageHeight = pageHeight;
    protected int initialPageWidth = pageWidth;
    protected int footnoteCaptionHeight = 0;
	protected int inlineHeaderHeight = 0;
	protected int inlineFooterHeight = 0;
    protected Insets pageInsets = new Insets(25, 50, 25, 25);
    protected Insets originalPageInsets = new Insets(25, 50, 25, 25);
    private int pageBottom = 842;
    private int usableHeight = 842;
    private int defaultPageWidth = 595;

    private boolean compressOutput = true;
    public String ttfFontEmbeddingDir = null;
    protected int unprintedAreaStart = 842;
    protected int unprintedTextAreaStart = 842;
    protected int alreadyPrintedTextOffset = 0;
    private int printableLimit = 842;
    private int lastRectangleHeight = 0;
    private int pageNumberOffset = 0;
    private int saveDepth2 = 0;
    private int ctmDepth = 0;
    private boolean pageOpen = false;
    private StringBuffer contentBuffer = new StringBuffer();
    private StringBuffer floatBuffer = new StringBuffer();
    private StringBuffer objectBuffer = new StringBuffer();
    private int currentY = 0;
    private Color currentColor = Color.black;
    private float strokeWidth = 1f;
    private PdfObject encryptionObject = null;
    private StringBuffer diagnostics;
    private ArrayList outlineEntries = new ArrayList();
    private boolean objectMode = false;
    private boolean outputPending;
    private boolean currentPageLocked;
    private int columnCount;
    private int columnGap;
    private int partIndex;
    private int columnWidth;
    private boolean defaultLayout = true;
    private String documentLanguage;
    private String pageLabel;
    private String outlineTitle;
    private ParsedPages parsedDocument;
    private boolean nestedObject;
    private Vector pendingRecords;
    private boolean clipCheckDisabled;
    private boolean flipY;
    private boolean pageFlag;
    private boolean lastPageEmpty;
    
    private boolean closedForm = false;
    private int saveDepth = 0;
    private int savedY = -1;

    private int savedBreakIndex = -1;
    private int firstBreakIndex = -1;
    private int savedPrintedAreaHeight = -1;
    private int savedUnprintedTextAreaStart = -1;
    private int savedPageLimit = -1;
    private int breakThreshold = -1000000;
    private int colorMax = 255;
    private boolean scaleDirty;
    private int baseOffset = 0;
    private Stack bufferStack = new Stack();
    private int stateDepth = 0;

    public PD4OutputStream(OutputStream out, boolean pending, Dimension pageSize,
            Insets padding, Insets originalPageInsets, Properties properties,
            int columnCount, int splitGap, boolean pdfa) throws IOException {
		super(out);
		setPageSize(pageSize);
		this.originalPageInsets = originalPageInsets;
		this.properties = properties;
        try {
			// If PageInfo construction throws, the exception is ignored and currentPage is left
			// unassigned here.
			this.currentPage = new PageInfo(pageWidth, pageHeight, initialPageHeight, 
					originalPageInsets, padding, defaultPageWidth, scale, false); 
		} catch (Exception e1) {
		}
		writeHeader();
		outputPending = pending;
		currentPageLocked = false;
		this.columnCount = columnCount;
		this.columnGap = splitGap;
		this.pdfa = pdfa;
		if (properties != null 
				&& "false".equalsIgnoreCase(properties.getProperty("melvatro.compression"))) {
			compressionLevel = 0;
		}
		try {
			// A "true" value in either the system property or the properties enables caching;
			// neither can turn it back off. Errors reading system properties are ignored.
			if("true".equalsIgnoreCase(System.getProperty("melvatro.cache.images.in.tmp.dir"))) {
				cacheImagesInTmpDir = true;
			} 
		} catch (Throwable t) {
		}
		if (properties != null 
				&& "true".equalsIgnoreCase(properties.getProperty("melvatro.cache.images.in.tmp.dir"))) {
			cacheImagesInTmpDir = true;
		}
		// Blank-page suppression is on unless either source says "false".
		lastPageEmpty = true;
		try {
			if("false".equalsIgnoreCase(System.getProperty("melvatro.suppress.blank.pages"))) {
				lastPageEmpty = false;
			} 
		} catch (Throwable t) {
		}
		if (properties != null 
				&& "false".equalsIgnoreCase(properties.getProperty("melvatro.suppress.blank.pages"))) {
			lastPageEmpty = false;
		}
	}

    /**
     * Writes the PDF file header.
     */
    private final void writeHeader() throws IOException {
        try {
            byte[] pdf = "%PDF-1.4\n%".getBytes("ISO8859_1");
            // A second comment line made only of bytes above 127, so transfer tools treat the file
            // as binary. It is written raw, bypassing text encoding.
            byte[] data = { (byte) 199, (byte) 229, (byte) 244, (byte) 229, (byte) 240, (byte) '\n' };
        	writeRaw(pdf, 0, pdf.length);
        	writeRaw(data, 0, data.length);
        } catch(UnsupportedEncodingException e) {
        }
    }

    /**
     * Write all images.
     */
    public void writeImages() throws IOException {
        Collection col = docImages.values();
		// Iterates a copy of the values, so changes to docImages during writing do not disturb the
		// loop.
		for (Iterator i = new ArrayList(col).iterator(); i.hasNext();) {
			ImageEntry imageInfo = (ImageEntry) i.next();
			if (imageInfo.isReleased()) {
				continue;
			}
			// Entries with data take one object. The others take two: the first, numbered as
			// smaskRef, is filled by loadImage, and the second holds the pixels that loadImage
			// grabbed.
			if (imageInfo.data != null) {
	            PdfObject obj = createObject();
	            imageInfo.maskRef = obj.number;
				write(""+obj.number+" 0 obj\n");
				flush();
                if (imageInfo.rawData != null) {
                    imageInfo.writeStream(obj.number);
                } else {
                    imageInfo.writeJpeg(obj.number, compressed);
                }
	            write("endobj\n");
	        } else {
	            PdfObject obj = createObject();
	            imageInfo.smaskRef = obj.number;
				write(""+obj.number+" 0 obj\n");
	            PixelGrabber pix = imageInfo.loadImage(obj.number);
	            write("endobj\n");
	            obj = createObject();
	            imageInfo.maskRef = obj.number;
				write(""+obj.number+" 0 obj\n");
	            imageInfo.writeImage(obj.number, pix, compressed);
	            write("endobj\n");
	        }
			// Released entries are skipped above, so a later call does not write them again.
			imageInfo.release();
		}
	}
    
    protected void removeBlankPages() {
    	// Walks back from the last page and drops only trailing pages whose flag is unset. It
    	// stops at the first flagged page or non-PageInfo entry, and index 0 is never removed.
    	for(int i=pages.size() - 1; i > 0; i--) { // except first
    		Object o = pages.get(i);
    		if(!(o instanceof PageInfo)) {
    			break;
    		}
    		if(((PageInfo) o).getFlag()) {
    			break;
    		}
    		MELVATRO.debug("removing blank page #" + (i+1));
    		pages.remove(i);
    		pageCounter--;
    	}
    }

    /**
     * Write the xref table and the trailer.
     */
    protected final void writeXrefAndTrailer()
            throws IOException {
        int infoRef;
        int catalogRef;
        // The encryption dictionary is only written when compression is on. A "false"
        // melvatro.compression property sets compressionLevel to 0, so no /Encrypt entry appears
        // either. The encryptionObject check keeps a second call from creating another object.
        if (encryption != null && compressionLevel > 0
                && encryptionObject == null) {
            encryptionObject = createObject();
            StringBuffer obj = new StringBuffer();
            obj.append(encryptionObject.number).append(" 0 obj\n")
            	.append("<<\n/Filter /Standard\n")
                .append("/P ").append(encryption.getPermissionFlags()).append("\n");
            if(encryption.isStrongEncryption()) {
            	// Strong encryption uses revision 3 with a 128-bit key; otherwise revision 2 with
            	// the default key length.
            	obj.append("/R 3\n")
            		.append("/V 2\n")
                	.append("/Length 128\n");
            } else {
            	obj.append("/R 2\n")
        			.append("/V 1\n");
            }
            if (userDefinedProperties != null) {
            	obj.append("/EncryptMetadata false\n");
            }
            obj.append("/U (");
            write(obj.toString());
            // Buffered text is flushed before the key bytes are written directly, so /U ( precedes
            // them in the output.
            flush();
            byte[] out = encryption.getUserKey();
            writeBytes(out, 0, out.length);
            write(")\n/O (");
            flush();
            out = encryption.getOwnerKey();
            writeBytes(out, 0, out.length);
            write(")\n>>\nendobj\n");
            flush();
        }
        // Catalog and info objects are written before the xref so their offsets are in the table.
        catalogRef = writeCatalog();
        infoRef = writeInfo();
        int firstOffset;
        final int offset = xrefOffset;
        write("xref\n0 " + (objectCounter + 1) + "\n");
        write("0000000000 65535 f \n");
        firstOffset = 0;
        for (Iterator it = objects.iterator(); it.hasNext();) {
        	PdfObject obj = (PdfObject) it.next();
        	// An object with no recorded offset reuses the first nonzero offset seen before it, or
        	// 0 if there is none yet.
        	if (obj.offset != 0 && firstOffset == 0) {
        		firstOffset = obj.offset;
        	}
            String s = obj.offset == 0 ? Integer.toString(firstOffset)
                                                      : Integer.toString(obj.offset);
            // Each xref entry is a fixed 20 bytes: a zero-padded 10-digit offset, a 5-digit
            // generation, "n" and a newline. Offset 1234 becomes "0000001234".
            if (s.length() < 10) {
                write("0000000000".substring(s.length()));
            }
            write(s + " 00000 n \n");
        }
        StringBuffer buf = new StringBuffer();
        buf.append("trailer\n")
            .append("<<\n")
            .append("/Info ").append(infoRef).append(" 0 R\n")
            .append("/Root ").append(catalogRef).append(" 0 R\n")
            .append("/Size ").append(objectCounter + 1).append("\n")
            .append("/ID ").append(getDocumentId()).append("\n");
        if (compressionLevel > 0 && encryption != null
                && encryptionObject != null) {
            buf.append("/Encrypt ").append(encryptionObject.number).append(" 0 R\n");
        }
        buf.append(">>\n")
            .append("startxref\n")
            .append(offset).append("\n")
            .append("%%EOF\n");
        write(buf.toString());
    }
    
    public final void close() {
        // Pending text goes out before the page stream, and the trailer must come last. This
        // variant swallows IOException; finishAndClose propagates it.
        flushText("");
        try {
        	writePageStream();
        	writeXrefAndTrailer();
        } catch(IOException e) {
        }
        super.close();
    }

    public final void finishAndClose() throws IOException {
        flushText("");
    	writePageStream();
    	writeXrefAndTrailer();
        super.close();
    }
    
    public void setOriginalPageInsets(Insets insets) {
        originalPageInsets = insets;
    }
    
    private void updateScale() {
        int inset = initialPageWidth - pageInsets.left - pageInsets.right;
        int inset2 = initialPageHeight - pageInsets.top - pageInsets.bottom;
        if (inset < 1) {
            inset = 1;
        }
        if (inset2 < 1) {
            inset2 = 1;
        }
        if (columnCount > 1) {
            // Column width is the content width minus gaps, shared between columns. For 495 units,
            // 2 columns and a 15 gap: (495+15)/2-15 = 240.
            inset = (inset + columnGap)/columnCount - columnGap;
            if (inset < 1) {
                inset = 1;
            }
            columnWidth = inset;
        }
		// Example for a 595x842 page with insets 25,50,25,25 and reference 595: width 520 gives
		// scale 0.874, height 792 gives pageBottom 906 before inline header and footer.
		scale = (float) inset / defaultPageWidth;
		if(scale == 0f) {
			scale = 1f;
		}
        pageBottom = (int) (inset2 / scale) - inlineFooterHeight - inlineHeaderHeight;
        // Every area limit restarts at the new pageBottom.
        unprintedAreaStart = pageBottom;
        unprintedTextAreaStart = pageBottom;
        printableLimit = pageBottom;
        usableHeight = pageBottom;
        // A locked page keeps its scale and height.
        if (currentPage != null && !currentPageLocked) {
        	int deltaY = pageHeight - originalPageInsets.top - originalPageInsets.bottom;
        	if (deltaY < 1) {
        		deltaY = 1;
        	}
        	currentPage.scaledHeight = (int) (deltaY / scale);
            currentPage.referenceWidth = defaultPageWidth;
            currentPage.scale = scale;
        }
    }

	public final void setPageSize(Dimension pageSize) {
		pageWidth = pageSize.width;
        pageHeight = pageSize.height;
        initialPageWidth = pageSize.width;
        initialPageHeight = pageSize.height;
        updateScale();
	}

	public final void setPageInsets(Insets insets) {
        pageInsets = insets;
        updateScale();
	}
	
	public final void setReferenceWidth(int referenceWidth){
        if (referenceWidth == 0) {
            return;
        }
        defaultPageWidth = referenceWidth;
        updateScale();
	}

    public double getScale() {
        // Same width rule as updateScale, but computed fresh and returned as a double, without the
        // zero-scale fallback.
        int deltaX = initialPageWidth - pageInsets.left - pageInsets.right;
        if (deltaX < 1) {
            deltaX = 1;
        }
        if (columnCount > 1) {
            deltaX = (deltaX + columnGap)/columnCount - columnGap;
            if (deltaX < 1) {
                deltaX = 1;
            }
        }
        double scale = (double) deltaX / defaultPageWidth;
        return scale;
    }

    public double getPageScale(int pageNo) {
        double scale = getScale();
        for (Iterator i = pages.iterator(); i.hasNext();) {
            Object po = (Object) i.next();
            if (!(po instanceof PageInfo)) {
                continue;
            }
            PageInfo page = (PageInfo) po;
            // Only pages with a page mark count; otherwise the current scale is returned.
            if (page.pageNumber == pageNo && page.getPageMark() != null) {
                scale = page.scale;
                break;
            }
        }
        return scale;
    }

    public int getPageHeight(int pageNo) {
        for (Iterator i = pages.iterator(); i.hasNext();) {
            Object po = (Object) i.next();
            if (!(po instanceof PageInfo)) {
                continue;
            }
            PageInfo page = (PageInfo) po;
            if (page.pageNumber == pageNo) {
                // Returns the float area height of the first page with that number, or 0 when none
                // matches.
                return page.floatHeight;
            }
        }
        return 0;
    }
    
	public final void setCompressed(boolean value) {
		this.compressed = value;
	}

    /**
     * Applies a page format ("WxH"), margins ("top,left,bottom,right,unit")
     * and a reference width.
     */
    public final void applyPageSpec(int referenceWidth, String format, String margin) {
    	boolean setPageScale = false;
        if (format != null) {
            StringTokenizer st = new StringTokenizer(format, "x");
            if (st.hasMoreTokens()) {
                String width = st.nextToken();
                if (st.hasMoreTokens()) {
                    String height = st.nextToken();
                    try {
                        int wx = Integer.parseInt(width);
                        int hy = Integer.parseInt(height);
                        // Both dimensions must parse and be positive; anything else leaves the
                        // page size unchanged.
                        if (wx > 0 && hy > 0) {
                            pageWidth = wx;
                            pageHeight = hy;
                            setPageScale = true;
                        }
                    } catch (Exception e) {}
                }
            }
        }
        int top = currentPage.pageInsets.top;
        int left = currentPage.pageInsets.left;
        int bottom = currentPage.pageInsets.bottom;
        int right = currentPage.pageInsets.right;
        if (margin != null) {
            StringTokenizer st = new StringTokenizer(margin, ",");
            // All five tokens, the unit included, are required. A missing token or bad number
            // reverts all four margins to the current page insets.
            try {
                top = Integer.parseInt(st.nextToken());
                left = Integer.parseInt(st.nextToken());
                bottom = Integer.parseInt(st.nextToken());
                right = Integer.parseInt(st.nextToken());
				String unit = st.nextToken();
				if ("mm".equalsIgnoreCase(unit)) {
					// Millimetres to points, rounded: 10 mm gives 28.85 + .5, so 28.
					top = (int) (top * 2.835 + .5);
					left = (int) (left * 2.835 + .5);
					bottom = (int) (bottom * 2.835 + .5);
					right = (int) (right * 2.835 + .5);
				}
            } catch (Exception e) {
                top = currentPage.pageInsets.top;
                left = currentPage.pageInsets.left;
                bottom = currentPage.pageInsets.bottom;
                right = currentPage.pageInsets.right;
            }
        }
        if (referenceWidth > 0) {
            defaultPageWidth = referenceWidth;
			// Scale is based on the initial width, not a width given in format.
			int deltaX = initialPageWidth - left - right;
			if (deltaX < 1) {
				deltaX = 1;
			}
			scale = (float) deltaX / (float) defaultPageWidth;
			if(scale == 0f) {
				scale = 1f;
			}
            setPageScale = true;
        }
        if (setPageScale) {
	        int deltaY = pageHeight - top - bottom;
	        if (deltaY < 1) {
	            deltaY = 1;
	        }
	        usableHeight = (int) (deltaY / scale);
	        if(referenceWidth < 1) {
	        	int pw = initialPageWidth - left - right;
	        	int aw = pageWidth - left - right;
	        	// The reference width grows to cover the wider of the initial and new content
	        	// areas at this scale.
	        	defaultPageWidth = Math.max((int)(pw / scale), (int)(aw / scale));
	        } else {
	        	defaultPageWidth = Math.max(referenceWidth, (int)((pageWidth - left - right) / scale));
	        }
        }
    }

    public boolean placeFloat(int scaledHeight, int captionHeight, boolean finalDeclare,
    		boolean checkOnly) {
    	// After a float has been marked placed on this page, every further call returns false.
    	if(currentPage.floatPlaced) {
    		return false;
    	}
    	int height = getScaledHeight(scaledHeight); 
    	if(finalDeclare) {
    		int pageOffset = 0;
    		if(currentPage.floatHeight > 0) {
    			// The final declaration swaps the previous caption height for the new one in the
    			// stored float height.
    			int delta = captionHeight - footnoteCaptionHeight; 
    			currentPage.floatHeight += delta;
    		} 
    		footnoteCaptionHeight = captionHeight;
    	} else {
    		if(checkOnly) {
    			height = 1;
    		}
    		// A float that would leave no room above the caption area, yet still fits the usable
    		// height, is marked placed and reported false.
    		if(height >= (pageBottom - captionHeight 
    				- (currentPage.floatHeight == 0 ? footnoteCaptionHeight + 8 : 0)) 
					&& height <= usableHeight) {
        		currentPage.floatPlaced = true;
    			return false;
    		}
    		if(height <= 0 || height > pageBottom || height <= alreadyPrintedTextOffset) {
    			// out of page limits
    			return true;
    		}
    		if(currentPage.floatHeight == 0) {
    			// The first float on a page adds the footnote caption height plus 8; later ones
    			// add only their caption.
    			currentPage.floatHeight = footnoteCaptionHeight + captionHeight + 8;
    		} else {
    			currentPage.floatHeight += captionHeight;
    		}
			int delta = usableHeight - inlineFooterHeight - inlineHeaderHeight - currentPage.floatHeight;
			// pageBottom only ever shrinks here.
			if(delta < pageBottom) {
				pageBottom = delta;
		        unprintedAreaStart = pageBottom;
		        unprintedTextAreaStart = pageBottom;
		        printableLimit = pageBottom;
			}
	        currentPage.setFlag(true); // page not empty
    	}
    	return true;
    }
    
    public void setInlineHeaderHeight(int inlineHeaderHeight, boolean finalDeclare) {
    	if(finalDeclare) {
    		// A final declaration collapses every area limit to 0 and does not store the height.
    		pageBottom = 0;
            unprintedAreaStart = pageBottom;
            unprintedTextAreaStart = pageBottom;
            printableLimit = pageBottom;
    		return;
    	}
    	this.inlineHeaderHeight = inlineHeaderHeight;
		pageBottom = usableHeight - inlineFooterHeight - this.inlineHeaderHeight;
        unprintedAreaStart = pageBottom;
        unprintedTextAreaStart = pageBottom;
        printableLimit = pageBottom;
        int width = Math.max(1, 
                currentPage.pageWidth - currentPage.pageInsets.left - currentPage.pageInsets.right);
        if (columnCount > 1) {
            width = (width + columnGap) / columnCount - columnGap;
            if (width < 1) {
                width = 1;
            }
        }
        // A reference width of 0 or less is treated as 1 to avoid division by zero.
        int refWidth = currentPage.referenceWidth <= 0 ? 1 : currentPage.referenceWidth;
        // The header size is converted from reference units into page units by the width ratio.
        currentPage.inlineHeaderSize = (int) ((float) width / refWidth * inlineHeaderHeight);
    }

    public void setInlineFooterHeight(int inlineFooterHeight, boolean finalDeclare) {
    	if(finalDeclare) {
    		pageBottom = 0;
            unprintedAreaStart = pageBottom;
            unprintedTextAreaStart = pageBottom;
            printableLimit = pageBottom;
    		return;
    	}
    	this.inlineFooterHeight = inlineFooterHeight;
		pageBottom = usableHeight - this.inlineFooterHeight - inlineHeaderHeight;
        unprintedAreaStart = pageBottom;
        unprintedTextAreaStart = pageBottom;
        printableLimit = pageBottom;
        int width = Math.max(1, 
                currentPage.pageWidth - currentPage.pageInsets.left - currentPage.pageInsets.right);
        if (columnCount > 1) {
            width = (width + columnGap) / columnCount - columnGap;
            if (width < 1) {
                width = 1;
            }
        }
        int refWidth = currentPage.referenceWidth <= 0 ? 1 : currentPage.referenceWidth;
        currentPage.inlineFooterSize = (int) ((float) width / refWidth * inlineFooterHeight);
    }

    public int getWidthForScale(int scale) {
        // Scale 0 falls back to the reference width.
        if(scale == 0) {
        	return defaultPageWidth;
        }
		int inset = initialPageWidth - pageInsets.left - pageInsets.right;
		int inset2 = initialPageHeight - pageInsets.top - pageInsets.bottom;
		if (inset < 1) {
			inset = 1;
		}
		if (inset2 < 1) {
			inset2 = 1;
		}
		if (columnCount > 1) {
			inset = (inset + columnGap) / columnCount - columnGap;
			if (inset < 1) {
				inset = 1;
			}
		}
		float s = (float) inset2 / scale;
		if(s != 0) {
			// Equals inset * scale / inset2. Because s is a float, an integer scale is not
			// truncated here.
			return (int) (inset / s);
		}
		return defaultPageWidth;
    }
    
    public final int getUsablePageHeight() {
    	return pageBottom;
    }
    
	public final int getScaledPageHeight() {
		int top = currentPage.pageInsets.top;
		int bottom = currentPage.pageInsets.bottom;
		int deltaY = currentPage.pageHeight - top - bottom;
        if (deltaY < 1) {
            deltaY = 1;
        }
        return (int) (deltaY / currentPage.scale);
	}

	public int getReferenceWidth() {
        return defaultPageWidth;
    }
    
    public int getReferenceWidthForPage(int pageNo) {
        int refWidth = defaultPageWidth;
        for (Iterator i = pages.iterator(); i.hasNext();) {
            Object po = (Object) i.next();
            if (!(po instanceof PageInfo)) {
                continue;
            }
            PageInfo page = (PageInfo) po;
            if (page.pageNumber == pageNo && page.getPageMark() != null) {
                refWidth = page.referenceWidth;
                break;
            }
        }
        return refWidth;
    }

    public void updateReferenceWidthForPage(int pageNo) {
        for (Iterator i = pages.iterator(); i.hasNext();) {
            Object po = (Object) i.next();
            if (!(po instanceof PageInfo)) {
                continue;
            }
            PageInfo page = (PageInfo) po;
            if (page.pageNumber == pageNo && page.getPageMark() != null) {
                int deltaX = page.pageWidth - page.pageInsets.left - page.pageInsets.right;
                if (deltaX < 1) {
                    deltaX = 1;
                }
                // The scale is clamped to 0.0001 so a zero scale cannot divide by zero.
                defaultPageWidth = (int) ((float) deltaX / Math.max(0.0001d,page.scale));
                break;
            }
        }
    }

    private void updateUnprintedTextArea(int y) {
        // Moves only upward and only inside pageBottom. When breakThreshold is below 294903, y
        // must also lie more than 10000 above it. With the default -1000000, any y above -990000
        // qualifies.
        if (y < pageBottom
                && unprintedTextAreaStart > y
                && (breakThreshold >= 294903
                    || y - 10000 > breakThreshold)) {
            unprintedTextAreaStart = y;
        }
    }

    private final void updateUnprintedAreaStart(int y) {
        if (y < pageBottom
                && unprintedAreaStart > y
                && (breakThreshold >= 294903
                    || y - 10000 > breakThreshold)) {
            unprintedAreaStart = y;
        }
    }

    private final void updatePrintableAreaStart(int y) {
        // Same rule as updateUnprintedAreaStart, but y must also be positive.
        if (y > 0
                && y < pageBottom
                && printableLimit > y
                && (breakThreshold >= 294903
                    || y - 10000 > breakThreshold)
            ) {
            printableLimit = y;
        }
    }

    public final int getPrintableAreaStart() {
    	// The smaller of the two limits is the printable start.
    	return printableLimit < unprintedAreaStart ? printableLimit : unprintedAreaStart;
    }
    
    public final int getFieldCounter() {
        return pageNumberOffset;
    }
    
    public final int getMarkCount() {
        return outlineEntries.size();
    }
    
    public void clearMarks() {
        outlineEntries.clear();
    }

    public String getPageLabel() {
        return pageLabel;
    }
    
    public String getOutlineTitle() {
        return outlineTitle;
    }

}
