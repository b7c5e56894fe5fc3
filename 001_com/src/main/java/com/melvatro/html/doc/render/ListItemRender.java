/*
 * Lays out and paints one list item together with its marker. layout picks the marker first: an
 * image from list-style-image when it loads, or otherwise, for non-bullet styles, a counter text
 * built by AlphaNumeral or RomanNumeral from the value attribute or child index. It then gives an
 * empty item a minimum height. finishLayout finishes the children through the base class and then
 * paints the marker beside or inside the content, depending on list-style-position. Bullets are
 * drawn by paintMarker with a shape chosen by styleIndex. finishLayout and describe read
 * markerText and markerImage as layout left them, so layout must run first.
 */
package com.melvatro.html.doc.render;

import com.melvatro.cache.img.CachedImage;
import com.melvatro.css.CssDefaults;
import com.melvatro.css.CssPropertyValue;
import com.melvatro.html.doc.css.CssElements;
import com.melvatro.html.doc.elements.HtmlElement;
import com.melvatro.html.doc.elements.ListItemElement;
import com.melvatro.html.doc.render.to.BaseRenderContext;
import com.melvatro.html.doc.render.to.LayoutResult;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.util.Position;
import com.melvatro.html.parser.TagType;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.io.IOException;

public final class ListItemRender extends BoxContainer {

    /**
     * Counter text with its period, such as "3." or ".3" in a right-to-left parent; null when no
     * text marker applies.
     */
    public String markerText;
    /**
     * Set only when the list-style-image resource exists and is loadable; it then takes the place
     * of any text or bullet marker.
     */
    public CachedImage markerImage;
    /**
     * Link index shared by both image-drawing paths; -1 means not yet assigned, see resolveIndex.
     */
    protected int cachedValue = -1;
    private static final String LIST_BULLET_IMAGE = "list bullet image";
    private static final String DEFAULT_LANGUAGE = "en-US";

    public ListItemRender(HtmlElement styles) {
        super(styles);
    }

    @Override
    public LayoutResult layout(LayoutPass pass) throws IOException {
        // A list-style-image URL is tried first; an image that is missing or not loadable leaves
        // markerImage as it was.
        String url = element == null ? null : element.getStyle().getString("list-style-image", null);
        if (url != null) {
            CachedImage image = element.getDocument().getResources().getImage(url);
            if (image != null && image.isLoadable()) {
                markerImage = image;
            }
        }
        CssPropertyValue listStyle = element == null ? null : element.getStyle().getValue("list-style-type");
        // isOrdered is true exactly for the bullet styles square, circle, none and disc; only the
        // other styles, including a missing style, get counter text below.
        boolean isOrdered = listStyle == CssDefaults.SQUARE || listStyle == CssDefaults.CIRCLE || listStyle == CssDefaults.NONE || listStyle == CssDefaults.DISC;
        if (!isOrdered) {
            // The value attribute counts from 1 while index counts from 0: value 3 gives index 2,
            // which prints as "3" in decimal or "c" in lower-alpha. The short cast keeps only the
            // low 16 bits of value - 1. Without a value the sibling position is used, which needs
            // the element to be a ListItemElement or the cast throws.
            int value = element.getStyle().getInt("value", -1);
            int index;
            if (value >= 0) {
                index = (short) (value - 1);
            } else {
                index = ((ListItemElement) element).getChildIndex();
            }
            // A value of 0 has no letter or roman numeral and is shown as a number.
            if (index < 0 && listStyle != null) {
                listStyle = CssDefaults.DECIMAL;
            }
            // With an image marker no text is built, so markerText keeps what it held before.
            if (markerImage == null) {
                if (listStyle != null) {
                    // A style matched by none of these branches also leaves markerText unchanged.
                    if (listStyle == CssDefaults.LOWER_ALPHA || listStyle == CssDefaults.LOWER_LATIN) {
                        markerText = new AlphaNumeral(index, true).toString();
                    } else if (listStyle == CssDefaults.UPPER_ALPHA || listStyle == CssDefaults.UPPER_LATIN) {
                        markerText = new AlphaNumeral(index, false).toString();
                    } else if (listStyle == CssDefaults.LOWER_ROMAN || listStyle == CssDefaults.LOWER_ROMAN_ALT) {
                        // RomanNumeral takes a value counted from 1 and throws
                        // NumberFormatException above 3999, so the 4000th item in a roman list
                        // makes layout throw.
                        markerText = new RomanNumeral(index + 1).toString().toLowerCase();
                    } else if (listStyle == CssDefaults.UPPER_ROMAN || listStyle == CssDefaults.UPPER_ROMAN_ALT) {
                        markerText = new RomanNumeral(index + 1).toString();
                    } else if (listStyle == CssDefaults.DECIMAL) {
                        markerText = "" + (index + 1);
                    } else if (listStyle == CssDefaults.NONE) {
                        markerText = null;
                    }
                } else {
                    // With no list-style-type at all, the counter falls back to plain decimal.
                    int val = index + 1;
                    markerText = "" + val;
                }
                if (markerText != null) {
                    // The period goes on the side facing the content: index 2 becomes ".3" in a
                    // right-to-left parent, otherwise "3.".
                    if (element.getParent2().isRtl()) {
                        markerText = "." + markerText;
                    } else {
                        markerText = markerText + ".";
                    }
                }
            }
        }

        LayoutResult result = super.layout(pass);
        // An item whose content produced no height still needs room for its marker. The minimum is
        // applied only when the enclosing container is missing or statically positioned, but
        // applyMarkerHeight runs in either case.
        if (innerHeight == 0f && getParent() != null) {
            BlockBox parent = getParent().findContainer(this);
            if (parent == null || parent.getPosition().getValue() == CssDefaults.STATIC) {
                // An image keeps its natural height, a bullet takes a quarter of the item's own
                // height, and a text counter takes one line height; Math.max never lowers
                // innerHeight.
                if (markerImage != null) {
                    int h = markerImage.getHeight();
                    innerHeight = Math.max(innerHeight, h);
                } else if (isOrdered) {
                    innerHeight = Math.max(innerHeight, getOwnHeight() / 4.0f);
                } else {
                    innerHeight = Math.max(innerHeight, getElement().getLineHeight2());
                }
            }
            applyMarkerHeight((int) innerHeight);
        }
        return result;
    }

