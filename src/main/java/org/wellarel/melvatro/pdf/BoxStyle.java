/*
 * Plain holder for a box's look: margin and padding insets that start at zero, header, footer and
 * title text with flags to show them, border width with per-side border colours, font size and
 * background colour.
 */
package org.wellarel.melvatro.pdf;

import java.awt.Color;
import java.awt.Insets;

public class BoxStyle {

    public Insets margin = new Insets(0, 0, 0, 0);
    public Insets padding = new Insets(0, 0, 0, 0);
    public String headerText;
    public String footerText;
    public String title;
    public int borderWidth;
    public int fontSize;
    public boolean showHeader;
    public boolean showFooter;
    public boolean showBorder;
    public Color backgroundColor;
    public BorderColors borderColors;

    public static class BorderColors {

        public Color topColor;
        public Color rightColor;
        public Color bottomColor;
        public Color leftColor;
    }
}
