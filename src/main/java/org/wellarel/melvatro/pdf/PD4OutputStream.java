package org.wellarel.melvatro.pdf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.image.BufferedImage;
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
import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.color.ICC_Profile;
import java.awt.font.GlyphVector;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.ImageObserver;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.wellarel.font.FontFace;
import org.wellarel.font.FontRegistry;
import org.wellarel.font.GlyphInfo;
import org.wellarel.font.TrueType;
import org.wellarel.html.doc.view.CachedImage;
import org.wellarel.melvatro.PD4PageMark;

/**
 * PD4PdfBase extension that writes the PDF and tracks the current page layout.
 */
public class PD4OutputStream extends PD4PdfBase {

    /**
     * Returns a constant false, so debug output cannot be switched on through this method at run
     * time.
     */
    public static final boolean isDebugEnabled() {
        return false;
    }

    /**
     * When true, writePageStream calls writeImages after each page, so image objects are written
     * and released page by page instead of all together in writeCatalog. The constructor sets it
     * from the system property or from the properties it is given; either one set to "true" turns
     * it on.
     */
    private boolean cacheImagesInTmpDir = false;
    /**
     * Passed to writeJpeg and writeImage for every image object; within this class only
     * setInterpolateImages changes it.
     */
    private boolean interpolateImages = false;
    
    /**
     * Font that writeText draws with and whose resource name goes into the Tf operator; both
     * setFont overloads and showGlyphs set it.
     */
    private Type1Font currentFont;
    /**
     * Size in points written with Tf. It is also the line advance for multi-line text (the TD
     * offset) and the extra height the outline, annotation, form and link methods add when testing
     * whether an item still fits above pageBottom.
     */
    private double fontSize = 12d;
    private org.wellarel.font.FontFace currentFontFace;
    
    /**
     * Can become true only in setFont(FontFace) on the TrueType path; writeText then shears the
     * text matrix for italic and uses fill-and-stroke rendering for bold.
     */
    private boolean syntheticItalic = false;
    private boolean syntheticBold = false;
    /**
     * Current page size in points. applyPageSpec and writeObjectHeader can change pageWidth and
     * pageHeight, while initialPageWidth and initialPageHeight keep the size given to setPageSize,
     * which updateScale and getScale work from.
     */
    protected int pageHeight = 842;
    protected int pageWidth = 595;
    protected int initialPageHeight = pageHeight;
    protected int initialPageWidth = pageWidth;
    /**
     * Caption height recorded by the last finalising placeFloat call; the first float on a page
     * reserves it plus 8 units of spacing.
     */
    protected int footnoteCaptionHeight = 0;
	/**
	 * Heights in document units of the inline header and footer; both are subtracted from
	 * usableHeight to get pageBottom, and startNewPage sets them back to 0.
	 */
	protected int inlineHeaderHeight = 0;
	protected int inlineFooterHeight = 0;
    /**
     * Margins used by updateScale, getScale and getWidthForScale to compute the width and height
     * available for content; originalPageInsets instead give the body height stored on the current
     * PageInfo and are passed to new PageInfo objects.
     */
    protected Insets pageInsets = new Insets(25, 50, 25, 25);
    protected Insets originalPageInsets = new Insets(25, 50, 25, 25);
    /**
     * Lowest page y, in document units, at which content is still written on this page; content
     * reaching it is deferred by recording its position in the unprinted markers. It shrinks on
     * breaks, floats and inline headers or footers and is reset from usableHeight for every new
     * page or column.
     */
    private int pageBottom = 842;
    /**
     * Full body height of a page in document units, i.e. pageBottom before any header, footer,
     * float or break reduces it; getPageHeight returns it.
     */
    private int usableHeight = 842;
    /**
     * Reference width in document units that is mapped onto the available width in points: scale
     * is available points divided by this value.
     */
    private int defaultPageWidth = 595;

    /**
     * When false, drawImage and drawRawImage defer an image that does not fit below the current
     * position instead of drawing the part that is visible.
     */
    private boolean imageSplit = true;
    /**
     * A non-blank value turns on TrueType font embedding (see isFontEmbeddingEnabled).
     */
    public String ttfFontEmbeddingDir = null;
    /**
     * Topmost page y where content did not fit. It is only moved toward the top, by the update
     * helpers, markBreak and placeFloat, and getPrintableAreaStart reads it to decide where the
     * next page begins.
     */
    protected int unprintedAreaStart = 842;
    /**
     * Like unprintedAreaStart but moved only by text, outline, destination and annotation
     * positions; the gap between the two becomes alreadyPrintedTextOffset on the next page.
     */
    protected int unprintedTextAreaStart = 842;
    /**
     * Page y above which the content of this page was already shown on the previous one; text,
     * outlines, annotations and shapes lying above it are skipped so nothing is printed twice.
     */
    protected int alreadyPrintedTextOffset = 0;
    /**
     * Break position that getPrintableAreaStart compares with unprintedAreaStart; the smaller of
     * the two is how far currentPageOffset advances on a new page.
     */
    private int printableLimit = 842;
    /**
     * Height set by setLastRectangleHeight; clipRectangle treats a clip of this height at the
     * origin as no clip, and isScrollNeeded compares against it.
     */
    private int lastRectangleHeight = 0;
    /**
     * Document y of the top of the current page or column; translateY subtracts it, so a document
     * y equal to it maps to page y 0 (plus currentY).
     */
    private int currentPageOffset = 0;
    /**
     * Count of q operators opened in objectBuffer or contentBuffer and not yet closed;
     * writePageStream appends one Q per count so the stream stays balanced.
     */
    private int graphicsSaveDepth = 0;
    /**
     * Number of q operators opened by setCTM and concatCTM; setCTM closes that many before pushing
     * its own matrix.
     */
    private int ctmDepth = 0;
    /**
     * True between startPage or writeObjectHeader and the matching writePageStream, i.e. while a
     * content stream object header has been written but its body has not.
     */
    private boolean pageOpen = false;
    /**
     * Drawing operators of the current page, written inside the clip and transform that
     * objectBuffer sets up.
     */
    private StringBuffer contentBuffer = new StringBuffer();
    /**
     * Operators written after every graphics state of the page is closed, so they use unscaled
     * page coordinates; drawWatermark uses it.
     */
    private StringBuffer floatBuffer = new StringBuffer();
    /**
     * Prefix of the page stream: initial state, diagnostics, clip rectangle and CTM. startNewPage
     * and writeObjectHeader replace it for each page.
     */
    private StringBuffer objectBuffer = new StringBuffer();
    /**
     * Vertical shift added by translateY; moveOrigin and moveTo set it, and a new page or column
     * resets it to 0.
     */
    private int currentY = 0;
    private Color currentColor = Color.black;
    private float strokeWidth = 1f;
    /**
     * Encryption dictionary object, created once by writeXrefAndTrailer and referenced from the
     * trailer.
     */
    private PdfObject encryptionObject = null;
    /**
     * Text appended to the first page's stream by startPage; it must be set with setDiagnostics
     * before the first page opens unless melvatro.disable.diag is "true".
     */
    private StringBuffer diagnostics;
    /**
     * Document y values, as Integer, of the breaks registered on this page; markBreak uses them to
     * reject near duplicates and drops any lying below a new break.
     */
    private ArrayList breakPositions = new ArrayList();
    /**
     * Set by markBreak for a forced break, so startNewPage opens a new page even while further
     * columns remain.
     */
    private boolean forcedPageBreak = false;
    /**
     * When true, most drawing methods return without emitting anything, while the image methods
     * still report success.
     */
    private boolean outputPending;
    /**
     * Once lockCurrentPage sets it, updateScale stops updating the current PageInfo and
     * appendClipRect clips to the full body width instead of one column.
     */
    private boolean currentPageLocked;
    /**
     * Number of columns per page and the gap between them in points; with more than one column the
     * available width is split as (width + gap) / count - gap.
     */
    private int columnCount;
    private int columnGap;
    /**
     * Index of the column being filled; startNewPage advances it until the last column, then opens
     * a new page and sets it back to 0.
     */
    private int partIndex;
    /**
     * Width in points of one column, set by updateScale when columnCount is above 1; 0 leaves
     * appendClipRect clipping to the full body width.
     */
    private int columnWidth;
    /**
     * Passed to each TrueTypePdfFont; when false, writePages writes no font file and the
     * descriptor gets -1 in its place.
     */
    private boolean embedFontFiles = true;
    /**
     * writeCatalog looks in it for the substrings "printdialog" and "silentprint", which add a
     * print call to the open script.
     */
    private String openAction;
    /**
     * Both are set by markBreak and cleared by startNewPage, so they describe only the break
     * pending on the current page.
     */
    private String pageBreakRepeatCondition;
    private String overriddenPageNumber;
    /**
     * Document whose pages loadPages merged in; registerReferences and the write helpers look
     * objects up in it by source number.
     */
    private ParsedPages parsedDocument;
    /**
     * When true, merged pages, outlines and named destinations follow this document's own;
     * otherwise they come first.
     */
    private boolean mergeAfter;
    /**
     * Outline dictionaries taken from the merged document; writeOutlines turns each one into a
     * level-1 Outline.
     */
    private Vector importedOutlines;
    /**
     * Set by setCTM once flipY is on; translateY then returns y unchanged and the shape methods
     * skip their visibility tests until setFlipY(false) clears it.
     */
    private boolean clipCheckDisabled;
    private boolean flipY;
    /**
     * True while writePages draws headers and footers; initializeStream then does nothing, so that
     * drawing opens no body page.
     */
    private boolean writingHeaderFooter;
    /**
     * When true, startNewPage drops a page whose content flag was never set. It starts on, and a
     * "false" system property or constructor property turns it off.
     */
    private boolean suppressBlankPages;
    
    /**
     * Inside a scope (see setScopeActive) markBreak ignores every break; scopeDepth counts nested
     * scope starts, and savedY with the fields below holds the positions to restore at the
     * outermost end.
     */
    private boolean scopeActive = false;
    private int scopeDepth = 0;
    private int savedY = -1;

    private int savedPageOffset = -1;
    private int savedUnprintedAreaStart = -1;
    private int savedPrintedAreaHeight = -1;
    private int savedUnprintedTextAreaStart = -1;
    private int savedPageLimit = -1;
    /**
     * Page y at or below which showText drops text, set by clipRectangle from a clip's bottom
     * edge; -1000000 means no threshold and also lets the marker helpers accept any y.
     */
    private int breakThreshold = -1000000;
    /**
     * Alpha of the graphics state last selected; setColor emits a gs operator only for a
     * translucent color or when an earlier translucent one must be reset to opaque.
     */
    private int currentAlpha = 255;
    private boolean alphaUsed;
    /**
     * Counter behind nextPlaceholder; each placeholder marker in contentBuffer carries its number.
     */
    private int placeholderCount = 0;
    /**
     * Buffers saved by pushInterfaceBuffer and restored by popInterfaceBuffer.
     */
    private Stack bufferStack = new Stack();
    private int stateDepth = 0;

    public PD4OutputStream(OutputStream out, boolean pending, Dimension pageSize,
            Insets padding, Insets originalPageInsets, Properties properties,
            int columnCount, int columnGap, boolean pdfa) throws IOException {
		super(out);
		// Runs updateScale with the default pageInsets and with columnCount still 0, since the
		// column fields are assigned further down; the padding argument reaches only the first
		// PageInfo, not pageInsets.
		setPageSize(pageSize);
		this.originalPageInsets = originalPageInsets;
		this.properties = properties;
        try {
			// The first PageInfo uses the page size just set and the scale updateScale computed;
			// later pages get theirs from startNewPage.
			this.currentPage = new PageInfo(pageWidth, pageHeight, initialPageHeight, 
					originalPageInsets, padding, defaultPageWidth, scale, false); 
		} catch (Exception e1) {
		}
		// The header has to be the first bytes of the file, ahead of any object a later call
		// writes.
		writeHeader();
		// A true pending flag makes the drawing methods drop their output from the start.
		outputPending = pending;
		currentPageLocked = false;
		this.columnCount = columnCount;
		this.columnGap = columnGap;
		this.pdfa = pdfa;
		// A "false" melvatro.compression property sets the level to 0, which also turns off the
		// encrypted output paths in writeXrefAndTrailer, writePages, writeInfo and writeStream,
		// since each tests pdfCompressionLevel > 0.
		if (properties != null 
				&& "false".equalsIgnoreCase(properties.getProperty("melvatro.compression"))) {
			pdfCompressionLevel = 0;
		}
		try {
			// Either source can turn caching on; the properties object is read after the system
			// property and cannot turn it off again. A failure while reading the system property,
			// such as a security exception, is ignored.
			if("true".equalsIgnoreCase(System.getProperty("melvatro.cache.images.in.tmp.dir"))) {
				cacheImagesInTmpDir = true;
			} 
		} catch (Throwable t) {
		}
		if (properties != null 
				&& "true".equalsIgnoreCase(properties.getProperty("melvatro.cache.images.in.tmp.dir"))) {
			cacheImagesInTmpDir = true;
		}
		// Suppression starts on; either the system property or the properties object set to
		// "false" turns it off, and neither can turn it back on.
		suppressBlankPages = true;
		try {
			if("false".equalsIgnoreCase(System.getProperty("melvatro.suppress.blank.pages"))) {
				suppressBlankPages = false;
			} 
		} catch (Throwable t) {
		}
		if (properties != null 
				&& "false".equalsIgnoreCase(properties.getProperty("melvatro.suppress.blank.pages"))) {
			suppressBlankPages = false;
		}
	}

