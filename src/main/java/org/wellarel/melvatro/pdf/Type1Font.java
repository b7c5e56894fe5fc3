/*
 * Describes one standard Type 1 font for PDF output and writes its font dictionary as an object
 * through a PD4OutputStream. The constructor registers the font with the stream under
 * baseFontName:index and names its page resource F plus the given number. writeObject builds the
 * dictionary, allocates an object number, writes header, dictionary and footer, and keeps the
 * number for later references.
 */
package org.wellarel.melvatro.pdf;

public class Type1Font {

    protected int ascent = 0;
    protected int objectNumber = 0;
    protected StringBuffer dictionary = new StringBuffer();
    protected String baseFontName;
    protected String resourceName;
    private int index = 0;
    protected boolean used = false;
    protected PD4OutputStream stream;

    public Type1Font(String baseFontName, int index, PD4OutputStream stream, int num) {
        this(baseFontName, index, stream, num, baseFontName + ":" + index);
    }

    /**
     * Registers the font with the stream under the given key (subclasses use their own key space).
     */
    protected Type1Font(String baseFontName, int index, PD4OutputStream stream, int num, String key) {
        this.baseFontName = baseFontName;
        this.stream = stream;
        this.index = index;
        this.resourceName = "F" + num;
        stream.addFont(key, this);
    }

    public final void appendDictionary(String alt) {
        // The encoding is always WinAnsiEncoding; when alt is not null, it replaces the base font
        // name written after /BaseFont.
        this.dictionary.append("/Type /Font\n").append("/Subtype /Type1\n").append("/Encoding /WinAnsiEncoding\n").append("/BaseFont /").append(alt != null ? alt : getBaseFontName()).append("\n");
    }

    public final int writeObject(String alt) {
        appendDictionary(alt);
        int newObjNum = this.stream.newObject().number;
        StringBuffer result = new StringBuffer();
        result.append(PD4OutputStream.objectHeader(newObjNum).toString());
        result.append(this.dictionary.toString());
        result.append(PD4OutputStream.objectTrailer());
        this.stream.write(result.toString());
        // Recorded after writing, so getObjectNumber refers to the object just written.
        this.objectNumber = newObjNum;
        return newObjNum;
    }

    public String getBaseFontName() {
        return baseFontName;
    }

    public int getObjectNumber() {
        return objectNumber;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setObjectNumber(int objectNumber) {
        this.objectNumber = objectNumber;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Each char becomes lowercase hex, padded to two digits when it has only one; for example 'A'
     * gives 41 and a tab gives 09. Chars above 0xFF give more than two digits.
     */
    public String toHex(String str) {
        StringBuilder result = new StringBuilder();
        for (int i = 0, I = str.length(); i < I; i++) {
            String hex = Integer.toHexString(str.charAt(i));
            result.append(hex.length() == 1 ? "0" + hex : hex);
        }
        return result.toString();
    }
}// Type1Font
