/*
 * Turns rendering calls into PDF syntax and writes the finished document to the wrapped output
 * stream. Drawing, text, clipping and transform calls append content-stream operators to
 * contentBuffer, while pageHeaderBuffer holds each page's prelude and trailerContent holds
 * overlays; flushPageStream joins the three into one content object per page. Layout coordinates
 * arrive in layout units and pass through toScrollY/scrollAdjusted, which subtract the height
 * already placed on earlier pages or columns. The unprinted-area fields record where content
 * stopped fitting, so startNextColumn knows how far to scroll for the next page or column. Pages,
 * fonts, images, outlines, destinations, form fields and imported PDF objects are collected while
 * rendering and written only by finishDocument or close, through writeCatalog, followed by the
 * cross-reference table and trailer.
 */
package org.wellarel.melvatro.pdf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.color.ICC_Profile;
import java.awt.font.GlyphVector;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import org.wellarel.font.FontFinder;
import org.wellarel.font.FontInfo;
import org.wellarel.font.GlyphInfo;
import org.wellarel.font.TrueType;
import org.wellarel.html.doc.view.ImageLoader;
import org.wellarel.melvatro.MELVATRO;
import org.wellarel.melvatro.PD4PageMark;
import org.wellarel.melvatro.pdf.parser.ParsedPdf;
import org.wellarel.melvatro.pdf.parser.ParsedPdf.ParsedArray;
import org.wellarel.melvatro.pdf.parser.ParsedPdf.ParsedFormNode;
import org.wellarel.melvatro.pdf.parser.ParsedPdf.ParsedName;
import org.wellarel.melvatro.pdf.parser.ParsedPdf.ParsedNumber;
import org.wellarel.melvatro.pdf.parser.ParsedPdf.ParsedObject;
import org.wellarel.melvatro.pdf.parser.ParsedPdf.ParsedRef;
import org.wellarel.melvatro.pdf.parser.ParsedPdf.ParsedStream;

/**
 * This is where the PDF is actually constructed.
 * While the renderer controls the process, 
 * the output stream object converts all rendered objects 
 * into their PDF codes.
 */
public class PD4OutputStream extends PD4PdfBase {

    /**
     * When true, flushPageStream calls writeImages after every page, so image data is written and
     * released page by page instead of all at the end. It is switched on by a system property or
     * by the same key in the properties passed to the constructor.
     */
    private boolean cacheImagesInTmpDir = false;
    /**
     * Passed to the image writers as their compression flag; set through setCompressStreams.
     */
    private boolean compressStreams = false;
    /**
     * Font used by the next writeTextAt call. setFont and setFontFromAwt set it and also register
     * it with the current page so it appears in that page's /Font resources.
     */
    private PdfFont currentFont;
    private double fontSize = 12.0;
    private FontInfo fontInfo;
    /**
     * italic and stroked are taken from FontInfo only on the embedded TrueType path of setFont.
     * writeTextAt turns them into a skewed text matrix and a fill-and-stroke rendering mode.
     */
    private boolean italic = false;
    private boolean stroked = false;

    /**
     * Current page size in points. setPageSizeFromSpec may change it for later pages, while
     * initialPageWidth and initialPageHeight keep the size last given to setPageSize.
     */
    protected int pageHeight = 842;
    protected int pageWidth = 595;

    /**
     * Size given to setPageSize. updateScale and getScale derive the scale from it, so margin or
     * unit-width changes never compound on a modified page size.
     */
    protected int initialPageHeight = pageHeight;
    protected int initialPageWidth = pageWidth;

    /**
     * Height reserved for the footnote caption. A dummy placeFootnote call sets it, and it is
     * added once, together with an 8-unit gap, when the first footnote lands on a page.
     */
    protected int footnoteCaptionHeight = 0;
    /**
     * Layout-unit heights of the inline header and footer. They are subtracted from pageBodyHeight
     * to give contentAreaHeight, and both are reset to zero whenever a new column or page starts.
     */
    protected int inlineHeaderHeight = 0;
    protected int inlineFooterHeight = 0;
    /**
     * Margins in points that updateScale uses to derive the printable width and height. New Page
     * objects receive originalPageInsets instead, and updateScale uses those for rowsPerPage.
     */
    protected Insets pageInsets = new Insets(25, 50, 25, 25);

    protected Insets originalPageInsets = new Insets(25, 50, 25, 25);

    /**
     * Usable height of the current page or column in layout units. It shrinks as footnotes,
     * pending text positions or inline headers and footers are placed; anything whose scrolled y
     * reaches it is deferred to the next page.
     */
    private int contentAreaHeight = 842;

    /**
     * Body height in layout units before inline header, footer and footnotes are taken off.
     * contentAreaHeight is rebuilt from it at every new column or page.
     */
    private int pageBodyHeight = 842;

    /**
     * Layout width, in units, that maps onto the printable width in points. scale is the printable
     * width divided by this value.
     */
    private int unitWidth = 595;

    /**
     * While true, drawImage and drawInlineImage draw images even when they cross the bottom of the
     * content area, instead of deferring them.
     */
    private boolean noPageBreak = true;

    public String ttfFontEmbeddingDir = null;

    /**
     * Lowest scrolled y, in layout units, of content that did not fit. getUnprintedLimit returns
     * the smaller of this and unprintedAreaEnd, and startNextColumn adds that amount to
     * scrollTotal.
     */
    protected int unprintedAreaStart = 842;

    /**
     * Counterpart of unprintedAreaStart for text only. At a page or column start, the difference
     * between the two becomes alreadyPrintedTextOffset.
     */
    protected int unprintedTextAreaStart = 842;

    /**
     * Scrolled y above which content counts as already printed on the previous page or column.
     * Text, links, outlines and drawings positioned higher than this are skipped.
     */
    protected int alreadyPrintedTextOffset = 0;

    /**
     * Lowered by addPendingText and by the lowerUnprintedAreaEnd helper. It is one of the two
     * candidates getUnprintedLimit chooses from.
     */
    private int unprintedAreaEnd = 842;

    /**
     * Layout-unit limit set through setScrollOffset. hasScrollRoom reports no room once
     * scrollTotal plus the unprinted limit reaches it, and setClipRect does not treat a clip of
     * exactly this height at the origin as limiting.
     */
    private int scrollOffset = 0;

    /**
     * Layout height already consumed by earlier pages and columns. scrollAdjusted subtracts it, so
     * the content of each page starts near scrolled y = 0.
     */
    private int scrollTotal = 0;

    /**
     * Count of q operators still open in contentBuffer or the page header. flushPageStream and
     * shiftCTM emit matching Q operators, and changeCtmDepth is the only helper that adjusts it.
     */
    private int openGroups = 0;
    /**
     * Number of graphics-state levels pushed by setCTM and concatCTM. setCTM(null) and each new
     * setCTM pop them again.
     */
    private int ctmDepth = 0;
    /**
     * True from startPageStream or beginPage until flushPageStream. During that time the page's
     * content object has a number and header but its data has not been written yet.
     */
    private boolean streamOpen = false;
    /**
     * Main content-stream operators of the current page. beginContentCapture swaps it out
     * temporarily, and replacePlaceholder restores it.
     */
    private StringBuffer contentBuffer = new StringBuffer();
    /**
     * Operators appended after every closing Q of the page stream, so they paint in the base
     * graphics state on top of the page content. addWatermark fills it, and flushPageStream clears
     * it.
     */
    private StringBuffer trailerContent = new StringBuffer();
    /**
     * Operators placed before the main stream: initial graphics state, page clip and base CTM. It
     * is rebuilt for every new page.
     */
    private StringBuffer pageHeaderBuffer = new StringBuffer();
    /**
     * Extra layout-unit shift that scrollAdjusted adds. moveOrigin and setScrollPosition change
     * it, and every column or page start resets it to 0.
     */
    private int lineOffset = 0;
    /**
     * Last colour set without forceWrite. It is re-emitted when a page stream starts and after
     * clip restores, because a Q discards the colour.
     */
    private Color strokeColor = Color.black;
    /**
     * Current line width. moveTo, lineTo and strokeRect shift coordinates by half of it so strokes
     * sit inside the intended edge.
     */
    private float lineWidth = 1.0f;

    /**
     * Encryption dictionary object. It is created at most once, even if writeXrefAndTrailer were
     * entered again.
     */
    private PD4PdfBase.ObjectRef encryptRef = null;

    // diagnostics text appended to the first page stream
    private StringBuffer diagnosticsText;

    /**
     * Layout offsets (Integer) registered by addPendingText for the current page. Offsets within
     * two units of a registered one are treated as duplicates.
     */
    private ArrayList pendingTextPositions = new ArrayList();
    /**
     * Set by a forced addPendingText call. It makes the next startNextColumn begin a new page even
     * when columns remain on the sheet; the new-page branch clears it.
     */
    private boolean pageNeedsNewPage = false;

    /**
     * When true, graphics, colour and image calls return without emitting anything. writeTextAt
     * does not check it, so text is still written.
     */
    private boolean suppressDrawing;
    private boolean scaleLocked;
    /**
     * Number of columns laid out side by side on one sheet. Values above 1 split the printable
     * width in updateScale and let startNextColumn move across the sheet before starting a new
     * page.
     */
    private int pagesPerSheet;
    private int columnGap;
    /**
     * Zero-based column index on the current sheet. shiftCTM uses it to compute the x offset of
     * the clip and CTM.
     */
    private int currentColumn;
    /**
     * Width of one column in points. It is set only when pagesPerSheet is above 1, and addPageClip
     * uses it unless the scale is locked.
     */
    private int columnWidth;
    /**
     * When false, TrueType fonts are referenced without a FontFile stream; it is passed to
     * TrueTypePdfFont and the TrueType descriptor writers.
     */
    private boolean embedFonts = true;

    /**
     * If this text contains the dialog or silent print keyword, writeCatalog adds a JavaScript
     * OpenAction that prints the document.
     */
    private String printOnOpen;
    /**
     * Header and footer text from the last addPendingText that supplied one. startNextColumn
     * clears both fields.
     */
    private String pendingHeader;
    private String pendingFooter;

    /**
     * Imported PDF whose pages and referenced objects are copied into the output; null when
     * nothing is imported.
     */
    private ParsedPdf parsedDocument;
    /**
     * Chooses where imported pages are inserted. It also decides whether own destinations and
     * outlines come before or after the imported ones.
     */
    private boolean sortDestsDesc;
    /**
     * Top-level nodes of the imported document. writeOutlines turns them into first-level outline
     * entries chained through their Prev and Next entries.
     */
    private Vector parsedPages;

    /**
     * Set once setCTM has applied the scroll shift to a matrix. After that, scrollAdjusted returns
     * coordinates unchanged, and the shape methods skip their visibility checks.
     */
    private boolean ctmAdjusted;
    /**
     * Set by checkRow for scrolling rows. It tells the next setCTM to convert the matrix
     * translation with scrollAdjusted.
     */
    private boolean ctmNeedsAdjust;

    /**
     * True while page headers and footers are written at document end. It makes
     * ensureStreamStarted a no-op, so no new page stream is opened during that phase.
     */
    private boolean writingPage;

    /**
     * When true, a page that received no drawing is dropped as startNextColumn moves to a new
     * page.
     */
    private boolean suppressBlankPages;

    /**
     * scrolling marks that the outermost setScrolling(true) has saved the layout state;
     * scrollDepth counts nested calls so only the outermost false restores it.
     */
    private boolean scrolling = false;
    private int scrollDepth = 0;

    // state saved at the first scroll start and restored at the last scroll stop
    private int savedLineOffset = -1;
    private int savedScrollTotal = -1;
    private int savedAreaStart = -1;
    private int savedAreaEnd = -1;
    private int savedTextAreaStart = -1;
    private int savedContentHeight = -1;

    /**
     * Scrolled y just below the active clip rectangle; writeText drops text at or below it.
     * -1000000 means no clip applies, and the lowerUnprinted helpers always accept new values in
     * that state.
     */
    private int clipLimit = -1000000;

    /**
     * Alpha of the ExtGState last emitted by setColor. After any translucent colour, alphaSet
     * forces a reset state to be emitted before the next opaque one.
     */
    private int currentAlpha = 255;

    private boolean alphaSet;

    /**
     * placeholderCounter numbers placeholders uniquely within the stream. placeholderStack holds
     * the contentBuffer values saved by beginContentCapture, most recent on top.
     */
    private int placeholderCounter = 0;
    private Stack placeholderStack = new Stack();

    private int pendingCount = 0;

    public static final boolean isSupported() {
        return true;
    }

    /**
     * Geometry is applied before the header is written, and the Page created here is replaced by
     * beginPage, startNextColumn or buildPageContent. Settings from system properties are read
     * first; the properties object can then switch caching on or blank-page suppression off, but
     * never the reverse.
     */
    public PD4OutputStream(OutputStream out, boolean suppressDrawing, Dimension pageSize, Insets insets,
            Insets originalPageInsets, Properties props, int pagesPerSheet, int columnGap, boolean isPdfa)
            throws IOException {
        super(out);
        this.setPageSize(pageSize);
        this.originalPageInsets = originalPageInsets;
        this.properties = props;
        // A failure while building the first Page is ignored, and currentPage keeps its previous
        // value.
        try {
            currentPage = new Page(pageWidth, pageHeight, initialPageHeight, originalPageInsets, insets, unitWidth,
                    scale, false);
        } catch (Exception x) {
        }
        // The header is written during construction, so it is always the first thing in the
        // output.
        writeHeader();
        this.suppressDrawing = suppressDrawing;
        this.scaleLocked = false;
        this.pagesPerSheet = pagesPerSheet;
        this.columnGap = columnGap;
        this.pdfa = isPdfa;
        // Only the exact value "false", in any case, disables compression; compressionLevel 0 also
        // disables encryption output in writeXrefAndTrailer.
        if (props != null && "false".equalsIgnoreCase(props.getProperty("melvatro.compression"))) {
            compressionLevel = 0;
        }
        try {
            // Reading system properties can throw under a security manager; that error is ignored
            // and the default is kept.
            if ("true".equalsIgnoreCase(System.getProperty("melvatro.cache.images.in.tmp.dir"))) {
                cacheImagesInTmpDir = true;
            }
        } catch (Throwable x) {
        }
        if (props != null && "true".equalsIgnoreCase(props.getProperty("melvatro.cache.images.in.tmp.dir"))) {
            cacheImagesInTmpDir = true;
        }
        // Blank-page suppression is on unless either the system property or the properties object
        // sets its key to "false".
        suppressBlankPages = true;
        try {
            if ("false".equalsIgnoreCase(System.getProperty("melvatro.suppress.blank.pages")))
                suppressBlankPages = false;
        } catch (Throwable x) {
        }
        if (props != null && "false".equalsIgnoreCase(props.getProperty("melvatro.suppress.blank.pages"))) {
            suppressBlankPages = false;
        }
    }

    /**
     * Writes the version comment line and then the fixed bytes of hdrBytes2 with writeRawBytes.
     * ISO8859_1 is a charset every Java platform supports, so the empty catch is not expected to
     * run.
     */
    private final void writeHeader() throws IOException {
        try {
            byte[] hdrBytes = ("%PDF-1.4\n%").getBytes("ISO8859_1");
            byte[] hdrBytes2 = new byte[] { (byte) 0xc7, (byte) 0xe5, (byte) 0xf4, (byte) 0xe5, (byte) 0xf0, (byte) 0xa };
            super.writeRawBytes(hdrBytes, 0, hdrBytes.length);
            super.writeRawBytes(hdrBytes2, 0, hdrBytes2.length);
        } catch (UnsupportedEncodingException ex) {
        }
    }

    /**
     * Writes each image that is not yet released as PDF objects, then releases it, so a later call
     * writes only images added since. The values are copied into a list before the loop. Images
     * with pixels go out as one JPEG object; the others get a soft-mask object first and then an
     * image object that is written with that mask.
     */
    public void writeImages() throws IOException {
        Collection imgCol = docImages.values();
        for (ImageResource res : new ArrayList<ImageResource>(imgCol)) {
            if (res.isReleased()) {
                continue;
            }

            if (res.pixels != null) {
                PD4PdfBase.ObjectRef imgObjectRef = newObjectRef();
                res.objectNumber = imgObjectRef.number;
                // The object header is flushed before the image writes its dictionary and data.
                write("" + imgObjectRef.number + " 0 obj\n");
                flush();
                // Images that already carry dictionary bytes use the single-argument writeJpeg,
                // which takes no compression flag.
                if (res.dictBytes != null) {
                    res.writeJpeg(imgObjectRef.number);
                } else {
                    res.writeJpeg(imgObjectRef.number, compressStreams);
                }
                write("endobj\n");
            } else {
                // alpha mask
                PD4PdfBase.ObjectRef maskRef = newObjectRef();
                res.maskObjectNumber = maskRef.number;
                write("" + maskRef.number + " 0 obj\n");
                // The PixelGrabber returned while writing the mask is handed to writeImage, so the
                // image object is written from the same grab.
                PixelGrabber mask = res.writeSoftMask(maskRef.number);
                write("endobj\n");

                // For PDF/A the mask object is still written, but maskObjectNumber becomes -1, so
                // the page resource writer (which lists masks only when the number is above 0)
                // never refers to it.
                if (pdfa) {
                    res.maskObjectNumber = -1;
                }

                // image
                PD4PdfBase.ObjectRef imgObjectRef = newObjectRef();
                res.objectNumber = imgObjectRef.number;
                write("" + imgObjectRef.number + " 0 obj\n");
                res.writeImage(imgObjectRef.number, mask, compressStreams);
                write("endobj\n");
            }

            // release image memory:
            res.release();
        }
    }

    /**
     * Walks back from the last entry and removes trailing pages that are not dirty, stopping at
     * the first dirty page or non-Page entry. The loop stops at index 1, so the first entry is
     * never removed. Example: three pages with only the first dirty removes pages 3 and 2 and
     * lowers pageCounter by 2.
     */
    protected void removeBlankPages() {
        for (int i = pages.size() - 1; i > 0; i--) {
            Object o = pages.get(i);
            if (!(o instanceof Page)) {
                break;
            }
            Page p = (Page) o;
            if (p.isDirty()) {
                break;
            }
            MELVATRO.debug("removing blank page #" + (i + 1));
            pages.remove(i);
            pageCounter--;
        }
    }

    /**
     * Writes the encryption dictionary if needed, then the catalog and info objects (writeCatalog
     * writes everything else), then the xref table and trailer. It must run after every object has
     * been allocated, because /Size and the table length come from objectCounter + 1.
     */
    protected final void writeXrefAndTrailer() throws IOException {
        // The encryption dictionary and the /Encrypt trailer entry are only written when
        // encryption is set and compression is on.
        if ((encryption != null) && (compressionLevel > 0)) {
            if (encryptRef == null) {
                encryptRef = newObjectRef();
                StringBuffer sb = new StringBuffer();
                sb.append(encryptRef.number).append(" 0 obj\n").append("<<\n/Filter /Standard\n").append("/P ")
                        .append(encryption.getPermissions()).append("\n");
                // 128-bit RC4 uses revision 3, version 2 and an explicit /Length 128; otherwise
                // revision 2 and version 1 are used.
                if (encryption.usesRc4_128()) {
                    sb.append("/R 3\n").append("/V 2\n").append("/Length 128\n");
                } else {
                    sb.append("/R 2\n").append("/V 1\n");
                }
                // User-defined properties switch /EncryptMetadata off.
                if (userDefinedProperties != null) {
                    sb.append("/EncryptMetadata false\n");
                }
                sb.append("/U (");
                write(sb.toString());
                flush();

                // Both key byte arrays are written with writeBytes between parentheses, after the
                // text before them has been flushed.
                byte[] utilBytes = encryption.getUserKey();
                writeBytes(utilBytes, 0, utilBytes.length);
                sb = new StringBuffer();
                sb.append(")\n/O (");
                write(sb.toString());
                flush();

                utilBytes = encryption.getOwnerKey();
                writeBytes(utilBytes, 0, utilBytes.length);
                sb = new StringBuffer();
                sb.append(")\n>>\nendobj\n");
                write(sb.toString());
                flush();
            }
        }

        int catalogRef = writeCatalog();
        int infoRef = writeInfo();
        // The offset is read after writeInfo has written the last object and before the table text
        // is written.
        int startXrefOffset = super.xrefOffset;
        write("xref\n0 " + (objectCounter + 1) + "\n");
        String objectOffset;
        // Entry 0 is the head of the free list, with generation 65535, as the PDF cross-reference
        // format requires.
        write("0000000000 65535 f \n");
        int firstOffset = 0;
        for (PD4PdfBase.ObjectRef objectRef : (List<PD4PdfBase.ObjectRef>) objects) {
            // An object whose offset is still 0 gets the first non-zero offset seen so far, so the
            // entry points at an existing object position. Entries before the first written object
            // would get 0.
            if ((objectRef.offset != 0) && (firstOffset == 0)) {
                firstOffset = objectRef.offset;
            }
            if (objectRef.offset == 0) {
                objectOffset = Integer.toString(firstOffset);
            } else {
                objectOffset = Integer.toString(objectRef.offset);
            }
            // Offsets are left-padded to ten digits: offset 1234 is written as 0000001234,
            // followed by generation 00000 and the in-use flag n.
            if (objectOffset.length() < 10) {
                write("0000000000".substring(objectOffset.length()));
            }
            write(objectOffset + " 00000 n \n");
        }
        StringBuffer sb = new StringBuffer();
        sb.append("trailer\n").append("<<\n").append("/Info ").append(infoRef).append(" 0 R\n").append("/Root ")
                .append(catalogRef).append(" 0 R\n").append("/Size ").append((objectCounter + 1)).append("\n")
                .append("/ID ").append(buildFileId()).append("\n");
        // Uses the same condition as the dictionary above, so /Encrypt appears exactly when the
        // dictionary was written.
        if ((compressionLevel > 0) && (encryption != null) && (encryptRef != null)) {
            sb.append("/Encrypt ").append(encryptRef.number).append(" 0 R\n");
        }
        sb.append(">>\n").append("startxref\n").append(startXrefOffset).append("\n").append("%%EOF\n");
        write(sb.toString());
    }

    /**
     * Runs the same closing sequence as finishDocument but swallows IOException; super.close still
     * runs even if writing failed.
     */
    @Override
    public final void close() {
        // An empty finishPageText call runs before the last page stream is flushed, so the page's
        // pending text handling completes first.
        finishPageText("");
        try {
            flushPageStream();
            writeXrefAndTrailer();
        } catch (IOException x) {
        }
        super.close();
    }

    public final void finishDocument() throws IOException {
        finishPageText("");
        flushPageStream();
        writeXrefAndTrailer();
        super.close();
    }

    public void setOriginalPageInsets(Insets origin) {
        originalPageInsets = origin;
    }

    /**
     * Recomputes scale and all heights from the initial page size and pageInsets. Example: 595x842
     * with insets left 50, right 25, top 25, bottom 25 and unitWidth 595 gives w = 520, scale ≈
     * 0.874, h = 792 and contentAreaHeight = 906.
     */
    private void updateScale() {
        int w = Math.max(1, initialPageWidth - pageInsets.left - pageInsets.right);
        int h = Math.max(1, initialPageHeight - pageInsets.top - pageInsets.bottom);

        // several pages per sheet: split the width into columns
        if (pagesPerSheet > 1) {
            // With several columns per sheet, the width available to one column is used. Example:
            // w = 520, columnGap 20, two columns gives (540 / 2) - 20 = 250.
            w = Math.max(1, ((w + columnGap) / pagesPerSheet) - columnGap);
            columnWidth = w;
        }
        scale = (float) w / (float) unitWidth;
        // This guard only triggers when w / unitWidth rounds to zero, which would otherwise divide
        // the heights by zero below.
        if (scale == 0) {
            scale = 1;
        }
        // Converts the printable height from points to layout units and removes the inline header
        // and footer, then resets every unprinted marker to the new limit.
        contentAreaHeight = (int) ((float) h / scale) - inlineFooterHeight - inlineHeaderHeight;

        unprintedAreaStart = contentAreaHeight;

        unprintedTextAreaStart = contentAreaHeight;

        unprintedAreaEnd = contentAreaHeight;

        pageBodyHeight = contentAreaHeight;

        // lockScale freezes the current page's rowsPerPage, pageBreakIndex and pageScale, while
        // the stream fields above still change.
        if (currentPage != null && !scaleLocked) {
            int h2 = Math.max(1, pageHeight - originalPageInsets.top - originalPageInsets.bottom);
            // rowsPerPage uses the current pageHeight and originalPageInsets, not the initial
            // height and pageInsets used for contentAreaHeight.
            currentPage.rowsPerPage = (int) ((float) h2 / scale);
            currentPage.pageBreakIndex = unitWidth;
            currentPage.pageScale = scale;
        }
    }

