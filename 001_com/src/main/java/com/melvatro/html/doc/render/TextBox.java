/*
 * Holds one run of an element's text, given as start and end indexes into the element's full text,
 * and paints that run on a page renderer. Layout is mostly fixed: the width comes from the
 * constructor, the height comes from the element's line height, and borders, margins and spacing
 * report zero. renderText is the main path. It pushes translations for absolute position,
 * vertical-align shift and line indent, and returns early if the box would cross the page bottom.
 * Otherwise it paints the background, draws the string (word by word when word spacing is set),
 * adds decoration lines, reports link or text events and pops what it pushed. getText and
 * countSpaces clamp endIndex to the text length, and trimSoftHyphen checks it against that length.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssPropertyValue;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Dimension2;
import com.melvatro.html.parser.HtmlTagType;

import java.io.IOException;

/**
 * Represents a subset of the text content of an inline node.
 * It may contain also empty spaces.
 */
public class TextBox extends BlockBox implements RenderItem {
    /** index of the first char of this box within the parent's text content */
    public int startIndex;
    /** end index of the word in this box within the parent's text content */
    public int endIndex;
    /** additional flags */
    public int flags2;
    /** the x position of this textbox within the line box */
    public float x;

    public int cachedHeight;
    public boolean floating;
    public boolean collapsible;

    /**
     * Line id for this box, where -1 means none is assigned yet. getLineNumber fills it from the
     * context, and renderText resets it so each render takes a fresh id.
     */
    protected int cachedLine = -1;
    /**
     * Last string built by getText; trimSoftHyphen clears it when the range shrinks.
     */
    private String cachedText;


    /**
     * offsetY is the line height rounded to the nearest int by adding 0.5 and truncating, so 14.6
     * becomes 15.
     */
    public TextBox(ElementNode element, BlockBox parent, RowBox2 lineBox, int from, int to, int flags, float width, boolean floating, boolean collapsible) {
        super(element);
        this.setParent(parent);
        this.lineBox = lineBox;
        startIndex = from;
        endIndex = to;
        flags2 = flags;
        computedWidth = width;
        availableWidth = lineBox.getParentContainer().availableWidth;
        this.floating = floating;
        this.collapsible = collapsible;
        offsetY = (int) (element.getStyle().getLineHeight() + 0.5F);
    }

    /** Create a virtual textbox with a given width */
    public TextBox(ElementNode element, BlockBox parent, RowBox2 row, float width) {
        super(element);
        this.setParent(parent);
        lineBox = row;
        computedWidth = width;
        availableWidth = row.getParentContainer().availableWidth;
        floating = true;
        offsetY = (int) (element.getStyle().getLineHeight() + 0.5F);
    }

    @Override
    public RenderResult layout(LayoutPass pass) {
        // Nothing to compute here, because the width is set at construction and the position
        // arrives through setX.
        return RenderResult.OK;
    }

    @Override
    public float getMarginTop() {
        return x;
    }

    @Override
    public boolean isForcedBreak() throws IOException {
        // An empty range, null text or text of only whitespace is treated as a forced break.
        if (startIndex == endIndex) return true;
        String text = toString();
        if (text == null || text.trim().length() == 0) {
            return true;
        }
        return false;
    }

    /** get the offset of the baseline */
    @Override
    public int getBaselineOffset(RenderContext rd) {
        // Bit 1 of getCellIndex is the same bit renderText uses for underline, and it adds one
        // pixel of height. The result centres a line of 1.2 times the font size within h, then
        // adds the font ascent. For example, h=20 and font size 12 give (20-14.4)/2=2.8, truncated
        // to 2, and an ascent of 9 then gives 11.
        int h;
        if (isInFlexContainer()) {
            int add = (getCellIndex() & 1) > 0 ? 1 : 0;
            h = (int) element.getLineHeight() + add;
        } else {
            h = getHeight2();
        }
        int dy1 = (int) ((h - element.getFontSize() * 1.2) / 2);
        return dy1 + (int) element.getFont().getAscentAt(rd.getFontState());
    }

