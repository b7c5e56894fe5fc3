/*
 * Wraps one PDF source (a byte array, stream or URL, plus a password) and parses it lazily: the
 * first call that goes through ensureRead runs the subclass's readDocument. The host document can
 * be combined with at most one other document. That document is either appended by append or laid
 * over or under it by overlay and underlay, and the two cannot be mixed. The other document is
 * read with the host's raw page count as offset and then marked so it cannot be written on its
 * own. write picks one of three PdfFile writers, depending on which combination was set up, and
 * closes the output stream. computeScope turns a textual page scope into a per-page selection,
 * which applyOverlay uses for both documents.
 */
package com.melvatro.pdf;

import com.melvatro.InvalidPasswordException;
import com.melvatro.InvokeException;
import com.melvatro.pdf.parser.DecryptionException;
import com.melvatro.pdf.parser.PdfFile;
import com.melvatro.pdf.parser.PdfParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * Base class of a PDF document that can be read, written, merged with another document
 * and overlaid or underlaid with another document.
 */
public abstract class PdfDocumentBase {

    /**
     * here stored the argument for (URL) constructor
     */
    protected URL url;

    /**
     * here stored the argument for (InputStream) constructor
     */
    protected InputStream stream;

    /**
     * here stored the argument for (byte[] ) constructor
     */
    protected byte[] bytes;

    /**
     * here stored the password argument for PDF encryption
     */
    protected String password;

    /**
     * The PDF version.
     */
    protected short version;

    /**
     * The parsed PDF document.
     */
    public PdfFile pdf;

    /**
     * This is a pointer to the document appended to this one.
     */
    protected PdfDocumentBase mergedDocument;

    /**
     * This is a pointer to the document which will be used as an overlay.
     */
    protected PdfDocumentBase overlayDocument;

    /**
     * This is a map of  booleans pointing out which of the pages of the overlay document should be
     * imported to the final PDF document. Should be only assigned simultaneously with overlayDocument
     */
    protected boolean[] overlayPageSelection;

    /**
     * This is a map of  booleans pointing out which of the pages of the host document should
     * be overlayed. Should be only assigned simultaneously with overlayDocument
     */
    protected boolean[] pageSelection;

    /**
     * Alpha (transparency) of the overlay, from 0 to 255.
     */
    protected int overlayAlpha;

    /**
     * Controls if the overlay should be placed underneath or above the original content;
     */
    protected boolean underlay;

    /**
     * Tells whether the document has already been read; checked before the document is read
     * to be merged into or laid over another one.
     */
    protected boolean ready;

    /**
     * Set when the objects of this document are handed to another document by a merge or
     * an overlay; the document cannot be written then.
     */
    protected boolean assignedToOther;

    /**
     * Only for inheritance
     */
    protected PdfDocumentBase() {
    }

    /**
     * Rejects null and any array shorter than 50 bytes before storing it; nothing is parsed until
     * the first call that goes through ensureRead.
     */
    public PdfDocumentBase(byte[] bytes, String password) throws InvokeException {
        if (bytes == null) {
            throw new InvokeException("bytes is null");
        }
        else if (bytes.length < 50) {
            throw new InvokeException("bytes array size is too short to be a valid PDF");
        }
        this.bytes = bytes;
        this.password = password;
    }

    /**
     * Only stores the stream; it is consumed later, when readDocument runs.
     */
    public PdfDocumentBase(InputStream stream, String password) throws InvokeException {
        if (stream == null) {
            throw new InvokeException("stream is null");
        }
        this.stream = stream;
        this.password = password;
    }

    /**
     * Only stores the URL; the document is fetched and parsed later by readDocument.
     */
    public PdfDocumentBase(URL url, String password) throws InvokeException {
        if (url == null) {
            throw new InvokeException("URL is null");
        }
        this.url = url;
        this.password = password;
    }

