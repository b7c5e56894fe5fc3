/*
 * Lays out and paints a textarea or select form control whose content is a list of Option entries
 * filled by addOption. Size comes from layout(), which getWidth, getHeight, getBaseline and paint
 * call while initialized is false. layout() picks an input type (7 textarea, 8 list select, 9
 * drop-down select) from the tag and size attribute, then sets width and height from attributes or
 * font metrics. paint draws a bracketed text form for a ContentSink; otherwise it draws a border,
 * the option text, selection highlight and arrow icons, and for PDF output with forms enabled it
 * registers a form field with the PD4Device. applyVariables rewrites option values through
 * "$[name]" substitution.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.wellarel.html.doc.view.CachedImage;
import org.wellarel.html.util.LayoutBounds;
import org.wellarel.melvatro.pdf.ContentSink;
import org.wellarel.melvatro.pdf.PD4Device;
import org.wellarel.melvatro.pdf.PageDevice;

/**
 * HTML &lt;textarea&gt; or &lt;select&gt; form control.
 *
 */
public class InputElement extends BoxElement {

    /**
     * One entry of the control: a select option, or for a textarea one text fragment or a "\n"
     * line break. The value is what gets measured and painted, and the text mirrors the value when
     * no text was given.
     */
    public static class Option {
        private String value;
        private String renderedValue;
        private String text;
        private HtmlNode owner;
        private boolean selected;
        /**
         * Hash of the variables map applied last; the initial -1 makes the first
         * substituteVariables call do the work.
         */
        private int lastVariableHash = -1;
        private boolean textFollowsValue = false;

        public Option(String value, String text, boolean selected, HtmlNode owner) {
            this.value = value;
            this.text = text;
            this.selected = selected;
            this.owner = owner;

            // A null value becomes "", so the value a new option starts with is never null.
            if (this.value == null) {
                this.value = "";
            }
            if (this.text == null) {
                textFollowsValue = true;
                this.text = value;
            }
        }

        /**
         * Joins further text from the same owner node onto the value with one space, e.g. "New"
         * then "York" gives "New York"; the text follows when it tracks the value.
         */
        public void appendText(String text) {
            if (this.value == null) {
                this.value = text;
            }
            else {
                this.value = new StringBuffer().append(this.value).append(" ").append(text).toString();
            }
            if (textFollowsValue) {
                this.text = value;
            }
        }

        /**
         * Substitutes from renderedValue, the value captured on the first call, so each new
         * variables set starts again from the original template. Example: "Total $[sum]" with sum
         * "12" gives "Total 12", and a later call with sum "15" and a new hash gives "Total 15". A
         * repeated hash skips the work.
         */
        public void substituteVariables(Map variables, int variablesHash) {
            if (renderedValue == null) {
                renderedValue = value;
            }
            if (variablesHash != lastVariableHash) {
                String workString = renderedValue;
                for (Iterator itr = variables.keySet().iterator(); itr.hasNext();) {
                    String name = (String) itr.next();
                    String value = (String) variables.get(name);
                    workString = org.wellarel.melvatro.pdf.StringUtil.replace(workString, new StringBuffer().append("$[").append(name).append("]").toString(), value);
                }
                this.value = workString;
                lastVariableHash = variablesHash;
            }
            if (textFollowsValue) {
                this.text = value;
            }
        }

        public HtmlNode getOwner() {
            return owner;
        }

        public String getValue() {
            return value;
        }

        public String getText() {
            return text;
        }

        public boolean isSelected() {
            return selected;
        }
    }

    /**
     * Checked before every size query and paint; while false, layout() recomputes the size.
     */
    private boolean initialized = false;

    /**
     * Chosen in layout(): 7 for textarea, 8 for select with size above 1, 9 for select with size
     * 1. Otherwise it stays 0, and that falls to the default branches of every switch.
     */
    private int inputType;
    /**
     * Ordered entries; paint, paintAsText and getMaxOptionWidth all walk them in insertion order.
     */
    private List options = new ArrayList();

    /**
     * Evaluated once, after the superclass constructor returns, and passed as the field name to
     * every PDF form element.
     */
    private String elementName = getAttribute("name", (String) null, false);

    private CachedImage arrowUpImage;
    private CachedImage arrowDownImage;

