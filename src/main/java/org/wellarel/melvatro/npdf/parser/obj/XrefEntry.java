package org.wellarel.melvatro.npdf.parser.obj;

import org.wellarel.melvatro.npdf.parser.PdfParser;

/**
 * An indirect object of a document as the document-level reader writes it out: {@code ref} is
 * where it is read from, {@code number}/{@code generation} the number it is written under
 * (renumber), {@code used} whether it is written at all, {@code pinCount} > 0 keeps its number.
 */
public class XrefEntry {

    public ObjectReference ref;
    public PdfParser owner;
    public int number;
    public int generation;
    public boolean used;
    public int pinCount;

    public XrefEntry(ObjectReference ref, PdfParser owner) {
        this.ref = ref;
        this.owner = owner;
        this.number = ref.objectNumber;
        this.generation = ref.generation;
    }

    public void renumber(int number, int generation) {
        this.number = number;
        this.generation = generation;
    }

    /** "number generation", as written before "R" or "obj". */
    public String toString() {
        return number + " " + generation;
    }
}