    /**
     * Writes with no page scope and passes -1 as the alpha argument to the PdfFile writer.
     */
    public void write(OutputStream os) throws IOException, InvokeException {
        write(os, null, -1);
    }

    /**
     * Each branch closes the output stream after the PdfFile writer returns. pageScope and
     * overlayAlpha go straight to the writer, while the alpha stored by applyOverlay is passed
     * separately as this.overlayAlpha.
     */
    public void write(OutputStream os, String pageScope, int overlayAlpha)
            throws IOException, InvokeException, InvalidPasswordException {

        // A document that append or an overlay call has handed to another document can no longer
        // be written by itself.
        if (assignedToOther) {
            throw new InvokeException("Cannot write the document. The document objects are already assigned to another document.");
        }

        ensureRead();
        // Merge is checked first, but append and applyOverlay never let mergedDocument and
        // overlayDocument both be set.
        if (mergedDocument != null) {

            // Reads the other document here if it has not been parsed yet.
            if (mergedDocument.pdf == null) {
                mergedDocument.read();
            }
            pdf.writeMerged(os, mergedDocument.pdf, true, pageScope, overlayAlpha);
            os.close();
        }
        else if (overlayDocument != null) {

            if (overlayDocument.pdf == null) {
                overlayDocument.read();
            }

            // pageSelection chooses which host pages receive the overlay; the unselected overlay
            // pages were already deleted in applyOverlay.
            pdf.writeWithOverlay(os, overlayDocument.pdf, pageSelection, this.overlayAlpha, underlay, pageScope, overlayAlpha);
            os.close();
        }
        else {
            pdf.write(os, pageScope, overlayAlpha);
            os.close();
        }
    }

    /**
     * Reads the host first so its raw page count can serve as the offset for the appended
     * document. Only one merge is allowed, and never together with an overlay. The appended
     * document is kept by reference.
     */
    public void append(PdfDocumentBase oPdfAppend) throws IOException {
        ensureRead();
        if (overlayDocument != null) {
            throw new InvokeException("An attempt to combine a merge and an overlay call");
        }
        if (mergedDocument != null) {
            throw new InvokeException("An attempt to merge with more than one document. Write (i.e to byte array) and re-read the document to merge more");
        }

        // readDocument with the host's raw page count runs only when the other document has not
        // been read yet; a document that was read earlier keeps the offset it was read with.
        if (!oPdfAppend.isReady()) {
            oPdfAppend.readDocument(getRawPageCount());
        }

        oPdfAppend.assignedToOther = true;
        mergedDocument = oPdfAppend;
    }

    /**
     * With no scopes, every page of both documents takes part.
     */
    public void overlay(PdfDocumentBase oPdfOverlay, int overlayAlpha) throws IOException {
        applyOverlay(oPdfOverlay, null, null, overlayAlpha, false);
    }

    public void overlay(PdfDocumentBase oPdfOverlay, String overlayScope, String hostScope, int overlayAlpha)
            throws IOException {
        applyOverlay(oPdfOverlay, overlayScope, hostScope, overlayAlpha, false);
    }

    /**
     * Same as overlay, except that the other document's content goes under the host content.
     */
    public void underlay(PdfDocumentBase oPdfOverlay, int overlayAlpha) throws IOException {
        applyOverlay(oPdfOverlay, null, null, overlayAlpha, true);
    }

    public void underlay(PdfDocumentBase oPdfOverlay, String overlayScope, String hostScope, int overlayAlpha)
            throws IOException {
        applyOverlay(oPdfOverlay, overlayScope, hostScope, overlayAlpha, true);
    }