    @Override
    public float getPreferredSize() {
        return computedWidth;
    }

    @Override
    public float getOuterWidth() {
        // Padding is resolved against availableWidth. The overrides below make it zero for floated
        // elements, so their outer width equals computedWidth.
        float result = computedWidth + getPaddingLeft(availableWidth) + getPaddingRight(availableWidth);
        return result;
    }

    @Override
    public int measure(float percentage) throws ForcedTerminationException {
        // Both measure and computeMeasure truncate the preferred width and ignore the percentage.
        return (int) getPreferredSize();
    }

    @Override
    public int computeMeasure(float percentage) throws ForcedTerminationException {
        return (int) getPreferredSize();
    }

    @Override
    public int getHeight2() {
        // Inside a flex container this returns offsetY, which was fixed at construction. Otherwise
        // it reads the line height now and adds one pixel when the underline bit is set.
        if (isInFlexContainer()) {
            return offsetY;
        }
        int add = (getCellIndex() & 1) > 0 ? 1 : 0;
        return (int) element.getLineHeight() + add;
    }

    @Override
    public int getHeight() {
        return getHeight2();
    }

    public RenderResult renderText(PageRenderer pageRenderer, float wordSpacing, boolean trim) {
        String text = getText(pageRenderer);
        // Null or whitespace-only text returns before any renderer state is pushed, so there is
        // nothing to pop.
        if (text == null || text.trim().length() == 0) return RenderResult.OK;
        // For right-to-left elements the chars are reversed before drawing, so "abc" is painted as
        // "cba".
        if (getElement().isRtl()) {
            int length = text.length();
            char[] chars = new char[length];
            for (int i = 0; i < length; i++) {
                chars[i] = text.charAt(length - i - 1);
            }
            text = new String(chars);
        }
        // Records whether the absolute-position translation was pushed, so the final pops match
        // it.
        boolean pushed = false;
        if (isAbsolutelyPositioned() && !element.getStyle().isHidden()) {
            int left = element.getElement().getLength("left").resolve(availableWidth, element);
            int top = element.getElement().getLength("top").resolve(availableWidth, element);
            pageRenderer.translate(new Dimension2(left, top));
            pushed = true;
        }
        // A nonzero shift is matched by an extra popState on each exit path.
        float saveShift = applyVerticalAlignShift(pageRenderer);

        border = new Dimension2(getLineWidth(availableWidth), 0F);
        pageRenderer.translate(border);

        // Moves the text to the next page when the page is not yet full, the box is shorter than
        // the page, and its bottom would pass the page bottom. For example, y=790, height 16 and
        // bottom 800 give 806>800. States pushed so far are popped before returning result code 1.
        if (!pageRenderer.isPageFull() && (getHeight() < pageRenderer.getPageBottom())
                && ((pageRenderer.getPosition().getY() + getHeight()) > pageRenderer.getPageBottom())) {
            RenderResult result = new RenderResult(1, pageRenderer, 0);
            pageRenderer.popState();
            if (isAbsolutelyPositioned() && !element.getStyle().isHidden()) {
                pageRenderer.popState();
            }
            if (saveShift != 0F) pageRenderer.popState();
            return result;
        }

        // Aligns this box's baseline within the line box. Inside a flex container no offset is
        // applied.
        float baselineOffset = lineBox.getContentWidth() - getBaselineOffset(pageRenderer);
        if (isInFlexContainer()) baselineOffset = 0F;
        pageRenderer.translate(new Dimension2(0F, baselineOffset));

        // Extra width from word spacing: three spaces at spacing 2 add 6. computedWidth is widened
        // by this only while the background and the content are painted, then restored.
        float rightMargin = 0F;
        if (wordSpacing > 0) {
            int len = text.length();
            for (int i = 0; i < len; i++) {
                char ch = text.charAt(i);
                if (ch == ' ') rightMargin += wordSpacing;
            }
        }
        // paint the background
        Dimension2 contentPos = new Dimension2(x, 0F);
        // Because && binds tighter than ||, the background is painted either for a non-floated
        // element with a style or for any box in a flex container.
        if (element != null && element.getStyle() != null && element.getStyle().getFloatValue() == null || isInFlexContainer()) {
            pageRenderer.translate(contentPos);
            computedWidth += rightMargin;
            paintBackground(pageRenderer);
            computedWidth -= rightMargin;
            pageRenderer.popState();
        }
        // The element's own color replaces the current color for drawing and is restored after the
        // text is drawn.
        RgbColor color = element.getElement().getColor("color", null);
        RgbColor colorSave = null;
        if (color != null) {
            colorSave = pageRenderer.getCurrentColor();
            pageRenderer.setElement(color);
        }
        pageRenderer.setFont(element.getFont());
        if (pageRenderer.getPosition().getY() >= saveShift || pageRenderer.getFloatOffset() < 0
                || getParent().isHeaderCell()) {
            pageRenderer.translate(new Dimension2(0F, getBaselineOffset(pageRenderer)));
            Dimension2 p = pageRenderer.getPosition();
            int xf = (int) (p.getX() + x + getPreferredSize());
            boolean link = false;
            // When rendering is allowed, an href on a tagged element reports a link, with the
            // title falling back to the text itself. Otherwise a text fragment is reported,
            // flagged "note" when the parent is a footnote or endnote. The matching close call
            // follows the drawing.
            if (canRender(pageRenderer)) {
                CssPropertyValue attribute = element.getElement().getAttribute("href");
                if (attribute != null && element.getTagType() != HtmlTagType.NONE) {
                    String title = getTitle(pageRenderer);
                    if (title == null) title = text;
                    pageRenderer.onListItem(attribute.toString(), true, title, getOuterWidth(), getHeight(), getLineNumber(pageRenderer), getLanguage(), null);
                    link = true;
                } else {
                    String flag = null;
                    if (getParent().getElement().getTagType() == HtmlTagType.FOOTNOTE || getParent().getElement().getTagType() == HtmlTagType.ENDNOTE) {
                        flag = "note";
                    }
                    pageRenderer.onTextFrag(null, getOuterWidth(), getHeight(), getLineNumber(pageRenderer), getLanguage(), flag);
                }
            }
            if (wordSpacing == 0F) {
                pageRenderer.drawString(text, (int) (p.getX() + x), (int) p.getY());
                xf = (int) (p.getX() + x + getPreferredSize());
            } else {
                // Draws each word separately. After a word, x1 advances by the measured width of
                // the word plus one space, plus wordSpacing. For "a b" with spacing 3, "b" starts
                // at width("a ")+3.
                String accum = "";
                float x1 = x;
                for (int i = 0; i < text.length(); i++) {
                    char ch = text.charAt(i);
                    if (ch == ' ') {
                        pageRenderer.drawString(accum, (int) (p.getX() + x1), (int) p.getY());
                        x1 += element.getFont().measureText(accum + " ", pageRenderer.getFontState()) + wordSpacing;
                        accum = "";
                    } else {
                        accum += ch;
                    }
                }
                pageRenderer.drawString(accum, (int) (p.getX() + x1), (int) p.getY());
                x1 += element.getFont().measureText(accum, pageRenderer.getFontState());
                xf = (int) (p.getX() + x1);
            }
            // Pulls the decoration end back by one pixel. When trimming, it also pulls it back by
            // the word spacing and by the width of a trailing space, so lines do not run under the
            // trailing gap.
            xf = xf - 1;
            int xto = xf - (trim ? (int) wordSpacing : 0);
            if (trim && text.endsWith(" ")) {
                xto -= element.getFont().measureText(" ", pageRenderer.getFontState());
            }
            // Decoration bits: 1 draws an underline 2 pixels below the baseline, and only when
            // y>2. Bit 2 draws a line a third of the decoration thickness above the baseline, and
            // bit 4 draws one at five sixths of the thickness plus 1 above it.
            int ff = getCellIndex();
            // paint the text decorations
            int y1;
            if ((ff & 1) > 0) {
                if (p.getY() > 2F) { // underline
                    y1 = (int) (p.getY() + 2F);
                    pageRenderer.fillRect((int) (p.getX() + x), y1, xto, y1);
                }
            }
            if ((ff & 2) > 0) {
                y1 = (int) (p.getY() - getDecorationThickness() / 3F);
                pageRenderer.fillRect((int) (p.getX() + x), y1, xto, y1);
            }
            if ((ff & 4) > 0) {
                y1 = (int) (p.getY() - getDecorationThickness() * 5F / 6F - 1F);
                pageRenderer.fillRect((int) (p.getX() + x), y1, xto, y1);
            }
            pageRenderer.popState();
            if (canRender(pageRenderer)) {
                if (link) {
                    pageRenderer.onEnterPage(false, getLineNumber(pageRenderer));
                } else {
                    pageRenderer.onIndent(getLineNumber(pageRenderer));
                }
            }
        }
        if (colorSave != null) pageRenderer.setElement(colorSave);
        // Content is painted at the same x offset and with the same temporarily widened width as
        // the background.
        pageRenderer.translate(contentPos);
        computedWidth += rightMargin;
        paintContent(pageRenderer);
        computedWidth -= rightMargin;
        pageRenderer.popState();

        pageRenderer.popState();
        pageRenderer.popState();
        if (pushed) pageRenderer.popState();
        if (saveShift != 0F) pageRenderer.popState();
        // Cleared so the next render asks the context for a new line id.
        cachedLine = -1;
        return RenderResult.OK;
    }


