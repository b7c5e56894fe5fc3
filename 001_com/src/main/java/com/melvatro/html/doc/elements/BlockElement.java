/*
 * Block container whose display type comes from the type given at construction unless the declared
 * style is NONE. It can be rebuilt from another node's parts, and it can take over the children of
 * another block.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssDefaults;
import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.StyleUtil;
import com.melvatro.html.parser.ElementDefinition;

public class BlockElement extends ContainerElement {

    public BlockElement(ContainerElement parent, StyleUtil document, ElementDefinition tag, CssDefaults displayType, DocumentState context) {
        super(parent, document, tag, displayType, context);
    }

    public BlockElement(ElementNode elementNode) {
        super(elementNode.getParent(), elementNode.getDocument(), elementNode.getTag(), elementNode.getDisplayType(), elementNode.getContext());
    }

    /**
     * Declared NONE always wins. Otherwise the construction type is used when present; failing
     * that, the declared value, or INLINE_BLOCK when nothing is declared but a size is. For
     * example, declared null with type BLOCK gives BLOCK.
     */
    @Override
    public CssDefaults getDisplayType() {
        CssDefaults res;
        res = getDocument().getDeclaredDisplay();
        if (displayType != null && res != CssDefaults.NONE) {
            return displayType;
        }
        if (res == null && getDocument().hasExplicitSize()) res = CssDefaults.INLINE_BLOCK;
        return res;
    }

    /**
     * Each child is reparented and then appended after this block's existing children; a block
     * with a null list contributes nothing.
     */
    public void adoptChildren(BlockElement blockElement) {
        if (blockElement.children == null) return;
        for (ElementNode child : blockElement.children) {
            child.setParent(this);
            this.addChild(child);
        }
    }    
}
