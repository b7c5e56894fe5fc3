/*
 * Holds a PDF dictionary as an insertion-ordered map from slash-less key strings to objects, so
 * entries are written back in the order they were first read or set. Lookups return the raw entry,
 * or resolve a reference one level through that reference's own table. Page collection and outline
 * linking follow references, with a seen set that stops loops. walk visits every value so that the
 * indirect objects reached from the dictionary are gathered, and toPdf writes "<<", one "/Key
 * value" line per entry, then ">>".
 */
package org.wellarel.melvatro.npdf.parser.obj;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.wellarel.melvatro.npdf.Page;
import org.wellarel.melvatro.npdf.parser.Encryption;
import org.wellarel.melvatro.npdf.parser.PdfDocument;
import org.wellarel.melvatro.npdf.parser.PdfParseException;
import org.wellarel.melvatro.npdf.parser.XrefTable;

/** A dictionary; keys are names without the slash, in the order read. */
public class PdfDictionary extends ReferencedObject {

    /**
     * LinkedHashMap keeps the first insertion position when a key is put again. walkChildren and
     * toPdf cast every value to PdfObject.
     */
    public Map items = new LinkedHashMap();

    public PdfDictionary(XrefTable owner) {
        super(owner);
    }

    public int getType() {
        return DICTIONARY;
    }

    public ReferencedObject get(String key) {
        return (ReferencedObject) items.get(key);
    }

    /** The entry, or the object it refers to. */
    public PdfValue getResolved(String key) throws PdfParseException {
        return (PdfValue) resolve(get(key));
    }

    /** Sets the entry; a null value removes it. */
    public void set(String key, PdfObject value) {
        // Removing the key instead of storing null keeps set from leaving a null value that
        // walkChildren and toPdf would dereference.
        if (value == null) {
            items.remove(key);
        } else {
            items.put(key, value);
        }
    }

    public void put(String key, PdfObject value) {
        set(key, value);
    }

    public void remove(String key) {
        items.remove(key);
    }

    public boolean containsKey(String key) {
        return items.containsKey(key);
    }

    public boolean contains(String key) {
        return items.containsKey(key);
    }

    public void setXref(XrefTable xref) {
        // Both fields are set so owner and xref stay equal, as the ReferencedObject constructor
        // leaves them.
        this.xref = xref;
        this.owner = xref;
    }

    /** The entry resolved through the document's reader when it is a dictionary, else null. */
    public PdfDictionary getDictionary(PdfDocument doc, String key) throws PdfParseException {
        PdfObject value = doc.reader.resolve(get(key));
        return value instanceof PdfDictionary ? (PdfDictionary) value : null;
    }

    /** Makes parent the Parent of the outline item first and of all items after it (Next). */
    public void attachChildren(PdfDictionary first, PdfReference parent, PdfDocument odoc) throws PdfParseException {
        HashSet seen = new HashSet();
        // seen.add returns false for an item already visited, so a Next chain that loops back ends
        // instead of running forever.
        for (PdfDictionary item = first; item != null && seen.add(item);) {
            item.set("Parent", parent);
            PdfObject next = odoc.reader.resolve(item.get("Next"));
            item = next instanceof PdfDictionary ? (PdfDictionary) next : null;
        }
    }

    /** The pages under this page tree node, in order. */
    public List collectPages() throws PdfParseException {
        List pages = new ArrayList();
        collectPages(pages, new HashSet());
        return pages;
    }

    private void collectPages(List pages, HashSet seen) throws PdfParseException {
        // A node reached a second time, through a Kids cycle or a shared subtree, is skipped, so
        // its pages are added only once.
        if (!seen.add(this)) {
            return;
        }
        PdfObject kids = resolve(get("Kids"));
        if (!(kids instanceof PdfArray)) {
            return;
        }
        for (int i = 0; i < ((PdfArray) kids).size(); i++) {
            PdfObject kid = resolve(((PdfArray) kids).get(i));
            // Kids that resolve to a Page are leaves, other dictionaries are descended into, and
            // anything else is ignored. Example: Kids [A P3], where A has Kids [P1 P2], gives P1,
            // P2, P3.
            if (kid instanceof Page) {
                pages.add(kid);
            } else if (kid instanceof PdfDictionary) {
                ((PdfDictionary) kid).collectPages(pages, seen);
            }
        }
    }

    /** The value, or the object it refers to. */
    protected static PdfObject resolve(PdfObject value) throws PdfParseException {
        // Only one level is resolved, and null passes through unchanged, so a missing key gives
        // null.
        return value instanceof PdfReference ? ((PdfReference) value).resolve() : value;
    }

    protected void walkChildren(HashMap reached, boolean mark) throws PdfParseException {
        for (Iterator i = items.values().iterator(); i.hasNext();) {
            ((PdfObject) i.next()).walk(reached, mark);
        }
    }

    public void toPdf(OutputStream out, Encryption.Cipher cipher) throws IOException {
        out.write(ascii("<<"));
        for (Iterator i = items.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            // Keys go through PdfName so that delimiters and bytes outside printable ASCII get #xx
            // escapes.
            new PdfName((String) e.getKey()).toPdf(out, cipher);
            out.write(' ');
            ((PdfObject) e.getValue()).toPdf(out, cipher);
            out.write('\n');
        }
        out.write(ascii(">>"));
    }

    public String toString() {
        return items.toString();
    }
}
