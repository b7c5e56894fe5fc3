/*
 * Parses a PDF held in an InputBuffer and edits its object graph, then writes it back out as a
 * single PDF file. parseFrom reads the header version, finds the startxref offset and lets
 * PdfParser build the trailer and cross-reference entries, and only after a successful parse are
 * catalog and infoDict set. The writers merge, overlay and save depend on those two fields, so
 * parse must run first. Each writer sets up optional encryption, writes the header, renumbers the
 * objects of this document and of the second document one after the other, and writes every used
 * entry in key order into a CountingOutputStream. It then emits an xref table and a trailer from
 * the collected offsets. The page list is built lazily by getPageCount and is shared by the page,
 * overlay and removal methods.
 */
package org.wellarel.melvatro.npdf.parser;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.wellarel.melvatro.npdf.Page;
import org.wellarel.melvatro.npdf.StringUtil;
import org.wellarel.melvatro.npdf.parser.obj.PdfArray;
import org.wellarel.melvatro.npdf.parser.obj.PdfBoolean;
import org.wellarel.melvatro.npdf.parser.obj.PdfDict;
import org.wellarel.melvatro.npdf.parser.obj.PdfDictionary;
import org.wellarel.melvatro.npdf.parser.obj.PdfInteger;
import org.wellarel.melvatro.npdf.parser.obj.PdfName;
import org.wellarel.melvatro.npdf.parser.obj.PdfObject;
import org.wellarel.melvatro.npdf.parser.obj.PdfReal;
import org.wellarel.melvatro.npdf.parser.obj.PdfReference;
import org.wellarel.melvatro.npdf.parser.obj.PdfStream;
import org.wellarel.melvatro.npdf.parser.obj.PdfString;
import org.wellarel.melvatro.npdf.parser.obj.PdfValue;
import org.wellarel.melvatro.npdf.parser.obj.XrefEntry;
import org.wellarel.melvatro.npdf.parser.stream.InputBuffer;

/**
 * Owns one parsed PDF. When a second PdfDocument is passed in, its objects are written into the
 * same output stream and share one xref table.
 */
public class PdfDocument {

    /**
     * Starts at "1.5" and is replaced by readHeader with the text after "%PDF-". The writers use
     * it in the output header line.
     */
    public String version = "1.5";

    public PdfParser reader;
    public PdfDictionary catalog;

    private XrefTable xrefTable;
    private InputBuffer source;
    private PdfDictionary infoDict;
    private PdfDictionary encryptDict;
    /**
     * Cache of page dictionaries filled by getPageCount. Null means not yet indexed. After a
     * failed indexing it stays an empty or partly filled list and is not rebuilt.
     */
    private List pages;
    private String producer;
    /**
     * Set only after a parse that did not throw, so a failed parse can be tried again by calling
     * parseFrom once more.
     */
    private boolean parsed;
    /**
     * While true, parseFrom does nothing, and the writers stamp a fresh CreationDate into the info
     * dictionary before output.
     */
    private boolean creationDatePending = false;
    private ArrayList entries = new ArrayList(200000);

    public PdfDocument(byte[] src, String pass, String prod) throws IOException {
        this(new InputBuffer(src), pass, prod);
    }

    /**
     * Rejects an empty source up front. The parser is created with the password here, but nothing
     * is read until parse or parseFrom runs.
     */
    public PdfDocument(InputBuffer source, String pass, String prod) throws IOException {
        if (source.size <= 0) {
            throw new IOException("stream must have data");
        }
        this.producer = prod;
        this.source = source;
        reader = new PdfParser(source, pass);
    }

    public void parse(boolean isMasterPass) throws IOException {
        parseFrom(0, isMasterPass);
    }

    /**
     * The header and startxref are found before the parser runs, because the parser is given the
     * startxref offset through setStartXref. A CriticalParseException is passed on to the caller.
     * Any other exception is swallowed, which leaves parsed false and catalog, infoDict and
     * encryptDict unset.
     */
    public void parseFrom(int startOffset, boolean isMasterPass) throws IOException {
        if (!parsed && !creationDatePending) {
            readHeader();
            final int startXref = getStartXref();
            setStartXref(startXref);
            boolean parsedOk = false;
            try {
                reader.parse(startOffset, isMasterPass);
                parsedOk = true;
            } catch (CriticalParseException p) {
                throw p;
            } catch (Exception e) {
            }
            // Root and info dictionaries are registered with the parser only after a successful
            // parse, since both come from the parsed trailer.
            if (parsedOk) {
                catalog = getRoot();
                infoDict = getInfoDict();
                reader.register(catalog);
                reader.register(infoDict);
                encryptDict = getEncryptDict();
                parsed = true;
            }
        }
    }

    /**
     * Writes this document alone, with no second document and no reordering.
     */
    public void save(OutputStream os, String pass, final int permissions) throws IOException {
        merge(os, null, false, pass, permissions);
    }