    @Override
    public RenderResult finishLayout() {
        // Final layout renders directly, with no word spacing and no trimming, and needs the
        // context to be a PageRenderer.
        return renderText((PageRenderer) getContext(), 0F, false);
    }

    @Override
    public int getPaddingTop() {
        return 0;
    }

    @Override
    protected int getSpacingAfter(float percentage) {
        return 0;
    }

    @Override
    public String toString() {
        // getText ignores its context, so this returns the box's text and also refreshes
        // cachedText.
        return getText(null);
    }

    public String getText(RenderContext context) {
        String content = element.getText();
        if (content == null) return null;
        // endIndex is clamped to the text length: for a 5-char text and range 3..8 this takes
        // substring(3,5).
        cachedText = startIndex == endIndex ? "" : content.substring(startIndex, content.length() < endIndex ? content.length() : endIndex);
        return cachedText;
    }

    /**
     * Counts spaces in the range up to min(endIndex, length). With trim, the run of trailing
     * spaces is subtracted, so "a b  " gives 3, or 1 when trimmed.
     */
    public int countSpaces(boolean trim) {
        if (startIndex == endIndex) return 0;
        String content = element.getText();
        if (content == null) return 0;
        char[] chars = content.toCharArray();
        int end = Math.min(endIndex, chars.length);
        int result = 0;
        for (int i = startIndex; i < end; i++) {
            char c = chars[i];
            if (c == ' ') result++;
        }
        if (trim) {
            for (int i = end - 1; i >= startIndex; i--) {
                if (chars[i] != ' ') break;
                result--;
            }
        }
        return result;
    }

