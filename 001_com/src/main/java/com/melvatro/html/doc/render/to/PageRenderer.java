/*
 * Provides the shared state and default behaviour that page renderers build on: subclasses
 * implement the abstract drawing, text, link and table primitives, and the many on* callbacks
 * default to doing nothing. Vertical position comes from the inherited descent field plus a lazily
 * built currentPosition, which startPage, restartPage and clearCurrentPosition discard and
 * getContentBottom rebuilds from positionStack. The pairs beforeLayout/afterLayout and
 * onPageBreak/onFinish each save the base width and height, shrink them by the page layout's block
 * height, and later restore them, so each pair must be called in that order. The nested
 * GraphicsState holds clip, transform and paint snapshots, and TextItem holds the labelled text
 * passed to renderTableCell.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.ImageSource;
import com.melvatro.cache.img.ImageLoader;
import com.melvatro.fonts.FontMetricsData;
import com.melvatro.html.doc.StyleUtil;
import com.melvatro.html.doc.render.RenderNode;
import com.melvatro.html.doc.util.BoxMetrics;
import com.melvatro.html.doc.util.Dimension2;
import com.melvatro.html.doc.util.ElementBox;
import com.melvatro.rtf.RtfElement;
import com.melvatro.util.PageSettings;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

/**
 * Base class for page renderers.
 */
public abstract class PageRenderer extends RenderContext {
    protected int pageIndex;
    protected boolean rowBreakAllowed;
    protected boolean visible;
    protected float indentWidth;
    protected HashMap<String, String> attributes;
    /**
     * Holds GraphicsState snapshots; each one can be reinstated on a Graphics2D through
     * GraphicsState.applyTo.
     */
    protected Stack<GraphicsState> stateStack = new Stack<>();
    private URL documentUrl;

    public String contentType;
    public int pageHeight;
    public PageMargins pageMargins;
    public PageSize pageSize;
    public String baseUri;
    public String fileName;
    public HashSet<Float> fontSizes;
    public Vector<StatusMessage> statusMessages;
    public String linkTarget;
    public String language;

    /**
     * Starts at -1 when the second constructor is used and at the default 0 when the first is
     * used, so code that reads it can tell the two apart.
     */
    public float pendingOffset;

    public PageRenderer(MELVATRO melvatro, LayoutNode node, float scaledWidth, float baseWidth, Vector<StatusMessage> statusMessages) {
        super(melvatro, node, scaledWidth, baseWidth);
        this.statusMessages = statusMessages;
        visible = true;
        // The float width is truncated, not rounded: 841.9 becomes 841.
        pageHeight = (int)baseWidth;
    }

    public PageRenderer(MELVATRO melvatro, LayoutNode node, float scaledWidth, float baseWidth, int pageIndex, int index, Vector<StatusMessage> status) {
        super(melvatro, node, scaledWidth, baseWidth, pageIndex);
        // The index argument becomes the starting descent, which getSize, getDescent and
        // getContentBottom all measure from.
        descent = index;
        statusMessages = status;
        pendingOffset = -1;
        visible = true;
        pageHeight = (int)baseWidth;
    }

    public void setOutputContext(PageSettings context) {
        listener = context;
    }

    public void startPage(int descent, PageSize size, LayoutNode node, float widthValue, int orientation, int fontSize, float x, float y, float totalWidth) {
        // Only orientation and fontSize are read; descent comes from orientation, and positionY
        // and height both come from fontSize. Clearing currentPosition makes the next
        // getContentBottom rebuild it from positionStack.
        this.descent = orientation;
        this.positionY = fontSize;
        this.height = fontSize;
        currentPosition = null;
        ++mode;
    }

    public void restartPage(int descent, PageSize size, LayoutNode node, float widthValue, int orientation, int fontSize, float x, float y, float totalWidth) {
        // Does the same as startPage: resets descent, positionY and height, drops the cached
        // position and advances mode.
        this.descent = orientation;
        this.positionY = fontSize;
        this.height = fontSize;
        currentPosition = null;
        ++mode;
    }