    @Override
    public LayoutResult finishLayout() throws IOException {
        RenderContext context = (RenderContext) getContext();
        // An item with no element or no following sibling is not finished here and reports a
        // partial result.
        if (element == null || element.getNextSibling() == null) {
            return LayoutResult.PARTIAL_RESULT;
        }
        context.setTextRendering(getTextStyle().isRtl(), false);
        String uri = null;
        // uri passes the "rtl" flag to the context callbacks when the item is pinned or
        // right-to-left; otherwise it stays null.
        if (isPinned() || element.isRtl()) {
            uri = "rtl";
        }
        // Announces the item before its content is finished, with true for counter styles; the
        // same callback is sent again with -2 once the content is done.
        if (canRender(context)) {
            CssPropertyValue listStyle = element == null ? null : element.getStyle().getValue("list-style-type");
            context.onListItem(0, !(listStyle == CssDefaults.SQUARE || listStyle == CssDefaults.CIRCLE ||
                    listStyle == CssDefaults.NONE || listStyle == CssDefaults.DISC), null, 0, getTitle(context), markerX, innerHeight, getLanguage(), uri);
        }
        // The content is finished before any marker is painted, and the marker is then placed from
        // the context's current position.
        LayoutResult result = super.finishLayout();
        context.onRowEnd(contentBox);
        // When rendering is not finished and less than one unit of page height remains, the marker
        // is skipped: only the row box and the position are closed, and OK is returned.
        if (!context.isFinished() && context.getCurrentY() + 1.0f > context.getHeight()) {
            if (canRender(context)) {
                context.onRowBox(null, false);
            }
            context.popPosition();
            return LayoutResult.OK;
        }

        // Outside markers go left of this position, or past getPreferredSize when the parent is
        // right-to-left.
        Position position = context.getCurrentPosition();
        boolean rtl = element.getParent2().isRtl();

        CssPropertyValue listStyle = element == null ? null : element.getStyle().getValue("list-style-type");
        CssPropertyValue listStylePosition = element == null ? null : element.getStyle().getValue("list-style-position");
        boolean isOrdered = listStyle == CssDefaults.SQUARE || listStyle == CssDefaults.CIRCLE || listStyle == CssDefaults.NONE || listStyle == CssDefaults.DISC;

        if (canRender(context)) {
            context.onListItem(-2, !isOrdered, null, 0, getTitle(context), markerX, innerHeight, getLanguage(), uri);
        }
        if (markerImage != null) {
            // An outside image taller than getImageMaxWidth is scaled down keeping its aspect. A
            // 40-wide, 20-high image has proportion 0.5, and a limit of 10 yields width 20 and
            // height 10. A zero width keeps proportion 1.
            if (listStylePosition != CssDefaults.INSIDE) {
                int width = markerImage.getWidth();
                int height = markerImage.getHeight();
                float proportion = 1.0f;
                if (width > 0) {
                    proportion = (float) height / width;
                }
                if (height > element.getImageMaxWidth()) {
                    height = (int) element.getImageMaxWidth();
                    width = (int) (height / proportion);
                }
                int x;
                if (rtl) {
                    // Right-to-left puts the image beyond the preferred width; otherwise it ends 6
                    // units plus the marker paddings before the content.
                    x = (int) (position.getX() + getPreferredSize() - 6 - getTopPadding(markerX) - getBottomPadding(markerX) - width);
                } else {
                    x = (int) (position.getX() - 6 - getLeftPadding(markerX) - getRightPadding(markerX) - width);
                }

                // Centres the image in the line: a line height of 20 and an image height of 10 put
                // its top 5 below the position.
                int y = (int) (position.getY() + (element.getLineHeight() - height) / 2.0f);
                if (markerImage != null) {
                    context.drawImageLink(
                            markerImage,
                            x,
                            y,
                            width,
                            height,
                            resolveIndex(context),
                            LIST_BULLET_IMAGE,
                            LIST_BULLET_IMAGE,
                            DEFAULT_LANGUAGE,
                            null,
                            canRender(context)
                    );
                }
            }
        } else {
            // indentY stays -1 when nothing is rendered; otherwise it reserves the next index,
            // which is handed back to onIndent after the marker.
            int indentY = -1;
            if (canRender(context)) {
                indentY = context.getNextIndex();
                context.onTextDecor(null, getLeftOffset(), getBorderSpacing(), indentY, getLanguage(), uri);
            }
            // Bullet styles are drawn as shapes, and counter styles draw markerText.
            if (isOrdered) {
                if (listStylePosition != CssDefaults.INSIDE) {
                    paintMarker(context, listStylePosition, position, listStyle);
                }
            } else {
                if (markerText != null) {
                    if (listStylePosition != CssDefaults.INSIDE) {
                        // The text baseline is the position plus the font ascent, or 10 without an
                        // element. The marker ends 7 units plus paddings before the content, so on
                        // the left-to-right side its width is subtracted as well.
                        int lineDescent = element != null ? (int) element.getFont().getAscent(context.getFontSize()) : 10;
                        int stringWidth = (int) element.getFont().getStringWidth(markerText, context.getFontSize());
                        int adjustment = 7 + getLeftPadding(markerX) + getRightPadding(markerX);
                        context.setFont(element.getFont());
                        context.drawTextAt(markerText, rtl ?
                                        position.getX() + getPreferredSize() + adjustment :
                                        position.getX() - adjustment - stringWidth,
                                position.getY() + lineDescent
                        );
                    }
                }
            }
            if (canRender(context)) {
                context.onIndent(indentY);
            }
        }

        // Inside markers are drawn at the start of the first line here, after the outside case
        // above has been skipped for them.
        if (listStylePosition == CssDefaults.INSIDE) {
            if (markerImage != null) {
                int width = markerImage.getWidth();
                int height = markerImage.getHeight();
                float proportion = 1.0f;
                if (width > 0) {
                    proportion = (float) height / width;
                }
                if (height > element.getImageMaxWidth()) {
                    height = (int) element.getImageMaxWidth();
                    width = (int) (height / proportion);
                }

                int textIndent = element.getStyle().getInt("text-indent", 0);
                int x;
                if (rtl) {
                    // For right-to-left, the image ends 1 unit plus paddings and text-indent
                    // before the preferred width; otherwise it starts text-indent after the
                    // position.
                    x = (int) (position.getX() + getPreferredSize() - 1 - getLeftPadding(markerX) - getRightPadding(markerX) - width - textIndent);
                } else {
                    x = (int) (position.getX() + textIndent);
                }
                int y = (int) (position.getY() + (element.getLineHeight() - height) / 2.0f);
                if (markerImage != null) {
                    context.drawImageLink(
                            markerImage,
                            x,
                            y,
                            width,
                            height,
                            resolveIndex(context),
                            LIST_BULLET_IMAGE,
                            LIST_BULLET_IMAGE,
                            DEFAULT_LANGUAGE,
                            null,
                            canRender(context)
                    );
                }
            } else if (isOrdered) {
                paintMarker(context, listStylePosition, position, listStyle);
            }
        }

        // Like the early exit above, this pops the context position once and, when rendering,
        // sends onRowBox.
        context.popPosition();
        if (canRender(context)) {
            context.onRowBox(null, false);
            context.onRowBox(null, false);
        }
        return result;
    }