    /**
     * Shared by overlay and underlay. It reads the host and rejects an existing merge or a second
     * overlay. It then selects the host pages, reads the other document with the host's raw page
     * count as offset, deletes that document's unselected pages and stores it with the clamped
     * alpha.
     */
    private void applyOverlay(PdfDocumentBase oPdfOverlay, String overlayScope, String hostScope, int overlayAlpha, boolean underlay)
            throws IOException {

        ensureRead();
        this.underlay = underlay;
        if (mergedDocument != null) {
            throw new InvokeException("An attempt to combine a merge and an overlay call");
        }
        if (overlayDocument != null) {
            throw new InvokeException("An attempt to overlay with more than one document. Write (i.e to byte array) and re-read the document to overlay more");
        }

        // getNumberOfPages would include merged pages, but a merge was rejected above, so this is
        // the host's own count.
        pageSelection = computeScope(hostScope, getNumberOfPages());

        if (!oPdfOverlay.isReady()) {
            oPdfOverlay.readDocument(getRawPageCount());
        }

        // Computed before any deletion, so the flags index the other document's original pages.
        overlayPageSelection = computeScope(overlayScope, oPdfOverlay.getNumberOfPages());

        // deleting the unnecessary pages of the layed document
        for (int i = overlayPageSelection.length - 1; i >= 0; i--) {
            // Walking from the last index down keeps the 1-based numbers of pages not yet visited
            // valid after each deletePage. For example, with 4 pages and scope "2", pages 4, 3 and
            // 1 are deleted, in that order.
            if (!overlayPageSelection[i]) {
                oPdfOverlay.deletePage(i + 1);
            }
        }

        // From here on, write refuses the other document.
        oPdfOverlay.assignedToOther = true;
        overlayDocument = oPdfOverlay;
        // A negative alpha means fully opaque, and values above 255 are capped: -1 gives 255, 300
        // gives 255, and 128 stays 128.
        this.overlayAlpha = overlayAlpha < 0 ? 255 : Math.min(overlayAlpha, 255);
    }

    private boolean isReady() {
        return ready;
    }

    /**
     * If PDF document has not yet been read, makes it do
     *
     * @throws IOException
     * @throws InvalidPasswordException
     */
    protected void ensureRead() throws IOException, InvalidPasswordException {

        // Parses only on first use; a decryption failure is reported as a wrong password.
        if (pdf == null) {
            try {
                read();
            }
            catch (DecryptionException epd) {
                throw new InvalidPasswordException(epd.getMessage());
            }
        }

        // Covers a readDocument implementation that returns without setting pdf.
        if (pdf == null) {
            throw new InvokeException("cannot read PDF");
        }
    }

    public int getNumberOfPages() throws IOException, InvalidPasswordException {
        ensureRead();
        int mergedPages = 0;
        if (mergedDocument != null) {
            // Recurses into the merged document, so after append the count covers both documents.
            mergedPages = mergedDocument.getNumberOfPages();
        }
        return pdf.getPageCount() + mergedPages;
    }

    public int getPermissions() throws IOException, InvalidPasswordException {
        ensureRead();
        return pdf.getPermissions();
    }

    /**
     * These Info getters and setters each read the document first and then delegate to the Info
     * dictionary entry with the same key.
     */
    public String getTitle() throws IOException, InvalidPasswordException {
        ensureRead();
        return pdf.getInfo("Title");
    }

    public void setTitle(String title) throws IOException, InvalidPasswordException {
        ensureRead();
        pdf.setInfo("Title", title);
    }

    public String getAuthor() throws IOException, InvalidPasswordException {
        ensureRead();
        return pdf.getInfo("Author");
    }

    public void setAuthor(String author) throws IOException {
        ensureRead();
        pdf.setInfo("Author", author);
    }

    public String getPdfFormatVersion() throws IOException, InvalidPasswordException {
        ensureRead();
        return pdf.getVersion();
    }

    public String getMetadata() throws IOException, InvalidPasswordException {
        ensureRead();
        return pdf.getMetadata();
    }

    public String getCreationDate() throws IOException, InvalidPasswordException {
        ensureRead();
        return pdf.getInfo("CreationDate");
    }

    public String dumpOutlines() throws IOException, InvalidPasswordException {
        ensureRead();
        return pdf.dumpOutlines();
    }