    public void setSkipLayout(boolean value) {
    }

    public void onStart() {
    }

    public void setDebugBorders(boolean value) {
        // default no-op
    }

    public void onBeforeRender() {
    }

    public boolean hasNegativeDescent() {
        // True only when a cached position exists and its height is negative, because without a
        // cache getDescent returns -descent and when finished it returns 0.
        return getDescent() < 0;
    }

    public float getTotalDescent() {
        // With no cached position and not finished, this is -descent + descent = 0. Once finished
        // it equals descent, because getDescent then returns 0.
        return getDescent() + descent;
    }

    public float getContentBottom() {
        // Builds and caches the position on first use, so a call after startPage or
        // clearCurrentPosition picks up the current positionStack.
        if (currentPosition == null) {
            currentPosition = buildCurrentPosition();
        }
        return currentPosition.getHeight() + descent;
    }

    public float descentValue() {
        return descent;
    }
    
    public int getPageNumberAt() {
        // Returns the 1-based index of the first item whose offset lies below the total descent.
        // When no item's offset is greater, it returns items.size(), which is the last page, or 0
        // for an empty list. For example, with offsets 100 and 200 and a total descent of 150, it
        // returns 2.
        if (items == null){
            return 1; // page 1 is default
        }
        float ascent = getTotalDescent();
        for (int i = 0; i < items.size(); i++) {
            Supplement aphelion = items.get(i);
            if (ascent < aphelion.getOffset()) {
                return i + 1;
            }
        }
        return items.size();
    }

    @Override
    public Dimension2 getSize() {
        // Without a cache it returns a fresh Dimension2 on each call and does not store it, so
        // later changes to that object are not kept.
        return currentPosition == null ? new Dimension2(0, -descent) : currentPosition;
    }

    @Override
    public float getDescent() {
        // Finished renderers report 0. Otherwise the value is the cached height, or -descent when
        // nothing has been built yet.
        return isFinished() ? 0 : (currentPosition == null ? -descent : currentPosition.getHeight());
    }

    @Override
    public void clearCurrentPosition() {
        // Rebuilds at once rather than leaving the cache empty. After setKeepWithNext(true) the
        // stale cache is kept, because a finished renderer reports a descent of 0 anyway.
        if (!isFinished()) {
            currentPosition = null;
            getContentBottom();
        }
    }

    private Dimension2 buildCurrentPosition() {
        // Starts at (0, -descent), so the result is offset by the same descent that
        // getContentBottom adds back. Each positionStack entry is then merged in order through
        // Dimension2.add.
        Dimension2 result = new Dimension2(0, -descent);
        for (int i = 0; i < positionStack.size(); i++) {
            result.add(positionStack.get(i));
        }
        return result;
    }

    public boolean isAfterPreviousItem() {
        // Compares the raw descent, not getTotalDescent, against the second-to-last item's offset.
        // With fewer than two items it always answers true.
        if (items != null && items.size() >= 2) {
            Supplement frame = items.get(items.size() - 2);
            float mark = frame.getOffset();
            float ascent = descentValue();
            return (ascent >= mark);
        }
        return true;
    }

    @Override
    public String toString() {
        return super.toString() + ", (" + getSize() + ")";
    }

    @Override
    public boolean isSplittable() {
        // Splittability is whatever setRowBreakAllowed last stored; it is false until that is
        // called.
        return rowBreakAllowed;
    }

    public void setRowBreakAllowed(boolean rowBreakAllowed) {
        this.rowBreakAllowed = rowBreakAllowed;
    }

    public boolean isVisible2() {
        return visible;
    }

    public void setVisible2(boolean visible) {
        this.visible = visible;
    }

