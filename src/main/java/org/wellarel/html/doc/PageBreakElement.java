/*
 * Paints a forced page break. On a PD4Device it asks the device to break at the element's
 * position, passing optional page width, page format, column and counter settings. On a
 * PdfDeviceApi it issues a plain break, and on any other device it draws a light horizontal marker
 * line. The ifspacebelowlessthan, htmlwidth and pageformat attributes are resolved against the
 * settings at paint time.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.wellarel.melvatro.pdf.PD4Device;
import org.wellarel.melvatro.pdf.PdfDeviceApi;

/**
 * Page break element.
 *
 */
public class PageBreakElement extends InlineElement {

    /**
     * Creates a page break element.
     *
     * @param owner      owner
     * @param attributes attributes map
     * @param document   document
     */
    public PageBreakElement(Element owner, HashMap attributes, Document document) {
        super(owner, attributes, DEFAULT_FONT_SPEC, document, null);

        // The size is fixed at 1 by 1, and getWidth and getHeight return the content size without
        // margins.
        setWidth(1);
        setHeight(1);
    }

    /**
     * Returns string representation of the element.
     *
     * @return string representation
     */
    public String toString() {
        return new StringBuffer().append("PageBreak(").append(getTagType()).append(") ").append(attributes)
            .toString();
    }

    public int getHeight() {
        return getContentHeight();
    }

    public int getWidth() {
        return getContentWidth();
    }

    public void paint(int x, int y, Rectangle clip, Graphics g) {

        if (isHidden()) {
            return;
        }
        // y is the top of the box that holds the break; the break stands at its own place there
        y += getY();

        if (g instanceof PD4Device) {

            // A positive value cancels the break when that much space still fits below y + 1 on
            // the current page; e.g. 100 skips the break if 100 units remain.
            int ifspacebelowlessthan = getAttribute("ifspacebelowlessthan", -1, false);
            if (ifspacebelowlessthan > 0 && ((PD4Device) g).fitsTheCurrentPage(y + 1, ifspacebelowlessthan)) {
                return;
            }

            // A numeric htmlwidth is used as it is; otherwise "reset" takes the initial user space
            // width, and any other value leaves -1.
            int htmlWidth = getAttribute("htmlwidth", -1, false);
            if (htmlWidth < 0) {
                String htmlwidth = getAttribute("htmlwidth", "none");
                if ("reset".equalsIgnoreCase(htmlwidth)) {
                    htmlWidth = getSettings().getInitialUserSpaceWidth();
                }
            }

            // "reset" takes the initial page size from the settings.
            String format = getAttribute("pageformat", (String) null, false);
            if ("reset".equalsIgnoreCase(format)) {
                format = getSettings().getInitialPageSize();
            }

            boolean columnar = false;
            String multicolumn = getAttribute("multicolumn", "false", false);
            if ("true".equalsIgnoreCase(multicolumn)) {
                columnar = true;
            }

            // "rotate" swaps the two parts of the initial page size around "x", e.g. "600x800"
            // becomes "800x600"; a size without "x" is passed on unchanged.
            if ("rotate".equalsIgnoreCase(format)) {
                format = getSettings().getInitialPageSize();
                if (format != null) {
                    StringTokenizer toker = new StringTokenizer(format, "x");
                    if (toker.hasMoreTokens()) {
                        String widthStr = toker.nextToken();
                        if (toker.hasMoreTokens()) {
                            String heightStr = toker.nextToken();
                            format = new StringBuffer().append(heightStr).append("x").append(widthStr).toString();
                        }
                    }
                }
            }
            ((PD4Device) g).pageBreak(
                y + 1,
                htmlWidth,
                format, null,
                columnar,
                getAttribute("pagecounter", (String) null, false),
                getAttribute("next", (String) null, false));

        } else if (g instanceof PdfDeviceApi) {
            ((PdfDeviceApi) g).pageBreak(y + 1);
        } else {

            // Screen devices get a light line across the clip width at the break row.
            g.setColor(new Color(236, 235, 230));
            g.drawLine(0, y + 1, (int) clip.getWidth(), y + 1);
        }
    }

    /**
     * Ties a break made from a line break to the block it stands in, so its styles inherit from
     * that block.
     */
    public void setOwner(Element owner) {
        setParent(owner);
    }

    /**
     * A page break holds no variable text, so substitution does nothing here.
     */
    public void applyVariables(Map variables, int variablesHash) {}
}
