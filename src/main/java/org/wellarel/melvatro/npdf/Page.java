/*
 * Models one page of a parsed PDF on top of PdfDict and adds three services. getResolved looks up
 * an entry, and for the four attributes a page may inherit it climbs the Parent chain until an
 * ancestor has one. getContent decodes and joins the content streams once, then caches the text
 * until reset() clears it. getObjectRefs and collectObjects both walk the objects the page reaches
 * through walkChildren, which skips Parent so the walk stays within this page.
 */
package org.wellarel.melvatro.npdf;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.wellarel.melvatro.npdf.parser.Log;
import org.wellarel.melvatro.npdf.parser.PdfParseException;
import org.wellarel.melvatro.npdf.parser.XrefTable;
import org.wellarel.melvatro.npdf.parser.obj.PdfArray;
import org.wellarel.melvatro.npdf.parser.obj.PdfDict;
import org.wellarel.melvatro.npdf.parser.obj.PdfDictionary;
import org.wellarel.melvatro.npdf.parser.obj.PdfObject;
import org.wellarel.melvatro.npdf.parser.obj.PdfStreamObject;
import org.wellarel.melvatro.npdf.parser.obj.PdfValue;

/**
 * A page dictionary (/Type /Page) of a parsed document: its inherited attributes, its content
 * as text, and the objects it reaches (not through its Parent).
 */
public class Page extends PdfDict {

    /**
     * Only these keys are looked up in ancestors; any other key missing on the page stays null.
     */
    private static final String[] INHERITED = {"Resources", "MediaBox", "CropBox", "Rotate"};

    /**
     * Cached result of getContent(); null means it has not been built yet or was cleared by
     * reset().
     */
    private String content;

    public Page(XrefTable owner) {
        super(owner);
    }

    /** The entry resolved; Resources, MediaBox, CropBox and Rotate may come from a parent. */
    public PdfValue getResolved(String key) throws PdfParseException {
        PdfObject value = resolve(get(key));
        boolean inherited = false;
        for (int i = 0; i < INHERITED.length; i++) {
            inherited |= INHERITED[i].equals(key);
        }
        // Holds the ancestors already visited, so a Parent chain that loops back stops here
        // instead of running forever.
        HashSet seen = new HashSet();
        PdfObject node = resolve(get("Parent"));
        // Example: a MediaBox missing on the page and on its parent but set on the grandparent is
        // found on the second pass.
        while (value == null && inherited && node instanceof PdfDictionary && seen.add(node)) {
            value = resolve(((PdfDictionary) node).get(key));
            node = resolve(((PdfDictionary) node).get("Parent"));
        }
        return (PdfValue) value;
    }

    /** The page's content streams decoded and joined (Latin-1), kept until reset(). */
    public String getContent() throws PdfParseException {
        if (content == null) {
            StringBuffer sb = new StringBuffer();
            PdfObject contents = resolve(get("Contents"));
            List parts = new ArrayList();
            // Both a single stream and an array of streams are accepted; parts of any other type
            // are skipped below.
            if (contents instanceof PdfArray) {
                for (int i = 0; i < ((PdfArray) contents).size(); i++) {
                    parts.add(resolve(((PdfArray) contents).get(i)));
                }
            } else if (contents != null) {
                parts.add(contents);
            }
            for (Iterator i = parts.iterator(); i.hasNext();) {
                Object part = i.next();
                if (part instanceof PdfStreamObject) {
                    try {
                        // Latin-1 maps each byte to exactly one char, so the operators keep their
                        // byte values.
                        sb.append(new String(((PdfStreamObject) part).getDecoded(), "ISO-8859-1"));
                    } catch (UnsupportedEncodingException e) {
                        throw new IllegalStateException(e.toString());
                    }
                    // Keeps the last token of one stream from running into the first token of the
                    // next.
                    sb.append('\n');
                }
            }
            content = sb.toString();
        }
        return content;
    }

    public void reset() {
        content = null;
    }

    /** The entries of the indirect objects the page reaches. */
    public List getObjectRefs() {
        HashMap reached = new HashMap();
        try {
            // A failure is only logged, and the keys the map holds at that point are returned.
            walkChildren(reached, false);
        } catch (PdfParseException e) {
            Log.warn("cannot read all objects of a page: " + e.getMessage());
        }
        return new ArrayList(reached.keySet());
    }

    /** Adds to res (and marks used) those of objects that the page reaches. */
    public void collectObjects(HashSet objects, HashMap res) throws PdfParseException {
        // Unlike getObjectRefs, a parse failure here propagates to the caller.
        HashMap reached = new HashMap();
        walkChildren(reached, false);
        for (Iterator i = reached.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (objects.contains(e.getKey())) {
                res.put(e.getKey(), e.getValue());
                if (e.getValue() instanceof PdfObject && ((PdfObject) e.getValue()).entry != null) {
                    ((PdfObject) e.getValue()).entry.used = true;
                }
            }
        }
    }

    /** The Parent is not followed: it leads to every other page. */
    protected void walkChildren(HashMap reached, boolean mark) throws PdfParseException {
        for (Iterator i = items.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (!"Parent".equals(e.getKey())) {
                ((PdfObject) e.getValue()).walk(reached, mark);
            }
        }
    }
}