    /**
     * Classpath icon paths; paint loads them through the data cache with a "java:" prefix.
     */
    public static final String[] iconPaths = new String[]{
            "/resources/icons/arrow-up.gif",
            "/resources/icons/arrow-dn.gif"};

    public InputElement(HtmlNode owner, HashMap attributes, FontSpec fontSpec,
                        Document document, ElementStyle parentStyle) {
        super(owner, attributes, fontSpec, document, parentStyle);
    }

    public String toString() {
        return new StringBuffer().append("InputElement(").append(getTagType()).append(") ").append(properties)
                .toString();
    }

    /**
     * Outer height adds margins and borders to the content height; e.g. content 38, margins 2 and
     * 2, borders 1 and 1 give 44.
     */
    public int getHeight() {
        if (!initialized) {
            layout();
        }
        return getContentHeight() + getMarginTop() + getMarginBottom() + getBorderTop() + getBorderBottom();
    }

    public int getWidth() {
        if (!initialized) {
            layout();
        }
        return getContentWidth() + getMarginLeft() + getMarginRight() + getBorderLeft() + getBorderRight();
    }

    /**
     * The baseline sits at the bottom of the content box minus the font descent, measured from the
     * top margin edge.
     */
    public int getBaseline() {
        if (!initialized) {
            layout();
        }
        return getMarginTop() + getBorderTop() + getContentHeight() - htmlFont.getDescent();
    }

    /**
     * Order matters here: the input type is set first, because the width and height switches below
     * branch on it.
     */
    private void layout() {
        getFontSize();

        // determine input type
        if (getTagType() == TAG_TEXTAREA) {
            inputType = 7;
        } else if (getTagType() == TAG_SELECT) {
            // A size of 0 or less leaves inputType unchanged.
            int size = getAttribute("size", 1, false);
            if (size == 1) {
                inputType = 9;
            } else if (size > 1) {
                inputType = 8;
            }
        }

        // Despite the name, this joins every option value, e.g. "a" and "bb" give "abb", and sets
        // the result as the element text.
        String longestValue = "";
        for (Iterator itr = options.iterator(); itr.hasNext();) {
            InputElement.Option option = (InputElement.Option) itr.next();
            longestValue = new StringBuffer().append(longestValue).append(option.getValue()).toString();
        }
        setText(longestValue);

        // An explicit width attribute of 0 or more overrides the computed widths below.
        int width = getAttribute("width", -1);
        if (width >= 0) {
            setWidth(width);
        } else {
            switch (inputType) {
                case 9: // select
                    // Adds 5 on each side plus 12 for the arrow area around the widest option;
                    // e.g. a widest option of 40 gives 62.
                    setWidth(5 + getMaxOptionWidth() + 12 + 5);
                    break;
                case 8: // select
                    setWidth(5 + getMaxOptionWidth() + 12 + 5);
                    break;
                case 7: // textarea
                    boolean hideScrollbar = false;
                    if (getTagType() == TAG_TEXTAREA) {
                        String overflow = getAttribute("overflow", "visible", false);
                        if ("hidden".equalsIgnoreCase(overflow)) {
                            hideScrollbar = true;
                        }
                    }

                    // Width is cols times the width of "W", plus 5, plus 17 unless overflow is
                    // hidden; e.g. 20 cols at 8 px gives 182, or 165 when hidden.
                    int width2 = getAttribute("cols", 20);
                    setWidth(5 + (int) (width2 * htmlFont.measureText("W")) + (hideScrollbar ? 0 : 17));
                    break;
                default:
                    break;
            }
        }

        int height = getAttribute("height", -1);
        if (height >= 0) {
            setHeight(height);
        } else {
            int h = getLineHeight();
            switch (inputType) {
                case 8:
                    // Height is at least 38, otherwise line height times size plus 2; e.g. size 4
                    // at line height 15 gives max(38, 62) = 62.
                    setHeight(Math.max(19 + 19, h * getAttribute("size", 1, false) + 2));
                    break;
                case 7:
                    // rows defaults to 2; e.g. rows 2 at line height 15 gives max(38, 32) = 38.
                    setHeight(Math.max(19 + 19, h * getAttribute("rows", 2, false) + 2));
                    break;
                case 9:
                    // A drop-down has a fixed height of 19, whatever the font.
                    setHeight(19);
                    break;
                default:
                    break;
            }
        }

        finishLayout(this, true);
    }

