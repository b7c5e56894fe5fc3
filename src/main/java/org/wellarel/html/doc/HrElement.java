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

import org.wellarel.html.util.LayoutArea;
import org.wellarel.melvatro.pdf.PdfGraphics;

public class HrElement extends BlockElement {
    private boolean laidOut = false;
    private boolean shaded = true;

    public HrElement(Element parent, HashMap attr, Document doc, CssStyleMap ssc) {
        super(parent, attr, HR, doc, ssc);
    }

    @Override
    public String toString() {
        return "HrElement(" + getId() + ") " + attributes;
    }

    @Override
    public int getFullHeight() {
        if (!laidOut) initLayout();
        // The rule's thickness, borders and margins all count here.
        return getInnerHeight() + getBorderTop() + getBorderBottom()
                + getMarginTop() + getMarginBottom();
    }

    @Override
    public int getFullWidth() {
        if (!laidOut) initLayout();
        return getInnerWidth() + getBorderLeft() + getBorderRight()
                + getMarginLeft() + getMarginRight();
    }

    private void initLayout() {
        resolveInsets();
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
        preparePaint(baseY, clip, g, 0);
        if (g instanceof PdfGraphics) {
            ((PdfGraphics) g).drawImageRtf(getInnerHeight(), getInnerWidth(), getStyleValue("text-align", (String) null, false));
            return;
        }
        int xPat = baseX + getX();
        int yPat = baseY + getY();
        Color hrcol = new Color(0x00ECE9D8);
        Color hrshad = new Color(0x00ACA899);
        if (shaded) {
            Color oldColor = g.getColor();
            int sz = this.getInnerHeight();
            // A 1-unit rule is a single line in hrshad; thicker rules outline a box with hrshad on
            // the top and left edges and hrcol on the bottom and right.
            if (sz == 1) {
                g.setColor(hrshad);
                g.drawLine(xPat, yPat, xPat + this.getInnerWidth(), yPat);
            } else {
                g.setColor(hrshad);
                g.drawLine(xPat, yPat, xPat + this.getInnerWidth() - 1, yPat);
                g.drawLine(xPat, yPat, xPat, yPat + sz - 1);
                g.setColor(hrcol);
                g.drawLine(xPat, yPat + sz - 1, xPat + this.getInnerWidth() - 1, yPat + sz - 1);
                g.drawLine(xPat + this.getInnerWidth() - 1, yPat, xPat + this.getInnerWidth() - 1, yPat + sz - 1);
            }
            g.setColor(oldColor);
        } else {
            Color oldColor = g.getColor();
            g.setColor(hrshad);
            g.fillRect(xPat, yPat, this.getInnerWidth(), this.getInnerHeight());
            g.setColor(oldColor);
        }
        drawBox(xPat, yPat, g, this.getInnerWidth(), null, true);
        drawDecorations(xPat, yPat, g, this.getInnerWidth());
    }

    @Override
    public void layout(LayoutArea lc, int mode) {
        setX(-1);
        setInnerWidth(-1);
        int maxw = lc.getWidth();
        int attSzw = (int) getStyleValue("width", maxw, -1.0F);
        // An unusable width, or an available width above 31767, falls back to the whole available
        // width: with 500 available, width 300 uses 300 and a negative result uses 500. The used
        // width is never below 1.
        if (attSzw < 0 || maxw > 31767) {
            attSzw = maxw;
        }
        lc.setWidth(Math.max(1, attSzw));
        String shade = getStyleValue("noshade", (String) null, false);
        // Any noshade value other than false, in any letter case, switches to the flat bar.
        if (shade != null && !shade.equalsIgnoreCase("false")) {
            shaded = false;
        }
        super.layout(lc, mode);
        setInnerHeight(getStyleValue("height", getStyleValue("size", 2, false), false));
    }

    @Override
    public void applyDefaults(Map styleProps, int lastChildWidth) {
    }

}
