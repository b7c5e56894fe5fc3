package org.wellarel.melvatro.pdf;

import java.awt.Paint;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;
import org.wellarel.melvatro.pdf.parser.ParsedPages;

// PDF output stream: loading parsed pages, writing dictionaries, arrays, streams, references and
// outline links, and managing placeholders in the content buffer.
public class PD4OutputStream extends PD4PdfBase {

    private boolean compactMode = false;
    protected int pageWidth = 595;
    private int pageBottom = 842;
    private boolean compressOutput = true;
    public String ttfFontEmbeddingDir = null;

    private StringBuffer interfaceBuffer = new StringBuffer();
    private StringBuffer diagnostics;

    private boolean optionEnabled;
    private int extraPlaceholder;

    private String documentLanguage;
    private String auxText;

    private ParsedPages parsedDocument;
    private boolean appendPages;
    private Vector outlineEntries;
    private int placeholderCount = 0;

    public final void setAuthorName(String authorName)
    {
        this.authorName = authorName;
    }

    public final void setDocumentTitle(String documentTitle)
    {
        // Only the first call takes effect; later calls are ignored once forcedDocumentTitle is
        // set.
        if (forcedDocumentTitle)
            return;
        this.documentTitle = documentTitle;
        forcedDocumentTitle = true;
    }

    public void setTtfFontEmbeddingDir(String embeddingDir) {
        ttfFontEmbeddingDir = embeddingDir;
    }

    public boolean isFontEmbeddingEnabled() {
    	// PDF/A always needs embedding; otherwise the directory has to be set and not only
    	// whitespace.
    	return pdfa ||
               ttfFontEmbeddingDir != null && ttfFontEmbeddingDir.trim().length() > 0;
    }

    public String getTtfFontEmbeddingDir() {
        return ttfFontEmbeddingDir;
    }

    public void setMetadata(StringBuffer diags) {
        this.diagnostics = diags;
    }

    public void setUserDefinedProperties(HashMap userProps) {
        userDefinedProperties = userProps;
    }

    public void setDescription(String desc) {
        description = desc;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void enableOption() {
        optionEnabled = true;
    }

    public void setDocumentLanguage(String lang) {
        documentLanguage = lang;
    }

    public void addPageHeight(int i) {
        // Adds to the bottom coordinate, which starts at 842; a negative value reduces it.
        pageBottom += i;
    }

    public void setPaint(Paint p) {
    }

    /**
     * Returns the page width.
     *
     * @return int the page width
     */
    public int getPageWidth() {
        return pageWidth;
    }

    public void loadPages(ParsedPages doc, int firstPage, int lastPage,
            boolean appendPages) {
        if (doc == null) {
            return;
        }
        // The document and append flag are stored before the range checks, so they are set even
        // when no page is loaded; outlineEntries is only replaced when the range is not empty.
        parsedDocument = doc;
        this.appendPages = appendPages;
        int pageCount = doc.getPageCount();
        // Page numbers are 1-based and inclusive, and -1 for lastPage means up to the last page;
        // with 10 pages, (0, -1) selects pages 1 to 10 and (3, 50) selects 3 to 10.
        firstPage = Math.max(firstPage, 1);
        if (pageCount < firstPage) {
            return;
        }
        if (lastPage == -1) {
            lastPage = pageCount;
        }
        if (lastPage > pageCount) {
            lastPage = pageCount;
        }
        if (lastPage < firstPage) {
            return;
        }
        int index = 0;
        Iterator it = doc.getPages().iterator();
        while (it.hasNext()) {
            ParsedPages.PdfDictionary pg = (ParsedPages.PdfDictionary) it
                    .next();
            if (index + 1 >= firstPage && index + 1 <= lastPage) {
                assignDictionaryNumbers(pg, true, "page");
                // The insert position comes from the page's index in the source document, shifted
                // by pageCounter when appending.
                pages.add(appendPages ? index + pageCounter : index, pg);
            }
            index++;
        }
        outlineEntries = doc.getOutlines();
    }

    public void assignDictionaryNumbers(ParsedPages.PdfDictionary dict,
            boolean toplevel, String identifier) {

        // A positive objectNumber means the object already has a number, so shared or cyclic
        // references such as /Parent stop here.
        if (dict == null || dict.objectNumber > 0) {
            return;
        }

        // Only top-level objects get an object number, and they get it before their entries are
        // walked so that a reference back to them ends the recursion; direct nested dictionaries
        // stay inline with objectNumber 0.
        if (toplevel) {
            dict.objectNumber = allocateObject("parsed").number;
        }

        Iterator it = dict.entries.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            registerReferences(dict.entries.get(key));
        }

    }

