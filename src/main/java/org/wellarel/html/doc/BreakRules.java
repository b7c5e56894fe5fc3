package org.wellarel.html.doc;

import java.text.BreakIterator;

/**
 * Line-break rules between two neighbouring characters, after the Unicode line breaking
 * algorithm as the JDK's line BreakIterator applies it: a break is allowed after a space or a
 * hyphen, between ideographs, before an opening and after a closing punctuation, but not inside
 * a word or a number.
 */
public class BreakRules {

    /**
     * @return true if a line may end after before and the next one start with after.
     */
    public static boolean canBreakBetween(char before, char after) {
        BreakIterator lines = BreakIterator.getLineInstance();
        lines.setText(new String(new char[] { before, after }));
        return lines.isBoundary(1);
    }
}