    /**
     * Writes the PDF file header.
     */
    private final void writeHeader() throws IOException {
        try {
            // The version comment is followed by a second comment line whose bytes are all above
            // 127, written byte for byte; ISO8859_1 maps each character of the first array to one
            // byte.
            byte[] pdf = "%PDF-1.4\n%".getBytes("ISO8859_1");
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
        // Works on a copy of the values, so registering or replacing images in docImages while
        // writing cannot disturb the loop.
        Collection col = docImages.values();
		for (Iterator i = new ArrayList(col).iterator(); i.hasNext();) {
			ImageEntry imageInfo = (ImageEntry) i.next();
			// Each image written here is released at the end of the loop body, so calling this
			// again, or writeCatalog later, skips it.
			if (imageInfo.isReleased()) {
				continue;
			}
			// Images holding encoded data, raw or JPEG, need a single object.
			if (imageInfo.data != null) {
	            PdfObject obj = newObject();
	            imageInfo.imageRef = obj.number;
				write(""+obj.number+" 0 obj\n");
				flush();
                if (imageInfo.rawData != null) {
                    imageInfo.writeStream(obj.number);
                } else {
                    imageInfo.writeJpeg(obj.number, interpolateImages);
                }
	            write("endobj\n");
	        } else {
	            // Decoded images take two objects: the soft mask first, whose loadImage returns
	            // the pixel grabber that writeImage then uses for the image object. smaskRef and
	            // imageRef are the numbers writePages lists in the page XObject dictionary.
	            PdfObject obj = newObject();
	            imageInfo.smaskRef = obj.number;
				write(""+obj.number+" 0 obj\n");
	            PixelGrabber pix = imageInfo.loadImage(obj.number);
	            write("endobj\n");
	            obj = newObject();
	            imageInfo.imageRef = obj.number;
				write(""+obj.number+" 0 obj\n");
	            imageInfo.writeImage(obj.number, pix, interpolateImages);
	            write("endobj\n");
	        }
			imageInfo.release();
		}
	}
    
    /**
     * Walks back from the last page and stops at the first merged page or page with content, so
     * only a trailing run of blank pages is removed and index 0 stays. Example: flags [true,
     * false, false] remove the last two pages and lower pageCounter by 2.
     */
    protected void removeBlankPages() {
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
        // melvatro.compression property sets pdfCompressionLevel to 0, so no /Encrypt entry appears
        // either. The encryptionObject check keeps a second call from creating another object.
        if (encryptor != null && pdfCompressionLevel > 0
                && encryptionObject == null) {
            encryptionObject = newObject();
            StringBuffer obj = new StringBuffer();
            obj.append(encryptionObject.number).append(" 0 obj\n")
            	.append("<<\n/Filter /Standard\n")
                .append("/P ").append(encryptor.getPermissionFlags()).append("\n");
            if(encryptor.isStrongEncryption()) {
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
            flush();
            byte[] out = encryptor.getUserKey();
            writeBytes(out, 0, out.length);
            write(")\n/O (");
            flush();
            out = encryptor.getOwnerKey();
            writeBytes(out, 0, out.length);
            write(")\n>>\nendobj\n");
            flush();
        }
        // writeCatalog writes every pending resource and the page tree ahead of the catalog, so
        // all object numbers and offsets exist before the table below is built; the info
        // dictionary follows it.
        catalogRef = writeCatalog();
        infoRef = writeInfo();
        // Captured here and written after startxref at the end of the trailer.
        final int offset = xrefOffset;
        // One subsection starting at object 0 with objectCounter + 1 entries; entry 0 is the head
        // of the free list, and each PdfObject in objects then yields one entry in list order.
        write("xref\n0 " + (objectCounter + 1) + "\n");
        write("0000000000 65535 f \n");
        for (Iterator it = objects.iterator(); it.hasNext();) {
        	PdfObject obj = (PdfObject) it.next();
        	// An object with no recorded offset was numbered but never written (a parsed object
        	// left out of a merge, a collapsed outline level): it gets a free entry.
        	if (obj.offset == 0) {
        		write("0000000000 00001 f \n");
        		continue;
        	}
            // Offsets are zero-padded to 10 digits: offset 1234 gives "0000001234 00000 n ". A
            // string of 10 or more digits is written unpadded.
            String s = Integer.toString(obj.offset);
            if (s.length() < 10) {
                write("0000000000".substring(s.length()));
            }
            write(s + " 00000 n \n");
        }
        // /Size matches the entry count of the table above, and /ID comes from documentId.
        StringBuffer buf = new StringBuffer();
        buf.append("trailer\n")
            .append("<<\n")
            .append("/Info ").append(infoRef).append(" 0 R\n")
            .append("/Root ").append(catalogRef).append(" 0 R\n")
            .append("/Size ").append(objectCounter + 1).append("\n")
            .append("/ID ").append(documentId()).append("\n");
        // /Encrypt is added under the same condition that created the encryption dictionary above.
        if (pdfCompressionLevel > 0 && encryptor != null
                && encryptionObject != null) {
            buf.append("/Encrypt ").append(encryptionObject.number).append(" 0 R\n");
        }
        buf.append(">>\n")
            .append("startxref\n")
            .append(offset).append("\n")
            .append("%%EOF\n");
        write(buf.toString());
    }
    
    /**
     * flushText with an empty string runs before the last page stream is written, then the xref
     * and trailer follow; IOExceptions are dropped here, whereas finishAndClose lets them reach
     * the caller.
     */
    public final void close() {
        flushText("");
        try {
        	writePageStream();
        	writeXrefAndTrailer();
        } catch(IOException e) {
        }
        super.close();
    }

    /**
     * Same sequence as close, but an IOException propagates.
     */
    public final void finishAndClose() throws IOException {
        flushText("");
    	writePageStream();
    	writeXrefAndTrailer();
        super.close();
    }
    
    /**
     * Used for the body height that updateScale stores on the current PageInfo and passed to the
     * PageInfo objects startNewPage creates.
     */
    public void setOriginalPageInsets(Insets insets) {
        originalPageInsets = insets;
    }
    
    /**
     * Derives scale and the page limits from the initial page size, pageInsets, columns and
     * defaultPageWidth. Example: 595 wide with left 50 and right 25 leaves 520 points; with
     * reference width 595 scale is about 0.874, and an 842 high page with top and bottom 25 gives
     * 792 / 0.874, so pageBottom 906 without inline header or footer.
     */
    private void updateScale() {
        int inset = initialPageWidth - pageInsets.left - pageInsets.right;
        int innerHeight = initialPageHeight - pageInsets.top - pageInsets.bottom;
        if (inset < 1) {
            inset = 1;
        }
        if (innerHeight < 1) {
            innerHeight = 1;
        }
        // Example: 520 points, 2 columns and gap 20 give (540 / 2) - 20 = 250 points per column,
        // which appendClipRect and shiftCTM use as the clip width.
        if (columnCount > 1) {
            inset = (inset + columnGap)/columnCount - columnGap;
            if (inset < 1) {
                inset = 1;
            }
            columnWidth = inset;
        }
		scale = (float) inset / defaultPageWidth;
		// Guards the divisions by scale below.
		if(scale == 0f) {
			scale = 1f;
		}
        // Every limit restarts at the full body height, so any break or float reduction already
        // made on the current page is discarded.
        pageBottom = (int) (innerHeight / scale) - inlineFooterHeight - inlineHeaderHeight;
        unprintedAreaStart = pageBottom;
        unprintedTextAreaStart = pageBottom;
        printableLimit = pageBottom;
        usableHeight = pageBottom;
        // A locked page keeps the body height and scale it already has; otherwise its body height
        // is recomputed from the page height and originalPageInsets.
        if (currentPage != null && !currentPageLocked) {
        	int deltaY = pageHeight - originalPageInsets.top - originalPageInsets.bottom;
        	if (deltaY < 1) {
        		deltaY = 1;
        	}
        	currentPage.bodyHeight = (int) (deltaY / scale);
            currentPage.referenceWidth = defaultPageWidth;
            currentPage.scaleFactor = scale;
        }
    }

	/**
	 * Sets both the current and the initial size, so updateScale recomputes everything from the
	 * new size.
	 */
	public final void setPageSize(Dimension pageSize) {
		pageWidth = pageSize.width;
        pageHeight = pageSize.height;
        initialPageWidth = pageSize.width;
        initialPageHeight = pageSize.height;
        updateScale();
	}

	/**
	 * The insets object is stored as given, and scale, pageBottom and the markers are recomputed.
	 */
	public final void setPageInsets(Insets insets) {
        pageInsets = insets;
        updateScale();
	}
	
	/**
	 * A zero width is ignored, keeping the division in updateScale defined.
	 */
	public final void setReferenceWidth(int referenceWidth){
        if (referenceWidth == 0) {
            return;
        }
        defaultPageWidth = referenceWidth;
        updateScale();
	}

    /**
     * Computes the scale from pageInsets and columns without touching any state; unlike the scale
     * field it does not reflect changes made by applyPageSpec or writeObjectHeader.
     */
    public double getScale() {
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
        return (double) deltaX / defaultPageWidth;
    }

    /**
     * Returns the scaleFactor of the first PageInfo with this pageIndex that has page refs; merged
     * pages and pages without refs are passed over, and if none match, getScale is used.
     */
    public double getPageScale(int pageNo) {
        double scale = getScale();
        for (Iterator i = pages.iterator(); i.hasNext();) {
            Object po = i.next();
            if (!(po instanceof PageInfo)) {
                continue;
            }
            PageInfo page = (PageInfo) po;
            if (page.pageIndex == pageNo && page.getPageRefs() != null) {
                scale = page.scaleFactor;
                break;
            }
        }
        return scale;
    }

    /**
     * Float area height reserved on the first PageInfo with this pageIndex, or 0 when there is no
     * such page.
     */
    public int getFloatHeight(int pageNo) {
        for (Iterator i = pages.iterator(); i.hasNext();) {
            Object po = i.next();
            if (!(po instanceof PageInfo)) {
                continue;
            }
            PageInfo page = (PageInfo) po;
            if (page.pageIndex == pageNo) {
                return page.floatHeight;
            }
        }
        return 0;
    }
    
	public final void setInterpolateImages(boolean value) {
		this.interpolateImages = value;
	}

    /**
     * Applies a page format ("WxH"), margins ("top,left,bottom,right,unit")
     * and a reference width.
     */
    public final void applyPageSpec(int referenceWidth, String format, String margin) {
    	// Set when a new size or reference width was given; only then are usableHeight and
    	// defaultPageWidth recomputed at the end.
    	boolean setPageScale = false;
        if (format != null) {
            // Example: "612x792" sets pageWidth 612 and pageHeight 792; a missing height, a
            // non-number or a non-positive value leaves the size as it was. The initial size is
            // not changed, so updateScale keeps working from it.
            StringTokenizer st = new StringTokenizer(format, "x");
            if (st.hasMoreTokens()) {
                String width = st.nextToken();
                if (st.hasMoreTokens()) {
                    String height = st.nextToken();
                    try {
                        int wx = Integer.parseInt(width);
                        int hy = Integer.parseInt(height);
                        if (wx > 0 && hy > 0) {
                            pageWidth = wx;
                            pageHeight = hy;
                            setPageScale = true;
                        }
                    } catch (Exception e) {}
                }
            }
        }
        // Margins default to the current page's; they only feed the calculations below and are not
        // stored anywhere.
        int top = currentPage.margins.top;
        int left = currentPage.margins.left;
        int bottom = currentPage.margins.bottom;
        int right = currentPage.margins.right;
        if (margin != null) {
            // Five tokens are required: fewer make nextToken throw, and the current page margins
            // are used instead. Example: "10,10,10,10,mm" gives 28 points each, since 10 * 2.835 +
            // .5 truncates to 28; any unit other than mm keeps the numbers as points.
            StringTokenizer st = new StringTokenizer(margin, ",");
            try {
                top = Integer.parseInt(st.nextToken());
                left = Integer.parseInt(st.nextToken());
                bottom = Integer.parseInt(st.nextToken());
                right = Integer.parseInt(st.nextToken());
				String unit = st.nextToken();
				if ("mm".equalsIgnoreCase(unit)) {
					top = (int) (top * 2.835 + .5);
					left = (int) (left * 2.835 + .5);
					bottom = (int) (bottom * 2.835 + .5);
					right = (int) (right * 2.835 + .5);
				}
            } catch (Exception e) {
                top = currentPage.margins.top;
                left = currentPage.margins.left;
                bottom = currentPage.margins.bottom;
                right = currentPage.margins.right;
            }
        }
        // The scale is taken from the initial page width, not from the new format. Example:
        // reference width 600 with left and right 50 on a 595 wide page gives 495 / 600 = 0.825.
        if (referenceWidth > 0) {
            defaultPageWidth = referenceWidth;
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
        // pageBottom itself is not changed here; the new usableHeight takes effect when
        // startNewPage resets pageBottom from it.
        if (setPageScale) {
	        int deltaY = pageHeight - top - bottom;
	        if (deltaY < 1) {
	            deltaY = 1;
	        }
	        usableHeight = (int) (deltaY / scale);
	        // defaultPageWidth becomes the larger of the old and new available widths in document
	        // units, so a wider format widens the layout. Example: scale 0.825, margins 50 and 50
	        // and pageWidth 842 give (842 - 100) / 0.825 = 899, which beats a reference width of
	        // 600.
	        if(referenceWidth < 1) {
	        	int pw = initialPageWidth - left - right;
	        	int aw = pageWidth - left - right;
	        	defaultPageWidth = Math.max((int)(pw / scale), (int)(aw / scale));
	        } else {
	        	defaultPageWidth = Math.max(referenceWidth, (int)((pageWidth - left - right) / scale));
	        }
        }
    }

    /**
     * Reserves room at the bottom of the current page for a float with the given caption; it
     * returns false when the float area is full and the float must go to another page. y is a
     * document y.
     */
    public boolean placeFloat(int y, int captionHeight, boolean finalDeclare,
    		boolean checkOnly) {
    	// Once marked full, a page accepts no more floats until a new PageInfo replaces it.
    	if(currentPage.floatAreaFull) {
    		return false;
    	}
    	int height = toPageY(y); 
    	// A final declaration only corrects the reserved height for the caption actually used and
    	// records that caption for later floats; it returns true.
    	if(finalDeclare) {
    		int pageOffset = 0;
    		if(currentPage.floatHeight > 0) {
    			int delta = captionHeight - footnoteCaptionHeight; 
    			currentPage.floatHeight += delta;
    		} 
    		footnoteCaptionHeight = captionHeight;
    	} else {
    		// checkOnly uses height 1, so only whether any space remains is tested, not the
    		// float's own position.
    		if(checkOnly) {
    			height = 1;
    		}
    		// Full when the float begins at or below the line where the remaining space ends
    		// (pageBottom minus the caption, minus the first float's extra caption and spacing)
    		// yet still on the page. Example: pageBottom 860, caption 20, no float yet and
    		// footnoteCaptionHeight 12 reject any height from 820 up to usableHeight.
    		if(height >= (pageBottom - captionHeight 
    				- (currentPage.floatHeight == 0 ? footnoteCaptionHeight + 8 : 0)) 
					&& height <= usableHeight) {
        		currentPage.floatAreaFull = true;
    			return false;
    		}
    		if(height <= 0 || height > pageBottom || height <= alreadyPrintedTextOffset) {
    			// out of page limits
    			return true;
    		}
    		// The first float also reserves the previous caption height and 8 units of spacing.
    		// Example: footnoteCaptionHeight 12 and caption 20 give floatHeight 40; a second float
    		// with caption 20 raises it to 60.
    		if(currentPage.floatHeight == 0) {
    			currentPage.floatHeight = footnoteCaptionHeight + captionHeight + 8;
    		} else {
    			currentPage.floatHeight += captionHeight;
    		}
			// pageBottom only moves toward the top here. Example: usableHeight 900 without inline
			// header or footer and floatHeight 40 give 860, and all three markers follow it.
			int delta = usableHeight - inlineFooterHeight - inlineHeaderHeight - currentPage.floatHeight;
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
    	// A final declaration sets pageBottom and the markers to 0, so nothing else fits and
    	// startNewPage advances by 1 from the current offset.
    	if(finalDeclare) {
    		pageBottom = 0;
            unprintedAreaStart = pageBottom;
            unprintedTextAreaStart = pageBottom;
            printableLimit = pageBottom;
    		return;
    	}
    	// pageBottom is recomputed from usableHeight, so a break or float reduction made earlier
    	// on this page is discarded.
    	this.inlineHeaderHeight = inlineHeaderHeight;
		pageBottom = usableHeight - inlineFooterHeight - this.inlineHeaderHeight;
        unprintedAreaStart = pageBottom;
        unprintedTextAreaStart = pageBottom;
        printableLimit = pageBottom;
        // headerHeight is the header converted to points with the ratio of available width to
        // reference width. Example: width 520, reference width 595 and header 40 give 34 points;
        // toPdfY, modifyCTM and appendClipRect subtract it.
        int width = Math.max(1, 
                currentPage.pageWidth - currentPage.margins.left - currentPage.margins.right);
        if (columnCount > 1) {
            width = (width + columnGap) / columnCount - columnGap;
            if (width < 1) {
                width = 1;
            }
        }
        int refWidth = currentPage.referenceWidth <= 0 ? 1 : currentPage.referenceWidth;
        currentPage.headerHeight = (int) ((float) width / refWidth * inlineHeaderHeight);
    }

    /**
     * Same steps as setInlineHeaderHeight for the footer; footerHeight raises the bottom edge of
     * the clip rectangle in appendClipRect and shiftCTM.
     */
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
                currentPage.pageWidth - currentPage.margins.left - currentPage.margins.right);
        if (columnCount > 1) {
            width = (width + columnGap) / columnCount - columnGap;
            if (width < 1) {
                width = 1;
            }
        }
        int refWidth = currentPage.referenceWidth <= 0 ? 1 : currentPage.referenceWidth;
        currentPage.footerHeight = (int) ((float) width / refWidth * inlineFooterHeight);
    }

    /**
     * Example: inset 520, innerHeight 792 and scale 1000 give s 0.792 and a result of 656; scale 0
     * returns defaultPageWidth without any calculation.
     */
    public int getWidthForScale(int scale) {
        if(scale == 0) {
        	return defaultPageWidth;
        }
		int inset = initialPageWidth - pageInsets.left - pageInsets.right;
		int innerHeight = initialPageHeight - pageInsets.top - pageInsets.bottom;
		if (inset < 1) {
			inset = 1;
		}
		if (innerHeight < 1) {
			innerHeight = 1;
		}
		if (columnCount > 1) {
			inset = (inset + columnGap) / columnCount - columnGap;
			if (inset < 1) {
				inset = 1;
			}
		}
		float s = (float) innerHeight / scale;
		if(s != 0) {
			// Equals inset * scale / innerHeight. Because s is a float, an integer scale is not
			// truncated here.
			return (int) (inset / s);
		}
		return defaultPageWidth;
    }
    
    /**
     * Returns pageBottom, which breaks, floats and inline headers or footers reduce; getPageHeight
     * returns the unreduced usableHeight.
     */
    public final int getUsablePageHeight() {
    	return pageBottom;
    }
    
	/**
	 * Body height of the current page in document units, from its own margins and scaleFactor.
	 * Example: an 842 high page with margins 25 and 25 and scaleFactor 0.874 gives 906.
	 */
	public final int getScaledPageHeight() {
		int top = currentPage.margins.top;
		int bottom = currentPage.margins.bottom;
		int deltaY = currentPage.pageHeight - top - bottom;
        if (deltaY < 1) {
            deltaY = 1;
        }
        return (int) (deltaY / currentPage.scaleFactor);
	}

	public int getReferenceWidth() {
        return defaultPageWidth;
    }
    
    /**
     * Same lookup as getPageScale, returning the matching page's referenceWidth or else
     * defaultPageWidth.
     */
    public int getReferenceWidthForPage(int pageNo) {
        int refWidth = defaultPageWidth;
        for (Iterator i = pages.iterator(); i.hasNext();) {
            Object po = i.next();
            if (!(po instanceof PageInfo)) {
                continue;
            }
            PageInfo page = (PageInfo) po;
            if (page.pageIndex == pageNo && page.getPageRefs() != null) {
                refWidth = page.referenceWidth;
                break;
            }
        }
        return refWidth;
    }

    /**
     * Recomputes defaultPageWidth from the matching page's width, margins and scaleFactor; the
     * 0.0001 floor keeps a zero scaleFactor from dividing by zero. Scale and pageBottom are left
     * unchanged.
     */
    public void updateReferenceWidthForPage(int pageNo) {
        for (Iterator i = pages.iterator(); i.hasNext();) {
            Object po = i.next();
            if (!(po instanceof PageInfo)) {
                continue;
            }
            PageInfo page = (PageInfo) po;
            if (page.pageIndex == pageNo && page.getPageRefs() != null) {
                int deltaX = page.pageWidth - page.margins.left - page.margins.right;
                if (deltaX < 1) {
                    deltaX = 1;
                }
                defaultPageWidth = (int) ((float) deltaX / Math.max(0.0001d,page.scaleFactor));
                break;
            }
        }
    }

    /**
     * Lowers the marker to y only when y is above pageBottom and above the marker, and the clip
     * threshold allows it; with no threshold (-1000000) any y above -990000 passes.
     */
    private void updateUnprintedTextArea(int y) {
        if (y < pageBottom
                && unprintedTextAreaStart > y
                && (breakThreshold >= 294903
                    || y - 10000 > breakThreshold)) {
            unprintedTextAreaStart = y;
        }
    }

    /**
     * Same rule as updateUnprintedTextArea, applied to the marker that all kinds of content move.
     */
    private final void updateUnprintedAreaStart(int y) {
        if (y < pageBottom
                && unprintedAreaStart > y
                && (breakThreshold >= 294903
                    || y - 10000 > breakThreshold)) {
            unprintedAreaStart = y;
        }
    }

    /**
     * Same rule again, except that y must also be positive.
     */
    private final void updatePrintableAreaStart(int y) {
        if (y > 0
                && y < pageBottom
                && printableLimit > y
                && (breakThreshold >= 294903
                    || y - 10000 > breakThreshold)
            ) {
            printableLimit = y;
        }
    }

    /**
     * The smaller of the two limits; startNewPage advances currentPageOffset by this amount, so it
     * is where the next page or column begins in document units.
     */
    public final int getPrintableAreaStart() {
    	return printableLimit < unprintedAreaStart ? printableLimit : unprintedAreaStart;
    }
    
    public final int getCurrentPageOffset() {
        return currentPageOffset;
    }
    
    public final int getMarkCount() {
        return breakPositions.size();
    }
    
    public void clearMarks() {
        breakPositions.clear();
    }

    public String getPageBreakRepeatCondition() {
        return pageBreakRepeatCondition;
    }
    
    public String getOverriddenPageNumber() {
        return overriddenPageNumber;
    }


    /**
     * Registers a page break at document y index, lowering pageBottom and the markers to it; page
     * format, margins or reference width given with it are applied through applyPageSpec. Inside a
     * scope the call does nothing.
     */
    public final void markBreak(int index, int referenceWidth, String pageFormat, String margins,
                                boolean forcePageBreak, String pageNumber, String repeatCondition) {
        if (!scopeActive) {
            // Page y of the break; it counts only above 1, below alreadyPrintedTextOffset and no
            // lower than pageBottom.
            int s = toPageY(index);
            // break positions next to an already registered one are not taken again
            if (!breakPositions.contains(new Integer(index))
                && !breakPositions.contains(new Integer(index + 1))
                && !breakPositions.contains(new Integer(index + 2))
                && !breakPositions.contains(new Integer(index - 1))
                && !breakPositions.contains(new Integer(index - 2))) {
                if (s > 1) {
                    if (s>0 && s <= pageBottom && s > alreadyPrintedTextOffset) {
                        if (forcePageBreak)
                            forcedPageBreak = true;
                        if (s > 0 && s < pageBottom && printableLimit > s)
                            printableLimit = s;
                        if (s < pageBottom && unprintedTextAreaStart > s)
                            unprintedTextAreaStart = s;
                        if (s < pageBottom && unprintedAreaStart > s)
                            unprintedAreaStart = s;
                        // applyPageSpec runs before pageBottom is lowered to s, so it can prepare
                        // usableHeight for the next page without undoing this break.
                        if (margins != null || pageFormat != null || referenceWidth > 0)
                            applyPageSpec(referenceWidth, pageFormat, margins);
                        if (pageBottom > s)
                            pageBottom = s;
                        // Breaks further down than this one are dropped. Example: registered [500,
                        // 900] and a new break at 700 leave [500, 700].
                        Iterator it=breakPositions.iterator();
                        while(it.hasNext())
                            if((((Integer)it.next()).intValue())>index)
                                it.remove();
                        // Only non-null values overwrite the pending settings; startNewPage clears
                        // both.
                        if(repeatCondition!=null)
                            pageBreakRepeatCondition=repeatCondition;
                        if(pageNumber!=null)
                            overriddenPageNumber=pageNumber;
                        breakPositions.add(new Integer(index));
                    }
                }
            } else {
                // A break rejected as a near duplicate still gets its page format.
                if (margins != null || pageFormat != null || referenceWidth > 0)
                    applyPageSpec(referenceWidth, pageFormat, margins);
            }
        }
    }


    public final void startNewPage() throws Exception {
        pageBreakRepeatCondition=null;
        overriddenPageNumber=null;
        scopeActive = false;
        breakThreshold = -1000000;

        // multi-part layout: continue in the next part instead of opening a new page
        if (!forcedPageBreak && columnCount > 1 && partIndex < columnCount - 1) {
            partIndex++;
            int printables = getPrintableAreaStart();
            // At least 1, so currentPageOffset always advances and a page never maps to the same
            // offset twice.
            if (printables <= 0)
                printables = 1;

            // Example: printable start 850 and offset 0 give 850, so document y 850 maps to page y
            // 0 of the next column.
            currentPageOffset += printables;
            currentY = 0;
            inlineFooterHeight = 0;
            inlineHeaderHeight = 0;
            // Example: unprintedTextAreaStart 830 and unprintedAreaStart 800 give 30, so content
            // in the first 30 units of the next column or page counts as already drawn and is
            // skipped.
            alreadyPrintedTextOffset = unprintedTextAreaStart - unprintedAreaStart;
            // Header and footer heights were just zeroed, so this equals usableHeight.
            pageBottom = usableHeight - inlineFooterHeight - inlineHeaderHeight;
            unprintedAreaStart = pageBottom;
            unprintedTextAreaStart = pageBottom;
            printableLimit = pageBottom;
            shiftCTM();
            return;
        }

        // The finished page is written first; if its content flag was never set, the last entry of
        // pages is then removed and pageCounter lowered.
        writePageStream();

        if(suppressBlankPages && !currentPage.getFlag() && pages.size()>0) {
            pages.remove(pages.size()-1);
            pageCounter--;
        }

        // The new page takes the current format, insets, reference width and scale, including any
        // changed by applyPageSpec.
        currentPage = new PageInfo(pageWidth, pageHeight, initialPageHeight, originalPageInsets, pageInsets,
            defaultPageWidth, scale, false);

        // Read before the markers are reset below, so it is the limit reached on the finished
        // page.
        int printables=getPrintableAreaStart();
        forcedPageBreak=false;
        if(printables<=0) printables=1;
        currentPageOffset+=printables;
        currentY=0;
        inlineFooterHeight=0;
        inlineHeaderHeight=0;
        alreadyPrintedTextOffset=unprintedTextAreaStart-unprintedAreaStart;
        pageBottom=usableHeight-inlineFooterHeight-inlineHeaderHeight;
        unprintedAreaStart=pageBottom;
        unprintedTextAreaStart=pageBottom;
        printableLimit=pageBottom;

        // A fresh prefix buffer before startPage, which appends the diagnostics to it on the first
        // page.
        objectBuffer=new StringBuffer();
        partIndex=0;
        startPage();
    }


    /**
     * Removes currentPage from pages; the currentPage field still refers to it afterwards.
     */
    public void removeCurrentPage() {
        pages.remove(currentPage);
    }


    /**
     * Opens the content stream of page index (0-based) directly, outside the normal page flow: an
     * open page is written first, pageCounter becomes index + 1 and the page offset is reset.
     */
    public void writeObjectHeader(int index, boolean background) throws IOException {
        if(pageOpen)
            writePageStream();
        pageCounter=index+1;
        currentPageOffset=0;
        objectBuffer=new StringBuffer();
        PdfObject pageObject=newObject();
        // The object header is written now; writePageStream writes the stream body under this
        // number later.
        write(new StringBuffer().append("").append(pageObject.number).append(" 0 obj\n%he/foo\n").toString());
        objectBuffer=new StringBuffer("q\n");
        // graphicsSaveDepth counts the "q" graphics-state saves still open in objectBuffer.
        graphicsSaveDepth=1;
        PageInfo page=new PageInfo(index, pageObject.number, background);
        currentPage=page;
        currentPage.setPageObject(pageObject);

        // Initial line width, color and cap go into contentBuffer, so they sit inside both saves
        // of the prefix.
        setLineWidth(-1.0F);
        setColor(currentColor, false);
        setLineCapSquare();
        pageOpen=true;

        // A second save, so graphicsSaveDepth is 2 and writePageStream closes both after the
        // content.
        objectBuffer.append("q\n");
        graphicsSaveDepth++;
        // A PageInfo tied to a source page takes that page's body height, scale and size, so later
        // layout on this page follows it.
        if (page.sourcePage != null) {
            pageBottom = page.sourcePage.bodyHeight;
            usableHeight = page.sourcePage.bodyHeight;
            scale = page.sourcePage.scaleFactor;
            pageHeight = page.sourcePage.pageHeight;
            pageWidth = page.sourcePage.pageWidth;
            if(scale==0.0F)
                scale=1.0F;
        }
    }


    /**
     * Stores header and footer marks and an optional page number on the current page; font and
     * size are read before the assignments and put back after them.
     */
    public final void setPageMarks(PD4PageMark headerMark, PD4PageMark footerMark, Integer pageNumberObj) {
        Type1Font f=currentFont;
        double d=fontSize;
        currentPage.headerMark=headerMark;
        currentPage.footerMark=footerMark;
        currentPage.pageNumberOverride=pageNumberObj;
        currentFont=f;
        fontSize=d;
    }


    public final void setFont(Font font) {
        Type1Font pdfFont = null;

        font.getName();
        String fontName=font.getName();
        // With embedding on, a TrueType font cached in FontRegistry under the lowercase name is
        // used and registered on the page as "TT" + lowercase name + style; otherwise a Type1Font
        // is resolved from the name and style.
        if (isFontEmbeddingEnabled()) {
            fontName = new StringBuffer().append("TT").append(font.getName().toLowerCase()).toString();
            TrueType tt = FontRegistry.getCachedFont(font.getName().toLowerCase());
            if (tt!=null) {
                pdfFont = getTrueTypeFont(font,tt);
                currentPage.setFont(new StringBuffer().append(fontName).append(font.getStyle()).toString(), pdfFont);
                currentFont = pdfFont;
                fontSize = font.getSize2D();
                // Fonts taken from the registry cache clear both flags; the FontFace overload sets
                // them from isItalic and isBold.
                syntheticItalic = false; syntheticBold = false;
                return;
            }
        }
        MELVATRO.debug(new StringBuffer().append("set font: ").append(fontName).toString());
        // resolveFontName maps the requested family and style to a font name, and getFont returns
        // the Type1Font cached under "name:style" or a new one.
        String useFont=resolveFontName(font.getName(), font.getStyle());
        pdfFont=getFont(useFont, font.getStyle());
        currentPage.setFont(new StringBuffer().append(useFont).append(font.getStyle()).toString(), pdfFont);
        currentFont=pdfFont;
        fontSize=font.getSize2D();
    }

    public void setFont(FontFace fontFace) {
        currentFontFace = fontFace;
        Type1Font pdfFont = null;
        // A null face only clears currentFontFace and leaves the current font and size unchanged.
        if (fontFace != null) {
            boolean ttf = isFontEmbeddingEnabled();
            // Without embedding, or when the face has no TrueType data, the Type1 path is taken;
            // its page key uses the font's index instead of the style.
            if (!ttf || fontFace.getTrueType() == null) {
                MELVATRO.debug(new StringBuffer().append("set font: ").append(fontFace.getFontName()).toString());
                String useFont=resolveFontName(fontFace.getFontName(), fontFace.getStyle());
                pdfFont=getFont(useFont, fontFace.getStyle());
                currentPage.setFont(new StringBuffer().append(useFont).append(pdfFont.getIndex()).toString(), pdfFont);
                currentFont=pdfFont;
                fontSize=fontFace.getSize();
            } else {
                // Embedded TrueType path; getTrueTypeFontByName keys the font as "TT" + name + ":"
                // + style.
                pdfFont = getTrueTypeFontByName(fontFace.getFontName(), fontFace.getStyle(), fontFace.getTrueType());
                currentPage.setFont(new StringBuffer().append(fontFace.getFontName()).append(fontFace.getStyle()).toString(), pdfFont);
                currentFont = pdfFont;
                fontSize = fontFace.getSize();
                syntheticItalic = fontFace.isItalic(); syntheticBold = fontFace.isBold();
            }
        }
    }


   /**
    * Looks the font up under "name:style"; a miss creates a Type1Font with this stream and a new
    * font number from dataCache.
    */
   private final Type1Font getFont(String fontName,int style) {
        Type1Font font=(Type1Font)fonts.get(new StringBuffer().append(fontName).append(":").append(style).toString());
        if(font==null)
            font=new Type1Font(fontName, style, this, dataCache.allocateFontNr());
        return font;
    }

   /**
    * The cache key is "TT" + name + ":" + style with the name as given, not lowercased; a miss
    * creates a TrueTypePdfFont that receives embedFontFiles.
    */
   private final Type1Font getTrueTypeFont(Font font, TrueType tt) {
        Type1Font fontInfo=(Type1Font)fonts.get(new StringBuffer().append("TT").append(font.getName()).append(":").append(font.getStyle()).toString());
        if(fontInfo==null)
            fontInfo=new TrueTypePdfFont(font.getName(), font.getStyle(), tt, this, embedFontFiles , dataCache.allocateFontNr());
        return fontInfo;
    }

    /**
     * Same as getTrueTypeFont for a face name and style instead of an AWT font.
     */
    private final Type1Font getTrueTypeFontByName(String name, int style, TrueType tt) {
        Type1Font fontInfo=(Type1Font)fonts.get(new StringBuffer().append("TT").append(name).append(":").append(style).toString());
        if(fontInfo==null)
            fontInfo=new TrueTypePdfFont(name, style, tt, this, embedFontFiles , dataCache.allocateFontNr());
        return fontInfo;
    }


   /**
    * 1-based number of the current page, which tags outlines, destinations, annotations, links,
    * form fields and graphics states.
    */
   public final int getPageCounter() {
        return pageCounter;
    }


    /**
     * Prepares the page stream before the first drawing operator: opens a page if none is open,
     * then adds the clip rectangle and CTM to objectBuffer once per stream. writePageStream clears
     * streamInitialized, so each page gets its own.
     */
    private final void initializeStream() {
        if(writingHeaderFooter) return;
        if(!pageOpen)
            try {startPage();} catch (IOException ioe) {}
        if(!streamInitialized) {
            appendClipRect();
            modifyCTM();
            streamInitialized=true;
        }
    }
    public void setEmbedFontFiles(boolean embed) {
        embedFontFiles = embed;
    }
    /**
     * Writes every page dictionary, the font objects they share and the form fields; the argument
     * is the page tree number each page names as /Parent.
     */
    private final void writePages(int pageTreeObjNumber) throws IOException {
        Type1Font fontInfo = null;
        // every page needs a content stream before page marks are drawn
        for (Iterator iter = pages.iterator(); iter.hasNext(); ) {
            Object page = iter.next();
            if (page instanceof PageInfo) {
                PageInfo p = (PageInfo)page;
                // A page with no content object gets an empty stream through beginPage, which also
                // replaces currentPage.
                if (p.pageObject == null) {
                    try {
                        p.setPageObject(beginPage());
                    } catch (Exception ex) {
                        throw new IOException(ex);
                    }
                }
            }
        }
        // Headers and footers are drawn for all pages before fonts are written, so the characters
        // they use are part of each font subset.
        for (Iterator it = pages.iterator(); it.hasNext(); ) {
            Object page = it.next();
            if (page instanceof PageInfo) {
                PageInfo p = (PageInfo)page;
                writingHeaderFooter = true;
                p.writeHeaderFooter(p.pageWidth, p.pageHeight, p.margins, documentTitle);
                writingHeaderFooter = false;
            }
        }
        Iterator ityi = fonts.values().iterator();
        while (ityi.hasNext()) {
            fontInfo = (Type1Font) ityi.next();
            // Embedded TrueType fonts are written as a subset of the characters used. Object
            // order: font file stream (with embedding), CIDSet stream (PDF/A only), font
            // descriptor, CID font, ToUnicode stream, then the Type0 font whose number pages
            // reference.
            if (isFontEmbeddingEnabled() && fontInfo instanceof TrueTypePdfFont) {
                String allChars = ((TrueTypePdfFont)fontInfo).getUsedChars();
                TrueType tt = ((TrueTypePdfFont)fontInfo).getTrueType();
                // PDF/A output must embed even an unused font, so at least one character is kept
                // in the subset.
                if (pdfa && (allChars == null || "".equals(allChars))) {
                    allChars = ".";
                }
                HashMap map = tt.setUsedChars(allChars, ((TrueTypePdfFont)fontInfo).getCharOptions());
                // When the subset yields no glyph, a Helvetica font object stands in.
                if (map.size() == 0) {
                    fontInfo.setObjectNumber(fontInfo.writeObject("Helvetica"));
                }
                else {
                    try {
                        int fontFile = -1;
                        // Without font file embedding no font file is written and the descriptor
                        // gets -1 in its place.
                        if (embedFontFiles) {
                            fontFile = writeStreamObject(tt.getOptimizedFontBytes(map),-1);
                        }
                        int cidSetRef = -1;
                        if (pdfa) {
                            cidSetRef = writeStreamObject(tt.getCIDSet(map),-1);
                        }
                        int descriptorRef = newObject().number;
                        StringBuffer fdBuf = objectHeader(descriptorRef);
                        fdBuf.append(tt.getFontDescriptor(fontFile, cidSetRef, embedFontFiles));
                        fdBuf.append(objectTrailer());
                        write(fdBuf.toString());
                        int cidFontRef = newObject().number;
                        StringBuffer fonBuf = objectHeader(cidFontRef);
                        String encRef = "Identity";
                        String regRef = "Adobe";
                        String encRefStr, orderStr;
                        // Encrypted strings are keyed by the number of the object that holds them.
                        // Here that is the CID font object cidFontRef, so both strings are encrypted
                        // with it and written as hex. Unencrypted output uses literal strings
                        // instead.
                        if (pdfCompressionLevel > 0 && encryptor != null) {
                            byte[] idb = encRef.getBytes();
                            encryptor.setObjectNumber(cidFontRef);
                            encryptor.encrypt(idb,idb);
                            String ids8 = toHex(idb);
                            encRefStr = "<"+ ids8 +">";
                            byte[] rb = regRef.getBytes();
                            encryptor.setObjectNumber(cidFontRef);
                            encryptor.encrypt(rb,rb);
                            String rbs = toHex(rb);
                            orderStr = "<"+ rbs +">";
                        }
                        else {
                            encRefStr = "(" + encRef + ")";
                            orderStr = "(" + regRef + ")";
                        }
                        String cidFont = tt.getCIDFontType2(descriptorRef,
                        map, encRefStr, orderStr, embedFontFiles);
                        // The width part of the CID font, from /DW on, goes into the diagnostics
                        // buffer when one is set.
                        if (diags != null && cidFont.indexOf("/DW") > 0) {
                            diags.append(cidFont.substring(cidFont.indexOf("/DW")).trim());
                            diags.append("\n----------------------\n");
                        }
                        fonBuf.append(cidFont);
                        fonBuf.append(objectTrailer());
                        write(fonBuf.toString());
                        String toUnicode = tt.getToUnicode(map);
                        byte[] ffb = toUnicode.getBytes("8859_1");
                        int toUnicodeRef = writeStreamObject(ffb, -1);
                        int fontBaseRef = newObject().number;
                        StringBuffer fbaBuf = objectHeader(fontBaseRef);
                        fbaBuf.append(tt.getFontBaseType(
                        cidFontRef, toUnicodeRef, embedFontFiles));
                        fbaBuf.append(objectTrailer());
                        write(fbaBuf.toString());
                        fontInfo.setObjectNumber(fontBaseRef);
                    } catch (IOException e) {
                        // A failed font write falls back to a Helvetica font object, so the pages
                        // still get a reference to write.
                        e.printStackTrace(System.err);
                        fontInfo.setObjectNumber(fontInfo.writeObject("Helvetica"));
                    }
                }
            }
            else {
                // Non-embedded fonts write a single font object.
                fontInfo.setObjectNumber(fontInfo.writeObject(null));
            }
        }
        for (Iterator iterator = pages.iterator(); iterator.hasNext(); ) {
            Object page = iterator.next();
            if (page instanceof PageInfo) {
                PageInfo page_info = (PageInfo)page;
                // Each tiling pattern looks up its image by name to get the image and soft mask
                // numbers, and is written with the page's body top-left corner (left margin, page
                // height minus top margin and header) and scale as origin.
                for (Iterator it = page_info.patterns.iterator();
                page_info.patterns != null && it.hasNext(); ) {
                    TilingPattern tp = (TilingPattern)it.next();
                    int reference = -1;
                    int softMaskRef = -1;
                    for(Iterator im = docImages.keySet().iterator(); im.hasNext();) {
                        ImageEntry ei = (ImageEntry) docImages.get(im.next());
                        if (ei.name == null) {
                            continue;
                        }
                        if (ei.name.equals(tp.imageName)) {
                            reference = ei.imageRef;
                            softMaskRef = ei.smaskRef;
                        }
                    }
                    tp.writePattern(reference, softMaskRef,
                    page_info.margins.left, page_info.pageHeight - page_info.margins.top
                    - page_info.headerHeight, page_info.scaleFactor);
                }
                // Page dictionary: resources first (color space, fonts, graphics states, patterns,
                // images, proc sets), then group, parent, contents, media box and annotations.
                PdfObject po = newObject();
                page_info.setObjectNumber(po.number);
                StringBuffer page_buf = new StringBuffer();
                page_buf.append(objectHeader(po.number).toString());
                page_buf.append("/Resources <<\n");
                if (page_info.patterns != null && page_info.patterns.size() > 0) {
                    // /PCSp is the pattern color space that the fill-with-pattern methods select
                    // with cs.
                    page_buf.append("\t/ColorSpace <</PCSp [/Pattern /DeviceRGB]>>\n");
                }
                Iterator it = page_info.fontsByName.values().iterator();
                boolean fonts_written = false;
                if (it.hasNext()) {
                    page_buf.append("\t/Font <<\n");
                    fonts_written = true;
                }
                for (; it.hasNext(); ) {
                    fontInfo = (Type1Font)it.next();
                    page_buf.append("\t\t/").append(fontInfo.getResourceName()).append(" ").append(fontInfo.getObjectNumber()).append(" 0 R\n");
                }
                if (fonts_written) {
                    page_buf.append("\t>>\n");
                }
                boolean egs_written = false;
                it = extGStates != null ? extGStates.iterator(): null;
                while(extGStates != null && it.hasNext()) {
                    GraphicsState gs = (GraphicsState)it.next();
                    // Graphics states are tagged with the 1-based pageCounter, while pageIndex is
                    // 0-based.
                    if (gs.pageNumber - 1 == page_info.pageIndex) {
                        if (!egs_written) {
                            page_buf.append("\t/ExtGState <<\n");
                            egs_written = true;
                        }
                        page_buf.append("\t\t").append(gs.getName())
                        .append(" ").append(gs.getObjectNumber()).append(" 0 R\n");
                    }
                }
                if (egs_written) {
                    page_buf.append("\t>>\n");
                }
                boolean pts_written = false;
                it = page_info.patterns != null ?
                page_info.patterns.iterator() : null;
                while (page_info.patterns != null && it.hasNext()) {
                    TilingPattern tp = (TilingPattern)it.next();
                    if (!pts_written) {
                        page_buf.append("\t/Pattern <<\n");
                        pts_written = true;
                    }
                    page_buf.append("\t\t").append(tp.name)
                    .append(" ").append(tp.objectRef.number).append(" 0 R\n");
                }
                if (pts_written) {
                    page_buf.append("\t>>\n");
                }
                HashSet plainImages = page_info.images;
                List images = new ArrayList(plainImages);
                // Sorted by name so the XObject entries come out in a stable order.
                Collections.sort(images, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        return ((ImageEntry)o1).name.compareTo(((ImageEntry)o2).name);
                    }
                });
                Iterator imags = images.iterator();
                boolean images_written = false;
                // The dictionary opens as soon as any image exists. It can end up empty if every
                // image has a negative imageRef.
                if (imags.hasNext()) {
                    page_buf.append("\t/XObject <<\n");
                    images_written = true;
                }
                for (; imags.hasNext(); ) {
                    ImageEntry im = (ImageEntry)imags.next();
                    // Images with no written object, shown by a negative imageRef, are left out.
                    if (im.imageRef < 0) {
                        continue;
                    }
                    page_buf.append("\t\t").append(im.name).append(" ").append(im.imageRef).append(" 0 R\n");
                    // An image with a soft mask gets a second entry named after it with "Mask"
                    // appended.
                    if (im.smaskRef > 0) {
                        page_buf.append("\t\t").append(im.name+"Mask").append(" ").append(im.smaskRef).append(" 0 R\n");
                    }
                }
                if (images_written) {
                    page_buf.append("\t>>\n");
                }
                page_buf.append("\t/ProcSet [/PDF /Text /ImageB /ImageC /ImageI]\n");
                page_buf.append(">>\n");
                // The transparency group goes on every page unless the output is PDF/A and the
                // page uses no graphics state.
                if (!pdfa || egs_written) {
                    page_buf.append("\t/Group <</Type /Group /S /Transparency /I false /CS /DeviceRGB /K false>>\n");
                }
                page_buf.append("/Type /Page\n");
                page_buf.append("/Parent ").append(pageTreeObjNumber).append(" 0 R\n");
                int header = page_info.getHeaderFooterObject();
                List footers = page_info.getPageRefs();
                List headers = page_info.getAnnotRefs();
                // With any extra stream /Contents becomes an array: the getAnnotRefs streams, the
                // main stream, the getPageRefs streams, then the header-footer object.
                if (header <= 0 && footers.isEmpty() && headers == null) {
                    page_buf.append("/Contents ").append(page_info.pageObject.number).append(" 0 R\n");
                }
                else {
                    page_buf.append("/Contents [\n");
                    if (headers != null && !headers.isEmpty()) {
                        for (Iterator footerIt = headers.iterator();
                        footerIt.hasNext(); ) {
                            String footerRef = (String) footerIt.next();
                            page_buf.append(footerRef).append(" 0 R\n");
                        }
                    }
                    page_buf.append(page_info.pageObject.number).append(" 0 R\n");
                    if (!footers.isEmpty()) {
                        for (Iterator footerIt = footers.iterator();
                        footerIt.hasNext(); ) {
                            String footer = (String) footerIt.next();
                            page_buf.append(footer).append(" 0 R\n");
                        }
                    }
                    if (header > 0) {
                        page_buf.append(header).append(" 0 R\n");
                    }
                    page_buf.append("\n]\n");
                }
                page_buf.append("/MediaBox [0 0 ").append(page_info.pageWidth).append(" ").append(page_info.pageHeight).append("]\n");
                StringBuffer annotations = null;
                // Link annotations carry a 1-based page number and are matched with pageIndex + 1;
                // attachments and form fields come from the page itself.
                for (Iterator linkIt = hyperlinks.iterator(); linkIt.hasNext(); ) {
                    LinkAnnotation link = (LinkAnnotation)linkIt.next();
                    if (link.pageNumber == page_info.pageIndex + 1) {
                        if (annotations == null) {
                            annotations = new StringBuffer("/Annots [ ");
                        }
                        annotations.append(link.object.number).append(" 0 R ");
                    }
                }
                if (page_info.attachments != null) {
                    if (annotations == null) {
                        annotations = new StringBuffer("/Annots [ ");
                    }
                    for (Iterator attachIt = page_info.attachments.iterator();
                    attachIt.hasNext(); ) {
                        FileAttachment fflb = (FileAttachment) attachIt.next();
                        annotations.append(fflb.object.number);
                        annotations.append(" 0 R ");
                    }
                }
                if (page_info.formFields != null) {
                    if (annotations == null) {
                        annotations = new StringBuffer("/Annots [ ");
                    }
                    for (Iterator fog = page_info.formFields.iterator(); fog.hasNext(); ) {
                        FormField field = (FormField)fog.next();
                        annotations.append(field.object.number);
                        annotations.append(" 0 R ");
                    }
                }
                if (annotations != null) {
                    annotations.append("]\n");
                    page_buf.append(annotations.toString());
                }
                page_buf.append(objectTrailer());
                write(page_buf.toString());
            }
        }
        // Form fields are written after all page dictionaries so each field can name its page's
        // object number.
        if (formElements != null) {
            for (Iterator iterator = pages.iterator(); iterator.hasNext(); ) {
                Object page = iterator.next();
                if (page instanceof PageInfo) {
                    PageInfo page_info = (PageInfo)page;
                    for (Iterator it = formElements.iterator(); it.hasNext(); ) {
                        FormField formElement = (FormField) it.next();
                        if (formElement.pageRef != page_info.pageIndex + 1) {
                            continue;
                        }
                        // A radio group writes one On and one Off appearance, and every option
                        // shares them.
                        if ( formElement.fieldType == RADIO_TYPE ) {
                            PdfObject apOn = formElement.writeAppearance(
                            formElement.bounds.width,
                            formElement.bounds.height,
                            1);
                            PdfObject apOf = formElement.writeAppearance(
                            formElement.bounds.width,
                            formElement.bounds.height,
                            2);
                            Iterator fi = formElement.kids.iterator();
                            while (fi.hasNext()) {
                                FormField f = (FormField) fi.next();
                                // a radio option takes its Off appearance first, then the
                                // one of its own value
                                f.writeField(
                                apOf,
                                apOn,
                                null,
                                page_info.objectNumber );
                            }
                            // the parent element gets no appearance
                            formElement.writeField(null, null, null, page_info.objectNumber);
                        }
                        else {
                            // Other fields write three appearances and pass them as the first
                            // three arguments of writeField.
                            formElement.writeField(
                            formElement.writeAppearance(
                            formElement.bounds.width,
                            formElement.bounds.height, 1),
                            formElement.writeAppearance(
                            formElement.bounds.width,
                            formElement.bounds.height, 2),
                            formElement.writeAppearance(
                            formElement.bounds.width,
                            formElement.bounds.height, 3),
                            page_info.objectNumber );
                        }
                    }
                }
            }
        }
    }

