/*
 * Lays out and paints HTML form controls: layout() reads the font and picks a control type
 * (textarea, listbox, combobox) or, through layoutField, a field type for INPUT and BUTTON, then
 * sizes the control from styles, attributes, font metrics and option texts. Option objects, added
 * chunk by chunk through addOption, carry the texts that layout measures, paint draws and
 * applyReplacements rewrites. The face, fontHeight and type fields set by layout() are shared with
 * paint, which calls layout() before drawing. When the settings turn on both PDF generation and
 * form generation and the control is enabled, PD4Device.addFormElement receives a form field in
 * place of, or along with, the drawn content. PdfGraphics output gets a plain text form instead.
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

import org.wellarel.font.FontFace;
import org.wellarel.html.doc.bidi.BidiText;
import org.wellarel.html.doc.view.CachedImage;
import org.wellarel.html.util.LayoutArea;
import org.wellarel.melvatro.pdf.PD4Device;
import org.wellarel.melvatro.pdf.PD4PdfBase;
import org.wellarel.melvatro.pdf.PdfDeviceApi;
import org.wellarel.melvatro.pdf.PdfGraphics;
import org.wellarel.melvatro.pdf.PdfStringUtils;

/**
 * Form control for textarea, select, input and button, drawn by hand, or emitted as a PDF form
 * field when PDF form generation is on.
 */
public class InputElement extends BranchElement {

    private boolean laidOut = false;
    /**
     * All option texts joined, set by layout().
     */
    private String text;
    /**
     * The name the form field gets; set by setName.
     */
    private String fieldName;
    /**
     * Left margin plus padding and top margin plus padding, taken on the first paint.
     */
    private int offsetX;
    private int offsetY;
    /**
     * The form field type (PD4PdfBase TEXT_TYPE, PASSWORD_TYPE, CHECKBOX_TYPE, RADIO_TYPE,
     * HIDDEN_TYPE, BUTTON_TYPE, RESET_TYPE) of an INPUT or BUTTON control; -1 for textarea and
     * select.
     */
    private int fieldType = -1;
    /**
     * The element's font and its height, taken by layout(), which every getter and paint call
     * runs first.
     */
    private FontFace face;
    private int fontHeight;
    /**
     * 7 for a textarea, 9 for a select of size 1, 8 for a select of size 2 or more; INPUT and
     * BUTTON leave it untouched, so it stays 0 and no case of the switches in layout() or paint()
     * matches.
     */
    private int controlType;
    /**
     * Text chunks of the control in the order added: for a textarea each chunk is its own Option,
     * for a select there is one Option per parent option node.
     */
    private List options = new ArrayList();
    /**
     * Initialised after the superclass constructor has run, so the attributes it set up can be
     * read here; setName only fills it when the name attribute is absent, so the attribute wins.
     * It is the name given to PDF form fields.
     */
    private String name = getProperty("name", (String) null, false);
    
    /**
     * Both arrow images are loaded lazily on the first paint that draws the arrow column, then
     * reused.
     */
    private CachedImage upArrowImage;
    private CachedImage downArrowImage;
    
    /**
     * Class-path resources for the scroll arrows, index 0 up and index 1 down; they are fetched
     * through the data cache with a "java:" prefix.
     */
    public static final String[] ARROW_ICONS = new String[] {
        "/resources/icons/arrow-up.gif", 
        "/resources/icons/arrow-dn.gif"};
    
    public InputElement(Element elem, HashMap attributes, ElementKind kind,
            Document document, CssStyleMap parent) {
        super(elem, attributes, kind, document, parent);
    }

    public String toString() {
        return "InputElement(" + getKind() + ") " + attributes;
    }
    
    public int getPreferredWidth() {
        if (laidOut == false) {
            layout();
        }
        return getHeight() + getTopMargin() + getBottomMargin() 
                + getTopPadding() + getBottomPadding();
    }
    
    public int getPreferredHeight() {
        if (laidOut == false) {
            layout();
        }
        return getWidth() + getLeftMargin() + getRightMargin() 
                + getLeftPadding() + getRightPadding();
    }
    
    /**
     * Baseline measured from the top of the margin box: top margin and padding plus the content
     * height, less the font descent, e.g. margin 2, padding 1, height 19 and descent 4 give 18.
     */
    public int getAscent() {
        if (laidOut == false) {
            layout();
        }
        return getTopMargin() + getTopPadding() + getHeight()
                - face.getDescent();
    }
    
