package org.wellarel.melvatro.npdf.parser;

import java.util.HashMap;

import org.wellarel.melvatro.npdf.parser.obj.PdfInteger;
import org.wellarel.melvatro.npdf.parser.obj.PdfObject;
import org.wellarel.melvatro.npdf.parser.obj.PdfReference;
import org.wellarel.melvatro.npdf.parser.obj.PdfValue;
import org.wellarel.melvatro.npdf.parser.obj.ReferencedObject;
import org.wellarel.melvatro.npdf.parser.stream.InputBuffer;

/**
 * The document-level reader of PdfDocument: the cross-reference table of one file (XrefTable),
 * plus an entry (obj.XrefEntry) for every indirect object read or registered, under which the
 * document writer renumbers and writes it, and the encryption of the output.
 */
public class PdfParser extends XrefTable {

    /** Entries by the object number in the file (new objects count down from Integer.MAX_VALUE). */
    public HashMap xrefs = new HashMap();
    /** The encryption of the document being written, null for none. */
    public Encryption.Handler encryption;
    /** /Size of the trailer. */
    public int size;

    public PdfParser(InputBuffer source, String password) {
        super(source, password);
    }

    /** The offset of the last cross-reference section (from startxref). */
    public void setStartXref(PdfInteger offset) {
        addPendingOffset(offset);
    }

    /**
     * Reads the cross-reference data (recovering a damaged file by scanning it) and the trailer.
     * With isMasterPass the password must be the owner password of an encrypted file.
     */
    public void parse(int startOffset, boolean isMasterPass) throws Exception {
        readXref(startOffset, false);
        if (trailer == null) {
            throw new PdfParseException("cannot read the document's cross-reference data");
        }
        if (decryptor != null && isMasterPass && !decryptor.owner) {
            throw new CriticalParseException("the owner password is needed for this document");
        }
        PdfObject s = trailer.get("Size");
        size = s instanceof PdfInteger ? ((PdfInteger) s).value : 0;
    }

    /** The entry of an object, made on first use. */
    public org.wellarel.melvatro.npdf.parser.obj.XrefEntry getEntry(int number, int generation) {
        Integer key = new Integer(number);
        org.wellarel.melvatro.npdf.parser.obj.XrefEntry e = (org.wellarel.melvatro.npdf.parser.obj.XrefEntry) xrefs.get(key);
        if (e == null) {
            e = new org.wellarel.melvatro.npdf.parser.obj.XrefEntry(getReference(number, generation), this);
            xrefs.put(key, e);
        }
        return e;
    }

    /** Objects read get their entry. */
    public PdfObject loadObject(int objnum, int generation, boolean fallback) throws PdfParseException {
        PdfObject o = super.loadObject(objnum, generation, fallback);
        if (o instanceof PdfValue && ((PdfValue) o).entry == null) {
            ((PdfValue) o).entry = getEntry(objnum, generation);
        }
        return o;
    }

    public PdfObject fetch(PdfReference ref) throws PdfParseException {
        return resolve(ref);
    }

    /** The object of an entry. */
    public PdfObject getObject(org.wellarel.melvatro.npdf.parser.obj.XrefEntry entry, boolean raw) throws PdfParseException {
        return resolveReference(entry.ref, raw);
    }

    /**
     * Gives a new object a number and an entry (an object read already has one); a registered
     * object is written out.
     */
    public void register(PdfValue obj) {
        if (obj == null) {
            return;
        }
        if (obj.entry == null) {
            if (obj instanceof ReferencedObject && ((ReferencedObject) obj).ref != null) {
                ReferencedObject r = (ReferencedObject) obj;
                obj.entry = getEntry(r.ref.objectNumber, r.ref.generation);
            } else {
                addObject((ReferencedObject) obj);
                obj.entry = getEntry(((ReferencedObject) obj).ref.objectNumber, 0);
            }
        }
        obj.entry.used = true;
    }
}
