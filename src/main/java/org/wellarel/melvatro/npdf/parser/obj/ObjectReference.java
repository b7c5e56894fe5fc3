package org.wellarel.melvatro.npdf.parser.obj;

import org.wellarel.melvatro.npdf.parser.XrefTable;

/**
 * Object number and generation of an indirect object in the file read by {@code xref}. The table
 * keeps one instance per number and generation, so instances compare by identity.
 * {@code created} marks objects added in memory (XrefTable.addObject) rather than read.
 */
public class ObjectReference {

    public int objectNumber;
    public int generation;
    public XrefTable xref;
    public boolean created;

    public ObjectReference(int objectNumber, int generation, XrefTable xref) {
        this.objectNumber = objectNumber;
        this.generation = generation;
        this.xref = xref;
    }

    public String toString() {
        return objectNumber + " " + generation;
    }
}