    /**
     * Recomputes face, fontHeight, the control or field type, the joined option text and the size
     * on each call.
     */
    private void layout() {
        getFontSize();
        face = getFontFace();
        // fontHeight is read again in paint to place the first text baseline.
        fontHeight = face.getHeight();
        
        //textarea
        if (getKind() == TEXTAREA) {
            controlType = 7;

        //select
        } else if (getKind() == SELECT) {
            // size defaults to 1, which makes a drop-down combobox; 2 or more makes a listbox of
            // that many rows; 0 or less sets neither type, leaving controlType as it was.
            int size = getIntProperty("size", 1, false);
            if (size == 1) {
                controlType = 9;
            } else if (size > 1) {
                controlType = 8;
            }
        } else if (getKind() == INPUT || getKind() == BUTTON) {
            // layoutField sets fieldType and the field's width and height itself; the size
            // switches below then match no case, so only explicit width or height styles can
            // change that size.
            layoutField();
        }
        
        //always populate with options text if any
        String text = "";
        // Every option's text is concatenated without separators, e.g. options "a" and "b" give
        // "ab".
        for (Iterator it = options.iterator(); it.hasNext();) {
            Option option = (Option) it.next();
            text += option.getText();
        }
        setText(text);        
        
        //set up width and height
        if ( getWidth() <= 0 ) {
            // An explicit width style of 0 or more wins over the computed width; the width is only
            // computed while none greater than 0 is set.
            int width = getStyle("width", -1);
            
            //set explicitly
            if (width >= 0) {
                setWidth(width);
             
            //work it out
            } else {
                switch (controlType) {
                    //textarea
                    case 7:
                        // A textarea with overflow: hidden gets no room for the 17-pixel arrow
                        // column.
                        boolean scrollIsHidden = false;
                        if (getKind() == TEXTAREA) {
                            String overflow = getProperty("overflow", "visible", false);
                            scrollIsHidden = "hidden".equalsIgnoreCase(overflow);
                        }
                        // Width is cols letters "A" plus the arrow column plus 5, e.g. an "A" 7
                        // wide and the default 20 cols give 7*20 + 17 + 5 = 162.
                        int cols = getStyle("cols", 20);
                        setWidth(face.stringWidth("A") * cols 
                                + (scrollIsHidden ? 0 : 17) + 5);
                        
                        break;

                    //listbox or combobox
                    case 8:
                    case 9:
                        // Lists and drop-downs are as wide as the widest option text (at least 10)
                        // plus 17 for the arrow column plus 5, e.g. a widest option of 60 gives
                        // 82.
                        setWidth(maxOptionWidth() + 17 + 5);
                        break;
                    
                }
            }
        }
        // Unlike the width, the height is set again on every layout; an explicit height style of 0
        // or more wins.
        int height = getStyle("height", -1);
        if (height >= 0) {
            setHeight(height);
        } else {
            int lineHeight = getLineHeight();
            switch (controlType) {
                //textarea
                case 7:
                    // Textarea height is rows (default 2) line heights plus 2, but at least 38:
                    // with line height 16, 2 rows give max(38, 34) = 38 and 4 rows give 66.
                    int rows = getIntProperty("rows", 2, false);
                    int h = lineHeight * rows;
                    setHeight(Math.max(38, h + 2));
                    break;

                //listbox
                case 8:
                    // The listbox uses size as its row count: size 5 with line height 16 gives
                    // max(38, 82) = 82.
                    rows = getIntProperty("size", 1, false);
                    h = lineHeight * rows;
                    setHeight(Math.max(38, h + 2));
                    break;

                //combobox
                case 9:
                    // A combobox is one fixed row 19 pixels high, whatever the font.
                    setHeight(19);
                    break;
            }
        }
        
        resolveInsets();
    }

    /**
     * Writes the control as one line of text in Courier New at (x, y), with no frame. If textarea
     * chunks normalise to "a" and "b" with a bare newline chunk between them, the result is
     * "[a\lineb] ", using a literal "\line" marker as separator.
     */
    public void paintAsText(int x, int y, Rectangle clip, Graphics graphics) {
        // The font size is rounded to the nearest point, e.g. 11.6 becomes 12.
        Font font = new Font("Courier New", Font.PLAIN, 
                (int) (getFontSize() + 0.5f));
        
        switch (controlType) {

            //---------------------------------------------
            //textarea
            case 7:
                String text = "[";
                for (Iterator it = options.iterator(); it.hasNext();) {
                    Option option = (Option) it.next();
                    String escaped = HtmlText.normalize(
                        option.getText(), false, false, false);
                    // The newline test is on the raw chunk, not the normalised one, and such a
                    // chunk adds nothing.
                    if ("\n".equals(option.getText())) {
                        continue;
                    }
                    text += (escaped + "\\line");
                }
                // Drops the 5-character marker after the last chunk.
                if (text.endsWith("\\line")) {
                    text = text.substring(0, text.length() - 5);
                }
                text += "] ";
                
                graphics.setFont(font);
                graphics.drawString(text, x, y);
                break;
               
            //---------------------------------------------
            //listbox or combobox
            case 8:
            case 9:
                // Each option gets a "*" when selected and a space otherwise: options "a" and "b",
                // with b selected, give "[ a\line  *b ] ".
                String allText = "[ ";
                boolean first = true;
                for (Iterator it = options.iterator(); it.hasNext();) {
                    Option option = (Option) it.next();
                    String escaped = HtmlText.normalize(
                        option.getText(), false, false, false);
                    if (option.isSelected()) {
                        if (first) {
                            // A selected first option replaces the opening space, so the text
                            // starts "[*".
                            allText = "[*";
                        } else {
                            allText += " *";
                        }
                    } else {
                        if (!first) {
                            allText += "  ";
                        }
                    }
                    allText += (escaped + "\\line ");
                    first = false;
                }
                if (allText.endsWith("\\line ")) {
                    allText = allText.substring(0, allText.length() - 6);
                }
                allText += " ] ";
                
                graphics.setFont(font);
                graphics.drawString(allText, x, y);
                
                break;
        }
    }
    