    @Override
    public int getBaselineOffset(BaseRenderContext context) {
        return 0;
    }

    /**
     * Draws a bullet of the shape given by styleIndex and draws nothing when that is negative. The
     * bullet is a square a quarter of the item's own height on a side. Outside bullets sit 10
     * units plus paddings before the content, and inside ones start size plus text-indent after
     * the position.
     */
    private void paintMarker(RenderContext context, CssPropertyValue listStylePosition, Position position, CssPropertyValue listStyle) {
        int indent = element.getStyle().getInt("text-indent", 0);
        int styleNumber = styleIndex(listStyle);
        boolean rtl = element.getParent2().isRtl();
        if (styleNumber >= 0) {
            // The cast applies to the line height before the multiplication, so integer division
            // follows: a line height of 20.7 gives 20*2/5 = 8.
            int y = element != null ? (int) element.getLineHeight() * 2 / 5 : 9;
            int size = (int) (getOwnHeight() / 4.0f);
            int x;
            if (rtl) {
                if (listStylePosition == CssDefaults.INSIDE) {
                    x = (int) (position.getX() + getPreferredSize() - size - indent);
                } else {
                    x = (int) (position.getX() + getPreferredSize() + 10 + getTopPadding(markerX) + getBottomPadding(markerX));
                }
            } else {
                if (listStylePosition == CssDefaults.INSIDE) {
                    x = (int) (position.getX() + size + indent);
                } else {
                    x = (int) (position.getX() - 10 - getLeftPadding(markerX) - getRightPadding(markerX) - size);
                }
            }

            // Shapes are drawn with a 1-unit stroke, and the stroke is then replaced by one whose
            // width is the indent width read here.
            float strokeWidth = context.getIndentWidth();
            context.setStroke(new BasicStroke(1));
            // Shape 0 (disc) is filled and 1 (circle) outlined, both with antialiasing on and the
            // previous hint restored afterwards; shapes above 1 (square) fill a rectangle one unit
            // larger.
            if (styleNumber == 0) {
                Object saveAntialiasing = context.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                context.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                context.fillRectFloat(x, (int) (position.getY() + y), size, size);

                context.setRenderingHint(RenderingHints.KEY_ANTIALIASING, saveAntialiasing);
            } else if (styleNumber == 1) {
                Object saveAntialiasing = context.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                context.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                context.drawRectFloat((float) x, (float) (int) (position.getY() + y), (float) size, (float) size);

                context.setRenderingHint(RenderingHints.KEY_ANTIALIASING, saveAntialiasing);
            } else if (styleNumber > 1) {
                context.fillRectangle(x, (int) (position.getY() + y), size + 1, size + 1);
            }
            context.setStroke(new BasicStroke(strokeWidth));
        }
    }

