package org.wellarel.html.doc.bidi;

import java.text.Bidi;

/**
 * Turns text in logical order into the visual order a PDF or image shows from left to right,
 * after the Unicode bidirectional algorithm (java.text.Bidi): runs of right-to-left text are
 * reversed, with their brackets mirrored, and the runs are laid out by embedding level.
 */
public class BidiText {

    /** Direction value of a right-to-left base direction (dir="rtl"). */
    public static final int RTL = 1;

    private final String text;
    private final int direction;

    /**
     * @param text the text in logical order
     * @param direction the base direction: RTL (1) for right to left, any other value for left
     *            to right
     */
    public BidiText(String text, int direction) {
        this.text = text;
        this.direction = direction;
    }

    /**
     * @return the text in visual order; text without right-to-left characters in a left-to-right
     *         base comes back unchanged
     */
    public String reorder() {
        if (text == null || text.length() == 0) {
            return text;
        }
        Bidi bidi = new Bidi(text, direction == RTL ? Bidi.DIRECTION_RIGHT_TO_LEFT
                : Bidi.DIRECTION_LEFT_TO_RIGHT);
        if (bidi.isLeftToRight()) {
            return text;
        }
        int count = bidi.getRunCount();
        byte[] levels = new byte[count];
        String[] runs = new String[count];
        for (int i = 0; i < count; i++) {
            levels[i] = (byte) bidi.getRunLevel(i);
            String run = text.substring(bidi.getRunStart(i), bidi.getRunLimit(i));
            if ((levels[i] & 1) != 0) {
                run = mirror(new StringBuffer(run).reverse().toString());
            }
            runs[i] = run;
        }
        Bidi.reorderVisually(levels, 0, runs, 0, count);
        StringBuffer visual = new StringBuffer(text.length());
        for (int i = 0; i < count; i++) {
            visual.append(runs[i]);
        }
        return visual.toString();
    }

    private static String mirror(String run) {
        char[] chars = run.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch (chars[i]) {
                case '(': chars[i] = ')'; break;
                case ')': chars[i] = '('; break;
                case '[': chars[i] = ']'; break;
                case ']': chars[i] = '['; break;
                case '{': chars[i] = '}'; break;
                case '}': chars[i] = '{'; break;
                case '<': chars[i] = '>'; break;
                case '>': chars[i] = '<'; break;
                case '\u00ab': chars[i] = '\u00bb'; break;
                case '\u00bb': chars[i] = '\u00ab'; break;
            }
        }
        return new String(chars);
    }

    public String toString() {
        return reorder();
    }
}
