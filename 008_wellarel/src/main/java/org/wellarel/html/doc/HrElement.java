/*
 * Lays out and paints a horizontal rule. measure() takes its width from the width style or the
 * available width, and its thickness from height, then size, then 2. paint() draws it as a
 * two-tone bevel, as a flat bar when noshade is set, or hands it to an RTF listener. The
 * outer-size getters and paint() call prepareLayout once, through initLayout, before use.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import org.wellarel.html.util.LayoutContext;
import org.wellarel.melvatro.pdf.RtfListener;

public class HrElement extends BlockElement {
    private boolean laidOut = false;
    private boolean shaded = true;

    public HrElement(Tag tag, HashMap attr, Document doc, StyleContext ssc) {
        super(tag, attr, ElementType.HR, doc, ssc);
    }

    @Override
    public String toString() {
        return "HrElement(" + getId() + ") " + attributes;
    }

    @Override
    public int getOuterWidth() {
        if (!laidOut) initLayout();
        // Only borders and margins count here; the thickness held in the bottom offset is not
        // added.
        return 0 + getBorderTop() + getBorderBottom()
                + getMarginTop() + getMarginBottom();
    }

    @Override
    public int getOuterHeight() {
        if (!laidOut) initLayout();
        return getRightOffset() + getBorderLeft() + getBorderRight()
                + getMarginLeft() + getMarginRight();
    }

    private void initLayout() {
        prepareLayout(this, true);
        laidOut = true;
    }

    @Override
    public void paint(int baseX, int baseY, Rectangle clip, Graphics g) {
        if (isHidden()) {
            return;
        }
        if (!laidOut) {
            initLayout();
        }
        paintBackground(baseY, clip, g, 0);
        if (g instanceof RtfListener) {
            ((RtfListener) g).addHorizontalRule(getBottomOffset(), getRightOffset(), getStyleValue("text-align", (String) null, false));
            return;
        }
        int xPat = baseX + getLeftOffset();
        int yPat = baseY + getTopOffset();
        Color hrcol = new Color(0x00ECE9D8);
        Color hrshad = new Color(0x00ACA899);
        if (shaded) {
            Color oldColor = g.getColor();
            int sz = this.getBottomOffset();
            // A 1-unit rule is a single line in hrshad; thicker rules outline a box with hrshad on
            // the top and left edges and hrcol on the bottom and right.
            if (sz == 1) {
                g.setColor(hrshad);
                g.drawLine(xPat, yPat, xPat + this.getRightOffset(), yPat);
            } else {
                g.setColor(hrshad);
                g.drawLine(xPat, yPat, xPat + this.getRightOffset() - 1, yPat);
                g.drawLine(xPat, yPat, xPat, yPat + sz - 1);
                g.setColor(hrcol);
                g.drawLine(xPat, yPat + sz - 1, xPat + this.getRightOffset() - 1, yPat + sz - 1);
                g.drawLine(xPat + this.getRightOffset() - 1, yPat, xPat + this.getRightOffset() - 1, yPat + sz - 1);
            }
            g.setColor(oldColor);
        } else {
            Color oldColor = g.getColor();
            g.setColor(hrshad);
            g.fillRect(xPat, yPat, this.getRightOffset(), this.getBottomOffset());
            g.setColor(oldColor);
        }
        drawBox(xPat, yPat, g, this.getRightOffset(), null, true);
        drawDecorations(xPat, yPat, g, this.getRightOffset());
    }

    @Override
    public void measure(LayoutContext lc, int maxWidth) {
        setLeftOffset(-1);
        setRightOffset(-1);
        int maxw = lc.getAvailableWidth();
        int attSzw = (int) getStyleValue("width", maxw, -1.0F);
        // An unusable width, or an available width above 31767, falls back to the whole available
        // width: with 500 available, width 300 uses 300 and a negative result uses 500. The used
        // width is never below 1.
        if (attSzw < 0 || maxw > 31767) {
            attSzw = maxw;
        }
        lc.setUsedWidth(Math.max(1, attSzw));
        String shade = getStyleValue("noshade", (String) null, false);
        // Any noshade value other than false, in any letter case, switches to the flat bar.
        if (shade != null && !shade.equalsIgnoreCase("false")) {
            shaded = false;
        }
        measureBlock(lc);
        setBottomOffset(getStyleValue("height", getStyleValue("size", 2, false), false));
    }

    @Override
    public void applyStyle(Map styleProps, int lastChildWidth) {
    }

}