    public String getKeywords() throws IOException, InvalidPasswordException {
        ensureRead();
        return pdf.getInfo("Keywords");
    }

    public void setKeywords(String keywords) throws IOException, InvalidPasswordException {
        ensureRead();
        pdf.setInfo("Keywords", keywords);
    }

    public String getCreator() throws IOException, InvalidPasswordException {
        ensureRead();
        return pdf.getInfo("Creator");
    }

    public void setCreator(String creator) throws IOException, InvalidPasswordException {
        ensureRead();
        pdf.setInfo("Creator", creator);
    }

    public String getProducer() throws IOException, InvalidPasswordException {
        ensureRead();
        return pdf.getInfo("Producer");
    }

    public String getSubject() throws IOException, InvalidPasswordException {
        ensureRead();
        return pdf.getInfo("Subject");
    }

    public void setSubject(String subject) throws IOException, InvalidPasswordException {
        ensureRead();
        pdf.setInfo("Subject", subject);
    }

    public void setModDate() throws IOException, InvalidPasswordException {
        ensureRead();
        // The modification date is set by PdfFile itself rather than through setInfo with a
        // caller-supplied value.
        pdf.setModDate();
    }

    public String getModDate() throws IOException, InvalidPasswordException {
        ensureRead();
        return pdf.getInfo("ModDate");
    }

    /**
     * Reads the PDF
     *
     * @throws java.io.IOException
     * @throws com.melvatro.InvokeException
     * @throws com.melvatro.InvalidPasswordException
     */
    public void read() throws IOException, InvokeException, InvalidPasswordException {

        // A standalone read uses offset 0; append and applyOverlay pass the host's raw page count
        // instead.
        readDocument(0);
    }

    /**
     * Called with 0 by read, and with the host's raw page count when this document is appended or
     * laid over another one.
     */
    protected abstract void readDocument(int offset) throws IOException, InvalidPasswordException;

    /**
     * Requires pdf to be read already; both callers run ensureRead on this document beforehand.
     */
    protected int getRawPageCount() {
        return pdf.getRawPageCount();
    }

    public String getPageContent(int iPage) throws InvalidPasswordException, IOException {
        try {
            ensureRead();
            return pdf.getPageContent(iPage);
        }
        catch (PdfParseException ex) {
            // A parse error is printed and turned into a null result instead of being thrown.
            ex.printStackTrace();
        }
        return null;
    }

    public int deletePage(int pageIdx) throws InvalidPasswordException, IOException {
        ensureRead();
        // Refused after append: pdf holds only the host's pages, while getNumberOfPages then also
        // counts the merged document.
        if (mergedDocument != null) {
            throw new InvokeException("Cannot delete pages in a merged document. Write and re-read the document or delete the corresponging pages in the original PDFs before a merge");
        }

        return pdf.deletePage(pageIdx);
    }