    /**
     * Paints the control with (x, y) as its parent's offset: hidden controls paint nothing,
     * PdfGraphics gets the text form, a PDF device may break the page first. Otherwise a frame is
     * drawn, INPUT and BUTTON go to paintField, and textarea, listbox and combobox draw their
     * options here, with the arrow column and decorations last.
     */
    public void paint(int x, int y, Rectangle clip, Graphics graphics) {

        if (isHidden()) {
            return;
        }
        
        if (laidOut == false) {
            layout();
        }
        
        //for text only
        if (graphics instanceof PdfGraphics) {
            paintAsText(x, y, clip, graphics);
            return;
        }
        
        preparePaint(y, clip, graphics, 0);
        // the margin box corner, where its line placed the control
        x += getLeft();
        y += getTop();
        
        //page break
        if (graphics instanceof PdfDeviceApi) {
            // With page-break-inside: avoid, a control that does not fit on the current page asks
            // the device for a break at its top and paints nothing in this call.
            if (getHeight() > 0) {
                String breakInside = getProperty(
                        "page-break-inside", "auto", false);
                if ("avoid".equalsIgnoreCase(breakInside) && 
                        !((PdfDeviceApi) graphics).fitsTheCurrentPage(
                                (y + offsetY), getHeight())) {
                    ((PdfDeviceApi) graphics).pageBreak(y + offsetY);
                    return;
                }
            }
        }
        
        // Offsets are read only while offsetX is 0 or less, normally on the first paint, and
        // reused afterwards.
        if (offsetX <= 0) {
            int padding = getLeftMargin() + getLeftPadding();
            offsetX = padding;
            
            int margin = getTopMargin() + getTopPadding();
            offsetY = margin;
        }
        
        x = x + offsetX;
        y = y + offsetY;
        // paddX and paddY are the content corner, inside margin, padding and border, e.g. x 100,
        // offsetX 5 and a left border of 1 give paddX 106.
        int paddX = x + getLeftBorder();
        int paddY = y + getTopBorder();
        
        //mirrored direction
        if (isRightToLeft()) {
            paddX = mirrorX(paddX);
            paddY = resolveAbsoluteY(paddY);
        }
        
        boolean scrollIsHidden = false;
        // The old clip is restored at the end only when overflow is hidden, since only then is it
        // changed here.
        Shape oldClip = graphics.getClip();
        if (getKind() == TEXTAREA) {
            String overflow = getProperty("overflow", "visible", false);
            scrollIsHidden = "hidden".equalsIgnoreCase(overflow);
            if (scrollIsHidden) {
                // overflow: hidden clips everything painted after this to the content box and also
                // suppresses the arrow column.
                graphics.setClip(paddX, paddY, getWidth(), getHeight());
            }
        }
        
        //just draw a simple frame and background
        drawBox(paddX, paddY, graphics, getWidth(), null, true);
        //------------------------------------------------
        //draw contents manually
        //------------------------------------------------

        int lineHeight = getLineHeight();
        //text baseline relative to paddY
        int textY = (int) (((getLineHeight() - fontHeight + 1f) / 2f) + fontHeight - 2f);
        
        // disabled counts as set when the attribute is present with any value other than "false"
        // or "off" in any case, so disabled="disabled" disables and disabled="FALSE" does not.
        String disabledData = getProperty("disabled", (String) null, false);
        boolean disabled = (disabledData == null ? false : 
            !("false".equalsIgnoreCase(disabledData) 
                    || "off".equalsIgnoreCase(disabledData)));
        
        // Same rule as disabled; readonly only reaches the PDF form fields, and the drawn text
        // looks the same either way.
        String readonlyData = getProperty("readonly", (String) null, false);
        boolean readonly = (readonlyData == null ? false : 
            !("false".equalsIgnoreCase(readonlyData) 
                    || "off".equalsIgnoreCase(readonlyData)));
        
        // Once layoutField has set a field type, the control paints as a field and returns here,
        // skipping option drawing and the arrow column.
        if (fieldType >= 0) {
            paintField(paddX, paddY, graphics, textY, disabled, readonly);
            drawDecorations(paddX, paddY, graphics, getWidth());
            return;
        }
        
        if (options != null) {
            // Colour and clip are saved, then restored after the switch; the clip keeps option
            // text inside the content box.
            Color oldColor = graphics.getColor();
            Shape oldShape = graphics.getClip();
            graphics.setClip(paddX, paddY, getWidth(), getHeight()); 
            if (disabled) {
                graphics.setColor(Color.lightGray);
            } else {
                graphics.setColor(Color.black);
            }
            
            //set font
            if (getSettings().isPdfGeneration()) {
                ((PD4Device) graphics).setFont(face);
            } else {
                // On screen the face's AWT font is re-derived with its bold and italic flags; PDF
                // output hands the FontFace itself to the device instead.
                Font font = face.getFont();
                int style = 0;
                if (face.isBold()) {
                    style |= Font.BOLD;
                }
                if (face.isItalic()) {
                    style |= Font.ITALIC;
                }
                graphics.setFont(font.deriveFont(style));
            }
            
            switch (controlType) {
    
                //---------------------------------------
                //Textarea
                case 7:
                    // Wrapping stays on for soft (the default), hard, virtual and physical in any
                    // case; any other value turns it off and is also passed to normalize.
                    boolean wrap = true;
                    String wrapTxt = getProperty("wrap", "soft", false);
                    if (!"soft".equalsIgnoreCase(wrapTxt) &&
                        !"hard".equalsIgnoreCase(wrapTxt) &&
                        !"virtual".equalsIgnoreCase(wrapTxt) &&
                        !"physical".equalsIgnoreCase(wrapTxt)) {
                        wrap = false;
                    }

                    //draw text
                    boolean newLineFlag = false;
                    // A newline chunk before any text is skipped; every later one moves down a
                    // line. Chunks "\n", "a", "\n", "b" put a on the first line and b on the
                    // second; chunks with no newline between them are drawn at the same position.
                    for (Iterator it = this.options.iterator(); it.hasNext();) {
                        Option option = (Option) it.next();
                        String escaped = HtmlText.normalize(
                            option.getText(), wrap, false, false);
                        if ("\n".equals(option.getText())) {
                            if (newLineFlag == false) {
                                newLineFlag = true;
                                continue;
                            } else {
                                textY += lineHeight;
                                continue;
                            }
                        }
                        // From the first text on, every newline chunk advances a line.
                        newLineFlag = true;
                        
                        //or draw with word wrapping
                        String bidiText = toBidiText(escaped);
                        // Wrapping only applies when bidi reordering left the text unchanged;
                        // reordered text is drawn as one line.
                        if (wrap && (bidiText != null && bidiText.equals(escaped))) {
                            do {
                                // wrapText returns the head that fits in the width less the
                                // 18-pixel arrow column (none when overflow is hidden); each pass
                                // draws that head, drops it and moves down one line.
                                String str = face.wrapText(bidiText, 
                                        (getWidth() - (scrollIsHidden ? 0 : 18)));

                                //remap text for the PDF font
                                if (getSettings().isPdfGeneration()) {
                                    // For PDF output, text the face cannot show directly is
                                    // remapped with the same face before drawing.
                                    FontFace fontFace = face;
                                    if (fontFace.needsRemapping(str)) {
                                        fontFace = face;
                                        str = fontFace.remap(str);
                                    }
                                }

                                //--- paint single line
                                graphics.drawString(str, 2 + paddX, textY + paddY);
                                //---

                                int dx = str.length();
                                // Whitespace at the break is skipped so the next line does not
                                // start with a space: "ab cd" broken after "ab" continues with
                                // "cd".
                                while (dx < bidiText.length() && 
                                        Character.isWhitespace(bidiText.charAt(dx))) {
                                    dx++;
                                }
                                bidiText = bidiText.substring(dx);
                                textY += lineHeight;
                            } while (bidiText != null && bidiText.length() > 0);
                            // The loop ends one line past the last drawn line; stepping back
                            // leaves newline chunks as the only thing that moves down.
                            textY -= lineHeight;
                            
                        //draw without word wrapping
                        } else {
                            //remap text for the PDF font
                            if (getSettings().isPdfGeneration()) {
                                FontFace fontFace = face;
                                if (fontFace.needsRemapping(bidiText)) {
                                    fontFace = face;
                                    bidiText = fontFace.remap(bidiText);
                                }
                            }

                            //--- paint single line
                            graphics.drawString(bidiText, 2 + paddX, textY + paddY);
                            //---
                            
                        }
                    }
                    
                    //create a plaintext field if necessary.
                    if (getSettings().isPdfGeneration() &&
                            getSettings().isGenerateForms()) {
                        // A textarea field (type 7) is added only for an enabled control; its
                        // value is the first chunk's text, inset 1 pixel, sized from
                        // getPreferredHeight (content width plus horizontal margins and paddings)
                        // and getPreferredWidth (the vertical counterpart), each less 5.
                        if (!disabled) {
                            String value = "";
                            if (options != null && !options.isEmpty()) {
                                value = ((Option) options.get(0)).getText();
                            }
                            ((PD4Device) graphics).addFormElement(7,
                                    new Rectangle(paddX + 1, paddY + 1,
                                    this.getPreferredHeight() - 5, this
                                            .getPreferredWidth() - 5), value, name,
                                    false, options, false, readonly, 1);
                        }
                    }

                    break;
                        
                //---------------------------------------
                //Listbox
                case 8:
                    // Options are drawn one per line from the top; lines past the height are cut
                    // by the clip set above.
                    int lineNum = 0;
                    
                    //write out all values and highlight selected items
                    for (Iterator it = this.options.iterator(); it.hasNext();) {
                        Option option = (Option) it.next();
                        // A selected option gets a bar across the content width, pale when
                        // disabled, with white text; the colour then goes back to the normal text
                        // colour for the next line.
                        if (option.isSelected()) {
                            if (disabled) {
                                graphics.setColor(new Color(191, 215, 237));
                            } else {
                                graphics.setColor(new Color(49, 106, 197));
                            }
                            graphics.fillRect(paddX + 1, paddY + 
                                    (lineNum * lineHeight),
                                    getWidth() - 2, lineHeight);
                            graphics.setColor(Color.white);
                            String escaped = HtmlText.normalize(
                                    option.getText(), false, false, false);
                            
                            //remap text for the PDF font
                            if (getSettings().isPdfGeneration()) {
                                FontFace fontFace = face;
                                if (fontFace.needsRemapping(escaped)) {
                                    fontFace = face;
                                    escaped = fontFace.remap(escaped);
                                }
                            }
                            
                            graphics.drawString(
                                toBidiText(escaped),
                                2 + paddX, textY + paddY);
                            if (disabled) {
                                graphics.setColor(Color.lightGray);
                            } else {
                                graphics.setColor(Color.black);
                            }
                        } else {
                            String escaped = HtmlText.normalize(
                                    option.getText(), false, false, false);
                            
                            //remap text for the PDF font
                            if (getSettings().isPdfGeneration()) {
                                FontFace fontFace = face;
                                if (fontFace.needsRemapping(escaped)) {
                                    fontFace = face;
                                    escaped = fontFace.remap(escaped);
                                }
                            }
                            
                            graphics.drawString(
                                toBidiText(escaped),
                                2 + paddX, textY + paddY);
                        }
                        lineNum++;
                        textY += lineHeight;
                    }
                    
                    // With PDF forms on and the control enabled, a listbox field (type 8) is added
                    // over the drawn lines, inset 1 pixel and sized like the textarea field less
                    // 6.
                    if (getSettings().isPdfGeneration()
                            && getSettings().isGenerateForms()) {
                        if (!disabled) {
                            //write out the listbox
                            int size = getIntProperty("size", 4, false);
                            // Here size defaults to 4, and multiple is only on for the literal
                            // value "true" in any case.
                            wrapTxt = getProperty("multiple", "false", false);
                            boolean multiple = 
                                ("true".equalsIgnoreCase(wrapTxt));
                            ((PD4Device) graphics).addFormElement(
                                8,
                                new Rectangle(paddX + 1, paddY + 1, 
                                this.getPreferredHeight() - 6,
                                this.getPreferredWidth() - 6), 
                                null, name, false, options, multiple, 
                                readonly, size);
                        }
                    }
                    
                    break;

                //---------------------------------------
                //Combobox
                case 9:
                    // Unless an enabled control gets a PDF combobox field, the text of the first
                    // selected option is drawn, or the first option's when none is selected; with
                    // no options nothing is drawn.
                    boolean added = false;
                    
                    //create a combobox field if necessary.
                    if (!getSettings().isPdfGeneration() ||
                            !getSettings().isGenerateForms() || disabled) {
                        //write out the selected value
                        for (Iterator it = this.options.iterator(); it.hasNext();) {
                            Option option = (Option) it.next();
                            if (option.isSelected()) {
                                String escaped = HtmlText
                                        .normalize(option.getText(), false, false,
                                                false);
                                
                                //remap text for the PDF font
                                if (getSettings().isPdfGeneration()) {
                                    FontFace fontFace = face;
                                    if (fontFace.needsRemapping(escaped)) {
                                        fontFace = face;
                                        escaped = fontFace.remap(escaped);
                                    }
                                }
                                
                                //--- paint single line
                                graphics.drawString(toBidiText(escaped),
                                        2 + paddX, textY + paddY);
                                //---

                                added = true;
                                // Only the first selected option is shown; later selected ones are
                                // ignored.
                                break;
                            }
                        }
                        //if none is selected, write out the first one
                        if (!added) {
                            // A fresh iterator reads the first option; the one above is out of
                            // scope here.
                            if (options.iterator().hasNext()) {

                                Option option = (Option) options.iterator()
                                        .next();
                                String escaped = HtmlText
                                        .normalize(option.getText(), false, false,
                                                false);

                                //remap text for the PDF font
                                if (getSettings().isPdfGeneration()) {
                                    FontFace fontFace = face;
                                    if (fontFace.needsRemapping(escaped)) {
                                        fontFace = face;
                                        escaped = fontFace.remap(escaped);
                                    }
                                }
                                
                                //--- paint single line
                                graphics.drawString(toBidiText(escaped),
                                        2 + paddX, textY + paddY);
                                //---
                                
                            }
                        }
                        
                    //Add combobox form element
                    } else {
                        ((PD4Device) graphics).addFormElement(
                            9,
                            new Rectangle(paddX - 1,
                            paddY - 1,
                            this.getPreferredHeight() - 2,
                            this.getPreferredWidth() - 2), null, name, false,
                            options, false, readonly, 1);
                    }
                    
                    break;
                    
            }
            // Restores the clip and colour saved before the switch.
            graphics.setClip(oldShape);
            graphics.setColor(oldColor);
        }

        //paint the drop down button
        if (!scrollIsHidden && 
                (!getSettings().isPdfGeneration()
                    || !getSettings().isGenerateForms() || disabled)) {
            graphics.setColor(new Color(246, 245, 240));
            // An 18-pixel column, full height, at the right edge of the content box.
            graphics.fillRect(paddX + getWidth() - 18, paddY, 
                    18, getHeight());
            if (!disabled) {
                // A combobox shows only the down arrow; textarea and listbox show up at the top
                // and down at the bottom corner, each 17 by 17.
                if (controlType != 9) {
                    // A null from the cache is retried on the next paint; a cached image without
                    // picture data is kept and simply not drawn.
                    if (upArrowImage == null) {
                        String file = ARROW_ICONS[0];
                        upArrowImage = getSettings().getDataCache()
                            .getImage("java:" + file, false);
                    }
                    if (upArrowImage != null && upArrowImage.getImage() != null) {
                        // PD4Device draws the cached image itself; other graphics get the AWT
                        // image scaled to 17 by 17.
                        if (graphics instanceof PD4Device) {
                            ((PD4Device) graphics).drawImage(upArrowImage,
                                paddX + getWidth() - 18, paddY, 17, 17);
                        } else {
                            graphics.drawImage(upArrowImage.getImage(),
                                paddX + getWidth() - 18, paddY, 17, 17, null);
                        }
                    }
                }

                if (downArrowImage == null) {
                    String file = ARROW_ICONS[1];
                    downArrowImage = getSettings()
                        .getDataCache().getImage("java:" + file, false);
                }
                if (downArrowImage != null && downArrowImage.getImage() != null) {
                    if (graphics instanceof PD4Device) {
                        ((PD4Device) graphics).drawImage(downArrowImage, 
                            paddX + getWidth() - 18, 
                            paddY + getHeight() - 18, 17, 17);
                    } else {
                        graphics.drawImage(downArrowImage.getImage(), 
                            paddX + getWidth() - 18, 
                            paddY + getHeight() - 18, 17, 17, null);
                    }
                }
            }
        }
        
        // Restored before the decorations, so they are not cut by the overflow clip.
        if (scrollIsHidden) {
            graphics.setClip(oldClip);
        }
        
        drawDecorations(paddX, paddY, graphics, getWidth());
        
    }