    /**
     * Maps list-style-type to a bullet shape: disc is 0, circle 1 and square 2, while none and any
     * other style give -1, meaning no bullet.
     */
    private int styleIndex(CssPropertyValue listStyle) {
        int styleNumber = -1;
        if (listStyle == null) {
            // counts the list nesting levels to pick the default bullet shape
            HtmlElement node = getParent().element;
            // Starts at the parent's element and steps through its following siblings. Each
            // ordered or unordered list adds one, items are passed over, and the first other tag
            // or the end stops the walk. For siblings OL, LI, UL, P the count runs -1, 0, 0, 1,
            // and 1 (circle) is returned.
            while (node != null) {
                TagType type = node.getTagType();
                if (type == CssElements.ITEM || type == CssElements.ORDERED_LIST || type == CssElements.UNORDERED_LIST) {
                    if (type == CssElements.UNORDERED_LIST || type == CssElements.ORDERED_LIST) {
                        styleNumber++;
                    }
                } else {
                    return styleNumber;
                }
                node = node.getNextSibling();
            }
        } else {
            if (listStyle == CssDefaults.DISC) {
                styleNumber = 0;
            } else if (listStyle == CssDefaults.CIRCLE) {
                styleNumber = 1;
            } else if (listStyle == CssDefaults.SQUARE) {
                styleNumber = 2;
            } else if (listStyle == CssDefaults.NONE) {
                styleNumber = -1;//no marker
            }
        }
        return styleNumber;
    }

