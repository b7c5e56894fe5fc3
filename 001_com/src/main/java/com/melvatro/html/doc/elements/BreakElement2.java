/*
 * Line-break leaf that is never treated as replaced content. Each style access first binds the
 * style object's owner to this break.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.StyleUtil;
import com.melvatro.html.parser.HtmlTagType;

/**
 * Represents BR tags.
 */
public final class BreakElement2 extends LeafElement {

    public BreakElement2(ContainerElement parent, StyleUtil document, DocumentState context) {
        super(parent, document, HtmlTagType.BR, context);
    }

    /**
     * Sets the owner on every call, so whichever element read the style last is the recorded
     * owner.
     */
    @Override
    public StyleUtil getDocument() {
        document.setOwner(this);
        return document;
    }

    @Override
    public boolean isReplaced() {
        return false;
    }
}