    /**
     * Passes the table and cycleIndex to each option, which replaces its $[key] placeholders and
     * skips the work when called again with the same index.
     */
    public void applyReplacements(Map table, int cycleIndex) {
        for (Iterator it = options.iterator(); it.hasNext();) {
            Option option = (Option) it.next();
            option.applyReplacements(table, cycleIndex);
        }
    }
    
    /**
     * Widest option text in pixels with the current face, never less than 10; it needs face, so it
     * only runs after layout() has read it.
     */
    private int maxOptionWidth() {
        int result = 10;
        for (Iterator it = options.iterator(); it.hasNext();) {
            Option option = (Option) it.next();
            result = Math.max(result, face.stringWidth(option.getText()));
        }
        return result;
    }

    /**
     * Collects text chunks as options; for a select, chunks whose parentNode is the same element
     * are merged into one Option.
     */
    public void addOption(String value, 
            String displayText, String selected, Element parentNode) {
        
        //textarea: every text chunk becomes its own unselected option
        if (getKind() == TEXTAREA) {
            // Textarea chunks are never selected and carry no node, so none are merged.
            Option option = new Option(value, displayText, false, null);
            options.add(option);
            
        //merge text belonging to the same option node
        } else {
            // selected counts as on when it is non-null, whatever its value; only the chunk that
            // creates an option sets it.
            boolean isSelected = false;
            if (selected != null) {
                isSelected = true;
            }

            // If several options match, the last one found wins.
            Option existingOption = null;
            for (Iterator it = options.iterator(); it.hasNext();) {
                Option option = (Option) it.next();
                if (option.getNode() == parentNode) {
                    existingOption = option;
                }
            }
            if (existingOption == null) {
                Option option = new Option(value, displayText, isSelected, 
                        parentNode);
                options.add(option);
            } else {
                // An empty chunk is not appended, so no lone space is added; others are joined
                // with one space, e.g. "Red" then "wine" give "Red wine".
                if (!"".equals(value)) {
                    existingOption.appendText(value);
                }
            }            
        }
    }    

