/*
 * Block used for table parts; it records whether it was created standalone and can find the
 * nearest Page above it.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssDefaults;
import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.StyleUtil;
import com.melvatro.html.parser.ElementDefinition;

public class CellElement extends BlockElement {

    private boolean standalone;

    protected CellElement(ContainerElement parent, StyleUtil document, ElementDefinition tagType,
                          CssDefaults type, DocumentState context, boolean standalone) {
        super(parent, document, tagType, type, context);
        this.standalone = standalone;
    }

    /**
     * Walks parents upward and stops at the first Page; returns null when no ancestor is a Page,
     * since the cast of null succeeds.
     */
    protected final Page findEnclosingTable() {
        TreeNode temp = getParent();
        while (temp != null && !(temp instanceof Page)) {
            temp = temp.getParent();
        }
        return (Page)temp;
    }

    /**
     * Reports the flag fixed at construction; nothing shown changes it later.
     */
    @Override
    public boolean isStandalone() {
        return standalone;
    }

}
