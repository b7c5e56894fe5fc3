/*
 * Inline-block element backed by a CustomTag, linked both ways at construction; it contributes no
 * text.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.CustomTag;
import com.melvatro.css.CssDefaults;
import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.StyleUtil;
import com.melvatro.html.parser.ElementDefinition;

public class CustomElement extends BaseElement {

    protected CustomTag customTag;

    /**
     * customTag must be non-null, because setElement is called on it to point back at this
     * element.
     */
    public CustomElement(ContainerElement parent, StyleUtil document, ElementDefinition tagType, CustomTag customTag, DocumentState context) {
        super(parent, document, tagType, CssDefaults.INLINE_BLOCK, context);
        this.customTag = customTag;
        customTag.setElement(this);
    }

    @Override
    public String getText() {
        return "";
    }

    public CustomTag getCustomTag() {
        return customTag;
    }
}