    /**
     * Reads "width" as a length relative to the area's reference width. A negative result
     * leaves the width unchanged.
     */
    public void layout(LayoutArea area, int mode) {
        // Runs the full layout first, then only the width can change here.
        layout();
        // Only with a width style present; otherwise the width from layout() stays.
        if (getStyleObject("width", false) != null) {
            int width = (int) getLengthAttribute("width", 
                    area.getReferenceWidth(), -1.0f);
            if (width >= 0) {
                setWidth(width);
            }
        }
    }
    
    /**
     * fieldName always takes the given name; name keeps the name attribute when there is one and
     * only falls back to this value.
     */
    public void setName(String name) {
        this.fieldName = name;
        if (this.name == null) {
            this.name = name;
        }
    }

    /**
     * Null, empty text, or any text when Arabic conversion is disabled, comes back unchanged;
     * otherwise BidiText reorders it for the element's direction (RTL flag or 0), and callers
     * compare the result with the input to see whether reordering happened.
     */
    private String toBidiText(String str) {
        if ((str == null) || (str.length() < 1) 
                || getSettings().disableArabicConversion()) {
            return str;
        } else {
            BidiText bidiStr = new BidiText(
                    str, isRightToLeft() ? BidiText.RTL : 0);
            return bidiStr.reorder();
        }
    }
    
