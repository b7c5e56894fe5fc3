/*
 * Pairs an int index with a string; both are set once in the constructor and only read afterwards.
 */
package com.melvatro.html.parser;

public class IndexedText {
    private int index;
    private String text;

    public IndexedText(int i, String s) {
        index = i;
        text = s;
    }

    public int getIndex() {
        return index;
    }

    public String getText() {
        return text;
    }
}