    /**
     * Reserves the page tree number first so each page dictionary can name it as /Parent, writes
     * the pages, then writes the tree itself.
     */
    private final int writePageTree() throws IOException {
        PdfObject obj = newObject();
        writePages(obj.number);
        // The offset is recorded now, after the page objects, because the tree's own bytes start
        // here.
        obj.updateOffset();
        StringBuffer buf = new StringBuffer();
        buf.append(objectHeader(obj.number).toString());
        buf.append("/Type /Pages\n");
        // /Count is the size of pages, which includes merged page dictionaries.
        buf.append("/Count ").append(pages.size()).append("\n");
        buf.append("/Kids [\n");
        boolean pldoc = false;
        for (Iterator iterator = pages.iterator(); iterator.hasNext(); ) {
            Object page = iterator.next();
            if (page instanceof PageInfo) {
                buf.append(((PageInfo)page).objectNumber).append(" 0 R\n");
            }
            else if (page instanceof org.wellarel.melvatro.pdf.parser.ParsedPages.PdfDictionary) {
                buf.append(((org.wellarel.melvatro.pdf.parser.ParsedPages.PdfDictionary)page).objectNumber).append(" 0 R\n");
                pldoc = true;
            }
        }
        buf.append("]\n");
        buf.append(objectTrailer());
        write(buf.toString());
        // Merged pages are copied after the tree, each with the tree as parent, together with the
        // objects they reference.
        if (pldoc) {
            for (Iterator iterator = pages.iterator(); iterator.hasNext(); ) {
                Object page = iterator.next();
                if (page instanceof org.wellarel.melvatro.pdf.parser.ParsedPages.PdfDictionary) {
                    writeDictionary((org.wellarel.melvatro.pdf.parser.ParsedPages.PdfDictionary)page, true, obj.number);
                }
            }
        }
        // Link annotation objects come last; their numbers were already listed in the pages'
        // /Annots.
        for (Iterator iterator = hyperlinks.iterator(); iterator.hasNext(); ) {
            LinkAnnotation l = (LinkAnnotation)iterator.next();
            l.writeLink();
        }
        return obj.number;
    }
    /**
     * Writes one object per named destination, a name array holding the names, and a dictionary
     * whose /Dests points at it; returns that dictionary's number for the catalog's /Names, or -1
     * when no destination map exists.
     */
    private int writeDestinations() {
        if (destinations != null) {
            for (Iterator it = destinations.keySet().iterator(); it.hasNext(); ) {
                ((Destination)destinations.get(it.next())).writeDestination();
            }
            PdfObject namesObject = newObject();
            StringBuffer refs = new StringBuffer();
            refs.append(objectHeader(namesObject.number).toString());
            refs.append("/Names [");
            write(refs.toString());
            flush();
            // mergeAfter decides whether this document's destinations come before or after
            // the entries taken from the parsed document.
            if (mergeAfter) {
                for (Iterator it = destinations.keySet().iterator(); it.hasNext(); ) {
                    ((Destination)destinations.get(it.next())).writeName(namesObject.number);
                }
            }
            if (parsedDocument != null) {
                HashMap refMap = parsedDocument.getReferenceMap();
                for (Iterator rm = refMap.keySet().iterator(); rm.hasNext(); ) {
                    Object k = rm.next();
                    // Only string keys of the parsed document's map become name
                    // entries. Their targets are registered before they are written.
                    if (k instanceof org.wellarel.melvatro.pdf.parser.ParsedPages.PdfString) {
                        org.wellarel.melvatro.pdf.parser.ParsedPages.PdfString ix = (org.wellarel.melvatro.pdf.parser.ParsedPages.PdfString)k;
                        org.wellarel.melvatro.pdf.parser.ParsedPages.PdfReference rn = (org.wellarel.melvatro.pdf.parser.ParsedPages.PdfReference)refMap.get(k);
                        registerReferences(rn);
                        write("\n\t");
                        // The name is written as text encoded under the names object's number,
                        // followed by the renumbered reference.
                        write(toPdfText(ix.getValue(), namesObject.number, true));
                        write(" ");
                        write(rn.toString());
                    }
                }
            }
            if (!mergeAfter) {
                for (Iterator it = destinations.keySet().iterator(); it.hasNext(); ) {
                    ((Destination)destinations.get(it.next())).writeName(namesObject.number);
                }
            }
            write("\n]\n");
            write(objectTrailer());
            flush();
            int namesId = namesObject.number;
            PdfObject destsObject = newObject();
            refs = new StringBuffer();
            refs.append(objectHeader(destsObject.number).toString());
            refs.append("/Dests ").append(namesId).append(" 0 R\n");
            write(refs.toString() + objectTrailer());
            flush();
            return destsObject.number;
        }
        return -1;
    }

    /**
     * Writes the /Differences encoding that the AcroForm resources list as PDFDocEncoding; only
     * when form fields exist, -1 otherwise.
     */
    private int writeEncoding() {
        if (formElements != null) {
            PdfObject encObj = newObject();
            StringBuffer eoStrB = new StringBuffer();
            eoStrB.append(objectHeader(encObj.number).toString());
            eoStrB.append("/Type /Encoding /Differences ");
            eoStrB.append("[24 /breve /caron /circumflex /dotaccent /hungarumlaut /ogonek /ring /tilde 39 /quotesingle 96 /grave 128 /bullet /dagger /daggerdbl /ellipsis /emdash /endash /florin /fraction /guilsinglleft /guilsinglright /minus /perthousand /quotedblbase /quotedblleft /quotedblright /quoteleft /quoteright /quotesinglbase /trademark /fi /fl /Lslash /OE /Scaron /Ydieresis /Zcaron /dotlessi /lslash /oe /scaron /zcaron 160 /Euro 164 /currency 166 /brokenbar 168 /dieresis /copyright /ordfeminine 172 /logicalnot /.notdef /registered /macron /degree /plusminus /twosuperior /threesuperior /acute /mu 183 /periodcentered /cedilla /onesuperior /ordmasculine 188 /onequarter /onehalf /threequarters 192 /Agrave /Aacute /Acircumflex /Atilde /Adieresis /Aring /AE /Ccedilla /Egrave /Eacute /Ecircumflex /Edieresis /Igrave /Iacute /Icircumflex /Idieresis /Eth /Ntilde /Ograve /Oacute /Ocircumflex /Otilde /Odieresis /multiply /Oslash /Ugrave /Uacute /Ucircumflex /Udieresis /Yacute /Thorn /germandbls /agrave /aacute /acircumflex /atilde /adieresis /aring /ae /ccedilla /egrave /eacute /ecircumflex /edieresis /igrave /iacute /icircumflex /idieresis /eth /ntilde /ograve /oacute /ocircumflex /otilde /odieresis /divide /oslash /ugrave /uacute /ucircumflex /udieresis /yacute /thorn /ydieresis ]");
            write(eoStrB.toString());
            flush();
            write(objectTrailer());
            return encObj.number;
        }
        return -1;
    }

    /**
     * encodingNumber must be the number returned by writeEncoding, because the font refers to it
     * as its encoding.
     */
    private int writeFormHelvFont(int encodingNumber) {
        if (formElements != null) {
            PdfObject fontObject = newObject();
            StringBuffer eohelvStrB = new StringBuffer();
            eohelvStrB.append(objectHeader(fontObject.number).toString());
            // A Type1 Helvetica font under the resource name FormHelv, which the AcroForm default
            // appearance selects.
            eohelvStrB.append("/Name /FormHelv /Subtype /Type1 /Encoding ");
            eohelvStrB.append(encodingNumber);
            eohelvStrB.append(" 0 R /Type /Font /BaseFont /Helvetica");
            write(eohelvStrB.toString());
            flush();
            write(objectTrailer());
            return fontObject.number;
        }
        return -1;
    }

    /**
     * fontNumber is the FormHelv font and encodingNumber is the encoding; the order matters
     * because they are placed in different /DR entries.
     */
    private int writeFormFields(int fontNumber, int encodingNumber) {
        if (formElements != null) {
            PdfObject acroFormObject = newObject();
            StringBuffer eoffStrB = new StringBuffer();
            eoffStrB.append(objectHeader(acroFormObject.number).toString());
            eoffStrB.append("/Fields [");
            write(eoffStrB.toString());
            flush();
            // Only group and standalone fields are listed; radio options are kids of their group,
            // and addFormElement keeps them out of formElements.
            for (Iterator iterator = formElements.iterator(); iterator.hasNext(); ) {
                FormField field = (FormField)iterator.next();
                write(field.object.number + " 0 R ");
            }
            // In the default appearance a font size of 0 asks viewers to size field text
            // automatically. The text and choice fields carry no appearance stream, so viewers
            // are asked to build them.
            String acroStr = "]\n/DR <</Encoding <</PDFDocEncoding "+ encodingNumber +" 0 R >>/Font <</FormHelv "+ fontNumber +" 0 R /ZaDb <</Type /Font /Subtype /Type1 /BaseFont /ZapfDingbats>> >> >>\n/DA (/FormHelv 0 Tf 0 g )\n/NeedAppearances true\n";
            write(acroStr);
            write(objectTrailer());
            return acroFormObject.number;
        }
        return -1;
    }