    /**
     * Field type and size of an INPUT or BUTTON from its type attribute: text and password fields
     * are "size" (20) letters "A" wide and one line high, check boxes and radio buttons 13 square,
     * buttons as wide as their label, hidden fields take no room.
     */
    private void layoutField() {
        // The type defaults to "submit" for BUTTON and "text" for INPUT and is lowercased, so
        // "CheckBox" matches; unknown types such as "email" become text fields.
        String type = getProperty("type", getKind() == BUTTON ? "submit" : "text", false).toLowerCase();
        if ("password".equals(type)) {
            fieldType = PD4PdfBase.PASSWORD_TYPE;
        } else if ("checkbox".equals(type)) {
            fieldType = PD4PdfBase.CHECKBOX_TYPE;
        } else if ("radio".equals(type)) {
            fieldType = PD4PdfBase.RADIO_TYPE;
        } else if ("hidden".equals(type)) {
            fieldType = PD4PdfBase.HIDDEN_TYPE;
        } else if ("reset".equals(type)) {
            fieldType = PD4PdfBase.RESET_TYPE;
        } else if ("submit".equals(type) || "button".equals(type)) {
            fieldType = PD4PdfBase.BUTTON_TYPE;
        } else {
            fieldType = PD4PdfBase.TEXT_TYPE;
        }
        // Line height drives the button and text field heights below.
        int lineHeight = getLineHeight();
        switch (fieldType) {
            case PD4PdfBase.CHECKBOX_TYPE:
            case PD4PdfBase.RADIO_TYPE:
                setWidth(13);
                setHeight(13);
                break;
            case PD4PdfBase.HIDDEN_TYPE:
                setWidth(0);
                setHeight(0);
                break;
            case PD4PdfBase.BUTTON_TYPE:
            case PD4PdfBase.RESET_TYPE:
                // Buttons are label width plus 16 by line height plus 6, e.g. a 40-pixel label
                // with line height 16 gives 56 by 22.
                setWidth(face.stringWidth(getFieldLabel()) + 16);
                setHeight(lineHeight + 6);
                break;
            default:
                // An "A" 7 wide and size 10 give 75; line height 14 gives max(19, 18) = 19 high.
                setWidth(face.stringWidth("A") * getStyle("size", 20) + 5);
                setHeight(Math.max(19, lineHeight + 4));
        }
    }

