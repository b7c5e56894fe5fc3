package org.wellarel.melvatro.npdf.parser.obj;

import java.util.Iterator;
import java.util.Map;

import org.wellarel.melvatro.npdf.parser.XrefTable;

/** The dictionary the parser makes (PdfDictionary with the members the document writer uses). */
public class PdfDict extends PdfDictionary {

    public PdfDict(XrefTable owner) {
        super(owner);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /** Copies the entries of other into this one; existing keys are replaced only with overwrite. */
    public void merge(PdfDict other, boolean overwrite) {
        for (Iterator i = other.items.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (overwrite || !items.containsKey(e.getKey())) {
                items.put(e.getKey(), e.getValue());
            }
        }
    }
}