	/**
	 * Writes the outline tree (own and imported outline items) and returns the
	 * number of the /Outlines object, or -1 if there are no outlines.
	 */
	private final int writeOutlines() throws IOException {
		Outline firstImported = null;
		Outline lastImported = null;
		int importedCount = 0;
		if (importedOutlines != null) {
			// Each imported top-level outline becomes a level-1 Outline; the one without /Prev is
			// the first imported sibling and the one without /Next the last.
			for (ParsedPages.PdfDictionary dictionary : (Vector<ParsedPages.PdfDictionary>) importedOutlines) {
				Outline item = new Outline(dictionary);
				item.level = 1;
				if (dictionary.getEntry("Prev") == null) {
					firstImported = item;
				}
				if (dictionary.getEntry("Next") == null) {
					lastImported = item;
				}
				if (outlines == null) {
					outlines = new ArrayList<>();
				}
				outlines.add(item);
				importedCount++;
			}
			// point the imported siblings' references to their renumbered objects
			for (ParsedPages.PdfDictionary dictionary : (Vector<ParsedPages.PdfDictionary>) importedOutlines) {
				// Sibling links are pointed at the new numbers of the dictionaries they named in
				// the merged document.
				ParsedPages.PdfReference prev = (ParsedPages.PdfReference) dictionary.getEntry("Prev");
				if (prev != null) {
					prev.targetNumber = ((ParsedPages.PdfDictionary) parsedDocument.getObject(prev.sourceNumber)).objectNumber;
				}
				ParsedPages.PdfReference next = (ParsedPages.PdfReference) dictionary.getEntry("Next");
				if (next != null) {
					next.targetNumber = ((ParsedPages.PdfDictionary) parsedDocument.getObject(next.sourceNumber)).objectNumber;
				}
			}
		}
		if (outlines != null) {
			Outline first = null;
			Outline last = null;
			int topCount = 0;
			// Indexed by levels 1 to 6; writeOutline receives it to know which levels occur.
			boolean[] usedLevels = new boolean[7];
			usedLevels[6] = false;
			usedLevels[5] = false;
			usedLevels[4] = false;
			usedLevels[3] = false;
			usedLevels[2] = false;
			usedLevels[1] = false;
			Outline root = null;
			// Becomes the smallest level of a non-placeholder own item, or stays 6 when none lies
			// below 6.
			int topLevel = 6;
			// find the highest level used by the document's own outline items
			for (Object o : outlines) {
				if (!(o instanceof Outline)) {
					continue;
				}
				Outline item = (Outline) o;
				if (item.placeholder || item.imported != null || item.level >= topLevel) {
					continue;
				}
				topLevel = item.level;
				if (topLevel == 1) {
					break;
				}
			}
			for (Object o : outlines) {
				if (o instanceof Outline) {
					Outline item = (Outline) o;
					usedLevels[item.level] = true;
					if (item.level == topLevel && item.imported == null) {
						// The root is the first own top-level item in list order; first and last
						// are those with no previous or next sibling. Imported items are chained
						// to them below.
						if (root == null) {
							root = item;
						}
						if (item.prev < 0) {
							first = item;
						}
						if (item.next < 0) {
							last = item;
						}
						topCount++;
					}
				}
			}
			if (firstImported != null && lastImported != null) {
				if (!mergeAfter) {
					// imported items go in front of the own ones
					if (first != null) {
						first.prev = lastImported.object.number;
						lastImported.next = first.object.number;
					}
					first = firstImported;
					if (last == null) {
						last = lastImported;
					}
				} else {
					// imported items follow the own ones
					if (last != null) {
						last.next = firstImported.object.number;
						firstImported.prev = last.object.number;
					}
					last = lastImported;
					if (first == null) {
						first = firstImported;
					}
				}
			}
			PdfObject outlinesObject = newObject();
			int count;
			// A single own top-level item with key -1 is not shown itself: the tree starts at its
			// children, descending through any chain of single children that also have key -1, and
			// imported items are added under it.
			if (topCount == 1 && root != null && root.key == -1) {
				// a single root without a target: descend to the first level that has one
				while (root.children.size() == 1 && ((Outline) root.children.get(0)).key == -1) {
					root = (Outline) root.children.get(0);
				}
				for (Object o : outlines) {
					if (o instanceof Outline) {
						Outline item = (Outline) o;
						if (item.imported != null) {
							root.addChild(item);
							registerReferences(item.imported);
						}
					}
				}
				// /Count adds the imported items to the own top-level count.
				count = topCount + importedCount;
				first = null;
				Iterator iterator = root.children.iterator();
				while (iterator.hasNext()) {
					Outline item = (Outline) iterator.next();
					if (item.imported != null) {
						// An imported item whose /Parent was not renumbered gets as parent the
						// Outline built from that parent dictionary.
						ParsedPages.PdfReference parent = (ParsedPages.PdfReference) item.imported.getEntry("/Parent");
						if (parent != null && parent.targetNumber < 0) {
							ParsedPages.PdfObject parentEntry = parsedDocument.getObject(parent.sourceNumber);
							Iterator iterator1 = outlines.iterator();
							while (iterator1.hasNext()) {
								Object o = iterator1.next();
								if (o instanceof Outline) {
									Outline candidate = (Outline) o;
									if (candidate.imported == parentEntry) {
										item.parent = candidate;
									}
								}
							}
						}
					}
					item.writeOutline(outlinesObject.number, usedLevels);
					if (first == null) {
						first = item;
					}
					last = item;
				}
			} else {
				// Imported items first get their links resolved; only level-1 items are written in
				// this loop, and afterwards the objects the imported dictionaries reference are
				// copied.
				for (Outline item : (List<Outline>) outlines) {
					if (item.imported != null) {
						resolveOutlineLinks(item, outlinesObject.number);
					}
					if (item.level == 1) {
						item.writeOutline(outlinesObject.number, usedLevels);
					}
				}
				for (Outline item : (List<Outline>) outlines) {
					if (item.imported != null) {
						writeDictionaryEntries(item.imported);
					}
				}
				count = topCount + importedCount;
			}
			// The /Outlines offset is recorded after its items, where its own bytes start; /First
			// and /Last are -1 when no item qualified.
			outlinesObject.updateOffset();
			StringBuffer buffer = new StringBuffer();
			buffer.append(objectHeader(outlinesObject.number).toString());
			buffer.append("/Count ").append(count).append("\n");
			buffer.append("/Type /Outlines\n");
			buffer.append("/First ").append(first != null ? first.object.number : -1).append(" 0 R\n");
			buffer.append("/Last ").append(last != null ? last.object.number : -1).append(" 0 R\n");
			buffer.append(objectTrailer());
			write(buffer.toString());
			return outlinesObject.number;
		}
		return -1;
	}

	/**
	 * Writes the pending document resources and the /Catalog object; returns its number.
	 */
	private final int writeCatalog() throws IOException {
		// ICC profiles and graphics states are written first, ahead of the images and pages that
		// refer to them.
		if (image2ColorProfileMap != null) {
			for (IccProfileEntry profile : (Collection<IccProfileEntry>) image2ColorProfileMap.values()) {
				profile.writeProfile();
			}
		}
		if (extGStates != null) {
			for (GraphicsState state : (List<GraphicsState>) extGStates) {
				state.writeGState();
			}
		}
		Collection collection = docImages.values();
		List list = new ArrayList<>(collection);
		// Images are written in key order, before the page tree, so every imageRef and smaskRef is
		// known when the page resources list them.
		Collections.sort(list, new Comparator() {
			public int compare(Object o, Object o1) {
				return ((ImageEntry) o).key.compareTo(((ImageEntry) o1).key);
			}
		});
		for (ImageEntry image : (List<ImageEntry>) list) {
			if (image.isReleased()) {
				continue;
			}
			if (image.data != null) {
				PdfObject imageObject = newObject();
				image.imageRef = imageObject.number;
				write(new StringBuffer().append("").append(imageObject.number).append(" 0 obj\n").toString());
				flush();
				if (image.rawData != null) {
					image.writeStream(imageObject.number);
				} else {
					image.writeJpeg(imageObject.number, interpolateImages);
				}
				write("endobj\n");
				continue;
			}
			PdfObject maskObject = newObject();
			image.smaskRef = maskObject.number;
			write(new StringBuffer().append("").append(maskObject.number).append(" 0 obj\n").toString());
			PixelGrabber grabber = image.loadImage(maskObject.number);
			write("endobj\n");
			// In PDF/A output the mask object is written, but pages do not reference it.
			if (pdfa) {
				image.smaskRef = -1;
			}
			PdfObject imageObject = newObject();
			image.imageRef = imageObject.number;
			write(new StringBuffer().append("").append(imageObject.number).append(" 0 obj\n").toString());
			image.writeImage(imageObject.number, grabber, interpolateImages);
			write("endobj\n");
		}
		if (annotations != null) {
			for (FileAttachment annotation : (List<FileAttachment>) annotations) {
				Object o = null;
				// An annotation without data writes only itself; one with data writes its
				// parameters, the embedded file and the file specification, and when it has a
				// subtype also two appearance XObjects of its rectangle's size before the
				// annotation.
				if (annotation.isDataless()) {
					annotation.writeAnnotation(-1, -1, -1);
					continue;
				}
				PdfObject annotationObject = newObject();
				annotation.writeParams(annotationObject);
				PdfObject appearanceObject = newObject();
				annotation.writeEmbeddedFile(appearanceObject, annotationObject.number);
				flush();
				PdfObject fileObject = newObject();
				annotation.writeFileSpec(fileObject, appearanceObject.number);
				if (annotation.subtype != null) {
					PdfObject normalObject = newObject();
					annotation.writeFormXObject(normalObject, annotation.rect.width, annotation.rect.height);
					PdfObject rolloverObject = newObject();
					annotation.writeFormXObject(rolloverObject, annotation.rect.width, annotation.rect.height);
					annotation.writeAnnotation(fileObject.number, normalObject.number, rolloverObject.number);
				}
			}
		}
		// Page tree, outlines and destinations follow the resources; form objects come last, with
		// the encoding number passed to both the font and the AcroForm.
		int pagesNumber = writePageTree();
		int outlinesNumber = writeOutlines();
		int namesNumber = writeDestinations();
		int acroFormNumber = -1;
		if (formElements != null) {
			int encodingNumber = writeEncoding();
			acroFormNumber = writeFormFields(writeFormHelvFont(encodingNumber), encodingNumber);
		}
		int metadataNumber = -1;
		if (!pdfa && userDefinedProperties != null) {}
		PdfObject catalogObject = newObject();
		StringBuffer buffer = new StringBuffer();
		buffer.append(objectHeader(catalogObject.number).toString());
		buffer.append("/Pages ").append(pagesNumber).append(" 0 R\n");
		buffer.append("/Type /Catalog\n");
		if (outlinesNumber > 0) {
			buffer.append("/Outlines ").append(outlinesNumber).append(" 0 R\n");
			buffer.append("/PageMode /UseOutlines\n");
		}
		if (metadataNumber > 0) {
			buffer.append("/Metadata ").append(metadataNumber).append(" 0 R\n");
		}
		if (documentTitle != null) {
			buffer.append("/ViewerPreferences <</DisplayDocTitle true>>\n");
		}
		if (namesNumber > 0) {
			buffer.append("/Names ").append(namesNumber).append(" 0 R\n");
		}
		if (acroFormNumber > 0) {
			buffer.append("/AcroForm ").append(acroFormNumber).append(" 0 R\n");
		}
		String openScript = "";
		// Script actions go into /AA, except those named OpenAction, whose scripts are joined and
		// written as /OpenAction.
		if (jsActions != null && jsActions.size() > 0) {
			buffer.append("/AA <<");
			for (JavaScriptAction action : (List<JavaScriptAction>) jsActions) {
				// open actions are collected into the catalog's /OpenAction
				if ("OpenAction".equalsIgnoreCase(action.getName())) {
					openScript = new StringBuffer().append(openScript).append(action.getScript()).toString();
					continue;
				}
				buffer.append(action.toEntry(catalogObject.number));
			}
			buffer.append(">>\n");
		}
		// Example: openAction "printdialog" adds this.print(true) to the open script;
		// "silentprint" adds a print call with no dialog.
		if (openAction != null) {
			if (openAction.indexOf("printdialog") >= 0) {
				openScript = new StringBuffer().append(openScript).append("this.print(true);").toString();
			} else if (openAction.indexOf("silentprint") >= 0) {
				openScript = new StringBuffer().append(openScript).append("this.print({bUI: false, bSilent: true});").toString();
			}
		}
		if (openScript.length() > 0) {
			// The script is encoded with the catalog's number, which encrypted strings need.
			buffer.append(new StringBuffer().append("/OpenAction <</JS ").append(toPdfString(openScript, catalogObject.number)).append("\n")
					.toString());
			buffer.append("/S /JavaScript>>\n");
		}
		// melvatro.document.view.mode selects /PageLayout, ignoring case; an unknown value or no
		// properties give /OneColumn.
		if (properties != null) {
			String property = properties.getProperty("melvatro.document.view.mode");
			String layout = null;
			if ("SinglePage".equalsIgnoreCase(property)) {
				layout = "SinglePage";
			} else if ("OneColumn".equalsIgnoreCase(property)) {
				layout = "OneColumn";
			} else if ("TwoColumnLeft".equalsIgnoreCase(property)) {
				layout = "TwoColumnLeft";
			} else if ("TwoColumnRight".equalsIgnoreCase(property)) {
				layout = "TwoColumnRight";
			} else if ("TwoPageLeft".equalsIgnoreCase(property)) {
				layout = "TwoPageLeft";
			} else if ("TwoPageRight".equalsIgnoreCase(property)) {
				layout = "TwoPageRight";
			}
			if (layout != null) {
				buffer.append(new StringBuffer().append("/PageLayout /").append(layout).append("\n").toString());
			} else {
				buffer.append("/PageLayout /OneColumn\n");
			}
		} else {
			buffer.append("/PageLayout /OneColumn\n");
		}
		buffer.append(objectTrailer());
		write(buffer.toString());
		return catalogObject.number;
	}

	/**
	 * Writes the document information dictionary; returns its object number.
	 */
	private final int writeInfo() throws IOException {
		// The creation date comes from formatDate with the constructor's properties.
		String creationDate = formatDate(properties, false);
		PdfObject infoObject = newObject();
		StringBuffer buffer = new StringBuffer();
		buffer.append(objectHeader(infoObject.number).toString());
		write(buffer.toString());
		String defaultName = getProducer();
		String encoded = null;
		// usedDefault records whether /Creator fell back to the producer name. If it did, encoded
		// keeps that value and only a producer property overwrites it; if not, encoded is cleared.
		// Either way /Producer is melvatro.producer.application when set and the producer name
		// otherwise.
		int usedDefault = 0;
		try {
			String property = System.getProperty("melvatro.creator.application", null);
			if (property != null && property.length() > 0) {
				encoded = toPdfText(property, infoObject.number, false);
			}
		} catch (Throwable t) {}
		if (encoded == null) {
			encoded = toPdfText(defaultName, infoObject.number, false);
			usedDefault = 1;
		}
		write("/Creator ");
		write(encoded);
		write("\n");
		if (usedDefault == 0) {
			encoded = null;
		}
		try {
			String property = System.getProperty("melvatro.producer.application", null);
			if (property != null && property.length() > 0) {
				encoded = toPdfText(property, infoObject.number, false);
			}
		} catch (Throwable t) {}
		if (encoded == null) {
			encoded = toPdfText(defaultName, infoObject.number, false);
		}
		write("/Producer ");
		write(encoded);
		write("\n");
		// Optional entries are written only when set; each string is encoded under the info
		// object's number so encryption can apply.
		if (authorName != null) {
			write("/Author ");
			write(toPdfText(authorName, infoObject.number, false));
			write("\n");
		}
		if (documentTitle != null) {
			write("/Title ");
			write(toPdfText(documentTitle, infoObject.number, false));
			write("\n");
		}
		if (keywords != null) {
			write("/Keywords ");
			write(toPdfText(keywords, infoObject.number, false));
			write("\n");
		}
		if (description != null) {
			write("/Subject ");
			write(toPdfText(description, infoObject.number, false));
			write("\n");
		}
		write("/CreationDate (");
		// With encryption the date bytes are encrypted in place under this object's number and
		// written with ( ) \ and CR escaped, as any literal string.
		if (encryptor != null && pdfCompressionLevel > 0) {
			flush();
			byte[] bytes = creationDate.getBytes();
			encryptor.setObjectNumber(infoObject.number);
			encryptor.encrypt(bytes, bytes);
			write(escapeString(new String(bytes, "ISO-8859-1")));
		} else {
			write(creationDate);
		}
		write(")\n");
		if (userDefinedProperties != null) {
			// Keys become name objects through encodeName; values are encoded as text like the
			// entries above.
			for (String key : (Set<String>) userDefinedProperties.keySet()) {
				String value = (String) userDefinedProperties.get(key);
				// internal entries are not written out
				if (key.startsWith("%%%")) {
					continue;
				}
				String name = encodeName(key);
				write(new StringBuffer().append("/").append(name).append(" ").toString());
				flush();
				write(toPdfText(value, infoObject.number, false));
				write("\n");
			}
		}
		write(objectTrailer());
		return infoObject.number;
	}

	/**
	 * Begins a page content stream object: an open page is finished first, the object header is
	 * written at once, and writePageStream later writes the stream body under the same number.
	 */
	protected final PdfObject startPage() throws IOException {
        if (pageOpen) {
            writePageStream();
        }

        PdfObject pageObject = newObject();

        write(pageObject.number + " 0 obj\n");
        currentPage.setPageObject(pageObject);

        // Width -1 re-emits the current stroke width; width, color and line cap open every page's
        // content.
        setLineWidth(-1f);
        setColor(currentColor, false);

        setLineCapSquare();

        // Diagnostics go into the first page only, unless melvatro.disable.diag is "true" in any
        // case; diagnostics must be non-null by then.
        if (pageCounter == 1) {
			String disable_diag = null;
            try {
                disable_diag = System.getProperty("melvatro.disable.diag");
            } catch (Throwable t) {}
			if (disable_diag == null || !disable_diag.equalsIgnoreCase("true")) {
                objectBuffer.append(diagnostics.toString());
            }
        }

        pageOpen = true;
        return pageObject;
	}

