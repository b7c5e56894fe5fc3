package org.wellarel.melvatro.npdf.parser.obj;

import org.wellarel.melvatro.npdf.parser.XrefTable;

/**
 * PdfObject under the name the document-level reader (PdfDocument) uses.
 */
public abstract class PdfValue extends PdfObject {

    protected PdfValue(XrefTable owner) {
        super(owner);
    }
}