    /**
     * Renders the control as plain text in Courier. Textarea fragments are joined by "\line" with
     * "\n" entries dropped, e.g. "a", "\n", "b" gives "[a\lineb] ". Select options are joined by
     * "\line " and a selected one is marked with "*".
     */
    public void paintAsText(int x, int y, Rectangle clip, Graphics g) {
        Font courierFont = new Font("Courier New", Font.PLAIN, getFontSize());
        switch (inputType) {
            case 7: // textarea
                String value = "[";
                for (Iterator itr = options.iterator(); itr.hasNext();) {
                    InputElement.Option option = (InputElement.Option) itr.next();
                    String val = TextUtil.prepareText(option.getValue(), false, false);
                    // The test runs on the raw value, so "\n" entries are left out of the text.
                    if ("\n".equals(option.getValue())) {
                        continue;
                    }
                    value = new StringBuffer().append(value).append(val).append("\\line").toString();
                }
                // Strips the trailing separator; "\line" is five characters long.
                if (value.endsWith("\\line")) {
                    value = value.substring(0, value.length() - 5);
                }
                value = new StringBuffer().append(value).append("] ").toString();
                g.setFont(courierFont);
                g.drawString(value, x, y);
                break;
            case 9: // select
            case 8: // select
                value = "[ ";
                boolean first = true;
                for (Iterator itr = options.iterator(); itr.hasNext();) {
                    InputElement.Option option = (InputElement.Option) itr.next();
                    String val = TextUtil.prepareText(option.getValue(), false, false);
                    // The first option replaces the "[ " prefix with "[*" only when it is
                    // selected. Later options get " *" or two spaces, so a selected "x" followed
                    // by "y" yields "[*x\line   y ] ".
                    if (option.isSelected()) {
                        if (first) {
                            value = "[*";
                        } else {
                            value = new StringBuffer().append(value).append(" *").toString();
                        }
                    } else {
                        if (!first) {
                            value = new StringBuffer().append(value).append("  ").toString();
                        }
                    }
                    value = new StringBuffer().append(value).append(val).append("\\line ").toString();
                    first = false;
                }
                if (value.endsWith("\\line ")) {
                    value = value.substring(0, value.length() - 6);
                }
                value = new StringBuffer().append(value).append(" ] ").toString();
                g.setFont(courierFont);
                g.drawString(value, x, y);
                break;
            default:
                break;
        }
    }

