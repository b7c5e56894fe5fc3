/*
 * Settings of a page header or footer: an HTML template, or a title and a page number text drawn
 * in one font and colour, the height of the area it takes, the page number the count starts at,
 * and the page decorations carried by the mark (background colour and image, watermark).
 *
 * The lookups that take an int ask for the value on one page (callers pass the page number,
 * counted from getInitialPageNumber()). Header and footer texts are left out on the first
 * getPagesToSkip() pages; every other value is the same on all pages. The templates keep their
 * placeholders: ${page} / $[page], ${total} / $[total] and ${title} / $[title] are replaced by
 * the writer for each page.
 */
package org.wellarel.melvatro;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;

public class PD4PageMark {

    public static final int LEFT_ALIGN = 0;
    public static final int CENTER_ALIGN = 1;
    public static final int RIGHT_ALIGN = 2;

    private int areaHeight = -1;
    private int initialPageNumber = 1;
    private int pagesToSkip = 0;

    private String htmlTemplate;
    private String titleTemplate;
    private String pageNumberTemplate;
    private int titleAlignment = LEFT_ALIGN;
    private int pageNumberAlignment = RIGHT_ALIGN;
    private Font font = new Font("Helvetica", Font.PLAIN, 10);
    private Color color = Color.black;

    private Color pageBackgroundColor;
    private String pageBackgroundImageUrl;

    private String watermarkUrl;
    private Rectangle watermarkBounds = new Rectangle(0, 0, 595, 842);
    private int watermarkOpacity = 100;

    public PD4PageMark() {
    }

    /**
     * Height of the header or footer area in points; a negative value lets the converter measure
     * an HTML template and set the height it needs.
     */
    public int getAreaHeight() {
        return areaHeight;
    }

    public void setAreaHeight(int areaHeight) {
        this.areaHeight = areaHeight;
    }

    public int getInitialPageNumber() {
        return initialPageNumber;
    }

    public void setInitialPageNumber(int initialPageNumber) {
        this.initialPageNumber = initialPageNumber;
    }

    /**
     * Number of leading pages that get no header or footer text.
     */
    public int getPagesToSkip() {
        return pagesToSkip;
    }

    public void setPagesToSkip(int pagesToSkip) {
        this.pagesToSkip = Math.max(0, pagesToSkip);
    }

    /**
     * The first page is shown without the texts of the other pages when pages are skipped.
     */
    public boolean firstPageDiffers() {
        return pagesToSkip > 0;
    }

    private boolean skipped(int page) {
        return page - initialPageNumber < pagesToSkip;
    }

    public String getHtmlTemplate() {
        return htmlTemplate;
    }

    public String getHtmlTemplate(int page) {
        return skipped(page) ? null : htmlTemplate;
    }

    public void setHtmlTemplate(String htmlTemplate) {
        this.htmlTemplate = htmlTemplate;
    }

    public String getTitleTemplate() {
        return titleTemplate;
    }

    public String getTitleTemplate(int page) {
        return skipped(page) ? null : titleTemplate;
    }

    public void setTitleTemplate(String titleTemplate) {
        this.titleTemplate = titleTemplate;
    }

    public String getPageNumberTemplate() {
        return pageNumberTemplate;
    }

    public String getPageNumberTemplate(int page) {
        return skipped(page) ? null : pageNumberTemplate;
    }

    public void setPageNumberTemplate(String pageNumberTemplate) {
        this.pageNumberTemplate = pageNumberTemplate;
    }

    /**
     * LEFT_ALIGN (0), CENTER_ALIGN (1) or RIGHT_ALIGN (2).
     */
    public int getTitleAlignment() {
        return titleAlignment;
    }

    public void setTitleAlignment(int titleAlignment) {
        this.titleAlignment = titleAlignment;
    }

    public int getPageNumberAlignment() {
        return pageNumberAlignment;
    }

    public void setPageNumberAlignment(int pageNumberAlignment) {
        this.pageNumberAlignment = pageNumberAlignment;
    }

    public Font getFont() {
        return font;
    }

    public Font getFont(int page) {
        return font;
    }

    public void setFont(Font font) {
        if (font != null) {
            this.font = font;
        }
    }

    public int getFontSize() {
        return font.getSize();
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Color getPageBackgroundColor(int page) {
        return pageBackgroundColor;
    }

    public void setPageBackgroundColor(Color pageBackgroundColor) {
        this.pageBackgroundColor = pageBackgroundColor;
    }

    public String getPageBackgroundImageUrl(int page) {
        return pageBackgroundImageUrl;
    }

    public void setPageBackgroundImageUrl(String pageBackgroundImageUrl) {
        this.pageBackgroundImageUrl = pageBackgroundImageUrl;
    }

    public String getWatermarkUrl() {
        return watermarkUrl;
    }

    public String getWatermarkUrl(int page) {
        return watermarkUrl;
    }

    /**
     * Watermark image (URL, relative to the document, or a data:image URL), its place on the page
     * in points (null keeps the previous bounds, at first an A4 page) and its opacity in percent.
     */
    public void setWatermark(String url, Rectangle bounds, int opacity) {
        this.watermarkUrl = url;
        if (bounds != null) {
            this.watermarkBounds = bounds;
        }
        this.watermarkOpacity = opacity;
    }

    public Rectangle getWatermarkBounds() {
        return watermarkBounds;
    }

    public int getWatermarkOpacity() {
        return watermarkOpacity;
    }

    public String toString() {
        return "PD4PageMark[areaHeight=" + areaHeight + ", initialPageNumber=" + initialPageNumber
                + ", pagesToSkip=" + pagesToSkip + ", html=" + htmlTemplate + ", title=" + titleTemplate
                + ", pageNumber=" + pageNumberTemplate + ", font=" + font.getName() + " " + font.getSize()
                + ", background=" + pageBackgroundColor + " " + pageBackgroundImageUrl
                + ", watermark=" + watermarkUrl + "]";
    }
}