    /**
     * Draws the pages of odoc over the pages of this document whose flag in excluded is true, or
     * beneath them when uderlay is set. The flagged pages cycle through the overlay pages in
     * order. excluded needs at least one entry per page of this document. Each overlay page
     * becomes one new content stream whose resource names carry a unique prefix, so they cannot
     * collide with names already on the target pages.
     */
    public void overlay(OutputStream os, PdfDocument odoc, boolean[] excluded, final int alpha, boolean uderlay, String pass, final int permissions) throws IOException {
        if (odoc == null) {
            throw new IOException("Runtime Error: a document to overlay is missing");
        }
        Encryption.Cipher c = null;
        byte[] digest = getDocumentId();
        PdfDictionary encrypt = null;
        final boolean aes = true;
        // Encryption is switched on by a password or by any non-negative permissions value, so a
        // caller passes -1 with a null password to write an unencrypted file.
        if (pass != null || permissions >= 0) {
            int revision = 2;
            int keysize = 128;
            if (!aes) {
                revision = 1;
                keysize = 40;
            }
            // The encryption dictionary belongs to this document's parser, so it gets an object
            // number like any other object. It is written last, after all other objects.
            encrypt = new PdfDict(reader);
            reader.register(encrypt);
            reader.encryption = new Encryption.Handler(encrypt, digest, pass, permissions, revision, keysize);
        }

        if (creationDatePending) {
            setCreationDate();
        }

        final String prefix = "";

        // The millisecond count and 500 are added as numbers before the dash is appended. For
        // example, a clock of 1000 gives "1500-". Each overlaid resource key and each matching
        // name in the content text get this prefix.
        final String overlayPrefix = System.currentTimeMillis() + 500 + "-";

        final boolean keepDests = true;
        setInfoEntry("Producer", "MELVATRO " + producer);

        // Counts every byte written, so each object's byte offset and the startxref value can be
        // taken from the stream. refs is filled through the write calls with one Long offset per
        // written object.
        OutputStream out = new CountingOutputStream(os);
        HashMap refs = new HashMap();
        try {
            // The header line is followed by a comment line of fixed non-ASCII bytes. A failure to
            // encode the header is ignored.
            final byte[] head = ("%PDF-" + getVersion() + "\n%").getBytes("ISO8859_1");
            final byte[] binHdr = {(byte) 0xc7, (byte) 0xe5, (byte) 0xf4, (byte) 0xe5, (byte) 0xf0, 0x0a};
            out.write(head, 0, head.length);
            out.write(binHdr, 0, binHdr.length);
        } catch (UnsupportedEncodingException uee) {
        }

        // The references used by this document's pages are handed to the overlay document's pages,
        // which put the objects they reach into bodyObjMap.
        HashMap bodyObjMap = new HashMap();
        HashSet inspected = getReferencedObjects();

        if (inspected.size() > 0) {
            odoc.collectObjects(inspected, bodyObjMap);
        }

        ///// getting URI
        try {
            // Copies the overlay document's URI base into this catalog only when this catalog has
            // no base of its own. The whole URI dictionary is copied if there is none, otherwise
            // only the Base entry. A failure is logged, and the overlay goes on.
            PdfDictionary oroot = this.getRoot();
            PdfDictionary iroot = odoc.getRoot();
            PdfDictionary ouri = (PdfDictionary) oroot.get("URI");
            PdfDictionary iuri = (PdfDictionary) iroot.get("URI");
            PdfString obase = null;
            PdfString ibase = null;
            if (ouri != null) {
                obase = (PdfString) ouri.get("Base");
            }
            if (iuri != null) {
                ibase = (PdfString) iuri.get("Base");
                if (obase == null && ibase != null) {
                    if (ouri == null) {
                        oroot.set("URI", iuri);
                    } else {
                        ouri.set("Base", ibase);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            PdfUtil.warn("Cannot get number of pages of merged document");
        }
        ///////////////////

        try {
            // Builds this document's page cache here so that getPage and getPageCount in the
            // second loop refer to the same list.
            final int pc = odoc.getPageCount();
            if (pages == null) {
                getPageCount();
            }
            // Each array is indexed by overlay page number. The second loop reads them back
            // through iover.
            PdfDict[] fonts = new PdfDict[pc];
            PdfDict[] xobjects = new PdfDict[pc];
            PdfDict[] egstates = new PdfDict[pc];
            PdfDict[] shadings = new PdfDict[pc];
            PdfDict[] cspaces = new PdfDict[pc];
            PdfDict[] resources = new PdfDict[pc];
            PdfArray[] annots = new PdfArray[pc];
            String[] slines = new String[pc];
            PdfStream tmpStms[] = new PdfStream[pc];
            PdfReference[] sline = new PdfReference[pc];
            for (int i = 0; i < pc; i++) {
                Page ipage = odoc.getPage(i);
                if (ipage == null) {
                    throw new IOException("Runtime Error: overlay data structure is inconsistent");
                }
                // A page without Resources gets an empty dictionary so the transparency states and
                // renamed entries below have somewhere to go.
                resources[i] = (PdfDict) ipage.getResolved("Resources");
                if (resources[i] != null) {
                    fonts[i] = (PdfDict) resources[i].getResolved("Font");
                    xobjects[i] = (PdfDict) resources[i].getResolved("XObject");
                    egstates[i] = (PdfDict) resources[i].getResolved("ExtGState");
                    shadings[i] = (PdfDict) resources[i].getResolved("Pattern");
                    cspaces[i] = (PdfDict) resources[i].getResolved("ColorSpace");
                } else {
                    resources[i] = new PdfDict(odoc.reader);
                    ipage.put("Resources", resources[i]);
                }
                annots[i] = (PdfArray) ipage.getResolved("Annots");
                // Holds the overlay page's content as text. It is rewritten by every rename below
                // before it becomes the stream data.
                slines[i] = ipage.getContent();

                // With partial opacity, the content is wrapped between two graphics states. One
                // sets stroke and fill alpha to alpha/255, and the other resets them to 1. For
                // example, alpha 128 gives about 0.502.
                if (alpha < 255) {
                    if (egstates[i] == null) {
                        egstates[i] = new PdfDict(odoc.reader);
                        resources[i].put("ExtGState", egstates[i]);
                    }
                    PdfDict group = (PdfDict) ipage.get("Group");
                    if (group == null) {
                        group = new PdfDict(odoc.reader);
                        group.put("Type", new PdfName("Group"));
                        group.put("CS", new PdfName("DeviceRGB"));
                        ipage.put("Group", group);
                    }
                    group.put("I", new PdfBoolean(false));
                    group.put("K", new PdfBoolean(false));
                    group.put("S", new PdfName("Transparency"));

                    PdfDict gstate = new PdfDict(odoc.reader);
                    // Divides as float so values below 255 give a fraction rather than 0.
                    PdfReal alphaObj = new PdfReal((float) alpha / 255);
                    gstate.put("CA", alphaObj);
                    gstate.put("ca", alphaObj);
                    odoc.reader.register(gstate);
                    PdfReference gstref = new PdfReference(gstate.entry, odoc.reader);
                    gstref.collectInto(bodyObjMap);

                    gstate = new PdfDict(odoc.reader);
                    alphaObj = new PdfReal(1f);
                    gstate.put("CA", alphaObj);
                    gstate.put("ca", alphaObj);
                    odoc.reader.register(gstate);
                    PdfReference r_gstref = new PdfReference(gstate.entry, odoc.reader);
                    r_gstref.collectInto(bodyObjMap);

                    // The states are stored under unprefixed keys, but the content already uses
                    // prefixed names. The ExtGState rename below then adds the same prefix to the
                    // keys, so both sides match. For example, with prefix "1500-" the content gets
                    // "/1500-Overlay-Set gs" and the key becomes "1500-Overlay-Set".
                    String gs1ref = "Overlay-Set";
                    String gs0ref = "Overlay-Reset";
                    egstates[i].put(gs1ref, gstref);
                    egstates[i].put(gs0ref, r_gstref);
                    gs1ref = "/" + overlayPrefix + gs1ref;
                    gs0ref = "/" + overlayPrefix + gs0ref;
                    slines[i] = gs1ref + " gs\n" + slines[i] + "\n" + gs0ref + " gs\n";
                }

                // stream sline

                tmpStms[i] = new PdfStream(odoc.reader, true);
                odoc.reader.register(tmpStms[i]);

                sline[i] = new PdfReference(tmpStms[i].entry, odoc.reader);
                sline[i].collectInto(bodyObjMap);
                // The page's own content is replaced by the new stream, which holds the possibly
                // wrapped content text. The original page text then lives only in slines until
                // the stream data is set below.
                ipage.put("Contents", sline[i]);

                // RESOURCES
                if (fonts[i] != null) {
                    PdfDict fo_ = new PdfDict(odoc.reader);
                    slines[i] = applyOverlayResources(overlayPrefix, bodyObjMap, fonts[i], slines[i], fo_);
                    resources[i].put("Font", fo_);
                    fonts[i] = fo_;
                }
                if (xobjects[i] != null) {
                    PdfDict xo_ = new PdfDict(odoc.reader);
                    slines[i] = applyOverlayResources(overlayPrefix, bodyObjMap, xobjects[i], slines[i], xo_);
                    resources[i].put("XObject", xo_);
                    xobjects[i] = xo_;
                }
                if (egstates[i] != null) {
                    PdfDict egs_ = new PdfDict(odoc.reader);
                    slines[i] = applyOverlayResources(overlayPrefix, bodyObjMap, egstates[i], slines[i], egs_);
                    resources[i].put("ExtGState", egs_);
                    egstates[i] = egs_;
                }
                if (shadings[i] != null) {
                    PdfDict shad_ = new PdfDict(odoc.reader);
                    slines[i] = applyOverlayResources(overlayPrefix, bodyObjMap, shadings[i], slines[i], shad_);
                    resources[i].put("Pattern", shad_);
                    shadings[i] = shad_;
                }

                // Annotations
                if (annots[i] != null) {
                    PdfArray oannots = new PdfArray(odoc.reader);
                    for (final Iterator it = annots[i].items.iterator(); it.hasNext();) {
                        final PdfObject obj = (PdfObject) it.next();
                        // 2: indirect reference
                        if (obj.getType() == PdfObject.REFERENCE) {
                            PdfValue on = (PdfValue) odoc.reader.fetch((PdfReference) obj);
                            // 10: dictionary
                            if (on.getType() == PdfObject.DICTIONARY) {
                                PdfValue type = ((PdfDict) on).get("Subtype");
                                if (type != null) {
                                    if ("/Link".equals(type.toString())) {
                                        oannots.add(obj);
                                    }
                                }
                            }
                        }

                    }
                    oannots.collectInto(bodyObjMap);
                    ipage.put("Annots", oannots);
                    annots[i] = oannots;
                }

                // Stream data is set only after every resource rename has been applied to slines,
                // so the stream names match the prefixed resource keys.
                // The text holds the content bytes as Latin-1 characters (Page.getContent), so it is
                // turned back into the same bytes.
                tmpStms[i].data = slines[i].getBytes("ISO-8859-1");

            }
            // Counts the pages that have actually received an overlay, so that iover walks the
            // overlay pages in order. For example, with pc 2 and flagged pages 0, 1 and 2, the
            // overlay pages used are 0, 1 and 0. With pc 0 the modulo throws ArithmeticException,
            // which the catch below turns into an IOException.
            int overlaid = 0;
            for (int i = 0; i < getPageCount(); i++) {
                if (!excluded[i]) {
                    continue;
                }
                int iover = overlaid % pc;
                Page page = getPage(i);
                PdfDict resource = (PdfDict) page.getResolved("Resources");
                if (resource == null) {
                    resource = new PdfDict(reader);
                    page.put("Resources", resource);
                }
                // Each non-empty overlay resource dictionary is merged into the target page's
                // dictionary of the same kind, which is created when absent.
                if (fonts[iover] != null) {
                    if (!fonts[iover].isEmpty()) {
                        PdfDict rfont = (PdfDict) resource.getResolved("Font");
                        if (rfont == null) {
                            rfont = new PdfDict(reader);
                            resource.put("Font", rfont);
                        }
                        rfont.merge(fonts[iover], true);
                    }
                }
                if (xobjects[iover] != null) {
                    if (!xobjects[iover].isEmpty()) {
                        PdfDict xfont = (PdfDict) resource.getResolved("XObject");
                        if (xfont == null) {
                            xfont = new PdfDict(reader);
                            resource.put("XObject", xfont);
                        }
                        xfont.merge(xobjects[iover], true);
                    }
                }
                if (egstates[iover] != null) {
                    if (!egstates[iover].isEmpty()) {
                        PdfDict egstate = (PdfDict) resource.getResolved("ExtGState");
                        if (egstate == null) {
                            egstate = new PdfDict(reader);
                            resource.put("ExtGState", egstate);
                        }
                        egstate.merge(egstates[iover], true);
                    }
                }
                if (shadings[iover] != null) {
                    if (!shadings[iover].isEmpty()) {
                        PdfDict pstate = (PdfDict) resource.getResolved("Pattern");
                        if (pstate == null) {
                            pstate = new PdfDict(reader);
                            resource.put("Pattern", pstate);
                        }
                        pstate.merge(shadings[iover], true);
                    }
                }
                if (cspaces[iover] != null) {
                    if (!cspaces[iover].isEmpty()) {
                        PdfDict cstate = (PdfDict) resource.getResolved("ColorSpace");
                        if (cstate == null) {
                            cstate = new PdfDict(reader);
                            resource.put("ColorSpace", cstate);
                        }
                        cstate.merge(cspaces[iover], false);
                    }
                }

                if (annots[iover] != null) {
                    if (annots[iover].size() > 0) {
                        PdfArray anots = (PdfArray) page.getResolved("Annots");
                        if (anots == null) {
                            anots = new PdfArray(reader);
                            page.put("Annots", anots);
                        }
                        anots.addAll(annots[iover]);
                    }
                }

                // Target pages get the same transparency group settings as the overlay pages when
                // alpha is below 255.
                if (alpha < 255) {
                    PdfDict group = (PdfDict) page.get("Group");
                    if (group == null) {
                        group = new PdfDict(odoc.reader);
                        group.put("Type", new PdfName("Group"));
                        group.put("CS", new PdfName("DeviceRGB"));
                        page.put("Group", group);
                    }
                    group.put("I", new PdfBoolean(false));
                    group.put("K", new PdfBoolean(false));
                    group.put("S", new PdfName("Transparency"));
                }

                // The page's Contents is brought into array form so that the overlay stream
                // reference can be added. A missing entry becomes a new empty array, and a
                // reference to a stream is wrapped in a new one-element array.
                PdfValue contents = page.get("Contents");

                if (contents == null) {
                    contents = new PdfArray(reader);
                    page.put("Contents", contents);
                }

                switch (contents.getType()) {
                    case PdfObject.REFERENCE:
                        PdfValue content = page.getResolved("Contents");
                        // 11: stream, 9: array
                        if (content.getType() == PdfObject.STREAM) {
                            PdfArray array = new PdfArray(content.owner);
                            array.add(contents);
                            page.set("Contents", array);
                            contents = array;
                        }

                        // A reference that already points at an array is used as that array, so
                        // the addition below changes the shared array itself.
                        if (content.getType() == PdfObject.ARRAY) {
                            contents = content;
                        }
                        break;
                    default:
                        break;
                }

                // Contents are drawn in array order, so inserting at index 0 paints the overlay
                // beneath the page's own content, and appending paints it on top.
                if (uderlay) {
                    ((PdfArray) contents).insert(0, sline[iover]);
                } else {
                    ((PdfArray) contents).add(sline[iover]);
                }

                overlaid++;

            }
        } catch (PdfException pe) {
            throw new IOException(pe.toString());
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.toString());
        }

        // assigning numbers
        odoc.assignObjectNumbers(assignObjectNumbers(1, bodyObjMap, true), bodyObjMap, false);
        resetPages();

        // outputting
        final TreeMap txtras = new TreeMap(reader.xrefs);
        for (Iterator v = txtras.entrySet().iterator(); v.hasNext();) {
            Map.Entry entry = (Map.Entry) v.next();
            XrefEntry xref = (XrefEntry) entry.getValue();
            if (!xref.used) {
                continue;
            }
            PdfValue obj = (PdfValue) reader.getObject(xref, false);
            rewriteDestinations(prefix, obj, keepDests);
            obj.write((CountingOutputStream) out, this, refs, c);
        }

        // outputting overlay specific data
        odoc.reader.encryption = reader.encryption;
        odoc.catalog.entry.used = false;
        final TreeMap txtrar = new TreeMap(odoc.reader.xrefs);
        for (Iterator v = txtrar.entrySet().iterator(); v.hasNext();) {
            Map.Entry entry = (Map.Entry) v.next();
            XrefEntry xref = (XrefEntry) entry.getValue();
            if (!xref.used) {
                continue;
            }
            ((PdfValue) odoc.reader.getObject(xref, false)).write((CountingOutputStream) out, odoc, refs, c);
        }

        // Encryption is cleared before the encryption dictionary itself is written, because that
        // dictionary must be stored unencrypted for a reader to find the key.
        if (encrypt != null) {
            reader.encryption = null;
            encrypt.write((CountingOutputStream) out, this, refs, null);
        }

        // The xref table starts where the body ends, and the trailer's startxref points at that
        // offset.
        long startxref = ((CountingOutputStream) out).getCount();

        // The section covers entry 0 plus one entry per written object. For example, three objects
        // give "0 4".
        out.write(("xref\n0 " + (refs.size() + 1) + "\n").getBytes());
        out.write("0000000000 65535 f \n".getBytes());

        TreeMap locs = new TreeMap(refs);
        // Each offset is left-padded to ten digits, and entries follow the sorted keys of refs.
        // For example, offset 1234 has length 4, so "0000000000".substring(4) adds six zeros
        // before "1234 00000 n".
        for (final Iterator i = locs.entrySet().iterator(); i.hasNext();) {
            final Map.Entry entry = (Map.Entry) i.next();
            final Long loc = (Long) entry.getValue();
            final int pl = loc.toString().length();
            if (pl < 10) {
                out.write("0000000000".substring(pl).getBytes());
            }
            out.write((loc.toString() + " 00000 n \n").getBytes());
        }

        // trailer
        final StringBuffer sb = new StringBuffer();
        sb.append("trailer\n").append("<<\n");
        // info
        sb.append("/Info ").append(infoDict.entry.toString()).append(" R\n");

        // catalog
        sb.append("/Root ").append(catalog.entry.toString()).append(" R\n");

        // size
        sb.append("/Size ").append((refs.size() + 1)).append("\n");

        // encrypt
        if (encrypt != null) {
            sb.append("/Encrypt ").append(encrypt.entry.toString()).append(" R\n");
        }

        // ID
        sb.append("/ID [<").append(PdfUtil.toHex(digest)).append("><")
                .append(PdfUtil.toHex(digest)).append(">]\n");

        sb.append(">>\n").append("startxref\n").append(startxref).append("\n")
                .append("%%EOF\n");
        out.write(sb.toString().getBytes());

        out.flush();
    }

    /**
     * For each entry of oresource, iresource gets the same value under prefix plus key, and every
     * "/key" in the content text is rewritten to "/prefix key". For example, key F1 with prefix
     * "1500-" turns "/F1 12 Tf" into "/1500-F1 12 Tf". The new dictionary is added to refs so that
     * it is written.
     */
    private String applyOverlayResources(String overlayPrefix, HashMap refs, PdfDict oresource,
            String sline, PdfDict iresource) throws IOException {
        for (final Iterator i = oresource.items.keySet().iterator(); i.hasNext();) {
            final Object key = i.next();
            final Object value = oresource.items.get(key);
            iresource.put(overlayPrefix + key.toString(), (PdfObject) value);
            sline = StringUtil.replace(sline, "/" + key.toString(), "/" + overlayPrefix
                    + key.toString());
        }
        iresource.collectInto(refs);
        return sline;
    }

    protected String getProducerString() {
        return "MELVATRO. HTML to PDF Converter for Java (3103)";
    }

    /**
     * Writes this document joined with odoc, or this document alone when odoc is null. With
     * prioritize true, this document's outlines come first and its objects are written before
     * odoc's. With prioritize false, odoc's outlines are placed first and its objects are written
     * first. The page kids are joined by mergeKids, which is also given prioritize.
     */
    public void merge(OutputStream os, PdfDocument odoc, boolean prioritize, String pass,
            final int permissions) throws IOException {
        Encryption.Cipher c = null;
        byte[] digest = getDocumentId();
        PdfDictionary encrypt = null;
        final boolean aes = true;
        if (pass != null || permissions >= 0) {
            int revision = 2;
            int keysize = 128;
            if (!aes) {
                revision = 1;
                keysize = 40;
            }
            encrypt = new PdfDict(reader);
            reader.register(encrypt);
            reader.encryption = new Encryption.Handler(encrypt, digest, pass, permissions, revision, keysize);
        }

        if (creationDatePending) {
            setCreationDate();
        }

        final String prefix = "";

        final String overlayPrefix = System.currentTimeMillis() + 500 + "-";

        boolean keepDests = true;
        setInfoEntry("Producer", getProducerString());

        OutputStream out = new CountingOutputStream(os);
        HashMap refs = new HashMap();
        try {
            final byte[] head = ("%PDF-" + getVersion() + "\n%").getBytes("ISO8859_1");
            final byte[] binHdr = {(byte) 0xc7, (byte) 0xe5, (byte) 0xf4, (byte) 0xe5, (byte) 0xf0, 0x0a};
            out.write(head, 0, head.length);
            out.write(binHdr, 0, binHdr.length);
        } catch (UnsupportedEncodingException uee) {
        }

        HashMap bodyObjMap = new HashMap();
        // Only a second document needs its referenced objects gathered and its catalog data merged
        // into this one.
        if (odoc != null) {
            HashSet inspected = getReferencedObjects();
            if (inspected.size() > 0) {
                odoc.collectObjects(inspected, bodyObjMap);
            }

            ///// getting URI
            try {
                PdfDictionary oroot = null;
                PdfDictionary iroot = null;
                oroot = this.getRoot();
                iroot = odoc.getRoot();
                PdfDictionary ouri = (PdfDictionary) oroot.get("URI");
                PdfDictionary iuri = (PdfDictionary) iroot.get("URI");
                PdfString obase = null;
                PdfString ibase = null;
                if (ouri != null) {
                    obase = (PdfString) ouri.get("Base");
                }
                if (iuri != null) {
                    ibase = (PdfString) iuri.get("Base");
                    if (obase == null && ibase != null) {
                        if (ouri == null) {
                            oroot.set("URI", iuri);
                        } else {
                            ouri.set("Base", ibase);
                        }
                    }
                }

                ///// COUNTING
                PdfReference hr = (PdfReference) oroot.get("Pages");
                if (hr != null) {
                    PdfDictionary pages = (PdfDictionary) reader.resolve(hr);
                    if (pages != null) {
                        PdfArray list = (PdfArray) pages.get("Kids");

                        PdfReference ohr = (PdfReference) iroot.get("Pages");
                        if (ohr != null) {
                            final int pc = getPageCount();
                            final int opc = odoc.getPageCount();
                            list.mergeKids(ohr, hr, odoc, prioritize);

                            pages.set("Count", new PdfInteger(pc
                                    + opc));
                        }
                    }
                }
                /////////////////////

                keepDests = mergeOutlines(odoc, prioritize, prefix, overlayPrefix, keepDests);
            } catch (Exception e) {
                e.printStackTrace();
                PdfUtil.warn("Cannot get number of pages of merged document");
            }
        }
        // odoc continues numbering where this document stops, and here its root and info are
        // numbered too, unlike in overlay.
        int ocount = assignObjectNumbers(1, bodyObjMap, true);
        if (odoc != null) {
            odoc.assignObjectNumbers(ocount, bodyObjMap, true);
            odoc.resetPages();
        }
        if (odoc != null) {
            if (!prioritize) {
                // outputting overlay specific data
                odoc.reader.encryption = reader.encryption;
                final TreeMap txtrar = new TreeMap(odoc.reader.xrefs);
                for (Iterator v = txtrar.entrySet().iterator(); v.hasNext();) {
                    Map.Entry entry = (Map.Entry) v.next();
                    XrefEntry xref = (XrefEntry) entry.getValue();
                    if (!xref.used) {
                        continue;
                    }
                    // Entries held in odoc's map but owned by another parser are skipped, so an
                    // object is written only by the document that owns it.
                    if (xref.owner != odoc.reader) {
                        continue;
                    }
                    PdfValue obj = (PdfValue) odoc.reader.getObject(xref, false);
                    // odoc's string destinations get overlayPrefix, which matches the prefix that
                    // flattenNames put on odoc's destination names. This document's destinations
                    // get the empty prefix and stay unchanged.
                    rewriteDestinations(overlayPrefix, obj, keepDests);
                    obj.write((CountingOutputStream) out, odoc, refs, c);
                }
            }
        }
        resetPages();
        final TreeMap txtras = new TreeMap(reader.xrefs);
        for (Iterator v = txtras.entrySet().iterator(); v.hasNext();) {
            Map.Entry entry = (Map.Entry) v.next();
            XrefEntry xref = (XrefEntry) entry.getValue();
            if (!xref.used) {
                continue;
            }
            PdfValue obj = (PdfValue) reader.getObject(xref, false);
            // A used entry whose object cannot be loaded is written as an empty dictionary
            // carrying that entry, so the number still appears in the output.
            if (obj == null) {
                obj = new PdfDict(reader);
                obj.entry = xref;
            }
            rewriteDestinations(prefix, obj, keepDests);
            obj.write((CountingOutputStream) out, this, refs, c);
        }
        if (odoc != null) {
            if (prioritize) {
                // outputting overlay specific data
                odoc.reader.encryption = reader.encryption;
                final TreeMap txtrar = new TreeMap(odoc.reader.xrefs);
                for (Iterator v = txtrar.entrySet().iterator(); v.hasNext();) {
                    Map.Entry entry = (Map.Entry) v.next();
                    XrefEntry xref = (XrefEntry) entry.getValue();
                    if (!xref.used) {
                        continue;
                    }
                    if (xref.owner != odoc.reader) {
                        continue;
                    }
                    PdfValue obj = (PdfValue) odoc.reader.getObject(xref, false);
                    rewriteDestinations(overlayPrefix, obj, keepDests);
                    obj.write((CountingOutputStream) out, odoc, refs, c);
                }
            }
        }

        if (encrypt != null) {
            reader.encryption = null;
            encrypt.write((CountingOutputStream) out, this, refs, null);
        }

        long startxref = ((CountingOutputStream) out).getCount();

        out.write(("xref\n0 " + (refs.size() + 1) + "\n").getBytes());
        out.write("0000000000 65535 f \n".getBytes());

        TreeMap locs = new TreeMap(refs);
        for (final Iterator i = locs.entrySet().iterator(); i.hasNext();) {
            final Map.Entry entry = (Map.Entry) i.next();
            final Long loc = (Long) entry.getValue();
            final int pl = loc.toString().length();
            if (pl < 10) {
                out.write("0000000000".substring(pl).getBytes());
            }
            out.write((loc.toString() + " 00000 n \n").getBytes());
        }

        // trailer
        final StringBuffer sb = new StringBuffer();
        sb.append("trailer\n").append("<<\n");
        // info
        sb.append("/Info ").append(infoDict.entry.toString()).append(" R\n");

        // catalog
        sb.append("/Root ").append(catalog.entry.toString()).append(" R\n");

        // size
        sb.append("/Size ").append((refs.size() + 1)).append("\n");

        // encrypt
        if (encrypt != null) {
            sb.append("/Encrypt ").append(encrypt.entry.toString()).append(" R\n");
        }

        // ID
        sb.append("/ID [<").append(PdfUtil.toHex(digest)).append("><")
                .append(PdfUtil.toHex(digest)).append(">]\n");

        sb.append(">>\n").append("startxref\n").append(startxref).append("\n")
                .append("%%EOF\n");
        out.write(sb.toString().getBytes());

        out.flush();
    }

    /**
     * Walks one sibling chain of outline items through Next and descends into each item's First
     * child chain. Each title goes on its own line, indented two spaces per level. For example,
     * level 2 uses four spaces. The titles text passed in is extended and returned.
     */
    private String collectOutlineTitles(String titles, int level, PdfDictionary outline) throws PdfException {
        String indent = "";
        for (int i = 0; i < level; i++) {
            indent += "  ";
        }
        PdfDictionary del = outline;
        while (true) {
            PdfString title = (PdfString) del.get("Title");
            if (title != null) {
                titles = titles + indent + title.getText() + "\n";
            }
            PdfValue hr = del.get("First");
            PdfDictionary kid = (PdfDictionary) reader.resolve(hr);
            if (kid != null) {
                titles = collectOutlineTitles(titles, level + 1, kid);
            }
            hr = del.get("Next");
            del = (PdfDictionary) reader.resolve(hr);
            if (del == null) {
                break;
            }
        }
        return titles;
    }

    /**
     * Returns an empty string when the catalog has no Outlines dictionary.
     */
    public String getOutlineText() throws PdfException {
        String ret = "";
        final PdfDictionary roots = this.getRoot().getDictionary(this, "Outlines");
        if (roots != null) {
            PdfReference hr = (PdfReference) roots.get("First");
            PdfDictionary kid = (PdfDictionary) reader.resolve(hr);
            ret = collectOutlineTitles(ret, 0, kid);
        }
        return ret;
    }

    /**
     * Joins odoc's outline chain to this one. With prioritize true, odoc's items follow this
     * document's Last item. Otherwise they come before this document's First item. Open counts are
     * added when both are present. If this document has no outlines, it adopts odoc's Outlines
     * reference. The method also joins the Dests name trees and returns the new keepDests value.
     */
    private boolean mergeOutlines(PdfDocument odoc, boolean prioritize, final String prefix,
            final String overlayPrefix, boolean keepDests) throws PdfException {
        PdfDictionary iroot = getRoot();
        PdfDictionary oroot = odoc.getRoot();
        PdfDictionary o = oroot.getDictionary(odoc, "Outlines");
        if (o != null) {
            PdfDictionary n = iroot.getDictionary(this, "Outlines");
            if (n != null) {
                if (prioritize) {
                    PdfReference lr = (PdfReference) n.get("Last");
                    PdfDictionary l = (PdfDictionary) reader.resolve(lr);
                    PdfReference osor = (PdfReference) o.get("First");
                    PdfDictionary osoe = (PdfDictionary) odoc.reader.resolve(osor);
                    // Links the two chains both ways: this document's last item points forward to
                    // odoc's first item, and that item points back.
                    l.set("Next", osor);
                    osoe.set("Prev", lr);
                    PdfReference olr = (PdfReference) o.get("Last");
                    n.attachChildren(osoe, (PdfReference) iroot.get("Outlines"), odoc);
                    n.set("Last", olr);
                } else {
                    PdfReference osor = (PdfReference) o.get("First");
                    PdfDictionary osoe = (PdfDictionary) odoc.reader.resolve(osor);
                    PdfReference olr = (PdfReference) o.get("Last");
                    PdfDictionary osoe1 = (PdfDictionary) odoc.reader.resolve(olr);
                    PdfReference r = (PdfReference) n.get("First");
                    PdfDictionary rs = (PdfDictionary) reader.resolve(r);
                    n.attachChildren(osoe, (PdfReference) iroot.get("Outlines"), odoc);
                    osoe1.set("Next", r);
                    rs.set("Prev", olr);
                    n.set("First", osor);
                }
                PdfInteger nc = (PdfInteger) n.get("Count");
                PdfInteger oc = (PdfInteger) o.get("Count");
                if (nc != null && oc != null) {
                    nc.value += oc.value;
                }
                // Removed from odoc's root once its items belong to this outline tree.
                oroot.remove("Outlines");
            } else {
                iroot.set("Outlines", (PdfReference) oroot.get("Outlines"));
            }
        }

        //////// start: processing names ////////////

        o = oroot.getDictionary(odoc, "Names");
        if (o != null) {
            PdfDictionary n = iroot.getDictionary(this, "Names");
            if (n != null) {
                PdfDictionary id = n.getDictionary(this, "Dests");
                PdfDictionary od = o.getDictionary(odoc, "Dests");
                if (id != null && od != null) {
                    PdfArray ik = (PdfArray) id.get("Kids");
                    PdfArray ok = (PdfArray) od.get("Kids");
                    PdfArray in = (PdfArray) id.get("Names");
                    PdfArray on = (PdfArray) od.get("Names");
                    // A Kids tree without a direct Names array gets a new array, and Kids is
                    // removed, so the flattened list becomes the only form.
                    if (ik != null) {
                        if (in == null) {
                            in = new PdfArray(reader);
                            id.set("Names", in);
                            id.remove("Kids");
                        }
                        ik.flattenNames(this, in, prefix);
                    }
                    if (ok != null) {
                        if (on == null) {
                            on = new PdfArray(reader);
                            od.set("Names", on);
                            od.remove("Kids");
                        }
                        ok.flattenNames(odoc, on, overlayPrefix);
                    }

                    keepDests = false;

                    PdfArray olist = on;
                    PdfArray ilist = in;

                    // Names arrays hold name and value pairs, so the loop moves two items per pass
                    // and appends each pair in order. For example, [n1, r1, n2, r2] is appended as
                    // n1, r1, n2, r2. An odd length would read past the end.
                    for (int i = 0; i < olist.size(); i++) {
                        ilist.add(olist.get(i));
                        ilist.add((PdfReference) olist.get(++i));
                    }
                }
            } else {
                iroot.set("Names", (PdfReference) oroot.get("Names"));
            }
        }

        //////// end: processing names //////////////
        return keepDests;
    }

    /**
     * Gives each used, unpinned entry of this parser consecutive numbers starting at m, with
     * generation 0, and returns the next free number. For example, m 1 with five eligible entries
     * uses 1 to 5 and returns 6. Entries with a positive pinCount keep their numbers.
     */
    private int assignObjectNumbers(int m, HashMap bodyObjMap, boolean reassign_root) throws IOException {
        // merging body objects
        if (reassign_root) {
            catalog.collectInto(bodyObjMap);
            infoDict.collectInto(bodyObjMap);
        }
        final Collection values = reader.xrefs.values();
        for (final Iterator a = values.iterator(); a.hasNext();) {
            final XrefEntry ref = (XrefEntry) a.next();
            if (!ref.used) {
                continue;
            }
            if (ref.pinCount > 0) {
                continue;
            }
            // When false, the catalog, the info dictionary and any dictionary of Type /Catalog
            // keep their current numbers and do not use up a number.
            if (!reassign_root) {
                if (ref == catalog.entry || ref == infoDict.entry) {
                    continue;
                } else {
                    PdfObject em = reader.getObject(ref, false);
                    // 10: dictionary
                    if (em.getType() == PdfObject.DICTIONARY) {
                        PdfValue tm = ((PdfDict) em).get("Type");
                        if (tm != null && "/Catalog".equals(tm.toString())) {
                            continue;
                        }
                    }
                    ref.renumber(m++, 0);
                    continue;
                }
            } else {
                ref.renumber(m++, 0);
            }
        }
        return m;
    }

    /**
     * Adds prefix to a dictionary's string Dest and, for a Link, to the string D of its A action.
     * Non-dictionaries and calls with keepDests true are left untouched. Name and array
     * destinations are never changed.
     */
    private void rewriteDestinations(final String prefix, PdfValue obj, final boolean keepDests) {
        if (keepDests) {
            return;
        }
        if (!(obj instanceof PdfDictionary)) {
            return;
        }
        final PdfDictionary dict = (PdfDictionary) obj;

        PdfValue dest = dict.get("Dest");
        if (dest instanceof PdfString) {
            dict.set("Dest", new PdfString(prefix + ((PdfString) dest).getText()));
        }

        PdfName name = (PdfName) dict.get("Subtype");
        if (name == null) {
            return;
        }
        if ("Link".equals(name.getName())) {
            PdfValue d = dict.get("A");
            if (d instanceof PdfDictionary) {
                d = ((PdfDictionary) d).get("D");
                if (d instanceof PdfString) {
                    d = new PdfString(prefix + ((PdfString) d).getText());
                    ((PdfDictionary) dict.get("A")).set("D", d);
                }

            }
        }
    }

    /**
     * Returns the P value of the encryption dictionary, or -1 when the document is not encrypted
     * or has no P.
     */
    public int getPermissions() {
        if (encryptDict != null) {
            PdfInteger p = (PdfInteger) encryptDict.get("P");
            if (p != null) {
                return p.value;
            }
        }
        return -1;
    }

    /**
     * Returns null when the key is absent. A present value is expected to be a string object.
     */
    public String getInfoEntry(String key) {
        String value = null;
        if (infoDict.contains(key)) {
            value = ((PdfString) infoDict.get(key)).getText();
        }
        return value;
    }

    public void setInfoEntry(String key, String value) {
        infoDict.set(key, new PdfString(value));
    }

    public String getVersion() {
        return version;
    }

    /**
     * Both date setters store the current time as formatted by PdfUtil.formatDate(false).
     */
    public void setModDate() {
        infoDict.set("ModDate", new PdfString(PdfUtil.formatDate(false)));
    }

    public void setCreationDate() {
        infoDict.set("CreationDate", new PdfString(PdfUtil.formatDate(false)));
    }

    /**
     * Reads up to range bytes from the current position, one char per byte, and then puts the
     * position back. On a match, the position moves to the start of the match, which is the last
     * match when reverse is set. On a miss, the position stays where it was. The range is clipped
     * to the bytes left. For example, position 100 with end 600 reads 500 bytes.
     */
    private boolean findInStream(InputBuffer input, final String aentry, int range, boolean reverse) {
        int start = input.pos;
        int end = input.end;

        String data = "";

        if (start + range > end) {
            range = end - start;
        }

        for (int i = 0; i < range; i++) {
            data += (char) input.read();
        }

        input.pos = start;
        int pos = reverse ? data.lastIndexOf(aentry) : data.indexOf(aentry);

        if (pos == -1) {
            return false;
        }

        input.pos += pos;

        return true;

    }

    public int getStartXref() {
        int startxref = 0;

        // With an xref table present, the offset is taken as the byte just after the first
        // "endobj" in the first 1024 bytes.
        if (xrefTable != null) {
            source.reset();
            if (findInStream(source, "endobj", 1024, false)) {
                startxref = source.pos + 6;
            }
        } else {
            // Scans backwards from the end in 1024-byte windows that step by 1015. The 9-byte
            // overlap equals the length of "startxref", so a keyword split across two windows is
            // still found. For example, end 5000 first reads 3985 to 5000, then 2970 to 3994. The
            // search stops after the window starting at 0.
            int length = 1024;
            boolean found = false;
            int pos = source.end;
            while (!found && pos > 0) {
                pos -= length - "startxref".length();
                if (pos < 0) {
                    pos = 0;
                }
                source.pos = pos;
                found = findInStream(source, "startxref", length, true);
            }

            if (found) {
                // Skips the keyword and any whitespace, then reads the decimal digits that follow.
                // An empty or overflowing number gives 0, and 0 is also returned when the keyword
                // is not found.
                source.skip(9);
                int c = source.read();
                while (CharUtil.isWhitespace(c)) {
                    c = source.read();
                }
                String num = "";
                while (c >= 0x30 && c <= 0x39) {
                    num += (char) c;
                    c = source.read();
                }
                try {
                    startxref = Integer.parseInt(num, 10);
                } catch (Exception e) {
                    startxref = 0;
                }
            }
        }

        return startxref;
    }

    /**
     * Looks for "%PDF-" in the first 1024 bytes and reads at most 12 chars, stopping at any byte
     * of 0x20 or below or at the end of input. The version is the text after the five-char marker.
     * For example, "%PDF-1.7" followed by a newline gives "1.7". Without a marker, version keeps
     * its previous value.
     */
    public void readHeader() {
        this.source.reset();
        if (findInStream(source, "%PDF-", 1024, false)) {
            this.source.mark();
            String pdfVersion = "";
            int ch = 0;
            int size = 12;
            while ((ch = source.read()) > 0x20 && pdfVersion.length() < size) {
                pdfVersion += (char) ch;
            }
            version = pdfVersion.substring(5);
        }
    }

    public void setStartXref(int offset) {
        reader.setStartXref(new PdfInteger(offset));
    }

    public int getSize() {
        return reader.size;
    }

    /**
     * Resolves the trailer's Info reference. A missing entry, or any value that is not a
     * reference, gives a new empty dictionary. A resolve failure leaves the reference in place,
     * the cast then fails, and the outer catch returns null with a warning.
     */
    public PdfDictionary getInfoDict() {
        try {
            PdfObject r = reader.trailer.get("Info");
            if (r != null && r.getType() == PdfObject.REFERENCE) {
                try {
                    r = reader.resolve(r);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                r = new PdfDict(reader);
            }
            return (PdfDictionary) r;
        } catch (Exception e1) {
            e1.printStackTrace();
            PdfUtil.warn("The document information dictionary is invalid.");
            return null;
        }
    }

    /**
     * A missing Root throws PdfException, and any failure, including a failed cast, returns null
     * after a warning. Callers such as getPageCount and merge then fail on the null.
     */
    public PdfDictionary getRoot() {
        try {
            PdfObject r = reader.trailer.get("Root");
            if (r == null) {
                throw new PdfException("Cannot read root object");
            }
            if (r.getType() == PdfObject.REFERENCE) {
                try {
                    r = reader.resolve(r);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return (PdfDictionary) r;
        } catch (Exception e1) {
            e1.printStackTrace();
            PdfUtil.warn("The document root is invalid.");
            return null;
        }
    }

    /**
     * Returns the cached dictionary when parse has set it, and otherwise resolves the trailer's
     * Encrypt entry on each call. A failure gives null.
     */
    public PdfDictionary getEncryptDict() {
        PdfDictionary retVal = null;
        if (encryptDict != null) {
            retVal = encryptDict;
        } else {
            try {
                PdfObject ref = reader.trailer.get("Encrypt");
                if (ref != null) {
                    retVal = (PdfDictionary) reader.resolve(ref);
                }
            } catch (Exception e) {
                e.printStackTrace();
                PdfUtil.warn("Cannot get document encrypt");
            }
        }
        return retVal;
    }

    /**
     * Reuses the first element of the trailer's ID when there is one. Otherwise it is the MD5 of
     * the "melvatro.document.id" system property, or of a value built from free memory and the
     * current time, which gives 16 bytes. Returns null when MD5 is not available.
     */
    public byte[] getDocumentId() {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception nsae) {
            return null;
        }
        PdfValue docId = reader.trailer.get("ID");
        byte[] did = null;
        if (docId != null) {
            PdfString did0 = null;
            // 9: array
            if (docId.getType() == PdfObject.ARRAY) {
                // When ID is an array, only its first string is used.
                did0 = (PdfString) ((PdfArray) docId).get(0);
            } else {
                did0 = (PdfString) docId;
            }
            did = did0.getBytes();
        } else {
            String data = null;
            try {
                data = System.getProperty("melvatro.document.id");
            } catch (Throwable t) {
            }
            if (data == null || data.length() == 0) {
                long t = System.currentTimeMillis();
                long m = Runtime.getRuntime().freeMemory();
                data = m + "320202" + t;
            }
            did = digest.digest(data.getBytes());
        }
        return did;
    }

    /**
     * Indexes the pages on first use. Any number outside 0 to count minus 1 gives null.
     */
    public Page getPage(int pnumber) {
        if (pnumber < 0) {
            return null;
        }
        if (pnumber >= getPageCount()) {
            return null;
        }
        return (Page) pages.get(pnumber);
    }

    public String getPageText(int pnumber) throws PdfException {
        Page p = getPage(pnumber);
        if (p == null) {
            return null;
        } else {
            return p.getContent();
        }
    }

    /**
     * Indexes the pages once from the root Pages node: /Page kids are added directly, and /Pages
     * kids add their whole subtree through collectPages. A missing Pages, Kids or resolved node
     * returns 0 but leaves an empty list cached, so later calls also give 0 without retrying.
     */
    public int getPageCount() {
        if (pages == null) {
            pages = new ArrayList();
            try {
                PdfReference hr = (PdfReference) getRoot().get("Pages");
                if (hr == null) {
                    return 0;
                }
                PdfDictionary pn = (PdfDictionary) reader.resolve(hr);
                if (pn == null) {
                    return 0;
                }
                PdfArray ch = (PdfArray) pn.get("Kids");
                if (ch == null) {
                    return 0;
                }
                int max = ch.size();
                for (int i = 0; i < max; i++) {
                    hr = (PdfReference) ch.get(i);
                    pn = (PdfDictionary) reader.resolve(hr);
                    PdfValue type = pn.get("Type");
                    if (type != null && "/Page".equals(type.toString())) {
                        pages.add(pn);
                    }
                    if (type != null && "/Pages".equals(type.toString())) {
                        pages.addAll(pn.collectPages());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                PdfUtil.warn("Cannot index PDF document pages");
                return 0;
            }
        }
        return pages.size();
    }

    /**
     * Calls reset on every indexed page, building the index first if needed.
     */
    public void resetPages() {
        if (pages == null) {
            getPageCount();
        }
        for (int i = 0; i < pages.size(); i++) {
            ((Page) pages.get(i)).reset();
        }
    }

    /**
     * Walks an outline sibling chain and unlinks each item whose Dest is an array starting with
     * pageno or is one of the excluded names. Kept items are searched recursively, and their First
     * and Last are updated. The method returns the new first and last items, or null when the
     * chain ends up empty. An item without a Dest makes the method return null at once, which
     * callers treat as an empty chain.
     */
    private PdfReference.Range removeDests(PdfDictionary firstKid, List excludableDestNames, PdfReference pageno) throws PdfException {

        PdfDictionary kid = firstKid;
        PdfDictionary past = null;
        while (true) {
            PdfValue hr = kid.get("Next");
            PdfDictionary next = (PdfDictionary) reader.resolve(hr);
            PdfValue destName = kid.get("Dest");
            if (destName == null) {
                return null;
            }
            if ((destName.getType() == PdfObject.ARRAY && pageno.equals(((PdfArray) destName).get(0)))
                    || (excludableDestNames != null && excludableDestNames.contains(destName))) {
                hr = kid.get("Prev");
                PdfDictionary prev = (PdfDictionary) reader.resolve(hr);
                // An item with neither neighbour is the whole chain, so removing it empties the
                // chain.
                if (next == null && prev == null) {
                    return null;
                }
                if (next != null && prev != null) {
                    next.set("Prev", kid.get("Prev"));
                    prev.set("Next", kid.get("Next"));
                } else {
                    // Removing the first item makes the next one the new head. Removing the last
                    // item makes the previous one the tail and ends the walk.
                    if (next != null && prev == null) {
                        next.remove("Prev");
                        firstKid = past = next;
                    } else if (next == null && prev != null) {
                        prev.remove("Next");
                        past = prev;
                        break;
                    }
                }
            } else {
                hr = kid.get("First");
                PdfDictionary child = (PdfDictionary) reader.resolve(hr);
                if (child != null) {
                    PdfReference.Range cd = removeDests(child, excludableDestNames, pageno);
                    if (cd == null) {
                        kid.remove("First");
                        kid.remove("Last");
                    } else {
                        kid.set("First", cd.first);
                        kid.set("Last", cd.last);
                    }

                }
            }
            past = kid;
            kid = next;
            if (kid == null) {
                break;
            }
        }

        // Fresh references are built from the parser's entries for the surviving first and last
        // items.
        return new PdfReference.Range(new PdfReference(reader.getEntry(
                firstKid.entry.number, firstKid.entry.generation), reader),
                new PdfReference(reader.getEntry(
                        past.entry.number, past.entry.generation), reader));
    }

    /**
     * Follows Names, then Dests, then Kids in the catalog, resolving references at each step.
     * Returns an empty list when any of these is missing, so only destinations held under Kids are
     * found.
     */
    private ArrayList collectDestNames(PdfReference pageno) throws PdfException {
        ArrayList list = new ArrayList();
        PdfValue names = getRoot().get("Names");
        if (names == null) {
            return list;
        }
        if (names.getType() == PdfObject.REFERENCE) {
            names = (PdfValue) reader.resolve(names);
        }
        PdfValue dests = ((PdfDictionary) names).get("Dests");
        if (dests == null) {
            return list;
        }
        if (dests.getType() == PdfObject.REFERENCE) {
            dests = (PdfValue) reader.resolve(dests);
        }
        PdfValue kids = ((PdfDictionary) dests).get("Kids");
        if (kids == null) {
            return list;
        }
        if (kids.getType() == PdfObject.REFERENCE) {
            kids = (PdfValue) reader.resolve(kids);
        }
        collectDestNamesIn(pageno, list, (PdfArray) kids);
        return list;
    }

    /**
     * Scans each kid's Names array from the end in pairs of value and name, decrementing c twice
     * per pass. The value at c+1 must resolve to a dictionary whose D array begins with a page
     * reference. Matching pairs are added to list and removed, higher index first, and the
     * backward scan keeps the unvisited pairs at their indexes. The method then recurses into the
     * kid's own Kids.
     */
    private void collectDestNamesIn(PdfReference pageno, ArrayList list, PdfArray kids) throws PdfException {
        int max = kids.size();
        PdfArray next = null;
        for (int i = 0; i < max; i++) {
            PdfReference hr = (PdfReference) kids.get(i);
            PdfDictionary kid = (PdfDictionary) reader.resolve(hr);
            next = (PdfArray) kid.get("Names");
            if (next != null) {
                for (int c = next.size() - 1; c >= 0; c--) {
                    PdfReference hr_ = (PdfReference) next.get(c--);
                    PdfString name = (PdfString) next.get(c);
                    PdfDictionary shift = (PdfDictionary) reader.resolve(hr_);
                    PdfArray rr = (PdfArray) shift.get("D");
                    PdfReference hr__ = (PdfReference) rr.get(0);
                    if (hr__.equals(pageno)) {
                        list.add(name);
                        next.remove(c + 1);
                        next.remove(c);
                    }
                }
            }
            next = (PdfArray) kid.get("Kids");
            if (next != null) {
                collectDestNamesIn(pageno, list, next);
            }
        }
    }

    /**
     * Removes page pnumber, counted from 1, and returns the new page count. For example, five
     * pages and pnumber 2 remove the cached entry at index 1 and return 4. A one-page document or
     * a number outside 1 to the count is left unchanged and returns the current count.
     */
    public int removePage(int pnumber) throws PdfException {
        int pc = getPageCount();
        if (pc == 1 || pnumber <= 0 || pnumber > pc) {
            return pc;
        }
        PdfDictionary root = getRoot();
        PdfDictionary outlines = root.getDictionary(this, "Outlines");
        Page page = (Page) pages.get(pnumber - 1);
        pages.remove(pnumber - 1);
        PdfReference hr = new PdfReference(reader.getEntry(
                page.entry.number, page.entry.generation), reader);
        PdfReference pel = (PdfReference) page.get("Parent");
        PdfDictionary parent = (PdfDictionary) reader.resolve(pel);
        List excludeDestNames = null;
        boolean deleted = false;
        PdfArray plist = (PdfArray) parent.get("Kids");
        PdfName type;
        for (int i = 0; i < plist.size(); i++) {
            PdfReference uhr = (PdfReference) plist.get(i);
            if (uhr.equals(hr)) {
                plist.remove(i);
                // The removed page dictionary is marked with a Deleted entry, besides being
                // unlinked from its parent's Kids.
                page.set("Deleted", new PdfString("Aga"));
                deleted = true;

                ////////////// DESTS
                if (outlines != null) {
                    // Destination names are gathered, and removed from the name tree, only when
                    // the document has outlines. Without outlines, excludeDestNames stays null,
                    // and named link destinations are kept.
                    excludeDestNames = collectDestNames(hr);
                    PdfReference hur = (PdfReference) outlines.get("First");
                    PdfDictionary od = (PdfDictionary) reader.resolve(hur);
                    if (od != null) {
                        PdfReference.Range cd = removeDests(od, excludeDestNames, hr);
                        if (cd == null) {
                            outlines.remove("First");
                            outlines.remove("Last");
                        } else {
                            outlines.set("First", cd.first);
                            outlines.set("Last", cd.last);
                        }
                    }
                }
                break;
            }
        }
        if (deleted) {
            // Lowers Count by one on the parent and on each ancestor reached through Parent,
            // stopping at the first node without a Count.
            do {
                PdfValue count = parent.get("Count");
                if (count == null) {
                    break;
                }
                parent.set("Count", new PdfInteger(((PdfInteger) count).value - 1));
                pel = (PdfReference) parent.get("Parent");
                parent = (PdfDictionary) reader.resolve(pel);
            } while (parent != null);
        }
        // drop link annotations that point to the removed page
        for (final Iterator i = pages.iterator(); i.hasNext();) {
            page = (Page) i.next();
            PdfArray annots = (PdfArray) page.get("Annots");
            if (annots != null) {
                // Walks each array backwards so that removing an entry does not shift the ones not
                // yet checked. Only Link annotations with an A action that has a D entry are
                // considered.
                for (int j = annots.size() - 1; j >= 0; j--) {
                    PdfReference ahr = (PdfReference) annots.get(j);
                    PdfDictionary annot = (PdfDictionary) reader.resolve(ahr);
                    if (annot != null) {
                        if ((type = (PdfName) annot.get("Subtype")) == null || !"/Link".equals(type.toString())) {
                            continue;
                        }
                        PdfDictionary aaction = (PdfDictionary) annot.get("A");
                        if (aaction == null) {
                            continue;
                        }
                        PdfValue o = aaction.get("D");
                        if (o == null) {
                            continue;
                        }
                        // A D given as a reference is resolved to an array, and the link is
                        // dropped when the array's first element is the removed page. Any other D
                        // is dropped only when it is one of the collected destination names.
                        if (o.getType() == PdfObject.REFERENCE) {
                            PdfArray orr = (PdfArray) reader.resolve(o);
                            if (orr != null) {
                                if (hr.equals((PdfReference) orr.get(0))) {
                                    annots.remove(j);
                                }
                            }
                        } else if (excludeDestNames != null) {
                            if (excludeDestNames.contains(o)) {
                                annots.remove(j);
                            }
                        }
                    }
                }
            }
        }
        // The root Pages node gets the size of the page cache, which already excludes the removed
        // page.
        hr = (PdfReference) root.get("Pages");
        PdfDictionary pages = null;
        if (hr != null) {
            pages = (PdfDictionary) reader.resolve(hr);
            pc = getPageCount();
            pages.set("Count", new PdfInteger(pc));
            return pc;
        }
        return getPageCount();
    }

    /**
     * Each page collects, from the given reference set, the objects it reaches into res.
     */
    private void collectObjects(HashSet objects, HashMap res) throws PdfException {
        final int pc = getPageCount();
        for (int i = 0; i < pc; i++) {
            getPage(i).collectObjects(objects, res);
        }

    }

    /**
     * Gathers the object references of every page into one set, so a reference shared by several
     * pages appears once.
     */
    private HashSet getReferencedObjects() {
        final ArrayList objven = new ArrayList();
        final int pc = getPageCount();
        for (int i = 0; i < pc; i++) {
            objven.addAll(getPage(i).getObjectRefs());
        }
        return new HashSet(objven);
    }
}
