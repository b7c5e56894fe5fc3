/*
 * Measures, line-breaks and paints the text of one element node. measureAt and measureWordWidth
 * give minimum widths for sizing containers. breakLine cuts the text from a start index into a
 * LineFragment that fits a given width, following the white-space, overflow-wrap, word-wrap and
 * word-break settings. layout does nothing here. When the output reports a page break,
 * finishLayout draws the text through the PageRenderer, wrapped in paired link, label, cell, block
 * and background events; otherwise the base class paints. cachedIndent keeps an id drawn from the
 * context so that the opening and closing list-item calls in one paint share it.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssPropertyValue;
import com.melvatro.fonts.FontMetricsData;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.StyleUtil;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.ReplacedElement;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.render.to.RtfRenderer;

import java.io.IOException;
import java.util.StringTokenizer;

public class TextRenderer extends RenderNode {
    /**
     * -1 means no id has been drawn yet.
     */
    protected int cachedIndent = -1;

    public TextRenderer(ElementNode element, boolean placeholder) {
        super(element);
    }

    @Override
    public String toString() {
        return "[" + element.getText() + "]";
    }

    @Override
    public int computeMeasure(float width) {
        return measureAt(0, width);
    }

    /**
     * True when the text is empty after trim, which removes only characters at or below U+0020; a
     * non-breaking space counts as content here, unlike in hasVisibleText.
     */
    public boolean isBlank() {
        String text = element.getText();
        return "".equals(text.trim());
    }

    /**
     * Returns the smallest width the text from startIndex can shrink to, rounded up, or 0 when
     * there is no text left.
     */
    @Override
    public int measureAt(int startIndex, float width) {
        String text = element.getText();
        if (text == null || text.length() == 0 || startIndex >= text.length()) {
            return 0;
        }

        if (startIndex > 0) {
            text = text.substring(startIndex);
        }

        FontMetricsData font = element.getFont();
        // Width measurement resamples when there is no parent, and otherwise follows the parent's
        // canSplit.
        boolean resampling = getParent() == null ? true : getParent().canSplit();
        float maxWidth = 0F;
        StyleUtil.WhiteSpace whiteSpace = element.getWhiteSpace();

        boolean allowSplit = "break-word".equals(element.getAttributes().getAttribute("overflow-wrap", null)) |
                "break-word".equals(element.getAttributes().getAttribute("word-wrap", null));
        String wb = ((DocElement) element).getWordBreak();
        allowSplit |= "break-all".equals(wb);
        boolean noSplit = "keep-all".equals(wb);

        // Text under pre or nowrap cannot wrap, so its whole width is the minimum.
        if (whiteSpace == StyleUtil.WhiteSpace.Pre || whiteSpace == StyleUtil.WhiteSpace.Nowrap) {
            maxWidth = font.measureWidth(text, resampling);
        } else if (noSplit || !allowSplit) {
            // keep-all overrides break-word and break-all, so the minimum is the widest
            // whitespace-separated token.
            StringTokenizer splitter = new StringTokenizer(text);
            while (splitter.hasMoreTokens()) {
                String token = splitter.nextToken();
                // Tokens longer than 10 characters with a '/' after the first character are
                // measured per segment with a slash appended. For example "docs/api/index.html"
                // gives the widest of "docs/", "api/" and "index.html/"; a token starting with '/'
                // is measured whole.
                if (token.length() > 10 && token.indexOf('/') > 0) {
                    StringTokenizer sp2 = new StringTokenizer(token, "/");
                    while (sp2.hasMoreTokens()) {
                        String dirName = sp2.nextToken();
                        maxWidth = Math.max(maxWidth, font.measureWidth(dirName + "/", resampling));
                    }
                } else {
                    maxWidth = Math.max(maxWidth, font.measureWidth(token, resampling));
                }
            }
        } else {
            // When words may be split anywhere, the minimum is the width of a single "w".
            maxWidth = font.measureWidth("w", resampling);
        }
        return (int) Math.ceil(maxWidth);
    }

    /**
     * Skips leading spaces, then collects characters up to the next space; only ' ' separates
     * words, so tabs and newlines stay inside the word. For example "  foo bar" from 0 measures
     * "foo".
     */
    public int measureWordWidth(int startIndex, boolean resampling) {
        String text = element.getText();
        if (startIndex < 0 || text == null || text.length() == 0 || startIndex >= text.length()) {
            return 0;
        }
        StringBuilder wordBuff = new StringBuilder();
        for (int i = startIndex; i < text.length(); i++) {
            char curChar = text.charAt(i);
            if (curChar == ' ') {
                if (wordBuff.length() > 0)
                    break;
            } else
                wordBuff.append(curChar);
        }
        FontMetricsData font = element.getFont();
        return (int) Math.ceil(font.measureWidth(wordBuff.toString(), resampling));

    }

    @Override
    public RenderResult layout(LayoutPass pass) {
        return RenderResult.OK;
    }


    private float measureTextWidth(String str, boolean resampling) {
        return element.getFont().measureWidth(str, resampling);
    }



    /**
     * Returns the part of the text from startIndex that fits width as a LineFragment built from
     * the start index, the end of the visible text, the index where the next line starts, the
     * measured width, a flag set when the text ran to its end, and a flag set on a hard newline
     * break.
     */
    public LineFragment breakLine(RowBox2 row, int startIndex, float width, boolean multiLine, RenderContext context) {
        // Width measurement resamples only once the context reports it is ready.
        boolean resampling = context.isReady();
        boolean allowSplit = "break-word".equals(element.getAttributes().getAttribute("overflow-wrap", null)) |
                "break-word".equals(element.getAttributes().getAttribute("word-wrap", null));
        String wb = ((DocElement) element).getWordBreak();
        boolean breakAll = "break-all".equals(wb);


        boolean fastWrap = false;

        StyleUtil.WhiteSpace whiteSpace = element.getWhiteSpace();
        // pre keeps leading spaces and turns off the width check (fastWrap). nowrap only turns off
        // the check. pre-wrap and pre-line keep leading spaces but still wrap.
        if (whiteSpace == StyleUtil.WhiteSpace.Pre) {
            multiLine = false;
            fastWrap = true;
        } else if (whiteSpace == StyleUtil.WhiteSpace.Nowrap) {
            fastWrap = true;
        } else if (whiteSpace == StyleUtil.WhiteSpace.PreWrap) {
            multiLine = false;
        } else if (whiteSpace == StyleUtil.WhiteSpace.PreLine) {
            multiLine = false;
        }

        float usedWidth = 0;
        int usedLength = 0;
        String fullText = element.getText();
        char[] ctext = fullText.toCharArray();
        if (multiLine) {
            // skip leading spaces
            while (startIndex < ctext.length && ctext[startIndex] == ' ') startIndex++;
        }
        // Nothing left after the skipped spaces gives an empty fragment at the end of the text,
        // marked as ending the text.
        if (startIndex >= ctext.length) {
            return new LineFragment(
                    element, getParent(), row, ctext.length, ctext.length, ctext.length, usedWidth, true, false);
        }


        StringBuilder newText = null;
        String line = fullText.substring(startIndex);
        float textLength = (float) Math.ceil(measureTextWidth(line, resampling));
        // When the rest fits and has no soft hyphen, only a newline can end the line. For example
        // "ab\ncd" that fits gives a visible end of start+2, a next start of start+3 and the
        // hard-break flag.
        if (textLength <= width && line.indexOf('\u00ad') < 0) {
            int newLineIndex = line.indexOf('\n');
            if (newLineIndex >= 0) {
                return new LineFragment(
                        element, getParent(), row, startIndex, startIndex + newLineIndex, startIndex + newLineIndex + 1, (float) Math.ceil(measureTextWidth(line.substring(0, newLineIndex), resampling)), false, true);
            }
            return new LineFragment(
                    element, getParent(), row, startIndex, ctext.length, ctext.length, textLength, true, false);
        }

        int exceedPos = 0;

        // for long texts skip quickly over the words that surely fit
        if (line.length() > 256 && !fastWrap && line.indexOf('\n') < 0 && line.indexOf('\u00ad') < 0) {
            float spaceWidth = measureTextWidth(" ", resampling);
            String[] w = line.split(" ");
            int wordStart = 0;
            int lineWidth = 0;
            for (String ww : w) {
                usedWidth = (float) Math.ceil(measureTextWidth(ww, resampling));
                // A word counts as fitting only if it and a following space stay below the width.
                if (lineWidth + usedWidth + spaceWidth >= width) break;
                wordStart = exceedPos;
                exceedPos += ww.length() + 1;
                lineWidth = (int) (lineWidth + (usedWidth + spaceWidth));
            }
            // The scan restarts at the space before the last word that fit, so that word is
            // measured again below. For example "aa bb cc" where only two words fit gives
            // wordStart 3, then exceedPos 2 with "aa" pre-filled.
            exceedPos = wordStart;
            if (exceedPos > 0) exceedPos--;
            newText = new StringBuilder(fullText.substring(startIndex, startIndex + exceedPos));
        } else {
            newText = new StringBuilder();
        }

        // With text already pre-filled, the next space counts as a break after a word.
        boolean inWord = exceedPos > 0;
        String textBefore = null;
        char lastChar = 0;
        if (exceedPos > 0) {
            lastChar = ctext[startIndex + exceedPos - 1];
        }
        boolean complete = false;
        boolean breakLine = false;

        for (int i = startIndex + exceedPos; i < ctext.length; i++) {
            char curr = ctext[i];
            // A space after a word, a newline or a soft hyphen is a break opportunity, so the text
            // gathered so far is measured here.
            if (curr == ' ' && inWord || curr == '\n' || curr == '\u00ad') {
                String currText = newText.toString();
                float currWidth = (float) Math.ceil(measureTextWidth(currText, resampling));
                // Past the width, the last fitting text stands. If nothing fitted yet, the
                // overflowing first word is accepted so every line makes progress.
                if (currWidth > width && !fastWrap) { // the width is exceeded -> return the text of the length preceening that width
                    if (textBefore == null) {
                        // the even the first word is too long but we have at least the length of one word, so we ignore the overflow
                        for (i++; multiLine && i < ctext.length && ctext[i] == ' '; i++) ; // eat any spaces after the split

                        textBefore = currText;
                        usedWidth = currWidth;
                        usedLength = i - startIndex;
                    }
                    break;
                }

                // A newline ends the line and is not part of the visible text; in multi-line mode
                // spaces after it are consumed too.
                if (curr == '\n') {
                    for (i++; multiLine && i < ctext.length && ctext[i] == ' '; i++) ; // eat any spaces after the split
                    textBefore = currText;
                    usedWidth = currWidth;
                    usedLength = i - startIndex;
                    breakLine = true;
                    break;
                } else {
                    // Records this fit point and appends the space; a soft hyphen is never
                    // appended, so it takes no width.
                    textBefore = currText;

                    if (curr != '\u00ad') {
                        newText.append(curr);
                    }
                    usedWidth = (float) Math.ceil(measureTextWidth(newText.toString(), resampling));
                    usedLength = i - startIndex + 1;
                    if (i == ctext.length - 1) {
                        complete = true;
                    }
                }
            } else if (i == ctext.length - 1) {
                newText.append(curr);
                String currText = newText.toString();
                float currWidth = (float) Math.ceil(measureTextWidth(currText, resampling));
                // taken before textBefore is set below: break-word splits only while nothing has fit
                boolean split = i > startIndex && (breakAll || (allowSplit && textBefore == null));
                if (currWidth <= width || textBefore == null || fastWrap) { // if already something was found and text width exceeds width, then simply ignore that. Otherwise store it
                    textBefore = currText;
                    usedWidth = currWidth;
                    usedLength = i - startIndex + 1;
                    complete = true;

                }
                // In split mode an overflowing last character is backed off and left for the next
                // line.
                if (split && currWidth > width && !fastWrap) {
                    usedWidth = (float) Math.ceil(measureTextWidth(currText.substring(0, currText.length() - 1), resampling));
                    usedLength = i - startIndex;
                    // the last character goes on the next line
                    complete = false;
                    break;
                }
            } else if (ReplacedElement.canBreakBetween(lastChar, curr)) {
                String currText = newText.toString();
                float currWidth = (float) Math.ceil(measureTextWidth(currText, resampling));
                if (currWidth > width && !fastWrap) { // the width is exceeded -> return the text of the length preceening that width
                    if (textBefore == null) {
                        // the even the first word is too long but we have at least the length of one word, so we ignore the overflow
                        for (i++; multiLine && i < ctext.length && ctext[i] == ' '; i++) ; // eat any spaces after the split
                        textBefore = currText;
                        usedWidth = currWidth;
                        usedLength = i - startIndex;
                    }
                    break;
                }
                textBefore = currText;
                newText.append(curr);
                usedWidth = (float) Math.ceil(measureTextWidth(newText.toString(), resampling));
                usedLength = i - startIndex;
            } else {
                newText.append(curr);
                inWord = true;
                // With break-all, or with break-word while nothing has fitted, the width is
                // checked per character and the line breaks before the overflowing one. For
                // example width 30 with 8px characters cuts "abcd" after 3 characters at width 24.
                if (i > startIndex && (breakAll || (allowSplit && textBefore == null))) {
                    String currText = newText.toString();
                    if ((float) Math.ceil(measureTextWidth(currText, resampling)) > width && !fastWrap) { // the width is exceeded -> return the text of the length preceening that width
                        usedWidth = (float) Math.ceil(measureTextWidth(currText.substring(0, currText.length() - 1), resampling));
                        usedLength = i - startIndex;
                        break;
                    }
                }
            }
            lastChar = curr;
        }

        // Keeps the fragment inside the text.
        if (startIndex + usedLength > ctext.length) {
            usedLength = ctext.length - startIndex;
        }

        // end is taken before the trailing space is dropped, so the next line skips that space
        // while the visible end excludes it. For example "foo bar" that fits only "foo " gives a
        // visible end of start+3 and a next start of start+4.
        int end = startIndex + usedLength;

        // The flag is set only when the scan reached the last character and kept it.
        boolean forced = complete;


        // drop a trailing whitespace from the fragment
        if (!forced && (startIndex + usedLength - 1) >= 0 && Character.isWhitespace(ctext[startIndex + usedLength - 1])) {
            usedWidth = (float) Math.ceil(measureTextWidth(fullText.substring(startIndex, startIndex + usedLength - 1), resampling));
            usedLength = usedLength - 1;
        }

        LineFragment rr = new LineFragment(
                element, getParent(), row, startIndex, startIndex + usedLength, end, usedWidth, forced, breakLine);
        return rr;

    }

    @Override
    public StringBuilder dump(int dbgLevel, int nesting) {
        if (dbgLevel < 5) return new StringBuilder();
        StringBuilder bf = indent(nesting);
        return new StringBuilder(bf).append("\"").append(element.getText()).append("\"\n");

    }

    @Override
    public RenderResult finishLayout() throws IOException {
        PageRenderer output = (PageRenderer) getContext();
        // When the output does not report a page break, the base class paints and none of the
        // events below are sent.
        if (!output.isPageBreak()) {
            return super.finishLayout();
        }
        String text = element.getText();
        StyleUtil.WhiteSpace whiteSpace = getParent().element.getWhiteSpace();
        // For example "f(x)" becomes "f)x(" in a replaced element.
        if (element.isReplacedElement()) { // swap paired brackets
            char[] ct = text.toCharArray();
            for (int i = 0; i < ct.length; i++) {
                switch (ct[i]) {
                    case '(':
                        ct[i] = ')';
                        break;
                    case ')':
                        ct[i] = '(';
                        break;
                    case '{':
                        ct[i] = '}';
                        break;
                    case '}':
                        ct[i] = '{';
                        break;
                    case '[':
                        ct[i] = ']';
                        break;
                    case ']':
                        ct[i] = '[';
                        break;
                }

            }
            text = new String(ct);
        }

        String href = null;
        CssPropertyValue lcs = element.getAttributes().getPropertyValue("href");
        if (lcs != null) {
            href = lcs.toString();
        }
        // A destination name is preferred over an anchor name. Whichever is found emits onLabel
        // here and onTitle with the same name after drawing.
        CssPropertyValue dest = element.getAttributes().getPropertyValue("melvatro-destination-name");
        if (dest != null) {
            output.onLabel(dest.toString());
        } else {
            dest = element.getAttributes().getPropertyValue("melvatro-anchor-name");
            if (dest != null) {
                output.onLabel(dest.toString());
            }
        }
        RgbColor backgroundColor = null;
        // The current colour is saved so it can be restored after this element sets its own
        // background.
        RgbColor currentBG = output.getCurrentElement();

        boolean listMark = false;
        // Only visible text opens a link and sets the text colour, so whitespace-only nodes send
        // neither.
        if (hasVisibleText(text)) {
            if (href != null) {
                output.onListItem(href, true, "", 0F, 0F, getCachedIndent(output), getLanguage(), null);
                listMark = true;
            }
            output.setElement(element.getAttributes().getColor("color", null));
        }
        int cell = getCellIndex();
        if (listMark) {
            // Clears the lowest bit when a link was opened; for example 5 becomes 4, and 1 becomes
            // 0, which skips both cell calls.
            cell = cell & 0xE;
        }
        if (cell > 0) {
            output.onPageBreak2(cell);
        }

        backgroundColor = element.getAttributes().getColorAttribute("background-color", null, true);

        output.onElementEnd(backgroundColor);
        // When replaced status differs from the parent block's visibility, onBlockFinish before
        // drawing is paired with onPageStart after it.
        if (getElement().isReplacedElement() != element.getParentBlock().isVisible()) {
            output.onBlockFinish();
        }
        output.setTextRendering(getElement().isReplacedElement(), false);
        output.setFont(element.getFont());
        // Each line of preformatted text is drawn separately, except for RTF output. A line
        // followed by a newline gets a trailing space and empty lines draw nothing, so "a\n\nb"
        // draws "a " then "b".
        if ((whiteSpace == StyleUtil.WhiteSpace.Pre || whiteSpace == StyleUtil.WhiteSpace.PreWrap) && text.indexOf('\n') >= 0 && !(output instanceof RtfRenderer)) {
            // honor line breaks in preformatted text
            StringBuilder newLine = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                if (ch == '\n') {
                    if (newLine.length() > 0) {
                        newLine.append(" ");
                        output.drawString(newLine.toString(), 0, 0);
                    }
                    newLine = new StringBuilder();
                } else {
                    newLine.append(ch);
                }
            }
            if (newLine.length() > 0) output.drawString(newLine.toString(), 0, 0);
        } else {
            output.drawString(text, 0, 0);
        }

        if (getElement().isReplacedElement() != element.getParentBlock().isVisible()) {
            output.onPageStart();
        }
        // The closing calls mirror the opening ones: column after page break, enter-page after
        // list item, title after label.
        if (cell > 0) {
            output.onColumn(cell);
        }
        if (listMark) {
            output.onEnterPage(true, getCachedIndent(output));
        }
        if (dest != null) {
            output.onTitle(dest.toString());
        }

        // The saved colour is restored only when this element set a background and a previous
        // colour was known.
        if (backgroundColor != null) {
            if (currentBG != null) output.onElementEnd(currentBG);
        }
        return RenderResult.OK;
    }

    /**
     * True only when some character is neither whitespace nor a non-breaking space; for example
     * text made only of non-breaking spaces is false.
     */
    private boolean hasVisibleText(String text) {
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        if (trimmed.length() == 0) {
            return false;
        }
        for (int i = 0; i < trimmed.length(); i++) {
            char current = trimmed.charAt(i);
            if (current != '\u00A0' && !Character.isWhitespace(current)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Continuous contexts get -1 and leave the cache untouched. Otherwise a new id is drawn when
     * none is cached or the context is flagged, so both calls in finishLayout get the same id
     * unless the flag is set between them.
     */
    public int getCachedIndent(RenderContext context) {
        if (context.isContinuous()) {
            return -1;
        }
        if (cachedIndent < 0 || context.isFlagged()) {
            cachedIndent = context.nextId();
        }
        return cachedIndent;
    }
}
