/*
 * Drives a PdfWriter from the PageRenderer drawing callbacks, forwarding almost every drawing,
 * text, link, form and structure call to it with little or no change. The writer is created by the
 * first startPage or beginWatermark call, and most other methods use it without a null check, so
 * one of those two must run first. currentTransform follows every matrix sent to the writer:
 * flushRow pairs a graphics-state save with a pushed copy of it, and restoreState pops that copy.
 * Anchor names from onAnnotation and addLink, and keywords from onKeyword, are kept in two sets
 * that answer canRenderTag and canRenderStyle. writeTo fills in the document info, finishes the
 * writer and then writes the bytes.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.ImageSource;
import com.melvatro.cache.img.ImageLoader;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.FontMetricsData;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.StyleUtil;
import com.melvatro.html.doc.render.RenderNode;
import com.melvatro.html.doc.util.BoxMetrics;
import com.melvatro.html.doc.util.Node;
import com.melvatro.pdf.builder.PdfWriter;
import com.melvatro.pdf.parser.PdfOutput;
import com.melvatro.pdf.parser.PdfParserException;
import com.melvatro.rtf.RtfRun;
import com.melvatro.util.Layout;
import com.melvatro.util.PageSettings;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

public class PdfRenderer extends PageRenderer {
    /**
     * Null until startPage or beginWatermark creates it, and then reused for every later page;
     * setTransform, finishPage, setScale, flushRow and restoreState check for null, and the other
     * methods assume it is there.
     */
    public PdfWriter writer;
    /**
     * Current element colour, starting as black; setElement can store null here without changing
     * the writer's colour.
     */
    private RgbColor element = new RgbColor(0, 0, 0);
    private FontCache fontCache;
    /**
     * Anchor names recorded by onAnnotation, with one leading '#' removed; created on first use,
     * so null means nothing was recorded and canRenderTag answers false.
     */
    private HashSet<String> annotations;
    /**
     * Keywords recorded by onKeyword and queried by canRenderStyle; null until the first non-empty
     * keyword arrives.
     */
    private HashSet<String> styleNames;
    /**
     * Name passed to writer.write; setVersion fills in "empty" when no name was set before it.
     */
    private String outputName;
    /**
     * Stays -1 until setVersion runs, and is passed to writer.write unchanged.
     */
    private int version = -1;
    private boolean reflow;
    private boolean altPage;
    /**
     * firstFlag, secondFlag and lastLineWidth hold the last dash style sent to the writer and the
     * line width at that moment, so setFlags can skip repeated calls.
     */
    private boolean firstFlag;
    private boolean secondFlag;
    private float lastLineWidth;
    /**
     * Metrics from the last setFont call; drawString and drawTextAt map text through them, and
     * while this is null text goes to the writer unmapped.
     */
    private FontMetricsData fontMetrics;
    /**
     * Builds up through setTransform, is replaced by beginWatermark and endGroup, and is saved and
     * restored by flushRow and restoreState.
     */
    private AffineTransform currentTransform = new AffineTransform();
    private String mode;
    /**
     * Set only when mode equals "pdfa" exactly, since the compare is case-sensitive; it turns off
     * splitting and makes setVersion add a status message.
     */
    private boolean pdfA;
    /**
     * True between onTextRun and onFlush; it is passed to image and link calls, and it makes
     * canSplitRun and onSkipPage return early.
     */
    boolean inText;
    public Layout.LayoutSource layoutSource;

    public PdfRenderer(final MELVATRO melvatro, final PageLayoutRenderer pageLayout,
        final String mode, final float baseWidth, final float contentHeight,
        final boolean rowBreak, final FontCache fontCache,
        final Vector<StatusMessage> statusMessages, final PageSettings settings) {
        super(melvatro, pageLayout, baseWidth, contentHeight, 0, 0, statusMessages);
        setRowBreakAllowed(rowBreak);
        this.fontCache = fontCache;
        this.mode = mode;
        // A null mode leaves pdfA false, because the constant is the receiver of equals.
        pdfA = "pdfa".equals(mode);
        this.settings = settings;
    }

    public void setOutputName(final String outputName) {
        this.outputName = outputName;
    }

    /**
     * In PDF/A mode each call adds one status message, and the version is stored either way.
     */
    public void setVersion(final int version) {
        if (pdfA) {
            statusMessages.add(StatusMessage.getMessage(0, null));
        }
        this.version = version;
        // This is the only place a default name is applied, so if setVersion never ran and no name
        // was set, writeTo passes a null name.
        if (outputName == null) {
            outputName = "empty";
        }
    }

    @Override
    public boolean isSplittable() {
        // Example: rowBreak true with mode "pdfa" gives false, while the same flag with any other
        // mode gives true.
        return rowBreakAllowed && !pdfA;
    }

    /**
     * Re-lays out a page with the same reserved-height rules as startPage, but it never creates
     * the writer or calls beginPage, so the writer's page is not touched.
     */
    @Override
    public void restartPage(final int pageIndex, final PageSize pageSize, final PageLayoutRenderer pageLayout,
        final float scale, final int indent, final int row, final float headerFooterHeight, final float safeWidth, final float safeHeight) {
        float headerFooterHeightLocal = headerFooterHeight;
        float safeWidthLocal = safeWidth;
        float safeHeightLocal = safeHeight;

        // On a rotated page the three reserved heights are dropped, so the whole area between the
        // margins is content.
        if (rotated) {
            headerFooterHeightLocal = 0.0F;
            safeWidthLocal = 0.0F;
            safeHeightLocal = 0.0F;
        }

        // Per-page state is reset before the base class sets up the new page, so values left from
        // the previous page do not carry over.
        resetPageState();

        super.startPage(pageIndex, pageSize, pageLayout, scale, indent, row, headerFooterHeightLocal, safeWidthLocal, safeHeightLocal);

        textMetric = row;

        // An explicit page size wins; otherwise the layout is asked using both the requested index
        // and the renderer's own page index.
        this.pageSize = (pageSize != null ? pageSize : pageLayout.getPageSize(pageIndex, getPageIndex()));
        this.scale = scale;
        // setScale also passes the scale to the writer when one exists.
        setScale(scale);
        pageMargins = pageLayout.getPageMargins(pageIndex, getPageIndex());

        // Rotation swaps the page size and margins first, and the content height is then in
        // unscaled units: height 842 with 36 top and bottom margins at scale 2 gives (842-72)/2 =
        // 385.
        if (rotated) {
            this.pageSize = this.pageSize.rotate();
            pageMargins = pageMargins.rotate();
            contentHeight = (this.pageSize.height - pageMargins.top - pageMargins.bottom) / scale;
        } else {
            // The reserved heights are taken off after the division; with the numbers above and a
            // header/footer height of 20 and zero safe sizes, 385 - 20 = 365.
            this.contentHeight = (this.pageSize.height - pageMargins.top - pageMargins.bottom) / scale -
                    headerFooterHeightLocal - safeWidthLocal - safeHeightLocal;
        }
    }

    /**
     * Sets up page geometry like restartPage, and also creates the writer on first use and opens a
     * page in it with the final size, margins and reserved heights.
     */
    @Override
    public void startPage(final int index, final PageSize pageSize, final PageLayoutRenderer pageLayout,
        final float scale, final int indent, final int row, final float w, final float h, final float d) {
        float width = w;
        float height = h;
        float depth = d;

        if (rotated) {
            width = 0.0F;
            height = 0.0F;
            depth = 0.0F;
        }

        resetPageState();

        super.startPage(index, pageSize, pageLayout, scale, indent, row, width, height, depth);

        textMetric = row;

        // The document's base URI is added only when the writer is created here; a writer created
        // first by beginWatermark never gets it.
        if (writer == null) {
            writer = new PdfWriter("0.0.1", mode, fontCache, this);
            if (getDocumentUrl() != null) {
                writer.addBaseUri(getDocumentUrl());
            }
        }

        this.pageSize = (pageSize != null ? pageSize : pageLayout.getPageSize(index, getPageIndex()));
        this.scale = scale;
        setScale(scale);
        pageMargins = pageLayout.getPageMargins(index, getPageIndex());

        if (rotated) {
            this.pageSize = this.pageSize.rotate();
            pageMargins = pageMargins.rotate();
            contentHeight = (this.pageSize.height - pageMargins.top - pageMargins.bottom) / scale;
        } else {
            // Same formula as in restartPage, taking off the three possibly zeroed reserved
            // heights after dividing by scale.
            contentHeight = (this.pageSize.height - pageMargins.top - pageMargins.bottom) / scale - width - height - depth;
        }

        // A PdfParserException from beginPage is printed and dropped, and the geometry computed
        // above stays in place.
        try {
            writer.beginPage(this.pageSize, pageMargins, rotated, scale, width, height, depth);
        } catch (final PdfParserException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void setTransform(final AffineTransform transform) {
        // The renderer's copy of the transform is updated even when no writer exists yet, so
        // getTransform still matches what was requested.
        currentTransform.concatenate(transform);

        final double[] matrix = new double[6];
        // getMatrix fills six values in the order m00, m10, m01, m11, m02, m12, which is the form
        // the writer's concatMatrix receives.
        transform.getMatrix(matrix);
        if (writer == null)
            return;
        writer.concatMatrix(matrix);
    }

    @Override
    public void onCustomTag(final BoxMetrics metrics, final CustomTag tag, final float originX, final float originY) {
        // Visibility is switched off while the tag paints through a PdfGraphics2D built on this
        // renderer and the given origin, then switched back on.
        setVisible2(false);
        final PdfGraphics2D graphics = new PdfGraphics2D(this, fontCache, originX, originY);
        tag.paint(metrics.getLeft(), metrics.getTop(), originX, originY, metrics.getWidth(),
            metrics.getHeight(), graphics);
        setVisible2(true);
    }

    @Override
    public void beginText() {
        writer.beginText();
    }

    @Override
    public void endText() {
        // The rotated flag goes to the writer, and keep-with-next is set after every text end.
        writer.endTextElement(true, rotated);
        setKeepWithNext(true);
    }

    @Override
    public void setFontSize(final float width) {
        textMetric = width;
        writer.endTextElement(true, false);
        setKeepWithNext(true);
    }

    @Override
    public void setCharSpacing(final float i) {
        textMetric = i;
        writer.endTextElement(false, rotated);
        setKeepWithNext(true);
    }

    @Override
    public void finishPage() {
        // Writer state is reset to a line width of 1 and the colour from RgbColor.fromInt(0);
        // nothing is sent before a writer exists, but keep-with-next is still cleared.
        if (writer != null) {
            writer.resetGraphics();
            writer.setLineWidth(1.0F);
            writer.setColor(RgbColor.fromInt(0));
        }
        setKeepWithNext(false);
    }

    public float getBaseWidth() {
        return baseWidth;
    }

    public void setBaseWidth(final float width) {
        baseWidth = width;
    }

    public void setScale(final float scale) {
        if (writer != null) {
            writer.setScale(scale);
        }
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public void writeTo(final OutputStream out) throws IOException {
        // The producer string starts as the writer's own and is replaced by the
        // melvatro.creator.application system property when it is set; any Throwable from reading
        // the property leaves the writer's value.
        String producer = writer.getProducer();
        try {
            producer = System.getProperty("melvatro.creator.application", producer);
        } catch (final Throwable t) {

        }
        // Author is taken from baseUri and Title from fileName, both inherited fields, and the
        // same producer is used for Creator and the metadata.
        writer.setCustomMetadata(customMetadata);
        writer.setInfo("Author", baseUri);
        writer.setInfo("Title", fileName);
        writer.setInfo("Keywords", keywords);
        writer.setInfo("Subject", subject);
        writer.setInfo("Creator", producer);
        writer.writeMetadata(producer);
        // The document is finished even when out is null, so getOutput can still expose the
        // finished writer without anything being written.
        writer.finish(1.00, null, false);

        if (out != null) {
            writer.write(out, outputName, version);
        }
    }

    public PdfOutput getOutput() {
        return writer;
    }

    @Override
    public RgbColor getElement() {
        return element;
    }

    @Override
    public void setElement(final RgbColor element) {
        // The field takes the value before the null check, so getElement returns null afterwards
        // while the writer keeps its previous colour.
        this.element = element;
        if (element == null)
            return;
        writer.setColor(element);
    }

    @Override
    public void drawPatch(final Gradient gradient, final int x, final int y, final int width, final int height) {
        writer.fillGradient(gradient, x, y, width, height);
    }

    @Override
    public void drawImage(final ImageLoader image, final int x, final int y, final int width, final int height,
        final int sourceX, final int sourceY, final int scaleFactor, final int align) {
        writer.fillImagePattern(image, x, y, width, height, sourceX, sourceY, scaleFactor, align, inText);
    }

    @Override
    public void drawRect(final int x, final int y, final int width, final int height) {
        writer.drawRect(x, y, width, height);
    }

    @Override
    public void clipShape(final Shape shape) {
        if (shape != null)
            writer.drawPath(shape, false, true, visible);
    }

    @Override
    public void startRowGroup() {
        writer.clipShape((Shape) null);
    }

    @Override
    public void setElementStyle(final RgbColor color) {
        writer.setColor(color);
    }

    @Override
    public void setStroke(final BasicStroke stroke) {
        indentWidth = stroke.getLineWidth();
        writer.setLineWidth(indentWidth);
        // A dashed stroke calls setFlags(false, true); a stroke with no dash array leaves the dash
        // state as it was.
        if (stroke.getDashArray() != null) {
            setFlags(false, true);
        }
    }

    @Override
    public void setFlags(final boolean first, final boolean second) {
        if (first == firstFlag && second == secondFlag && indentWidth == lastLineWidth)
            return;
        firstFlag = first;
        secondFlag = second;
        lastLineWidth = indentWidth;
        writer.setDashStyle(first, second);
    }

    @Override
    public Object getRenderingHint(final RenderingHints.Key mode) {
        // Every key answers null, and setRenderingHint below ignores what it is given.
        return null;
    }

    @Override
    public void setRenderingHint(final RenderingHints.Key mode, final Object setting) {
    }

    @Override
    public void onBookmark(final String name) {
        // A bookmark name goes into the output only as a writer comment.
        writer.writeComment(name);
    }

    @Override
    public void setWordSpacing(float spacing) {
        // negative values fall back to fully opaque; the writer expects 0..255
        if (spacing < 0.0F) {
            spacing = 1.0F;
        }
        // Rounds to the nearest integer: 0.5 gives (int) 128.0 = 128, and 1.0 gives 255.
        writer.setAlpha((int) (spacing * 255.0F + 0.5F));
    }

    @Override
    public void reset() {
        writer.resetState();
    }

    @Override
    public void fillRect(final int x, final int y, final int width, final int height) {
        writer.fillRect(x, y, width, height, visible);
    }

    @Override
    public void drawShape(final Shape shape) {
        writer.drawPath(shape, false, false, visible);
    }

    public void fillShape(final Shape shape) {
        writer.drawPath(shape, true, false, visible);
    }

    @Override
    public void clipRect(final int x, final int y, final int width, final int height) {
        writer.clipRect(x, y, width, height, visible);
    }

    @Override
    public void drawRectFloat(final float x, final float y, final float width, final float height) {
        writer.drawEllipse(x, y, width, height, false, visible);
    }

    @Override
    public void fillRectangle(final int x, final int y, final int width, final int height) {
        writer.fillRectangle(x, y, width, height, visible);
    }

    public void fillPolyline(final int[] xPoints, final int[] yPoints, final int nPoints) {
        // fillPolyline, strokePolyline and drawPoints use the same writer call and differ only in
        // the two trailing flags.
        writer.drawPolyline(xPoints, yPoints, nPoints, false, true);
    }

    public void strokePolyline(final int[] xPoints, final int[] yPoints, final int nPoints) {
        writer.drawPolyline(xPoints, yPoints, nPoints, false, false);
    }

    @Override
    public void drawPoints(final int[] xPoints, final int[] yPoints, final int nPoints) {
        writer.drawPolyline(xPoints, yPoints, nPoints, true, true);
    }

    @Override
    public void drawPolygon(final int x, final int y, final int width, final int height, final int[] xPoints,
        final int[] yPoints, final boolean close) {
        // drawPolygon, drawPolygonPoints and fillPolygon pass the same fixed value and zero
        // counts, and differ in the two -1 or 0 values and the three flags; drawPolyline passes
        // its own values instead.
        writer.drawBorderPath(x, y, width, height, 5, xPoints, yPoints, -1, -1, false, 0, 0, close, false);
    }

    @Override
    public void drawPolygonPoints(final int x, final int y, final int width, final int height, final int[] xPoints,
        final int[] yPoints) {
        writer.drawBorderPath(x, y, width, height, 5, xPoints, yPoints, 0, 0, true, 0, 0, false, false);
    }

    @Override
    public void fillPolygon(final int x, final int y, final int width, final int height, final int[] xPoints,
        final int[] yPoints) {
        writer.drawBorderPath(x, y, width, height, 5, xPoints, yPoints, 0, 0, false, 0, 0, false, true);
    }

    @Override
    public void drawPolyline(final int x, final int y, final int width, final int height, final int sx, final int sy,
        final int img, final int[] xPoints, final int[] yPoints, final int nPoints, final int alpha,
        final boolean close) {
        writer.drawBorderPath(x, y, width, height, sx, xPoints, yPoints, sy, img, false, nPoints, alpha, close, false);
    }

    @Override
    public void fillRectFloat(final float x, final float y, final float width, final float height) {
        writer.drawEllipse(x, y, width, height, true, visible);
    }

    @Override
    public void setFont(final FontMetricsData metrics) {
        // The metrics are stored before the writer call so that drawString and drawTextAt map text
        // with the same font.
        fontMetrics = metrics;
        writer.setFont(metrics);
    }

    @Override
    public void drawString(final String text, final int x, final int y) {
        String newText = text;
        // Text is mapped only when a font is known and FontMetricsData reports that it needs
        // mapping; otherwise it is written as given.
        if (fontMetrics != null && FontMetricsData.requiresMapping(newText))
            newText = fontMetrics.mapText(newText);
        writer.showText(x, y, newText);
    }

    @Override
    public void drawTextAt(final String text, final float x, final float y) {
        String newText = text;
        if (fontMetrics != null && FontMetricsData.requiresMapping(newText))
            newText = fontMetrics.mapText(newText);
        writer.showTextAt(x, y, newText);
    }

    @Override
    public void drawImageLink(final ImageLoader image, final int x, final int y, final int width, final int height,
        final int i, final String dest, final String alt,
        final String title, final String anchor, final boolean isTrans) {
        // The inText flag tells the writer whether the image sits inside a running text element.
        writer.drawImage(image, x, y, width, height, i, dest, alt, anchor, inText, title, isTrans);
    }

    @Override
    public boolean isLayoutOnly() {
        return false;
    }

    @Override
    public void beginLink(final int type, final String url, final String alt, final RenderNode node) {
        // A PdfParserException from addOutline is printed and the link is skipped, and rendering
        // goes on.
        try {
            writer.addOutline(type, url, alt, node);
        } catch (final PdfParserException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addNamedDest(final float width, final String description) {
        writer.addFitHDestination(width, description);
    }

    @Override
    public void drawMarker(final Node node, final String fontName) {
        writer.writeText(node, fontName);
    }

    @Override
    public void addLink(final Node node, final String action, final URL url, final String style) {
        if (isFinished()) {
        }
        // The action is recorded as an anchor name first, with a leading '#' removed, so
        // canRenderTag reports it afterwards; the link then gets the current transform and text
        // state.
        onAnnotation(action);
        writer.addLinkAnnotation(node, action, url, style, currentTransform, inText);
    }

    @Override
    public void addMetaPair(final String key, final String value) {
        writer.addMetaPair(key, value);
    }

    @Override
    public void renderImageElement(final Node node, final ImageSource connection,
        final String type, final String params) throws ForcedTerminationException {
        writer.addAttachment(node, connection, type, params);
    }

    @Override
    public void flushRow() {
        // Does nothing before a writer exists; otherwise each save is paired with a pushed copy of
        // the transform that restoreState pops.
        if (writer == null)
            return;
        writer.saveGraphicsState();
        // A clone is pushed so that later setTransform calls, which change currentTransform in
        // place, do not alter the saved copy.
        stateStack.push(new GraphicsState(null, (AffineTransform) currentTransform.clone(), null));
    }

    @Override
    public void restoreState() {
        if (writer == null)
            return;
        // An empty stack falls back to the identity transform rather than failing.
        if (!stateStack.isEmpty()) {
            currentTransform = stateStack.pop().transform;
        } else {
            currentTransform = new AffineTransform();
        }
        // Asks for the solid dash style; the cache in setFlags sends it to the writer only if a
        // dash style or another line width was active.
        setFlags(false, false);
        writer.restoreGraphicsState();
    }

    @Override
    public AffineTransform getTransform() {
        // Callers get a copy, so changing the returned transform does not affect the renderer's
        // state.
        return currentTransform == null ? new AffineTransform() : (AffineTransform) currentTransform
            .clone();
    }

    @Override
    public void renderTableCell(final int cellIndex, final Node markerNode, final String params, final String fields,
        final boolean multiLine, final List<TextItem> items, final boolean isMasked, final boolean isExpanded,
        final int alignment, final int flags, final String text, final float width, final String info,
        final String item, final String list, final String label) {

        // Form fields are written only when row breaks are allowed; otherwise the call does
        // nothing.
        if (rowBreakAllowed) {
            try {
                // Metrics are built for the cell text at the given width, and the info and params
                // strings are registered with them before the field is added.
                final FontMetricsData md = fontCache.getFontMetrics(new String[]{text}, 0, width, info);
                md.registerText(info);
                md.registerText(params);

                writer.addFormField(cellIndex, markerNode, params, fields, multiLine, items, isMasked, isExpanded,
                    alignment, flags, currentTransform, md, item, label, list);
            } catch (final ForcedTerminationException t) {

            }
        }
    }

    /**
     * Empty or null anchors are ignored, and "#top" is stored as "top".
     */
    @Override
    public void onAnnotation(final String anchor) {
        if (anchor == null || anchor.length() == 0)
            return;
        if (annotations == null) {
            annotations = new HashSet<String>();
        }
        String name = anchor;
        if (name.startsWith("#"))
            name = name.substring(1);
        annotations.add(name);
    }

    @Override
    public boolean canRenderStyle(final String name) {
        if (styleNames == null)
            return false;
        String key = name;
        if (key.startsWith("#"))
            key = key.substring(1);
        return styleNames.contains(key);
    }

    @Override
    public void onKeyword(final String keyword) {
        if (keyword == null || keyword.length() == 0)
            return;
        if (styleNames == null) {
            styleNames = new HashSet<String>();
        }
        styleNames.add(keyword);
    }

    @Override
    public boolean canRenderTag(final String tag) {
        if (annotations == null)
            return false;
        return annotations.contains(tag);
    }

    @Override
    public boolean needsReflow() {
        return reflow;
    }

    @Override
    public boolean hasAltPage() {
        return altPage;
    }

    public void setAltPage(final boolean altPage) {
        this.altPage = altPage;
    }

    public void setReflow(final boolean reflow) {
        this.reflow = reflow;
    }

    @Override
    public void drawSpecial(final String text, final boolean group, final String path) {
        // When group is true an "r" is appended to the text, so "Draft" becomes "Draftr".
        writer.drawWatermark(text + (group ? "r" : ""), path);
    }

    /**
     * Creates the writer if needed, here without the base URI, and rebuilds currentTransform as
     * translate, scale by width, rotate, then scale by depth.
     */
    @Override
    public String beginWatermark(final float x, final float y, final PageSize size, final float width,
        final float height, final float depth, final float safeWidth, final boolean rotary, final boolean isExpanded) {
        if (writer == null) {
            writer = new PdfWriter("0.0.1", mode, fontCache, this);
        }
        // safeWidth is used as an angle in degrees; at 90 it gives dx = 1 and dy near 0, so the
        // matrix (dy, dx, -dx, dy) maps the x axis onto the y axis.
        final double dx = Math.sin(Math.toRadians(safeWidth));
        final double dy = Math.cos(Math.toRadians(safeWidth));
        currentTransform = new AffineTransform();
        currentTransform.translate(x, y);
        currentTransform.scale(width, width);
        AffineTransform localTransform = new AffineTransform(dy, dx, -dx, dy, 0, 0);
        currentTransform.concatenate(localTransform);
        currentTransform.scale(depth, depth);
        // The height parameter is only passed on to the writer, which returns the string given
        // back to the caller.
        return writer.beginWatermark(x, y, size, width, height, depth, safeWidth, rotary, isExpanded);
    }

    @Override
    public void endGroup() {
        // Ends a watermark opened by beginWatermark: the transform goes back to identity before
        // the writer closes the watermark and resets its state.
        currentTransform = new AffineTransform();
        writer.endWatermark();
        writer.resetState();
    }

    @Override
    public void onElement(final RgbColor canvas, final boolean rounded, final float colWidth,
        final float cellWidth, final int cols, final int rowHeight, final int alignment, final int param, final String innerHeight,
        final String innerWidth, final String spacing) {
        // The structure callbacks from here down to onPageFinishLast map one to one onto writer
        // calls; several have names that differ from what they do, such as onWhitespace ending a
        // table.
        writer.addTable(canvas, rounded, colWidth, cellWidth, cols, rowHeight, alignment, param, innerHeight, innerWidth, spacing);
    }

    @Override
    public void onTextDecor(final TaggedStructure.StructTag type, final String src, final float width, final float height,
        final String weight, final String borderStyle) {
        writer.addStructElement(type, src, width, height, weight, borderStyle);
    }

    @Override
    public void onRtfRun(final RtfRun[] runs, final RgbColor decor, final boolean s, final boolean update, final boolean lineThrough,
        final String weight, final float fontSize, final float height, final String borderStyle, final String color) {
        writer.addTableRow(runs, decor, s, update, lineThrough, weight, fontSize, height, borderStyle, color);
    }

    @Override
    public void onFramePart(final TaggedStructure.StructTag type, final boolean modified, final float y,
        final String newX, final float oldX, final float newY, final String spacing, final String fullWidth) {
        writer.addTableCell(type, modified, y, newX, oldX, newY, spacing, fullWidth);
    }

    @Override
    public void onWhitespace(final boolean thinSpace) {
        writer.endTable(thinSpace);
    }

    @Override
    public void onFlushRows() {
        // Ends the current table row in the writer.
        writer.endTableRow();
    }

    @Override
    public void onPageBreakNone() {
        // Ends the current table cell in the writer.
        writer.endTableCell();
    }

    @Override
    public void onBlockStart() {
        writer.startBlock();
    }

    @Override
    public void onBlockBox(final boolean pos, final int top, final int bottom, final int width,
        final int height, final float depth, final RgbColor background, final String placement,
        final float size, final float margin, final String borderColor, final String calignment) {
        writer.addBlock(pos, top, bottom, width, height, depth, background, placement, size, margin, borderColor, calignment);
    }

    @Override
    public void onPageFinish() {
        // Ends the block begun by onBlockStart.
        writer.endBlock();
    }

    @Override
    public void onBlockEnd(final boolean mono, final String marker, final float width,
        final float y, final String style, final String align) {
        writer.addEmptyBlock(mono, marker, width, y, style, align);
    }

    @Override
    public void onTableStart() {
        // Ends the empty block added by onBlockEnd.
        writer.endEmptyBlock();
    }

    @Override
    public void onBorderBox(final boolean modified, final int first, final int second,
        final String language, final float spacing, final float y, final String width,
        final String count) {
        writer.addList(modified, first, second, language, spacing, y, width, count);
    }

    @Override
    public void onImageBox(final int x, final boolean dashed, final String style, final int thickness,
        final String color, final float start, final float lineWidth, final String shape, final String markerColor) {
        writer.addListItem(x, dashed, style, thickness, color, start, lineWidth, shape, markerColor);
    }

    @Override
    public void onRowBox(final StyleUtil.Marker marker, final boolean s) {
        writer.endTextRun(marker, s);
    }

    @Override
    public void onPageFinishLast() {
        // Ends the current inline run in the writer.
        writer.endInlineRun();
    }

    @Override
    public void onTextFrag(final String text, final float x, final float y,
        final int param, final String fill, final String toPadding) {
        // A negative param drops the span; onIndent below uses the same rule before ending a span.
        if (param >= 0) {
            writer.addSpan(text, x, y, param, fill, toPadding);
        }
    }

    @Override
    public void onIndent(final int param) {
        if (param >= 0) {
            writer.endSpanAt(param);
        }
    }

    @Override
    public void onTextBox(final String id, final boolean s, final String event, final float x, final float y,
        final int depth, final String mode, final String alignment) {
        writer.addTextElement(id, s, event, x, y, depth, mode, alignment);
    }

    @Override
    public void onEnterPage(final boolean s, final int i) {
        writer.enterPage(s, i);
    }

    @Override
    public void onTextRun(final String id, final float x, final float y, final String language, final String style) {
        writer.addLayoutElement(id, x, y, language, style);
        // inText is set only after the layout element is added, and it stays true until onFlush.
        inText = true;
    }

    @Override
    public void onFlush() {
        writer.flush();
        // Clearing inText lets canSplitRun and onSkipPage reach the writer again.
        inText = false;
    }

    @Override
    public boolean canSplitRun(final String s, final float width, final float height, final String style,
        final String color) {
        // Runs are never split while a text element is open; otherwise the writer decides, using
        // the inherited run kind.
        if (isInText())
            return false;
        return writer.canSplitRun(s, getRunKind(), width, height, style, color);
    }

    @Override
    public void onSkipPage(final boolean sticky) {
        // Page skips are ignored while inside a text run.
        if (isInText())
            return;
        writer.skipPage(sticky);
    }

    @Override
    public boolean isInText() {
        return inText;
    }

    @Override
    public void setTextRendering(final boolean clip, final boolean s) {
    }

    @Override
    public void setDebugLabel(final String label) {
        writer.setDebugLabel(label);
    }

    public void setLayoutSource(final Layout.LayoutSource layoutSource) {
        this.layoutSource = layoutSource;
    }
}