    /**
     * Right-to-left text always reports false. Otherwise the result says whether the box text ends
     * with a space.
     */
    public boolean endsWithSpace() {
        String text = toString();
        if (text == null || startIndex == endIndex) return false;
        if (element.isRtl()) {
            return false;
        } else if (element.isRtl() && text.startsWith(" ") && !text.endsWith(" ")) {
            return true;
        } else {
            return text.endsWith(" ");
        }
    }

    /**
     * Scans backward from the last char of the element's whole text, not from endIndex. It returns
     * 0 for null text or an empty range.
     */
    public int countTrailingSpaces() {
        String content = element.getText();
        if (content == null || startIndex == endIndex) return 0;
        char[] buf = content.toCharArray();
        int result = 0;
        int idx = buf.length - 1;
        while (idx >= 0) {
            if (buf[idx--] != ' ') break;
            result++;
        }
        return result;
    }

    @Override
    public StringBuilder dump(int details, int offset) {
        // Produces output only at detail level 5 or higher, as one indented line with the quoted
        // text, x and computed width.
        if (details < 5) return new StringBuilder();
        StringBuilder sb = indent(offset);
        String text = toString();
        sb = new StringBuilder(sb).append("\"").append(text).append("\"").append(" x=").append(x).append(", w=").append(computedWidth).append("\n");
        return sb;
    }

