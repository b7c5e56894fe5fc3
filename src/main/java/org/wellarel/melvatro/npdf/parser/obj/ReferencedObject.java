package org.wellarel.melvatro.npdf.parser.obj;

import org.wellarel.melvatro.npdf.parser.XrefTable;

/**
 * A value the parser returns. When it was read as an indirect object, {@code ref} is its object
 * number and generation in the file and {@code xref} the table it was read through.
 */
public abstract class ReferencedObject extends PdfValue {

    public ObjectReference ref;
    public XrefTable xref;

    protected ReferencedObject(XrefTable owner) {
        super(owner);
        this.xref = owner;
    }
}
