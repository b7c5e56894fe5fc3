package org.wellarel.melvatro.pdf.parser;

/**
 * A token of PdfTokenManager: its kind (see PdfConstants) and its text.
 */
public class PdfToken {

    public int kind;
    public String image;

    public PdfToken(int kind, String image) {
        this.kind = kind;
        this.image = image;
    }

    public static PdfToken newToken(int kind, String image) {
        return new PdfToken(kind, image);
    }

    public String toString() {
        return image;
    }
}
