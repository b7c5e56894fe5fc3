/*
 * An ordered list of PDF values owned by one XrefTable. Two helpers serve document merging:
 * mergeKids hangs another document's page tree under a node, and flattenNames collects a name
 * tree's pairs into one flat array. walkChildren passes a reachability walk on to every element,
 * and toPdf writes the elements as "[a b c]".
 */
package org.wellarel.melvatro.npdf.parser.obj;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.wellarel.melvatro.npdf.parser.Encryption;
import org.wellarel.melvatro.npdf.parser.PdfDocument;
import org.wellarel.melvatro.npdf.parser.PdfParseException;
import org.wellarel.melvatro.npdf.parser.XrefTable;

public class PdfArray extends ReferencedObject {

    /**
     * Elements in file order; get() casts them to ReferencedObject.
     */
    public List items = new ArrayList();

    public PdfArray(XrefTable owner) {
        super(owner);
    }

    public int getType() {
        return ARRAY;
    }

    public int size() {
        return items.size();
    }

    public ReferencedObject get(int index) {
        return (ReferencedObject) items.get(index);
    }

    public void add(PdfObject value) {
        items.add(value);
    }

    public void insert(int index, PdfObject value) {
        items.add(index, value);
    }

    public void addAll(PdfArray other) {
        items.addAll(other.items);
    }

    public PdfObject remove(int index) {
        return (PdfObject) items.remove(index);
    }

    /**
     * Joins the page tree of odoc (root ohr) into this Kids array of the page tree node hr: after
     * this document's kids when prioritize is set, else before them.
     */
    public void mergeKids(PdfReference ohr, PdfReference hr, PdfDocument odoc, boolean prioritize) throws PdfParseException {
        // The other root is resolved only to set its Parent to hr. The unresolved reference ohr is
        // what is stored, so the whole other tree hangs below hr.
        PdfObject node = odoc.reader.resolve(ohr);
        if (!(node instanceof PdfDictionary)) {
            throw new PdfParseException("the merged document has no page tree");
        }
        ((PdfDictionary) node).set("Parent", hr);
        // prioritize appends ohr after the existing kids, while otherwise it goes first at index
        // 0.
        if (prioritize) {
            add(ohr);
        } else {
            insert(0, ohr);
        }
    }

    /**
     * Adds the name/value pairs of the name tree whose Kids this array is to target, each name
     * with the prefix.
     */
    public void flattenNames(PdfDocument doc, PdfArray target, String prefix) throws PdfParseException {
        flattenNames(doc, target, prefix, new HashSet());
    }

    /**
     * Walks depth-first, taking a node's own Names pairs before its Kids. seen holds the resolved
     * dictionaries already visited, so a node reached twice, including through a cycle, is read
     * once.
     */
    private void flattenNames(PdfDocument doc, PdfArray target, String prefix, HashSet seen) throws PdfParseException {
        for (int i = 0; i < size(); i++) {
            PdfObject kid = doc.reader.resolve(get(i));
            if (!(kid instanceof PdfDictionary) || !seen.add(kid)) {
                continue;
            }
            PdfObject names = doc.reader.resolve(((PdfDictionary) kid).get("Names"));
            if (names instanceof PdfArray) {
                PdfArray pairs = (PdfArray) names;
                // Names are turned into text with the prefix added. Values are copied unresolved,
                // and an odd trailing element is ignored.
                for (int k = 0; k + 1 < pairs.size(); k += 2) {
                    PdfObject name = doc.reader.resolve(pairs.get(k));
                    String text = name instanceof PdfString ? ((PdfString) name).getText() : String.valueOf(name);
                    target.add(new PdfString(prefix + text));
                    target.add(pairs.get(k + 1));
                }
            }
            PdfObject kids = doc.reader.resolve(((PdfDictionary) kid).get("Kids"));
            if (kids instanceof PdfArray) {
                ((PdfArray) kids).flattenNames(doc, target, prefix, seen);
            }
        }
    }

    protected void walkChildren(HashMap reached, boolean mark) throws PdfParseException {
        // Every element is walked with the same reached map and mark flag.
        for (Iterator i = items.iterator(); i.hasNext();) {
            ((PdfObject) i.next()).walk(reached, mark);
        }
    }

    public void toPdf(OutputStream out, Encryption.Cipher cipher) throws IOException {
        out.write('[');
        // Elements are separated by single spaces and each is written with the same cipher.
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                out.write(' ');
            }
            ((PdfObject) items.get(i)).toPdf(out, cipher);
        }
        out.write(']');
    }

    public String toString() {
        return items.toString();
    }
}