    /**
     * Sets both the current and the initial size, then recomputes scale and heights.
     */
    public final void setPageSize(Dimension dim) {
        pageWidth = dim.width;
        pageHeight = dim.height;
        initialPageWidth = dim.width;
        initialPageHeight = dim.height;

        updateScale();
    }

    public final void setPageInsets(Insets pageInsets) {
        this.pageInsets = pageInsets;
        updateScale();
    }

    /**
     * A zero width is ignored, keeping the previous unitWidth and avoiding a division by zero in
     * updateScale.
     */
    public final void setUnitWidth(int width) {
        if (width == 0) {
            return;
        }
        this.unitWidth = width;
        updateScale();
    }

    /**
     * Same width formula as updateScale, but without the zero-scale guard or any state change.
     */
    public double getScale() {
        int w = Math.max(1, initialPageWidth - pageInsets.left - pageInsets.right);
        if (pagesPerSheet > 1) {
            w = Math.max(1, ((w + columnGap) / pagesPerSheet) - columnGap);
        }
        return (double) w / (double) unitWidth;
    }

    /**
     * Returns the pageScale of the first page with this pageIndex that has content refs; otherwise
     * it falls back to the current global scale.
     */
    public double getPageScale(int page) {
        double s = getScale();
        for (Object o : pages) {
            if (!(o instanceof Page)) {
                continue;
            }
            Page p0 = (Page) o;
            if (p0.pageIndex == page && p0.getContentRefs() != null) {
                s = p0.pageScale;
                break;
            }
        }
        return s;
    }

    /**
     * Returns columnCount of the matching page, which placeFootnote uses as the footnote height
     * reserved on that page, or 0 when no page matches.
     */
    public int getPageOffset(int page) {
        int n = 0;
        for (Object o : pages) {
            if (!(o instanceof Page)) {
                continue;
            }
            Page p0 = (Page) o;
            if (p0.pageIndex == page) {
                n = p0.columnCount;
                break;
            }
        }
        return n;
    }

    public final void setCompressStreams(boolean on) {
        compressStreams = on;
    }

    /**
     * Applies a per-page paper size and margin spec, then recomputes scale, pageBodyHeight and
     * unitWidth. The paper size is only used when both numbers parse and are positive.
     */
    public final void setPageSizeFromSpec(int unitSize, String paperSpec, String marginsSpec) {
        boolean unitWidthSet = false;
        if (paperSpec != null) {
            // The paper spec has the form "WxH" in points, for example "612x792"; a single token
            // leaves the page size unchanged.
            StringTokenizer st = new StringTokenizer(paperSpec, "x");
            if (st.hasMoreTokens()) {
                String sWidth = st.nextToken();
                if (st.hasMoreTokens()) {
                    String sHeight = st.nextToken();
                    try {
                        int w = Integer.parseInt(sWidth);
                        int h = Integer.parseInt(sHeight);
                        if ((w > 0) && (h > 0)) {
                            pageWidth = w;
                            pageHeight = h;
                            unitWidthSet = true;
                        }
                    } catch (Exception x) {
                    }
                }
            }
        }
        // Margins default to the current page's padding.
        int mTop = currentPage.padding.top;
        int mLeft = currentPage.padding.left;
        int mBottom = currentPage.padding.bottom;
        int mRight = currentPage.padding.right;
        if (marginsSpec != null) {
            // All five tokens are required (top, left, bottom, right, unit). A missing or
            // non-numeric token throws, and all four margins go back to the page padding.
            StringTokenizer st = new StringTokenizer(marginsSpec, ",");
            try {
                mTop = Integer.parseInt(st.nextToken());
                mLeft = Integer.parseInt(st.nextToken());
                mBottom = Integer.parseInt(st.nextToken());
                mRight = Integer.parseInt(st.nextToken());
                String sUnits = st.nextToken();
                if ("mm".equalsIgnoreCase(sUnits)) {
                    // Millimetres are converted to points with 72/25.4 ≈ 2.835 and rounded.
                    // Example: 10 mm gives 28.85, which becomes 28; 20 mm gives 57.2, which
                    // becomes 57.
                    mTop = (int) (mTop * 2.835 + 0.5);
                    mLeft = (int) (mLeft * 2.835 + 0.5);
                    mBottom = (int) (mBottom * 2.835 + 0.5);
                    mRight = (int) (mRight * 2.835 + 0.5);
                }
            } catch (Exception x) {
                mTop = currentPage.padding.top;
                mLeft = currentPage.padding.left;
                mBottom = currentPage.padding.bottom;
                mRight = currentPage.padding.right;
            }
        }

        // An explicit unit width recomputes scale from initialPageWidth minus the new side
        // margins.
        if (unitSize > 0) {
            unitWidth = unitSize;

            scale = (float) Math.max(1, initialPageWidth - mLeft - mRight) / (float) unitWidth;
            if (scale == 0) {
                scale = 1;
            }
            unitWidthSet = true;
        }

        // pageBodyHeight is updated only when a paper size or unit width was given. Example:
        // height 800, margins 28 top and bottom, scale 0.874 gives 744 / 0.874 = 851.
        if (unitWidthSet) {
            pageBodyHeight = (int) ((float) Math.max(1, pageHeight - mTop - mBottom) / scale);
            // Without an explicit unit size, unitWidth becomes the wider of the initial and the
            // new printable widths converted to units, so content never gets narrower than before.
            if (unitSize < 1) {
                int i = initialPageWidth - mLeft - mRight;
                int j = pageWidth - mLeft - mRight;
                unitWidth = Math.max((int) ((float) i / scale), (int) ((float) j / scale));
            } else {
                unitWidth = Math.max(unitSize, (int) ((float) (pageWidth - mLeft - mRight) / scale));
            }
        }
    }

    /**
     * Reserves room at the bottom of the page for a footnote of the given layout height. It
     * returns false when the footnote cannot go on this page, and true when it was placed or needs
     * no placement.
     */
    public boolean placeFootnote(int offset, int height, boolean dummy, boolean firstCall) {
        // Once a footnote has been refused on this page, every later footnote is refused as well.
        if (currentPage.headerWritten) {
            return false;
        }
        int newY = toScrollY(offset);

        // A dummy call only records the caption height. If footnotes are already reserved, the
        // difference to the old caption is added to columnCount: with a caption of 20 recorded and
        // a new height of 25, columnCount grows by 5.
        if (dummy) {
            if (currentPage.columnCount > 0) {
                int oldC = height - footnoteCaptionHeight;
                currentPage.columnCount += oldC;
            }
            footnoteCaptionHeight = height;
            return true;
        }

        // The first footnote of a block is treated as if it sat at the top of the page.
        if (firstCall)
            newY = 1;
        // A footnote whose anchor is inside the zone its own text would cover cannot be placed.
        // The first footnote also needs the caption plus an 8-unit gap, so with contentAreaHeight
        // 900, height 30 and caption 20 any anchor from 842 to pageBodyHeight is refused.
        if (newY >= contentAreaHeight - height - ((currentPage.columnCount == 0) ? (footnoteCaptionHeight + 8) : 0)
                && newY <= pageBodyHeight) {
            currentPage.headerWritten = true;
            return false;
        }

        // Anchors outside the page or already printed return true without reserving anything.
        if (newY <= 0 || newY > contentAreaHeight) {
            return true;
        }
        if (newY <= alreadyPrintedTextOffset) {
            return true;
        }

        // The first footnote reserves caption + height + 8; later ones add only their height.
        // Example: caption 20 and height 30 give 58, and a second footnote of 15 gives 73.
        if (currentPage.columnCount == 0) {
            currentPage.columnCount = footnoteCaptionHeight + height + 8;
        } else {
            currentPage.columnCount += height;
        }

        // The content area only shrinks. Example: pageBodyHeight 906 with no inline header or
        // footer and columnCount 58 gives a ceiling of 848, and all unprinted markers move to it.
        int newCeiling = pageBodyHeight - inlineFooterHeight - inlineHeaderHeight - currentPage.columnCount;
        if (newCeiling < contentAreaHeight) {
            contentAreaHeight = newCeiling;
            unprintedAreaStart = contentAreaHeight;
            unprintedTextAreaStart = contentAreaHeight;
            unprintedAreaEnd = contentAreaHeight;
        }
        currentPage.setDirty(true);
        return true;
    }

    /**
     * Removing sets contentAreaHeight to 0, so everything drawn afterwards is deferred. Otherwise
     * the header height is taken out of the content area and converted to points in
     * inlineHeaderOffset.
     */
    public void setInlineHeader(int inlineHeader, boolean remove) {
        if (remove) {
            contentAreaHeight = 0;
            unprintedAreaStart = contentAreaHeight;
            unprintedTextAreaStart = contentAreaHeight;
            unprintedAreaEnd = contentAreaHeight;
        } else {
            inlineHeaderHeight = inlineHeader;
            contentAreaHeight = pageBodyHeight - inlineFooterHeight - inlineHeaderHeight;
            unprintedAreaStart = contentAreaHeight;
            unprintedTextAreaStart = contentAreaHeight;
            unprintedAreaEnd = contentAreaHeight;

            int w = Math.max(1, (currentPage.pageWidth - currentPage.padding.left - currentPage.padding.right));
            if (pagesPerSheet > 1) {
                w = Math.max(1, ((w + columnGap) / pagesPerSheet) - columnGap);
            }
            int i = (currentPage.pageBreakIndex <= 0) ? 1 : currentPage.pageBreakIndex;
            // Converts the header height from layout units to points using the page's width ratio.
            // Example: w = 520, pageBreakIndex 595, header 40 gives 520 / 595 × 40 ≈ 34.9, stored
            // as 34.
            currentPage.inlineHeaderOffset = (int) (((float) w / i) * inlineHeader);
        }
    }

    /**
     * Mirror of setInlineHeader for the footer. The converted height is stored in
     * currentPage.zoom, which addPageClip and shiftCTM add to the bottom margin.
     */
    public void setInlineFooter(int inlineFooter, boolean remove) {
        if (remove) {
            contentAreaHeight = 0;
            unprintedAreaStart = contentAreaHeight;
            unprintedTextAreaStart = contentAreaHeight;
            unprintedAreaEnd = contentAreaHeight;
        } else {
            inlineFooterHeight = inlineFooter;
            contentAreaHeight = pageBodyHeight - inlineFooterHeight - inlineHeaderHeight;
            unprintedAreaStart = contentAreaHeight;
            unprintedTextAreaStart = contentAreaHeight;
            unprintedAreaEnd = contentAreaHeight;

            int w = Math.max(1, (currentPage.pageWidth - currentPage.padding.left - currentPage.padding.right));
            if (pagesPerSheet > 1) {
                w = Math.max(1, ((w + columnGap) / pagesPerSheet) - columnGap);
            }
            int i = (currentPage.pageBreakIndex <= 0) ? 1 : currentPage.pageBreakIndex;
            currentPage.zoom = (int) (((float) w / i) * inlineFooter);
        }
    }

    /**
     * Returns the layout width that keeps the page's aspect ratio when the page height is to cover
     * value layout units, i.e. w × value / h. Example: w = 520, h = 792, value 906 gives 520 /
     * 0.874 ≈ 594. A value of 0 returns unitWidth unchanged.
     */
    public int getScaledUnitWidth(int value) {
        if (value == 0) {
            return unitWidth;
        }
        int w = Math.max(1, initialPageWidth - pageInsets.left - pageInsets.right);
        int h = Math.max(1, initialPageHeight - pageInsets.top - pageInsets.bottom);
        if (pagesPerSheet > 1) {
            w = Math.max(1, ((w + columnGap) / pagesPerSheet) - columnGap);
        }
        float s = (float) h / (float) value;
        if (s != 0) {
            return (int) ((float) w / s);
        } else {
            return unitWidth;
        }
    }

    public final int getContentAreaHeight() {
        return contentAreaHeight;
    }

    /**
     * Computed from the current page's own size, padding and pageScale, not from the
     * pageBodyHeight field. Example: height 842, padding 25 and 25, scale 0.874 gives 906.
     */
    public final int getPageBodyHeight() {
        int mTop = currentPage.padding.top;
        int mBottom = currentPage.padding.bottom;
        return (int) ((float) Math.max(1, currentPage.pageHeight - mTop - mBottom) / currentPage.pageScale);
    }

    public int getUnitWidth() {
        return unitWidth;
    }

    /**
     * Changes no state. It returns the pageBreakIndex (the unitWidth recorded by updateScale) of
     * the matching page with content refs, or the current unitWidth.
     */
    public int setPageUnitWidthFor(int page) {
        int n = unitWidth;
        for (Object o : pages) {
            if (!(o instanceof Page)) {
                continue;
            }
            Page p0 = (Page) o;
            if (p0.pageIndex == page && p0.getContentRefs() != null) {
                n = p0.pageBreakIndex;
                break;
            }
        }
        return n;
    }

    /**
     * Restores unitWidth from a written page's printable width and scale. Example: width 595,
     * padding 50 and 25, scale 0.874 gives 520 / 0.874 = 594. The scale is floored at 0.0001 to
     * avoid dividing by zero.
     */
    public void loadUnitWidthForPage(int page) {
        for (Object o : pages) {
            if (!(o instanceof Page)) {
                continue;
            }
            Page p0 = (Page) o;
            if (p0.pageIndex == page && p0.getContentRefs() != null) {
                unitWidth = (int) ((float) Math.max(1, p0.pageWidth - p0.padding.left - p0.padding.right)
                        / (float) Math.max(0.0001, p0.pageScale));
                break;
            }
        }
    }

    /**
     * The three lowerUnprinted helpers only ever move a marker up the page (to a smaller y) and
     * only inside the content area. While a clip is active, a new value must also lie more than
     * 10000 units above clipLimit unless clipLimit is at or above the fixed threshold; with no
     * clip (-1000000) the check always passes.
     */
    private void lowerUnprintedTextAreaStart(int newStart) {
        if (newStart < contentAreaHeight) {
            if ((unprintedTextAreaStart > newStart)
                    && (clipLimit >= 294903 || (newStart - 10000) > clipLimit)) {
                unprintedTextAreaStart = newStart;
            }
        }
    }

    private final void lowerUnprintedAreaStart(int newStart) {
        if (newStart < contentAreaHeight) {
            if ((unprintedAreaStart > newStart)
                    && (clipLimit >= 294903 || (newStart - 10000) > clipLimit)) {
                unprintedAreaStart = newStart;
            }
        }
    }

    /**
     * Unlike the start markers, the end marker also ignores values at or below zero.
     */
    private final void lowerUnprintedAreaEnd(int newEnd) {
        if ((newEnd > 0) && (newEnd < contentAreaHeight)) {
            if ((unprintedAreaEnd > newEnd)
                    && (clipLimit >= 294903 || (newEnd - 10000) > clipLimit)) {
                unprintedAreaEnd = newEnd;
            }
        }
    }

    /**
     * The smaller of the two markers is the height that really fits on this page; startNextColumn
     * scrolls by it.
     */
    public final int getUnprintedLimit() {
        if (unprintedAreaEnd < unprintedAreaStart) {
            return unprintedAreaEnd;
        } else {
            return unprintedAreaStart;
        }
    }

    public final int getScrollTotal() {
        return scrollTotal;
    }

    public final int getPendingTextCount() {
        return pendingTextPositions.size();
    }

    public void clearPendingText() {
        pendingTextPositions.clear();
    }

    public String getPendingHeader() {
        return pendingHeader;
    }

    public String getPendingFooter() {
        return pendingFooter;
    }

    /**
     * Registers a layout offset where a page or column must end, optionally with a new page spec,
     * header or footer. The offset lowers the content area and every unprinted marker, so later
     * content below it is deferred.
     */
    public final void addPendingText(int pageYOffset, int unitSize, String paperSpec, String marginsSpec,
            boolean force, String footerText, String headerText) {
        // Ignored while scrolling, because positions inside scrolled content are measured against
        // a temporary scroll state.
        if (scrolling) {
            return;
        }

        int newY = toScrollY(pageYOffset);

        // positions close to an already registered one only update the page spec
        if (pendingTextPositions.contains(new Integer(pageYOffset))
                || pendingTextPositions.contains(new Integer(pageYOffset + 1))
                || pendingTextPositions.contains(new Integer(pageYOffset + 2))
                || pendingTextPositions.contains(new Integer(pageYOffset - 1))
                || pendingTextPositions.contains(new Integer(pageYOffset - 2))) {
            // A nearby duplicate still applies a page spec if one is given. Example: with 500
            // registered, a call with 501 only runs setPageSizeFromSpec.
            if (unitSize > 0 || paperSpec != null || marginsSpec != null) {
                setPageSizeFromSpec(unitSize, paperSpec, marginsSpec);
            }
            return;
        }
        // Offsets at or near the very top are ignored, since breaking there would leave the
        // current page empty.
        if (newY <= 1) {
            return;
        }
        if (newY <= 0 || newY > contentAreaHeight || newY <= alreadyPrintedTextOffset) {
            return;
        }

        // A forced break also stops the next startNextColumn from moving to another column.
        if (force) {
            pageNeedsNewPage = true;
        }

        if (newY > 0 && newY < contentAreaHeight && unprintedAreaEnd > newY) {
            unprintedAreaEnd = newY;
        }

        if (newY < contentAreaHeight && unprintedTextAreaStart > newY) {
            unprintedTextAreaStart = newY;
        }

        if (newY < contentAreaHeight && unprintedAreaStart > newY) {
            unprintedAreaStart = newY;
        }

        if (unitSize > 0 || paperSpec != null || marginsSpec != null) {
            setPageSizeFromSpec(unitSize, paperSpec, marginsSpec);
        }

        // The content area is cut off at the break, so anything below it counts as not fitting.
        if (contentAreaHeight > newY) {
            contentAreaHeight = newY;
        }

        // drop positions below the current one
        Iterator iter = pendingTextPositions.iterator();
        while (iter.hasNext()) {
            Integer value = (Integer) iter.next();
            if (value.intValue() > pageYOffset) {
                iter.remove();
            }
        }

        if (headerText != null) {
            pendingHeader = headerText;
        }

        if (footerText != null) {
            pendingFooter = footerText;
        }

        // The raw offset, not the scrolled one, is stored, matching the duplicate check above.
        pendingTextPositions.add(new Integer(pageYOffset));
    }

    /**
     * Ends the current column or page and sets up the next one. Both branches scroll by the height
     * that fit (at least 1) and reset the per-page layout state; only the new-page branch flushes
     * the stream and creates a new Page.
     */
    public final void startNextColumn() throws Exception {
        pendingHeader = null;
        pendingFooter = null;
        scrolling = false;
        clipLimit = -1000000;
        // Moves to the next column on the same sheet when several columns are configured, more
        // remain and no forced new page is pending.
        if (!pageNeedsNewPage && pagesPerSheet > 1 && currentColumn < (pagesPerSheet - 1)) {
            currentColumn++;
            // Example: the unprinted limit 850 raises scrollTotal from 0 to 850, so content at
            // layout y 900 is drawn at scrolled y 50 in the new column.
            int i = getUnprintedLimit();
            if (i <= 0) {
                i = 1;
            }
            scrollTotal += i;
            lineOffset = 0;
            inlineFooterHeight = 0;
            inlineHeaderHeight = 0;

            // Text that started above the cut but was already emitted is remembered here, so it is
            // not drawn again at the top of the next column.
            alreadyPrintedTextOffset = unprintedTextAreaStart - unprintedAreaStart;
            contentAreaHeight = pageBodyHeight - inlineFooterHeight - inlineHeaderHeight;
            unprintedAreaStart = contentAreaHeight;
            unprintedTextAreaStart = contentAreaHeight;
            unprintedAreaEnd = contentAreaHeight;
            // Closes the previous column's clip and transform and opens new ones shifted to the
            // next column.
            shiftCTM();
        } else {
            flushPageStream();
            // The page being left is dropped when it got no drawing. The check uses the last entry
            // in pages and runs after the stream has been flushed.
            if (suppressBlankPages && !currentPage.isDirty() && pages.size() > 0) {
                pages.remove(pages.size() - 1);
                pageCounter--;
            }

            // The new Page receives the current size, insets and scale, so spec changes made by
            // addPendingText apply from here on.
            this.currentPage = new Page(pageWidth, pageHeight, initialPageHeight, originalPageInsets, pageInsets,
                    unitWidth, scale, false);

            int i = getUnprintedLimit();
            pageNeedsNewPage = false;
            if (i <= 0) {
                i = 1;
            }
            scrollTotal += i;
            lineOffset = 0;
            inlineFooterHeight = 0;
            inlineHeaderHeight = 0;

            alreadyPrintedTextOffset = unprintedTextAreaStart - unprintedAreaStart;

            contentAreaHeight = pageBodyHeight - inlineFooterHeight - inlineHeaderHeight;
            unprintedAreaStart = contentAreaHeight;
            unprintedTextAreaStart = contentAreaHeight;
            unprintedAreaEnd = contentAreaHeight;

            // The page header buffer is rebuilt, and startPageStream and ensureStreamStarted
            // refill it before drawing.
            pageHeaderBuffer = new StringBuffer();
            currentColumn = 0;

            startPageStream();
        }
    }

    public void removePage() {
        pages.remove(currentPage);
    }

    /**
     * Opens a page stream for an explicit zero-based page index. pageCounter becomes one-based and
     * scrollTotal restarts at 0. Any open stream is flushed first.
     */
    public void beginPage(int pageZeroIndex, boolean paddingCleanup) throws IOException {
        if (streamOpen) {
            flushPageStream();
        }
        this.pageCounter = pageZeroIndex + 1;
        this.scrollTotal = 0;
        this.pageHeaderBuffer = new StringBuffer();

        ObjectRef contentRef = newObjectRef();
        // The object header is written at once; the stream body follows only when flushPageStream
        // runs.
        write("" + contentRef.number + " 0 obj\n%he/foo\n");

        // Two q groups are opened and counted in openGroups, so flushPageStream emits two extra Q
        // operators to close them.
        this.pageHeaderBuffer = new StringBuffer("q\n");
        openGroups = 1;
        Page newPage = new Page(pageZeroIndex, contentRef.number, paddingCleanup);
        this.currentPage = newPage;
        currentPage.setContentRef(contentRef);

        // The default line width, colour and line cap go into contentBuffer at the start of the
        // page.
        setLineWidth(-1);
        setColor(strokeColor, false);
        setLineJoin();
        streamOpen = true;
        pageHeaderBuffer.append("q\n");
        openGroups++;

        // A page copied from a source page takes that page's rows, scale and size. A zero scale is
        // replaced by 1.
        if (newPage.sourcePage != null) {
            this.contentAreaHeight = newPage.sourcePage.rowsPerPage;
            this.pageBodyHeight = newPage.sourcePage.rowsPerPage;
            this.scale = newPage.sourcePage.pageScale;
            this.pageHeight = newPage.sourcePage.pageHeight;
            this.pageWidth = newPage.sourcePage.pageWidth;
            if (this.scale == 0) {
                this.scale = 1;
            }
        }
    }

