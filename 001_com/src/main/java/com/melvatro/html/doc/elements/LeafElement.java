package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.StyleUtil;
import com.melvatro.html.parser.ElementDefinition;

import java.util.Vector;

/**
 * Represents a leaf in an HTML tree.
 *
 */
public abstract class LeafElement extends DocElement {

    public LeafElement(ContainerElement parent, StyleUtil document, ElementDefinition tagType, DocumentState context) {
        super(parent, document, tagType, context);
    }

    /**
     * All leafs are leafs.
     */
    @Override
    public boolean isLeaf() {
        // Leaves never hold children, so every child accessor answers as if empty.
        return true;
    }

    /**
     * Leafs do not have children.
     * @return null
     */
    @Override
    public ElementNode getChild(int index) {
        return null;
    }

    /**
     * Leafs do not have children.
     * @return 0
     */
    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public boolean hasNonTextChildren() {
        return false;
    }

    /**
     * Leafs do not have children.
     * @return null
     */
    @Override
    public Vector getChildren() {
        // Null rather than an empty vector, the same answer a container gives before its first
        // child.
        return null;
    }

    /**
     * Added nodes are silently discarded.
     */
    @Override
    public void addChild(ElementNode node) {
    }

    /**
     * Returns the leaf's text.
     */
    @Override
    public String getText() {
        // A plain leaf contributes no text.
        return "";
    }

}