    /**
     * Output-specific primitives that every concrete renderer must supply. Integer overloads and
     * float overloads exist side by side for rectangles.
     */
    public abstract com.melvatro.html.doc.RgbColor getElement();
    public abstract void setElement(com.melvatro.html.doc.RgbColor element);
    public abstract void drawRect(int x, int y, int width, int height);
    public abstract void clipShape(Shape shape);
    public abstract void startRowGroup();
    public abstract void flushRow();
    public abstract void onTableEnd();

    public AffineTransform getTransform() {
        // By default there is no transform and setTransform ignores its argument. A GraphicsState
        // built from this null transform leaves the Graphics2D transform unchanged when applied.
        return null;
    }

    public void setTransform(AffineTransform value) {
    }
    public abstract void setElementStyle(com.melvatro.html.doc.RgbColor style);
    public abstract void setStroke(BasicStroke stroke);
    public abstract void finishPage();

    public float getIndentWidth() {
        return indentWidth;
    }


    public abstract void setFlags(boolean value, boolean value2);

    public abstract void setFontSize(float size);
    public abstract Object getRenderingHint(RenderingHints.Key key);
    public abstract void setRenderingHint(RenderingHints.Key key, Object value);

    public abstract void fillRect(int x, int y, int width, int height);
    public abstract void drawShape(Shape shape);
    public abstract void clipRect(int x, int y, int width, int height);
    public abstract void drawRectFloat(float x, float y, float width, float height);
    public abstract void drawPolygon(int x, int y, int width, int height, int[] x2, int[] y2, boolean value);
    public abstract void drawPolyline(int x, int y, int width, int height, int alp, int beta, int motion, int[] x2, int[] y2, int count, int opcode, boolean value);
    public abstract void fillRectangle(int x, int y, int width, int height);
    public abstract void drawPatch(Patch image, int x, int y, int width, int height);
    public abstract void drawImage(ImageLoader decoder, int x, int y, int width, int height, int value0, int value1, int value2);
    public abstract void drawPoints(int[] x2, int[] y2, int count);
    public abstract void drawPolygonPoints(int x, int y, int width, int height, int[] x2, int[] y2);
    public abstract void fillPolygon(int x, int y, int width, int height, int[] x2, int[] y2);

    public abstract void fillRectFloat(float x, float y, float width, float t);

    public abstract void setFont(FontMetricsData metrics);
    
    public abstract void drawString(String text, int x, int y);

    public abstract void setCharSpacing(float spacing);
    public abstract void setTextRendering(boolean textAntialias, boolean valueAntialias);
    public abstract void drawTextAt(String text, float x, float y);
    public abstract void beginText();
    public abstract void endText();

    public void onBookmark(String text) {
    }
    public abstract void drawImageLink(ImageLoader image, int x, int y, int width, int height, int w, String t, String t2, String t3, String u, boolean w2);
    public abstract void beginLink(int position, String topMargin, String fmt, RenderNode size);
    public abstract void addNamedDest(float totalPageHeight, String s2);
    public abstract void drawMarker(ElementBox listItem, String listItemBullet);

    public abstract void addLink(ElementBox itemMargins, String contentRange, URL urlData, String test);
    public abstract void addMetaPair(String key, String value);

    public abstract void renderImageElement(ElementBox propertyList, ImageSource decoder, String propertyListX, String propertyListY) throws ForcedTerminationException;
    public abstract String formatPageBox(float startX, float startY, PageSize pageWidth, float pageHeight, float pageFormat, float fontSize, float leftMargin, float rightMargin, boolean renderHeader, boolean withTableHeader);

    public abstract void endGroup();

    public abstract void drawSpecial(String key, boolean marker, String value);
    public abstract void renderTableCell(int cellHeader, ElementBox itemMargins, String listStyle, String title, boolean alignment, List<TextItem> itemList, boolean textAlign, boolean lineBreak, int top, int left, String frontName, float fontSize, String htmlColor, String htmlBorderColor, String listItem, String listItem1);
    public abstract void setWordSpacing(float rRGB);
    public abstract void onRowStart();