    @Override
    public StringBuilder describe(int flags, int level) {
        CssPropertyValue listStyle = element == null ? null : element.getStyle().getValue("list-style-type");
        CssPropertyValue listStylePosition = element == null ? null : element.getStyle().getValue("list-style-position");
        boolean isOrdered = listStyle == CssDefaults.SQUARE || listStyle == CssDefaults.CIRCLE || listStyle == CssDefaults.NONE || listStyle == CssDefaults.DISC;
        if ((flags & 8) > 0) {
            StringBuilder prefix = indent(level);
            StringBuilder builder = new StringBuilder(prefix);
            if (listStylePosition == CssDefaults.INSIDE) {
                builder.append("|");
            }
            if (markerImage != null) {
                builder.append("%");
            } else if (!isOrdered) {
                if (markerText != null && listStylePosition != CssDefaults.INSIDE) {
                    builder.append(markerText);
                }
            } else {
                int styleNumber = styleIndex(listStyle);
                if (styleNumber == 0) {
                    builder.append('*');
                } else if (styleNumber == 1) {
                    builder.append('o');
                } else if (styleNumber > 1) {
                    builder.append('#');
                }
            }
            if (listStylePosition == CssDefaults.OUTSIDE) {
                builder.append("|");
            }
            builder.append('\n');
            builder.append(super.describe(flags, level));
            return builder;
        }
        return super.describe(flags, level);
    }

    /**
     * Returns -1 on the last page. Otherwise it draws one index from the context on the first call
     * and returns that same index afterwards, so both image paths and repeated finishes share it.
     */
    public int resolveIndex(BaseRenderContext context) {
        if (context.isOnLastPage()) {
            return -1;
        }
        if (cachedValue < 0) {
            cachedValue = context.getNextIndex();
        }
        return cachedValue;
    }

    /**
     * Formats 1 to 3999 as a roman numeral; values outside that range throw NumberFormatException
     * in the constructor.
     */
    public static class RomanNumeral {
        private final int value;
        private static int[] romanValues = {1000, 900, 500, 400, 100,
                90, 50, 40, 10, 9,
                5, 4, 1};
        private static String[] romanSymbols = {"M", "CM", "D", "CD", "C",
                "XC", "L", "XL", "X", "IX",
                "V", "IV", "I"};

        public RomanNumeral(int value) {
            if (value < 1) {
                throw new NumberFormatException("Value of RomanNumeral must be positive.");
            } else if (value > 3999) {
                throw new NumberFormatException("Maximum number of list items 3999 is exceeded.");
            }
            this.value = value;
        }

        @Override
        public String toString() {
            String roman = "";
            int remainder = value;
            for (int i = 0; i < romanValues.length; i++) {
                while (remainder >= romanValues[i]) {
                    roman += romanSymbols[i];
                    remainder -= romanValues[i];
                }

            }
            return roman;
        }
    }

    /**
     * Formats a value counted from 0 as letters a to z, then aa to zz, then aaa onward; the
     * constructor throws NumberFormatException below 0 or above 26*26*26 = 17576.
     */
    public static class AlphaNumeral {
        private final int value;
        private final boolean lowercase;
        private static final int alphabetSize = 26;

        public AlphaNumeral(int value, boolean lowercase) {
            if (value < 0) {
                throw new NumberFormatException("Value of AlphaNumeral must be positive.");
            } else if (value > alphabetSize * alphabetSize * alphabetSize) {
                throw new NumberFormatException("Maximum number of list items " + alphabetSize * alphabetSize * alphabetSize + " is exceeded.");
            }
            this.value = value;
            this.lowercase = lowercase;
        }

        @Override
        public String toString() {
            String res = "";
            int first = 0;
            int second = 0;
            int third = 0;
            // 0 to 25 give one letter, so 25 is "z". Values up to 701 give two, with 26 as "aa"
            // and 701 as "zz". Larger values give three, with 702 as "aaa".
            if (value < alphabetSize) {
                third = value % alphabetSize; //97 is ASCII a
                res += (char) (97 + third);
            } else if (value < alphabetSize * (alphabetSize + 1)) {
                third = value % alphabetSize;
                second = value / alphabetSize - 1;
                res += (char) (97 + second);
                res += (char) (97 + third);
            } else {
                third = value % alphabetSize;
                second = (value / alphabetSize - 1) % alphabetSize;
                // One alphabet is subtracted before dividing by 676: 702 gives (702 - 26) / 676 -
                // 1 = 0, the letter a.
                first = (value - alphabetSize) / (alphabetSize * alphabetSize) - 1;
                res += (char) (97 + first);
                res += (char) (97 + second);
                res += (char) (97 + third);
            }
            // Upper case is made from the lower-case result.
            if (!lowercase) {
                res = res.toUpperCase();
            }
            return res;
        }
    }
}
