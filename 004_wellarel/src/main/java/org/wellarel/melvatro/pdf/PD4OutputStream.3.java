package org.wellarel.melvatro.pdf;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.wellarel.font.TrueType;

public
class PD4OutputStream extends PD4PdfBase {
    protected int pageHeight = 842;
    private FontInfo currentFont;
    private boolean embedFonts;
    private boolean defaultLayout = true;
    private org.wellarel.melvatro.pdf.parser.ParsedPages parsedDocument;
    public void setDefaultLayout(boolean aStatus) {
        defaultLayout = aStatus;
    }
    private final void writePages(int pageTreeObjNumber) throws IOException {
        FontInfo fontInfo = null;
        // every page needs a content stream before page marks are drawn
        for (Iterator iter = pages.iterator(); iter.hasNext(); ) {
            Object page = iter.next();
            if (page instanceof PageInfo) {
                PageInfo p = (PageInfo)page;
                if (p.contents == null) {
                    try {
                        p.setContents(beginPage());
                    } catch (Exception ex) {
                        throw new IOException(ex);
                    }
                }
            }
        }
        for (Iterator it = pages.iterator(); it.hasNext(); ) {
            Object page = it.next();
            if (page instanceof PageInfo) {
                PageInfo p = (PageInfo)page;
                pageTitlePass = true;
                p.drawPageMarks(p.width, p.height, p.insets, documentTitle);
                pageTitlePass = false;
            }
        }
        Iterator ityi = fonts.values().iterator();
        while (ityi.hasNext()) {
            fontInfo = (FontInfo) ityi.next();
            if (isFontEmbedding() && fontInfo instanceof TrueTypeFontInfo) {
                String allChars = ((TrueTypeFontInfo)fontInfo).getUsedChars();
                TrueType tt = ((TrueTypeFontInfo)fontInfo).getTrueType();
                if (pdfa && (allChars == null || "".equals(allChars))) {
                    allChars = ".";
                }
                // Under PDF/A an empty used-character set becomes "." so the subset still holds at
                // least one glyph.
                HashMap map = tt.setUsedChars(allChars, ((TrueTypeFontInfo)fontInfo).getCharOptions());
                // No glyphs mapped means there is nothing to embed, so the font falls back to
                // standard Helvetica.
                if (map.size() == 0) {
                    fontInfo.setObjectNumber(fontInfo.writeStandardFont("Helvetica"));
                }
                else {
                    try {
                        int fontFile = -1;
                        // Without the default layout no font file is written and the descriptor
                        // gets -1 in its place.
                        if (defaultLayout) {
                            fontFile = writeEntryOffsets(tt.getOptimizedFontBytes(map),-1);
                        }
                        int isTrueType = -1;
                        // The CID set stream is written only for PDF/A; otherwise the descriptor
                        // gets -1.
                        if (pdfa) {
                            isTrueType = writeEntryOffsets(tt.getCIDSet(map),-1);
                        }
                        // Write order: descriptor, then the CID font that points to it, then the
                        // ToUnicode stream, then the base font. Pages refer only to the base
                        // font's number.
                        int isTrueTypeFlag = newObject().number;
                        StringBuffer fdBuf = objectHeader(isTrueTypeFlag);
                        fdBuf.append(tt.getFontDescriptor(fontFile, isTrueType, defaultLayout));
                        fdBuf.append(objectTrailer());
                        write(fdBuf.toString());
                        int fdRef = newObject().number;
                        StringBuffer fonBuf = objectHeader(fdRef);
                        String encRef = "Identity";
                        String regRef = "Adobe";
                        String encRefStr, orderStr;
                        // Encrypted strings are keyed by the number of the object that holds them.
                        // Here that is the CID font object fdRef, so both strings are encrypted
                        // with it and written as hex. Unencrypted output uses literal strings
                        // instead.
                        if (encryptionLevel > 0 && encryption != null) {
                            byte[] idb = encRef.getBytes();
                            encryption.setObjectNumber(fdRef);
                            encryption.encrypt(idb,idb);
                            String ids8 = toHex(idb);
                            encRefStr = "<"+ ids8 +">";
                            byte[] rb = regRef.getBytes();
                            encryption.setObjectNumber(fdRef);
                            encryption.encrypt(rb,rb);
                            String rbs = toHex(rb);
                            orderStr = "<"+ rbs +">";
                        }
                        else {
                            encRefStr = "(" + encRef + ")";
                            orderStr = "(" + regRef + ")";
                        }
                        String cidFont = tt.getCIDFontType2(isTrueTypeFlag,
                        map, encRefStr, orderStr, defaultLayout);
                        // When diagnostics are on and /DW is present past the start, everything
                        // from /DW to the end of the CID font dictionary is recorded.
                        if (diags != null && cidFont.indexOf("/DW") > 0) {
                            diags.append(cidFont.substring(cidFont.indexOf("/DW")).trim());
                            diags.append("\n----------------------\n");
                        }
                        fonBuf.append(cidFont);
                        fonBuf.append(objectTrailer());
                        write(fonBuf.toString());
                        String toUnicode = tt.getToUnicode(map);
                        byte[] ffb = toUnicode.getBytes("8859_1");
                        int toUnicodeRef = writeEntryOffsets(ffb, -1);
                        int fontBaseRef = newObject().number;
                        StringBuffer fbaBuf = objectHeader(fontBaseRef);
                        fbaBuf.append(tt.getFontBaseType(
                        fdRef, toUnicodeRef, defaultLayout));
                        fbaBuf.append(objectTrailer());
                        write(fbaBuf.toString());
                        fontInfo.setObjectNumber(fontBaseRef);
                    } catch (IOException e) {
                        e.printStackTrace(System.err);
                    }
                }
            }
            else {
                fontInfo.setObjectNumber(fontInfo.writeStandardFont(null));
            }
        }
        // Font object numbers are set by the loop above, so page resource dictionaries must be
        // written after it.
        for (Iterator iterator = pages.iterator(); iterator.hasNext(); ) {
            Object page = iterator.next();
            if (page instanceof PageInfo) {
                PageInfo page_info = (PageInfo)page;
                for (Iterator it = page_info.patterns.iterator();
                page_info.patterns != null && it.hasNext(); ) {
                    TilingPattern tp = (TilingPattern)it.next();
                    int reference = -1;
                    int softMaskRef = -1;
                    // If several images share the pattern's image name, the last one found wins.
                    for(Iterator im = docImages.keySet().iterator(); im.hasNext();) {
                        ImageEntry ei = (ImageEntry) docImages.get(im.next());
                        if (ei.name == null) {
                            continue;
                        }
                        if (ei.name.equals(tp.imageName)) {
                            reference = ei.maskRef;
                            softMaskRef = ei.smaskRef;
                        }
                    }
                    // The pattern is anchored at the page's left inset. Its vertical origin counts
                    // down from pageHeight by the top inset and topOffset, e.g. 842 - 36 - 0 =
                    // 806.
                    tp.place(reference, softMaskRef,
                    page_info.insets.left, pageHeight - page_info.insets.top
                    - page_info.topOffset, page_info.scale);
                }
                PdfObject po = newObject();
                // This number is assigned here and is needed later for form field appearances and
                // for the page tree's /Kids.
                page_info.setObjectNumber(po.number);
                StringBuffer page_buf = new StringBuffer();
                page_buf.append(objectHeader(po.number).toString());
                page_buf.append("/Resources <<\n");
                if (page_info.patterns != null && page_info.patterns.size() > 0) {
                    page_buf.append("\t/ColorSpace <</PCSp [/Pattern /DeviceRGB]>>\n");
                }
                Iterator it = page_info.pageFonts.values().iterator();
                boolean fonts_written = false;
                if (it.hasNext()) {
                    page_buf.append("\t/Font <<\n");
                    fonts_written = true;
                }
                for (; it.hasNext(); ) {
                    fontInfo = (FontInfo)it.next();
                    page_buf.append("\t\t/").append(fontInfo.getName()).append(" ").append(fontInfo.getObjectNumber()).append(" 0 R\n");
                }
                if (fonts_written) {
                    page_buf.append("\t>>\n");
                }
                boolean egs_written = false;
                it = extGStates != null ? extGStates.iterator(): null;
                while(extGStates != null && it.hasNext()) {
                    GraphicsState gs = (GraphicsState)it.next();
                    // Graphics state page numbers are 1-based and pageIndex is 0-based, so state 1
                    // belongs to index 0.
                    if (gs.pageNumber - 1 == page_info.pageIndex) {
                        if (!egs_written) {
                            page_buf.append("\t/ExtGState <<\n");
                            egs_written = true;
                        }
                        page_buf.append("\t\t").append(gs.getName())
                        .append(" ").append(gs.getObjectNumber()).append(" 0 R\n");
                    }
                }
                if (egs_written) {
                    page_buf.append("\t>>\n");
                }
                boolean pts_written = false;
                it = page_info.patterns != null ?
                page_info.patterns.iterator() : null;
                while (page_info.patterns != null && it.hasNext()) {
                    TilingPattern tp = (TilingPattern)it.next();
                    if (!pts_written) {
                        page_buf.append("\t/Pattern <<\n");
                        pts_written = true;
                    }
                    page_buf.append("\t\t").append(tp.name)
                    .append(" ").append(tp.objectRef.number).append(" 0 R\n");
                }
                if (pts_written) {
                    page_buf.append("\t>>\n");
                }
                HashSet plainImages = page_info.images;
                // The page's images come from a HashSet with no fixed order. Sorting by name makes
                // the /XObject order repeatable between runs.
                List images = new ArrayList(plainImages);
                Collections.sort(images, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        return ((ImageEntry)o1).name.compareTo(((ImageEntry)o2).name);
                    }
                });
                Iterator imags = images.iterator();
                boolean images_written = false;
                // The dictionary opens as soon as any image exists. It can end up empty if every
                // image has a negative maskRef.
                if (imags.hasNext()) {
                    page_buf.append("\t/XObject <<\n");
                    images_written = true;
                }
                for (; imags.hasNext(); ) {
                    ImageEntry im = (ImageEntry)imags.next();
                    // Images with no written object, shown by a negative maskRef, are left out.
                    if (im.maskRef < 0) {
                        continue;
                    }
                    page_buf.append("\t\t").append(im.name).append(" ").append(im.maskRef).append(" 0 R\n");
                    // A soft mask is listed under the image name plus "Mask", and only when its
                    // reference is positive.
                    if (im.smaskRef > 0) {
                        page_buf.append("\t\t").append(im.name+"Mask").append(" ").append(im.smaskRef).append(" 0 R\n");
                    }
                }
                if (images_written) {
                    page_buf.append("\t>>\n");
                }
                page_buf.append("\t/ProcSet [/PDF /Text /ImageB /ImageC /ImageI]\n");
                page_buf.append(">>\n");
                // The transparency group is always added, except under PDF/A when this page uses
                // no graphics state.
                if (!pdfa || egs_written) {
                    page_buf.append("\t/Group <</Type /Group /S /Transparency /I false /CS /DeviceRGB /K false>>\n");
                }
                page_buf.append("/Type /Page\n");
                page_buf.append("/Parent ").append(pageTreeObjNumber).append(" 0 R\n");
                int header = page_info.getHeaderRef();
                List footers = page_info.getFooterRefs();
                List headers = page_info.getHeaderRefs();
                // A single content reference is used only when there is no header reference, no
                // footers and no header list. The footer list itself must not be null.
                if (header <= 0 && footers.isEmpty() && headers == null) {
                    page_buf.append("/Contents ").append(page_info.contents.number).append(" 0 R\n");
                }
                else {
                    // Streams are concatenated in this order: header list, page body, footers, and
                    // the single header reference last.
                    page_buf.append("/Contents [\n");
                    if (headers != null && !headers.isEmpty()) {
                        for (Iterator footerIt = headers.iterator();
                        footerIt.hasNext(); ) {
                            String footerRef = (String) footerIt.next();
                            page_buf.append(footerRef).append(" 0 R\n");
                        }
                    }
                    page_buf.append(page_info.contents.number).append(" 0 R\n");
                    if (!footers.isEmpty()) {
                        for (Iterator footerIt = footers.iterator();
                        footerIt.hasNext(); ) {
                            String footer = (String) footerIt.next();
                            page_buf.append(footer).append(" 0 R\n");
                        }
                    }
                    if (header > 0) {
                        page_buf.append(header).append(" 0 R\n");
                    }
                    page_buf.append("\n]\n");
                }
                page_buf.append("/MediaBox [0 0 ").append(page_info.width).append(" ").append(page_info.height).append("]\n");
                StringBuffer annotations = null;
                for (Iterator linkIt = hyperlinks.iterator(); linkIt.hasNext(); ) {
                    LinkAnnotation link = (LinkAnnotation)linkIt.next();
                    // Link page numbers are 1-based against the 0-based pageIndex.
                    if (link.pageNumber == page_info.pageIndex + 1) {
                        if (annotations == null) {
                            annotations = new StringBuffer("/Annots [ ");
                        }
                        annotations.append(link.annotation.number).append(" 0 R ");
                    }
                }
                // A non-null attachment or field list opens /Annots even when it is empty, giving
                // "/Annots [ ]".
                if (page_info.attachments != null) {
                    if (annotations == null) {
                        annotations = new StringBuffer("/Annots [ ");
                    }
                    for (Iterator attachIt = page_info.attachments.iterator();
                    attachIt.hasNext(); ) {
                        FileAttachment fflb = (FileAttachment) attachIt.next();
                        annotations.append(fflb.annotation.number);
                        annotations.append(" 0 R ");
                    }
                }
                if (page_info.formFields != null) {
                    if (annotations == null) {
                        annotations = new StringBuffer("/Annots [ ");
                    }
                    for (Iterator fog = page_info.formFields.iterator(); fog.hasNext(); ) {
                        FormField field = (FormField)fog.next();
                        annotations.append(field.fieldObject.number);
                        annotations.append(" 0 R ");
                    }
                }
                if (annotations != null) {
                    annotations.append("]\n");
                    page_buf.append(annotations.toString());
                }
                page_buf.append(objectTrailer());
                write(page_buf.toString());
            }
        }
        // This runs after every page object is written, because appearances need each page's
        // object number.
        if (formElements != null) {
            for (Iterator iterator = pages.iterator(); iterator.hasNext(); ) {
                Object page = iterator.next();
                if (page instanceof PageInfo) {
                    PageInfo page_info = (PageInfo)page;
                    for (Iterator it = formElements.iterator(); it.hasNext(); ) {
                        FormField formElement = (FormField) it.next();
                        if (formElement.pageNumber != page_info.pageIndex + 1) {
                            continue;
                        }
                        // For type 3 the appearances are shared: every child gets the same states
                        // 1 and 2 and no third state.
                        if ( formElement.type == 3 ) {
                            PdfObject apOn = formElement.createAppearance(
                            formElement.bounds.width,
                            formElement.bounds.height,
                            1);
                            PdfObject apOf = formElement.createAppearance(
                            formElement.bounds.width,
                            formElement.bounds.height,
                            2);
                            Iterator fi = formElement.children.iterator();
                            while (fi.hasNext()) {
                                FormField f = (FormField) fi.next();
                                f.setAppearances(
                                apOn,
                                apOf,
                                null,
                                page_info.objectNumber );
                            }
                            // the parent element gets no appearance
                            formElement.setAppearances(null, null, null, page_info.objectNumber);
                        }
                        else {
                            // Every other field gets its own appearances for states 1, 2 and 3.
                            formElement.setAppearances(
                            formElement.createAppearance(
                            formElement.bounds.width,
                            formElement.bounds.height, 1),
                            formElement.createAppearance(
                            formElement.bounds.width,
                            formElement.bounds.height, 2),
                            formElement.createAppearance(
                            formElement.bounds.width,
                            formElement.bounds.height, 3),
                            page_info.objectNumber );
                        }
                    }
                }
            }
        }
    }

    /**
     * The tree's number is reserved first so each page can name it as /Parent.
     */
    private final int writePageTree() throws IOException {
        PdfObject obj = newObject();
        writePages(obj.number);
        // The pages are written between reserving and writing this object, so its offset is
        // recorded only now, where it really starts.
        obj.updateOffset();
        StringBuffer buf = new StringBuffer();
        buf.append(objectHeader(obj.number).toString());
        buf.append("/Type /Pages\n");
        // The count includes parsed pages as well as generated ones.
        buf.append("/Count ").append(pages.size()).append("\n");
        buf.append("/Kids [\n");
        boolean pldoc = false;
        for (Iterator iterator = pages.iterator(); iterator.hasNext(); ) {
            Object page = iterator.next();
            if (page instanceof PageInfo) {
                buf.append(((PageInfo)page).objectNumber).append(" 0 R\n");
            }
            else if (page instanceof org.wellarel.melvatro.pdf.parser.ParsedPages.PdfDictionary) {
                buf.append(((org.wellarel.melvatro.pdf.parser.ParsedPages.PdfDictionary)page).objectNumber).append(" 0 R\n");
                pldoc = true;
            }
        }
        buf.append("]\n");
        buf.append(objectTrailer());
        write(buf.toString());
        // Parsed pages are written after the tree so they can be given the tree number as their
        // parent.
        if (pldoc) {
            for (Iterator iterator = pages.iterator(); iterator.hasNext(); ) {
                Object page = iterator.next();
                if (page instanceof org.wellarel.melvatro.pdf.parser.ParsedPages.PdfDictionary) {
                    writeParsedPage((org.wellarel.melvatro.pdf.parser.ParsedPages.PdfDictionary)page, true, obj.number);
                }
            }
        }
        // Links are finished only once every page has its object number.
        for (Iterator iterator = hyperlinks.iterator(); iterator.hasNext(); ) {
            LinkAnnotation l = (LinkAnnotation)iterator.next();
            l.finish();
        }
        return obj.number;
    }

    private boolean compressed = false;
    private boolean documentStarted = false;
    private boolean destinationsFirst;
    private boolean pageTitlePass;
    private boolean lastPageEmpty;
    private int lastRectangleHeight = 0;
    /**
     * Writes the named-destination array and a dictionary whose /Dests points to it. Returns that
     * dictionary's number, or -1 when there are no destinations.
     */
    private int writeDestinations() {
        if (destinations != null) {
            // Every destination is prepared before the names object is opened. This keeps
            // preparation output out of the middle of the array.
            for (Iterator it = destinations.keySet().iterator(); it.hasNext(); ) {
                ((Destination)destinations.get(it.next())).prepare();
            }
            PdfObject obj1 = newObject();
            StringBuffer refs = new StringBuffer();
            refs.append(objectHeader(obj1.number).toString());
            refs.append("/Names [");
            write(refs.toString());
            flush();
            // destinationsFirst decides whether this document's destinations come before or after
            // the entries taken from the parsed document.
            if (destinationsFirst) {
                for (Iterator it = destinations.keySet().iterator(); it.hasNext(); ) {
                    ((Destination)destinations.get(it.next())).writeEntry(obj1.number);
                }
            }
            if (parsedDocument != null) {
                HashMap refMap = parsedDocument.getReferenceMap();
                for (Iterator rm = refMap.keySet().iterator(); rm.hasNext(); ) {
                    Object k = rm.next();
                    // Only resource-reference keys of the parsed document's map become name
                    // entries. Their targets are registered before they are written.
                    if (k instanceof org.wellarel.melvatro.pdf.parser.ParsedPages.PdfResourceRef) {
                        org.wellarel.melvatro.pdf.parser.ParsedPages.PdfResourceRef ix = (org.wellarel.melvatro.pdf.parser.ParsedPages.PdfResourceRef)k;
                        org.wellarel.melvatro.pdf.parser.ParsedPages.PdfReference rn = (org.wellarel.melvatro.pdf.parser.ParsedPages.PdfReference)refMap.get(k);
                        registerReferences(rn);
                        write("\n\t");
                        write(formatReference(ix.getKey(), obj1.number, true));
                        write(" ");
                        write(rn.toString());
                    }
                }
            }
            if (!destinationsFirst) {
                for (Iterator it = destinations.keySet().iterator(); it.hasNext(); ) {
                    ((Destination)destinations.get(it.next())).writeEntry(obj1.number);
                }
            }
            write("\n]\n");
            write(objectTrailer());
            flush();
            int namesId = obj1.number;
            PdfObject obj2 = newObject();
            refs = new StringBuffer();
            refs.append(objectHeader(obj2.number).toString());
            refs.append("/Dests ").append(namesId).append(" 0 R\n");
            write(refs.toString() + objectTrailer());
            flush();
            return obj2.number;
        }
        return -1;
    }

    /**
     * Returns -1 when there are no form fields. The encoding, Helvetica and field objects are
     * written only for forms.
     */
    private int writeEncoding() {
        if (formElements != null) {
            PdfObject encObj = newObject();
            StringBuffer eoStrB = new StringBuffer();
            eoStrB.append(objectHeader(encObj.number).toString());
            eoStrB.append("/Type /Encoding /Differences ");
            eoStrB.append("[24 /breve /caron /circumflex /dotaccent /hungarumlaut /ogonek /ring /tilde 39 /quotesingle 96 /grave 128 /bullet /dagger /daggerdbl /ellipsis /emdash /endash /florin /fraction /guilsinglleft /guilsinglright /minus /perthousand /quotedblbase /quotedblleft /quotedblright /quoteleft /quoteright /quotesinglbase /trademark /fi /fl /Lslash /OE /Scaron /Ydieresis /Zcaron /dotlessi /lslash /oe /scaron /zcaron 160 /Euro 164 /currency 166 /brokenbar 168 /dieresis /copyright /ordfeminine 172 /logicalnot /.notdef /registered /macron /degree /plusminus /twosuperior /threesuperior /acute /mu 183 /periodcentered /cedilla /onesuperior /ordmasculine 188 /onequarter /onehalf /threequarters 192 /Agrave /Aacute /Acircumflex /Atilde /Adieresis /Aring /AE /Ccedilla /Egrave /Eacute /Ecircumflex /Edieresis /Igrave /Iacute /Icircumflex /Idieresis /Eth /Ntilde /Ograve /Oacute /Ocircumflex /Otilde /Odieresis /multiply /Oslash /Ugrave /Uacute /Ucircumflex /Udieresis /Yacute /Thorn /germandbls /agrave /aacute /acircumflex /atilde /adieresis /aring /ae /ccedilla /egrave /eacute /ecircumflex /edieresis /igrave /iacute /icircumflex /idieresis /eth /ntilde /ograve /oacute /ocircumflex /otilde /odieresis /divide /oslash /ugrave /uacute /ucircumflex /udieresis /yacute /thorn /ydieresis ]");
            write(eoStrB.toString());
            flush();
            write(objectTrailer());
            return encObj.number;
        }
        return -1;
    }

    /**
     * encObj must be the number returned by writeEncoding, because the font refers to it as its
     * encoding.
     */
    private int writeFormHelvFont(int encObj) {
        if (formElements != null) {
            PdfObject encObj1 = newObject();
            StringBuffer eohelvStrB = new StringBuffer();
            eohelvStrB.append(objectHeader(encObj1.number).toString());
            eohelvStrB.append("/Name /FormHelv /Subtype /Type1 /Encoding ");
            eohelvStrB.append(encObj);
            eohelvStrB.append(" 0 R /Type /Font /BaseFont /Helvetica");
            write(eohelvStrB.toString());
            flush();
            write(objectTrailer());
            return encObj1.number;
        }
        return -1;
    }

    /**
     * encObj1 is the FormHelv font and encObj2 is the encoding; the order matters because they are
     * placed in different /DR entries.
     */
    private int writeFormFields(int encObj1, int encObj2) {
        if (formElements != null) {
            PdfObject encObj3 = newObject();
            StringBuffer eoffStrB = new StringBuffer();
            eoffStrB.append(objectHeader(encObj3.number).toString());
            eoffStrB.append("/Fields [");
            write(eoffStrB.toString());
            flush();
            for (Iterator iterator = formElements.iterator(); iterator.hasNext(); ) {
                FormField field = (FormField)iterator.next();
                write(field.fieldObject.number + " 0 R ");
            }
            // In the default appearance a font size of 0 asks viewers to size field text
            // automatically.
            String acroStr = "]\n/DR <</Encoding <</PDFDocEncoding "+ encObj2 +" 0 R >>/Font <</FormHelv "+ encObj1 +" 0 R >>/DA (/FormHelv 0 Tf 0 g ) >>\n";
            write(acroStr);
            write(objectTrailer());
            return encObj3.number;
        }
        return -1;
    }
}