    public void onAnnotation(String key) {
    }

    public boolean canRenderStyle(String key) {
        return true;
    }

    public void onKeyword(String text) {
    }

    public boolean canRenderTag(String text) {
        return true;
    }

    public boolean needsReflow() {
        return false;
    }

    public boolean hasAltPage() {
        return false;
    }

    public void setBaseUri(String baseUri) {
        this.baseUri = baseUri;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setAttributes(HashMap<String, String> attributes) {
        this.attributes = attributes;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setLinkTarget(String linkTarget) {
        this.linkTarget = linkTarget;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setKeepWithNext(boolean lineBreak) {
        // Reuses the inherited finished flag, so passing true also makes getDescent return 0 and
        // makes clearCurrentPosition do nothing.
        finished = lineBreak;
    }

    @Override
    public void beforeLayout() throws IOException {
        // Marks the renderer dirty and not kept open whether or not the sizes below are changed.
        dirty = true;
        keepOpen = false;
        // Both saved values are zero only before the first call or after afterLayout, so repeated
        // calls never overwrite the original width and height. If the original width or height is
        // itself 0, nothing is recorded and afterLayout cannot restore it.
        if (ratio == 0 && savedHeight == 0) {
            int descentValue = getBlockIndex();
            ratio = baseWidth;
            savedHeight = height;
            // The current bottom, truncated to an int, becomes the position passed to getNextIndex
            // and to the page layout's block height calculation. Without a pageLayout, the block
            // height is 0.
            int orientation = (int) (getSize().getHeight() + getDescent());
            int headerHeight = pageLayout == null ? 0 : pageLayout.computeBlockHeight(this, getNextIndex(orientation), descentValue, orientation, 0, (int) height);
            // The block height is taken off the current height; for example, a height of 800 and a
            // block height of 50 give setBaseWidth(750).
            setBaseWidth(height - headerHeight);
            // Reads baseWidth after setBaseWidth has run, so the new height follows the reduced
            // width minus offsetY.
            height = baseWidth - offsetY;
        }
    }

    @Override
    public void afterLayout() {
        // Clears dirty and sets keepOpen again, then restores the saved width and height only if
        // beforeLayout stored positive values. Zeroing both lets the next beforeLayout save
        // afresh.
        dirty = false;
        keepOpen = true;
        if (ratio > 0 && savedHeight > 0) {
            setBaseWidth(ratio); 
            height = savedHeight;
            ratio = 0;
            savedHeight = 0;
        }
    }

    @Override
    public void onPageBreak(int aphelion) throws IOException {
        // lineGap and indent serve as the saved width and height for a page break. Both being zero
        // means no break is active, so a second break before onFinish does not resize again.
        if (lineGap == 0 && indent == 0) {
            int descentValue = getBlockIndex();
            // The scale is computed before the width is replaced. For example, a baseWidth of 1000
            // and an aphelion of 500 give 2, so a height of 800 becomes 800 / 2 - offsetY.
            float currentScale = baseWidth / aphelion;
            lineGap = baseWidth;
            indent = height;
            int orientation = (int) (getSize().getHeight() + getDescent());
            setBaseWidth(aphelion 
                    - (pageLayout == null ? 0 : pageLayout.computeBlockHeight(this, getNextIndex(orientation), descentValue, orientation, 0, (int) height))
            );
            height = (height / currentScale - offsetY);
        }
    }

    @Override
    public void onFinish() {
        // Undoes onPageBreak by restoring the saved width and height, then zeroes both so another
        // page break can save again. It does nothing if no break was recorded.
        if (lineGap > 0 && indent > 0) {
            setBaseWidth(lineGap);
            height = indent;
            lineGap = 0;
            indent = 0;
        }
    }

    /**
     * The hooks below do nothing by default. A subclass overrides only the layout events it needs
     * to react to, and the caller needs no null checks or type tests.
     */
    public void onTextRun(String left, float x, float y, String top, String props) {
    }

    public void onFlush() {
    }

    public void onRect(int bottom, int left, int right, int top) {
    }

    public void onElement(com.melvatro.html.doc.RgbColor bgStyle, boolean border, float top, float left, int bottom, int right, int textAlign, int verticalAlign, String valign, String backgroundColor, String borderColor) {
    }

    public void onTextDecor(StructTag structTag, String left, float x, float y, String top, String props) {
    }

    public void onRtfRun(RtfElement[] elements, com.melvatro.html.doc.RgbColor rgbColor, boolean bold, boolean italic, boolean underline, String text_decoration, float font_size, float value, String content, String formatted_content) {
    }

    public void onFramePart(StructTag structTag, boolean value, float top, String o, float spanLeft, float spanTop, String spanBottom, String leftBottom) {
    }

    public void onWhitespace(boolean spaceOnly) {
    }

    public void onFlushRows() {
    }

    public void onPageBreakNone() {
    }

    public void onBlockStart() {
    }

    public void onBlockBox(boolean top, int bottom, int left, int right, int top2, float bottom2, com.melvatro.html.doc.RgbColor bgStyle, String content, float width, float height, String itemCount, String textMargins) {
    }

    public void onBlockFinish() {
    }

    public boolean canSplitRun(String selection, float length, float x2, String lang, String totalRgb) {
        // By default runs are never split. The capability checks canRenderStyle and canRenderTag
        // answer true, and needsReflow and hasAltPage answer false.
        return false;
    }

    public void onSkipPage(boolean skipLayout) {
    }

    public void onPageStart() {
    }

    public void onPageFinish() {
    }

    public void onPageTop() {
    }

    public void onFlagSet(boolean force) {
    }

    public void onPageEnd() {
    }

    public void onMarkedText(boolean flag, String text, float x, float y, String style, String props) {
    }

    public void onMarkStart() {
    }

    public void onMarkEnd() {
    }

    public void onBorderBox(boolean top, int bottom, int left, String right, float width, float height, String style, String color) {
    }

    public void onListItem(String bullet, boolean right, String top, float left, float x2, int bottom, String rgb, String rgb2) {
    }

    public void onRowBox(StyleUtil.HorizontalAlign alignment, boolean top) {
    }

    public void onPageFinishLast() {
    }

    public void onTextFrag(String fontFamily, float left, float right, int top, String fontWeight, String textStyle) {
    }

    public void onIndent(int indent) {
    }

    public void onImageBox(int left, boolean top, String right, int bottom, String width, float height, float bgColor, String content, String imageHeight) {
    }

    public void onEnterPage(boolean top, int bottom) {
    }

    public void onLabel(String top) {
    }

    public void onTitle(String label) {
    }

    public void onPageBreak2(int aphelion) {
    }

    public void onColumn(int column) {
    }

    public void onRowEnd(StyleUtil.HorizontalAlign alignment) {
    }

    public void onText(String text) {
    }

    public void onCollapseRows() {
    }

    public void onSectionStart() {
    }

    public void onSectionEnd() {
    }

    public void onBlockBreak() {
    }

    public void onElementEnd(com.melvatro.html.doc.RgbColor wrapper) {
    }

    public com.melvatro.html.doc.RgbColor getCurrentElement() {
        return null;
    }

    public void onElementStart(com.melvatro.html.doc.RgbColor wrapper) {
    }

    public void onPageRow(int row) {
    }

    public void onCellRect(int bottom, int left, StyleUtil.HorizontalAlign alignment) {
    }

    public URL getDocumentUrl() {
        return documentUrl;
    }

    public void setDocumentUrl(URL documentUrl) {
        this.documentUrl = documentUrl;
    }

    public void onCustomTag(BoxMetrics box, CustomTag tag, float top, float left) {
    }

    /**
     * Returns true, if anchor href starts with #
     * Or  if the url points to the same (anchored) document
     */
    public boolean isLocalAnchor(String anchor) {
        // A null anchor throws here; an anchor with no '#' is not local and falls through to
        // false.
        int pos = anchor.indexOf("#");
        if (pos == 0) {
            return true; // marker-only
        } else if (pos > 0) {
            // Limit 2 keeps any later '#' inside the fragment part. The prefix is matched as a
            // case-insensitive suffix of the document URL that starts at a path segment, so
            // documentUrl must be set for such anchors. For example, "a.html#top" matches a URL
            // ending in "/docs/A.html".
            String[] data = anchor.split("#", 2);
            String url = documentUrl.toString().toLowerCase();
            String name = data[0].toLowerCase();
            // When the prefix is longer than the URL, endsWith fails first, so charAt is never
            // called with a negative index.
            int start = url.length() - name.length();
            // The boundary test rejects partial names: "b.html#x" does not match a URL ending in
            // "/ab.html", because the character before the match is 'a'. A prefix that starts with
            // '/' skips this test, and start == 0 means the prefix is the whole URL.
            return url.endsWith(name) && (start == 0 || name.startsWith("/") || url.charAt(start - 1) == '/');
        }
        return false;
    }

    /**
     * Snapshot of a clip, a transform and a paint. Any of them may be null, which means that part
     * is left as it is when applied.
     */
    public static class GraphicsState {
        Shape clip;
        AffineTransform transform;
        Paint paint;

        public GraphicsState(Shape s, AffineTransform t, Paint p) {
            clip = s;
            transform = t;
            paint = p;
        }

        public void applyTo(Graphics2D g2d) {
            // The transform is set before the clip, because Graphics2D.setClip interprets the
            // shape in the user space of the current transform. Reversing the order would place
            // the clip in the previous coordinate space.
            if (transform != null) {
                g2d.setTransform(transform); // does not accumulate states like transform, but sets new
            }
            if (clip != null) {
                g2d.setClip(clip);
            }
            if (paint != null) {
                g2d.setPaint(paint);
            }
        }
    }

    /**
     * A piece of text with an optional label and a flag.
     */
    public static class TextItem {
        private String text;
        /** label; follows the text when none is given */
        private String label;
        private boolean flagged;
        /**
         * True when no label was given, so the label keeps following the text through appendText.
         * setLabel does not clear it, so a later appendText replaces a label set that way.
         */
        private boolean labelTracksText;

        public TextItem(String text, String label, boolean flagged) {
            this.text = text;
            this.label = label;
            this.flagged = flagged;
            // A null text becomes the empty string, so a null label then also starts as the empty
            // string.
            if (this.text == null) {
                this.text = "";
            }
            if (this.label == null) {
                labelTracksText = true;
                this.label = this.text;
            }
        }

        public void appendText(String append) {
            // This branch is reached only after setText(null). The appended value is then used as
            // it is, without a leading space.
            if (text == null) {
                text = append;
            } else {
                // Pieces are joined with one space, so "A" followed by appendText("B") gives "A
                // B".
                text = text + " " + append;
            }
            if (labelTracksText) {
                label = text;
            }
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            // Replaces the text without updating a label that tracks it; the label catches up on
            // the next appendText.
            this.text = text;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String lable) {
            this.label = lable;
        }

        public boolean isFlagged() {
            return flagged;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_4 = 4;
    public static final int KIND_5 = 5;
    public static final int KIND_6 = 6;
    public static final int KIND_7 = 7;
    public static final int KIND_8 = 8;
    public static final int KIND_9 = 9;
    public static final int KIND_10 = 10;
    public static final int KIND_12 = 12;
    public static final int KIND_14 = 14;

}