    /**
     * Records header, footer and page number override on the current page. The first time per
     * page, it also adds a fixed grey text line near the bottom, in 12 pt Courier New, to the page
     * header buffer.
     */
    public final void setPageMarks(PD4PageMark headerMark, PD4PageMark footerMark, Integer numberOverride) {
        PdfFont savedFont = currentFont;
        double savedFontSize = fontSize;

        currentPage.headerMark = headerMark;
        currentPage.footerMark = footerMark;
        currentPage.pageNumberOverride = numberOverride;

        // The modified flag makes the grey text appear only once per page.
        if (!currentPage.modified) {
            String textBreak = "(melvatro evaluation copy. visit http://www.vendor.example)";

            FontInfo fi = dataCache.getFontMetrics(new String[] { "Courier New" }, 0, 12f, true, null);
            setFont(fi);

            // With embedded TrueType fonts, the text must be written as a hex glyph string, and it
            // is also passed to setCharSet so those glyphs are included when the font is subset.
            if (usesTtfEmbedding() && currentPage.currentFont instanceof TrueTypePdfFont) {
                TrueTypePdfFont pageFont = (TrueTypePdfFont) currentPage.currentFont;
                pageFont.setCharSet("melvatro evaluation copy. visit http://www.vendor.example");
                String hex = pageFont.getTrueType().convertToHex(
                        "melvatro evaluation copy. visit http://www.vendor.example");
                textBreak = "<" + hex + ">";
            }

            StringBuffer bufferPP = new StringBuffer();
            bufferPP.append("q\n\t").append("0.7 0.7 0.7 RG\n").append("0.7 0.7 0.7 rg\n").append("1 0 0 1 0 ")
                    .append(5).append(" cm\n\t").append("BT\n\t").append(5).append(" ").append("0").append(" Td\n\t")
                    .append("/").append(currentFont.getResourceName()).append(" ").append(fontSize).append(" Tf\n\t")
                    .append(textBreak).append("Tj\n\t").append("ET\n").append("Q\n");
            pageHeaderBuffer.append(bufferPP.toString());

            currentPage.modified = true;
        }

        // setFont changed currentFont and fontSize as a side effect; both are restored so the
        // caller's text keeps its font.
        this.currentFont = savedFont;
        this.fontSize = savedFontSize;
    }

    /**
     * Picks an embedded TrueType font when embedding is on and one is found for the lowercase
     * name; otherwise it falls back to findPdfFont. The TrueType branch resets italic and stroked,
     * while the fallback branch leaves them as they were.
     */
    public final void setFontFromAwt(Font font) {
        String userAwtName = font.getName();

        if (usesTtfEmbedding()) {
            userAwtName = "TT" + font.getName().toLowerCase();

            TrueType trueTypeFont = FontFinder.getTrueType(font.getName().toLowerCase());
            if (trueTypeFont != null) {
                PdfFont tfont = findTrueTypeFont(font, trueTypeFont);
                currentPage.registerFont(userAwtName + font.getStyle(), tfont);
                currentFont = tfont;
                fontSize = font.getSize2D();
                italic = false;
                stroked = false;
                return;
            }
        }

        // Fallback font, registered under the formatted base name plus the AWT style.
        MELVATRO.debug("set font: " + userAwtName);
        String basename = formatFontName(font.getName(), font.getStyle());
        PdfFont pdfFont = findPdfFont(basename, font.getStyle());
        currentPage.registerFont(basename + font.getStyle(), pdfFont);
        currentFont = pdfFont;
        fontSize = (double) font.getSize2D();
    }

    /**
     * A null target only clears fontInfo; currentFont and fontSize keep their previous values.
     */
    @Override
    public void setFont(FontInfo target) {
        fontInfo = target;

        if (fontInfo != null) {
            // Embedded TrueType fonts are registered under name plus style bits and take italic
            // and stroke emulation from the FontInfo.
            if (usesTtfEmbedding() && fontInfo.getTrueType() != null) {
                PdfFont tfont = findTrueTypeFontByName(fontInfo.getName(), fontInfo.getStyleBits(),
                        fontInfo.getTrueType());
                currentPage.registerFont(fontInfo.getName() + fontInfo.getStyleBits(), tfont);
                currentFont = tfont;
                fontSize = fontInfo.getSize();
                italic = fontInfo.isItalic();
                stroked = fontInfo.isStroked();
                return;
            }
            MELVATRO.debug("set font: " + fontInfo.getName());

            String basename = formatFontName(fontInfo.getName(), fontInfo.getStyleBits());
            PdfFont pdfFont = findPdfFont(basename, fontInfo.getStyleBits());
            // Registered under the base name plus the font's own style, which may differ from the
            // requested style bits.
            currentPage.registerFont(basename + pdfFont.getStyle(), pdfFont);
            currentFont = pdfFont;
            fontSize = fontInfo.getSize();
        }
    }

    /**
     * Looks the font up under "basename:style". When it is missing, a new PdfFont is built with a
     * freshly allocated font number; adding it to fonts is left to that constructor.
     */
    private final PdfFont findPdfFont(String basename, int styleBits) {
        PdfFont pfont = (PdfFont) fonts.get(basename + ":" + styleBits);

        if (pfont == null) {
            pfont = new PdfFont(basename, styleBits, this, dataCache.allocateFontNr());
        }
        return pfont;
    }

    /**
     * The lookup key is "TT" + name + ":" + style, so TrueType and standard fonts with the same
     * name do not collide.
     */
    private final PdfFont findTrueTypeFont(Font font, TrueType trueType) {
        PdfFont tfont = (PdfFont) fonts.get("TT" + font.getName() + ":" + font.getStyle());
        if (tfont == null) {
            tfont = new TrueTypePdfFont(font.getName(), font.getStyle(), trueType, this, embedFonts,
                    dataCache.allocateFontNr());
        }
        return tfont;
    }

    private final PdfFont findTrueTypeFontByName(String fontName, int styleBits, TrueType trueType) {
        PdfFont tfont = (PdfFont) fonts.get("TT" + fontName + ":" + styleBits);
        if (tfont == null) {
            tfont = new TrueTypePdfFont(fontName, styleBits, trueType, this, embedFonts, dataCache.allocateFontNr());
        }
        return tfont;
    }

    public final int getPageCounter() {
        return pageCounter;
    }

    /**
     * Opens the page stream lazily and adds the page clip and base CTM once per stream.
     * flushPageStream clears streamInitialized, so the next page gets them again. While
     * writingPage is true, nothing happens.
     */
    private final void ensureStreamStarted() {
        if (writingPage) {
            return;
        }
        if (!streamOpen) {
            try {
                startPageStream();
            } catch (IOException x) {
            }
        }
        if (!streamInitialized) {
            addPageClip();
            appendCTM();
            streamInitialized = true;
        }
    }

    /**
     * Writes all page-level objects at document end, in a fixed order: missing content streams,
     * headers and footers, font objects, pattern streams, page dictionaries, then form widgets.
     * Fonts must come after headers and footers because those can add characters to a TrueType
     * subset.
     */
    private final void writePagesAndFonts(int rootRef) throws IOException {

        // pages without a content stream get an empty one
        for (Object o : pages) {
            if (!(o instanceof Page)) {
                continue;
            }
            Page p0 = (Page) o;
            if (p0.contentRef == null) {
                try {
                    // buildPageContent replaces currentPage with a new Page as a side effect; it
                    // does not touch p0 except through the returned ref.
                    p0.setContentRef(buildPageContent());
                } catch (Exception x) {
                    throw new IOException(x);
                }
            }
        }

        for (Object o : pages) {
            if (!(o instanceof Page)) {
                continue;
            }
            Page p0 = (Page) o;
            // writingPage stops header and footer output from opening a new page stream through
            // ensureStreamStarted.
            writingPage = true;
            p0.writeHeaderFooter(p0.pageWidth, p0.pageHeight, p0.padding, documentTitle);
            writingPage = false;
        }

        // all fonts are referenced at this point
        for (PdfFont pFont : (Collection<PdfFont>) fonts.values()) {
            if (usesTtfEmbedding() && pFont instanceof TrueTypePdfFont) {
                String charSet = ((TrueTypePdfFont) pFont).getCharSet();
                TrueType tt = ((TrueTypePdfFont) pFont).getTrueType();
                // For PDF/A an empty character set is replaced by ".", so setUsedChars receives at
                // least one character.
                if (pdfa && (charSet == null || "".equals(charSet))) {
                    charSet = ".";
                }
                HashMap charMap = tt.setUsedChars(charSet, ((TrueTypePdfFont) pFont).getFontNumber());
                // If no glyph is used, the font object is pointed at the Helvetica object and no
                // TrueType objects are written.
                if (charMap.size() == 0) {
                    pFont.setObjectNumber(pFont.findObject("Helvetica"));
                    continue;
                }

                try {

                    // -1 marks "no font file" or "no CIDSet" for getFontDescriptor; the font file
                    // is omitted when embedding is off, and the CIDSet is written only for PDF/A.
                    int fontFileRef = -1;
                    if (embedFonts) {
                        byte[] bytes = tt.getOptimizedFontBytes(charMap);
                        fontFileRef = writeBytesObject(bytes, -1);
                    }

                    int cidSetRef = -1;
                    if (pdfa) {
                        byte[] bytes = tt.getCIDSet(charMap);
                        cidSetRef = writeBytesObject(bytes, -1);
                    }

                    // font descriptor
                    PD4PdfBase.ObjectRef descrRef = newObjectRef();
                    StringBuffer fSb = formatObjectHeader(descrRef.number);
                    fSb.append(tt.getFontDescriptor(fontFileRef, cidSetRef, embedFonts));
                    fSb.append(endObjectSuffix());
                    write(fSb.toString());

                    // CID font
                    PD4PdfBase.ObjectRef cidRef = newObjectRef();
                    StringBuffer cidSb = formatObjectHeader(cidRef.number);

                    String cidSys = "Identity";
                    String orders = "Adobe";
                    String cidSysRef = null;
                    String ordersRef = null;

                    // With encryption, the CIDSystemInfo strings are prepared by the encryption
                    // object keyed to the CID font object number and written as hex strings;
                    // without it they are plain literal strings.
                    if (compressionLevel > 0 && encryption != null) {
                        byte[] bytes = cidSys.getBytes();
                        encryption.setObjectNumber(cidRef.number);
                        encryption.setEncryptionKeys(bytes, bytes);
                        String cidSysCode = formatEncryptedBytes(bytes);
                        cidSysRef = "<" + cidSysCode + ">";

                        bytes = orders.getBytes();
                        encryption.setObjectNumber(cidRef.number);
                        encryption.setEncryptionKeys(bytes, bytes);
                        String ordersCode = formatEncryptedBytes(bytes);
                        ordersRef = "<" + ordersCode + ">";
                    } else {
                        cidSysRef = "(" + cidSys + ")";
                        ordersRef = "(" + orders + ")";
                    }

                    String s = tt.getCIDFontType2(descrRef.number, charMap, cidSysRef, ordersRef, embedFonts);
                    // Diagnostics collect the width part of the CID font dictionary, starting at
                    // /DW.
                    if (diags != null && s.indexOf("/DW") > 0) {
                        diags.append(s.substring(s.indexOf("/DW")).trim());
                        diags.append("\n----------------------\n");
                    }

                    cidSb.append(s);
                    cidSb.append(endObjectSuffix());
                    write(cidSb.toString());

                    // ToUnicode stream
                    byte[] bytes = tt.getToUnicode(charMap).getBytes("8859_1");
                    int streamObjNo = writeBytesObject(bytes, -1);

                    // top font object
                    PD4PdfBase.ObjectRef topRef = newObjectRef();
                    StringBuffer fontSb = formatObjectHeader(topRef.number);
                    fontSb.append(tt.getFontBaseType(cidRef.number, streamObjNo, embedFonts));
                    fontSb.append(endObjectSuffix());
                    write(fontSb.toString());

                    pFont.setObjectNumber(topRef.number);
                    continue;

                } catch (IOException ex) {
                    ex.printStackTrace(System.err);
                    pFont.setObjectNumber(pFont.findObject("Helvetica"));
                    continue;
                }
            }

            // Non-embedded fonts get their object number from findObject(null).
            pFont.setObjectNumber(pFont.findObject(null));
        }

        for (Object o : pages) {
            if (!(o instanceof Page)) {
                continue;
            }
            Page p0 = (Page) o;

            // pattern streams
            Iterator patternIt = p0.patterns.iterator();
            while (p0.patterns != null && patternIt.hasNext()) {
                TilingPattern pattern = (TilingPattern) patternIt.next();

                int tileObjRef = -1;
                int tileMaskRef = -1;
                Iterator iterator = docImages.keySet().iterator();

                while (iterator.hasNext()) {
                    ImageResource res = (ImageResource) docImages.get(iterator.next());
                    if (res.resourceName != null && res.resourceName.equals(pattern.imageName)) {
                        tileObjRef = res.objectNumber;
                        tileMaskRef = res.maskObjectNumber;
                    }
                }

                // The pattern origin is the top-left corner of the content area in points, using
                // this page's padding, header offset and scale.
                pattern.writePattern(tileObjRef, tileMaskRef, p0.padding.left,
                        p0.pageHeight - p0.padding.top - p0.inlineHeaderOffset, p0.pageScale);
            }

            // page object
            PD4PdfBase.ObjectRef objectRef = newObjectRef();
            p0.setObjectNumber(objectRef.number);
            StringBuffer sb = new StringBuffer();
            sb.append(formatObjectHeader(objectRef.number).toString());
            sb.append("/Resources <<\n");

            // Declares the /PCSp pattern colour space that drawPatternImage selects with "/PCSp
            // cs".
            if (p0.patterns != null && p0.patterns.size() > 0) {
                sb.append("\t/ColorSpace <</PCSp [/Pattern /DeviceRGB]>>\n");
            }

            // font resources
            Iterator it = p0.fontMap.values().iterator();
            boolean flag = false;
            if (it.hasNext()) {
                sb.append("\t/Font <<\n");
                flag = true;
            }
            while (it.hasNext()) {
                PdfFont c0 = (PdfFont) it.next();
                sb.append("\t\t/").append(c0.getResourceName()).append(" ").append(c0.getObjectNumber())
                        .append(" 0 R\n");
            }
            if (flag) {
                sb.append("\t>>\n");
            }

            // graphics states of this page
            boolean hasExtGStates = false;
            if (extGStates != null) {
                it = extGStates.iterator();
            }
            // Graphics states are numbered with one-based page counters, while pageIndex is
            // zero-based, hence the -1.
            while (extGStates != null && it.hasNext()) {
                GraphicsState gs0 = (GraphicsState) it.next();

                if (gs0.pageIndex - 1 != p0.pageIndex) {
                    continue;
                }

                if (!hasExtGStates) {
                    sb.append("\t/ExtGState <<\n");
                    hasExtGStates = true;
                }
                sb.append("\t\t").append(gs0.getName()).append(" ").append(gs0.getObjectId()).append(" 0 R\n");
            }
            if (hasExtGStates) {
                sb.append("\t>>\n");
            }

            // pattern resources
            flag = false;
            if (p0.patterns != null) {
                it = p0.patterns.iterator();
            }
            while (p0.patterns != null && it.hasNext()) {
                TilingPattern pattern = (TilingPattern) it.next();
                if (!flag) {
                    sb.append("\t/Pattern <<\n");
                    flag = true;
                }
                sb.append("\t\t").append(pattern.resourceName).append(" ").append(pattern.objectRef.number)
                        .append(" 0 R\n");
            }
            if (flag) {
                sb.append("\t>>\n");
            }

            // xobject resources, sorted to keep numbering constant
            HashSet imageSet = p0.imageSet;
            List imagesList = new ArrayList(imageSet);
            Collections.sort(imagesList, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    String n1 = ((ImageResource) o1).resourceName;
                    String n2 = ((ImageResource) o2).resourceName;
                    return n1.compareTo(n2);
                }
            });

            it = imagesList.iterator();
            flag = false;
            if (it.hasNext()) {
                sb.append("\t/XObject <<\n");
                flag = true;
            }
            while (it.hasNext()) {
                ImageResource res = (ImageResource) it.next();
                // Images whose object number is below zero were never written and are left out.
                if (res.objectNumber < 0) {
                    continue;
                }

                sb.append("\t\t").append(res.resourceName).append(" ").append(res.objectNumber).append(" 0 R\n");
                // A soft mask is listed under the image name plus "Mask" only when its object
                // number is positive, which excludes PDF/A masks.
                if (res.maskObjectNumber > 0) {
                    sb.append("\t\t").append(res.resourceName + "Mask").append(" ").append(res.maskObjectNumber)
                            .append(" 0 R\n");
                }
            }
            if (flag) {
                sb.append("\t>>\n");
            }

            sb.append("\t/ProcSet [/PDF /Text /ImageB /ImageC /ImageI]\n");
            sb.append(">>\n");

            // A transparency group is added except for PDF/A pages without any graphics state.
            if (!pdfa || hasExtGStates) {
                sb.append("\t/Group <</Type /Group /S /Transparency /I false /CS /DeviceRGB /K false>>\n");
            }

            sb.append("/Type /Page\n");
            sb.append("/Parent ").append(rootRef).append(" 0 R\n");

            int flagLessThan = p0.getContentCount();
            List contentRefs = p0.getContentRefs();
            List formRefs = p0.getFormRefs();

            // A single content stream is referenced directly. Otherwise the array lists form refs
            // first, then the page's own stream, then extra content refs, then the object given by
            // getContentCount.
            if (flagLessThan <= 0 && contentRefs.isEmpty() && formRefs == null) {
                sb.append("/Contents ").append(p0.contentRef.number).append(" 0 R\n");
            } else {
                sb.append("/Contents [\n");
                if (formRefs != null && !formRefs.isEmpty()) {
                    for (String objectNumber : (List<String>) formRefs) {
                        sb.append(objectNumber).append(" 0 R\n");
                    }
                }
                sb.append(p0.contentRef.number).append(" 0 R\n");
                if (!contentRefs.isEmpty()) {
                    for (String objectNumber : (List<String>) contentRefs) {
                        sb.append(objectNumber).append(" 0 R\n");
                    }
                }
                if (flagLessThan > 0) {
                    sb.append(flagLessThan).append(" 0 R\n");
                }
                sb.append("\n]\n");
            }

            // The MediaBox uses each page's own size, so pages with different specs keep their
            // sizes.
            sb.append("/MediaBox [0 0 ").append(p0.pageWidth).append(" ").append(p0.pageHeight).append("]\n");

            // annotations
            StringBuffer annBuf = null;
            for (LinkAnnotation ann : (List<LinkAnnotation>) hyperlinks) {
                // Link annotations store their one-based page number in flags.
                if (ann.flags == p0.pageIndex + 1) {
                    if (annBuf == null) {
                        annBuf = new StringBuffer("/Annots [ ");
                    }
                    annBuf.append(ann.objectRef.number).append(" 0 R ");
                }
            }

            if (p0.linkSet != null) {
                if (annBuf == null) {
                    annBuf = new StringBuffer("/Annots [ ");
                }
                for (FileAttachment att : (HashSet<FileAttachment>) p0.linkSet) {
                    annBuf.append(att.objectRef.number);
                    annBuf.append(" 0 R ");
                }
            }

            if (p0.formSet != null) {
                if (annBuf == null) {
                    annBuf = new StringBuffer("/Annots [ ");
                }
                for (FormField att : (HashSet<FormField>) p0.formSet) {
                    annBuf.append(att.objectRef.number);
                    annBuf.append(" 0 R ");
                }
            }

            if (annBuf != null) {
                annBuf.append("]\n");
                sb.append(annBuf.toString());
            }