    @Override
    public RenderNode getSibling(RenderNode next) {
        return null;
    }

    @Override
    public int getSpacingBefore() {
        return 0;
    }

    /**
     * Text runs have no borders, margins or min and max widths of their own, so these all report
     * zero.
     */
    @Override
    protected int getBorderTop(float percentage) {
        return 0;
    }


    @Override
    protected int getBorderBottom(float percentage) {
        return 0;
    }

    @Override
    protected int getBorderLeft(float percentage) {
        return 0;
    }

    @Override
    protected int getBorderRight(float percentage) {
        return 0;
    }

    @Override
    protected int getResolvedMinWidth(float percentage) {
        return 0;
    }

    @Override
    protected int getResolvedMaxWidth(float percentage) {
        return 0;
    }

    @Override
    protected int getMarginTop(float percentage) {
        return 0;
    }

    @Override
    protected int getMarginBottom(float percentage) {
        return 0;
    }

    /**
     * A floated element gets no padding on its text boxes; the same rule applies to the right,
     * bottom and top offset below.
     */
    @Override
    protected int getPaddingLeft(float percentage) {
        if (element.getStyle().getFloatValue() != null) return 0;
        return super.getPaddingLeft(percentage);
    }

    @Override
    protected int getPaddingRight(float percentage) {
        if (element.getStyle().getFloatValue() != null) return 0;
        return super.getPaddingRight(percentage);
    }

    @Override
    protected int getPaddingBottom(float percentage) {
        if (element.getStyle().getFloatValue() != null) return 0;
        return super.getPaddingBottom(percentage);
    }

    @Override
    protected int getPaddingTopOffset(float percentage) {
        if (element.getStyle().getFloatValue() != null) return 0;
        return super.getPaddingTopOffset(percentage);
    }

    @Override
    public void setX(float value) {
        x = value;
    }

    @Override
    public void attachTo(RowBox2 lineBox) {
        this.lineBox = lineBox;
    }

    /**
     * Continuous contexts get -1 every time. Otherwise the first call takes an id from the context
     * and later calls reuse it until renderText resets it.
     */
    public int getLineNumber(RenderContext rd) {
        if (rd.isContinuous()) {
            return -1;
        }
        if (cachedLine < 0) {
            cachedLine = rd.nextId();
        }
        return cachedLine;
    }

    @Override
    public boolean isPinned() {
        // Right-to-left boxes report themselves as pinned.
        return element.isRtl();
    }

    /**
     * Removes at most one trailing soft hyphen (U+00AD) from the range. For example, endIndex 6
     * with a soft hyphen at index 5 becomes 5, and the cached text is dropped. The return value is
     * always 0.
     */
    public int trimSoftHyphen() {
        String text = element.getText();
        if (endIndex > 0 && endIndex <= text.length() && text.charAt(endIndex - 1) == '\u00AD') {
            endIndex--;
            cachedText = null;
        }
        return 0;
    }

}
