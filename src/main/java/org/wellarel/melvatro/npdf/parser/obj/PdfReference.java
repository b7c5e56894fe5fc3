package org.wellarel.melvatro.npdf.parser.obj;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import org.wellarel.melvatro.npdf.parser.Encryption;
import org.wellarel.melvatro.npdf.parser.PdfParseException;
import org.wellarel.melvatro.npdf.parser.PdfParser;
import org.wellarel.melvatro.npdf.parser.XrefTable;

/**
 * "n g R": a reference to the indirect object {@code target}. References to one object are equal.
 * Written, it names the number the target's document entry has then (after renumbering).
 */
public class PdfReference extends ReferencedObject {

    /** First and last item of an outline level. */
    public static class Range {
        public PdfReference first;
        public PdfReference last;

        public Range(PdfReference first, PdfReference last) {
            this.first = first;
            this.last = last;
        }
    }

    public ObjectReference target;

    public PdfReference(ObjectReference target, XrefTable owner) {
        super(owner);
        this.target = target;
    }

    public PdfReference(XrefEntry entry, PdfParser owner) {
        this(entry.ref, owner);
    }

    public int getType() {
        return REFERENCE;
    }

    /** The object referred to, read through the target's table; null when it does not exist. */
    public PdfObject resolve() throws PdfParseException {
        return target.xref.resolveReference(target, false);
    }

    /** The target's entry in its document reader, null outside a document. */
    public XrefEntry targetEntry() {
        if (target.xref instanceof PdfParser) {
            return ((PdfParser) target.xref).getEntry(target.objectNumber, target.generation);
        }
        return null;
    }

    protected void walkChildren(HashMap reached, boolean mark) throws PdfParseException {
        PdfObject o = resolve();
        if (o == null) {
            return;
        }
        if (o.entry == null) {
            if (reached.containsKey(target)) {
                return;
            }
            reached.put(target, o);
        }
        o.walk(reached, mark);
    }

    public void toPdf(OutputStream out, Encryption.Cipher cipher) throws IOException {
        XrefEntry e = targetEntry();
        out.write(ascii((e != null ? e.toString() : target.toString()) + " R"));
    }

    public boolean equals(Object o) {
        return o instanceof PdfReference && ((PdfReference) o).target == target;
    }

    public int hashCode() {
        return System.identityHashCode(target);
    }

    public String toString() {
        return target + " R";
    }
}