    /**
     * The value of a field, for a button its label: a BUTTON's text, else "Submit" or "Reset" when
     * it has none.
     */
    private String getFieldLabel() {
        // A value attribute wins; a BUTTON without one uses the trimmed text of its direct
        // TextElement children, and whitespace-only text counts as none.
        String value = getProperty("value", (String) null, false);
        if (value == null && getKind() == BUTTON) {
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < getChildCount(); i++) {
                if (getChild(i) instanceof TextElement) {
                    text.append(((TextElement) getChild(i)).getText());
                }
            }
            value = text.toString().trim().length() > 0 ? text.toString().trim() : null;
        }
        // The "Submit" or "Reset" defaults apply to INPUT and BUTTON alike when no label was
        // found.
        if (value == null && fieldType == PD4PdfBase.BUTTON_TYPE) {
            value = "Submit";
        } else if (value == null && fieldType == PD4PdfBase.RESET_TYPE) {
            value = "Reset";
        }
        // Never null, so callers can measure and draw it directly.
        return value == null ? "" : value;
    }

    /**
     * Paints an INPUT or BUTTON: with PDF forms on, a form field of its type holding its value
     * (check boxes and radio buttons their checked state, a submit button the action and method of
     * its FORM), buttons drawn below theirs; else a drawn field, box, circle or button. A hidden
     * input paints nothing.
     */
    private void paintField(int x, int y, Graphics g, int textY, boolean disabled, boolean readonly) {
        // checked counts when present with any value other than "false" in any case; unlike
        // disabled, "off" counts as checked.
        String checkedData = getProperty("checked", (String) null, false);
        boolean checked = checkedData != null && !"false".equalsIgnoreCase(checkedData);
        // Hidden inputs return before any PDF field is added, so they emit nothing.
        if (fieldType == PD4PdfBase.HIDDEN_TYPE) {
            return;
        }
        // The PDF field covers the content box; its value defaults to "on" for check boxes and
        // radio buttons, empty for text and password, and the label for buttons, with an explicit
        // value attribute winning.
        if (getSettings().isPdfGeneration() && getSettings().isGenerateForms() && !disabled) {
            List submit = null;
            // For a submit button with an action, the action is resolved against the document
            // base; if that fails it is kept as written. submit then holds the action and the
            // method, which defaults to get.
            String action = getStyle("action", (String) null, true);
            if (fieldType == PD4PdfBase.BUTTON_TYPE && action != null) {
                try {
                    action = new java.net.URL(getDocument().getBase(), action).toString();
                } catch (java.net.MalformedURLException e) {
                    // kept as written
                }
                submit = new ArrayList();
                submit.add(action);
                submit.add(getStyle("method", "get", true));
            }
            ((PD4Device) g).addFormElement(fieldType, new Rectangle(x, y, getWidth(), getHeight()),
                    getProperty("value", fieldType == PD4PdfBase.CHECKBOX_TYPE || fieldType == PD4PdfBase.RADIO_TYPE
                            ? "on" : (fieldType == PD4PdfBase.TEXT_TYPE || fieldType == PD4PdfBase.PASSWORD_TYPE
                            ? "" : getFieldLabel()), false),
                    name, checked, submit, false, readonly, 1);
            // Only buttons go on to be drawn beneath their PDF field; other types are shown by the
            // field alone.
            if (fieldType != PD4PdfBase.BUTTON_TYPE && fieldType != PD4PdfBase.RESET_TYPE) {
                return;
            }
        }
        int w = getWidth();
        int h = getHeight();
        Color oldColor = g.getColor();
        Shape oldClip = g.getClip();
        // Buttons get a filled light background first, then the outline.
        if (fieldType == PD4PdfBase.BUTTON_TYPE || fieldType == PD4PdfBase.RESET_TYPE) {
            g.setColor(new Color(236, 233, 216));
            g.fillRect(x, y, w, h);
        }
        g.setColor(disabled ? Color.lightGray : Color.gray);
        // Radio buttons are circles with a filled dot inset 3 pixels, e.g. a 7 by 7 dot in a
        // 13-square field.
        if (fieldType == PD4PdfBase.RADIO_TYPE) {
            g.drawOval(x, y, w - 1, h - 1);
            if (checked) {
                g.fillOval(x + 3, y + 3, w - 6, h - 6);
            }
        } else {
            g.drawRect(x, y, w - 1, h - 1);
        }
        if (fieldType == PD4PdfBase.CHECKBOX_TYPE) {
            if (checked) {
                // Tick from the left middle to the bottom centre to the top right: in a 13-square
                // field at the origin, (3,6) to (5,9) to (9,3).
                g.drawLine(x + 3, y + h / 2, x + w / 2 - 1, y + h - 4);
                g.drawLine(x + w / 2 - 1, y + h - 4, x + w - 4, y + 3);
            }
        } else if (fieldType != PD4PdfBase.RADIO_TYPE) {
            String text = getFieldLabel();
            if (fieldType == PD4PdfBase.PASSWORD_TYPE) {
                // Each character other than a line terminator becomes "*", e.g. "abc" gives "***".
                text = text.replaceAll(".", "*");
            }
            if (getSettings().isPdfGeneration()) {
                ((PD4Device) g).setFont(face);
            } else {
                g.setFont(face.getFont());
            }
            int textX = x + 2;
            if (fieldType == PD4PdfBase.BUTTON_TYPE || fieldType == PD4PdfBase.RESET_TYPE) {
                // Button labels are centred, e.g. field width 56 and label 40 put the text at x +
                // 8.
                textX = x + (w - face.stringWidth(text)) / 2;
            }
            g.setColor(disabled ? Color.lightGray : Color.black);
            g.setClip(x, y, w, h);
            // The line is centred in the field height: a 19-high field with line height 15 moves
            // it down (19 - 15) / 2 = 2 before adding textY.
            g.drawString(toBidiText(text), textX, y + (h - getLineHeight()) / 2 + textY);
            g.setClip(oldClip);
        }
        g.setColor(oldColor);
    }

    private void setText(String text) {
        this.text = text;
    }