	/**
	 * Clips to the page body in points. Example: a 595 x 842 page with margins top 25, left 50,
	 * bottom 25, right 25 and no header or footer gives "50 25 520 792 re W n"; with columns the
	 * width is columnWidth.
	 */
	protected final void appendClipRect() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(currentPage.margins.left).append(" ");
		buffer.append(currentPage.margins.bottom + currentPage.footerHeight).append(" ");
		if (columnWidth > 0 && !currentPageLocked) {
			buffer.append(columnWidth).append(" ");
		} else {
			buffer.append(currentPage.pageWidth - currentPage.margins.left - currentPage.margins.right).append(" ");
		}
		buffer.append(currentPage.pageHeight - currentPage.margins.top - currentPage.margins.bottom - currentPage.footerHeight - currentPage.headerHeight).append(" re W n\n");
		objectBuffer.append(buffer.toString());
	}

	/**
	 * Maps document units to page points with y growing downward from the body's top-left corner.
	 * Example: scale about 0.874, left margin 50, page height 842, top margin 25 and no header
	 * give a matrix of scale, 0, 0, -scale, 50, 817.
	 */
	public final void modifyCTM() {
		StringBuffer buffer = new StringBuffer();
        buffer.append("% modifyCTM\n");
		buffer.append(formatNumber(scale)).append(" 0 0 ").append(formatNumber(-scale)).append(" ");
		buffer.append(currentPage.margins.left).append(" ");
		buffer.append(pageHeight - currentPage.margins.top - currentPage.headerHeight).append(" cm\n");

		objectBuffer.append(buffer.toString());
	}

	/**
	 * specific for multi-column flow
	 */
	private final void shiftCTM() {
		// Example: columnWidth 250, gap 20 and partIndex 1 put the clip and origin at x 50 + 270 =
		// 320 with left margin 50. It writes to contentBuffer because the page stream stays open
		// across columns.
		StringBuffer buffer = new StringBuffer();
        // Closes graphicsSaveDepth nested saves plus the one opened by the previous shift, leaving one
        // open save per column.
        for (int i=0; i<=graphicsSaveDepth; i++){
            buffer.append("Q\n");//finalize body so far
        }
        graphicsSaveDepth = 0;
		buffer.append("q\n% shiftCTM\n");
        //set rect clip
		buffer.append(currentPage.margins.left + (columnWidth + columnGap) * partIndex).append(" ");
		buffer.append(currentPage.margins.bottom + currentPage.footerHeight).append(" ");
		buffer.append(columnWidth).append(" ");
		buffer.append(currentPage.pageHeight - currentPage.margins.top - currentPage.margins.bottom - currentPage.footerHeight - currentPage.headerHeight).append(" re W n\n");

		buffer.append(scale).append(" 0 0 ").append(-scale).append(" ");
		buffer.append(currentPage.margins.left + (columnWidth + columnGap) * partIndex).append(" ");
		buffer.append(pageHeight - currentPage.margins.top - currentPage.headerHeight).append(" cm\n");
		contentBuffer.append(buffer.toString());
	}

	/**
	 * Replaces the transform: the saves opened by earlier setCTM and concatCTM calls are closed,
	 * then one new save holds the matrix; null only closes them.
	 */
	public final void setCTM(double[] m) {
		StringBuffer buffer = new StringBuffer();
		if (m == null) {
			for (int i=0; i<ctmDepth; i++)
				buffer.append("Q\n");
			ctmDepth = 0;
		} else {
            if (!clipCheckDisabled){
                // With flipY on, the translation's y is mapped onto the page once, and clip checks
                // are turned off for later drawing.
                if (flipY){
                    m[5] = translateY((float) m[5]);
                    clipCheckDisabled = true;
                }
            }
			for (int i=0; i<ctmDepth; i++)
				buffer.append("Q\n");
			ctmDepth = 1;

            buffer.append("q\n% setCTM\n");
			buffer.append(formatNumber(m[0])).append(" ").append(formatNumber(m[1])).append(" ").append(formatNumber(m[2])).append(" ");
            buffer.append(formatNumber(m[3])).append(" ").append(formatNumber(m[4])).append(" ").append(formatNumber(m[5])).append(" ").append(" cm\n");
		}
		contentBuffer.append(buffer.toString());
	}


    /**
     * Nests a matrix in its own save, or with null closes the innermost one; calls must pair.
     */
    public final void concatCTM(double[] m) {
		StringBuffer buffer = new StringBuffer();
		if (m == null) {
			ctmDepth--;
			buffer.append("Q\n%conct\n");
		} else {
            ctmDepth++;

            buffer.append("q\n% concatCTM\n");
			buffer.append(formatNumber(m[0])).append(" ").append(formatNumber(m[1])).append(" ").append(formatNumber(m[2])).append(" ");
            buffer.append(formatNumber(m[3])).append(" ").append(formatNumber(m[4])).append(" ").append(formatNumber(m[5])).append(" ").append(" cm\n");
		}
		contentBuffer.append(buffer.toString());
	}
	
	private final void writePageStream() throws IOException {
		if (!pageOpen) return;

        // Layout: q, prefix, main content, Q, then one Q per save still open, then the float
        // buffer, so floats are drawn outside the page's clip and transform.
        StringBuffer buffer = new StringBuffer();
        buffer.append("q\n").append(objectBuffer.toString());
        buffer.append("% main stream\n").append(contentBuffer.toString());
        buffer.append("Q\n");

        for (int i=0; i<graphicsSaveDepth; i++){
            buffer.append("Q\n");
        }
        buffer.append(floatBuffer.toString());
        floatBuffer = new StringBuffer();

        graphicsSaveDepth = 0;
        // A copy of the stream goes into diags when that buffer is set.
        if (diags != null) {
            diags.append(buffer.toString().trim());
			diags.append("\n----------------------\n");
        }
		writeStreamBytes(buffer.toString().getBytes(), currentPage.pageObject.number);
		contentBuffer = new StringBuffer();

		pageOpen = false;
		streamInitialized = false;

        // With tmp-dir caching, all images registered so far are written and released right after
        // each page.
        if (cacheImagesInTmpDir) {
            writeImages();
        }
    }


    /**
     * Creates a PageInfo for the current format, opens its stream and writes it straight away,
     * giving writePages an empty content stream for a page that had none.
     */
    final private PD4PdfBase.PdfObject beginPage()
        throws Exception
    {
        currentPage = new PD4PdfBase.PageInfo(pageWidth,pageHeight,initialPageHeight,originalPageInsets,pageInsets,defaultPageWidth,scale,true);
        PD4PdfBase.PdfObject pageObj = startPage();
        writePageStream();
        return pageObj;
    }

    /**
     * x goes into the stream as a translation, while y is added to currentY, which translateY
     * applies to later coordinates; a zero move writes nothing.
     */
    public final void moveOrigin(final int xOffset, final int yOffset)
    {
        if (xOffset==0 && yOffset==0) return;
        final StringBuffer offsetBuf = new StringBuffer();
        offsetBuf.append("1 0 0 1 ")
            .append(xOffset)
            .append(" ")
            // the vertical offset is tracked in currentY instead
            .append("0")
            .append(" cm %move origin\n");
        contentBuffer.append(offsetBuf.toString());
        currentY += yOffset;
    }


    /** reset position counters */
    public void resetPosition()
    {
        currentY = 0;
        currentPageOffset = 0;
    }

    /**
    *  Sets the current y position on the pdf page,
    *  expressed in html coordinates
    *  taken into account page scaling.
    */
    public void moveTo(final double y, final int defaultLineAdvance)
    {
        // Example: usableHeight 842, y 100, scale 0.5 and line advance 12 give 842 - 200 - 12
        // + 1 = 631. A new position also drops any clip-based text threshold.
        currentY = usableHeight - (int)(y/scale) - defaultLineAdvance + 1;
        breakThreshold = -1000000;
    }

    /**
     * Lowers currentPageOffset, which moves later content down the page. Example: offset 850
     * lowered by 100 gives 750, so document y 900 maps to page y 150 instead of 50.
     */
    public void adjustYOffset(final int pageHeight)
    {
        currentPageOffset -= (pageHeight);
    }


    /**
    *  notify the output stream that scope start/end
    *  has been reached: there will not be page breaks inside scope
    */
    public void setScopeActive(final boolean scopeState)
    {
        if (scopeState)
        {
            // Nested starts only count; the positions are saved at the outermost one.
            scopeDepth ++;
            if (scopeActive) return;

            // store current positions
            savedY = currentY;
            savedPageOffset = currentPageOffset;

            // beginning of the printable area part
            // which corresponds to the current page
            savedUnprintedAreaStart = unprintedAreaStart;
            savedPrintedAreaHeight = printableLimit;

            savedUnprintedTextAreaStart = unprintedTextAreaStart;

            // lower limit, beyond which we may not write:
            savedPageLimit = pageBottom;

            // now we're switching position origin,
            // as if it was top of a page
            scopeActive = true;
            currentY = 0;
            // The origin moves to the top of the current page as if full pages of usableHeight
            // came before it. Example: pageCounter 3 and usableHeight 900 give offset 1800.
            currentPageOffset = ((pageCounter-1) * usableHeight);

            unprintedAreaStart = usableHeight;
            unprintedTextAreaStart = usableHeight;
            printableLimit = usableHeight;
            pageBottom = usableHeight;
        }
        else
        {
            // Only the matching outermost end restores the saved positions; an end with no active
            // scope returns at once.
            scopeDepth--;
            if (scopeDepth > 0 ||
                    !scopeActive) return;

            scopeDepth = 0;

            // restore the saved positions:
            currentY = savedY;
            currentPageOffset = savedPageOffset;

            unprintedAreaStart = savedUnprintedAreaStart;
            printableLimit = savedPrintedAreaHeight;
            unprintedTextAreaStart = savedUnprintedTextAreaStart;
            pageBottom = savedPageLimit;

            scopeActive = false;
        }
    }

    /** Resets all page area markers to start of the page. */
    public void resetAreas()
    {
        // With everything at 0 nothing else fits, getPrintableAreaStart returns 0 and startNewPage
        // advances by 1. The content flag keeps the page from being dropped as blank.
        this.unprintedAreaStart = 0;
        this.unprintedTextAreaStart = 0;
        this.printableLimit = 0;
        this.pageBottom = 0;
        this.currentPage.setFlag(true);
    }

    /** return true - CTM has changed */
    public boolean updateCTM( final double a,
                              double b,
                              final double c,
                              final double d,
                              final double e,
                              final double f,
                              final double zoom )
    {
        final StringBuffer buffer = new StringBuffer();

        // A negative zoom writes only the scale and the translation to the page y of f; at or
        // below pageBottom it writes nothing and returns false.
        if (zoom<0)
        {
            // negative zoom: scale only
            final int y = toPageY((int)f);

            if (y >= pageBottom) return false;

            buffer.append("q\n% updateCTM (scale)\n");
            addSaveDepth(1);
            buffer.append(formatNumber(a)).append(" ")
                .append(0).append(" ")
                .append(0).append(" ")
                .append(formatNumber(d)).append(" ")
                .append(formatNumber(e)).append(" ")
                .append(formatNumber(y))
                .append(" cm\n");
                contentBuffer.append(buffer.toString());
            return true;
        }

        final int y = toPageY((int)f);
        // Otherwise the matrix is applied around a point: the first cm combines a b c d with a
        // translation to (e + dx, y + dy), the second translates back by (-e, -y). A positive c
        // negates b and moves the zoom offset from x to y. Each branch opens one save counted in
        // graphicsSaveDepth.
        buffer.append("q\n% updateCTM (as a rule, rotate viewport)\n");
        addSaveDepth(1);

        double dx=zoom,dy=0;
        if (c>0) { b = -b;
                   dx = 0;
                   dy= zoom;
        }

        buffer.append(formatNumber(a)).append(" ").append(formatNumber(b)).append(" ").append(formatNumber(c)).append(" ").append(formatNumber(d)).append(" ").append(formatNumber(e+dx)).append(" ").append(formatNumber(y+dy)).append(" cm\n");

        buffer.append(1).append(" ").append(0).append(" ").append(0).append(" ").append(1).append(" ").append(formatNumber(-e)).append(" ").append(-y).append(" cm\n");
        contentBuffer.append(buffer.toString());
        return true;
    }

    public final void saveGraphicsState()
    {
        final StringBuffer o = new StringBuffer("q\n");
        addSaveDepth(1);
        contentBuffer.append(o.toString());
    }


    /**
     * After Q the color, line cap and width are written again from the fields, since the restored
     * state may differ from what the fields hold.
     */
    public final void restoreGraphicsState()
    {
        final StringBuffer o = new StringBuffer("Q\n%restco\n");
        addSaveDepth(-1);
        contentBuffer.append(o.toString());
        setColor(currentColor, false);
        setLineCap(2);
        setLineWidth(-1f);
    }

    /**
    *  Sets the clip; a null clip closes the current clip state.
    */
    public final void setClip(final Shape clip)
    {
        if (clip==null)
        {
            // A null clip closes one save and drops the text threshold; it must pair with an
            // earlier clip call.
            contentBuffer.append("Q\n%setcli\n");
            addSaveDepth(-1);
            breakThreshold = -1000000;
            return;
        }

        // A float rectangle is clipped at its integer bounds as given, with no page translation.
        if (clip instanceof Rectangle2D.Float)
        {
            final StringBuffer svgBuffer = new StringBuffer();
            final Rectangle r = ((RectangularShape)clip).getBounds();

            svgBuffer.append("q\n");
            svgBuffer.append(r.x).append(" ");
            svgBuffer.append(r.y).append(" ");
            svgBuffer.append(r.width).append(" ");
            svgBuffer.append(r.height).append(" re W n\n");
            addSaveDepth(1);
            contentBuffer.append(svgBuffer.toString());
            return;
        }

        // A general path opens its own save and is written by drawShape in clip mode, which
        // translates each y and ends with W or W*.
        if (clip instanceof GeneralPath)
        {
            contentBuffer.append("q\n");
            addSaveDepth(1);
            drawShape(clip,false,true);
            return;
        }

        // Shapes other than polygons are clipped to their bounding rectangle.
        if (!(clip instanceof Polygon))
        {
            clipRectangle(clip.getBounds());
            return;
        }

        final Polygon r = (Polygon)clip;

        final StringBuffer fontBuffer = new StringBuffer();

        boolean fontChanged = false;
        // With a save open and currentY 0, the enclosing clip is closed first, so the new one
        // replaces it instead of intersecting it.
        if (getSaveDepth()>0 &&
                currentY == 0)
        {
            // close the enclosing graphics state first
            addSaveDepth(-1);
            fontBuffer.append("Q\n");
            fontChanged = true;
        }

        fontBuffer.append("q\n");
        addSaveDepth(1);

        // Polygon points keep x as given and translate y onto the page; the first point is a move,
        // the rest are lines.
        for (int i=0; i<r.npoints; i++)
        {
            final int x = r.xpoints[i];
            final int y = toPageY(r.ypoints[i]);

            fontBuffer.append(x).append(" ");
            fontBuffer.append(y).append(" ");

            if (i==0) fontBuffer.append(" m\n");
            else fontBuffer.append(" l\n");
        }

        // close the path back to the first point
        if (r.npoints>0)
        {
            fontBuffer.append(r.xpoints[0]).append(" ");
            fontBuffer.append(toPageY(r.ypoints[0])).append(" ");
            fontBuffer.append(" l\n");
        }

        fontBuffer.append(" W n\n");
        contentBuffer.append(fontBuffer.toString());

        if (fontChanged)
        {
            // the closed state reset color and stroke settings
            setColor(currentColor,false);
            setLineCap(2);
            setLineWidth(-1);
        }
    }

    public final void clipRectangle(final Rectangle newClipBounds)
    {
        // Clones the bounds so the caller's rectangle keeps its document y.
        final Rectangle clipBounds = (Rectangle)newClipBounds.clone();
        clipBounds.y=toPageY(newClipBounds.y);

        boolean fontChanged = false;
        final StringBuffer fontBuffer = new StringBuffer();

        if (getSaveDepth()>0 &&
                currentY == 0)
        {
            // close the enclosing graphics state first
            fontBuffer.append("Q\n");
            fontChanged = true;
            addSaveDepth(-1);
        }


        // The threshold is set for a real clip: non-zero height and either a non-zero origin or a
        // height other than lastRectangleHeight, the page height and pageBottom. Example: page y
        // 100 and height 50 give 151, so showText drops text at page y 151 or lower.
        if ( (newClipBounds.height != 0) &&
                (
                    newClipBounds.x != 0 ||
                    newClipBounds.y != 0 ||
                    newClipBounds.height != lastRectangleHeight &&
                    newClipBounds.height != currentPage.pageHeight && newClipBounds.height != pageBottom
                ))
        {
            // text below the clip area is not written
            breakThreshold = clipBounds.y + newClipBounds.height + 1;
        }
        else
        {
            breakThreshold = -1000000;
        }

        fontBuffer.append("q\n");
        fontBuffer.append(clipBounds.x).append(" ");
        // A page y above -pageBottom is written as 0.
        fontBuffer.append(clipBounds.y < -pageBottom ? 0 : clipBounds.y ) .append(" ");
        fontBuffer.append(clipBounds.width).append(" ");
        fontBuffer.append(clipBounds.height).append(" re W n\n");
        addSaveDepth(1);
        contentBuffer.append(fontBuffer.toString());

        if (fontChanged)
        {
            // the closed state reset color and stroke settings
            setColor(currentColor,false);
            setLineCap(2);
            setLineWidth(-1);
        }
    }


    /**
     * Selects the glyph vector's font through dataCache and registers it on the page under its
     * base name, prefixed "TT" for TrueType. Only with embedding and a TrueType page font are the
     * glyph codes turned back into a string and drawn; otherwise nothing is drawn.
     */
    public void showGlyphs(final GlyphVector glyphVector , final int x ,final int y )
    {
        final Font fnt = glyphVector.getFont();

        this.setFont(dataCache.getFontMetrics( new String[] { fnt.getName() }, fnt.getStyle(), fnt.getSize(), true, null));

        String fontName = currentFont.getBaseFontName();
        if (currentFont instanceof TrueTypePdfFont) {
            fontName = "TT" + fontName;
        }
        currentPage.setFont(fontName,
                                currentFont);

        final int[] glyphs = glyphVector.getGlyphCodes(0, glyphVector.getNumGlyphs(), null);

        if( isFontEmbeddingEnabled() && (currentPage.font instanceof TrueTypePdfFont))
        {
            final String glyphString = ((TrueTypePdfFont)currentPage.font).getTrueType().convertToString(glyphs,true);
            this.showText(x,y,glyphString,false);
        }
    }

    /** true if the area fits on the current page or is taller than the page */
    public boolean canBePlaced(final int y, final int height)
    {
        // Example: pageBottom 900, page y 850 and height 100 do not fit; a height of 950 returns
        // true anyway, because it fits on no page.
        if (toPageY(y) + height > pageBottom)
        {
            if (height > pageBottom)
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /** true if the area fits on the current page */
    public boolean fitsOnPage(final int y, final int height)
    {
        // Strict version of canBePlaced: an area taller than the page is reported as not fitting.
        if (toPageY(y) + height > pageBottom)
        {
            return false;
        }
        return true;
    }


    /**
    *  Writes text to the content stream at the specified
    *  x,y location
    */
    public final void showText(final int x, final int y, final String text, final boolean outside)
    {
        final float py;
        // Outside text keeps y as a page coordinate and skips every check; writeText then puts it
        // into the page content instead of the main stream.
        if (outside)
        {
            py = y;
        }
        else
        {
            py = toPageY(y);
            final double afterHeight = py - fontSize;
            // Text is dropped when it starts above the page, or when its top (py minus fontSize)
            // lies in the already printed band and the page y differs from the document y.
            if (
                (py < 0) ||
                (afterHeight < alreadyPrintedTextOffset-1
                && py != y)
                )
            {
                return;
            }
            // Text at or below an active clip threshold is dropped.
            if (breakThreshold > -1000000 && py >= breakThreshold)
            {
                return;
            }
            // Text at or below pageBottom is deferred by moving the markers to its top. Example:
            // pageBottom 900, py 905 and fontSize 12 move them to 893, so the next page starts
            // there.
            if (py >= pageBottom)
            {
                updateUnprintedAreaStart( (int)afterHeight );
                updateUnprintedTextArea( (int) afterHeight );
                updatePrintableAreaStart( (int) afterHeight );
                return;
            }
        }

        try
        {
            writeText(x,py,text,outside);
        }
        catch (final IOException e) {}
    }


    public final void writeText(final float x, final float py, String text, final boolean outside)
        throws IOException
    {
        // Blank text writes nothing and does not mark the page as having content.
        if (text == null || text.trim().length() == 0)
            return;
        final StringBuilder outBuffer = new StringBuilder();

        // A page without a selected font gets the current one, keyed by base name and index.
        if (currentPage.font == null) {
            currentPage.setFont(currentFont.getBaseFontName()+
                                    currentFont.getIndex(),
                                    currentFont);
        }
        initializeStream();

        currentPage.setFlag(true);

        int[] kerning = null;

        // Embedded TrueType text is written as glyph ids in hex; registerText records the
        // characters for the font subset that writePages writes.
        if (this.isFontEmbeddingEnabled() && (currentFont instanceof TrueTypePdfFont))
        {
            final TrueTypePdfFont ttfFont = (TrueTypePdfFont)currentFont;
            ttfFont.registerText(text);

            if (ttfFont != null && ttfFont.getTrueType().hasUTF32Map())
            {
                text = ttfFont.getTrueType().decodeUTF32(text);
            }

            StringBuilder tempOutBuffer = new StringBuilder();

            GlyphInfo[] glyphs = null;
            // Ligature processing yields glyphs with their kerning; each non-zero kerningAdjust
            // closes the hex string, writes the number and opens a new one inside a TJ array.
            if (!PD4Device.isVersionOlder16() && dataCache.isProcessLigatures())
            {
                try
                {
                    glyphs = ttfFont.getTrueType().processLigatures(text, currentFontFace != null ? currentFontFace.getFont() : null, currentFont.getIndex(), (float)fontSize, true, dataCache.isApplyKerning());
                }
                catch(final IOException ex)
                {
                    MELVATRO.debug("Failed to process ligatures from '"+currentFont.getBaseFontName()+currentFont.getIndex()+"'");
                }
            }
            if (glyphs!=null)
            {
                ttfFont.setLigatureGlyphs(glyphs);
                tempOutBuffer.append("[<");
                for (int i=0; i<glyphs.length; i++)
                {
                    int advance = 0;
                    if (glyphs[i].kerningAdjust != 0)
                    {
                        advance = glyphs[i].kerningAdjust;
                    }

                    if (advance != 0)
                    {
                        tempOutBuffer.append(">");
                        tempOutBuffer.append(formatNumber(advance));
                        tempOutBuffer.append("<");
                    }
                    tempOutBuffer.append( TrueType.asHex(glyphs[i].glyphId) );
                }
                tempOutBuffer.append(">] ");
            }
            else
            {
                //get kerning
                kerning = ttfFont.getTrueType()!=null ? ttfFont.getTrueType().getKerning( text ) : null;
                // Without ligatures, the kerning array (one value per character of text) splits
                // each line into hex runs. Example: "AV" with kerning [80, 0] gives "<", hex of A,
                // ">-80<", hex of V, ">", wrapped in [ ] for TJ.
                if (kerning!=null && text.length() > 0)
                {
                    tempOutBuffer.append("[");
                    int offset = 0;
                    // Each newline ends the TJ array and moves down by fontSize with TD before the
                    // next line.
                    final StringTokenizer st = new StringTokenizer(text, "\n");
                    boolean first = true;
                    while (st.hasMoreTokens())
                    {
                        if (!first)
                        {
                            tempOutBuffer.append(new StringBuffer().append("] TJ\n\t0 -").append(formatNumber(fontSize)).toString()).append(" TD\n\t[");
                        }
                        final String token = st.nextToken();
                        if (token.length() < 1)
                        {
                            continue;
                        }

                        final char[] charsTemp = token.toCharArray();
                        final int start = text.indexOf(token, offset);
                        offset = start + token.length();
                        // Each character adds at most two slots, plus the opening slot, the last
                        // hex run and the closing slot: 2n + 3.
                        final String[] out = new String[charsTemp.length*2 + 3];
                        int addAgain = 0;
                        out[addAgain] = "<"; addAgain++;
                        for ( int i=0; i<charsTemp.length; i++ )
                        {
                            if (out[addAgain] == null) out[addAgain] = "" + charsTemp[i];
                            else out[addAgain] = out[addAgain] + charsTemp[i];
                            if ( kerning[start + i]!=0 )
                            {
                                out[addAgain] = ttfFont.getTrueType().convertToHex(out[addAgain]);
                                addAgain++;
                                out[addAgain] = ">" + (-(kerning[start + i])) + "<";
                                addAgain++;
                            }
                        }
                        out[addAgain] = ttfFont.getTrueType().convertToHex(out[addAgain]);
                        addAgain++;
                        out[addAgain] = ">";
                        for ( int i=0; i<=addAgain; i++ )
                        {
                            tempOutBuffer.append(out[i]);
                        }
                        first = false;
                    }
                    tempOutBuffer.append("]");
                }
                else
                {
                    // Without kerning, each line is one hex string shown with Tj.
                    tempOutBuffer.append("<");
                    final StringTokenizer st = new StringTokenizer(text, "\n");
                    boolean first = true;
                    while (st.hasMoreTokens())
                    {
                        if (!first)
                        {
                            tempOutBuffer.append(new StringBuffer().append("> Tj\n\t0 -").append(formatNumber(fontSize)).toString()).append(" TD\n\t<");
                        }
                        final String token = st.nextToken();
                        if (token.length() < 1)
                        {
                            continue;
                        }

                        tempOutBuffer.append( ttfFont.getTrueType().convertToHex(token) );
                        first = false;
                    }
                    tempOutBuffer.append(">");
                }
            }

            // The cm flips y back (1 0 0 -1 0 py) so glyphs are upright under the page's y-down
            // transform; Td then sets x.
            outBuffer.append("q\n")
            .append("\t").append("1 0 0 -1 0 ").append(py).append(" cm\n")
            .append("\t").append("BT").append("\n");

            outBuffer.append("\t").append(x).append(" ").append("0").append(" Td\n")
            .append("\t").append("/").append(currentFont.getResourceName()).append(" ").append(formatNumber(fontSize)).append(" Tf\n")
            .append("\t");
            // Synthetic italic shears the text matrix; it is reset to identity after the text.
            if (syntheticItalic)
            {
                outBuffer.append(new StringBuffer().append("1 0 0.21256 1 ").append(x).append(" ").append(0).append(" Tm\n\t").toString());
            }

            if (syntheticBold)
            {
                // fill and stroke the glyphs
                final double k = fontSize / 30;
                outBuffer.append("2 Tr\n\t");
                outBuffer.append(formatNumber(k));
                outBuffer.append(" w\n\t");
            }

            outBuffer.append(tempOutBuffer.toString());

            // Tj shows a single string, TJ the kerning or ligature arrays.
            if (kerning==null && glyphs==null)
            {
                outBuffer.append(" Tj\n\t");
            }
            else
            {
                outBuffer.append(" TJ\n\t");
            }

            // The text itself follows as a stream comment, with line breaks replaced by spaces.
            outBuffer.append(new StringBuffer().append("% ").append(text.replace('\n', ' ').replace('\r', ' ')).append("\n\t").toString());

            if (syntheticBold)
            {
                outBuffer.append("0 Tr\n\t1 w\n\t");
            }

            if (syntheticItalic)
            {
                outBuffer.append("1 0 0 1 0 0 Tm\n\t");
            }

            outBuffer.append("ET\n")
            .append("Q\n");
        }
        else
        {
            // Cp1252-encoded text
            try
            {
                final char[] charsTemp = text.toCharArray();
                final StringBuilder ttfObjectBuffer = new StringBuilder();
                // Kerning for non-embedded fonts comes from the current FontFace, when there is
                // one.
                kerning = currentFontFace != null ? currentFontFace.getKerning(text) : null;
                if (kerning!=null && text.length() > 0)
                {
                    boolean replaced = false;
                    for (int i=0; i<charsTemp.length; i++)
                    {
                        // A few spacing and direction marks become spaces and two other characters
                        // are mapped to fixed codes; the array is turned back into text only if
                        // something changed.
                        switch(charsTemp[i]){
                        case '\u200e':
                        case '\u2003':
                        case '\u2009':
                        case '\u200f':
                        case '\u2002':
                            charsTemp[i] = ' ';replaced = true;break;
                        case '\u2116':
                            charsTemp[i] = '\u00B9';
                            replaced = true;break;
                        case '\u0402': charsTemp[i] = '\u0088'; replaced = true;break;
                        default: break;
                        }

                        // Characters whose Cp1252 byte is 0x80 or above (negative as a Java byte)
                        // are replaced by that byte value, so toHex sees single-byte codes.
                        byte[] b = new String(""+charsTemp[i]).getBytes("Cp1252");
                        if (b.length>0 && b[0]<0)
                        {
                            charsTemp[i]=(char)(b[0]&0xff);
                            replaced = true;
                        }
                    }
                    if (replaced) text = new String(charsTemp);

                    ttfObjectBuffer.append("[");
                    int offset = 0;
                    final StringTokenizer st = new StringTokenizer(text, "\n");
                    boolean first = true;
                    while (st.hasMoreTokens())
                    {
                        if (!first)
                        {
                            ttfObjectBuffer.append(new StringBuffer().append("] TJ\n\t0 -").append(formatNumber(fontSize)).toString()).append(" TD\n\t[");
                        }
                        final String token = st.nextToken();
                        if (token.length() < 1)
                        {
                            continue;
                        }

                        final char[] tokenChars = token.toCharArray();
                        // start is where the token begins in text, so kerning is indexed as for
                        // the whole string.
                        final int start = text.indexOf(token, offset);
                        offset = start + token.length();
                        final String[] out = new String[tokenChars.length*2 + 3];
                        int addAgain = 0;
                        out[addAgain] = "<"; addAgain++;
                        for ( int i=0; i<tokenChars.length; i++ )
                        {
                            if (out[addAgain] == null) out[addAgain] = "" + tokenChars[i];
                            else out[addAgain] = out[addAgain] + tokenChars[i];
                            if ( kerning[start + i]!=0 )
                            {
                                out[addAgain] = currentFont.toHex(out[addAgain]);
                                addAgain++;
                                out[addAgain] = ">" + (-(kerning[start + i])) + "<";
                                addAgain++;
                            }
                        }
                        out[addAgain] = currentFont.toHex(out[addAgain]);
                        addAgain++;
                        out[addAgain] = ">";
                        for ( int i=0; i<=addAgain; i++ )
                        {
                            ttfObjectBuffer.append(out[i]);
                        }
                        first = false;
                    }
                    ttfObjectBuffer.append("]");
                }
                else
                {
                    // Without kerning, the escaped text is written as a literal string. Characters
                    // whose Cp1252 byte is 0x80 or above become octal escapes, e.g. byte 0xE9
                    // gives \351; a newline closes the Tj and starts a line fontSize lower;
                    // characters Cp1252 cannot map come out of getBytes as '?'.
                    final char[] chars = escapeText(text).toCharArray();

                    for (int i=0; i<chars.length; i++)
                    {
                        boolean latinEncode = false;
                        int replaceWith = 0;
                        // Special cases: two characters map to fixed bytes (-120 and -71, masked
                        // to 0x88 and 0xB9), spacing and direction marks to the octal escape for a
                        // space (32), and zero-width joiners to nothing.
                        switch(chars[i]){
                        case '\u0402':
                            replaceWith = -120;
                            latinEncode = true;
                            break;
                        case '\u2002':
                        case '\u2003':
                        case '\u2009':
                        case '\u200E':
                        case '\u200F':
                            replaceWith = 32;
                            // fall through: handled like the zero-width joiners
                        case '\u200C':
                        case '\u200D':
                            latinEncode = true;
                            break;
                        case '\u2116':
                            replaceWith = -71;
                            latinEncode = true;
                            break;
                        default:
                            break;
                        }

                        if (latinEncode)
                        {
                            // zero-width joiners are dropped
                            if (replaceWith != 0)
                            {
                                ttfObjectBuffer.append(new StringBuffer().append("\\").append(Integer.toOctalString(replaceWith&0xff)).toString());
                            }
                        }
                        else
                        {
                            byte[] b = new String(""+chars[i]).getBytes("Cp1252");
                            if (b.length>0 && b[0]<0)
                            {
                                ttfObjectBuffer.append(new StringBuffer().append("\\").append(Integer.toOctalString(b[0]&0xff)).toString());
                            }
                            else if (b[0] == '\n')
                            {
                                ttfObjectBuffer.append(new StringBuffer().append(") Tj\n\t0 -").append(formatNumber(fontSize)).toString()).append(" TD\n\t(");
                            }
                            else
                            {
                                ttfObjectBuffer.append((char) b[0]);
                            }
                        }
                    }
                }
                outBuffer.append("q\n")
                .append("\t").append("1 0 0 -1 0 ").append(py).append(" cm\n")
                .append("\t").append("BT").append("\n");

                outBuffer.append("\t").append(x).append(" ").append("0").append(" Td\n")
                .append("\t").append("/").append(currentFont.getResourceName()).append(" ").append(formatNumber(fontSize)).append(" Tf\n")
                .append("\t");

                if (kerning!=null && text.length() > 0)
                {
                    outBuffer.append( ttfObjectBuffer.toString() ).append(" TJ\n\t");
                }
                else
                {
                    outBuffer.append("(").append(ttfObjectBuffer.toString()).append(") Tj\n\t");
                }

                outBuffer.append("ET\n")
                .append("Q\n");
            }
            catch(final UnsupportedEncodingException e)
            {
                e.printStackTrace(System.err);
            }
        }

        // Output the text to the page's buffer
        if (outside) currentPage.content.append(outBuffer.toString());
        else contentBuffer.append( outBuffer.toString() );
        currentPage.setFlag(true);
    }

  public void addOutlineEntry(int drawPoint, String text, String dest) {
    if (dest == null && text == null) {
      return;
    }
    // Rejected above the page or inside the already printed band; an entry whose text line would
    // reach pageBottom is deferred to the next page through the markers.
    drawPoint = toPageY(drawPoint);
    if (drawPoint < 0 || drawPoint < alreadyPrintedTextOffset) {
      return;
    }
    if (drawPoint + fontSize >= pageBottom) {
      updateUnprintedAreaStart(drawPoint);
      updateUnprintedTextArea(drawPoint);
      updatePrintableAreaStart(drawPoint);
      return;
    }
    Outline last = null;
    if (outlines == null) {
      outlines = new ArrayList();
    } else {
      last = (Outline) outlines.get(outlines.size() - 1);
    }
    // An empty destination falls back to the text.
    if (dest == null || dest.length() == 0) {
      dest = text;
    }
    // Position in PDF user space. Example: pageHeight 842, top margin 25, no header, page y 100
    // and scale 0.874 give 842 - 25 - 87 = 730.
    int y = toPdfY(drawPoint);
    // Entries are keyed by the text's hash; a second entry with the same text, or with a colliding
    // hash, is ignored.
    int key = text == null ? 0 : text.hashCode();
    for (Iterator i = outlines.iterator(); i.hasNext();) {
      Outline p = (Outline) i.next();
      if (p.key == key) {
        return;
      }
    }
    Outline out = new Outline(text, dest, key, pageCounter, y, 1);
    outlines.add(out);
    // Chained as next sibling of the previous last entry in the list, whatever that entry's level.
    if (last != null) {
      last.next = out.object.number;
      out.prev = last.object.number;
    }
  }

  /**
   * Adds an entry with y 0, no position check and no duplicate check. Level 1 entries are chained
   * after the last level-1 entry; deeper ones are also attached as children of the entry
   * findOrCreate returns.
   */
  public void addOutlineLevel(String text, int level, String dest) {
    if (dest == null && text == null) {
      return;
    }
    Outline last1 = null;
    if (outlines == null) {
      outlines = new ArrayList();
    }
    int key = text == null ? 0 : text.hashCode();
    for (Iterator i = outlines.iterator(); i.hasNext();) {
      Outline p = (Outline) i.next();
      if (p.level == 1) {
        last1 = p;
      }
    }
    Outline out = new Outline(text, dest, key, pageCounter, 0, level);
    if (level == 1) {
      outlines.add(out);
      if (last1 != null) {
        last1.next = out.object.number;
        out.prev = last1.object.number;
      }
    } else {
      // findOrCreate supplies the parent for the level; the entry is kept in the flat list as well
      // as under its parent.
      Outline parent = out.findOrCreate(level);
      outlines.add(out);
      parent.addChild(out);
    }
  }

  public void addOutlineAtLevel(int drawPoint, int level, String text, int key) {
    // Returns early only when the text is null and the level is negative at the same time.
    if (text == null && level < 0) {
      return;
    }
    drawPoint = toPageY(drawPoint);
    if (drawPoint < 0 || drawPoint < alreadyPrintedTextOffset) {
      return;
    }
    if (drawPoint + fontSize >= pageBottom) {
      updateUnprintedAreaStart(drawPoint);
      updateUnprintedTextArea(drawPoint);
      updatePrintableAreaStart(drawPoint);
      return;
    }
    Outline last1 = null;

    if (outlines == null) {
      outlines = new ArrayList();
    }
    int y = toPdfY(drawPoint);
    // The caller's key decides duplicates here; the last level-1 entry seen becomes the previous
    // sibling of a new level-1 entry.
    for (Iterator i = outlines.iterator(); i.hasNext();) {
      Outline p = (Outline) i.next();
      if (p.key == key) {
        return;
      }

      if (p.level == 1) {
        last1 = p;
      }

    }
    // The text is passed in the destination slot, with no separate title.
    Outline out = new Outline(null, text, key, pageCounter, y, level);
    if (level == 1) {
      outlines.add(out);
      if (last1 != null) {
        last1.next = out.object.number;
        out.prev = last1.object.number;
      }
    } else {
      Outline parent = out.findOrCreate(level);
      outlines.add(out);
      parent.addChild(out);
    }
  }

  /**
   * Same position rules as the outline methods, without fontSize in the bottom test; the first
   * destination registered under a key is kept and later ones are ignored.
   */
  public void addDestination(int drawPoint, String key) {
    drawPoint = toPageY(drawPoint);
    if (drawPoint < 0 || drawPoint < alreadyPrintedTextOffset) {
      return;
    }
    if (drawPoint >= pageBottom) {
      updateUnprintedAreaStart(drawPoint);
      updateUnprintedTextArea(drawPoint);
      updatePrintableAreaStart(drawPoint);
      return;
    }
    if (destinations == null) {
      destinations = new HashMap();
    }
    int y = toPdfY(drawPoint);
    if (destinations.get(key) != null) {
      return;
    }
    Destination dl = new Destination(key, pageCounter, y);
    destinations.put(key, dl);
  }

  /**
   * Converts the layout rectangle to page points: x and y through toPdfX and toPdfY (y is the top
   * edge), width and height times scale. Example: scale 0.874 turns a 100 x 20 rectangle into 87 x
   * 17.
   */
  public void addAnnotation(Rectangle r, byte[] data, int cacheMode,
      URL url, String fileName, String description, String subtype) {
    int drawPoint = (int) r.getY();
    drawPoint = toPageY(drawPoint);
    if (drawPoint < 0 || drawPoint < alreadyPrintedTextOffset) {
      return;
    }
    if (drawPoint + fontSize >= pageBottom) {
      updateUnprintedAreaStart(drawPoint);
      updateUnprintedTextArea(drawPoint);
      updatePrintableAreaStart(drawPoint);
      return;
    }
    int x = toPdfX((int) r.getX());
    int y = toPdfY(drawPoint);
    int width = (int) (r.getWidth() * scale);
    int height = (int) (r.getHeight() * scale);
    Rectangle dim = null;
    dim = new Rectangle(x, y, width, height);
    FileAttachment annotation = new FileAttachment("", pageCounter, dim, fileName, description, data,
        cacheMode, url, subtype);

    // Kept both in the document list, which writeCatalog writes, and on the page, which lists it
    // in /Annots.
    if (annotations == null) {
      annotations = new ArrayList();
    }
    annotations.add(annotation);
    currentPage.addAttachment(annotation);
  }

  /**
   * Actions named OpenAction, in any case, end up in the catalog's /OpenAction; others become /AA
   * entries.
   */
  public void addJavaScriptAction(String name, String script) {
    if (this.jsActions == null) {
      this.jsActions = new ArrayList();
    }
    JavaScriptAction action = new JavaScriptAction(name, script);
    this.jsActions.add(action);
  }

  public void addFormElement(int type, Rectangle r, String value,
      String name, boolean checked, List options, boolean multiSelect,
      boolean readOnly, int firstVisible) {
    int drawPoint = (int) r.getY();
    drawPoint = toPageY(drawPoint);
    if (drawPoint < 0 || drawPoint < alreadyPrintedTextOffset) {
      return;
    }
    if (drawPoint + fontSize >= pageBottom) {
      updateUnprintedAreaStart(drawPoint);
      updateUnprintedTextArea(drawPoint);
      updatePrintableAreaStart(drawPoint);
      return;
    }
    int x = toPdfX((int) r.getX());
    int y = toPdfY(drawPoint);
    int width = (int) (r.getWidth() * scale);
    int height = (int) (r.getHeight() * scale);
    Rectangle dim = new Rectangle(x, y, width, height);
    // Checkbox and radio appearances use built-in icons, registered on first use.
    if (type == RADIO_TYPE || type == CHECKBOX_TYPE) {
      registerFormFieldImages();
    }
    // radio buttons with the same name share one parent field
    if (type == RADIO_TYPE) {
      FormField child = null;
      if (formElements == null) {
        formElements = new ArrayList();
      }
      // The first field with the same name becomes the group; with a null name each radio starts
      // its own group. A new group takes this button's value and rectangle, and the button is then
      // added as its kid.
      for (Iterator i = formElements.iterator(); i.hasNext();) {
        FormField element = (FormField) i.next();
        if (name != null && name.equals(element.name)) {
          child = element;
          break;
        }
      }
      if (child == null) {
        child = new FormField(name, pageCounter, type, value, dim, checked, options,
            multiSelect, readOnly, firstVisible);
        formElements.add(child);
      }
      FormField field = child.addChild(name, value, dim, checked);
      // Only the kid is listed on the page for /Annots; the group itself sits in formElements.
      currentPage.addFormField(field);
    } else {
      FormField pel = new FormField(name, pageCounter, type, value, dim, checked,
          options, multiSelect, readOnly, firstVisible);
      if (formElements == null) {
        formElements = new ArrayList();
      }
      formElements.add(pel);
      currentPage.addFormField(pel);
    }
  }

  /**
   * Checkbox and radio fields show images in their appearance streams; PD4PdfBase finds them
   * under the keys radioOnImage, radioOffImage, checkboxOnImage and checkboxOffImage. They are
   * drawn here (16 x 16 pixels) and registered once, before the first such field is written.
   */
  private void registerFormFieldImages() {
    // Order gives i 0 checkbox off, 1 checkbox on, 2 radio off and 3 radio on, so i >= 2 is a
    // radio and odd i is on; null keys and keys already registered are skipped.
    String[] keys = {checkboxOffImage, checkboxOnImage, radioOffImage, radioOnImage};
    for (int i = 0; i < keys.length; i++) {
      if (keys[i] == null || findImage(null, keys[i], null) != null) {
        continue;
      }
      BufferedImage icon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = icon.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      boolean radio = i >= 2;
      boolean on = i % 2 == 1;
      g.setColor(Color.white);
      if (radio) {
        g.fillOval(1, 1, 14, 14);
      } else {
        g.fillRect(1, 1, 14, 14);
      }
      g.setColor(Color.darkGray);
      if (radio) {
        g.drawOval(1, 1, 13, 13);
      } else {
        g.drawRect(1, 1, 13, 13);
      }
      g.setColor(Color.black);
      if (on && radio) {
        g.fillOval(5, 5, 6, 6);
      } else if (on) {
        g.setStroke(new BasicStroke(2f));
        g.drawPolyline(new int[] {4, 7, 12}, new int[] {8, 11, 4}, 3);
      }
      g.dispose();
      // registerImage also adds the icon to the current page's image set.
      registerImage(icon, keys[i], keys[i], null, null, -1);
    }
  }

  /**
   * The comment goes in the description slot, with no data, URL, file name or subtype.
   */
  public void addTextAnnotation(Rectangle r, String comment) {
    this.addAnnotation(r, null, 0, null, null, comment, null);
  }


  public void addHyperlink(Rectangle r, String href, URL url, String title) {

    // Links without a title are dropped even when a URL is given.
    if (null == title) {
      return;
    }
    // Same position rules and conversion as addAnnotation; the link object is written later by
    // writePageTree.
    int drawPoint = (int) r.getY();
    drawPoint = toPageY(drawPoint);
    if (drawPoint < 0 || drawPoint < alreadyPrintedTextOffset) {
      return;
    }
    if (drawPoint + fontSize >= pageBottom) {
      updateUnprintedAreaStart(drawPoint);
      updateUnprintedTextArea(drawPoint);
      updatePrintableAreaStart(drawPoint);
      return;
    }
    int x = toPdfX((int) r.getX());
    int y = toPdfY(drawPoint);
    int width = (int) (r.getWidth() * scale);
    int height = (int) (r.getHeight() * scale);
    Rectangle dim = null;
    dim = new Rectangle(x, y, width, height);
    LinkAnnotation link = new LinkAnnotation(title, href, url, pageCounter, dim);
    hyperlinks.add(link);
  }

  /**
   * Converts a page y in document units to PDF y, measured up from the bottom: the body top minus
   * the scaled y.
   */
  private int toPdfY(int y) {
    return pageHeight
        - currentPage.margins.top - currentPage.headerHeight - (int) (y * scale);
  }

  /**
   * Left margin plus the scaled x; column offsets are not added.
   */
  private int toPdfX(int x) {
    return currentPage.margins.left + (int) (x * scale);
  }

  public void drawEllipse(float xStart, float yStart, float width, float height, boolean filled) {

    // An 8 x 8 ellipse is drawn as 4 x 4 around the same centre.
    if (width == 8 && height == 8) {
      width = 4;
      height = 4;
      xStart += 2;
      yStart += 2;
    }

    // Coordinates are in document units under the page's y-down transform; only y is translated.
    yStart = translateY(yStart);

    if (!clipCheckDisabled) {

      // Skipped when it begins more than 1 unit below the unprinted text start, or when it misses
      // the band from alreadyPrintedTextOffset to pageBottom.
      if (yStart - 1 > this.unprintedTextAreaStart) {
        return;
      }

      Rectangle elRect = new Rectangle((int) xStart, ((int) yStart) - 1, (int) width, ((int) height) + 1);
      // The band spans every column so far, e.g. 1190 wide for columnCount 1, from
      // alreadyPrintedTextOffset down to pageBottom.
      Rectangle pageRect = new Rectangle(0, this.alreadyPrintedTextOffset, defaultPageWidth * (columnCount + 1), pageBottom - this.alreadyPrintedTextOffset);

      if (!elRect.intersects(pageRect)) {
        return;
      }
    }

    float a = width / 2;
    float b = height / 2;

    float cx = xStart + a;
    float cy = yStart + b;

    // Bezier control point offsets approximating a quarter ellipse
    float ox = 0.5522422f * a;
    float oy = 0.5522422f * b;

    // Four Bezier quarter arcs from the top point through right, bottom and left back to the top.
    StringBuffer c = new StringBuffer();
    c.append(formatNumber(cx)).append(' ').append(formatNumber(cy - b)).append(" m\n").append(
        formatNumber(cx + ox)).append(' ').append(formatNumber(cy - b)).append(' ').append(
        formatNumber(cx + a)).append(' ').append(formatNumber(cy - oy)).append(' ').append(
        formatNumber(cx + a)).append(' ').append(formatNumber(cy)).append(" c\n").append(
        formatNumber(cx + a)).append(' ').append(formatNumber(cy + oy)).append(' ').append(
        formatNumber(cx + ox)).append(' ').append(formatNumber(cy + b)).append(' ').append(
        formatNumber(cx)).append(' ').append(formatNumber(cy + b)).append(" c\n").append(
        formatNumber(cx - ox)).append(' ').append(
        formatNumber(cy + b)).append(' ').append(formatNumber(cx - a)).append(
        ' ').append(formatNumber(cy + oy)).append(' ').append(formatNumber(cx - a)).append(
        ' ').append(formatNumber(cy)).append(" c\n").append(
        formatNumber(cx - a)).append(' ').append(formatNumber(cy - oy)).append(' ').append(
        formatNumber(cx - ox)).append(' ').append(formatNumber(cy - b)).append(' ').append(
        formatNumber(cx)).append(' ').append(formatNumber(cy - b)).append(" c\n");

    // b* closes, fills with the even-odd rule and strokes; s closes and strokes.
    if (filled) {
      c.append("b*\n");
    } else {
      c.append("s\n");
    }

    initializeStream();
    this.contentBuffer.append(c.toString());
    this.currentPage.setFlag(true);
  }

  /**
   * The visibility test here does not depend on clipCheckDisabled.
   */
  public final void strokeRect(float xStart, float yStart, float width, float height) {

    yStart = translateY(yStart);

    if (yStart - 1 > this.unprintedTextAreaStart) {
      return;
    }

    Rectangle elRect = new Rectangle((int) xStart, (int) yStart, (int) width, (int) height);
    Rectangle pageRect = new Rectangle(0, this.alreadyPrintedTextOffset, defaultPageWidth * (columnCount + 1), pageBottom - this.alreadyPrintedTextOffset);

    if (!elRect.intersects(pageRect)) {
      return;
    }

    StringBuffer c = new StringBuffer();
    // The rectangle is shifted by half the stroke width: width 1 moves it by 0.5 in x and y.
    c.append(xStart + strokeWidth / 2).append(" ");
    c.append(yStart + strokeWidth / 2).append(" ");
    c.append(width).append(" ");
    c.append(height).append(" re\nS\n");
    initializeStream();
    this.contentBuffer.append(c.toString());
    this.currentPage.setFlag(true);
  }

  /**
   * True when a line starting at document y with this height overlaps the band from
   * alreadyPrintedTextOffset to pageBottom.
   */
  final public boolean isLineVisible(int y, int lineHeight) {

    int yTop = toPageY(y);

    Rectangle elRect = new Rectangle(0, yTop, 10, lineHeight);
    Rectangle pageRect = new Rectangle(0, this.alreadyPrintedTextOffset, defaultPageWidth * (columnCount + 1), pageBottom - this.alreadyPrintedTextOffset);

    if (!elRect.intersects(pageRect)) {
      return false;
    }

    return true;
  }

  public void drawRoundRect(float xStart, float yStart, float width, float height,
      float arcWidth, float arcHeight, boolean filled) {

    if (width == 8 && height == 8) {
      width = 4;
      height = 4;
      xStart += 2;
      yStart += 2;
    }

    yStart = translateY(yStart);

    if (!clipCheckDisabled) {

      if (yStart - 1 > this.unprintedTextAreaStart) {
        return;
      }

      Rectangle elRect = new Rectangle((int) xStart, ((int) yStart) - 1, (int) width, ((int) height) + 1);
      Rectangle pageRect = new Rectangle(0, this.alreadyPrintedTextOffset, defaultPageWidth * (columnCount + 1), pageBottom - this.alreadyPrintedTextOffset);

      if (!elRect.intersects(pageRect)) {
        return;
      }

    }

    // a and b are the corner radii, half the arc sizes. Example: width 100 and arcWidth 20 give a
    // 10 and a straight top edge of 80.
    float a = arcWidth / 2f;
    float b = arcHeight / 2f;

    float cx = xStart + a;
    float cy = yStart + b;

    float ox = 0.5522422f * a;
    float oy = 0.5522422f * b;

    // Path order: top edge, top-right arc, right edge, bottom-right arc, bottom edge, bottom-left
    // arc, left edge, top-left arc.
    StringBuffer c = new StringBuffer();

    //	move to the lefmost and first curve arc
    c.append(formatNumber(cx)).append(' ');
    c.append(formatNumber(cy - b)).append(" m\n");

    //	line to the rightmost
    float rm = cx + (width - a * 2);
    c.append(formatNumber(rm)).append(' ');
    c.append(formatNumber(cy - b)).append(" l\n");

    c.append(formatNumber(rm + ox)).append(' ');
    c.append(formatNumber(cy - b)).append(' ');
    c.append(formatNumber(rm + a)).append(' ');
    c.append(formatNumber(cy - oy)).append(' ');
    c.append(formatNumber(rm + a)).append(' ');
    c.append(formatNumber(cy)).append(" c\n");

    //	line down to the bottom-most
    float rb = cy + (height - b * 2);
    c.append(formatNumber(rm + a)).append(' ');
    c.append(formatNumber(rb)).append(" l\n");

    c.append(formatNumber(rm + a)).append(' ');
    c.append(formatNumber(rb + oy)).append(' ');
    c.append(formatNumber(rm + ox)).append(' ');
    c.append(formatNumber(rb + b)).append(' ');
    c.append(formatNumber(rm)).append(' ');
    c.append(formatNumber(rb + b)).append(" c\n");

    //	line to the leftmost
    float ll = rm - (width - a * 2);
    c.append(formatNumber(ll)).append(' ');
    c.append(formatNumber(rb + b)).append(" l\n");

    c.append(formatNumber(ll - ox)).append(' ');
    c.append(formatNumber(rb + b)).append(' ');
    c.append(formatNumber(ll - a)).append(' ');
    c.append(formatNumber(rb + oy)).append(' ');
    c.append(formatNumber(ll - a)).append(' ');
    c.append(formatNumber(rb)).append(" c\n");

    //	line up to the topmost point
    float tl = rb - (height - b * 2);
    c.append(formatNumber(ll - a)).append(' ');
    c.append(formatNumber(tl)).append(" l\n");

    c.append(formatNumber(ll - a)).append(' ');
    c.append(formatNumber(tl - oy)).append(' ');
    c.append(formatNumber(ll - ox)).append(' ');
    c.append(formatNumber(tl - b)).append(' ');
    c.append(formatNumber(ll)).append(' ');
    c.append(formatNumber(tl - b)).append(" c\n");

    if (filled) {
      c.append("b*\n");
    } else {
      c.append("s\n");
    }

    initializeStream();
    this.contentBuffer.append(c.toString());
    this.currentPage.setFlag(true);
  }

  /**
   * Only the first numPoints y values are translated and used; fewer than two points draw nothing.
   * x values are used as given.
   */
  public void drawPolygon(int[] xPoly, int[] yPoly, int numPoints) {

    int yPolyScaled[] = new int[yPoly.length];

    int ptToUse = 0;
    for (int i = 0; i < numPoints && i < yPoly.length; i++) {
      yPolyScaled[i] = this.toPageY(yPoly[i]);
      ptToUse++;
    }

    if (ptToUse < 2) {
      return;
    }

    Polygon p = new Polygon(xPoly, yPolyScaled, ptToUse);

    Rectangle eRect = p.getBounds();
    Rectangle pageRect = new Rectangle(0, this.alreadyPrintedTextOffset, defaultPageWidth * (columnCount + 1), pageBottom - this.alreadyPrintedTextOffset);

    if (!eRect.intersects(pageRect)) {
      return;
    }

    if (this.outputPending) {
      return;
    }
    // Bevel joins (2 j) for this path; b closes, fills and strokes it, and 0 j restores miter
    // joins afterwards.
    StringBuffer b = new StringBuffer("2 j ");

    b.append(xPoly[0]).append(" ");
    b.append(yPolyScaled[0]).append(" m\n");

    for (int i = 1; i < ptToUse; i++) {
      b.append(xPoly[i]).append(" ");
      b.append(yPolyScaled[i]).append(" l\n");
    }
    b.append(" b 0 j\n");

    initializeStream();

    this.contentBuffer.append(b.toString());
    this.currentPage.setFlag(true);

  }

  /**
   * Fills a page-sized rectangle from 0,0 inside its own save, so the background colors do not
   * stay as the current stroke and fill colors.
   */
  public void fillPageBackground(Color bgColor) {
    //	fill background
    StringBuffer b = new StringBuffer("q\n");

    b.append((bgColor.getRed() & 255) / 255.0F).append(" ");
    b.append((bgColor.getGreen() & 255) / 255.0F).append(" ");
    b.append((bgColor.getBlue() & 255) / 255.0F).append(" RG\n");

    b.append((bgColor.getRed() & 255) / 255.0F).append(" ");
    b.append((bgColor.getGreen() & 255) / 255.0F).append(" ");
    b.append((bgColor.getBlue() & 255) / 255.0F).append(" rg\n");

    b.append(0).append(" ");
    b.append(0).append(" ");

    b.append(currentPage.pageWidth).append(" ");
    b.append(currentPage.pageHeight).append(" re\nf\nQ\n");

    this.contentBuffer.append(b.toString());
  }

  /**
   * Same visibility test as drawEllipse unless clip checks are off; the rectangle is filled
   * without stroking.
   */
  public final void fillRect(float xPoint, float yPoint, float width, float height) {

    yPoint = translateY(yPoint);

    if (!clipCheckDisabled) {
      if (yPoint - 1 > this.unprintedTextAreaStart) {
        return;
      }

      Rectangle elRect = new Rectangle((int) xPoint, (int) yPoint, (int) width, (int) height);
      Rectangle pageRect = new Rectangle(0, this.alreadyPrintedTextOffset, defaultPageWidth * (columnCount + 1), pageBottom - this.alreadyPrintedTextOffset);

      if (!elRect.intersects(pageRect)) {
        return;
      }
    }

    if (this.outputPending) {
      return;
    }

    StringBuffer c = new StringBuffer();
    c.append(xPoint).append(" ");
    c.append(yPoint).append(" ");
    c.append(width).append(" ");
    c.append(height).append(" re\nf\n");
    initializeStream();
    this.contentBuffer.append(c.toString());
    this.currentPage.setFlag(true);
  }

    public final void drawShape(Shape shape, boolean fill, boolean clip) {
        Rectangle r = shape.getBounds();
        r.setFrame(r.getX(), (float) r.getY(), r.getWidth() + 1.0d, r.getHeight() + 1.0d);
        if (outputPending) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        float x = 0.0f;
        float y = 0.0f;
        PathIterator i = shape.getPathIterator(null);
        while (!i.isDone()) {
            double[] coord = new double[6];
            // Each y is translated onto the page and x values are used as given; x and y track the
            // current point for the quadratic case.
            switch (i.currentSegment(coord)) {
                case PathIterator.SEG_MOVETO:
                    x = (float) coord[0];
                    y = translateY((float) coord[1]);
                    sb.append(formatNumber(x)).append(" ").append(formatNumber(y)).append(" m\n");
                    break;
                case PathIterator.SEG_LINETO:
                    x = (float) coord[0];
                    y = translateY((float) coord[1]);
                    sb.append(formatNumber(x)).append(" ").append(formatNumber(y)).append(" l\n");
                    break;
                case PathIterator.SEG_QUADTO:
                    // quadratic segment written as a cubic Bezier curve
                    float x1 = (float) coord[0];
                    float y1 = translateY((float) coord[1]);
                    float x2 = (float) coord[2];
                    float y2 = translateY((float) coord[3]);
                    // Cubic controls follow from the current point P0, the control P1 and the end
                    // P2: C1 = P0 + 2/3 (P1 - P0), held in y0 and the expression beside it, and C2
                    // = P2 + 2/3 (P1 - P2), held in x0 and y3. Example: P0 (0,0), P1 (3,3), P2
                    // (6,0) give C1 (2,2) and C2 (4,2).
                    float x0 = x2 + (0.6666667f * (x1 - x2));
                    float y0 = x + (0.6666667f * (x1 - x));
                    float y3 = y2 + (0.6666667f * (y1 - y2));
                    sb.append(formatNumber(y0)).append(" ").append(formatNumber(y + (0.6666667f * (y1 - y)))).append(" ");
                    sb.append(formatNumber(x0)).append(" ").append(formatNumber(y3)).append(" ");
                    sb.append(formatNumber(x2)).append(" ").append(formatNumber(y2)).append(" ");
                    sb.append("c\n");
                    x = x2;
                    y = y2;
                    break;
                case PathIterator.SEG_CUBICTO:
                    float x12 = (float) coord[0];
                    float y12 = translateY((float) coord[1]);
                    float x22 = (float) coord[2];
                    float y22 = translateY((float) coord[3]);
                    float x3 = (float) coord[4];
                    float y32 = translateY((float) coord[5]);
                    sb.append(formatNumber(x12)).append(" ").append(formatNumber(y12)).append(" ");
                    sb.append(formatNumber(x22)).append(" ").append(formatNumber(y22)).append(" ");
                    sb.append(formatNumber(x3)).append(" ").append(formatNumber(y32)).append(" ");
                    sb.append("c\n");
                    x = x3;
                    y = y32;
                    break;
                case PathIterator.SEG_CLOSE:
                    sb.append("h\n");
                    break;
            }
            i.next();
        }
        // Clip mode ends the path with W, or W* for even-odd general paths, and n; fill mode with
        // f or f*; otherwise the path is stroked.
        if (clip) {
            sb.append("W");
            if ((shape instanceof GeneralPath) && ((GeneralPath) shape).getWindingRule() == PathIterator.WIND_EVEN_ODD) {
                sb.append("*");
            }
            sb.append(" n\n");
        } else if (fill) {
            sb.append("f");
            if ((shape instanceof GeneralPath) && ((GeneralPath) shape).getWindingRule() == PathIterator.WIND_EVEN_ODD) {
                sb.append("*");
            }
            sb.append("\n");
        } else {
            sb.append("S\n");
        }
        initializeStream();
        this.contentBuffer.append(sb.toString());
        this.currentPage.setFlag(true);
    }

    public final void drawLine(float x1, float y1, float x2, float y2, boolean clip) {
        float y12 = translateY(y1);
        float y22 = translateY(y2);
        // The segment's bounding box, grown by 2 units, must overlap the band from
        // alreadyPrintedTextOffset to pageBottom.
        if (!this.clipCheckDisabled && !new Rectangle((int) x1, (int) y12, (int) (x2 > x1 ? x2 - x1 + 1.0f : x1 - x2 + 1.0f) + 1, (int) (y22 > y12 ? y22 - y12 + 1.0f : y12 - y22 + 1.0f) + 1).intersects(new Rectangle(0, this.alreadyPrintedTextOffset, this.defaultPageWidth * (this.columnCount + 1), this.pageBottom - this.alreadyPrintedTextOffset))) {
            return;
        }
        if (this.outputPending) {
            return;
        }
        // Each line is its own stroked path, since writeLineTo ends with S.
        writeMoveTo(x1, y12, clip);
        writeLineTo(x2, y22, clip);
    }

    protected final void writeMoveTo(float x, float y, boolean clip) {
        if (this.outputPending) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        // Clip paths use the coordinates as given. Stroked lines shift both by half the stroke
        // width and round to four decimals with rounding mode 0 (ROUND_UP, away from zero).
        // Example: width 1 and x 10 give 10.5000.
        if (clip) {
            sb.append(x).append(" ");
            sb.append(y).append(" m\n");
        } else {
            BigDecimal bX = new BigDecimal(this.strokeWidth / 2.0f + x);
            BigDecimal bY = new BigDecimal(this.strokeWidth / 2.0f + y);
            BigDecimal bX1 = bX.setScale(4, 0);
            BigDecimal bY1 = bY.setScale(4, 0);
            sb.append(bX1.toString()).append(" ");
            sb.append(bY1.toString()).append(" m\n");
        }
        initializeStream();
        this.contentBuffer.append(sb.toString());
        this.currentPage.setFlag(true);
    }

    protected final void writeLineTo(float x, float y, boolean clip) {
        if (this.outputPending) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        // Same coordinate handling as writeMoveTo, followed by the stroke operator.
        if (clip) {
            sb.append(x).append(" ");
            sb.append(y).append(" l\nS\n");
        } else {
            BigDecimal bX = new BigDecimal(this.strokeWidth / 2.0f + x);
            BigDecimal bY = new BigDecimal(this.strokeWidth / 2.0f + y);
            BigDecimal bX1 = bX.setScale(4, 0);
            BigDecimal bY1 = bY.setScale(4, 0);
            sb.append(bX1.toString()).append(" ");
            sb.append(bY1.toString()).append(" l\nS\n");
        }
        initializeStream();
        this.contentBuffer.append(sb.toString());
        this.currentPage.setFlag(true);
    }

    /**
     * Returns the resource name of a graphics state for this page and alpha, creating one when
     * none matches; opaque gets the fixed name /GStateReset.
     */
    private String getAlphaState(int a) {
        PD4PdfBase.GraphicsState aState;
        if (this.extGStates == null) {
            this.extGStates = new ArrayList();
        }
        for (PD4PdfBase.GraphicsState aState2 : (List<PD4PdfBase.GraphicsState>) this.extGStates) {
            // States are reused only when getPageNumber equals the current pageCounter and the
            // alpha matches, so each page gets its own set of graphics states.
            if (aState2.getPageNumber() == this.pageCounter && aState2.getAlpha() == a) {
                return aState2.getName();
            }
        }
        if (a == 255) {
            aState = new PD4PdfBase.GraphicsState("/GStateReset", this.pageCounter, 255);
        } else {
            aState = new PD4PdfBase.GraphicsState(null, this.pageCounter, a);
        }
        this.extGStates.add(aState);
        return aState.getName();
    }

    public final void setColor(Color color, boolean path) {
        if (this.outputPending || color == null) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        // A translucent color selects a graphics state with its alpha; an opaque one selects the
        // opaque state once translucency has been used, so the page does not stay translucent.
        if (color.getAlpha() < 255) {
            this.alphaUsed = true;
            this.currentAlpha = color.getAlpha();
            sb.append(getAlphaState(this.currentAlpha)).append(" gs\n");
        } else if (this.alphaUsed || this.currentAlpha != 255) {
            this.currentAlpha = 255;
            sb.append(getAlphaState(this.currentAlpha)).append(" gs\n");
        }
        // Stroke (RG) and fill (rg) get the same color as 0 to 1 floats. Example: Color(255, 128,
        // 0) gives 1.0 0.5019608 0.0.
        sb.append((color.getRed() & 255) / 255.0f).append(" ");
        sb.append((color.getGreen() & 255) / 255.0f).append(" ");
        sb.append((color.getBlue() & 255) / 255.0f).append(" RG\n");
        sb.append((color.getRed() & 255) / 255.0f).append(" ");
        sb.append((color.getGreen() & 255) / 255.0f).append(" ");
        sb.append((color.getBlue() & 255) / 255.0f).append(" rg\n");
        // Path mode writes into the page content and leaves currentColor unchanged.
        if (path) {
            this.currentPage.content.append(sb.toString());
            return;
        }
        this.currentColor = color;
        this.contentBuffer.append(sb.toString());
    }

    public final void setLineWidth(float width) {
        if (this.outputPending) {
            return;
        }
        // A negative width re-emits the current one, which restoreGraphicsState and page starts
        // rely on.
        if (width >= 0.0f) {
            this.strokeWidth = width;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(formatNumber(this.strokeWidth)).append(" w\n");
        this.contentBuffer.append(sb.toString());
    }

    public final void setLineCapSquare() {
        if (this.outputPending) {
            return;
        }
        setLineCap(2);
    }

    public final void setLineCap(int type) {
        if (this.outputPending) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(type).append(" J\n");
        this.contentBuffer.append(sb.toString());
    }

    public final void setLineJoin(int type) {
        if (this.outputPending) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(type).append(" j\n");
        this.contentBuffer.append(sb.toString());
    }

    public final void setDashPattern(float[] pattern, float phase) {
        if (this.outputPending) {
            return;
        }
        // Values are truncated to integers; null gives "[] 0 d", a solid line. Example: {3.7, 2}
        // with phase 1.5 gives "[3 2] 1 d".
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        if (pattern != null) {
            for (int i = 0; i < pattern.length; i++) {
                sb.append((int) pattern[i]);
                if (i < pattern.length - 1) {
                    sb.append(" ");
                }
            }
        }
        sb.append("] ");
        sb.append((int) phase).append(" d\n");
        this.contentBuffer.append(sb.toString());
    }

    public void drawWatermark(URL baseUrl, String src, Rectangle rect, int transparency, boolean tiling) {
        // Nothing is drawn while output is pending or when the rectangle misses the page.
        if (this.outputPending || !rect.intersects(new Rectangle(0, 0, this.currentPage.pageWidth, this.currentPage.pageHeight))) {
            return;
        }
        Image awtImage = null;
        // The image is loaded only if not yet registered; the image cache is turned off during
        // loading and its setting restored afterwards.
        if (findImage(src, src, null) == null) {
            CachedImage img;
            // Sources of 10 or more characters starting with "data:image" are passed to the cache
            // directly; others are resolved against baseUrl, or used as they are when that URL
            // cannot be formed.
            if (src.length() <= 9 || !src.substring(0, 10).equalsIgnoreCase("data:image")) {
                try {
                    URL imageUrl = new URL(baseUrl, src);
                    boolean useImageCache = this.dataCache.useImageCache;
                    this.dataCache.useImageCache = false;
                    img = this.dataCache.getImage(imageUrl.toString(), src, false, 0, 0, false);
                    this.dataCache.useImageCache = useImageCache;
                } catch (MalformedURLException e) {
                    img = this.dataCache.getImage(src, src, false, 0, 0, false);
                }
            } else {
                boolean useImageCache = this.dataCache.useImageCache;
                this.dataCache.useImageCache = false;
                img = this.dataCache.getImage(src, src, false, 0, 0, false);
                this.dataCache.useImageCache = useImageCache;
            }
            if (img == null) {
                System.err.println(new StringBuffer().append("can not read watermark image: ").append(src).toString());
                return;
            }
            awtImage = img.getImage();
        }
        // transparency is passed as the image entry's alpha argument.
        String imgName = registerImage(awtImage, src, src, null, null, transparency);
        StringBuffer sb = new StringBuffer();
        sb.append("q\n").append(rect.width).append(" 0 0 ").append(rect.height);
        sb.append(" ").append(rect.x).append(" ");
        // rect is in page points from the top-left, so y is flipped for PDF's bottom-up space. The
        // operators go into floatBuffer, which writePageStream writes after all page states are
        // closed.
        sb.append(this.pageHeight - rect.y - rect.height).append(" cm\n");
        sb.append("\t").append(imgName).append(" Do\n");
        sb.append("Q\n");
        this.floatBuffer.append(sb.toString());
    }

    public void storeImageName(Image image, int index, int zoom, boolean header, boolean right, String imgId) {
        if (this.outputPending) {
            return;
        }
        // Registers the image under imgId and records that id as the header or footer image on the
        // left or right side.
        registerImage(image, imgId, imgId, null, null, -1);
        if (header) {
            if (right) {
                this.headerRightImage = imgId;
                return;
            } else {
                this.headerLeftImage = imgId;
                return;
            }
        }
        if (right) {
            this.footerRightImage = imgId;
        } else {
            this.footerLeftImage = imgId;
        }
    }

    /**
     * An IccProfileEntry is created for an image carrying an ICC profile; drawing then goes
     * through drawImage with the source name as key.
     */
    public final boolean drawCachedImage(CachedImage src, int x, int y, int w, int h) {
        ICC_Profile profile = src.getIccProfile();
        if (profile != null) {
            new PD4PdfBase.IccProfileEntry(profile, src.getSourceName());
        }
        return drawImage(src.getImage(), x, y, w, h, null, null, src.getSourceName());
    }

    public final boolean drawImage(Image image, int x, int y, int w, int h, Color c, ImageObserver obs, String source) {
        int y2 = toPageY(y);
        // This applies only with image splitting off and an image no taller than pageBottom. An image
        // above the page top is rejected. An image reaching pageBottom records y2 as the new
        // unprinted and printable start and is not drawn.
        if (!this.imageSplit && h <= this.pageBottom) {
            if (y2 < 0) {
                return false;
            }
            if (y2 + h >= this.pageBottom) {
                updateUnprintedAreaStart(y2);
                updatePrintableAreaStart(y2);
                return false;
            }
        }
        // While outputPending is set, the image counts as drawn but nothing is emitted.
        if (this.outputPending) {
            return true;
        }
        initializeStream();
        // A negative h takes the natural height, scaled down in proportion when the natural width
        // exceeds w. Example: a 400 x 300 image drawn with w 200 gets height 150.
        int imH = h;
        if (imH < 0) {
            imH = image.getHeight(obs);
            if (w > 0) {
                int imW = image.getWidth(obs);
                if (imW > w) {
                    imH = (imH * w) / imW;
                }
            }
        }
        int drawWidth = w < 0 ? image.getWidth(obs) : w;
        if (drawWidth < 1 || imH < 1) {
            return false;
        }
        // Images outside the band from currentY down to pageBottom, across all columns, are
        // skipped.
        if (!new Rectangle(x, y2, drawWidth, imH).intersects(new Rectangle(0, this.currentY, this.defaultPageWidth * (this.columnCount + 1), this.pageBottom))) {
            return false;
        }
        MELVATRO.debug(new StringBuffer().append("dims ").append(drawWidth).append(" ").append(imH).toString());
        MELVATRO.debug(new StringBuffer().append("hash ").append(source).toString());
        String imgName = registerImage(image, source, source, c, obs, -1);
        StringBuffer sb = new StringBuffer();
        // Maps the unit square to the image box with y flipped, so the image appears upright under
        // the page's y-down transform.
        sb.append("q\n").append(drawWidth).append(" 0 0 ").append(-imH).append(" ");
        sb.append(x).append(" ").append(y2 + imH).append(" cm\n");
        sb.append("\t").append(imgName).append(" Do\n");
        sb.append("Q\n");
        this.contentBuffer.append(sb.toString());
        this.currentPage.setFlag(true);
        return true;
    }

    /**
     * NoClip variants use x and y as given, with no page translation, no outputPending check and no
     * page content flag. The image's own scale is positive.
     */
    public final boolean drawImageNoClip(Image image, int x, int y, int w, int h, Color c, ImageObserver obs, String source) {
        if (w < 1 || h < 1) {
            return false;
        }
        MELVATRO.debug(new StringBuffer().append("dims ").append(w).append(" ").append(h).toString());
        MELVATRO.debug(new StringBuffer().append("hash ").append(source).toString());
        String imgName = registerImage(image, source, source, c, obs, -1);
        StringBuffer sb = new StringBuffer();
        sb.append("q\n").append(w).append(" 0 0 ").append(h).append(" ");
        sb.append(x).append(" ").append(y).append(" cm\n");
        sb.append("\t").append(imgName).append(" Do\n");
        sb.append("Q\n");
        this.contentBuffer.append(sb.toString());
        return true;
    }

    /**
     * Same deferral and placement as drawImage for encoded or raw data; sizes come from imW and
     * imH when w or h is negative, and the visibility band starts at page y 0.
     */
    public final boolean drawRawImage(byte[] data, byte[] rawData, int x, int y, int w, int h, int imW, int imH, String source, String hash, boolean fixedColorSpace) {
        int y2 = toPageY(y);
        if (!this.imageSplit && h <= this.pageBottom) {
            if (y2 < 0) {
                return false;
            }
            if (y2 + h >= this.pageBottom) {
                updateUnprintedAreaStart(y2);
                updatePrintableAreaStart(y2);
                return false;
            }
        }
        if (this.outputPending) {
            return true;
        }
        initializeStream();
        int drawHeight = h < 0 ? imH : h;
        int drawWidth = w < 0 ? imW : w;
        if (drawWidth < 1 || drawHeight < 1) {
            return false;
        }
        if (!new Rectangle(x, y2, drawWidth, drawHeight).intersects(new Rectangle(0, 0, this.defaultPageWidth * (this.columnCount + 1), this.pageBottom))) {
            return false;
        }
        MELVATRO.debug(new StringBuffer().append("dims ").append(drawWidth).append(" ").append(drawHeight).toString());
        MELVATRO.debug(new StringBuffer().append("hash ").append(hash).toString());
        String imgName = registerRawImage(data, rawData, hash, source, imW, imH, fixedColorSpace);
        StringBuffer sb = new StringBuffer();
        sb.append("q\n").append(drawWidth).append(" 0 0 ").append(-drawHeight).append(" ");
        sb.append(x).append(" ").append(y2 + drawHeight).append(" cm\n");
        sb.append("\t").append(imgName).append(" Do\n");
        sb.append("Q\n");
        this.contentBuffer.append(sb.toString());
        this.currentPage.setFlag(true);
        return true;
    }

    public final boolean drawRawImageNoClip(byte[] data, byte[] rawData, int x, int y, int w, int h, int imW, int imH, String source, String hash, boolean fixedColorSpace) {
        if (w < 1 || h < 1) {
            return false;
        }
        MELVATRO.debug(new StringBuffer().append("hash ").append(hash).toString());
        String imgName = registerRawImage(data, rawData, hash, source, imW, imH, fixedColorSpace);
        StringBuffer sb = new StringBuffer();
        sb.append("q\n").append(w).append(" 0 0 ").append(h).append(" ");
        sb.append(x).append(" ").append(y).append(" cm\n");
        sb.append("\t").append(imgName).append(" Do\n");
        sb.append("Q\n");
        this.contentBuffer.append(sb.toString());
        return true;
    }

    /**
     * Fills the rectangle with the image as a tiling pattern in the /PCSp color space. The pattern
     * is anchored at x + xoff and page y + yoff and repeats every imW by imH; only y is
     * translated.
     */
    public final boolean fillWithImagePattern(Image image, int x, int y, int xoff, int yoff, int w, int h, int imW, int imH, String source) {
        if (imW < 1 || imH < 1) {
            return false;
        }
        int y2 = toPageY(y);
        String imgName = registerImage(image, source, source, null, null, -1);
        String patName = createTilingPattern(imgName, x + xoff, y2 + yoff, imW, imH, source);
        StringBuffer sb = new StringBuffer();
        sb.append("q\n/PCSp cs ").append(patName).append(" scn\n");
        sb.append("q\n");
        sb.append("\n").append(x).append(" ").append(y2).append(" ");
        sb.append(w).append(" ").append(h).append(" re f\n");
        sb.append("Q\n");
        sb.append("Q\n");
        this.contentBuffer.append(sb.toString());
        return true;
    }

    /**
     * Same as fillWithImagePattern for encoded or raw data; here the fill size w and h must be
     * positive.
     */
    public final boolean fillWithRawImagePattern(byte[] data, byte[] rawData, int x, int y, int xoff, int yoff, int w, int h, int imW, int imH, String source, String hash, boolean fixedColorSpace) {
        if (w < 1 || h < 1) {
            return false;
        }
        int y2 = toPageY(y);
        String imgName = registerRawImage(data, rawData, hash, source, imW, imH, fixedColorSpace);
        String patName = createTilingPattern(imgName, x + xoff, y2 + yoff, imW, imH, source);
        StringBuffer sb = new StringBuffer();
        sb.append("q\n/PCSp cs ").append(patName).append(" scn\n");
        sb.append("q\n");
        sb.append("\n").append(x).append(" ").append(y2).append(" ");
        sb.append(w).append(" ").append(h).append(" re f\n");
        sb.append("Q\n");
        sb.append("Q\n");
        this.contentBuffer.append(sb.toString());
        return true;
    }

    /**
     * docImages is keyed by hash, or by the image name when no hash is given; a second entry under
     * the same key replaces the first.
     */
    public final void registerDocImage(String hash, PD4PdfBase.ImageEntry image) {
        if (hash == null) {
            hash = image.name;
        }
        this.docImages.put(hash, image);
    }

    /**
     * Reuses an entry found by hash, source or image; a new one gets the name /img plus
     * imageCounter. The counter is shared with patterns, so image and pattern names do not clash.
     * The entry is added to the current page for its /XObject resources.
     */
    private final String registerImage(Image image, String hash, String source, Color c, ImageObserver obs, int alpha) {
        PD4PdfBase.ImageEntry imageInfo = findImage(hash, source, image);
        if (imageInfo == null) {
            String name = new StringBuffer().append("/img").append(this.imageCounter).toString();
            this.imageCounter++;
            imageInfo = new PD4PdfBase.ImageEntry(name, image, hash, source, c, obs, alpha);
            registerDocImage(hash, imageInfo);
        }
        this.currentPage.addImage(imageInfo);
        return imageInfo.name;
    }

    /**
     * Adds the pattern to the current page; writePages writes it with the image's object numbers.
     */
    private String createTilingPattern(String ref, int destX, int destY, int imW, int imH, String source) {
        String name = new StringBuffer().append("/pat").append(this.imageCounter).toString();
        this.imageCounter++;
        PD4PdfBase.TilingPattern pInfo = new PD4PdfBase.TilingPattern(name, ref, destX, destY, imW, imH, source);
        this.currentPage.addPattern(pInfo);
        return pInfo.name;
    }

    /**
     * Same as registerImage for encoded or raw data; the lookup uses hash and source only.
     */
    private final String registerRawImage(byte[] imageData, byte[] rawData, String hash, String source, int imW, int imH, boolean fixedColorSpace) {
        PD4PdfBase.ImageEntry imageInfo = findImage(hash, source, null);
        if (imageInfo == null) {
            String name = new StringBuffer().append("/img").append(this.imageCounter).toString();
            this.imageCounter++;
            imageInfo = new PD4PdfBase.ImageEntry(name, imageData, rawData, hash, source, imW, imH, fixedColorSpace);
            registerDocImage(hash, imageInfo);
        }
        this.currentPage.addImage(imageInfo);
        return imageInfo.name;
    }

    private final void addSaveDepth(int value) {
        this.graphicsSaveDepth += value;
    }

    private final int getSaveDepth() {
        return this.graphicsSaveDepth;
    }

    /**
     * Turning it on succeeds only when the region at document y with height h is visible on this
     * page; setCTM then disables page translation and clip checks. Turning it off restores both.
     */
    public boolean setFlipY(boolean flag, int y, int h) {
        if (flag) {
            float y2 = toPageY(y);
            if (y2 - 1.0f > this.unprintedTextAreaStart) {
                return false;
            }
            if (new Rectangle(0, (int) y2, 10, h).intersects(new Rectangle(0, this.alreadyPrintedTextOffset, this.defaultPageWidth * (this.columnCount + 1), this.pageBottom - this.alreadyPrintedTextOffset))) {
                this.flipY = true;
            } else {
                return false;
            }
        } else {
            this.flipY = false;
            this.clipCheckDisabled = false;
        }
        return true;
    }

    /**
     * Page y in document units, truncated. Example: currentY 0, currentPageOffset 850 and y 1000
     * give 150.
     */
    public final int toPageY(int y) {
        return (int) translateY(y);
    }

    // shifts a document y onto the current page unless clip checks are disabled
    public final float translateY(float y) {
        return !this.clipCheckDisabled ? y + this.currentY - this.currentPageOffset : y;
    }

    public final void setLastRectangleHeight(int height) {
        this.lastRectangleHeight = height;
    }

    public final int getLastRectangleHeight() {
        return this.lastRectangleHeight;
    }

    /**
     * True while the next page would still start above lastRectangleHeight. Example: offset 850,
     * printable start 900 and height 2000 give 1750 < 2000, so true.
     */
    public final boolean isScrollNeeded() {
        MELVATRO.debug(new StringBuffer().append("# needed scroll: ").append(getPrintableAreaStart()).toString());
        MELVATRO.debug(new StringBuffer().append("# current offset: ").append(this.currentPageOffset).toString());
        return this.currentPageOffset + getPrintableAreaStart() < this.lastRectangleHeight;
    }

    public final void setImageSplit(boolean value) {
        this.imageSplit = value;
    }

    public final boolean isImageSplit() {
        return this.imageSplit;
    }

    public final void setAuthorName(String authorName)
    {
        this.authorName = authorName;
    }

    /**
     * The first call wins; later calls are ignored.
     */
    public final void setDocumentTitle(String documentTitle)
    {
        if (forcedDocumentTitle)
            return;
        this.documentTitle = documentTitle;
        forcedDocumentTitle = true;
    }

    public void setTtfFontEmbeddingDir(String embeddingDir) {
        ttfFontEmbeddingDir = embeddingDir;
    }

    /**
     * PDF/A output embeds fonts in any case; otherwise a non-blank embedding directory turns
     * embedding on.
     */
    public boolean isFontEmbeddingEnabled() {
    	return pdfa ||
               ttfFontEmbeddingDir != null && ttfFontEmbeddingDir.trim().length() > 0;
    }

    public String getTtfFontEmbeddingDir() {
        return ttfFontEmbeddingDir;
    }

    /**
     * Must be set before the first page stream opens, where startPage appends it.
     */
    public void setDiagnostics(StringBuffer diagnostics) {
        this.diagnostics = diagnostics;
    }

    public void setUserDefinedProperties(HashMap userProps) {
        userDefinedProperties = userProps;
    }

    public void setDescription(String desc) {
        description = desc;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    /**
     * After this, updateScale leaves the current PageInfo alone and the clip covers the full body
     * width.
     */
    public void lockCurrentPage() {
        currentPageLocked = true;
    }

    public void setOpenAction(String action) {
        openAction = action;
    }

    /**
     * Raises pageBottom only; the markers keep their values.
     */
    public void addPageHeight(int i) {
        pageBottom += i;
    }

    public void setPaint(Paint p) {
    }

    /**
     * Returns the page width.
     *
     * @return int the page width
     */
    public int getPageWidth() {
        return pageWidth;
    }

    public void loadPages(ParsedPages doc, int firstPage, int lastPage,
            boolean mergeAfter) {
        if (doc == null) {
            return;
        }
        // The document and append flag are stored before the range checks, so they are set even
        // when no page is loaded; importedOutlines is only replaced when the range is not empty.
        parsedDocument = doc;
        this.mergeAfter = mergeAfter;
        int pageCount = doc.getPageCount();
        // Example: a 10-page document with firstPage 3 and lastPage -1 loads pages 3 to 10;
        // without mergeAfter they go to positions 0 to 7, ahead of this document's pages.
        firstPage = Math.max(firstPage, 1);
        if (pageCount < firstPage) {
            return;
        }
        if (lastPage == -1) {
            lastPage = pageCount;
        }
        if (lastPage > pageCount) {
            lastPage = pageCount;
        }
        if (lastPage < firstPage) {
            return;
        }
        int index = 0;
        Iterator it = doc.getPages().iterator();
        while (it.hasNext()) {
            ParsedPages.PdfDictionary pg = (ParsedPages.PdfDictionary) it
                    .next();
            if (index + 1 >= firstPage && index + 1 <= lastPage) {
                // Each selected page gets a new number, and the objects it references get theirs,
                // before anything is written.
                assignDictionaryNumbers(pg, true, "page");
                // The insert position is the page's place within the selected range; appended
                // pages go after the pages kept (a page range may have dropped some).
                int position = index + 1 - firstPage;
                pages.add(mergeAfter ? pages.size() : position, pg);
            }
            index++;
        }
        importedOutlines = doc.getOutlines();
    }

    /**
     * The number is assigned before the entries are visited, so a reference cycle, such as a
     * /Parent link back, finds the dictionary numbered and stops. Only top-level dictionaries get
     * a number; inline ones are only walked.
     */
    public void assignDictionaryNumbers(ParsedPages.PdfDictionary dict,
            boolean toplevel, String identifier) {

        if (dict == null || dict.objectNumber > 0) {
            return;
        }

        if (toplevel) {
            dict.objectNumber = newObject("parsed").number;
        }

        Iterator it = dict.entries.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            registerReferences(dict.entries.get(key));
        }

    }

    /**
     * Same rule as assignDictionaryNumbers, for arrays.
     */
    public void assignArrayNumbers(ParsedPages.PdfArray array,
            boolean toplevel, String identifier) {

        if (array.objectNumber > 0) {
            return;
        }

        if (toplevel) {
            array.objectNumber = newObject("parsed").number;
        }

        for (Object ref : array.items) {
        	registerReferences(ref);
        }
    }

    /**
     * Allocates a new object number tagged "parsed" for merged content.
     */
    public int nextObjectNumber() {
        return newObject("parsed").number;
    }

    /**
     * Renumbers the links of an imported outline item: sibling and child links become new Outline
     * items written at once, /Parent points at parentNumber, and other references are registered
     * like page content.
     */
    private void resolveOutlineLinks(Outline ol, int parentNumber) {

        if (ol.imported == null) {
            return;
        }
        if (ol.imported.written) {
            return;
        }

        Iterator it = ol.imported.entries.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            Object value = ol.imported.entries.get(key);
            if (value instanceof ParsedPages.PdfReference
                    && ("/First".equals(key) || "/Last".equals(key)
                            || "/Prev".equals(key) || "/Next".equals(key))) {
                ParsedPages.PdfReference r = (ParsedPages.PdfReference) value;
                ParsedPages.PdfObject object = parsedDocument.getObject(r.sourceNumber);

                if (object instanceof ParsedPages.PdfDictionary) {
                    ParsedPages.PdfDictionary sub = (ParsedPages.PdfDictionary) object;
                    // A dictionary already numbered is only linked, which stops the walk on items
                    // reached twice, e.g. through /First and then /Prev.
                    if (sub.objectNumber > 0) {
                        r.targetNumber = sub.objectNumber;
                        continue;
                    }
                    Outline subOutline = new Outline(sub);
                    r.targetNumber = subOutline.object.number;
                    sub.objectNumber = r.targetNumber;
                    // /First and /Last targets become children of this item; /Prev and /Next
                    // targets share its parent.
                    if ("/First".equals(key) || "/Last".equals(key)) {
                        subOutline.parent = ol;
                        if (ol.children == null) {
                            ol.children = new ArrayList();
                        }
                        ol.children.add(subOutline);
                    } else {
                        subOutline.parent = ol.parent;
                    }
                    resolveOutlineLinks(subOutline, ol.object.number);
                    subOutline.writeOutline(subOutline.parent.object.number,
                            null);
                }
                continue;
            }
            if (value instanceof ParsedPages.PdfReference
                    && "/Parent".equals(key)) {
                ParsedPages.PdfReference r = (ParsedPages.PdfReference) value;
                r.targetNumber = parentNumber;
                continue;
            }
            if (value instanceof ParsedPages.PdfReference) {
                ParsedPages.PdfReference r = (ParsedPages.PdfReference) value;
                ParsedPages.PdfObject object = parsedDocument.getObject(r.sourceNumber);
                if (object instanceof ParsedPages.PdfDictionary) {
                    assignDictionaryNumbers(
                            (ParsedPages.PdfDictionary) object, true, "dict "
                                    + r.sourceNumber);
                    r.targetNumber = ((ParsedPages.PdfDictionary) object).objectNumber;
                }
                if (object instanceof ParsedPages.PdfStream) {
                    assignDictionaryNumbers(
                            ((ParsedPages.PdfStream) object).dictionary, true, "stream "
                                    + r.sourceNumber);
                    r.targetNumber = ((ParsedPages.PdfStream) object).dictionary.objectNumber;
                }
                if (object instanceof ParsedPages.PdfRawObject) {
                    r.targetNumber = nextObjectNumber();
                    ((ParsedPages.PdfRawObject) object).objectNumber = r.targetNumber;
                }
                if (object instanceof ParsedPages.PdfArray) {
                    assignArrayNumbers((ParsedPages.PdfArray) object, true, "stream "
                                    + r.sourceNumber);
                    r.targetNumber = ((ParsedPages.PdfArray) object).objectNumber;
                }
                continue;
            }
            if (value instanceof ParsedPages.PdfDictionary) {
                assignDictionaryNumbers((ParsedPages.PdfDictionary) value,
                        false, null);
                continue;
            }
            if (value instanceof ParsedPages.PdfArray) {
            	ParsedPages.PdfArray ar = (ParsedPages.PdfArray) value;
            	for (Object ref : ar.items) {
                    registerReferences(ref);
                }
            }
        }
    }


    /**
     * Gives a referenced object of the merged document a new number and records it as the
     * reference's target; inline dictionaries and arrays are walked for the references they
     * contain.
     */
    private void registerReferences(Object ref) {
    	if (ref == null)
    		return;
        if (ref instanceof ParsedPages.PdfReference) {
            ParsedPages.PdfReference r = (ParsedPages.PdfReference) ref;
            ParsedPages.PdfObject o = parsedDocument.getObject(r.sourceNumber);
            // Suppressed dictionaries (the old page tree, catalog and outline root) are not
            // copied, so they get no object number either.
            if (o instanceof ParsedPages.PdfDictionary
                    && !((ParsedPages.PdfDictionary) o).suppressed) {
                assignDictionaryNumbers(
                        (ParsedPages.PdfDictionary) o, true, "dict "
                                + r.sourceNumber);
                r.targetNumber = ((ParsedPages.PdfDictionary) o).objectNumber;
            }
            if (o instanceof ParsedPages.PdfStream) {
                assignDictionaryNumbers(
                        ((ParsedPages.PdfStream) o).dictionary, true, "stream "
                                + r.sourceNumber);
                r.targetNumber = ((ParsedPages.PdfStream) o).dictionary.objectNumber;
            }
            if (o instanceof ParsedPages.PdfRawObject) {
                r.targetNumber = nextObjectNumber();
                ((ParsedPages.PdfRawObject) o).objectNumber = r.targetNumber;
            }
            if (o instanceof ParsedPages.PdfArray) {
                assignArrayNumbers((ParsedPages.PdfArray) o, true, "stream "
                                + r.sourceNumber);
                r.targetNumber = ((ParsedPages.PdfArray) o).objectNumber;
            }
        }
        if (ref instanceof ParsedPages.PdfDictionary) {
            assignDictionaryNumbers((ParsedPages.PdfDictionary) ref, false, null);
        }
        if (ref instanceof ParsedPages.PdfArray) {
        	for (Object ref2 : ((ParsedPages.PdfArray) ref).items) {
                registerReferences(ref2);
            }
        }
    }

    private void writeDictionary(ParsedPages.PdfDictionary dict,
            boolean writeAsObject, int parentNumber) throws IOException {

        if (parsedDocument == null)
            return;
        // A numbered dictionary is written once.
        if (dict.written && dict.objectNumber > 0)
            return;

        // Its offset is recorded before its bytes; with encryption its strings are encrypted in
        // place under the new number first.
        if (writeAsObject) {
            findObject(dict.objectNumber)
                    .updateOffset();
            if (pdfCompressionLevel > 0
                    && encryptor != null) {
                Iterator it = dict.entries.keySet().iterator();
                while (it.hasNext()) {
                    Object key = it.next();
                    encryptStrings(dict.entries.get(key), dict.objectNumber);
                }
            }
            StringBuffer buf = new StringBuffer();
            buf.append(dict.objectNumber);
            buf.append(" 0 obj\n");
            buf.append(dict.format(parentNumber));
            buf.append('\n');
            buf.append("endobj\n");
            write(buf.toString());
            dict.written = true;
        }

        // Referenced objects follow the dictionary in the output.
        writeDictionaryEntries(dict);
    }

    /**
     * Writes every object the entries reference, not the dictionary itself.
     */
    private void writeDictionaryEntries(ParsedPages.PdfDictionary dict)
            throws IOException {
    	if(dict == null) return;
        Iterator it = dict.entries.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            writeReference(dict.entries.get(key));
        }
    }

    /**
     * Walks nested dictionaries and arrays and encrypts every PdfString value in place under
     * the given object number.
     */
    private void encryptStrings(Object entry, int objNumber) {
        if (entry instanceof ParsedPages.PdfDictionary) {
            Iterator it = ((ParsedPages.PdfDictionary) entry).entries.keySet()
                    .iterator();
            while (it.hasNext()) {
                Object key = it.next();
                encryptStrings(
                        ((ParsedPages.PdfDictionary) entry).entries.get(key),
                        objNumber);
            }
        }
        if (entry instanceof ParsedPages.PdfArray) {
            for (Object ref : ((ParsedPages.PdfArray) entry).items) {
                encryptStrings(ref, objNumber);
            }
        }
        if (entry instanceof ParsedPages.PdfString) {
            ((ParsedPages.PdfString) entry).encrypted = true;
            encryptor.setObjectNumber(objNumber);
            encryptor.encrypt(
                    ((ParsedPages.PdfString) entry).value,
                    ((ParsedPages.PdfString) entry).value);
        }
    }

    /**
     * Writes a merged stream once, its data encrypted in place under the new number when
     * encryption is on, then the objects its dictionary references.
     */
    private void writeStream(ParsedPages.PdfStream stream)
            throws IOException {
        if (parsedDocument == null)
            return;
        if (stream.dictionary.written
                && stream.dictionary.objectNumber > 0)
            return;
        findObject(stream.dictionary.objectNumber)
                .updateOffset();
        StringBuffer buf = new StringBuffer();
        buf.append(stream.dictionary.objectNumber);
        buf.append(" 0 obj\n");
        buf.append(stream.dictionary.toString());
        buf.append('\n');
        buf.append("stream\n");
        write(buf.toString());
        // Empty data writes stream and endstream with nothing between them.
        if (stream.data.length > 0) {
            flush();
            if (pdfCompressionLevel > 0
                    && encryptor != null) {
                encryptor
                        .setObjectNumber(stream.dictionary.objectNumber);
                encryptor
                        .encrypt(stream.data, stream.data);
                writeBytes(stream.data, 0, stream.data.length);
            } else {
                writeBytes(stream.data, 0,
                        stream.data.length);
            }
            write("\nendstream\nendobj\n");
        } else {
            write("endstream\nendobj\n");
        }
        stream.dictionary.written = true;
        Iterator it = stream.dictionary.entries.keySet()
                .iterator();
        while (it.hasNext()) {
            Object key = it.next();
            writeReference(stream.dictionary.entries.get(key));
        }
    }

    /**
     * Writes the object's text unchanged under its new number.
     */
    private void writeRawObject(ParsedPages.PdfRawObject raw) throws IOException {
        if (parsedDocument == null)
            return;
        findObject(raw.objectNumber).updateOffset();
        StringBuffer buf = new StringBuffer();
        buf.append(raw.objectNumber);
        buf.append(" 0 obj\n");
        buf.append(raw.content);
        buf.append("\nendobj\n");
        write(buf.toString());
        raw.written = true;
    }

    /**
     * Writes the array as an object, then whatever its items reference.
     */
    private void writeArray(ParsedPages.PdfArray array) throws IOException {
        if (parsedDocument == null)
            return;
        PD4PdfBase.PdfObject pdfObject = findObject(array.objectNumber);
        if (pdfObject == null)
            pdfObject = newObject();

        pdfObject.updateOffset();

        StringBuffer buf = new StringBuffer();
        buf.append(array.objectNumber);
        buf.append(" 0 obj\n");
        buf.append(array.toString());
        buf.append("\nendobj\n");
        write(buf.toString());
        array.written = true;

        for (Object ref : array.items) {
            writeReference(ref);
        }
    }

    /**
     * Dispatches by the kind of the referenced object; inline dictionaries are walked without
     * being written as objects, inline arrays item by item.
     */
    private void writeReference(Object ref) throws IOException {
        if (ref instanceof ParsedPages.PdfReference) {
            ParsedPages.PdfReference r = (ParsedPages.PdfReference) ref;
            ParsedPages.PdfObject o = parsedDocument.getObject(r.sourceNumber);
            // Suppressed dictionaries are left out of the output, and so are those nothing
            // registered (they have no object number, e.g. pages outside the merged range).
            if (o instanceof ParsedPages.PdfDictionary
                    && !((ParsedPages.PdfDictionary) o).suppressed
                    && ((ParsedPages.PdfDictionary) o).objectNumber > 0)
                writeDictionary((ParsedPages.PdfDictionary) o, true, -1);
            if (o instanceof ParsedPages.PdfStream) {
                writeStream((ParsedPages.PdfStream) o);
            }
            if (o instanceof ParsedPages.PdfRawObject) {
                writeRawObject((ParsedPages.PdfRawObject) o);
            }
            if (o instanceof ParsedPages.PdfArray) {
                writeArray((ParsedPages.PdfArray) o);
            }
        }
        if (ref instanceof ParsedPages.PdfDictionary) {
            writeDictionary((ParsedPages.PdfDictionary) ref, false, -1);
        }
        if (ref instanceof ParsedPages.PdfArray) {
        	for (Object ref2 : ((ParsedPages.PdfArray) ref).items) {
                writeReference(ref2);
            }
        }
    }


    /**
     * Appends a marker comment to contentBuffer and returns its number for popInterfaceBuffer.
     * Calls pair as: nextPlaceholder, pushInterfaceBuffer, drawing, then popInterfaceBuffer with
     * that number.
     */
    public int nextPlaceholder() {
        placeholderCount++;
        String ph = "\n%% $[placeholder" + placeholderCount + "]\n";
        contentBuffer.append(ph);
        return placeholderCount;
    }

    /**
     * Saves the current buffer on the stack and starts an empty one for the content that will
     * replace the placeholder.
     */
    public void pushInterfaceBuffer(int mark) {
        bufferStack.push(contentBuffer);
        contentBuffer = new StringBuffer();
    }

    // Restores the enclosing buffer and puts the content collected since the push
    // in place of the given placeholder.
    public void popInterfaceBuffer(int mark) {
        String ph = "\n%% $[placeholder" + mark + "]\n";
        StringBuffer collectedContent = contentBuffer;
        if (bufferStack.size() > 0)
            contentBuffer = (StringBuffer) bufferStack.pop();

        int n = PD4Device.isVersionOlder14() ? contentBuffer.toString().indexOf(ph) : contentBuffer.indexOf(ph);
        if (n >= 0) {
            // When the marker is the last thing in the buffer it is deleted and the content
            // appended; otherwise it is replaced in place. Example: "A" followed by marker 3, and
            // collected "B", give "AB".
            if (n + ph.length() == contentBuffer.length()) {
                contentBuffer.delete(n, n + ph.length());
                if (PD4Device.isVersionOlder14())
                    contentBuffer.append(collectedContent.toString());
                else
                    contentBuffer.append(collectedContent);
            } else {
                contentBuffer.replace(n, n + ph.length(), collectedContent.toString());
            }
        }
    }

	/**
	 * When set, writePages and writePageStream append the CID font widths and each page stream to
	 * it.
	 */
	public void setDiags(StringBuffer diags) {
		this.diags = diags;
	}

    /**
     * Clip height of one page in user space: the usable page height.
     */
    public int getPageHeight() {
        return usableHeight;
    }

    /**
     * Same as setFont(FontFace).
     */
    public void useFont(FontFace font) {
        setFont(font);
    }

    /**
     * The last argument is passed as showText's outside flag.
     */
    public void drawText(int x, int y, String text, boolean aa) {
        showText(x, y, text, aa);
    }
}