            sb.append(endObjectSuffix());
            write(sb.toString());
        }

        // form elements
        if (formElements != null) {
            for (Object o : pages) {
                if (o instanceof Page) {
                    Page page0 = (Page) o;
                    for (FormField field : (List<FormField>) formElements) {
                        if (field.pageNumber != page0.pageIndex + 1) {
                            continue;
                        }

                        // Field type 3 (radio group) writes off and on appearances once, shares
                        // them among all kids, and writes the parent widget without appearances;
                        // other fields get three appearance states each.
                        if (field.fieldType == 3) {
                            ObjectRef offFrmRef = field.writeAppearance(field.rect.width, field.rect.height, 1);
                            ObjectRef onFrmRef = field.writeAppearance(field.rect.width, field.rect.height, 2);

                            for (FormField subField : (List<FormField>) field.kids) {
                                subField.writeWidget(offFrmRef, onFrmRef, null, page0.pageObjectId);
                            }
                            field.writeWidget(null, null, null, page0.pageObjectId);
                        } else {
                            field.writeWidget(field.writeAppearance(field.rect.width, field.rect.height, 1),
                                    field.writeAppearance(field.rect.width, field.rect.height, 2),
                                    field.writeAppearance(field.rect.width, field.rect.height, 3),
                                    page0.pageObjectId);
                        }
                    }
                }
            }
        }
    }

    public void setEmbedFonts(boolean flag) {
        embedFonts = flag;
    }

    /**
     * The root number is allocated before the pages so each page dictionary can name it as
     * /Parent. The root dictionary itself is written after them, and updateOffset records its real
     * position.
     */
    private final int writePagesTree() throws IOException {
        ObjectRef rootRef = newObjectRef();
        writePagesAndFonts(rootRef.number);
        rootRef.updateOffset();
        StringBuffer sb = new StringBuffer();
        sb.append(formatObjectHeader(rootRef.number).toString());
        sb.append("/Type /Pages\n");
        // /Count includes imported pages, which are listed by their own object numbers.
        sb.append("/Count ").append(pages.size()).append("\n");
        sb.append("/Kids [\n");
        boolean isParsedPage = false;
        for (Object o : pages) {
            if (o instanceof Page) {
                Page p = (Page) o;
                sb.append(p.pageObjectId).append(" 0 R\n");
            } else if (o instanceof ParsedFormNode) {
                ParsedFormNode aNode = (ParsedFormNode) o;
                sb.append(aNode.objectNumber).append(" 0 R\n");
                isParsedPage = true;
            }
        }
        sb.append("]\n");
        sb.append(endObjectSuffix());
        write(sb.toString());

        // Imported page dictionaries are written after the tree so they can point to this root as
        // their parent.
        if (isParsedPage) {
            for (Object o : pages) {
                if (o instanceof ParsedFormNode) {
                    ParsedFormNode aNode = (ParsedFormNode) o;
                    writeParsedFormNode(aNode, true, rootRef.number);
                }
            }
        }

        // Link annotations are written last; the pages already refer to them by object number.
        for (LinkAnnotation ann : (List<LinkAnnotation>) hyperlinks) {
            ann.writeAnnotation();
        }

        return rootRef.number;
    }

    /**
     * Writes every Destination, then a names-array object and a dictionary whose /Dests entry
     * points to it, returning the dictionary number for the catalog's /Names entry, or -1 when
     * there are no destinations.
     */
    private int writeDests() {
        if (destinations != null) {

            Iterator it = destinations.keySet().iterator();
            while (it.hasNext()) {
                Destination dest = (Destination) destinations.get(it.next());
                dest.writeDestination();
            }
            ObjectRef destRef = newObjectRef();
            StringBuffer sb = new StringBuffer();
            sb.append(formatObjectHeader(destRef.number).toString());
            sb.append("/Names [");
            write(sb.toString());
            flush();

            // With sortDestsDesc, own destinations come before the imported ones; otherwise they
            // come after.
            if (sortDestsDesc) {
                it = destinations.keySet().iterator();
                while (it.hasNext()) {
                    Destination dest = (Destination) destinations.get(it.next());
                    dest.writeReference(destRef.number);
                }
            }

            // Imported named destinations are renumbered through addParsedReference and written
            // with the name encrypted for the names object.
            if (parsedDocument != null) {
                HashMap parsedObjects = parsedDocument.getObjects();
                Iterator i = parsedObjects.keySet().iterator();
                while (i.hasNext()) {
                    Object oi = i.next();
                    if (!(oi instanceof ParsedName)) {
                        continue;
                    }
                    ParsedName name = (ParsedName) oi;
                    ParsedRef ref = (ParsedRef) parsedObjects.get(oi);
                    addParsedReference(ref);
                    write("\n\t");
                    write(formatEncryptedString(name.getName(), destRef.number, true));
                    write(" ");
                    write(ref.toString());
                }
            }

            if (!sortDestsDesc) {
                it = destinations.keySet().iterator();
                while (it.hasNext()) {
                    Destination dest = (Destination) destinations.get(it.next());
                    dest.writeReference(destRef.number);
                }
            }
            write("\n]\n");
            write(endObjectSuffix());
            flush();

            int namesRef = destRef.number;

            // dests dictionary reference
            PD4PdfBase.ObjectRef catRef = newObjectRef();
            String s = formatObjectHeader(catRef.number).toString();
            String entry = s + "/Dests " + namesRef + " 0 R\n";
            write(entry + endObjectSuffix());
            flush();
            return catRef.number;
        }

        return -1;
    }

    /**
     * Only written when form fields exist; the fixed Differences array defines the encoding used
     * by the form font.
     */
    private int writeEncodingDictionary() {
        if (formElements != null) {
            ObjectRef encodingRef = newObjectRef();
            StringBuffer encodingSb = new StringBuffer();
            encodingSb.append(formatObjectHeader(encodingRef.number).toString());
            encodingSb
                    .append("/Type /Encoding /Differences [24 /breve /caron /circumflex /dotaccent /hungarumlaut /ogonek /ring /tilde 39 /quotesingle 96 /grave 128 /bullet /dagger /daggerdbl /ellipsis /emdash /endash /florin /fraction /guilsinglleft /guilsinglright /minus /perthousand /quotedblbase /quotedblleft /quotedblright /quoteleft /quoteright /quotesinglbase /trademark /fi /fl /Lslash /OE /Scaron /Ydieresis /Zcaron /dotlessi /lslash /oe /scaron /zcaron 160 /Euro 164 /currency 166 /brokenbar 168 /dieresis /copyright /ordfeminine 172 /logicalnot /.notdef /registered /macron /degree /plusminus /twosuperior /threesuperior /acute /mu 183 /periodcentered /cedilla /onesuperior /ordmasculine 188 /onequarter /onehalf /threequarters 192 /Agrave /Aacute /Acircumflex /Atilde /Adieresis /Aring /AE /Ccedilla /Egrave /Eacute /Ecircumflex /Edieresis /Igrave /Iacute /Icircumflex /Idieresis /Eth /Ntilde /Ograve /Oacute /Ocircumflex /Otilde /Odieresis /multiply /Oslash /Ugrave /Uacute /Ucircumflex /Udieresis /Yacute /Thorn /germandbls /agrave /aacute /acircumflex /atilde /adieresis /aring /ae /ccedilla /egrave /eacute /ecircumflex /edieresis /igrave /iacute /icircumflex /idieresis /eth /ntilde /ograve /oacute /ocircumflex /otilde /odieresis /divide /oslash /ugrave /uacute /ucircumflex /udieresis /yacute /thorn /ydieresis ]");
            write(encodingSb.toString());
            flush();
            write(endObjectSuffix());

            return encodingRef.number;
        } else {
            return -1;
        }
    }

    /**
     * Standard Helvetica with the encoding above, named FormHelv, used as the form's default
     * resource font.
     */
    private int writeHelveticaFont(int encodingRef) {
        if (formElements != null) {
            ObjectRef helvKeyRef = newObjectRef();
            StringBuffer helvKeySb = new StringBuffer();
            helvKeySb.append(formatObjectHeader(helvKeyRef.number).toString());
            helvKeySb.append("/Name /FormHelv /Subtype /Type1 /Encoding ");
            helvKeySb.append(encodingRef);
            helvKeySb.append(" 0 R /Type /Font /BaseFont /Helvetica");
            write(helvKeySb.toString());
            flush();
            write(endObjectSuffix());

            return helvKeyRef.number;
        } else {
            return -1;
        }
    }

    /**
     * Lists every form field and sets default resources. The default appearance uses font size 0,
     * which in PDF means auto-size.
     */
    private int writeAcroForm(int helvRef, int encodingRef) {
        if (formElements != null) {
            ObjectRef acroFormRef = newObjectRef();
            StringBuffer acroFormSb = new StringBuffer();
            acroFormSb.append(formatObjectHeader(acroFormRef.number).toString());
            acroFormSb.append("/Fields [");
            write(acroFormSb.toString());
            flush();

            for (FormField formField : (List<FormField>) formElements) {
                write(formField.objectRef.number + " 0 R ");
            }

            write("]\n/DR <</Encoding <</PDFDocEncoding " + encodingRef + " 0 R >>"
                    + "/Font <</FormHelv " + helvRef + " 0 R >> >>\n"
                    + "/DA (/FormHelv 0 Tf 0 g )\n");
            write(endObjectSuffix());

            return acroFormRef.number;
        } else {
            return -1;
        }
    }

    /**
     * Builds the document outline from own entries and imported top-level nodes, links imported
     * and own chains together, writes all entries and then the /Outlines root. It returns the root
     * number, or -1 when no outline exists.
     */
    private final int writeOutlines() throws IOException {
        Outline firstChild = null;
        Outline lastChild = null;
        int importedRootCount = 0;

        // outlines of an imported document
        if (parsedPages != null) {
            for (ParsedFormNode sectionNode : (Vector<ParsedFormNode>) parsedPages) {
                Outline outline = new Outline(sectionNode);
                outline.level = 1;
                // Imported nodes without Prev are the first of their chain, and nodes without Next
                // are the last.
                if ((ParsedRef) sectionNode.getEntry("Prev") == null) {
                    firstChild = outline;
                }
                if ((ParsedRef) sectionNode.getEntry("Next") == null) {
                    lastChild = outline;
                }
                if (outlines == null) {
                    outlines = new ArrayList();
                }
                outlines.add(outline);

                importedRootCount++;
            }

            // Prev and Next of imported nodes are retargeted to the new object numbers of the
            // nodes they refer to.
            for (ParsedFormNode sectionNode : (Vector<ParsedFormNode>) parsedPages) {
                ParsedRef ref = (ParsedRef) sectionNode.getEntry("Prev");
                if (ref != null) {
                    ParsedFormNode refNode = (ParsedFormNode) parsedDocument.getObject(ref.refNumber);
                    ref.targetNumber = refNode.objectNumber;
                }

                ref = (ParsedRef) sectionNode.getEntry("Next");
                if (ref != null) {
                    ParsedFormNode refNode = (ParsedFormNode) parsedDocument.getObject(ref.refNumber);
                    ref.targetNumber = refNode.objectNumber;
                }
            }
        }

        if (outlines != null) {

            Outline firstChild2 = null;
            Outline lastChild2 = null;
            int count = 0;
            boolean openFlags[] = new boolean[] { false, false, false, false, false, false, false };
            Outline root2 = null;
            // Finds the smallest level among own, non-generated entries, starting from 6 and
            // stopping early at 1. Example: levels 2 and 3 give 2.
            int highestLevel = 6;
            for (Object o : outlines) {
                if (!(o instanceof Outline)) {
                    continue;
                }
                Outline ol = (Outline) o;

                if (ol.generated || ol.importedOutline != null || ol.level >= highestLevel) {
                    continue;
                }

                highestLevel = ol.level;
                if (highestLevel == 1) {
                    break;
                }
            }
            for (Object o : outlines) {
                if (!(o instanceof Outline)) {
                    continue;
                }
                Outline child = (Outline) o;
                // openFlags records which levels occur; it is passed to writeOutline for every
                // entry.
                openFlags[child.level] = true;
                if (child.level != highestLevel) {
                    continue;
                }
                if (root2 == null) {
                    root2 = child;
                }
                // Among top-level entries, those without a previous sibling become First and those
                // without a next one become Last.
                if (child.prevId < 0) {
                    firstChild2 = child;
                }
                if (child.nextId < 0) {
                    lastChild2 = child;
                }
                count++;
            }

            // chain imported outlines with the generated ones
            if (firstChild != null && lastChild != null) {
                // Without sortDestsDesc, the imported chain goes in front of the own chain;
                // otherwise it is appended after it.
                if (!sortDestsDesc) {
                    if (firstChild2 != null) {
                        firstChild2.prevId = lastChild.objectRef.number;
                        lastChild.nextId = firstChild2.objectRef.number;
                    }
                    firstChild2 = firstChild;
                    if (lastChild2 == null) {
                        lastChild2 = lastChild;
                    }
                } else {
                    if (lastChild2 != null) {
                        lastChild2.nextId = firstChild.objectRef.number;
                        firstChild.prevId = lastChild2.objectRef.number;
                    }
                    lastChild2 = lastChild;
                    if (firstChild2 == null) {
                        firstChild2 = firstChild;
                    }
                }
            }

            ObjectRef outlineRef = newObjectRef();
            int s = 0;

            // Flat mode applies when there is a single top-level entry without a target; its
            // children are then written directly below the root.
            boolean flatMode = (count == 1 && root2 != null && root2.pageIndex == -1) ? true : false;

            if (flatMode) {
                // descend through single child containers without a target
                while (root2.children.size() == 1 && ((Outline) root2.children.get(0)).pageIndex == -1) {
                    root2 = (Outline) root2.children.get(0);
                }

                // In flat mode imported outlines are attached to the container, and their
                // referenced objects are renumbered.
                for (Object o : outlines) {
                    if (!(o instanceof Outline)) {
                        continue;
                    }
                    Outline ol = (Outline) o;
                    if (ol.importedOutline != null) {
                        root2.addChild(ol);
                        addParsedReference(ol.importedOutline);
                    }
                }

                s = count + importedRootCount;
                firstChild2 = null;
                Iterator iter = root2.children.iterator();

                while (iter.hasNext()) {
                    Outline ol = (Outline) iter.next();
                    if (ol.importedOutline != null) {
                        // An imported child whose /Parent is not yet resolved takes as parent the
                        // outline that wraps that parent node.
                        ParsedRef pRef = (ParsedRef) ol.importedOutline.getEntry("/Parent");
                        if (pRef != null && pRef.targetNumber < 0) {
                            ParsedObject parent = parsedDocument.getObject(pRef.refNumber);
                            Iterator it2 = outlines.iterator();
                            while (it2.hasNext()) {
                                Object o = it2.next();
                                if (!(o instanceof Outline)) {
                                    continue;
                                }
                                Outline ol2 = (Outline) o;
                                if (ol2.importedOutline == parent) {
                                    ol.parent = ol2;
                                }
                            }
                        }
                    }
                    ol.writeOutline(outlineRef.number, openFlags);
                    if (firstChild2 == null) {
                        firstChild2 = ol;
                    }
                    lastChild2 = ol;
                }
            } else {
                // In normal mode, imported entries are numbered with writeParsedOutline and level
                // 1 entries are written; the referenced imported objects are written in a second
                // pass.
                for (Outline child : (List<Outline>) outlines) {
                    if (child.importedOutline != null) {
                        writeParsedOutline(child, outlineRef.number);
                    }
                    if (child.level == 1) {
                        child.writeOutline(outlineRef.number, openFlags);
                    }
                }

                for (Outline child : (List<Outline>) outlines) {
                    if (child.importedOutline != null) {
                        writeParsedFormEntries(child.importedOutline);
                    }
                }
                s = count + importedRootCount;
            }

            // The root is written last with its real offset. Missing first or last children are
            // written as -1.
            outlineRef.updateOffset();
            StringBuffer sb = new StringBuffer();
            sb.append(formatObjectHeader(outlineRef.number).toString());
            sb.append("/Count ").append(s).append("\n");
            sb.append("/Type /Outlines\n");
            sb.append("/First ").append(firstChild2 != null ? firstChild2.objectRef.number : -1).append(" 0 R\n");
            sb.append("/Last ").append(lastChild2 != null ? lastChild2.objectRef.number : -1).append(" 0 R\n");
            sb.append(endObjectSuffix());
            write(sb.toString());
            return outlineRef.number;

        } else {
            return -1;
        }
    }

    /**
     * Writes every remaining object in its final order: colour profiles, graphics states, images,
     * attachments, page tree, outlines, destinations, form objects and finally the catalog, whose
     * number it returns.
     */
    private final int writeCatalog() throws IOException {

        if (image2ColorProfileMap != null) {
            for (ColorProfile prof : (Collection<ColorProfile>) image2ColorProfileMap.values()) {
                prof.writeProfile();
            }
        }
        if (extGStates != null) {
            for (GraphicsState gs : (List<GraphicsState>) extGStates) {
                gs.writeState();
            }
        }

        Collection imgCol = docImages.values();
        List imgList = new ArrayList(imgCol);

        // order images by key to keep object numbers stable
        Collections.sort(imgList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                String n1 = ((ImageResource) o1).key;
                String n2 = ((ImageResource) o2).key;
                return n1.compareTo(n2);
            }
        });

        // Images already released by writeImages are skipped; the remaining ones are written
        // exactly as in writeImages but are not released.
        for (ImageResource res : (List<ImageResource>) imgList) {
            if (res.isReleased()) {
                continue;
            }

            if (res.pixels != null) {
                PD4PdfBase.ObjectRef imgObjectRef = newObjectRef();
                res.objectNumber = imgObjectRef.number;

                write("" + imgObjectRef.number + " 0 obj\n");
                flush();
                if (res.dictBytes != null) {
                    res.writeJpeg(imgObjectRef.number);
                } else {
                    res.writeJpeg(imgObjectRef.number, compressStreams);
                }
                write("endobj\n");

            } else {
                // alpha mask
                PD4PdfBase.ObjectRef maskRef = newObjectRef();
                res.maskObjectNumber = maskRef.number;
                write("" + maskRef.number + " 0 obj\n");
                PixelGrabber mask = res.writeSoftMask(maskRef.number);
                write("endobj\n");

                if (pdfa) {
                    res.maskObjectNumber = -1;
                }

                // image
                PD4PdfBase.ObjectRef imgObjectRef = newObjectRef();
                res.objectNumber = imgObjectRef.number;
                write("" + imgObjectRef.number + " 0 obj\n");
                res.writeImage(imgObjectRef.number, mask, compressStreams);
                write("endobj\n");
            }
        }

        if (annotations != null) {
            for (FileAttachment att : (List<FileAttachment>) annotations) {
                // Empty attachments get only an annotation with -1 references.
                if (att.isEmpty()) {
                    att.writeAnnotation(-1, -1, -1);
                    continue;
                }
                // Non-empty attachments are written as a parameter dictionary, an embedded file
                // stream, a file spec, two empty appearance streams only when a MIME type is set,
                // and the annotation.
                ObjectRef paramsDictRef = newObjectRef();
                att.writeParamsDict(paramsDictRef);

                PD4PdfBase.ObjectRef streamRef = newObjectRef();
                att.writeEmbeddedStream(streamRef, paramsDictRef.number);
                flush();

                ObjectRef fileSpecRef = newObjectRef();
                att.writeFileSpec(fileSpecRef, streamRef.number);

                if (att.mimeType != null) {
                    ObjectRef apRef = newObjectRef();
                    att.writeEmptyStream(apRef, att.rect.width, att.rect.height);

                    ObjectRef asRef = newObjectRef();
                    att.writeEmptyStream(asRef, att.rect.width, att.rect.height);
                    att.writeAnnotation(fileSpecRef.number, apRef.number, asRef.number);
                } else {
                    att.writeAnnotation(fileSpecRef.number, -1, -1);
                }
            }
        }

        // The page tree must come before outlines and destinations, because those refer to page
        // objects.
        int pagesRoot = writePagesTree();
        int outlinesRef = writeOutlines();
        int destRef = writeDests();

        int acroformRef = -1;
        if (formElements != null) {
            int encodingRef = writeEncodingDictionary();
            int helvRef = writeHelveticaFont(encodingRef);
            acroformRef = writeAcroForm(helvRef, encodingRef);
        }

        int metaRef = -1;
        if (!pdfa && userDefinedProperties != null) {
        }

        ObjectRef catalogRef = newObjectRef();
        StringBuffer sb = new StringBuffer();
        sb.append(formatObjectHeader(catalogRef.number).toString());
        sb.append("/Pages ").append(pagesRoot).append(" 0 R\n");
        sb.append("/Type /Catalog\n");
        if (outlinesRef > 0) {
            sb.append("/Outlines ").append(outlinesRef).append(" 0 R\n");
            sb.append("/PageMode /UseOutlines\n");
        }
        if (metaRef > 0) {
            sb.append("/Metadata ").append(metaRef).append(" 0 R\n");
        }
        if (documentTitle != null) {
            sb.append("/ViewerPreferences <</DisplayDocTitle true>>\n");
        }

        if (destRef > 0) {
            sb.append("/Names ").append(destRef).append(" 0 R\n");
        }
        if (acroformRef > 0) {
            sb.append("/AcroForm ").append(acroformRef).append(" 0 R\n");
        }
        String js = "";
        // OpenAction scripts are joined into one script; every other action becomes an entry in
        // the additional-actions dictionary.
        if (jsActions != null && jsActions.size() > 0) {
            sb.append("/AA <<");
            for (JsAction action : (List<JsAction>) jsActions) {
                if ("OpenAction".equalsIgnoreCase(action.getUpperName())) {
                    js += action.getScript();
                } else {
                    sb.append(action.toPdfEntry(catalogRef.number));
                }
            }
            sb.append(">>\n");
        }

        // A dialog print takes precedence when both keywords are present.
        if (printOnOpen != null) {
            if (printOnOpen.indexOf("printdialog") >= 0) {
                js += "this.print(true);";
            } else if (printOnOpen.indexOf("silentprint") >= 0) {
                js += "this.print({bUI: false, bSilent: true});";
            }
        }

        if (js.length() > 0) {
            sb.append("/OpenAction <</JS " + formatString(js, catalogRef.number) + "\n");
            sb.append("/S /JavaScript>>\n");
        }

        // Only the six named layouts are accepted, case-insensitively; anything else, or no
        // properties at all, gives OneColumn.
        if (properties != null) {
            String layoutMode = properties.getProperty("melvatro.document.view.mode");
            String PageLayout = null;
            if ("SinglePage".equalsIgnoreCase(layoutMode)) {
                PageLayout = "SinglePage";
            } else if ("OneColumn".equalsIgnoreCase(layoutMode)) {
                PageLayout = "OneColumn";
            } else if ("TwoColumnLeft".equalsIgnoreCase(layoutMode)) {
                PageLayout = "TwoColumnLeft";
            } else if ("TwoColumnRight".equalsIgnoreCase(layoutMode)) {
                PageLayout = "TwoColumnRight";
            } else if ("TwoPageLeft".equalsIgnoreCase(layoutMode)) {
                PageLayout = "TwoPageLeft";
            } else if ("TwoPageRight".equalsIgnoreCase(layoutMode)) {
                PageLayout = "TwoPageRight";
            }
            if (PageLayout != null) {
                sb.append("/PageLayout /" + PageLayout + "\n");
            } else {
                sb.append("/PageLayout /OneColumn\n");
            }
        } else {
            sb.append("/PageLayout /OneColumn\n");
        }

        sb.append(endObjectSuffix());
        write(sb.toString());
        return catalogRef.number;
    }

    /**
     * Writes the document information dictionary, encrypting each string for the info object
     * number through formatEncryptedString.
     */
    private final int writeInfo() throws IOException {
        String date = formatDate(properties, false);
        ObjectRef infoRef = newObjectRef();
        StringBuffer sb = new StringBuffer();
        sb.append(formatObjectHeader(infoRef.number).toString());
        write(sb.toString());
        String producerName = getProducerName();
        String encodedProducer = null;
        boolean ownProducer = false;

        try {
            // /Creator is the creator-application system property when it is set and not empty,
            // otherwise the producer name.
            String s0 = System.getProperty("melvatro.creator.application", null);
            if (s0 != null && s0.length() > 0) {
                encodedProducer = formatEncryptedString(s0, infoRef.number, false);
            }
        } catch (Throwable t) {
        }
        if (encodedProducer == null) {
            encodedProducer = formatEncryptedString(producerName, infoRef.number, false);
            ownProducer = true;
        }
        write("/Creator ");
        write(encodedProducer);
        write("\n");

        // When the creator came from the property, encodedProducer is cleared so that /Producer is
        // evaluated on its own. When it came from the producer name, the encoded value can be
        // reused, although the producer property check below can still replace it.
        if (!ownProducer) {
            encodedProducer = null;
        }

        try {
            String s0 = System.getProperty("melvatro.producer.application", null);
            if (s0 != null && s0.length() > 0) {
                encodedProducer = formatEncryptedString(s0, infoRef.number, false);
            }
        } catch (Throwable t) {
        }
        if (encodedProducer == null) {
            encodedProducer = formatEncryptedString(producerName, infoRef.number, false);
        }

        write("/Producer ");
        write(encodedProducer);
        write("\n");

        if (authorName != null) {
            write("/Author ");
            write(formatEncryptedString(authorName, infoRef.number, false));
            write("\n");
        }

        if (documentTitle != null) {
            write("/Title ");
            write(formatEncryptedString(documentTitle, infoRef.number, false));
            write("\n");
        }

        if (keywords != null) {
            write("/Keywords ");
            write(formatEncryptedString(keywords, infoRef.number, false));
            write("\n");
        }

        if (description != null) {
            write("/Subject ");
            write(formatEncryptedString(description, infoRef.number, false));
            write("\n");
        }

        write("/CreationDate (");
        // With encryption on, the date bytes are prepared by the encryption object keyed to the
        // info object number and written through writeBytes.
        if (compressionLevel > 0 && encryption != null) {
            flush();
            byte[] bytes = date.getBytes();
            encryption.setObjectNumber(infoRef.number);
            encryption.setEncryptionKeys(bytes, bytes);
            writeBytes(bytes, 0, bytes.length);
        } else {
            write(date);
        }
        write(")\n");

        if (userDefinedProperties != null) {
            Set userPropertyNames = userDefinedProperties.keySet();
            for (Object o : userPropertyNames) {
                String key = (String) o;
                String value = (String) userDefinedProperties.get(key);
                // Keys starting with "%%%" are skipped, and the remaining keys pass through
                // formatName before use as PDF names.
                if (key.startsWith("%%%")) {
                    continue;
                }
                key = formatName(key);
                write("/" + key + " ");
                flush();
                write(formatEncryptedString(value, infoRef.number, false));
                write("\n");
            }
        }

        write(endObjectSuffix());
        return infoRef.number;
    }

    /**
     * Allocates and opens a new content object for the current page, flushing any open one first.
     * It queues default line and colour state, and on the first page adds the diagnostics text to
     * the header unless a system property disables it.
     */
    protected final ObjectRef startPageStream() throws IOException {
        if (this.streamOpen) {
            flushPageStream();
        }
        PD4PdfBase.ObjectRef contentRef = newObjectRef();
        write("" + contentRef.number + " 0 obj\n");
        currentPage.setContentRef(contentRef);
        setLineWidth(-1);
        setColor(strokeColor, false);
        setLineJoin();
        if (pageCounter == 1) {
            String disableDiag = null;
            try {
                disableDiag = System.getProperty("melvatro.disable.diag");
            } catch (Throwable t) {
            }
            if (disableDiag == null || !disableDiag.equalsIgnoreCase("true")) {
                pageHeaderBuffer.append(diagnosticsText.toString());
            }
        }

        streamOpen = true;
        return contentRef;
    }

    /**
     * Clips to the printable area in points. Example: padding left 50, bottom 25, zoom 0, width
     * 520, height 842 - 25 - 25 = 792 gives "50 25 520 792 re W n". With columns, only the column
     * width is clipped.
     */
    protected final void addPageClip() {
        StringBuffer sb = new StringBuffer();
        sb.append(currentPage.padding.left).append(" ");
        sb.append(currentPage.padding.bottom + currentPage.zoom).append(" ");
        if (columnWidth > 0 && !scaleLocked) {
            sb.append(columnWidth).append(" ");
        } else {
            sb.append(currentPage.pageWidth - currentPage.padding.left - currentPage.padding.right).append(" ");
        }
        sb.append(
                currentPage.pageHeight - currentPage.padding.top - currentPage.padding.bottom - currentPage.zoom
                        - currentPage.inlineHeaderOffset)
                .append(" re W n\n");
        pageHeaderBuffer.append(sb.toString());
    }

    /**
     * Sets the base transform from layout units to page points with y pointing down. Example:
     * scale 0.874, left 50, top 25, header offset 0 on an 842 page gives "0.874 0 0 -0.874 50 817
     * cm", so layout y 100 lands at 817 - 87.4 = 729.6.
     */
    public final void appendCTM() {
        StringBuffer sb = new StringBuffer();
        sb.append("% modifyCTM\n");
        sb.append(formatNumber((double) scale)).append(" 0 0 ").append(formatNumber((double) -scale)).append(" ")
                .append(currentPage.padding.left).append(" ")
                .append(pageHeight - currentPage.padding.top - currentPage.inlineHeaderOffset).append(" cm\n");
        pageHeaderBuffer.append(sb.toString());
    }

    private final void shiftCTM() {
        // close open groups before moving to the next column
        StringBuffer sb = new StringBuffer();
        // Emits one Q more than openGroups. The extra Q closes the q that flushPageStream puts
        // before the header, dropping the previous column's clip and CTM. The q opened next takes
        // its place and is closed by the Q that flushPageStream emits after the main stream.
        for (int i = 0; i <= openGroups; i++) {
            sb.append("Q\n");
        }
        openGroups = 0;
        sb.append("q\n% shiftCTM\n");
        // Column x offset: padding + (columnWidth + columnGap) × column. Example: 50 + (250 + 20)
        // × 1 = 320.
        sb.append(currentPage.padding.left + (columnWidth + columnGap) * currentColumn).append(" ");
        sb.append(currentPage.padding.bottom + currentPage.zoom).append(" ");
        sb.append(columnWidth).append(" ");
        sb.append(
                currentPage.pageHeight - currentPage.padding.top - currentPage.padding.bottom - currentPage.zoom
                        - currentPage.inlineHeaderOffset)
                .append(" re W n\n");
        sb.append(scale).append(" 0 0 ").append(-scale).append(" ")
                .append(currentPage.padding.left + (columnWidth + columnGap) * currentColumn).append(" ")
                .append(pageHeight - currentPage.padding.top - currentPage.inlineHeaderOffset).append(" cm\n");
        contentBuffer.append(sb.toString());
    }

    /**
     * A null matrix pops all levels pushed by setCTM and concatCTM. Otherwise the previous levels
     * are popped and exactly one new level with this matrix is pushed.
     */
    public final void setCTM(double mx[]) {
        StringBuffer sb = new StringBuffer();
        if (mx == null) {
            for (int i = 0; i < ctmDepth; i++) {
                sb.append("Q\n");
            }
            ctmDepth = 0;
        } else {
            // Inside a scrolling row, the y translation is converted once. The caller's array is
            // changed in place, and after this scrollAdjusted stops shifting coordinates.
            if (!ctmAdjusted && ctmNeedsAdjust) {
                mx[5] = scrollAdjusted((float) mx[5]);
                ctmAdjusted = true;
            }
            for (int i = 0; i < ctmDepth; i++) {
                sb.append("Q\n");
            }
            ctmDepth = 1;
            sb.append("q\n% setCTM\n");
            sb.append(formatNumber(mx[0])).append(" ").append(formatNumber(mx[1])).append(" ")
                    .append(formatNumber(mx[2])).append(" ").append(formatNumber(mx[3])).append(" ")
                    .append(formatNumber(mx[4])).append(" ").append(formatNumber(mx[5])).append(" ").append(" cm\n");
        }
        contentBuffer.append(sb.toString());
    }

    /**
     * Pushes one level per matrix; a null matrix pops one. Calls must be balanced, since ctmDepth
     * is not checked against zero.
     */
    public final void concatCTM(double mx[]) {
        StringBuffer sb = new StringBuffer();
        if (mx == null) {
            ctmDepth--;
            sb.append("Q\n%conct\n");
        } else {
            ctmDepth++;
            sb.append("q\n% concatCTM\n");
            sb.append(formatNumber(mx[0])).append(" ").append(formatNumber(mx[1])).append(" ")
                    .append(formatNumber(mx[2])).append(" ").append(formatNumber(mx[3])).append(" ")
                    .append(formatNumber(mx[4])).append(" ").append(formatNumber(mx[5])).append(" ").append(" cm\n");
        }

        contentBuffer.append(sb.toString());
    }

    /**
     * Writes the current page's content object and resets the stream state. It does nothing when
     * no stream is open.
     */
    private final void flushPageStream() throws IOException {
        if (!streamOpen) {
            return;
        }

        StringBuffer sb0 = new StringBuffer();
        // Layout: an outer q, the header (clip and base CTM), the main content and a Q, then one Q
        // per open group. This balances every q counted in openGroups.
        sb0.append("q\n").append(pageHeaderBuffer.toString()).append("% main stream\n")
                .append(contentBuffer.toString()).append("Q\n");
        for (int i = 0; i < openGroups; i++) {
            sb0.append("Q\n");
        }

        // Watermarks come after all closing Q operators, so they are drawn in the page's base
        // coordinate system on top of the content.
        sb0.append(this.trailerContent.toString());
        this.trailerContent = new StringBuffer();
        openGroups = 0;

        if (diags != null) {
            diags.append(sb0.toString().trim());
            diags.append("\n----------------------\n");
        }

        // The stream text is converted with the platform default charset and written into the
        // object number reserved when the stream was opened.
        writeBytesObject(sb0.toString().getBytes(), currentPage.contentRef.number);
        contentBuffer = new StringBuffer();
        streamOpen = false;
        streamInitialized = false;
        if (cacheImagesInTmpDir) {
            writeImages();
        }
    }

    /**
     * Builds an empty content stream for a page that has none. It replaces currentPage with a
     * fresh Page, opens a stream for it and flushes it at once.
     */
    private final PD4PdfBase.ObjectRef buildPageContent() throws Exception {
        currentPage = new Page(pageWidth, pageHeight, initialPageHeight, originalPageInsets, pageInsets, unitWidth,
                scale, true);

        PD4PdfBase.ObjectRef contentRef = startPageStream();
        flushPageStream();
        return contentRef;
    }

    /**
     * Only the x shift is written to the stream; the y shift is added to lineOffset and therefore
     * applied through scrollAdjusted. A zero move writes nothing.
     */
    public final void moveOrigin(int xo, int yo) {
        if (xo == 0 && yo == 0) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("1 0 0 1 ").append(xo).append(" ").append("0").append(" cm %move origin\n");
        contentBuffer.append(sb.toString());
        lineOffset += yo;
    }

    public void resetScrollState() {
        lineOffset = 0;
        scrollTotal = 0;
    }

    /**
     * Positions scrolled content so that layout y top lands at the bottom of the body. Example:
     * pageBodyHeight 906, top 400, scale 0.874 gives 400 / 0.874 = 457, and extraSpace 10 gives
     * lineOffset = 906 - 457 - 10 + 1 = 440.
     */
    public void setScrollPosition(double top, int extraSpace) {
        lineOffset = pageBodyHeight - (int) ((double) top / scale) - extraSpace + 1;
        clipLimit = -1000000;
    }

    public void decrementScrollTotal(int delta) {
        scrollTotal -= delta;
    }

    /**
     * Nested calls are counted. Only the outermost true saves the layout state and switches to a
     * full-page scroll frame; only the matching outermost false restores it.
     */
    public void setScrolling(boolean flag) {
        if (flag) {
            scrollDepth++;
            if (scrolling) {
                return;
            }

            savedLineOffset = lineOffset;
            savedScrollTotal = scrollTotal;
            savedAreaStart = unprintedAreaStart;
            savedAreaEnd = unprintedAreaEnd;
            savedTextAreaStart = unprintedTextAreaStart;
            savedContentHeight = contentAreaHeight;

            scrolling = true;

            lineOffset = 0;
            // Scrolling uses a frame where each page is exactly pageBodyHeight tall. Example: page
            // 3 with a body of 906 gives scrollTotal 1812.
            scrollTotal = (pageCounter - 1) * pageBodyHeight;

            unprintedAreaStart = pageBodyHeight;
            unprintedTextAreaStart = pageBodyHeight;
            unprintedAreaEnd = pageBodyHeight;
            contentAreaHeight = pageBodyHeight;

        } else {
            scrollDepth--;
            if (scrollDepth > 0 || !scrolling) {
                return;
            }
            scrollDepth = 0;

            lineOffset = savedLineOffset;
            scrollTotal = savedScrollTotal;
            unprintedAreaStart = savedAreaStart;
            unprintedAreaEnd = savedAreaEnd;
            unprintedTextAreaStart = savedTextAreaStart;
            contentAreaHeight = savedContentHeight;

            scrolling = false;

        }
    }

    /**
     * Zeroes the content area and every unprinted marker, so everything drawn afterwards is
     * deferred. The page is marked dirty so it is kept.
     */
    public void resetClipTranslation() {
        unprintedAreaStart = 0;
        unprintedTextAreaStart = 0;
        unprintedAreaEnd = 0;
        contentAreaHeight = 0;
        currentPage.setDirty(true);
    }

    /**
     * Pushes a transform for scaled or rotated content. It returns false without emitting anything
     * when a scale-only transform starts below the content area.
     */
    public boolean updateCTM(double scaleX, double shearX, double shearY, double scaleY, double xt, double yt,
            double autoHeight) {
        StringBuffer sb = new StringBuffer();

        // A negative autoHeight means scale only: the matrix has no shear, and its y translation
        // is the scrolled position.
        if (autoHeight < 0) {
            int scrolledY = toScrollY((int) yt);
            if (scrolledY >= contentAreaHeight) {
                return false;
            }
            sb.append("q\n% updateCTM (scale)\n");
            changeCtmDepth(1);
            sb.append(formatNumber(scaleX)).append(" ").append(0).append(" ").append(0).append(" ")
                    .append(formatNumber(scaleY)).append(" ").append(formatNumber(xt)).append(" ")
                    .append(formatNumber((double) scrolledY)).append(" cm\n");
            contentBuffer.append(sb.toString());
            return true;
        }

        int scrolledY = toScrollY((int) yt);

        sb.append("q\n% updateCTM (as a rule, rotate viewport)\n");
        changeCtmDepth(1);

        // For rotation, the matrix is shifted by autoHeight along x; when shearY is positive, the
        // shift goes along y instead and shearX changes sign.
        double pdfShiftX = autoHeight;
        double pdfShiftY = 0.0;

        if (shearY > 0.0) {
            shearX = -shearX;
            pdfShiftY = autoHeight;
            pdfShiftX = 0.0;
        }

        sb.append(formatNumber(scaleX)).append(" ").append(formatNumber(shearX)).append(" ")
                .append(formatNumber(shearY)).append(" ").append(formatNumber(scaleY)).append(" ")
                .append(formatNumber(xt + pdfShiftX)).append(" ").append(formatNumber(scrolledY + pdfShiftY))
                .append(" cm\n");

        // move the origin back
        sb.append(1).append(" ").append(0).append(" ").append(0).append(" ").append(1).append(" ")
                .append(formatNumber(-xt)).append(" ").append(-scrolledY).append(" cm\n");
        contentBuffer.append(sb.toString());
        return true;
    }

    public final void beginGroup() {
        StringBuffer sb = new StringBuffer("q\n");
        changeCtmDepth(1);
        contentBuffer.append(sb.toString());
    }

    /**
     * Q discards colour, cap and width, so the defaults are written again right after it.
     */
    public final void restoreClip() {
        StringBuffer sb = new StringBuffer("Q\n%restco\n");
        changeCtmDepth(-1);
        contentBuffer.append(sb.toString());

        // restore graphics defaults
        setColor(strokeColor, false);
        setLineCap(2);
        setLineWidth(-1);
    }

    public final void setClip(Shape sh) {
        // A null shape pops the last clip group and clears clipLimit.
        if (sh == null) {
            contentBuffer.append("Q\n%setcli\n");
            changeCtmDepth(-1);

            clipLimit = -1000000;
            return;
        }

        // Float rectangles use their integer bounds as they are, without scroll adjustment.
        if (sh instanceof Rectangle2D.Float) {
            StringBuffer sb = new StringBuffer();
            Rectangle r = ((RectangularShape) sh).getBounds();
            sb.append("q\n");
            sb.append(r.x).append(" ");
            sb.append(r.y).append(" ");
            sb.append(r.width).append(" ");
            sb.append(r.height).append(" re W n\n");
            changeCtmDepth(1);
            contentBuffer.append(sb.toString());
            return;
        }

        if (sh instanceof GeneralPath) {
            contentBuffer.append("q\n");
            writeShape(sh, false, true);
            return;
        }
        if (sh instanceof Polygon) {
            Polygon polygon = (Polygon) sh;
            StringBuffer sb = new StringBuffer();

            int cc = 0;

            // With groups open and no line offset, the previous clip group is closed first, so
            // clips do not accumulate. The defaults it discarded are re-emitted after the new
            // clip.
            if (getOpenGroups() > 0 && lineOffset == 0) {
                changeCtmDepth(-1);
                sb.append("Q\n");
                cc = 1;
            }

            sb.append("q\n");
            changeCtmDepth(1);

            int xx;
            int yy;
            for (int i = 0; i < polygon.npoints; i++) {
                xx = polygon.xpoints[i];
                yy = toScrollY(polygon.ypoints[i]);
                sb.append(xx).append(" ");
                sb.append(yy).append(" ");
                if (i == 0) {
                    sb.append(" m\n");
                } else {
                    sb.append(" l\n");
                }
            }

            // The path is closed explicitly back to the first point before being used as the clip.
            if (polygon.npoints > 0) {
                sb.append(polygon.xpoints[0]).append(" ");
                sb.append(toScrollY(polygon.ypoints[0])).append(" ");
                sb.append(" l\n");
            }
            sb.append(" W n\n");
            contentBuffer.append(sb.toString());

            if (cc == 1) {
                setColor(strokeColor, false);
                setLineCap(2);
                setLineWidth(-1);
            }
        } else {
            // Any other shape is clipped to its bounding rectangle.
            Rectangle bounds = sh.getBounds();
            setClipRect(bounds);
        }
    }

    /**
     * Clips to a rectangle whose y is converted to scrolled coordinates, closing a previous clip
     * group under the same condition as setClip, and records clipLimit so writeText can drop text
     * below the clip.
     */
    public final void setClipRect(Rectangle inRect) {
        Rectangle r = (Rectangle) inRect.clone();
        r.y = (int) toScrollY(inRect.y);
        StringBuffer sb = new StringBuffer();

        int cc = 0;

        if (getOpenGroups() > 0 && lineOffset == 0) {
            changeCtmDepth(-1);
            sb.append("Q\n");
            cc = 1;
        }

        // Every clip except one at the origin with a height equal to scrollOffset, the page height
        // or the content height sets clipLimit. Example: scrolled y 100 and height 50 give
        // clipLimit 151.
        if (inRect.height != 0
                && (inRect.x != 0 || inRect.y != 0 || inRect.height != scrollOffset
                        && inRect.height != currentPage.pageHeight && inRect.height != contentAreaHeight)) {
            clipLimit = r.y + inRect.height + 1;
        } else {
            clipLimit = -1000000;
        }

        sb.append("q\n");
        sb.append(r.x).append(" ");
        // A y far above the page (below -contentAreaHeight) is written as 0.
        sb.append(r.y < -contentAreaHeight ? 0 : r.y).append(" ");
        sb.append(r.width).append(" ");
        sb.append(r.height).append(" re W n\n");
        changeCtmDepth(1);
        contentBuffer.append(sb.toString());

        if (cc == 1) {
            setColor(strokeColor, false);
            setLineCap(2);
            setLineWidth(-1);
        }
    }

    /**
     * Registers the glyph vector's font and writes the glyph codes as text. Output only happens
     * when the current page font is an embedded TrueType font; otherwise nothing is drawn.
     */
    public void drawGlyphs(GlyphVector glyph, int baseX, int baseY) {
        Font f = glyph.getFont();

        FontInfo fi = dataCache.getFontMetrics(new String[] { f.getName() }, f.getStyle(), f.getSize(), true, null);
        setFont(fi);

        String fontRef = currentFont.getName();
        if (currentFont instanceof TrueTypePdfFont) {
            fontRef = "TT" + fontRef;
        }
        currentPage.registerFont(fontRef, currentFont);

        int[] glyphCodes = glyph.getGlyphCodes(0, glyph.getNumGlyphs(), null);

        // glyph based output is only possible with embedded TrueType fonts
        if (usesTtfEmbedding() && currentPage.currentFont instanceof TrueTypePdfFont) {
            TrueTypePdfFont tf = (TrueTypePdfFont) currentPage.currentFont;

            String str = tf.getTrueType().convertToString(glyphCodes, true);
            writeText(baseX, baseY, str, false);

            return;
        }
    }

    /**
     * Example: content area 900, scrolled top 850, block height 100 does not fit and returns
     * false, unless the block itself is taller than 900 and would be split anyway.
     */
    public boolean canFitBlock(int top, int blockHeight) {
        int shiftY = toScrollY(top);

        if (shiftY + blockHeight > contentAreaHeight) {
            // a block taller than the content area will be broken anyway
            if (blockHeight > contentAreaHeight) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Like canFitBlock but without the exception for blocks taller than the page.
     */
    public boolean canFit(int top, int height) {
        int bodyTop = toScrollY(top);

        if (bodyTop + height > contentAreaHeight) {
            return false;
        }
        return true;
    }

    @Override
    public final void writeText(int leftX, int topY, String text, boolean isRaw) {
        float baseY;
        if (isRaw) {
            baseY = topY;
        } else {
            baseY = toScrollY(topY);
            double ZuY = baseY - fontSize;

            // Text above the page top is skipped. So is text whose top (baseline minus font size)
            // lies in the already printed band, but only when scrolling actually moved it.
            if (baseY < 0 || (ZuY < alreadyPrintedTextOffset - 1) && baseY != topY) {
                return;
            }
            // Text at or below an active clip is dropped.
            if (clipLimit > -1000000 && baseY >= clipLimit) {
                return;
            }

            if (baseY >= contentAreaHeight) {
                // below the content area: mark where the unprinted area starts
                lowerUnprintedAreaStart((int) ZuY);
                lowerUnprintedTextAreaStart((int) ZuY);
                lowerUnprintedAreaEnd((int) ZuY);
                return;
            }
        }

        try {
            writeTextAt(leftX, baseY, text, isRaw);
        } catch (IOException x) {
        }
    }

    /**
     * Emits one text object at the given baseline. The embedded TrueType path writes hex glyph
     * strings with ligature or kerning adjustments; the other path writes Cp1252 bytes, either as
     * width-adjusted hex or as an escaped literal. Blank text emits nothing.
     */
    public final void writeTextAt(float baseX, float baseY, String text, boolean isRaw) throws IOException {
        if (text == null || text.trim().length() == 0) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        // A page that has no font yet gets the current font registered, so the resource name below
        // resolves.
        if (currentPage.currentFont == null) {
            currentPage.registerFont(currentFont.getName() + currentFont.getStyle(), currentFont);
        }
        ensureStreamStarted();
        currentPage.setDirty(true);

        int[] kerning = null;
        if (usesTtfEmbedding() && currentFont instanceof TrueTypePdfFont) {
            TrueTypePdfFont tf = (TrueTypePdfFont) currentFont;

            // The text is passed to setCharSet; writePagesAndFonts later reads getCharSet to
            // choose the glyphs to embed.
            tf.setCharSet(text);

            if (tf != null && tf.getTrueType().hasUTF32Map()) {
                text = tf.getTrueType().decodeUTF32(text);
            }

            StringBuilder sb2 = new StringBuilder();
            GlyphInfo[] processedLigatures = null;
            // Ligature processing runs only when dataCache enables it and the runtime is not older
            // than the version PD4Device checks for.
            if (!PD4Device.isVersionOlder16() && dataCache.isProcessLigatures()) {

                try {
                    processedLigatures = tf.getTrueType().processLigatures(text, fontInfo.getFont(),
                            currentFont.getStyle(), (float) fontSize, dataCache.isProcessLigatures(),
                            dataCache.isApplyKerning());
                } catch (IOException ex) {
                    MELVATRO.debug("Failed to process ligatures from '" + currentFont.getName() + currentFont.getStyle()
                            + "'");
                }
            }

            // Ligature glyphs are written as one hex run. A glyph with a non-zero offset first
            // closes the run and inserts the offset as a TJ adjustment.
            if (processedLigatures != null) {
                tf.setLigatureGlyphs(processedLigatures);
                sb2.append("[<");
                for (int i = 0; i < processedLigatures.length; i++) {
                    int offset = 0;
                    if (processedLigatures[i].offset != 0) {
                        offset = processedLigatures[i].offset;
                    }

                    if (offset != 0) {
                        sb2.append(">");
                        sb2.append(formatNumber((double) offset));
                        sb2.append("<");
                    }

                    sb2.append(TrueType.asHex(processedLigatures[i].glyphCode));
                }
                sb2.append(">] ");
            } else {
                kerning = tf.getTrueType() != null ? tf.getTrueType().getKerning(text) : null;

                if (kerning != null && text.length() > 0) {
                    // TJ array with kerning adjustments
                    sb2.append("[");

                    boolean first = true;

                    StringTokenizer tk = new StringTokenizer(text, "\n");
                    while (tk.hasMoreTokens()) {
                        if (!first) {
                            sb2.append("] TJ\n\t0 -" + formatNumber(fontSize)).append(" TD\n\t[");
                        }
                        String line = tk.nextToken();

                        if (line.length() < 1) {
                            continue;
                        }

                        // Example: "AV" with kerning [80, 0] builds "<", hex(A), ">-80<", hex(V),
                        // ">", so the line becomes [<..>-80<..>] and V moves 80 units toward A.
                        // The array has room for four pieces per character.
                        char[] charArray = line.toCharArray();
                        String hexString[] = new String[charArray.length * 4];
                        int i = 0;
                        hexString[i] = "<";
                        i++;
                        for (int j = 0; j < charArray.length; j++) {
                            if (hexString[i] == null) {
                                hexString[i] = "" + charArray[j];
                            } else {
                                hexString[i] += charArray[j];
                            }

                            if (kerning[j] != 0) {
                                hexString[i] = tf.getTrueType().convertToHex(hexString[i]);
                                i++;
                                hexString[i] = ">" + -kerning[j] + "<";
                                i++;
                            }
                        }

                        hexString[i] = tf.getTrueType().convertToHex(hexString[i]);
                        i++;
                        hexString[i] = ">";
                        for (int j = 0; j <= i; j++) {
                            sb2.append(hexString[j]);
                        }
                        first = false;
                    }
                    sb2.append("]");

                } else {
                    // Without kerning, each line is one hex string. Newlines close the string,
                    // move down by the font size with TD and open a new one.
                    sb2.append("<");
                    boolean first = true;

                    StringTokenizer tk = new StringTokenizer(text, "\n");
                    while (tk.hasMoreTokens()) {
                        if (!first) {
                            sb2.append("> Tj\n\t0 -" + formatNumber(fontSize)).append(" TD\n\t<");
                        }
                        String line = tk.nextToken();

                        if (line.length() < 1) {
                            continue;
                        }

                        sb2.append(tf.getTrueType().convertToHex(line));
                        first = false;
                    }
                    sb2.append(">");
                }
            }

            // The "1 0 0 -1" matrix undoes the page CTM's y flip at the baseline, so glyphs come
            // out upright.
            sb.append("q\n\t").append("1 0 0 -1 0 ").append(baseY).append(" cm\n\t").append("BT\n\t").append(baseX)
                    .append(" ").append("0").append(" Td\n\t").append("/").append(currentFont.getResourceName())
                    .append(" ").append(formatNumber(fontSize)).append(" Tf\n\t");

            if (italic) {
                // simulated italic: skew the text matrix
                sb.append("1 0 0.21256 1 ").append(baseX).append(" ").append(0).append(" Tm\n\t");
            }
            if (stroked) {
                // simulated bold: fill and stroke the glyphs
                double w = fontSize / 30.0;
                sb.append("2 Tr\n\t");
                sb.append(formatNumber(w));
                sb.append(" w\n\t");
            }

            sb.append(sb2.toString());
            // Plain strings use Tj; arrays with ligature or kerning adjustments use TJ.
            if (kerning == null && processedLigatures == null) {
                sb.append(" Tj\n\t");
            } else {
                sb.append(" TJ\n\t");
            }
            sb.append("% " + text.replace('\n', ' ').replace('\r', ' ') + "\n\t");
            if (stroked) {
                // Rendering mode and line width are reset, so later drawing is not affected.
                sb.append("0 Tr\n\t1 w\n\t");
            }
            if (italic) {
                sb.append("1 0 0 1 0 0 Tm\n\t");
            }
            sb.append("ET\n").append("Q\n");

        } else {

            byte[] bytes;
            try {
                char[] charArray = text.toCharArray();
                StringBuilder sb2 = new StringBuilder();
                // Width adjustments per character come from fontInfo; when there are none, the
                // literal string path below is used.
                int[] widths = fontInfo.getCharWidths(text);
                if (widths != null && text.length() > 0) {
                    // map characters missing in Cp1252
                    boolean hasAlien = false;
                    for (int i = 0; i < charArray.length; i++) {
                        switch (charArray[i]) {
                        case 1026:
                            charArray[i] = 0x88;
                            hasAlien = true;
                            break;
                        case 8194:
                        case 8195:
                        case 8201:
                        case 8206:
                        case 8207:
                            charArray[i] = 0x20;
                            hasAlien = true;
                            break;
                        case 8470:
                            charArray[i] = 0xb9;
                            hasAlien = true;
                            break;
                        }

                        // Characters whose Cp1252 byte is above 127 are replaced by that byte.
                        // Example: 'é' encodes to 0xE9 and becomes char 0xE9, so convertToHex
                        // later emits the single-byte code.
                        bytes = (new String("" + charArray[i])).getBytes("Cp1252");
                        if (bytes.length > 0 && bytes[0] < 0) {
                            charArray[i] = (char) (0xff & bytes[0]);
                            hasAlien = true;
                        }
                    }
                    if (hasAlien) {
                        text = new String(charArray);
                    }

                    // TJ array with width adjustments
                    sb2.append("[");

                    boolean first = true;

                    StringTokenizer tk = new StringTokenizer(text, "\n");
                    while (tk.hasMoreTokens()) {
                        if (!first) {
                            sb2.append("] TJ\n\t0 -" + formatNumber(fontSize)).append(" TD\n\t[");
                        }
                        String line = tk.nextToken();

                        if (line.length() < 1) {
                            continue;
                        }

                        char[] charArray2 = line.toCharArray();
                        String hexString[] = new String[charArray2.length * 4];
                        int i = 0;
                        hexString[i] = "<";
                        i++;
                        for (int j = 0; j < charArray2.length; j++) {
                            if (hexString[i] == null) {
                                hexString[i] = "" + charArray2[j];
                            } else {
                                hexString[i] += charArray2[j];
                            }

                            // Non-zero widths split the hex run exactly like the kerning values on
                            // the TrueType path.
                            if (widths[j] != 0) {
                                hexString[i] = currentFont.convertToHex(hexString[i]);
                                i++;
                                hexString[i] = ">" + -widths[j] + "<";
                                i++;
                            }
                        }

                        hexString[i] = currentFont.convertToHex(hexString[i]);
                        i++;
                        hexString[i] = ">";
                        for (int j = 0; j <= i; j++) {
                            sb2.append(hexString[j]);
                        }
                        first = false;
                    }
                    sb2.append("]");

                } else {
                    // Literal path: characters above 127 in Cp1252 are written as octal escapes,
                    // and newlines end the Tj and move down one font size.
                    String formattedLiteral = formatLiteral(text);
                    char[] bytes1 = formattedLiteral.toCharArray();
                    for (int i = 0; i < bytes1.length; i++) {
                        boolean force = false;
                        int c = 0;
                        switch (bytes1[i]) {
                        case 1026:
                            c = 0x88;
                            force = true;
                            break;
                        case 8194:
                        case 8195:
                        case 8201:
                        case 8206:
                        case 8207:
                            c = 0x20;
                            // fall through: the zero-width characters are dropped
                        case 8204:
                        case 8205:
                            force = true;
                            break;
                        case 8470:
                            c = 0xb9;
                            force = true;
                            break;
                        }
                        if (force) {
                            if (c != 0) {
                                // Example: character 8470 maps to c = 0xb9 and is written as \271.
                                sb2.append("\\").append(Integer.toOctalString(0xff & c));
                            }
                        } else {
                            bytes = (new String("" + bytes1[i])).getBytes("Cp1252");
                            if (bytes.length > 0 && bytes[0] < 0) {
                                sb2.append("\\").append(Integer.toOctalString(0xff & bytes[0]));
                            } else if (bytes[0] == '\n') {
                                sb2.append(") Tj\n\t0 -" + formatNumber(fontSize)).append(" TD\n\t(");
                            } else {
                                sb2.append((char) bytes[0]);
                            }
                        }
                    }
                }
                sb.append("q\n\t").append("1 0 0 -1 0 ").append(baseY).append(" cm\n\t").append("BT\n\t")
                        .append(baseX).append(" ").append("0").append(" Td\n\t").append("/")
                        .append(currentFont.getResourceName()).append(" ").append(formatNumber(fontSize))
                        .append(" Tf\n\t");

                // A plain literal is wrapped in parentheses with Tj; a width-adjusted array is
                // used with TJ.
                if (widths == null || text.length() <= 0) {
                    sb.append("(").append(sb2.toString()).append(") Tj\n\t");
                } else {
                    sb.append(sb2.toString()).append(" TJ\n\t");
                }

                sb.append("ET\n").append("Q\n");

            } catch (UnsupportedEncodingException x) {
                x.printStackTrace(System.err);
            }
        }

        // Raw text goes to the page's own content buffer instead of the main stream; setColor with
        // forceWrite does the same.
        if (isRaw) {
            currentPage.content.append(sb.toString());
        } else {
            contentBuffer.append(sb.toString());
        }
        currentPage.setDirty(true);
    }

    /**
     * Adds a first-level outline entry at the given vertical layout position. An entry below the
     * content area is deferred through the unprinted markers; one above the already printed band
     * is skipped.
     */
    public void addOutline(int xOffset, String text, String colorNamed) {
        if (colorNamed == null && text == null) {
            return;
        }
        int baseY = toScrollY(xOffset);

        if (baseY < 0)
            return;
        if (baseY >= alreadyPrintedTextOffset) {
            if (baseY + fontSize >= contentAreaHeight) {
                lowerUnprintedAreaStart(baseY);
                lowerUnprintedTextAreaStart(baseY);
                lowerUnprintedAreaEnd(baseY);
                return;
            }
        } else {
            return;
        }
        Outline lastOutline = null;
        if (outlines == null) {
            outlines = new ArrayList();
        } else {
            lastOutline = (Outline) outlines.get(outlines.size() - 1);
        }
        if (colorNamed == null || colorNamed.length() == 0) {
            // Without a separate label, the text is used as the label.
            colorNamed = text;
        }

        int posY = pageY(baseY);
        // The text's hash code serves as the entry identity, stored in pageIndex; a second entry
        // with the same text is ignored.
        int pageIndex = text.hashCode();

        // skip duplicates
        for (Outline ol : (List<Outline>) outlines) {
            if (ol.pageIndex == pageIndex) {
                return;
            }
        }

        // The new entry is chained after the last entry added, whatever its level.
        Outline o = new Outline(text, colorNamed, pageIndex, pageCounter, posY, 1);
        outlines.add(o);
        if (lastOutline != null) {
            lastOutline.nextId = o.objectRef.number;
            o.prevId = lastOutline.objectRef.number;
        }
    }

    /**
     * Adds an outline entry with no page position. Level 1 entries are chained after the last
     * level 1 entry; deeper ones go under the container returned by ensureLevel.
     */
    public void addOutlineEntry(String target, int level, String text) {
        if (text == null && target == null) {
            return;
        }

        Outline lastOutline = null;
        if (outlines == null) {
            outlines = new ArrayList();
        }

        // The target's hash code identifies the entry; a null target uses 0.
        int pageIndex = target == null ? 0 : target.hashCode();

        // find the last top level entry
        for (Outline ol : (List<Outline>) outlines) {
            if (ol.level == 1) {
                lastOutline = ol;
            }
        }
        Outline o = new Outline(target, text, pageIndex, pageCounter, 0, level);

        if (level == 1) {
            outlines.add(o);
            if (lastOutline != null) {
                lastOutline.nextId = o.objectRef.number;
                o.prevId = lastOutline.objectRef.number;
            }
        } else {
            Outline root = o.ensureLevel(level);
            outlines.add(o);
            root.addChild(o);
        }
    }

    /**
     * Adds an outline entry at a vertical position with an explicit target id. An entry whose id
     * matches an existing one is ignored, and the page-fit rules match addOutline.
     */
    public void addOutlineAt(int positionY, int level, String text, int target) {
        if (text == null && target < 0) {
            return;
        }
        int baseY = toScrollY(positionY);

        if (baseY < 0)
            return;
        if (baseY >= alreadyPrintedTextOffset) {
            if (baseY + fontSize >= contentAreaHeight) {
                lowerUnprintedAreaStart(baseY);
                lowerUnprintedTextAreaStart(baseY);
                lowerUnprintedAreaEnd(baseY);
                return;
            }
        } else {
            return;
        }
        Outline lastOutline = null;
        if (outlines == null) {
            outlines = new ArrayList();
        }

        int dy = pageY(baseY);

        for (Outline ol : (List<Outline>) outlines) {
            if (ol.pageIndex == target) {
                return;
            }
            if (ol.level == 1) {
                lastOutline = ol;
            }
        }
        Outline o = new Outline(null, text, target, pageCounter, dy, level);

        if (level == 1) {
            outlines.add(o);
            if (lastOutline != null) {
                lastOutline.nextId = o.objectRef.number;
                o.prevId = lastOutline.objectRef.number;
            }
        } else {
            Outline root = o.ensureLevel(level);
            outlines.add(o);
            root.addChild(o);
        }
    }

    /**
     * Records a named destination at the vertical position converted to page points. Unlike
     * outlines, only the baseline itself has to fit above the content bottom.
     */
    public void addDestination(int xOffset, String name) {
        int baseY = toScrollY(xOffset);

        if (baseY < 0)
            return;
        if (baseY >= alreadyPrintedTextOffset) {
            if (baseY >= contentAreaHeight) {
                lowerUnprintedAreaStart(baseY);
                lowerUnprintedTextAreaStart(baseY);
                lowerUnprintedAreaEnd(baseY);
                return;
            }
        } else {
            return;
        }
        if (destinations == null) {
            destinations = new HashMap();
        }

        int posY = pageY(baseY);

        // the first destination with a given name wins
        if (destinations.get(name) != null) {
            return;
        }

        PD4PdfBase.Destination d = new Destination(name, pageCounter, posY);
        destinations.put(name, d);
    }

    /**
     * Adds a file attachment or internal link annotation. The rectangle is converted from layout
     * units to page points: x and y through pageX and pageY, size through scale. Example: layout
     * (100, 200, 50, 20) at scale 0.874 with padding 50/25 on an 842 page gives x 137, y 642, 43 ×
     * 17.
     */
    public void addAnnotation(Rectangle r, byte[] cdata, int type, URL base, String data, String mimeType, String annot) {
        int xOffset = toScrollY((int) r.getY());

        if (xOffset < 0)
            return;
        if (xOffset >= alreadyPrintedTextOffset) {
            if (xOffset + fontSize >= contentAreaHeight) {
                lowerUnprintedAreaStart(xOffset);
                lowerUnprintedTextAreaStart(xOffset);
                lowerUnprintedAreaEnd(xOffset);
                return;
            }
        } else {
            return;
        }

        int xCoordinateS = pageX((int) r.getX());
        int yCoordinateS = pageY(xOffset);

        int widthS = (int) (r.getWidth() * scale);
        int heightS = (int) (r.getHeight() * scale);
        Rectangle rAdjusted = new Rectangle(xCoordinateS, yCoordinateS, widthS, heightS);

        FileAttachment att = new FileAttachment("", pageCounter, rAdjusted, data, mimeType, cdata, type, base, annot);
        if (annotations == null) {
            annotations = new ArrayList();
        }
        annotations.add(att);
        currentPage.addAttachment(att);
    }

    /**
     * Actions are kept in insertion order; writeCatalog decides which ones go into OpenAction.
     */
    public void addJsAction(String name, String script) {
        if (jsActions == null) {
            jsActions = new ArrayList();
        }

        JsAction act = new JsAction(name, script);
        jsActions.add(act);
    }

    /**
     * Adds a form field using the same visibility rules and coordinate conversion as
     * addAnnotation. Field type 3 groups kids under one parent per field name.
     */
    public void addFormField(int fieldType, Rectangle r, String text, String fieldName, boolean readOnly,
            List answeredGroups, boolean hasJs, boolean autoFit, int submitMethod) {
        int xOffset = toScrollY((int) r.getY());

        if (xOffset < 0)
            return;
        if (xOffset >= alreadyPrintedTextOffset) {
            if (xOffset + fontSize >= contentAreaHeight) {
                lowerUnprintedAreaStart(xOffset);
                lowerUnprintedTextAreaStart(xOffset);
                lowerUnprintedAreaEnd(xOffset);
                return;
            }
        } else {
            return;
        }

        int xCoordinateS = pageX((int) r.getX());
        int yCoordinateS = pageY(xOffset);

        int widthS = (int) (r.getWidth() * scale);
        int heightS = (int) (r.getHeight() * scale);
        Rectangle rAdjusted = new Rectangle(xCoordinateS, yCoordinateS, widthS, heightS);

        // radio buttons of one group share a parent field
        if (fieldType == 3) {
            if (formElements == null) {
                formElements = new ArrayList();
            }
            FormField formField = null;
            for (Object formField1 : formElements) {
                FormField f = (FormField) formField1;
                if (fieldName != null && fieldName.equals(f.name)) {
                    formField = f;
                    break;
                }
            }
            if (formField == null) {
                formField = new FormField(fieldName, pageCounter, fieldType, text, rAdjusted, readOnly, answeredGroups,
                        hasJs, autoFit, submitMethod);
                formElements.add(formField);
            }

            // Each call of a group adds a kid widget to the page; the parent itself is listed once
            // in formElements.
            FormField newKid = formField.addKid(fieldName, text, rAdjusted, readOnly);
            currentPage.addField(newKid);
            return;
        }

        FormField formField = new FormField(fieldName, pageCounter, fieldType, text, rAdjusted, readOnly, answeredGroups,
                hasJs, autoFit, submitMethod);
        if (formElements == null) {
            formElements = new ArrayList();
        }
        formElements.add(formField);
        currentPage.addField(formField);
    }

    /**
     * The target is passed in addAnnotation's MIME-type position, with type 0 and no data.
     */
    public void addInternalLink(Rectangle r, String target) {
        addAnnotation(r, null, 0, null, null, target, null);
    }

    /**
     * Adds a URI or named link using the same page-fit rules and coordinate conversion as
     * addAnnotation. A null href adds nothing.
     */
    public void addHyperlink(Rectangle r, String text, URL url, String href) {
        if (href == null) {
            return;
        }
        int xOffset = toScrollY((int) r.getY());

        if (xOffset < 0)
            return;
        if (xOffset >= alreadyPrintedTextOffset) {
            if (xOffset + fontSize >= contentAreaHeight) {
                lowerUnprintedAreaStart(xOffset);
                lowerUnprintedTextAreaStart(xOffset);
                lowerUnprintedAreaEnd(xOffset);
                return;
            }
        } else {
            return;
        }

        int xCoordinateS = pageX((int) r.getX());
        int yCoordinateS = pageY(xOffset);

        int widthS = (int) (r.getWidth() * scale);
        int heightS = (int) (r.getHeight() * scale);
        Rectangle rAdjusted = new Rectangle(xCoordinateS, yCoordinateS, widthS, heightS);

        LinkAnnotation a = new LinkAnnotation(href, text, url, pageCounter, rAdjusted);
        hyperlinks.add(a);
    }

    /**
     * Converts scrolled layout y to page points measured from the bottom. Example: 842 - 25 - 0 -
     * 100 × 0.874 = 729.
     */
    private int pageY(int baseY) {
        int y = pageHeight - currentPage.padding.top - currentPage.inlineHeaderOffset - (int) (baseY * scale);
        return y;
    }

    /**
     * Example: padding 50 and layout x 100 at scale 0.874 give 137.
     */
    private int pageX(int xOffset) {
        int x = currentPage.padding.left + (int) (xOffset * scale);
        return x;
    }

    /**
     * Strokes or fills an ellipse in layout units. When the CTM has not been adjusted, ellipses
     * below the unprinted text start or outside the printable band are skipped.
     */
    public void strokeEllipse(float x, float y, float width, float height, boolean fill) {
        // An 8 × 8 ellipse is drawn as 4 × 4 around the same centre: x and y move by 2.
        if (width == 8 && height == 8) {
            width = 4;
            height = 4;
            x += 2;
            y += 2;
        }
        float top = scrollAdjusted(y);
        if (!ctmAdjusted) {
            if (top - 1 > unprintedTextAreaStart) {
                return;
            }

            if (!new Rectangle((int) x, (int) top - 1, (int) width, (int) height + 1).intersects(new Rectangle(0,
                    alreadyPrintedTextOffset, unitWidth * (pagesPerSheet + 1), contentAreaHeight
                            - alreadyPrintedTextOffset))) {
                return;
            }
        }
        // four Bezier curves approximate the ellipse
        float xRadius = width / 2;
        float yRadius = height / 2;
        float centreX = x + xRadius;
        float centreY = top + yRadius;
        // 0.5522 is the usual factor for approximating a quarter circle with one cubic Bezier
        // curve; with radius 10, the control points lie 5.52 from each end point.
        float x0 = xRadius * 0.5522422f;
        float y0 = yRadius * 0.5522422f;
        StringBuffer sb = new StringBuffer();
        sb.append(formatNumber(centreX)).append(' ').append(formatNumber(centreY - yRadius)).append(" m\n");
        sb.append(formatNumber(centreX + x0)).append(' ').append(formatNumber(centreY - yRadius)).append(' ')
                .append(formatNumber(centreX + xRadius)).append(' ').append(formatNumber(centreY - y0)).append(' ')
                .append(formatNumber(centreX + xRadius)).append(' ').append(formatNumber(centreY)).append(" c\n");
        sb.append(formatNumber(centreX + xRadius)).append(' ').append(formatNumber(centreY + y0)).append(' ')
                .append(formatNumber(centreX + x0)).append(' ').append(formatNumber(centreY + yRadius)).append(' ')
                .append(formatNumber(centreX)).append(' ').append(formatNumber(centreY + yRadius)).append(" c\n");
        sb.append(formatNumber(centreX - x0)).append(' ').append(formatNumber(centreY + yRadius)).append(' ')
                .append(formatNumber(centreX - xRadius)).append(' ').append(formatNumber(centreY + y0)).append(' ')
                .append(formatNumber(centreX - xRadius)).append(' ').append(formatNumber(centreY)).append(" c\n");
        sb.append(formatNumber(centreX - xRadius)).append(' ').append(formatNumber(centreY - y0)).append(' ')
                .append(formatNumber(centreX - x0)).append(' ').append(formatNumber(centreY - yRadius)).append(' ')
                .append(formatNumber(centreX)).append(' ').append(formatNumber(centreY - yRadius)).append(" c\n");
        // Filling uses b*, which closes, fills with the even-odd rule and strokes; otherwise s
        // closes and strokes.
        if (fill) {
            sb.append("b*\n");
        } else {
            sb.append("s\n");
        }

        ensureStreamStarted();
        contentBuffer.append(sb.toString());
        currentPage.setDirty(true);
    }

    /**
     * Strokes a rectangle outline shifted by half the line width. Unlike the fill methods, it
     * always applies the visibility checks.
     */
    public final void strokeRect(float x, float y, float width, float height) {
        float top = scrollAdjusted(y);
        if (top - 1 > unprintedTextAreaStart) {
            return;
        }

        if (!new Rectangle((int) x, (int) top, (int) width, (int) height).intersects(new Rectangle(0,
                alreadyPrintedTextOffset, unitWidth * (pagesPerSheet + 1), contentAreaHeight
                        - alreadyPrintedTextOffset))) {
            return;
        }

        StringBuffer sb = new StringBuffer();
        sb.append(x + lineWidth / 2).append(" ");
        sb.append(top + lineWidth / 2).append(" ");
        sb.append(width).append(" ");
        sb.append(height).append(" re\nS\n");
        ensureStreamStarted();
        contentBuffer.append(sb.toString());
        currentPage.setDirty(true);
    }

    /**
     * Tests a 10-unit-wide strip of the given height against the band between the already printed
     * offset and the content bottom.
     */
    public final boolean isVisible(int yOffset, int height) {
        int top = toScrollY(yOffset);

        if (!(new Rectangle(0, top, 10, height)).intersects(new Rectangle(0, alreadyPrintedTextOffset, unitWidth
                * (pagesPerSheet + 1), contentAreaHeight - alreadyPrintedTextOffset))) {
            return false;
        }
        return true;
    }

    /**
     * Builds a rounded rectangle from four straight edges and four Bezier corners, going clockwise
     * from the top of the first corner. The small-size and visibility rules match strokeEllipse.
     */
    public void drawRoundRect(float x, float y, float width, float height, float arcWidth, float arcHeight, boolean fill) {
        if (width == 8 && height == 8) {
            width = 4;
            height = 4;
            x += 2;
            y += 2;
        }
        float top = scrollAdjusted(y);
        if (!ctmAdjusted) {
            if (top - 1 > unprintedTextAreaStart) {
                return;
            }

            if (!new Rectangle((int) x, (int) top - 1, (int) width, (int) height + 1).intersects(new Rectangle(0,
                    alreadyPrintedTextOffset, unitWidth * (pagesPerSheet + 1), contentAreaHeight
                            - alreadyPrintedTextOffset))) {
                return;
            }
        }

        float halfArcW = arcWidth / 2;
        float halfArcH = arcHeight / 2;
        float centreX = x + halfArcW;
        float centreY = top + halfArcH;
        float bezConstH = halfArcW * 0.5522422f;
        float bezConstV = halfArcH * 0.5522422f;

        StringBuffer sb = new StringBuffer();
        sb.append(formatNumber(centreX)).append(' ').append(formatNumber(centreY - halfArcH)).append(" m\n");

        // arcEndX and arcEndY move between opposite corners by the straight part of each side, the
        // total size minus one full arc.
        float arcEndX = centreX + (width - 2 * halfArcW);
        sb.append(formatNumber(arcEndX)).append(' ').append(formatNumber(centreY - halfArcH)).append(" l\n");
        sb.append(formatNumber(arcEndX + bezConstH)).append(' ').append(formatNumber(centreY - halfArcH)).append(' ')
                .append(formatNumber(arcEndX + halfArcW)).append(' ').append(formatNumber(centreY - bezConstV)).append(' ')
                .append(formatNumber(arcEndX + halfArcW)).append(' ').append(formatNumber(centreY)).append(" c\n");

        float arcEndY = centreY + (height - 2 * halfArcH);
        sb.append(formatNumber(arcEndX + halfArcW)).append(' ').append(formatNumber(arcEndY)).append(" l\n");
        sb.append(formatNumber(arcEndX + halfArcW)).append(' ').append(formatNumber(arcEndY + bezConstV)).append(' ')
                .append(formatNumber(arcEndX + bezConstH)).append(' ').append(formatNumber(arcEndY + halfArcH)).append(' ')
                .append(formatNumber(arcEndX)).append(' ').append(formatNumber(arcEndY + halfArcH)).append(" c\n");

        arcEndX = arcEndX - (width - 2 * halfArcW);
        sb.append(formatNumber(arcEndX)).append(' ').append(formatNumber(arcEndY + halfArcH)).append(" l\n");
        sb.append(formatNumber(arcEndX - bezConstH)).append(' ').append(formatNumber(arcEndY + halfArcH))
                .append(' ').append(formatNumber(arcEndX - halfArcW)).append(' ')
                .append(formatNumber(arcEndY + bezConstV)).append(' ').append(formatNumber(arcEndX - halfArcW))
                .append(' ').append(formatNumber(arcEndY)).append(" c\n");
        arcEndY = arcEndY - (height - 2 * halfArcH);
        sb.append(formatNumber(arcEndX - halfArcW)).append(' ').append(formatNumber(arcEndY)).append(" l\n");
        sb.append(formatNumber(arcEndX - halfArcW)).append(' ').append(formatNumber(arcEndY - bezConstV)).append(' ')
                .append(formatNumber(arcEndX - bezConstH)).append(' ').append(formatNumber(arcEndY - halfArcH))
                .append(' ').append(formatNumber(arcEndX)).append(' ').append(formatNumber(arcEndY - halfArcH))
                .append(" c\n");

        if (fill) {
            sb.append("b*\n");
        } else {
            sb.append("s\n");
        }

        ensureStreamStarted();
        contentBuffer.append(sb.toString());
        currentPage.setDirty(true);
    }

    /**
     * Converts y values to scrolled coordinates and draws the closed polygon, filled and stroked.
     * Fewer than two points or a polygon outside the printable band draws nothing.
     */
    public void drawPolygon(int xPoints[], int yPoints[], int nPoints) {
        int npoints;
        int border_poly_x[] = xPoints;
        int border_poly_y[] = new int[yPoints.length];
        for (npoints = 0; npoints < nPoints && npoints < yPoints.length; npoints++) {
            border_poly_y[npoints] = toScrollY(yPoints[npoints]);
        }

        if (npoints < 2) {
            return;
        }
        Polygon p = new Polygon(border_poly_x, border_poly_y, npoints);
        if (!(p.getBounds().intersects(new Rectangle(0, alreadyPrintedTextOffset, unitWidth
                * (pagesPerSheet + 1), contentAreaHeight - alreadyPrintedTextOffset)))) {
            return;
        }

        if (suppressDrawing) {
            return;
        }

        // Uses line join 2 (bevel) for the polygon and resets it to 0 (miter) afterwards.
        StringBuffer sb = new StringBuffer("2 j ");
        sb.append(border_poly_x[0]).append(" ");
        sb.append(border_poly_y[0]).append(" m\n");
        for (int i = 1; i < npoints; i++) {
            sb.append(border_poly_x[i]).append(" ");
            sb.append(border_poly_y[i]).append(" l\n");
        }

        // close, fill and stroke the path
        sb.append(" b 0 j\n");

        ensureStreamStarted();
        contentBuffer.append(sb.toString());

        currentPage.setDirty(true);
    }

    /**
     * Fills the whole page rectangle in points, inside its own q/Q so the stroke and fill colours
     * are restored; it ignores suppressDrawing.
     */
    public void fillPage(Color color) {
        StringBuffer sb = new StringBuffer("q\n");
        sb.append(((float) (color.getRed() & 0xff) / 255.0f)).append(" ");
        sb.append(((float) (color.getGreen() & 0xff) / 255.0f)).append(" ");
        sb.append(((float) (color.getBlue() & 0xff) / 255.0f)).append(" RG\n");
        sb.append(((float) (color.getRed() & 0xff) / 255.0f)).append(" ");
        sb.append(((float) (color.getGreen() & 0xff) / 255.0f)).append(" ");
        sb.append(((float) (color.getBlue() & 0xff) / 255.0f)).append(" rg\n");

        sb.append(0).append(" ");
        sb.append(0).append(" ");
        sb.append(currentPage.pageWidth).append(" ");
        sb.append(currentPage.pageHeight).append(" re\nf\nQ\n");

        contentBuffer.append(sb.toString());
    }

    /**
     * Fills a rectangle in layout units after the same visibility checks as strokeEllipse. The
     * checks are skipped once the CTM has been adjusted.
     */
    public final void fillRect(float x, float y, float width, float height) {
        float top = scrollAdjusted(y);

        if (!ctmAdjusted) {
            if (top - 1 > unprintedTextAreaStart) {
                return;
            }
            if (!new Rectangle((int) x, (int) top, (int) width, (int) height).intersects(new Rectangle(0,
                    alreadyPrintedTextOffset, unitWidth * (pagesPerSheet + 1), contentAreaHeight
                            - alreadyPrintedTextOffset))) {
                return;
            }
        }
        if (suppressDrawing) {
            return;
        }

        StringBuffer sb = new StringBuffer();
        sb.append(x).append(" ");
        sb.append(top).append(" ");
        sb.append(width).append(" ");
        sb.append(height).append(" re\nf\n");
        ensureStreamStarted();
        contentBuffer.append(sb.toString());
        currentPage.setDirty(true);
    }

    /**
     * Writes any Java2D shape as a PDF path with y converted to scrolled coordinates, then clips,
     * fills or strokes it. The even-odd rule is used only for GeneralPath shapes that request it.
     */
    public final void writeShape(Shape inShape, boolean filling, boolean clipping) {
        Rectangle shapeRect = inShape.getBounds();
        float shapeTop = (float) shapeRect.getY();
        shapeRect.setFrame(shapeRect.getX(), shapeTop, shapeRect.getWidth() + 1, shapeRect.getHeight() + 1);

        if (suppressDrawing) {
            return;
        }

        StringBuffer sb = new StringBuffer();
        float prevX = 0;
        float prevY = 0;

        PathIterator it = inShape.getPathIterator(null);
        while (!it.isDone()) {
            double coords[] = new double[6];
            int segType = it.currentSegment(coords);
            switch (segType) {
            case PathIterator.SEG_MOVETO: {
                float curX = (float) coords[0];
                float curY = scrollAdjusted((float) coords[1]);
                sb.append(formatNumber(curX)).append(" ").append(formatNumber(curY)).append(" m\n");
                prevX = curX;
                prevY = curY;
                break;
            }
            case PathIterator.SEG_LINETO: {
                float curX = (float) coords[0];
                float curY = scrollAdjusted((float) coords[1]);
                sb.append(formatNumber(curX)).append(" ").append(formatNumber(curY)).append(" l\n");
                prevX = curX;
                prevY = curY;
                break;
            }
            case PathIterator.SEG_QUADTO: {
                // convert the quadratic curve to a cubic one
                float thisX = (float) coords[0];
                float thisY = scrollAdjusted((float) coords[1]);
                float lastX = (float) coords[2];
                float lastY = scrollAdjusted((float) coords[3]);

                // A quadratic curve becomes a cubic one with control points 2/3 of the way from
                // each end point toward the quadratic control point. Example: start 0, control 30,
                // end 60 gives cubic control points at 20 and 40.
                float pcx1 = prevX + 0.6666667f * (thisX - prevX);
                float pcx2 = lastX + 0.6666667f * (thisX - lastX);
                float pcy1 = prevY + 0.6666667f * (thisY - prevY);
                float pcy2 = lastY + 0.6666667f * (thisY - lastY);

                sb.append(formatNumber(pcx1)).append(" ").append(formatNumber(pcy1)).append(" ");
                sb.append(formatNumber(pcx2)).append(" ").append(formatNumber(pcy2)).append(" ");
                sb.append(formatNumber(lastX)).append(" ").append(formatNumber(lastY)).append(" ");
                sb.append("c\n");
                prevX = lastX;
                prevY = lastY;
                break;
            }
            case PathIterator.SEG_CUBICTO: {
                float pcx1 = (float) coords[0];
                float pcy1 = scrollAdjusted((float) coords[1]);
                float pcx2 = (float) coords[2];
                float pcy2 = scrollAdjusted((float) coords[3]);
                float endX = (float) coords[4];
                float endY = scrollAdjusted((float) coords[5]);
                sb.append(formatNumber(pcx1)).append(" ").append(formatNumber(pcy1)).append(" ");
                sb.append(formatNumber(pcx2)).append(" ").append(formatNumber(pcy2)).append(" ");
                sb.append(formatNumber(endX)).append(" ").append(formatNumber(endY)).append(" ");
                sb.append("c\n");
                prevX = endX;
                prevY = endY;
                break;
            }
            case PathIterator.SEG_CLOSE: {
                sb.append("h\n");
                break;
            }
            default:
                break;
            }
            it.next();
        }

        // Clipping takes precedence over filling; W n sets the clip without painting.
        if (clipping) {
            sb.append("W");
            if (inShape instanceof GeneralPath) {
                if (((GeneralPath) inShape).getWindingRule() == GeneralPath.WIND_EVEN_ODD) {
                    sb.append("*");
                }
            }
            sb.append(" n\n");
        } else if (filling) {
            sb.append("f");
            if (inShape instanceof GeneralPath) {
                if (((GeneralPath) inShape).getWindingRule() == GeneralPath.WIND_EVEN_ODD) {
                    sb.append("*");
                }
            }
            sb.append("\n");
        } else {
            sb.append("S\n");
        }

        ensureStreamStarted();

        contentBuffer.append(sb.toString());
        currentPage.setDirty(true);
    }

    /**
     * Draws a line after checking that its bounding box, one unit larger each way, touches the
     * printable band. rawCoords writes the coordinates unrounded and without the half-width shift.
     */
    public final void drawLine(float x1, float y1, float x2, float y2, boolean rawCoords) {
        float baseY1 = scrollAdjusted(y1);
        float baseY2 = scrollAdjusted(y2);

        if (!ctmAdjusted) {
            if (!new Rectangle(
                    (int) x1,
                    (int) baseY1,
                    (int) (x2 > x1 ? x2 - x1 + 1 : x1 - x2 + 1) + 1,
                    (int) (baseY2 > baseY1 ? baseY2 - baseY1 + 1 : baseY1 - baseY2 + 1) + 1)
                    .intersects(new Rectangle(0, alreadyPrintedTextOffset, unitWidth * (pagesPerSheet + 1),
                            contentAreaHeight - alreadyPrintedTextOffset))) {
                return;
            }
        }
        if (suppressDrawing) {
            return;
        }

        moveTo(x1, baseY1, rawCoords);
        lineTo(x2, baseY2, rawCoords);
    }

    /**
     * Non-raw coordinates are shifted by half the line width and rounded up to four decimals.
     * Example: x 10 with width 1 is written as 10.5000.
     */
    protected final void moveTo(float x, float y, boolean asIs) {
        if (suppressDrawing) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        if (asIs) {
            sb.append(x).append(" ");
            sb.append(y).append(" m\n");
        } else {
            BigDecimal x1 = new BigDecimal(x + lineWidth / 2);
            BigDecimal y1 = new BigDecimal(y + lineWidth / 2);
            BigDecimal x2 = x1.setScale(4, BigDecimal.ROUND_UP);
            BigDecimal y2 = y1.setScale(4, BigDecimal.ROUND_UP);
            sb.append(x2.toString()).append(" ");
            sb.append(y2.toString()).append(" m\n");
        }
        ensureStreamStarted();
        contentBuffer.append(sb.toString());
        currentPage.setDirty(true);
    }

    /**
     * Same conversion as moveTo; the segment is stroked immediately with S.
     */
    protected final void lineTo(float x, float y, boolean asIs) {
        if (suppressDrawing) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        if (asIs) {
            sb.append(x).append(" ");
            sb.append(y).append(" l\nS\n");
        } else {
            BigDecimal x1 = new BigDecimal(x + lineWidth / 2);
            BigDecimal y1 = new BigDecimal(y + lineWidth / 2);
            BigDecimal x2 = x1.setScale(4, BigDecimal.ROUND_UP);
            BigDecimal y2 = y1.setScale(4, BigDecimal.ROUND_UP);
            sb.append(x2.toString()).append(" ");
            sb.append(y2.toString()).append(" l\nS\n");
        }
        ensureStreamStarted();
        contentBuffer.append(sb.toString());
        currentPage.setDirty(true);
    }

    /**
     * Returns the name of a matching graphics state or creates one for the current page counter.
     * Full opacity creates the fixed reset state name; other values let GraphicsState choose a
     * name.
     */
    private String getOrCreateExtGState(int alpha) {
        if (extGStates == null) {
            extGStates = new ArrayList();
        }
        for (GraphicsState gs0 : (List<GraphicsState>) extGStates) {
            if (gs0.getStrokeAlpha() == pageCounter && gs0.getFillAlpha() == alpha) {
                return gs0.getName();
            }
        }

        GraphicsState gs0;
        if (alpha == 255) {
            gs0 = new GraphicsState("/GStateReset", pageCounter, 255);
        } else {
            gs0 = new GraphicsState(null, pageCounter, alpha);
        }
        extGStates.add(gs0);

        return gs0.getName();
    }

    @Override
    public final void setColor(Color color, boolean forceWrite) {
        if (suppressDrawing) {
            return;
        }

        if (color == null) {
            return;
        }

        StringBuffer sb = new StringBuffer();
        if (color.getAlpha() < 255) {
            alphaSet = true;
            currentAlpha = color.getAlpha();
            sb.append(getOrCreateExtGState(currentAlpha)).append(" gs\n");
        } else if (alphaSet || currentAlpha != 255) {
            currentAlpha = 255;
            sb.append(getOrCreateExtGState(currentAlpha)).append(" gs\n");
        }
        sb.append(((float) (color.getRed() & 0xff) / 255.0f)).append(" ");
        sb.append(((float) (color.getGreen() & 0xff) / 255.0f)).append(" ");
        sb.append(((float) (color.getBlue() & 0xff) / 255.0f)).append(" RG\n");
        sb.append(((float) (color.getRed() & 0xff) / 255.0f)).append(" ");
        sb.append(((float) (color.getGreen() & 0xff) / 255.0f)).append(" ");
        sb.append(((float) (color.getBlue() & 0xff) / 255.0f)).append(" rg\n");

        // forceWrite writes to the page's own content buffer and leaves strokeColor unchanged; the
        // normal path records the colour for later restores.
        if (forceWrite) {
            currentPage.content.append(sb.toString());
        } else {
            strokeColor = color;
            contentBuffer.append(sb.toString());
        }
    }

    /**
     * A negative width re-emits the current width without changing it; this is how defaults are
     * restored after a Q.
     */
    public final void setLineWidth(float w) {
        if (suppressDrawing) {
            return;
        }
        StringBuffer sb = new StringBuffer();

        if (w >= 0) {
            lineWidth = w;
        }
        sb.append(formatNumber((double) lineWidth)).append(" w\n");
        contentBuffer.append(sb.toString());
    }

    /**
     * Emits line cap 2 (projecting square), not a line join.
     */
    public final void setLineJoin() {
        if (suppressDrawing) {
            return;
        }
        setLineCap(2);
    }

    public final void setLineCap(int lineCap) {
        if (suppressDrawing) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(lineCap).append(" J\n");
        contentBuffer.append(sb.toString());
    }

    public final void setLineJoinStyle(int joinStyle) {
        if (suppressDrawing) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(joinStyle).append(" j\n");
        contentBuffer.append(sb.toString());
    }

    /**
     * Dash lengths and phase are truncated to integers: [3.7, 2] with phase 1.5 gives "[3 2] 1 d".
     * A null array gives a solid line.
     */
    public final void setDash(float[] dashSpec, float phase) {
        if (suppressDrawing) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        if (dashSpec != null) {
            for (int i = 0; i < dashSpec.length; i++) {
                sb.append((int) dashSpec[i]);
                if (i < dashSpec.length - 1) {
                    sb.append(" ");
                }
            }
        }
        sb.append("] ").append((int) phase).append(" d\n");

        contentBuffer.append(sb.toString());
    }

    /**
     * Adds an image over the page, placed in page points. It is drawn from trailerContent, so it
     * lies above the content. Bounds outside the page add nothing.
     */
    public void addWatermark(URL base, String href, Rectangle bounds, int hialignCode, boolean aboveFlag) {
        if (suppressDrawing) {
            return;
        }
        if (!bounds.intersects(new Rectangle(0, 0, currentPage.pageWidth, currentPage.pageHeight))) {
            return;
        }

        Image image = null;
        // The image is loaded only when no resource with this key exists yet. If one exists, image
        // stays null and formatImageName reuses the registered resource.
        if (findImage(href, href, (Image) null) == null) {
            ImageLoader lsm = null;
            // Data URIs are loaded directly; other references are resolved against base, and a
            // malformed URL falls back to the raw reference. The data cache is switched off only
            // for these loads.
            if (href.length() > 9 && href.substring(0, 10).equalsIgnoreCase("data:image")) {
                boolean oldVal = dataCache.cacheEnabled;
                dataCache.cacheEnabled = false;
                lsm = dataCache.getImage(href, href, false, 0, 0, false);
                dataCache.cacheEnabled = oldVal;
            } else {
                URL url = null;
                try {
                    url = new URL(base, href);
                    boolean oldVal = dataCache.cacheEnabled;
                    dataCache.cacheEnabled = false;
                    lsm = dataCache.getImage(url.toString(), href, false, 0, 0, false);
                    dataCache.cacheEnabled = oldVal;
                } catch (MalformedURLException ex) {
                    lsm = dataCache.getImage(href, href, false, 0, 0, false);
                }
            }

            if (lsm == null) {
                System.err.println("can not read watermark image: " + href);
                return;
            }
            image = lsm.getImage2();
        }

        String name = formatImageName(image, href, href, null, null, hialignCode);
        StringBuffer sb = new StringBuffer();

        // bounds use a top-left origin; the y is flipped to pageHeight - y - height. Example: y
        // 100 and height 200 on an 842 page give 542.
        sb.append("q\n").append(bounds.width).append(" 0 0 ").append(bounds.height).append(" ").append(bounds.x)
                .append(" ").append(pageHeight - bounds.y - bounds.height).append(" cm\n").append("\t").append(name)
                .append(" Do\n").append("Q\n");
        trailerContent.append(sb.toString());
    }

    /**
     * Registers the image as a resource and stores its key as the header or footer image name.
     * preExport selects the primary or the alternate name; nothing is drawn.
     */
    public void drawImageNamed(Image image, int width, int height, boolean preExport, boolean topAligned,
            String hashCore) {
        if (suppressDrawing) {
            return;
        }

        formatImageName(image, hashCore, hashCore, null, null, -1);

        if (preExport) {
            if (topAligned) {
                headerImageName = hashCore;
            } else {
                footerImageName = hashCore;
            }
        } else {
            if (topAligned) {
                headerImageNameAlt = hashCore;
            } else {
                footerImageNameAlt = hashCore;
            }
        }
    }

    public final boolean drawLoadedImage(ImageLoader loadedImage, int left, int top, int imgWidth, int imgHeight) {
        ICC_Profile profile = loadedImage.getIccProfile();
        if (profile != null) {
            new ColorProfile(profile, loadedImage.getFormat());
        }

        return drawImage(loadedImage.getImage2(), left, top, imgWidth, imgHeight, null, null,
                loadedImage.getFormat());
    }

    /**
     * Draws an image at scrolled layout coordinates. It returns false when the image is deferred
     * to the next page, has no size, or lies outside the printable band, and true when it is drawn
     * or drawing is suppressed.
     */
    public final boolean drawImage(Image pixelImage, int left, int yOffset, int imgWidth, int imgHeight, Color bgcolor,
            ImageObserver obs, String dataBlockHashCode) {
        int top = toScrollY(yOffset);

        // When page breaks are allowed and the image fits on one page, an image crossing the
        // content bottom is deferred by lowering the unprinted markers.
        if (!noPageBreak && imgHeight <= contentAreaHeight) {
            if (top < 0) {
                return false;
            }
            if (top + imgHeight >= contentAreaHeight) {
                lowerUnprintedAreaStart(top);
                lowerUnprintedAreaEnd(top);
                return false;
            }
        }
        if (suppressDrawing) {
            return true;
        }
        ensureStreamStarted();

        // Only the width given: the height keeps the aspect ratio when the image is wider.
        // Example: an 800 × 600 image drawn 400 wide gets height 300.
        if (imgHeight < 0) {
            imgHeight = pixelImage.getHeight(obs);

            // keep the aspect ratio when only the width is given
            if (imgWidth > 0) {
                int w = pixelImage.getWidth(obs);
                if (w > imgWidth) {
                    imgHeight = (imgHeight * imgWidth) / w;
                }
            }
        }

        if (imgWidth < 0) {
            imgWidth = pixelImage.getWidth(obs);
        }
        if (imgWidth < 1 || imgHeight < 1) {
            return false;
        }

        // Visibility is checked from lineOffset downward, not from the already printed offset.
        if (!new Rectangle(left, top, imgWidth, imgHeight).intersects(new Rectangle(0, lineOffset, unitWidth
                * (pagesPerSheet + 1), contentAreaHeight))) {
            return false;
        }

        MELVATRO.debug("dims " + imgWidth + " " + imgHeight);
        MELVATRO.debug("hash " + dataBlockHashCode);
        String name = formatImageName(pixelImage, dataBlockHashCode, dataBlockHashCode, bgcolor, obs, -1);

        StringBuffer sb = new StringBuffer();

        // negative height flips the image vertically
        sb.append("q\n").append(imgWidth).append(" 0 0 ")
                .append(-imgHeight).append(" ").append(left).append(" ").append(top + imgHeight).append(" cm\n").append("\t")
                .append(name).append(" Do\n").append("Q\n");

        contentBuffer.append(sb.toString());
        currentPage.setDirty(true);

        return true;
    }

    /**
     * Draws an image at coordinates already in the current transform's units. It does no scroll
     * conversion, fit check or dirty marking.
     */
    public final boolean drawImageSized(Image pixelImage, int left, int top, int imgWidth, int imgHeight, Color bgcolor,
            ImageObserver obs, String dataBlockHashCode) {
        if (imgWidth < 1 || imgHeight < 1) {
            return false;
        }
        MELVATRO.debug("dims " + imgWidth + " " + imgHeight);
        MELVATRO.debug("hash " + dataBlockHashCode);
        String name = formatImageName(pixelImage, dataBlockHashCode, dataBlockHashCode, bgcolor, obs, -1);

        StringBuffer sb = new StringBuffer();
        sb.append("q\n").append(imgWidth).append(" 0 0 ").append(imgHeight).append(" ").append(left).append(" ")
                .append(top).append(" cm\n").append("\t").append(name).append(" Do\n").append("Q\n");

        contentBuffer.append(sb.toString());
        return true;
    }

    /**
     * Same flow as drawImage for image data given as bytes. The visibility band starts at 0, and a
     * negative target size falls back to the image size.
     */
    public final boolean drawInlineImage(byte[] bytes, byte[] maskBytes, int left, int yOffset, int width, int height,
            int imgWidth, int imgHeight, String colorSpace, String pixelDataHex, boolean jpegEncoded) {
        int top = toScrollY(yOffset);

        if (!noPageBreak && height <= contentAreaHeight) {
            if (top < 0) {
                return false;
            }
            if (top + height >= contentAreaHeight) {
                lowerUnprintedAreaStart(top);
                lowerUnprintedAreaEnd(top);
                return false;
            }
        }
        if (suppressDrawing) {
            return true;
        }
        ensureStreamStarted();
        if (height < 0) {
            height = imgHeight;
        }
        if (width < 0) {
            width = imgWidth;
        }
        if (width < 1 || height < 1) {
            return false;
        }

        if (!new Rectangle(left, top, width, height).intersects(new Rectangle(0, 0, unitWidth
                * (pagesPerSheet + 1), contentAreaHeight))) {
            return false;
        }

        MELVATRO.debug("dims " + width + " " + height);
        MELVATRO.debug("hash " + pixelDataHex);
        String name = formatInlineImageName(bytes, maskBytes, pixelDataHex, colorSpace, imgWidth, imgHeight, jpegEncoded);

        StringBuffer sb = new StringBuffer();
        sb.append("q\n").append(width).append(" 0 0 ")
                .append(-height).append(" ").append(left).append(" ").append(top + height).append(" cm\n").append("\t")
                .append(name).append(" Do\n").append("Q\n");
        contentBuffer.append(sb.toString());
        currentPage.setDirty(true);
        return true;
    }

    /**
     * Draws inline image data without scroll conversion or visibility checks, with a positive
     * height that does not flip the image.
     */
    public final boolean drawInlineImageSized(byte[] bytes, byte[] maskBytes, int left, int top, int width, int height,
            int imgWidth, int imgHeight, String colorSpace, String pixelDataHex, boolean jpegEncoded) {
        if (width < 1 || height < 1) {
            return false;
        }

        MELVATRO.debug("hash " + pixelDataHex);
        String name = formatInlineImageName(bytes, maskBytes, pixelDataHex, colorSpace, imgWidth, imgHeight, jpegEncoded);

        StringBuffer sb = new StringBuffer();
        sb.append("q\n").append(width).append(" 0 0 ").append(height).append(" ").append(left).append(" ").append(top)
                .append(" cm\n").append("\t").append(name).append(" Do\n").append("Q\n");
        contentBuffer.append(sb.toString());
        return true;
    }

    /**
     * Fills a segment with a tiling pattern of the image. The pattern origin is the scrolled
     * top-left plus the paint offsets, and a new pattern resource is created on every call.
     */
    public final boolean drawPatternImage(Image pixelImage, int left, int yOffset, int paintOffsetX, int paintOffsetY,
            int segWidth, int segHeight, int imgWidth, int imgHeight, String dataBlockHashCode) {
        if (imgWidth < 1 || imgHeight < 1)
            return false;

        int top = toScrollY(yOffset);

        String name = formatImageName(pixelImage, dataBlockHashCode, dataBlockHashCode, null, null, -1);
        String tileName = formatPatternName(name, left + paintOffsetX, top + paintOffsetY, imgWidth, imgHeight,
                dataBlockHashCode);

        StringBuffer sb = new StringBuffer();
        sb.append("q\n");
        // The pattern colour space must match the /PCSp entry that the page resources declare when
        // patterns exist.
        sb.append("/PCSp cs ").append(tileName).append(" scn\n");
        sb.append("q\n").append("\n").append(left).append(" ").append(top).append(" ").append(segWidth).append(" ")
                .append(segHeight).append(" re f\n").append("Q\n").append("Q\n");

        contentBuffer.append(sb.toString());
        return true;
    }

    public final boolean drawInlinePatternImage(byte[] bytes, byte[] maskBytes, int left, int yOffset,
            int paintOffsetX, int paintOffsetY, int segWidth, int segHeight, int imgWidth, int imgHeight,
            String colorSpace, String pixelDataHex, boolean jpegEncoded) {
        if (segWidth < 1 || segHeight < 1)
            return false;

        int top = toScrollY(yOffset);

        String name = formatInlineImageName(bytes, maskBytes, pixelDataHex, colorSpace, imgWidth, imgHeight, jpegEncoded);
        String tileName = formatPatternName(name, left + paintOffsetX, top + paintOffsetY, imgWidth, imgHeight,
                colorSpace);

        StringBuffer sb = new StringBuffer();
        sb.append("q\n");
        sb.append("/PCSp cs ").append(tileName).append(" scn\n");
        sb.append("q\n").append("\n").append(left).append(" ").append(top).append(" ").append(segWidth).append(" ")
                .append(segHeight).append(" re f\n").append("Q\n").append("Q\n");

        contentBuffer.append(sb.toString());
        return true;
    }

    /**
     * Stores the image under its data hash, or under its resource name when no hash is given; a
     * second resource with the same key replaces the first.
     */
    public final void addImageResource(String dataBlockHashCode, ImageResource res) {
        if (dataBlockHashCode == null) {
            dataBlockHashCode = res.resourceName;
        }
        docImages.put(dataBlockHashCode, res);
    }

    /**
     * Reuses an existing resource for this hash and uid or creates one named /imgN; either way it
     * is added to the current page's image set, so it appears in that page's XObject resources.
     */
    private final String formatImageName(Image image, String dataBlockHashCode, String uid, Color bgcolor,
            ImageObserver obs, int hialignCode) {
        ImageResource res = findImage(dataBlockHashCode, uid, image);
        if (res == null) {
            String name = "/img" + imageCounter++;
            res = new ImageResource(name, image, dataBlockHashCode, uid, bgcolor, obs, hialignCode);
            addImageResource(dataBlockHashCode, res);
        }

        currentPage.addImage(res);
        return res.resourceName;
    }

    /**
     * Pattern names share imageCounter with image names, so /patN and /imgN numbers never repeat.
     */
    private String formatPatternName(String name, int left, int top, int imgWidth, int imgHeight,
            String dataBlockHashCode) {
        String tileResourceName = "/pat" + imageCounter++;
        TilingPattern tile = new TilingPattern(tileResourceName, name, left, top, imgWidth, imgHeight,
                dataBlockHashCode);
        currentPage.addPattern(tile);
        return tile.resourceName;
    }

    private final String formatInlineImageName(byte[] bytes, byte[] maskBytes, String dataBlockHashCode,
            String colorSpace, int width, int height, boolean jpegEncoded) {
        ImageResource res = findImage(dataBlockHashCode, colorSpace, (Image) null);
        if (res == null) {
            String name = "/img" + imageCounter++;
            res = new ImageResource(name, bytes, maskBytes, dataBlockHashCode, colorSpace, width, height, jpegEncoded);

            addImageResource(dataBlockHashCode, res);
        }
        currentPage.addImage(res);
        return res.resourceName;
    }

    private final void changeCtmDepth(int delta) {
        openGroups += delta;
    }

    private final int getOpenGroups() {
        return openGroups;
    }

    /**
     * For scrolling rows, returns false when the row is below the unprinted text start or outside
     * the printable band; otherwise it asks the next setCTM to adjust its matrix. Non-scrolling
     * rows clear both CTM flags.
     */
    public boolean checkRow(boolean scrolling, int top, int height) {

        if (scrolling) {
            float baseY = toScrollY(top);

            if (baseY - 1 > unprintedTextAreaStart) {
                return false;
            }

            if (!new Rectangle(0, (int) baseY, 10, height).intersects(new Rectangle(0, alreadyPrintedTextOffset,
                    unitWidth * (pagesPerSheet + 1), contentAreaHeight - alreadyPrintedTextOffset))) {
                return false;
            }
            ctmNeedsAdjust = true;
        } else {
            ctmNeedsAdjust = false;
            ctmAdjusted = false;
        }
        return true;
    }

    /**
     * Truncates toward zero, so -0.5 becomes 0.
     */
    public final int toScrollY(int baseY) {
        return (int) scrollAdjusted(baseY);
    }

    /**
     * Example: layout y 900 with lineOffset 0 and scrollTotal 850 gives 50. Once the CTM has been
     * adjusted, the value is returned unchanged.
     */
    public final float scrollAdjusted(float baseY) {
        if (!ctmAdjusted) {
            return baseY + lineOffset - scrollTotal;
        }
        return baseY;
    }

    public final void setScrollOffset(int offset) {
        scrollOffset = offset;
    }

    public final int getScrollOffset() {
        return scrollOffset;
    }

    /**
     * Example: scrollTotal 850, unprinted limit 850 and scrollOffset 1800 leave room (1700 <
     * 1800); a limit of 950 would not.
     */
    public final boolean hasScrollRoom() {
        MELVATRO.debug("# needed scroll: " + getUnprintedLimit());
        MELVATRO.debug("# current offset: " + scrollTotal);
        if ((scrollTotal + getUnprintedLimit()) >= scrollOffset) {
            return false;
        }
        return true;
    }

    public final void setNoPageBreak(boolean noPageBreak) {
        this.noPageBreak = noPageBreak;
    }

    public final boolean isNoPageBreak() {
        return noPageBreak;
    }

    public final void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    // only the first title set is kept
    public final void setDocumentTitle(String docTitle) {
        if (forcedDocumentTitle) {
            return;
        }
        this.documentTitle = docTitle;
        this.forcedDocumentTitle = true;
    }

    public void setTtfFontEmbeddingDir(String dir) {
        ttfFontEmbeddingDir = dir;
    }

    /**
     * PDF/A always embeds TrueType fonts; otherwise embedding needs a non-blank font directory.
     */
    public boolean usesTtfEmbedding() {
        return pdfa
                || (ttfFontEmbeddingDir != null && ttfFontEmbeddingDir.trim().length() > 0);
    }

    public String getTtfFontEmbeddingDir() {
        return ttfFontEmbeddingDir;
    }

    public void setDiagnosticsText(StringBuffer diagText) {
        diagnosticsText = diagText;
    }

    public void setUserDefinedProperties(HashMap map) {
        userDefinedProperties = map;
    }

    public void setDescription(String text) {
        description = text;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    /**
     * After this, updateScale no longer changes the current page's scale data, and addPageClip
     * ignores columnWidth.
     */
    public void lockScale() {
        scaleLocked = true;
    }

    public void setPrintOnOpen(String override) {
        printOnOpen = override;
    }

    /**
     * Adjusts the content height directly; the unprinted markers are not moved with it.
     */
    public void shiftContentHeight(int dY) {
        contentAreaHeight += dY;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    /**
     * Imports the pages startPage..endPage (one-based, inclusive) of a parsed PDF. An endPage of
     * -1 means up to the object count, and an empty range imports nothing. Each page gets a new
     * object number and is inserted into pages.
     */
    public void setParsedDocument(ParsedPdf pdocument, int startPage, int endPage, boolean sortDests) {
        if (pdocument == null)
            return;
        parsedDocument = pdocument;
        sortDestsDesc = sortDests;
        int pcount = pdocument.getObjectCount();
        startPage = Math.max(startPage, 1);
        if (pcount < startPage)
            return;
        if (endPage == -1) {
            endPage = pcount;
        }
        if (endPage > pcount) {
            endPage = pcount;
        }
        if (endPage < startPage) {
            return;
        }

        int index = 0;
        for (ParsedFormNode page0 : (Vector<ParsedFormNode>) pdocument.getPages()) {
            if (index + 1 >= startPage && index + 1 <= endPage) {
                writeParsedDict(page0, true, "page");
                // With sortDests, imported pages go after the pages already counted; otherwise
                // they go at the front in source order.
                pages.add(sortDests ? index - startPage + 1 + pageCounter : index - startPage + 1, page0);
            }
            index++;
        }
        parsedPages = pdocument.getRootPages();
    }

    /**
     * Gives a parsed dictionary a new object number (when addObj is set) and renumbers everything
     * it refers to. A dictionary that already has a number is left alone, which also stops
     * reference cycles.
     */
    public void writeParsedDict(ParsedFormNode dict, boolean addObj, String tag) {
        if (dict == null)
            return;
        if (dict.objectNumber > 0)
            return;
        if (addObj) {
            PD4PdfBase.ObjectRef ref = newNamedObject("parsed");
            dict.objectNumber = ref.number;
        }
        Iterator iter = dict.entries.keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            addParsedReference(dict.entries.get(key));
        }
    }

    /**
     * Same as writeParsedDict for arrays: one new number, then every item goes through
     * addParsedReference.
     */
    public void writeParsedBlock(ParsedArray block, boolean addObj, String tag) {
        if (block.objectNumber > 0)
            return;
        if (addObj) {
            PD4PdfBase.ObjectRef ref = newNamedObject("parsed");

            block.objectNumber = ref.number;
        }

        for (Object obj : block.items) {
            addParsedReference(obj);
        }
    }

    public int getParsedObjectNumber() {
        PD4PdfBase.ObjectRef ref = newNamedObject("parsed");
        return ref.number;
    }

    // assigns object numbers to an imported outline and its siblings and children
    private void writeParsedOutline(Outline ol, int parentNumber) {
        if (ol.importedOutline == null) {
            return;
        }
        if (ol.importedOutline.written) {
            return;
        }
        for (Object key : ol.importedOutline.entries.keySet()) {
            Object obj = ol.importedOutline.entries.get(key);

            // Outline links are turned into new Outline objects. First and Last children become
            // children of this outline; Prev and Next siblings share its parent.
            if (obj instanceof ParsedRef
                    && ("/First".equals(key) || "/Last".equals(key) || "/Prev".equals(key) || "/Next".equals(key))) {
                ParsedRef ref = (ParsedRef) obj;
                ParsedObject pobj = parsedDocument.getObject(ref.refNumber);

                if (pobj instanceof ParsedFormNode) {
                    ParsedFormNode subDict = (ParsedFormNode) pobj;

                    // A node that already has a number is only retargeted, which stops the
                    // recursion when siblings point back at each other.
                    if (subDict.objectNumber > 0) {
                        ref.targetNumber = subDict.objectNumber;
                        continue;
                    }

                    Outline subOutline = new Outline(subDict);

                    ref.targetNumber = subOutline.objectRef.number;

                    subDict.objectNumber = ref.targetNumber;

                    if (!"/First".equals(key) && !"/Last".equals(key)) {
                        subOutline.parent = ol.parent;
                    } else {
                        subOutline.parent = ol;
                        if (ol.children == null) {
                            ol.children = new ArrayList();
                        }
                        ol.children.add(subOutline);
                    }
                    // The sub-outline's own links are processed before it is written, so its Prev,
                    // Next and child references already carry new numbers.
                    writeParsedOutline(subOutline, ol.objectRef.number);
                    subOutline.writeOutline(subOutline.parent.objectRef.number, null);
                }
                continue;
            }
            // /Parent always points to the parent number passed in.
            if (obj instanceof ParsedRef && "/Parent".equals(key)) {
                ((ParsedRef) obj).targetNumber = parentNumber;
                continue;
            }
            // Any other reference is renumbered by object kind, the same way addParsedReference
            // does.
            if (obj instanceof ParsedRef) {
                ParsedRef ref = (ParsedRef) obj;
                ParsedObject pobj = parsedDocument.getObject(ref.refNumber);
                if (pobj instanceof ParsedFormNode) {
                    ParsedFormNode subDict = (ParsedFormNode) pobj;
                    writeParsedDict(subDict, true, "dict " + ref.refNumber);
                    ref.targetNumber = subDict.objectNumber;
                }
                if (pobj instanceof ParsedStream) {
                    ParsedStream subStream = (ParsedStream) pobj;
                    writeParsedDict(subStream.dictionary, true, "stream " + ref.refNumber);
                    ref.targetNumber = subStream.dictionary.objectNumber;
                }
                if (pobj instanceof ParsedNumber) {
                    ParsedNumber number = (ParsedNumber) pobj;
                    ref.targetNumber = getParsedObjectNumber();
                    number.objectNumber = ref.targetNumber;
                }
                if (pobj instanceof ParsedArray) {
                    ParsedArray b2 = (ParsedArray) pobj;
                    writeParsedBlock(b2, true, "stream " + ref.refNumber);
                    ref.targetNumber = b2.objectNumber;
                }
                continue;
            }
            if (obj instanceof ParsedFormNode) {
                writeParsedDict((ParsedFormNode) obj, false, null);
                continue;
            }
            if (obj instanceof ParsedArray) {
                for (Object o : ((ParsedArray) obj).items) {
                    addParsedReference(o);
                }
            }
        }
    }

    /**
     * Renumbers one parsed value. References get new target numbers for the object they point to,
     * inline dictionaries are walked without a number of their own, and arrays are walked item by
     * item.
     */
    private void addParsedReference(Object refOrDict) {
        if (refOrDict == null)
            return;

        if (refOrDict instanceof ParsedRef) {
            ParsedRef ref = (ParsedRef) refOrDict;
            ParsedObject pobj = parsedDocument.getObject(ref.refNumber);
            if (pobj instanceof ParsedFormNode) {
                ParsedFormNode subDict = (ParsedFormNode) pobj;

                writeParsedDict(subDict, true, "dict " + ref.refNumber);
                ref.targetNumber = subDict.objectNumber;
            }
            if (pobj instanceof ParsedStream) {
                ParsedStream subStream = (ParsedStream) pobj;

                writeParsedDict(subStream.dictionary, true, "stream " + ref.refNumber);
                ref.targetNumber = subStream.dictionary.objectNumber;
            }
            if (pobj instanceof ParsedNumber) {
                ParsedNumber number = (ParsedNumber) pobj;

                ref.targetNumber = getParsedObjectNumber();
                number.objectNumber = ref.targetNumber;
            }
            if (pobj instanceof ParsedArray) {
                ParsedArray b2 = (ParsedArray) pobj;

                writeParsedBlock(b2, true, "stream " + ref.refNumber);
                ref.targetNumber = b2.objectNumber;
            }
        }
        if (refOrDict instanceof ParsedFormNode) {
            ParsedFormNode subDict = (ParsedFormNode) refOrDict;
            writeParsedDict(subDict, false, null);
        }

        if (refOrDict instanceof ParsedArray) {
            ParsedArray block = (ParsedArray) refOrDict;
            for (Object o : block.items) {
                addParsedReference(o);
            }
        }
    }

    /**
     * Writes a parsed dictionary as its own object at the current offset, then writes everything
     * it refers to. A dictionary already written with a number is skipped, which ends recursion on
     * shared objects.
     */
    private void writeParsedFormNode(ParsedFormNode dict, boolean addObj, int parentNumberAlt) throws IOException {
        if (parsedDocument == null)
            return;
        if (dict.written && dict.objectNumber > 0)
            return;

        if (addObj) {
            findObjectById(dict.objectNumber).updateOffset();

            // With encryption, names inside the dictionary are marked encrypted and prepared with
            // this object's number before formatValue renders them.
            if (compressionLevel > 0 && encryption != null) {
                Iterator iter = dict.entries.keySet().iterator();
                while (iter.hasNext()) {
                    Object key = iter.next();
                    Object obj = dict.entries.get(key);
                    writeParsedObject(obj, dict.objectNumber);
                }
            }

            StringBuffer subSb = new StringBuffer();
            subSb.append(dict.objectNumber);
            subSb.append(" 0 obj\n");
            // parentNumberAlt is passed to formatValue; writePagesTree uses it to point imported
            // pages at the new page tree root.
            subSb.append(dict.formatValue(parentNumberAlt));
            subSb.append('\n');
            subSb.append("endobj\n");
            write(subSb.toString());
            dict.written = true;
        }

        writeParsedFormEntries(dict);
    }

    private void writeParsedFormEntries(ParsedFormNode dict) throws IOException {
        if (dict == null)
            return;

        Iterator iter = dict.entries.keySet().iterator();

        while (iter.hasNext()) {
            Object key = iter.next();
            Object obj = dict.entries.get(key);
            writeParsedObjectRef(obj);
        }
    }

    // encrypts the names nested in a parsed object
    private void writeParsedObject(Object obj, int objectId) {
        if (obj instanceof ParsedFormNode) {
            ParsedFormNode dict = (ParsedFormNode) obj;
            Iterator iter = dict.entries.keySet().iterator();

            while (iter.hasNext()) {
                Object key = iter.next();
                Object obj2 = dict.entries.get(key);
                writeParsedObject(obj2, objectId);
            }
        }
        if (obj instanceof ParsedArray) {
            for (Object obj2 : ((ParsedArray) obj).items)
                writeParsedObject(obj2, objectId);
        }

        // Only names are prepared; numbers and references are left as they are.
        if (obj instanceof ParsedName) {
            ParsedName oCoded = (ParsedName) obj;
            oCoded.encrypted = true;
            encryption.setObjectNumber(objectId);
            encryption.setEncryptionKeys(oCoded.bytes, oCoded.bytes);
        }
    }

    /**
     * Writes an imported stream with its dictionary and raw data. When encryption is active, the
     * data is first given to the encryption object for this object number. Referenced objects are
     * written after it.
     */
    private void writeParsedStream(ParsedStream stream) throws IOException {
        if (parsedDocument == null)
            return;

        if (stream.dictionary.written && stream.dictionary.objectNumber > 0)
            return;
        findObjectById(stream.dictionary.objectNumber).updateOffset();

        StringBuffer subSb = new StringBuffer();
        subSb.append(stream.dictionary.objectNumber);
        subSb.append(" 0 obj\n");
        subSb.append(stream.dictionary.toString());
        subSb.append('\n');
        subSb.append("stream\n");
        write(subSb.toString());

        // An empty stream writes "endstream" right after the "stream" keyword line.
        if (stream.data.length > 0) {
            flush();

            if (compressionLevel > 0 && encryption != null) {
                encryption.setObjectNumber(stream.dictionary.objectNumber);
                encryption.setEncryptionKeys(stream.data, stream.data);
                writeRawBytes(stream.data, 0, stream.data.length);
            } else {
                writeRawBytes(stream.data, 0, stream.data.length);
            }
            write("\nendstream\nendobj\n");
        } else {
            write("endstream\nendobj\n");
        }

        stream.dictionary.written = true;

        Iterator iter = stream.dictionary.entries.keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            Object obj = stream.dictionary.entries.get(key);
            writeParsedObjectRef(obj);
        }
    }

    /**
     * Writes an imported number as a standalone object and marks it written.
     */
    private void writeParsedNumber(ParsedNumber number) throws IOException {
        if (parsedDocument == null)
            return;

        findObjectById(number.objectNumber).updateOffset();

        StringBuffer subSb = new StringBuffer();

        subSb.append(number.objectNumber);
        subSb.append(" 0 obj\n");

        subSb.append(number.value);
        subSb.append("\nendobj\n");
        write(subSb.toString());

        number.written = true;
    }

    private void writeParsedArray(ParsedArray block) throws IOException {
        if (parsedDocument == null)
            return;

        // A missing object reference is replaced by a new one, so updateOffset always has a
        // target.
        PD4PdfBase.ObjectRef oref = findObjectById(block.objectNumber);
        if (oref == null) {
            oref = newObjectRef();
        }
        oref.updateOffset();

        StringBuffer subSb = new StringBuffer();

        subSb.append(block.objectNumber);
        subSb.append(" 0 obj\n");

        subSb.append(block.toString());
        subSb.append("\nendobj\n");
        write(subSb.toString());

        block.written = true;

        for (Object obj2 : block.items) {
            writeParsedObjectRef(obj2);
        }
    }

    /**
     * Writes whatever a parsed reference points to, by kind. Excluded dictionaries are skipped;
     * inline dictionaries and arrays are walked in place.
     */
    private void writeParsedObjectRef(Object obj) throws IOException {
        if (obj instanceof ParsedRef) {
            ParsedRef ref = (ParsedRef) obj;

            ParsedObject pobj = parsedDocument.getObject(ref.refNumber);
            if (pobj instanceof ParsedFormNode) {
                ParsedFormNode subDict = (ParsedFormNode) pobj;

                if (!subDict.excluded) {
                    writeParsedFormNode(subDict, true, -1);
                }
            }
            if (pobj instanceof ParsedStream) {
                ParsedStream subStream = (ParsedStream) pobj;
                writeParsedStream(subStream);
            }
            if (pobj instanceof ParsedNumber) {
                ParsedNumber number = (ParsedNumber) pobj;
                writeParsedNumber(number);
            }
            if (pobj instanceof ParsedArray) {
                ParsedArray b2 = (ParsedArray) pobj;
                writeParsedArray(b2);
            }
        }
        if (obj instanceof ParsedFormNode) {
            ParsedFormNode subDict = (ParsedFormNode) obj;
            writeParsedFormNode(subDict, false, -1);
        }
        if (obj instanceof ParsedArray) {
            for (Object o : ((ParsedArray) obj).items) {
                writeParsedObjectRef(o);
            }
        }
    }

    /**
     * Inserts a numbered marker comment into the stream and returns its number for
     * replacePlaceholder.
     */
    public int newPlaceholder() {
        placeholderCounter++;
        String tag = "\n%% $[placeholder" + placeholderCounter + "]\n";

        contentBuffer.append(tag);
        return placeholderCounter;
    }

    /**
     * The placeholder argument is not used here; pairing with replacePlaceholder works through
     * stack order alone.
     */
    public void beginContentCapture(int placeholder) {
        // keep the current content and capture the following output separately
        placeholderStack.push(contentBuffer);
        contentBuffer = new StringBuffer();
    }

    /**
     * Restores the buffer saved by beginContentCapture and puts the captured output where the
     * marker was. Example: a buffer "A" + marker + "B" with capture "X" becomes "AXB". If the
     * marker is missing, the captured output is dropped.
     */
    public void replacePlaceholder(int placeholder) {
        String tag = "\n%% $[placeholder" + placeholder + "]\n";
        // restore the saved content and put the captured output in place of the placeholder
        StringBuffer privateBuffer = contentBuffer;
        if (placeholderStack.size() > 0) {
            contentBuffer = (StringBuffer) placeholderStack.pop();
        }

        int index = -1;
        // Older runtimes search the buffer as a String, since StringBuffer.indexOf is missing
        // there.
        if (PD4Device.isVersionOlder14()) {
            index = contentBuffer.toString().indexOf(tag);
        } else {
            index = contentBuffer.indexOf(tag);
        }
        if (index >= 0) {
            // A marker at the very end is deleted and the capture appended; elsewhere, the marker
            // text is replaced in place.
            if (index + tag.length() == contentBuffer.length()) {
                contentBuffer.delete(index, index + tag.length());
                if (PD4Device.isVersionOlder14()) {
                    contentBuffer.append(privateBuffer.toString());
                } else {
                    contentBuffer.append(privateBuffer);
                }
            } else {
                contentBuffer.replace(index, index + tag.length(), privateBuffer.toString());
            }
        }
    }

    public void setPaint(Paint pt) {
    }

    /**
     * When set, each flushed page stream and each TrueType width table is appended to this buffer,
     * separated by dashed lines.
     */
    public void setDiagnostics(StringBuffer aDiags) {
        diags = aDiags;
    }

}