    /**
     * Steps run in this order: hidden check, layout, text sink, page-break check, offsets, clip,
     * border, options and form field, arrow strip, clip restore, finishPaint.
     */
    public void paint(int x, int y, Rectangle clip, Graphics g) {

        if (isHidden()) {
            return;
        }

        if (!initialized) {
            layout();
        }

        // A ContentSink gets only the text form, and the method returns before any border, clip or
        // page handling.
        if (g instanceof ContentSink) {
            paintAsText(x, y, clip, g);
            return;
        }
        preparePaint(y, clip, g, 0);
        // With page-break-inside set to avoid, a control that does not fit the rest of the page
        // triggers a break at its top, and nothing is painted in this call.
        if (g instanceof PageDevice && getContentHeight() > 0) {
            String pageBreak = getAttribute("page-break-inside", "auto", false);
            if ("avoid".equalsIgnoreCase(pageBreak)) {
                if (!((PageDevice) g).fitsTheCurrentPage(y + getOffsetY(), getContentHeight())) {
                    ((PageDevice) g).pageBreak(y + getOffsetY());
                    return;
                }
            }

        }

        // Offsets are set from margin plus border only when the x offset is not positive.
        if (getOffsetX() <= 0) {
            setOffsetX(getMarginLeft() + getBorderLeft());
            setOffsetY(getMarginTop() + getBorderTop());
        }
        x += getOffsetX();
        y += getOffsetY();

        x += getShiftX();
        y += getShiftY();

        // In position mode 1 (absolute) the shifted position goes through toAbsoluteX and
        // toAbsoluteY.
        if (getPositionMode() == 1) {
            x = toAbsoluteX(x);
            y = toAbsoluteY(y);
        }

        Shape save = g.getClip();
        boolean cliped = false;
        // Hidden overflow on a textarea clips to the content box. It also suppresses the arrow
        // strip and the 18 px wrap allowance below.
        if (getTagType() == TAG_TEXTAREA) {
            String overflow = getAttribute("overflow", "visible", false);
            if ("hidden".equalsIgnoreCase(overflow)) {
                g.setClip(x, y, getContentWidth(), getContentHeight());
                cliped = true;
            }
        }

        // paint border
        paintBorder(x, y, g, getContentWidth(), null, true);

        // Baseline of the first row, which centres the ascent in the line; e.g. line height 16 and
        // ascent 12 give (16-12+1)/2 + 12 - 2 = 12.
        int topDiff = (getLineHeight() - ascent + 1) / 2 + ascent - 2;
        int fontHeight = getLineHeight();
        boolean disabled = false;
        // The attribute disables the control whenever it is present, unless its value is "false"
        // or "off"; e.g. disabled="" disables it.
        String disabled_ = getAttribute("disabled", (String) null, false);
        if (disabled_ != null
                && !"false".equalsIgnoreCase(disabled_)
                && !"off".equalsIgnoreCase(disabled_)) {
            disabled = true;
        }
        boolean readonly = false;
        String readonly_ = getAttribute("readonly", (String) null, false);
        if (readonly_ != null
                && !"false".equalsIgnoreCase(readonly_)
                && !"off".equalsIgnoreCase(readonly_)) {
            readonly = true;
        }

        if (options != null) {
            Color old = g.getColor();
            Shape clip2 = g.getClip();
            // Option text is clipped to the content box; the earlier clip is restored after the
            // switch.
            g.setClip(x, y, getContentWidth(), getContentHeight());
            if (disabled) {
                g.setColor(Color.lightGray);
            } else {
                g.setColor(Color.black);
            }
            // PDF output takes the font as it is; otherwise the AWT font is derived again with
            // bold and italic bits taken from htmlFont.
            if (getSettings().isPdfGeneration()) {
                ((PD4Device) g).setFont(htmlFont);
            } else {
                Font font = htmlFont.getFont();
                int s = 0;
                if (htmlFont.isBold()) {
                    s |= Font.BOLD;
                }
                if (htmlFont.isItalic()) {
                    s |= Font.ITALIC;
                }
                g.setFont(font.deriveFont(s));
            }
            switch (inputType) {
                case 7: // textarea
                    boolean breakWords = false;
                    // Any of the four listed wrap values turns on word breaking; other values such
                    // as "off" draw each fragment on one line.
                    String wrap = getAttribute("wrap", "soft", false);
                    if ("soft".equalsIgnoreCase(wrap)
                            || "hard".equalsIgnoreCase(wrap)
                            || "virtual".equalsIgnoreCase(wrap)
                            || "physical".equalsIgnoreCase(wrap)) {
                        breakWords = true;
                    }
                    boolean contentFound = false;
                    for (Iterator itr = options.iterator(); itr.hasNext();) {
                        InputElement.Option option = (InputElement.Option) itr.next();
                        String originalString = TextUtil.prepareText(option.getValue(), breakWords, false);
                        String workString = originalString;
                        // A "\n" entry advances one line. The exception is a first one met before
                        // any content, which is swallowed so a leading newline adds no blank row.
                        if ("\n".equals(option.getValue())) {
                            if (!contentFound) {
                                contentFound = true;
                            } else {
                                topDiff += fontHeight;
                            }
                            continue;
                        }
                        contentFound = true;
                        workString = convertBidi(workString);
                        // Wrapping runs only when bidi conversion left the text unchanged;
                        // converted text is drawn on one line.
                        if (breakWords && workString != null && workString.equals(originalString)) {
                            do {
                                // Reserves 18 px for the arrow strip unless the area is clipped.
                                String line = htmlFont.fitText(workString, getContentWidth() - (cliped ? 0 : 18));
                                g.drawString(line, 2 + x, y + topDiff);
                                int cutOffPos = line.length();
                                // Whitespace at the start of the next wrapped line is dropped, so
                                // each row starts flush.
                                while (cutOffPos < workString.length() && Character.isWhitespace(workString.charAt(cutOffPos))) {
                                    cutOffPos++;    // skip whitespaces in next line
                                }
                                workString = workString.substring(cutOffPos);
                                topDiff += fontHeight;
                            } while (workString != null && workString.length() > 0);
                            // Undoes the last advance, so only a following "\n" entry starts the
                            // next row.
                            topDiff -= fontHeight;
                        } else {
                            g.drawString(workString, 2 + x, y + topDiff);
                        }
                    }
                    // form field for PDF
                    if (getSettings().isPdfGeneration() && getSettings().isGenerateForms() && !disabled) {
                        String value = "";
                        if ((options != null) && !options.isEmpty()) {
                            value = ((InputElement.Option) options.get(0)).getValue();
                        }
                        ((PD4Device) g).addFormElement(
                                7,
                                new Rectangle(x + 1, y + 1, getWidth() - 5, getHeight() - 5),
                                value, elementName, false, options,
                                false, readonly, 1);
                    }
                    break;
                // When a PDF form field is added, the drop-down text is left to that field.
                // Otherwise the first selected option is drawn, or the first option if none is
                // selected, or nothing for an empty list.
                case 9: // select
                    // form field for PDF
                    if (getSettings().isPdfGeneration() && getSettings().isGenerateForms() && !disabled) {
                        ((PD4Device) g).addFormElement(
                                9,
                                new Rectangle(x - 1, y - 1, getWidth() - 2, getHeight() - 2),
                                null, elementName, false, options,
                                false, readonly, 1);
                    } else {
                        boolean selected = false;
                        for (Iterator itr = options.iterator(); itr.hasNext();) {
                            InputElement.Option option = (InputElement.Option) itr.next();
                            if (option.isSelected()) {
                                String value = TextUtil.prepareText(option.getValue(), false, false);
                                g.drawString(convertBidi(value), 2 + x, y + topDiff);
                                selected = true;
                                break;
                            }
                        }
                        if (!selected) {
                            for (Iterator itr = options.iterator(); itr.hasNext();) {
                                InputElement.Option option = (InputElement.Option) itr.next();
                                String value = TextUtil.prepareText(option.getValue(), false, false);
                                g.drawString(convertBidi(value), 2 + x, y + topDiff);
                                break;
                            }
                        }
                    }
                    break;
                case 8: // select
                    // Each option takes one row: rowCount places the selection fill and topDiff
                    // places the text. Selected rows get a filled background with white text,
                    // paler when the control is disabled, and then the normal colour is restored.
                    int rowCount = 0;
                    for (Iterator itr = options.iterator(); itr.hasNext();) {
                        InputElement.Option option = (InputElement.Option) itr.next();
                        if (!option.isSelected()) {
                            g.drawString(convertBidi(TextUtil.prepareText(option.getValue(), false, false)), 2 + x, y + topDiff);
                        } else {
                            if (disabled) {
                                g.setColor(new Color(191, 215, 237));
                            } else {
                                g.setColor(new Color(49, 106, 197));
                            }
                            g.fillRect(x + 1, y + rowCount * fontHeight, getContentWidth() - 2, fontHeight);
                            g.setColor(Color.white);
                            g.drawString(convertBidi(TextUtil.prepareText(option.getValue(), false, false)), 2 + x, y + topDiff);
                            if (disabled) {
                                g.setColor(Color.lightGray);
                            } else {
                                g.setColor(Color.black);
                            }
                        }
                        rowCount++;
                        topDiff += fontHeight;
                    }
                    // form field for PDF
                    if (getSettings().isPdfGeneration() && getSettings().isGenerateForms() && !disabled) {
                        // The field's row count defaults to 4 here, unlike layout's default of 1;
                        // multiple is true only for the value "true".
                        int rows = getAttribute("size", 4, false);
                        String mult = getAttribute("multiple", "false", false);
                        ((PD4Device) g).addFormElement(
                                8,
                                new Rectangle(x + 1, y + 1, getWidth() - 6, getHeight() - 6),
                                null, elementName, false, options,
                                "true".equalsIgnoreCase(mult), readonly, rows);
                    }
                    break;
                default:
                    break;
            }
            g.setClip(clip2);
            g.setColor(old);
        }

        // draw arrows
        if (!cliped && (!getSettings().isPdfGeneration() || !getSettings().isGenerateForms() || disabled)) {
            // The arrow strip is drawn only when the control is not clipped and no PDF form field
            // took its place; a disabled control gets the strip without icons.
            g.setColor(new Color(246, 245, 240));
            g.fillRect(x + getContentWidth() - 18, y, 18, getContentHeight());
            if (!disabled) {
                // A drop-down (9) shows only the down arrow; the other types show an up arrow at
                // the top and a down arrow at the bottom.
                if (inputType != 9) {
                    // Icons are loaded on first use and kept per element; a failed load leaves the
                    // field null, so a later paint tries again.
                    if (arrowUpImage == null) {
                        String path = iconPaths[0];
                        arrowUpImage = getSettings().getDataCache().getImage(new StringBuffer().append("java:")
                                .append(path)
                                .toString(), false);
                    }
                    if (arrowUpImage != null && arrowUpImage.getImage() != null) {
                        if (g instanceof PD4Device) {
                            ((PD4Device) g).drawImage(arrowUpImage, x + getContentWidth() - 18, y, 17, 17);
                        } else {
                            g.drawImage(arrowUpImage.getImage(), x + getContentWidth() - 18, y, 17, 17, null);
                        }
                    }
                }
                if (arrowDownImage == null) {
                    String path = iconPaths[1];
                    arrowDownImage = getSettings().getDataCache().getImage(new StringBuffer().append("java:")
                            .append(path)
                            .toString(), false);
                }
                if (arrowDownImage != null && arrowDownImage.getImage() != null) {
                    if (g instanceof PD4Device) {
                        ((PD4Device) g).drawImage(arrowDownImage, x + getContentWidth() - 18, y + getContentHeight() - 18, 17, 17);
                    } else {
                        g.drawImage(arrowDownImage.getImage(), x + getContentWidth() - 18, y + getContentHeight() - 18, 17, 17, null);
                    }
                }
            }
        }

        // Restores the clip that was replaced for hidden overflow.
        if (cliped) {
            g.setClip(save);
        }

        finishPaint(x, y, g, getContentWidth());
    }