//----------------------
    public static class Option {

        /**
         * One select entry, or one textarea chunk; text is what is drawn and used for form values,
         * after any placeholder replacement.
         */
        private String text;
        private String originalText;
        private String displayText;
        private Element node;
        private boolean selected;
        /**
         * Index of the last replacement pass, -1 so a first call with any other index runs.
         */
        private int lastReplacementHash = -1;
        private boolean displayFollowsText = false;
        
        public Option(String text, String displayText, 
                boolean selected, Element node) {
            this.text = text;
            this.displayText = displayText;
            this.selected = selected;
            this.node = node;
            // A null text becomes empty after construction.
            if (text == null) {
                this.text = "";
            }
            // Without its own display text, the display text tracks text through appendText and
            // applyReplacements.
            if (displayText == null) {
                this.displayFollowsText = true;
                this.displayText = text;
            }
        }
        
        /**
         * Appended chunks are joined with a single space.
         */
        public void appendText(String text) {
            if (this.text == null) {
                this.text = text;
            } else {
                this.text += " " + text;
            }
            if (this.displayFollowsText) {
                this.displayText = this.text;
            }
        }

        /**
         * Replacing $[key] placeholders from the table, e.g. {"n" = "5"} turns "Qty $[n]" into
         * "Qty 5".
         */
        public void applyReplacements(Map table, int hash) {
            // The text at the first call is kept, and every pass starts from it, so repeated
            // passes do not stack.
            if (originalText == null) {
                originalText = text;
            }
            // A pass with the same index as the last is skipped.
            if (hash != lastReplacementHash) {
                String modified = originalText;
                for (Iterator it = table.keySet().iterator(); it.hasNext();) {
                    String key = (String) it.next();
                    String replacement = (String) table.get(key);
                    modified = PdfStringUtils.replace(
                        modified, "$[" + key + "]", replacement);
                }
                text = modified;
                lastReplacementHash = hash;
            }
            if (displayFollowsText) {
                displayText = text;
            }
        }

        public Element getNode() {
            return node;
        }
        
        public String getText() {
            return text;
        }

        public String getDisplayText() {
            return displayText;
        }

        public boolean isSelected() {
            return selected;
        }
        
    }

}
