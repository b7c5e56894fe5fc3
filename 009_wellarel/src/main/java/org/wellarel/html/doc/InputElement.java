/*
 * Models an HTML form control (a multi-line text area, a list box or a drop-down list) that sizes
 * itself from its options and attributes and paints them either as text on screen or into a PDF
 * device. Content arrives through addOption, which builds the Option list that computeSize, paint,
 * drawPlainText and substituteVariables all read. computeSize derives inputType, the content text
 * and the box dimensions, and the size getters and paint call it first while layoutDone is false.
 * paint then draws the background, the option text, an optional AcroForm field, the arrow strip
 * and the border in that order.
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

import org.wellarel.font.FontMetrics2;
import org.wellarel.html.doc.bidi.BidiConverter;
import org.wellarel.html.doc.view.ImageIcon;
import org.wellarel.html.util.AttributeSet;
import org.wellarel.melvatro.pdf.FormDevice;
import org.wellarel.melvatro.pdf.PD4Device;
import org.wellarel.melvatro.pdf.PageBreakDevice;
import org.wellarel.melvatro.pdf.StringUtil;

public class InputElement
        extends BranchElement
{
  private boolean layoutDone = false;
  // 7: text area, 8: list box, 9: drop-down list
  private int inputType;

  /**
   * Holds text chunks for a text area and one entry per option element for a list, in insertion
   * order.
   */
  private List options = new ArrayList();

  /**
   * Read from the name attribute when the instance is created; setClassName may fill it in later
   * if it is still null.
   */
  private String formName = getAttributeValue("name", null, false);

  /**
   * Loaded lazily on first paint from the data cache and then reused for later paints.
   */
  private ImageIcon upArrowImage;
  private ImageIcon downArrowImage;

  public InputElement(Element parentElement,
                      HashMap attributes,
                      Styles styleParser,
                      Document document,
                      CssStyleMap inherited)
  {
    super(parentElement, attributes, styleParser, document, inherited);
  }

  @Override
  public String toString()
  {
    return "InputElement(" + getElementType() + ") " + displayName;
  }

  @Override
  public int getHeight()
  {
    // Size is recomputed on every call while layoutDone is false, so width and height always
    // reflect the current options.
    if (!layoutDone)
    {
      computeSize();
    }
    return getContentHeight() +
            getPaddingTop() + getBorderTop() +
            getPaddingBottom() + getBorderBottom();
  }

  @Override
  public int getWidth()
  {
    if (!layoutDone)
    {
      computeSize();
    }
    return getContentWidth() +
            getPaddingLeft() + getBorderLeft() +
            getPaddingRight() + getBorderRight();
  }

  public int getBaseline()
  {
    if (!layoutDone)
    {
      computeSize();
    }
    // Adds top and bottom padding to the content height and subtracts the font descent to give the
    // text baseline offset.
    return getPaddingTop() + getPaddingBottom() + getContentHeight() - fontMetrics.getDescent();
  }

  private void computeSize()
  {
    // Called for its side effect before fontMetrics is used below.
    getFontSize();
    if (getElementType() == TEXT_TYPE)
    {
      inputType = 7;
    }
    else if (getElementType() == SELECT_TYPE)
    {
      // A size of 1 (the default) gives a drop-down and anything above it gives a list box; a size
      // below 1 leaves inputType at its previous value, which is 0 initially, and then no layout
      // case matches.
      int size = getIntAttribute("size", 1, false);
      if (size == 1)
      {
        inputType = 9;
      }
      else if (size > 1)
      {
        inputType = 8;
      }
    }

    // The element's text is the concatenation of every option value with no separator.
    String textValue = "";
    Option option;
    for (Iterator itr = options.iterator(); itr.hasNext();)
    {
      option = (Option) itr.next();
      textValue += option.getValue();
    }
    setText(textValue);

    // Width is derived only when nothing has set it yet, so a width applied earlier through
    // applyAttributes is kept.
    if (getContentWidth() <= 0)
    {
      int widthAttr = getIntAttribute("width", -1);
      if (widthAttr >= 0)
      {
        setBoxWidth(widthAttr);
      }
      else
      {
        switch (inputType)
        {
          case 7:
            boolean overflowHidden = false;
            if (getElementType() == TEXT_TYPE)
            {
              String overflowAttr = getAttributeValue("overflow", "visible", false);
              if ("hidden".equalsIgnoreCase(overflowAttr))
              {
                overflowHidden = true;
              }
            }

            // Example: with a width of 7.2 for "A" and the default 20 cols, the box is 144 + 17 +
            // 5 = 166, or 144 + 5 = 149 when overflow is hidden and no scroll strip is drawn.
            int cols = getIntAttribute("cols", 20);
            setBoxWidth((int) (fontMetrics.preciseStringWidth("A") * cols) +
                    (overflowHidden ? 0 : 17) + 5);
            break;
          case 9:
          case 8:
            // Example: option widths of 40 and 62 give 62 + 17 + 5 = 84.
            setBoxWidth(maxOptionWidth() + 17 + 5);
            break;
        }
      }
    }

    int heightAttr = getIntAttribute("height", -1);
    if (heightAttr >= 0)
    {
      setContentHeight(heightAttr);
    }
    else
    {
      int lineHeight = getLineHeight();
      switch (inputType)
      {
        case 7:
          // Example: a line height of 14 with the default 2 rows gives 14 * 2 + 2 = 30, which is
          // raised to the floor of 38.
          setContentHeight(Math.max(38, lineHeight *
                  getIntAttribute("rows", 2, false) + 2));
          break;
        case 8:
          setContentHeight(Math.max(38, lineHeight *
                  getIntAttribute("size", 1, false) + 2));
          break;
        case 9:
          setContentHeight(19);
          break;
      }
    }

    applyLayout(this, true);
  }

  /**
   * Renders a one-line text form of the control in a Courier New font whose size is rounded to the
   * nearest point, so 11.6 becomes 12; paint uses it for a FormDevice.
   */
  public void drawPlainText(int x, int y, Rectangle clip, Graphics g)
  {
    Font monoFont = new Font("Courier New", Font.PLAIN, (int) (getFontSize() + 0.5f));
    switch (inputType)
    {
      case 7:
        // Text area chunks are joined with the \line separator, newline-only chunks are dropped,
        // and the trailing separator is cut off before the closing bracket.
        String value = "[";
        Option option;
        for (Iterator itr = options.iterator(); itr.hasNext();)
        {
          option = (Option) itr.next();
          String oneLineValue = TextElement.formatText(option.getValue(), false, false, false);
          if ("\n".equals(option.getValue()))
          {
            continue;
          }
          value += oneLineValue + "\\line";
        }
        if (value.endsWith("\\line"))
        {
          value = value.substring(0, value.length() - 5);
        }
        value += "] ";
        g.setFont(monoFont);
        g.drawString(value, x, y);
        break;
      case 9:
      case 8:
        // Each option row is marked with an asterisk when selected. Example: A unselected and B
        // selected give "[ A\line  *B ] ". A selected first option replaces the opening "[ " with
        // "[*".
        value = "[ ";
        boolean firstLine = true;
        for (Iterator itr = options.iterator(); itr.hasNext();)
        {
          option = (Option) itr.next();
          String oneLineValue = TextElement.formatText(option.getValue(), false, false, false);
          if (option.isSelected())
          {
            if (firstLine)
            {
              value = "[*";
            }
            else
            {
              value += " *";
            }
          }
          else
          {
            if (!firstLine)
            {
              value += "  ";
            }
          }
          value += oneLineValue + "\\line ";
          firstLine = false;
        }
        if (value.endsWith("\\line "))
        {
          value = value.substring(0, value.length() - 6);
        }
        value += " ] ";
        g.setFont(monoFont);
        g.drawString(value, x, y);
        break;
    }
  }

  @Override
  public void paint(int x, int y, Rectangle clip, Graphics g)
  {
    if (isHidden())
    {
      return;
    }

    if (!layoutDone)
    {
      computeSize();
    }

    // A FormDevice receives only the plain-text form, and nothing else is painted.
    if (g instanceof FormDevice)
    {
      drawPlainText(x, y, clip, g);
      return;
    }

    paintChildren(y, clip, g, 0);

    // When page-break-inside is avoid and the content does not fit, a page break is requested and
    // painting stops here, so the whole control is painted on the following page rather than
    // split.
    if (g instanceof PageBreakDevice)
    {
      int height = getContentHeight();
      if ((height > 0) &&
              "avoid".equalsIgnoreCase(getAttributeValue("page-break-inside", "auto", false)))
      {
        if (!((PageBreakDevice) g).fitsTheCurrentPage(y + getTopOffset(), height))
        {
          ((PageBreakDevice) g).pageBreak(y + getTopOffset());
          // stop painting in this iteration
          return;
        }
      }
    }

    if (getBoxWidth() <= 0)
    {
      setHorizontalPadding(getPaddingLeft() + getPaddingRight());
      setVerticalPadding(getPaddingTop() + getPaddingBottom());
    }
    x += getLeftOffset();
    y += getTopOffset();
    x += getLeftMargin();
    y += getTopMargin();

    if (getPositionType() == 1)
    {
      x = computeLeftPosition(x);
      y = computeTopPosition(y);
    }

    Shape oldClip = g.getClip();
    boolean overflowHidden = false;
    // Overflow hidden clips drawing to the content box. The same flag later narrows nothing for
    // the scroll strip and suppresses the arrows, and the old clip is restored near the end.
    if (getElementType() == TEXT_TYPE)
    {
      String overflowAttr = getAttributeValue("overflow", "visible", false);
      if ("hidden".equalsIgnoreCase(overflowAttr))
      {
        g.setClip(x, y, getContentWidth(), getContentHeight());
        overflowHidden = true;
      }
    }

    paintBackground(x, y, g, getContentWidth(), null, true);

    int lineHeight = getLineHeight();
    int fx = 2;
    // Centres the text vertically within one line. Example: line height 16 and ascent 12 give (16
    // - 12 + 1) / 2 + 12 - 2 = 12.5, which truncates to 12.
    int fy = (int) ((getLineHeight() - ascent + 1F) / 2F + ascent - 2F);

    // An attribute counts as on when present with any value except "false" or "off", compared
    // without case; disabled="disabled" is on and disabled="OFF" is off.
    String disabledAttr = getAttributeValue("disabled", null, false);
    boolean disabled = false;
    if ((disabledAttr != null) &&
            !"false".equalsIgnoreCase(disabledAttr) && !"off".equalsIgnoreCase(disabledAttr))
    {
      disabled = true;
    }
    String readOnlyAttr = getAttributeValue("readonly", null, false);
    boolean readOnly = false;
    if ((readOnlyAttr != null) &&
            !"false".equalsIgnoreCase(readOnlyAttr) && !"off".equalsIgnoreCase(readOnlyAttr))
    {
      readOnly = true;
    }

    if (options != null)
    {
      // Colour and clip are saved here and restored after the option text is drawn, so later
      // drawing is not clipped to the content box.
      Color prevColor = g.getColor();
      Shape contentClip = g.getClip();
      g.setClip(x, y, getContentWidth(), getContentHeight());
      if (disabled)
      {
        g.setColor(Color.lightGray);
      }
      else
      {
        g.setColor(Color.black);
      }
      Font font;
      // PDF output takes the font straight from fontMetrics; other devices get an AWT font derived
      // with the bold and italic flags.
      if (getContext().isPdfGeneration())
      {
        ((PD4Device) g).setFont(fontMetrics);
      }
      else
      {
        font = fontMetrics.getFont();
        int style = 0;
        if (fontMetrics.isBold())
        {
          style |= Font.BOLD;
        }
        if (fontMetrics.isItalic())
        {
          style |= Font.ITALIC;
        }
        g.setFont(font.deriveFont(style));
      }

      Option option;
      String value;
      int i = 0;
      switch (inputType)
      {
        case 7:
          boolean wrap = true;
          // Wrapping is on for soft (the default), hard, virtual and physical, and off for any
          // other value.
          String wrapAttr = getAttributeValue("wrap", "soft", false);
          if (!"soft".equalsIgnoreCase(wrapAttr) && !"hard".equalsIgnoreCase(wrapAttr) &&
                  !"virtual".equalsIgnoreCase(wrapAttr) && !"physical".equalsIgnoreCase(wrapAttr))
          {
            wrap = false;
          }

          boolean firstLine = true;
          for (Iterator itr = options.iterator(); itr.hasNext();)
          {
            option = (Option) itr.next();
            String plainValue = TextElement.formatText(option.getValue(), wrap, false, false);

            // Newline-only chunks act as line breaks between text chunks; a leading one is dropped
            // so the first line starts at the top.
            if ("\n".equals(option.getValue()))
            {
              // a leading newline is skipped
              if (firstLine)
              {
                firstLine = false;
                continue;
              }

              // draw empty line
              fy += lineHeight;
              continue;
            }
            firstLine = false;

            // apply bidi
            value = convertBidi(plainValue);

            // Wrapping applies only when bidi conversion left the text unchanged; converted text
            // is drawn as one line.
            if (wrap && value != null && value.equals(plainValue))
            {
              for (; ;)
              {
                // max line width is: control width - scroll bar width
                int length;
                // wrapText returns the prefix that fits, which is drawn; the whitespace after it
                // is skipped and the rest is wrapped on the next line.
                String line = fontMetrics.wrapText(value, getContentWidth() -
                        (overflowHidden ? 0 : 18));
                if (getContext().isPdfGeneration())
                {
                  if (FontMetrics2.needsConversion(line))
                  {
                    line = fontMetrics.convert(line);
                  }
                }
                g.drawString(line, fx + x, fy + y);
                length = line.length();
                // skip spaces
                while ((length < value.length()) &&
                        Character.isWhitespace(value.charAt(length)))
                {
                  length++;
                }
                value = value.substring(length);

                // change line
                fy += lineHeight;
                if ((null == value) || (value.length() <= 0))
                {
                  break;
                }
              }

              // cancel last change line
              fy -= lineHeight;
            }
            else
            {
              if (getContext().isPdfGeneration())
              {
                if (FontMetrics2.needsConversion(value))
                {
                  value = fontMetrics.convert(value);
                }
              }
              g.drawString(value, fx + x, fy + y);
            }
          }

          // add field for the acroform
          if (getContext().isPdfGeneration() && getContext().isGenerateForms() && !disabled)
          {
            value = "";
            // submit the first value
            if ((options != null) && !options.isEmpty())
            {
              value = ((Option) options.get(0)).getValue();
            }

            ((PD4Device) g).addFormElement(7,
                    new Rectangle(x + 1, y + 1, getWidth() - 5, getHeight() - 5),
                    value, formName, false, options, false, readOnly, 1);
          }
          break;

        case 8:
          // Every option gets its own row, and i counts rows so the highlight rectangle of a
          // selected option lines up with its text at fy.
          for (Iterator itr = options.iterator(); itr.hasNext();)
          {
            option = (Option) itr.next();
            if (!option.isSelected())
            {
              value = TextElement.formatText(option.getValue(), false, false, false);
              if (getContext().isPdfGeneration())
              {
                if (FontMetrics2.needsConversion(value))
                {
                  value = fontMetrics.convert(value);
                }
              }
              g.drawString(convertBidi(value), fx + x, fy + y);
            }
            else
            {
              if (disabled)
              {
                g.setColor(new Color(0xbf, 0xd7, 0xed));
              }
              else
              {
                g.setColor(new Color(0x31, 0x6a, 0xc5));
              }
              // Selected rows get a filled highlight, paler when disabled, with white text; the
              // normal text colour is restored afterwards for the following rows.
              g.fillRect(x + 1, y + i * lineHeight, getContentWidth() - 2, lineHeight);
              g.setColor(Color.white);
              value = TextElement.formatText(option.getValue(), false, false, false);
              if (getContext().isPdfGeneration())
              {
                if (FontMetrics2.needsConversion(value))
                {
                  value = fontMetrics.convert(value);
                }
              }
              g.drawString(convertBidi(value), fx + x, fy + y);
              if (disabled)
              {
                g.setColor(Color.lightGray);
              }
              else
              {
                g.setColor(Color.black);
              }
            }
            i++;
            fy += lineHeight;
          }

          // add selection element for the acroform
          if (getContext().isPdfGeneration() && getContext().isGenerateForms() && !disabled)
          {
            // The form field defaults to 4 visible rows here, unlike the layout default of 1, and
            // multiple selection is on only for the exact value "true" in any case.
            int size = getIntAttribute("size", 4, false);
            String multiAttr = getAttributeValue("multiple", "false", false);

            ((PD4Device) g).addFormElement(8,
                    new Rectangle(x + 1, y + 1, getWidth() - 6, getHeight() - 6),
                    null, formName, false, options, "true".equalsIgnoreCase(multiAttr), readOnly, size);
          }
          break;

        case 9:
          // add combo for the acroform
          if (getContext().isPdfGeneration() && getContext().isGenerateForms() && !disabled)
          {
            ((PD4Device) g).addFormElement(9,
                    new Rectangle(x - 1, y - 1, getWidth() - 2, getHeight() - 2),
                    null, formName, false, options, false, readOnly, 1);
            break;
          }
          // The drop-down shows the first selected option, falls back to the first option when
          // none is selected, and shows nothing when the list is empty.
          boolean oneFound = false;
          for (Iterator itr = options.iterator(); itr.hasNext();)
          {
            option = (Option) itr.next();
            if (!option.isSelected())
            {
              continue;
            }
            value = TextElement.formatText(option.getValue(), false, false, false);
            if (getContext().isPdfGeneration())
            {
              if (FontMetrics2.needsConversion(value))
              {
                value = fontMetrics.convert(value);
              }
            }
            g.drawString(convertBidi(value), fx + x, fy + y);
            oneFound = true;
            break;
          }

          if (!oneFound)
          {
            Iterator itr = options.iterator();
            if (itr.hasNext())
            {
              option = (Option) itr.next();
              value = TextElement.formatText(option.getValue(), false, false, false);
              if (getContext().isPdfGeneration())
              {
                if (FontMetrics2.needsConversion(value))
                {
                  value = fontMetrics.convert(value);
                }
              }
              g.drawString(convertBidi(value), fx + x, fy + y);
            }
          }
          break;
      }

      g.setClip(contentClip);
      g.setColor(prevColor);
    }

    // draw arrow
    if (!overflowHidden && (!getContext().isPdfGeneration() || !getContext().isGenerateForms() || disabled))
    {
      g.setColor(new Color(0xf6, 0xf5, 0xf0));
      g.fillRect(x + getContentWidth() - 18, y, 18, getContentHeight());
      if (!disabled)
      {
        // The up arrow is omitted for the drop-down, which shows only the down arrow.
        if (inputType != 9)
        {
          if (upArrowImage == null)
          {
            String path = iconPaths[0];
            // Icons are fetched from the data cache with a "java:" prefix on the resource path; a
            // missing icon or image simply skips drawing.
            upArrowImage = getContext().getDataCache().getImage("java:" + path, false);
          }
          if ((upArrowImage != null) && (upArrowImage.getImage() != null))
          {
            // PD4Device draws the ImageIcon through its own method, while other Graphics draw the
            // underlying AWT image.
            if (g instanceof PD4Device)
            {
              ((PD4Device) g).drawImage(upArrowImage,
                      x + getContentWidth() - 18, y, 17, 17);
            }
            else
            {
              g.drawImage(upArrowImage.getImage(),
                      x + getContentWidth() - 18, y, 17, 17, null);
            }
          }
        }

        if (downArrowImage == null)
        {
          String path = iconPaths[1];
          downArrowImage = getContext().getDataCache().getImage("java:" + path, false);
        }
        if ((downArrowImage != null) && (downArrowImage.getImage() != null))
        {
          if (g instanceof PD4Device)
          {
            ((PD4Device) g).drawImage(downArrowImage,
                    x + getContentWidth() - 18, y + getContentHeight() - 18, 17, 17);
          }
          else
          {
            g.drawImage(downArrowImage.getImage(),
                    x + getContentWidth() - 18, y + getContentHeight() - 18, 17, 17, null);
          }
        }
      }
    }

    if (overflowHidden)
    {
      g.setClip(oldClip);
    }

    int width = getContentWidth();
    paintBorder(x, y, g, width);
  }

  /**
   * Forwards the variables to every option, and each option decides whether this substitution pass
   * has already been applied.
   */
  @Override
  public void substituteVariables(Map variables, int substitutionId)
  {
    Option option;
    for (Iterator itr = options.iterator(); itr.hasNext();)
    {
      option = (Option) itr.next();
      option.applySubstitutions(variables, substitutionId);
    }
  }

  private int maxOptionWidth()
  {
    // Starts from 10, so an empty or very narrow option list still gets a minimum width.
    int maxWidth = 10;
    for (Iterator itr = options.iterator(); itr.hasNext();)
    {
      Option option = (Option) itr.next();
      maxWidth = Math.max(maxWidth, fontMetrics.stringWidth(option.getValue()));
    }
    return maxWidth;
  }

  public void addOption(String value, String displayText, String selectAttr, Element owner)
  {

    // Text area content is appended as a new chunk on every call, with no owner and never
    // selected.
    if (getElementType() == TEXT_TYPE)
    {
      Option option = new Option(value, displayText, false, null);
      options.add(option);
      return;
    }

    // Any non-null selectAttr marks the option selected, whatever its value.
    boolean selected = false;
    if (selectAttr != null)
    {
      selected = true;
    }
    Option foundOption = null;
    Option option;
    // The loop does not stop at a match, so the last option with the same owner is the one reused.
    for (Iterator itr = options.iterator(); itr.hasNext();)
    {
      option = (Option) itr.next();
      if (option.getOwner() == owner)
      {
        foundOption = option;
      }
    }
    if (foundOption == null)
    {
      Option newOption = new Option(value, displayText, selected, owner);
      options.add(newOption);
    }
    else
    {
      // Further text for an existing option is joined with a space; empty strings are ignored.
      if (!"".equals(value))
      {
        foundOption.appendValue(value);
      }
    }
  }

  @Override
  public void applyAttributes(AttributeSet newElement, int skipLevel)
  {
    // Only an element that already has a width attribute is resized; the width is resolved against
    // newElement's value, and a negative result is ignored.
    if (getAttribute("width") != null)
    {
      int width = (int) getFloatAttribute("width", newElement.getValue(), -1);
      if (width >= 0)
      {
        setBoxWidth(width);
      }
    }
  }

  @Override
  public void setClassName(String className)
  {
    this.className = className;
    // if form name is not set then use the class name instead
    if (formName == null)
    {
      // The class name becomes the form field name only when no name attribute was given.
      formName = className;
    }
  }

  private String convertBidi(String val)
  {
    // Null, empty text, or disabled Arabic conversion returns the input unchanged.
    if (val == null || val.length() < 1 || getContext().disableArabicConversion())
    {
      return val;
    }
    BidiConverter br = new BidiConverter(val, getDirection());
    return br.getResult();
  }

  public static final String[] iconPaths = {
          "/resources/icons/arrow-up.gif",
          "/resources/icons/arrow-dn.gif"
  };

  /**
   * Holds one option or text chunk together with its selection state and the element that produced
   * it, so later text from the same element is merged into the same entry.
   */
  public static class Option
  {
    private String value;
    private String template; // value without substituted parameters
    private String displayText;
    private Element owner;
    private boolean selected;
    private int lastSubstitution = -1;
    /**
     * True when no display text was given; the display text then follows the value through appends
     * and substitutions.
     */
    private boolean displayMirrorsValue = false;

    public Option(String value, String displayText, boolean selected, Element owner)
    {
      this.value = value;
      this.displayText = displayText;
      this.selected = selected;
      this.owner = owner;
      if (value == null)
      {
        // A null value is stored as an empty string so later concatenation and measuring never see
        // null.
        this.value = "";
      }
      if (displayText == null)
      {
        displayMirrorsValue = true;
        this.displayText = value;
      }
    }

    public void appendValue(String add)
    {
      if (value == null)
      {
        // Only reached if value was set to null after construction, because the constructor
        // replaces a null value with an empty string.
        value = add;
      }
      else
      {
        value += " " + add;
      }

      if (displayMirrorsValue)
      {
        displayText = value;
      }
    }

    public void applySubstitutions(Map variables, int substitutionId)
    {
      // The first call keeps the unsubstituted value, so every later pass starts again from the
      // original text instead of compounding replacements.
      if (template == null)
      {
        // store the initial value
        template = value;
      }
      // A repeated substitutionId does nothing. Example: template "n=$[x]" with x mapped to "1"
      // becomes "n=1", and a new id with x mapped to "2" gives "n=2".
      if (substitutionId != lastSubstitution)
      {
        String substitutedValue = template;
        for (Iterator itr = variables.keySet().iterator(); itr.hasNext();)
        {
          String var = (String) itr.next();
          String val = (String) variables.get(var);
          substitutedValue = StringUtil.replace(substitutedValue, "$[" + var + "]", val);
        }
        value = substitutedValue;
        lastSubstitution = substitutionId;
      }
      // Runs even when the id repeats, so a mirroring display text always matches the current
      // value.
      if (displayMirrorsValue)
      {
        displayText = value;
      }
    }

    public Element getOwner()
    {
      return owner;
    }

    public String getValue()
    {
      return value;
    }

    public String getDisplayText()
    {
      return displayText;
    }

    public boolean isSelected()
    {
      return selected;
    }
  }
}
