package org.wellarel.melvatro.pdf;

/**
 * String helpers of the PDF package shared with the document classes.
 */
public class PdfStringUtils {

    /**
     * Replaces every occurrence of search in text, left to right; replaced text is not searched
     * again. A null or empty search, or a null text, gives text back unchanged.
     */
    public static String replace(String text, String search, String replacement) {
        return PdfStreamWriter.substitute(text, search, replacement);
    }
}