    /**
     * Passes the same map and hash to every option; each option skips the work when the hash
     * matches the last one it applied.
     */
    public void applyVariables(Map variables, int variablesHash) {
        for (Iterator itr = options.iterator(); itr.hasNext();) {
            InputElement.Option option = (InputElement.Option) itr.next();
            option.substituteVariables(variables, variablesHash);
        }
    }

    /**
     * Returns the width of the widest option value, never below 10; e.g. values of 30 and 45 px
     * give 45, and an empty list gives 10.
     */
    private int getMaxOptionWidth() {
        int width = 10;
        for (Iterator itr = options.iterator(); itr.hasNext();) {
            Option option = (Option) itr.next();
            width = Math.max(width, htmlFont.stringWidth(option.getValue()));
        }
        return width;
    }

    /**
     * Textarea entries are always appended, unselected and with no owner. For a select, any
     * non-null selected string marks the option selected. A later call with the same owner node
     * appends a non-empty value to that owner's last option instead of adding a new one.
     */
    public void addOption(String value, String text, String selected, HtmlNode owner) {
        if (getTagType() == TAG_TEXTAREA) {
            InputElement.Option option = new InputElement.Option(value, text, false, null);
            options.add(option);
        } else {
            boolean isSelected = false;
            if (selected != null) {
                isSelected = true;
            }
            InputElement.Option lastOption = null;
            for (Iterator itr = options.iterator(); itr.hasNext();) {
                InputElement.Option option = (InputElement.Option) itr.next();
                if (option.getOwner() == owner) {
                    lastOption = option;
                }
            }
            if (lastOption == null) {
                InputElement.Option option = new InputElement.Option(value, text, isSelected, owner);
                options.add(option);
            } else {
                if (!"".equals(value)) {
                    lastOption.appendText(value);
                }
            }
        }
    }

    public void applyStyle(LayoutBounds styleBounds, int variablesHash) {}

    /**
     * Conversion is skipped for null or empty strings and when the settings turn it off.
     */
    private String convertBidi(String source) {
        if (source != null && source.length() >= 1 && !getSettings().disableArabicConversion()) {
            org.wellarel.html.doc.bidi.BidiConverter bidi = new org.wellarel.html.doc.bidi.BidiConverter(source, getDirection());
            source = bidi.convert();
        }
        return source;
    }
}
