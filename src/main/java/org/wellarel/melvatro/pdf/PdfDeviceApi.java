package org.wellarel.melvatro.pdf;

/**
 * The paging side of an output device: what the elements ask while they paint, to keep blocks,
 * rows and form fields from being cut by a page end. PD4Device (PDF), PD4ImageDevice (page
 * images) and RtfGraphics2D (RTF, which has no page geometry of its own) implement it. Positions
 * are in the document's user space, relative to the top of the current page.
 */
public interface PdfDeviceApi {

    /**
     * Asks for a page break at position: content from there on goes to the next page.
     */
    public void pageBreak(int position);

    /**
     * True when the span of height units from top ends on the current page.
     */
    public boolean fitsTheCurrentPage(int top, int height);

    /**
     * Height of the current page in user space units.
     */
    public int getUserSpaceHeight();

    /**
     * Moves the origin of the current page by delta user space units.
     */
    public void shiftOrigin(int delta);
}
