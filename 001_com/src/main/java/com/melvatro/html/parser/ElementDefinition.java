/*
 * Describes an element type by its name and six boolean traits, all set only by the constructor
 * and read through getters. toString returns the bare name.
 */
package com.melvatro.html.parser;

public class ElementDefinition {
    private String name;
    private boolean block;
    private boolean inline;
    private boolean selfClosing;
    private boolean preformatted;
    private boolean endTagOptional;
    private boolean ignored;

    /**
     * Leaves the name null and every flag false, so toString returns null.
     */
    public ElementDefinition() {
    }

    /**
     * A flag is true only when its argument is exactly 1, so 2 or -1 give false. Note that the
     * argument order (self-closing, inline, block, preformatted, end-tag-optional, ignored)
     * differs from the field order.
     */
    public ElementDefinition(String s, int i, int j, int k, int l, int i1, int j1) {
        name = s;
        selfClosing = i == 1;
        inline = j == 1;
        block = k == 1;
        preformatted = l == 1;
        endTagOptional = i1 == 1;
        ignored = j1 == 1;
    }

    public String toString() {
        return name;
    }

    public boolean isSelfClosing() {
        return selfClosing;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isInline() {
        return inline;
    }

    public boolean isPreformatted() {
        return preformatted;
    }

    /**
     * Reports the inverse of the stored end-tag-optional flag.
     */
    public boolean isEndTagRequired() {
        return !endTagOptional;
    }

    public boolean isIgnored() {
        return ignored;
    }
}