    /**
     * Returns one flag per page (index 0 is page 1) for a comma-separated scope. The first pass
     * selects pages from single numbers, ranges "a-b" and open ranges "n+". The second pass
     * applies the keywords odd, even, last and skiplast, which only clear flags. A null or blank
     * scope, or one with no parsable numeric element, selects every page.
     */
    public static boolean[] computeScope(String scope, int pagesCount) {

        boolean[] pageSelection = new boolean[pagesCount];

        if (scope == null || "".equals(scope.trim())) {
            for (int i = 0; i < pagesCount; i++) {
                pageSelection[i] = true;
            }
            return pageSelection;
        }

        boolean elementMentioned = false;
        StringTokenizer st = new StringTokenizer(scope, ",");
        while (st.hasMoreTokens()) {

            String scopeElement = st.nextToken().trim();
            // Keywords are skipped here and applied only after all numeric elements are in.
            if ("odd".equalsIgnoreCase(scopeElement) || "even".equalsIgnoreCase(scopeElement)
                    || "skiplast".equalsIgnoreCase(scopeElement) || "last".equalsIgnoreCase(scopeElement)) {
                continue;
            }

            int startPage = 0;
            int endPage = -1;

            int idx;
            // A dash at index 0 is not a range: "-3" falls through to the single-number case,
            // parses as -3 and selects nothing, though it still counts as mentioned.
            if ((idx = scopeElement.indexOf('-')) > 0) {
                try {
                    String from = scopeElement.substring(0, idx);
                    String to = scopeElement.substring(idx + 1);
                    // Converts to a 0-based start and an exclusive end. For "2-4" on 6 pages,
                    // startPage 1 and endPage 4 select indices 1 to 3, i.e. pages 2 to 4. A
                    // reversed range such as "5-2" selects nothing but still counts as mentioned.
                    startPage = Integer.parseInt(from) - 1;
                    endPage = Integer.parseInt(to);
                    for (int i = Math.max(startPage, 0); i < pagesCount; i++) {
                        if (i < endPage) {
                            pageSelection[i] = true;
                        }
                    }
                    elementMentioned = true;
                    continue;
                }
                catch (NumberFormatException e) {
                    // An unparsable element is reported on standard output and ignored, and it
                    // does not set elementMentioned.
                    System.out.println("ERROR: Invalid scope directive defined: " + scopeElement);
                    continue;
                }
            }

            if (scopeElement.endsWith("+")) {
                try {

                    String from = scopeElement.substring(0, scopeElement.length() - 1);
                    // For "3+" on 5 pages, startPage is 2 and indices 2 to 4 are selected; a start
                    // of 0 or below begins at the first page.
                    startPage = Integer.parseInt(from) - 1;
                    for (int i = Math.max(startPage, 0); i < pagesCount; i++) {
                        pageSelection[i] = true;
                    }
                    elementMentioned = true;
                    continue;
                }
                catch (NumberFormatException e) {
                    System.out.println("ERROR: Invalid scope directive defined: " + scopeElement);
                    continue;
                }
            }

            try {
                // A single page outside 1..pagesCount selects nothing, as a range past the last page.
                int page = Integer.parseInt(scopeElement) - 1;
                if (page >= 0 && page < pagesCount) {
                    pageSelection[page] = true;
                }
                elementMentioned = true;
            }
            catch (NumberFormatException e) {
                System.out.println("ERROR: Invalid scope directive defined: " + scopeElement);
                continue;
            }
        }

        // Reached unselected only when every element was a keyword or invalid, so the keywords
        // then filter the full page set.
        if (!elementMentioned) {
            for (int i = 0; i < pagesCount; i++) {
                pageSelection[i] = true;
            }
        }

        // applying "odd", "even", "last", "skiplast"
        st = new StringTokenizer(scope, ",");
        while (st.hasMoreTokens()) {

            String scopeElement = st.nextToken().trim();
            if ("odd".equalsIgnoreCase(scopeElement)) {

                for (int i = 0; i < pagesCount; i++) {
                    // Clearing odd indices keeps odd page numbers: on 5 pages, pages 1, 3 and 5
                    // remain.
                    if (i % 2 != 0) {
                        pageSelection[i] = false;
                    }
                }
            }
            if ("even".equalsIgnoreCase(scopeElement)) {
                for (int i = 0; i < pagesCount; i++) {
                    // Clearing even indices keeps pages 2 and 4 of 5.
                    if (i % 2 == 0) {
                        pageSelection[i] = false;
                    }
                }
            }
            // Filters intersect with the numeric selection: "1-3,last" on 6 pages leaves nothing,
            // because page 6 was never selected.
            if ("last".equalsIgnoreCase(scopeElement)) {
                for (int i = 0; i < pagesCount - 1; i++) {
                    pageSelection[i] = false;
                }
            }
            if ("skiplast".equalsIgnoreCase(scopeElement)) {
                pageSelection[pagesCount - 1] = false;
            }
        }

        return pageSelection;
    }
}
