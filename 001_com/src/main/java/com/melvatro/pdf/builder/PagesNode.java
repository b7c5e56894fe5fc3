/*
 * A page tree node dictionary of type Pages that starts with no kids and a count of zero. addPage
 * links a page both ways: it adds an indirect reference to the page to Kids, increments Count and
 * points the page's Parent back at this node.
 */
package com.melvatro.pdf.builder;

import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfReference;

public class PagesNode extends PdfDictionary {

    public PagesNode(PdfContext context) {
        super(context);
        put("Type", new PdfName("Pages"));
        put("Count", new PdfNumber(0));
        put("Kids", new PdfArray(context));
    }

    public void addPage(PdfRenderer pageRenderer) {
        ((PdfArray) get("Kids")).add(new PdfReference(pageRenderer.objectNumber, generation));
        ((PdfNumber) get("Count")).value++;
        // Both references use this node's generation number.
        pageRenderer.put("Parent", new PdfReference(objectNumber, generation));
    }
}