    public void assignArrayNumbers(ParsedPages.PdfArray array,
            boolean toplevel, String identifier) {

        // Unlike the dictionary variant, a null array is not accepted here.
        if (array.objectNumber > 0) {
            return;
        }

        if (toplevel) {
            array.objectNumber = allocateObject("parsed").number;
        }

        for (Object ref : array.items) {
        	registerReferences(ref);
        }
    }

    public int nextObjectNumber() {
        return allocateObject("parsed").number;
    }

    private void resolveOutlineLinks(Outline ol, int parentNumber) {

        if (ol.dictionary == null) {
            return;
        }
        if (ol.dictionary.written) {
            return;
        }

        Iterator it = ol.dictionary.entries.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            Object value = ol.dictionary.entries.get(key);
            // /First and /Last point to children and /Prev and /Next to siblings; an already
            // numbered target is only linked, which stops the back-and-forth between /Next and
            // /Prev.
            if (value instanceof ParsedPages.PdfReference
                    && ("/First".equals(key) || "/Last".equals(key)
                            || "/Prev".equals(key) || "/Next".equals(key))) {
                ParsedPages.PdfReference r = (ParsedPages.PdfReference) value;
                ParsedPages.PdfObject object = parsedDocument.getObject(r.sourceNumber);

                if (object instanceof ParsedPages.PdfDictionary) {
                    ParsedPages.PdfDictionary sub = (ParsedPages.PdfDictionary) object;
                    if (sub.objectNumber > 0) {
                        r.targetNumber = sub.objectNumber;
                        continue;
                    }
                    Outline subOutline = new Outline(sub);
                    // The new outline's entry number becomes the target's object number, so the
                    // assignDictionaryNumbers check treats it as already handled.
                    r.targetNumber = subOutline.entry.number;
                    sub.objectNumber = r.targetNumber;
                    if ("/First".equals(key) || "/Last".equals(key)) {
                        subOutline.parent = ol;
                        if (ol.children == null) {
                            ol.children = new ArrayList();
                        }
                        ol.children.add(subOutline);
                    } else {
                        subOutline.parent = ol.parent;
                    }
                    // The nested call gets this outline's number as the value it writes into any
                    // /Parent reference.
                    resolveOutlineLinks(subOutline, ol.entry.number);
                    subOutline.link(subOutline.parent.entry.number,
                            null);
                }
                continue;
            }
            if (value instanceof ParsedPages.PdfReference
                    && "/Parent".equals(key)) {
                ParsedPages.PdfReference r = (ParsedPages.PdfReference) value;
                // /Parent is rewritten to the number given by the caller, not resolved from the
                // source object.
                r.targetNumber = parentNumber;
                continue;
            }
            if (value instanceof ParsedPages.PdfReference) {
                ParsedPages.PdfReference r = (ParsedPages.PdfReference) value;
                ParsedPages.PdfObject object = parsedDocument.getObject(r.sourceNumber);
                if (object instanceof ParsedPages.PdfDictionary) {
                    assignDictionaryNumbers(
                            (ParsedPages.PdfDictionary) object, true, "dict "
                                    + r.sourceNumber);
                    r.targetNumber = ((ParsedPages.PdfDictionary) object).objectNumber;
                }
                if (object instanceof ParsedPages.PdfStream) {
                    assignDictionaryNumbers(
                            ((ParsedPages.PdfStream) object).dictionary, true, "stream "
                                    + r.sourceNumber);
                    r.targetNumber = ((ParsedPages.PdfStream) object).dictionary.objectNumber;
                }
                if (object instanceof ParsedPages.PdfRawObject) {
                    // Raw objects have no dictionary, so the new number is stored on the object
                    // itself.
                    r.targetNumber = nextObjectNumber();
                    ((ParsedPages.PdfRawObject) object).objectNumber = r.targetNumber;
                }
                if (object instanceof ParsedPages.PdfArray) {
                    assignArrayNumbers((ParsedPages.PdfArray) object, true, "stream "
                                    + r.sourceNumber);
                    r.targetNumber = ((ParsedPages.PdfArray) object).objectNumber;
                }
                continue;
            }
            if (value instanceof ParsedPages.PdfDictionary) {
                assignDictionaryNumbers((ParsedPages.PdfDictionary) value,
                        false, null);
                continue;
            }
            if (value instanceof ParsedPages.PdfArray) {
            	ParsedPages.PdfArray ar = (ParsedPages.PdfArray) value;
            	for (Object ref : ar.items) {
                    registerReferences(ref);
                }
            }
        }
    }


    private void registerReferences(Object ref) {
    	if (ref == null)
    		return;
        if (ref instanceof ParsedPages.PdfReference) {
            ParsedPages.PdfReference r = (ParsedPages.PdfReference) ref;
            ParsedPages.PdfObject o = parsedDocument.getObject(r.sourceNumber);
            if (o instanceof ParsedPages.PdfDictionary) {
                assignDictionaryNumbers(
                        (ParsedPages.PdfDictionary) o, true, "dict "
                                + r.sourceNumber);
                r.targetNumber = ((ParsedPages.PdfDictionary) o).objectNumber;
            }
            if (o instanceof ParsedPages.PdfStream) {
                assignDictionaryNumbers(
                        ((ParsedPages.PdfStream) o).dictionary, true, "stream "
                                + r.sourceNumber);
                r.targetNumber = ((ParsedPages.PdfStream) o).dictionary.objectNumber;
            }
            if (o instanceof ParsedPages.PdfRawObject) {
                r.targetNumber = nextObjectNumber();
                ((ParsedPages.PdfRawObject) o).objectNumber = r.targetNumber;
            }
            if (o instanceof ParsedPages.PdfArray) {
                assignArrayNumbers((ParsedPages.PdfArray) o, true, "stream "
                                + r.sourceNumber);
                r.targetNumber = ((ParsedPages.PdfArray) o).objectNumber;
            }
        }
        if (ref instanceof ParsedPages.PdfDictionary) {
            assignDictionaryNumbers((ParsedPages.PdfDictionary) ref, false, null);
        }
        if (ref instanceof ParsedPages.PdfArray) {
        	for (Object ref2 : ((ParsedPages.PdfArray) ref).items) {
                registerReferences(ref2);
            }
        }
    }

    private void writeDictionary(ParsedPages.PdfDictionary dict,
            boolean writeAsObject, int writeAs) throws IOException {

        if (parsedDocument == null)
            return;
        // Inline dictionaries keep objectNumber 0 and are never skipped here; numbered ones are
        // written once.
        if (dict.written && dict.objectNumber > 0)
            return;

        if (writeAsObject) {
            // The offset is recorded before the "N 0 obj" header is written, so the
            // cross-reference entry points at that header.
            findObject(dict.objectNumber)
                    .updateOffset();
            // Values are encrypted in place with this object's number as input; the written flag
            // stops a second pass from encrypting them again.
            if (encryptionLevel > 0
                    && encryptor != null) {
                Iterator it = dict.entries.keySet().iterator();
                while (it.hasNext()) {
                    Object key = it.next();
                    writeEntryOffsets(dict.entries.get(key), dict.objectNumber);
                }
            }
            StringBuffer buf = new StringBuffer();
            buf.append(dict.objectNumber);
            buf.append(" 0 obj\n");
            buf.append(dict.format(writeAs));
            buf.append('\n');
            buf.append("endobj\n");
            write(buf.toString());
            dict.written = true;
        }

        // Objects referenced from this dictionary are written after it, also when it is inline.
        writeDictionaryEntries(dict);
    }

    private void writeDictionaryEntries(ParsedPages.PdfDictionary dict)
            throws IOException {
    	if(dict == null) return;
        Iterator it = dict.entries.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            writeReference(dict.entries.get(key));
        }
    }

    /**
     * Walks nested dictionaries and arrays and encrypts every PdfResourceRef value in place under
     * the given object number.
     */
    private void writeEntryOffsets(Object entry, int objNumber) {
        if (entry instanceof ParsedPages.PdfDictionary) {
            Iterator it = ((ParsedPages.PdfDictionary) entry).entries.keySet()
                    .iterator();
            while (it.hasNext()) {
                Object key = it.next();
                writeEntryOffsets(
                        ((ParsedPages.PdfDictionary) entry).entries.get(key),
                        objNumber);
            }
        }
        if (entry instanceof ParsedPages.PdfArray) {
            for (Object ref : ((ParsedPages.PdfArray) entry).items) {
                writeEntryOffsets(ref, objNumber);
            }
        }
        if (entry instanceof ParsedPages.PdfResourceRef) {
            ((ParsedPages.PdfResourceRef) entry).encrypted = true;
            encryptor.setObjectNumber(objNumber);
            encryptor.encrypt(
                    ((ParsedPages.PdfResourceRef) entry).value,
                    ((ParsedPages.PdfResourceRef) entry).value);
        }
    }

    private void writeStream(ParsedPages.PdfStream stream)
            throws IOException {
        if (parsedDocument == null)
            return;
        if (stream.dictionary.written
                && stream.dictionary.objectNumber > 0)
            return;
        findObject(stream.dictionary.objectNumber)
                .updateOffset();
        StringBuffer buf = new StringBuffer();
        buf.append(stream.dictionary.objectNumber);
        buf.append(" 0 obj\n");
        buf.append(stream.dictionary.toString());
        buf.append('\n');
        buf.append("stream\n");
        write(buf.toString());
        if (stream.data.length > 0) {
            // The header is flushed before the raw bytes go out through writeBytes.
            flush();
            if (encryptionLevel > 0
                    && encryptor != null) {
                encryptor
                        .setObjectNumber(stream.dictionary.objectNumber);
                // Encryption overwrites stream.data in place, which is why the stream is marked
                // written below.
                encryptor
                        .encrypt(stream.data, stream.data);
                writeBytes(stream.data, 0, stream.data.length);
            } else {
                writeBytes(stream.data, 0,
                        stream.data.length);
            }
            write("\nendstream\nendobj\n");
        } else {
            // An empty stream has no data line, so "endstream" follows the "stream" line directly.
            write("endstream\nendobj\n");
        }
        stream.dictionary.written = true;
        // Objects referenced from the stream dictionary are written after the stream.
        Iterator it = stream.dictionary.entries.keySet()
                .iterator();
        while (it.hasNext()) {
            Object key = it.next();
            writeReference(stream.dictionary.entries.get(key));
        }
    }

    private void writeRawObject(ParsedPages.PdfRawObject raw) throws IOException {
        if (parsedDocument == null)
            return;
        findObject(raw.objectNumber).updateOffset();
        StringBuffer buf = new StringBuffer();
        buf.append(raw.objectNumber);
        buf.append(" 0 obj\n");
        buf.append(raw.content);
        buf.append("\nendobj\n");
        write(buf.toString());
        raw.written = true;
    }

    private void writeArray(ParsedPages.PdfArray array) throws IOException {
        if (parsedDocument == null)
            return;
        PD4PdfBase.ObjectEntry pdfObject = findObject(array.objectNumber);
        if (pdfObject == null)
            pdfObject = createObject();

        pdfObject.updateOffset();

        StringBuffer buf = new StringBuffer();
        buf.append(array.objectNumber);
        buf.append(" 0 obj\n");
        buf.append(array.toString());
        buf.append("\nendobj\n");
        write(buf.toString());
        array.written = true;

        for (Object ref : array.items) {
            writeReference(ref);
        }
    }

    private void writeReference(Object ref) throws IOException {
        if (ref instanceof ParsedPages.PdfReference) {
            ParsedPages.PdfReference r = (ParsedPages.PdfReference) ref;
            ParsedPages.PdfObject o = parsedDocument.getObject(r.sourceNumber);
            // Suppressed dictionaries are left out of the output.
            if (o instanceof ParsedPages.PdfDictionary
                    && !((ParsedPages.PdfDictionary) o).suppressed)
                writeDictionary((ParsedPages.PdfDictionary) o, true, -1);
            if (o instanceof ParsedPages.PdfStream) {
                writeStream((ParsedPages.PdfStream) o);
            }
            if (o instanceof ParsedPages.PdfRawObject) {
                writeRawObject((ParsedPages.PdfRawObject) o);
            }
            if (o instanceof ParsedPages.PdfArray) {
                writeArray((ParsedPages.PdfArray) o);
            }
        }
        if (ref instanceof ParsedPages.PdfDictionary) {
            writeDictionary((ParsedPages.PdfDictionary) ref, false, -1);
        }
        if (ref instanceof ParsedPages.PdfArray) {
        	for (Object ref2 : ((ParsedPages.PdfArray) ref).items) {
                writeReference(ref2);
            }
        }
    }


    /**
     * Placeholder numbers start at 1 and grow by one per call, so every marker in the buffer is
     * unique; the returned number is what popInterfaceBuffer expects.
     */
    public int nextPlaceholder() {
        placeholderCount++;
        String ph = "\n%% $[placeholder" + placeholderCount + "]\n";
        interfaceBuffer.append(ph);
        return placeholderCount;
    }

    private Stack bufferStack = new Stack();

    /**
     * Each push has to be paired with a pop that names a placeholder added before the push.
     */
    public void pushInterfaceBuffer(int mark) {
        bufferStack.push(interfaceBuffer);
        interfaceBuffer = new StringBuffer();
    }

    // Restores the enclosing buffer and puts the content collected since the push
    // in place of the given placeholder.
    public void popInterfaceBuffer(int mark) {
        // This text must match what nextPlaceholder() appends character for character, including
        // both newlines, or the marker is not found.
        String ph = "\n%% $[placeholder" + mark + "]\n";
        StringBuffer returnObject = interfaceBuffer;
        if (bufferStack.size() > 0)
            interfaceBuffer = (StringBuffer) bufferStack.pop();

        // StringBuffer.indexOf(String) and append(StringBuffer) only exist from Java 1.4, so older
        // runtimes search and append through toString().
        int n = PD4Device.isVersionOlder14() ? interfaceBuffer.toString().indexOf(ph) : interfaceBuffer.indexOf(ph);
        // When the marker is missing, the content collected since the push is dropped and the
        // restored buffer is left unchanged.
        if (n >= 0) {
            // A marker at the very end is removed and the content appended, which has the same
            // result as replace() without shifting any trailing text.
            if (n + ph.length() == interfaceBuffer.length()) {
                interfaceBuffer.delete(n, n + ph.length());
                if (PD4Device.isVersionOlder14())
                    interfaceBuffer.append(returnObject.toString());
                else
                    interfaceBuffer.append(returnObject);
            } else {
                interfaceBuffer.replace(n, n + ph.length(), returnObject.toString());
            }
        }
    }

	public void setDiags(StringBuffer diags) {
		this.diags = diags;
	}
}
